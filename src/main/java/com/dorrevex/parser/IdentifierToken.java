package com.dorrevex.parser;

public final class IdentifierToken extends KeywordToken
{
	public IdentifierToken (int x)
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
