/*
 * Column token rendered as a link to clickable.search with the token text as the _sql parameter.
 * The text is URL-encoded in the href and HTML-escaped in the visible label, between the token's
 * prefix and suffix.
 */
package com.dorrevex.parser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class SearchLinkNode extends ColumnRef {
    public SearchLinkNode(Token n) {
        super(n);
    }

    @Override
    public final void render(StringBuffer b) {
        b.append(renderPrefix())
            .append("<a href='clickable.search?_sql=")
            .append(urlEncode(text)).append("'>" + htmlEscape(text) + "</a>")
            .append(renderSuffix());
    }

    /**
     * Null yields an empty string. UTF-8 is always supported by the JVM, so the checked exception
     * can only be wrapped. URLEncoder also percent-encodes apostrophes, which keeps the value
     * inside the single-quoted attribute.
     */
    private static String urlEncode(String s) {
        if (s == null) return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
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
