/*
 * A position in a named source object; toLink turns orders and 12 into <a
 * href='orders#12'>orders:12</a>.
 */
package com.dorrevex.parser;

public class SourceLocation
{
	public String objectName;
	public int line;

	SourceLocation (String objectName, int line)
	{
		this.objectName = objectName;
		this.line = line;
	}

	public String toLink()
	{
		return "<a href='" + objectName + "#" + line + "'>" + objectName + ":" + line + "</a>";
	}
}
