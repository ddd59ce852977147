/*
 * A composite token wrapped in a span whose mouseover hands its hint and third child's text to
 * window.sethint when that exists.
 */
package com.dorrevex.parser;

public final class HintedRef extends CompositeToken
{
	String hint;

	public HintedRef(CompositeToken x)
	{
		super(x);
	}

	@Override
	public final void render(StringBuffer sb)
	{
		sb.append ("<span onmouseover='window.sethint && sethint(this,\""+jsText (hint)+"\", \"" + 
			jsText (children[2].text) + "\");'>");
		for (int i = 0; i < children.length; i++)
			if (children[i] != null)
				children[i].render(sb);
		sb.append ("</span>");
	}

	// a JavaScript string's text inside a single-quoted attribute
	static String jsText (String s)
	{
		// Escapes for a JavaScript string first, then for HTML; a null becomes "null".
		return CribWriter.escapeHtml (String.valueOf (s).replace ("\\", "\\\\").replace ("\"", "\\\"")).replace ("'", "&#39;");
	}

}
