/*
 * Splits SQL text into tokens, one per next() call, with one regex anchored by \G to the previous
 * match's end. Each match yields leading whitespace and comments, the token text, and trailing
 * same-line spaces or a block comment. next() picks the token class by which alternative matched
 * and keeps two line counters: one reset after GO, one spanning the whole input.
 */
package com.dorrevex.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class SqlLexer 
{
	Matcher matcher;
	public String source, lastText;
	int offset, prevOffset, lineNo, sourceLine, prevSourceLine;

	static Pattern tokenPattern;
	static 
	{
		String varName = "[@A-Za-z_#][@A-Za-z_#0-9$]*:?(?:;\\d+)?";
		String colName = "(?:" + varName + "|\\[.+?\\]|\"[^\"]+\"\\." + varName + ")";
		String colNamePath = "((?:" + colName + ")(\\s*\\.+\\s*(" + varName + ":?|\\[.+?\\]|\\*))*)";
		String number = "(0[Xx]\\w+|\\d+\\.?\\d*|\\.\\d+)(\\s*[Ee][-+]?\\d+)?[KkMmUux]?";
		String string = "\"([^\"]*\"\")*[^\"]*\"|N?'([^']*'')*[^']*'";
		String compare = "!\\s*=|>\\s*=|>|<\\s*=|<\\s*>|<|\\*\\s*=|=\\s*\\*";

		String lineComment = "--[^\\n]*";
		String longComment = "/\\*+([^*/][^*]*\\*+)*/";

		String tokenAndComments =
			"((" + string + ")|(" + colNamePath + "(\\s*:)?)|(" + number + ")|(" + compare + ")|([^\\s])?)";
		// Group numbers used in next(): 1 prefix, 5 token text, 6 string, 9 name path with
		// optional colon, 15 number, 17 comparison, 19 suffix; a capturing group added before any
		// of these shifts it.
		String tokenPlusCommentRegex =
			"\\G((\\s*(" + lineComment + "|" + 	longComment + "))*\\s*)" +
			tokenAndComments +
			"(([\\ \t]*" + longComment + ")?[\\ \t]*)";

		try 
		{
			tokenPattern = Pattern.compile (tokenPlusCommentRegex, Pattern.MULTILINE);
		} 
		catch (PatternSyntaxException ex)
		{
			ex.printStackTrace();
		}
	}

	SqlLexer (String source)
	{
		matcher = tokenPattern.matcher(source);
		this.source = source;
		lineNo = 1;
		sourceLine = 1;
		prevOffset = offset = 0;
	}


	final Token next ()
	{
		Token y;

		// Other tokens get type COMPARE for comparison operators, else their first character's
		// code, or 0 for empty text; once find fails, a bare type-0 token with null fields is
		// returned.
		if (matcher.find())
		{
			lastText = matcher.group (5);
			String word;
			if ((word = matcher.group (9)) != null) 
			{
				Integer itype;
				if (null != (itype = ((Integer)CribWriter.keywords.get (word.toUpperCase()))))
					y = new KeywordToken (itype.intValue());
				else if (word.charAt(word.length() - 1) == ':')
					y = new LabelToken ();
				else
					y = new ColumnRef ();
			}
			else if (matcher.group (6) != null)
				y = new QuotedToken ();
			else if (matcher.group (15) != null)
				y = new NumberToken ();
			else
				y = new Token (matcher.group (17) != null ? CribWriter.COMPARE : (word = matcher.group (5)).length() != 0 ? word.charAt(0) : 0);
		}
		else
			return new Token (0);

		// 40 and 41 are the character codes of '(' and ')'
		if (y.type == 40 || y.type == 41)
			y = new HighlightNode (y.type);
		else if (y.type == CribWriter.BEGIN || y.type == CribWriter.END || y.type == CribWriter.CASE)
			y = new BlockKeywordToken (y.type);

		y.offset = offset;

		y.prefix = matcher.group (1);
		y.text = matcher.group (5);
		y.suffix = matcher.group (19);

		// Example: after GO lineNo is 0, so a next token with prefix "\n" gets lineNumber 1.
		lineNo = lineNo + countLines (y.prefix);
		y.lineNumber = lineNo;
		lineNo = lineNo + countLines (y.text + y.suffix);

		prevSourceLine = sourceLine;
		sourceLine = sourceLine + countLines (y.prefix);
		sourceLine = sourceLine + countLines (lastText + y.suffix);
		if (y.type == CribWriter.GO) lineNo = 0;

		prevOffset = offset;
		offset += matcher.group(0).length();
		return y;
	}

	static int countLines (String s)
	{
		int i = 0;
		int pos = 0;
		for (int nlPtr; -1 != (nlPtr = s.substring(pos).indexOf("\n"));) 
		{
			pos += nlPtr + 1;
			i++;
		}
		return i;
	}

	String remainingHtml ()
	{
		// Lines of source from the last token's match start, HTML-escaped; lines after the first
		// get anchors counted from prevSourceLine, e.g. 11 for the second line when it is 10.
		String sx = source.substring(prevOffset);
		StringBuffer sb = new StringBuffer ();
		for (int start = -1, nlPtr, lineNo = 0; -1 != (nlPtr = sx.indexOf('\n', start + 1)); start = nlPtr, lineNo++)
		{
			sb.append (((start == -1 ? "" : "<a name='" + (lineNo + prevSourceLine)+ "'>" + (lineNo + prevSourceLine) + "	") + CribWriter.escapeHtml(sx.substring(start + 1, nlPtr + 1))).replaceAll("  "," &nbsp;"));
		}
		return sb.toString();
	}

	
}
