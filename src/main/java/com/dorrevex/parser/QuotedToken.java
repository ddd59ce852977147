package com.dorrevex.parser;

import javax.servlet.http.JGICore;

public final class QuotedToken extends Token
{
	public QuotedToken ()
	{
		super (258);
	}

	@Override
	public final void render(StringBuffer sb)
	{
		sb.append (renderPrefix() + 
			"<span style='color: brown' class='quoted'>" + JGICore.escapeHTML (text) + 
			"</span>" + renderSuffix());
	}

}
