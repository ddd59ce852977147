/*
 * A keyword token, rendered in bold red between its comment-styled prefix and suffix.
 */
package com.dorrevex.parser;

public class KeywordToken extends Token
{
	public KeywordToken(int x) 
	{
		super(x);
	}

	static String keywordHtml (String word)
	{
		return "<b class='keyword' style='color: red'>" + word + "</b>";
	}

	@Override
	public void render (StringBuffer sb)
	{
		sb.append (renderPrefix() + keywordHtml (text) + renderSuffix());
	}

}
