/*
 * A Column owned by a TableBuilder whose full definition renders as its label alone.
 */
package com.dorrevex.jdbc;

public final class ColumnRef extends Column
{
    String label;

    public
    ColumnRef( TableBuilder table, String column, String label )
    {
        super();
        this.table= table;
        columnName= column;
        this.label= label;
    }

    @Override
    public final String getFullDefinition()
    { return label; }
}
