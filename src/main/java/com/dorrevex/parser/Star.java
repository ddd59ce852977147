/*
 * Star reference that, once expanded, holds the columns of the depth-0 resolved tables it covers
 * and displays them as a comma-separated list of link labels.
 */
package com.dorrevex.parser;

import com.dorrevex.jdbc.Column;
import com.dorrevex.jdbc.Table;

import java.util.Vector;

public class Star extends ResolvedColumnRef {
    Column[] columns;

    public Star(ColumnRef n) {
        super(n);
    }

    @Override
    final String displayName() {
        // Returns an empty string before expansion.
        StringBuffer b = new StringBuffer();
        for (int i = 0; columns != null && i < columns.length; i++) {
            if (i > 0) b.append(", ");
            b.append(columns[i].getLinkLabel());
        }
        return b.toString();
    }

    /**
     * Collects columns in declaration order and returns how many items they need beyond the star's
     * own slot. Tables of 2 and 3 columns give 5 columns and return 4; no columns returns -1.
     */
    final int expandColumns(TableDeclaration[] aliases) {
        Vector v = new Vector();
        for (int i = 0; i < aliases.length; i++) {
            TableDeclaration a = aliases[i];
            Table t = a.table;
            if (t == null || a.depth != 0) continue;
            Column[] cols = t.getColumns();
            for (int j = 0; cols != null && j < cols.length; j++)
                v.addElement(cols[j]);
        }

        columns = (Column[]) v.toArray(new Column[v.size()]);

        // number of extra select items
        return columns.length - 1;
    }
}
