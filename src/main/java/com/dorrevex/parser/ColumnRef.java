/*
 * Token for a column name in parsed SQL. It renders as a green span of HTML-escaped text between
 * the token's prefix and suffix. The copy constructor takes another token's type, position and
 * text so that a plain name token can be promoted.
 */
package com.dorrevex.parser;

public class ColumnRef extends Token {
    public ColumnRef() {
        super(CribWriter.NAME);
    }

    public ColumnRef(Token n) {
        super(n.type);
        offset = n.offset;
        prefix = n.prefix;
        text = n.text;
        suffix = n.suffix;
        lineNumber = n.lineNumber;
    }

    public final void appendColumn(StringBuffer b) {
        b.append(renderPrefix()).append("<span style='color: green' class='colref'>" + htmlEscape(text) + "</span>").append(renderSuffix());
    }

    /**
     * Null becomes an empty string, and the five HTML-special characters become entities.
     */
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
