/*
 * A CribWriter.LABEL token, made by the lexer for words ending in ':'.
 */
package com.dorrevex.parser;

public final class LabelToken extends Token
{
	public LabelToken ()
	{
		super (CribWriter.LABEL);
	}

}
