/*
 * A lexical token: type, text, position, and the whitespace and comments before (prefix) and after
 * (suffix) it. Rendering shows prefix and suffix as comment-styled HTML with numbered line anchors
 * around the escaped text; toHtml renders the text as a definition link instead. The static link
 * settings are shared by all tokens.
 */
package com.dorrevex.parser;

import com.dorrevex.RegexReplacer;
import com.dorrevex.adaptor.Adaptor;

import javax.servlet.http.JGICore;

public class Token 
{
	public int type;
	public int offset;
	public int lineNumber;
	public int extraLines;

	public String prefix;
 	public String text;
	public String suffix;

	public static String linkTarget = "";
	public static String homeAnchor = "";
	public static boolean schemaUpper;
	public static Adaptor defaultAdaptor;

	public Token (int tokenType)
	{
		type = tokenType;
	}
	
	public final String typeName ()
	{
		return CribWriter.tokenNames[type];
	}

	public String toSource ()
	{
		return prefix + text + suffix;
	}

	public void render (StringBuffer sb)
	{
		sb.append (renderPrefix() + escapeText (text) + renderSuffix());
	}

	private static String escapeText (String s)
	{
		return s == null ? null : JGICore.escapeHTML (s);
	}

	static String htmlTag (String tag, String text)
	{
		// Example: htmlTag("i style='x'", "t") gives <i style='x'>t</i>; the closing tag uses only
		// the name before the first space.
		String tagName = tag;
		int space = tag.indexOf(' ');
		if (space >= 0)
			tagName = tag.substring(0, space);
		return "<"+tag+">" + text + "</"+tagName+">";
	}

	static String targetAttr ()
	{
		return linkTarget == "" ? "" : 
			" target='" + linkTarget + "'";
	}

	final String formatLines (String code, int lineNumber)
	{
		StringBuffer sb = new StringBuffer ();
		String padding = "        ";
		for (int nlPtr = 0; -1 != (nlPtr = code.indexOf('\n')); code = code.substring (nlPtr + 1))
		{
			lineNumber++;
			sb.append (escapeText (code.substring(0, nlPtr + 1)));
			
			if (linkTarget != null && (lineNumber != 1 || 0 != offset))
				sb.append ("<a href='" + (homeAnchor == "" ? "#top" : (homeAnchor + "#" + lineNumber)) + "' name='" + lineNumber + "'" + targetAttr() + ">" + lineNumber + "</a>");
			sb.append (RegexReplacer.replace (padding.substring(("" + lineNumber).length()), "  ", " &nbsp;"));
		}

		sb.append (escapeText (code));
		return sb.toString();
	}

	static String commentStyle = "i style='color: brown' class='comment'";
	final String renderPrefix ()
	{
		int lineStart = lineNumber - SqlLexer.countLines(prefix);
		String txt = formatLines (prefix, lineStart);

		// formatLines numbers only lines after a newline, so the input's very first line gets its
		// anchor here.
		if (offset != 0 || lineStart != 1) {}
		else
			txt = "<a href='" + (homeAnchor == "" ? "#top" : (homeAnchor + "#1")) + "' name='1'" + targetAttr() + ">1</a> &nbsp; &nbsp; &nbsp; " + txt;
		return txt.length() != 0 ? htmlTag(commentStyle, txt) : "";
	}

	final String renderSuffix ()
	{
		return suffix.length() != 0 ? htmlTag(commentStyle, formatLines(suffix, lineNumber)) : "";
	}

	public String toHtml ()
	{
		String toFile, name = text;
		// Example: dbo.orders links to orders, or to ../DBO/orders when schemaUpper; db.dbo.orders
		// links to ../db/orders; spaces are then removed from the path.
		int dot = text.indexOf('.');
		if (dot > 0)
		{
			name = text.substring(dot + 1);
			int ndot = name.indexOf('.');
			if (ndot >= 0)
				toFile = "../" + text.substring(0, dot) + "/" + (name = name.substring (ndot + 1));
			else if (schemaUpper)
				toFile = "../" + text.substring(0, dot).toUpperCase() + "/" + name;
			else
				toFile = name;

			for (int ch; -1 != (ch = toFile.indexOf(" ")); )
				toFile = toFile.substring (0, ch) + toFile.substring(ch+1);
		}
		else
			toFile = text;

		String target = linkTarget == "_parent" ? " target='_blank'" : targetAttr();

		return renderPrefix() + "<a href='" + escapeText (toFile) + "' title='view definition for " + escapeText (toFile) + "'" +
		" name='" + escapeText (name) + "'" + 
		target + ">" + escapeText (text) + "</a>" + renderSuffix ();
	}

}
