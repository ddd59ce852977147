/*
 * Wraps a column reference that may be tied to a database Column. It renders the reference as a
 * highlighted HTML span and builds schema-qualified links through that column.
 */
package com.dorrevex.parser;

import javax.servlet.http.JGICore;

public class ResolvedColumnRef extends ColumnRef
{
	public com.dorrevex.jdbc.Column resolver;
	public String fallbackName;
	
	int itemIndex;
	
	public ResolvedColumnRef (ColumnRef ref)
	{
		super (ref);
	}

	public ResolvedColumnRef(com.dorrevex.jdbc.Column col)
	{
		this.resolver = col;
	}

	/**
	 * The tooltip label falls back from the column's link label to fallbackName, then to the
	 * literal "unresolved".
	 */
	String displayName ()
	{
		return resolver != null 
			? resolver.getLinkLabel() 
			: (fallbackName != null 
				? fallbackName 
				: "unresolved");
	}

	@Override
	public final void render(StringBuffer sb)
	{
		sb.append(renderPrefix() + "<span style='color: green' class='colref' title='"
			+ displayName() + "'>" + (text == null ? null : JGICore.escapeHTML (text)) + "</span>" + renderSuffix());
	}

	public final String resolve (String prefix)
	{
		return resolveWith (prefix, null);
	}

	public final String resolveWith (String prefix, String alias)
	{
		// With no column attached, the prefix is returned unchanged and alias is ignored.
		if (resolver != null)
			return resolver.linkWithSchema (prefix, alias);
		return prefix;
	}
}
