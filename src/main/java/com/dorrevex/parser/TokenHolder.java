/*
 * Holds one SelectItem in a public field.
 */
package com.dorrevex.parser;

public final class TokenHolder
{
	public SelectItem token;

	private static TokenHolder[] emptyArray()
	{
		return null;
	}
}
