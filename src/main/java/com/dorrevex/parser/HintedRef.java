package com.dorrevex.parser;

import javax.servlet.http.JGICore;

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
		sb.append ("<span onmouseover='window.sethint && sethint(this,\""+hint+"\", \"" + 
			children[2].text + "\");'>" + (children[0].text == null ? null : JGICore.escapeHTML (children[0].text)));
		for (int i = 1; i < children.length; i++)
			if (children[i] != null)
				children[i].render(sb);
		sb.append ("</span>");
	}

}
