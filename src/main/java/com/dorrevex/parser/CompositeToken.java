/*
 * Groups child tokens; its source text and HTML are its non-null children's output concatenated in
 * order. Built with type 0, it copies line, type, text and offset from each child set until a
 * child with a nonzero type arrives.
 */
package com.dorrevex.parser;

public class CompositeToken extends Token
{
	public Token[] children;
	public String label;

	CompositeToken (int size, String label)
	{
		super (0);	
		children = new Token [size];
		this.label = label;
	}

	CompositeToken (CompositeToken x)
	{
		// A copy gets type -1 and shares the original's children array; text, prefix and suffix
		// stay unset.
		super (-1);	
		label = x.label;
		children = x.children;
		lineNumber = x.lineNumber;
		offset = x.offset;
	}

	final void setChild (Token x, int i)
	{
		children[i] = x;
		if (x != null)
			if (this.type == 0)
			{
				lineNumber = x.lineNumber;
				type = x.type;
				text = x.text;
				offset = x.offset;
			}
	}
	
	@Override
	public final String toSource ()
	{
		StringBuffer sb = new StringBuffer ();
		for (int i = 0; i < children.length; i++)
			if (children[i] != null)
				sb.append (children[i].toSource());
		return sb.toString();
	}

	@Override
	public void render (StringBuffer sb)
	{
		for (int i = 0; i < children.length; i++)
			if (children[i] != null)
				children[i].render (sb);
	}

	@Override
	public final String toHtml ()
	{
		StringBuffer sb = new StringBuffer ();
		render (sb);
		return sb.toString();
	}

}
