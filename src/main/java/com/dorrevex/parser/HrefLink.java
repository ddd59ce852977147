/*
 * Link to a line of a named source. Both methods point at objectName#line; toLink shows label:line
 * and toLinkHtml shows objectName:line.
 */
package com.dorrevex.parser;

public final class HrefLink extends SourceLocation {
    public String label;

    HrefLink(String source, int line, String label) {
        super(source, line);
        this.label = label;
    }

    @Override
    public final String toLink() {
        return "<a" + " href='" + objectName + "#" + line + "'>"
            + label + ":" + line + "</a>";
    }

    public final String toLinkHtml() {
        return "<a" + " href='" + objectName + "#" + line + "'>"
            + objectName + ":" + line + "</a>";
    }
}
