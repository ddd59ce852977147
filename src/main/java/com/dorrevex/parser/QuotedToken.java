/*
 * A CribWriter.STRING token for quoted literals, rendered HTML-escaped in brown between its
 * comment-styled prefix and suffix.
 */
package com.dorrevex.parser;

import javax.servlet.http.JGICore;

public final class QuotedToken extends Token
{
	public QuotedToken ()
	{
		super (CribWriter.STRING);
	}

	@Override
	public final void render(StringBuffer sb)
	{
		sb.append (renderPrefix() + 
			"<span style='color: brown' class='quoted'>" + JGICore.escapeHTML (text) + 
			"</span>" + renderSuffix());
	}

}
