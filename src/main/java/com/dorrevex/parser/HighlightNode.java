/*
 * Token that renders its escaped text inside a span whose mousedown handler toggles a highlight
 * class on the span's parent element, remembering the current one in window.last.
 */
package com.dorrevex.parser;

public final class HighlightNode extends Token {
    public HighlightNode(int op) {
        super(op);
    }

    /**
     * On click, clears the class of the remembered element, then highlights this span's parent and
     * remembers it. If that parent was already remembered, it is forgotten instead, so nothing
     * stays highlighted.
     */
    static String openHighlightSpan() {
        return "<span"
            + " onmousedown='"
            + "if(window.last)"
            + " window.last.className=\"\"; "
            + "if ( window.last != this.parentElement )"
            + " (window.last = this.parentElement)"
            + ".className=\"highlight\";"
            + " else window.last = null;'>";
    }

    @Override
    public final void render(StringBuffer b) {
        // For type 40 the output opens an outer span and the handler span and closes one. For
        // other types it opens the handler span and emits two closing tags.
        if (type == 40) {
            b.append(renderPrefix())
                .append("<span>")
                .append(openHighlightSpan())
                .append(htmlEscape(text))
                .append("</span>")
                .append(renderSuffix());
        } else {
            b.append(renderPrefix())
                .append(openHighlightSpan())
                .append(htmlEscape(text));
            b.append("</span></span>").append(renderSuffix());
        }
    }

    private static String htmlEscape(String s) {
        if (s == null) return "";
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
