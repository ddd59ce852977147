/*
 * A composite rendered in a tabref span, its first child as a definition link and the rest
 * normally.
 */
package com.dorrevex.parser;

public class TableRef extends CompositeToken
{

	public TableRef(CompositeToken x) {
		super(x);
	}

	@Override
	public final void render(StringBuffer sb)
	{
		sb.append("<span class='tabref'>" + children[0].toHtml ());
		for (int i = 1; i < children.length; i++)
			if (children[i] != null)
				children[i].render(sb);
		sb.append("</span>");
	}

}
