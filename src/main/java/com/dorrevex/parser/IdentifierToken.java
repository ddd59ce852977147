package com.dorrevex.parser;

public final class IdentifierToken extends KeywordToken
{
	public IdentifierToken (int x)
	{
		super (x);
	}

	@Override
	public final void render(StringBuffer yb)
	{
		if (type == 261 || type == 352)
		{
			yb.append (renderPrefix() + "<span>" + HighlightNode.openHighlightSpan()
			+ keywordHtml(text) + "</span>" + renderSuffix());
		}
		else
			yb.append (renderPrefix() + HighlightNode.openHighlightSpan() + 
			keywordHtml(text) + "</span></span>" + renderSuffix());
	}

}
