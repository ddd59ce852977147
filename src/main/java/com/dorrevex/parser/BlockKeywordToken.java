/*
 * Writes a block keyword as highlighted HTML: BEGIN and CASE get an extra span that closes right
 * after the keyword, while other types append one more closing span than they open.
 */
package com.dorrevex.parser;

public final class BlockKeywordToken extends KeywordToken
{
	public BlockKeywordToken (int x)
	{
		super (x);
	}

	@Override
	public final void render(StringBuffer sb)
	{
		if (type == CribWriter.BEGIN || type == CribWriter.CASE)
		{
			sb.append (renderPrefix() + "<span>" + HighlightNode.openHighlightSpan()
			+ keywordHtml(text) + "</span>" + renderSuffix());
		}
		else
			sb.append (renderPrefix() + HighlightNode.openHighlightSpan() + 
			keywordHtml(text) + "</span></span>" + renderSuffix());
	}

}
