/*
 * One entry of a select list, with its source and target tokens. When the target's class is
 * exactly ResolvedColumnRef, not a subclass such as Star, it is also kept as column. Rendering
 * then wraps the item in a red span titled with the column's display name.
 */
package com.dorrevex.parser;

public final class SelectItem extends CompositeToken {
    public Token source;
    public Token target;
    public ResolvedColumnRef column;

    SelectItem(CompositeToken ct, Token target, Token source) {
        super(ct);
        this.target = target;
        this.source = source;
        if (target.getClass() == ResolvedColumnRef.class)
            column = (ResolvedColumnRef) target;
    }

    /**
     * Builds an item for a column resolved after parsing. Target and source stay null, which
     * SelectList relies on when it expands stars.
     */
    SelectItem(ResolvedColumnRef cr2) {
        super(1, "*");
        column = cr2;
    }

    @Override
    public final void render(StringBuffer buffer) {
        if (column != null)
            buffer.append("<span style='color: red' class=express title='"
                + column.displayName() + "'>");
        super.render(buffer);
        if (column != null) buffer.append("</span>");
    }

    /**
     * Returns the resolver's label, or ?? when no column is set.
     */
    private String columnTitle() {
        return column != null ? column.resolver.getLabel() : "??";
    }

    private String columnTooltip() {
        return column != null ? column.resolver.getFormValue() : "";
    }
}
