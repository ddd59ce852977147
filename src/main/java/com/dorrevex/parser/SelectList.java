/*
 * Select list of a parsed statement that resolves its column references against its table
 * declarations and rebuilds its items. '#' tables come from the scopes and others from the
 * adaptor, '@' names come from the ARGS and VARS scopes, and star references expand into one item
 * per column. The list's type is taken from its second child, or from that child's own second
 * child when it is a subquery.
 */
package com.dorrevex.parser;

import com.dorrevex.adaptor.Adaptor;
import com.dorrevex.jdbc.Column;
import com.dorrevex.jdbc.Table;
import com.dorrevex.jdbc.TableBuilder;

import java.util.Hashtable;

public final class SelectList extends CompositeToken {
    public SelectItem[] items;

    // the column references of the statement
    ResolvedColumnRef[] columnRefs;
    TableDeclaration[] tables;

    SelectList(CompositeToken ct) {
        super(ct);
        if (children.length > 1) {
            type = children[1].type;
            if (type == CribWriter.SUBQUERY)
                type = ((CompositeToken)
                    children[1]).children[1].type;
        }
    }

    private static boolean isStar(Token t) {
        return t instanceof Star;
    }

    // resolve columns embedded in the expressions; get column refs
    final void resolveColumns(Adaptor adaptor, Hashtable scopes) {
        Hashtable tableMap = new Hashtable();
        int plus = 0;
        for (int i = 0; i < tables.length; i++) {
            TableDeclaration a = tables[i];
            // '#' names are looked up in scopes. Anything the adaptor returns that is not a Table
            // leaves the declaration unresolved.
            if (a.tableName.text.charAt(0) == '#') {
                a.table = (Table) scopes.get(a.tableName.text);
            } else {
                Object t = adaptor.getDbObject(a.tableName.text);
                a.table = t instanceof Table ? (Table) t : null;
            }
            // A repeated alias overwrites the earlier declaration.
            tableMap.put(a.alias.text, a);
        }

        for (int i = 0; i < columnRefs.length; i++) {
            ResolvedColumnRef cr2 = columnRefs[i];
            String refName = cr2.text;
            // Variables are looked up in ARGS, then VARS, and both scopes must be present. A match
            // only sets a fallback display name.
            if (refName.charAt(0) == '@') {
                String[] symbols = { "ARGS", "VARS" };
                Column col = null;
                for (int k = 0; k < symbols.length; k++) {
                    if ((col = ((TableBuilder)
                            scopes.get(symbols[k])).getColumn(refName)) != null)
                        break;
                }
                if (col != null) cr2.fallbackName = col.getLinkLabel();
                continue;
            }

            int dot = refName.indexOf('.');
            if (dot < 0) {
                // An unqualified star expands over every depth-0 table.
                if (isStar(cr2)) {
                    plus += ((Star) cr2).expandColumns(tables);
                    continue;
                }

                // get matching column name
                for (int k = 0; cr2.resolver == null
                        && k < tables.length; k++) {
                    Table t = tables[k].table;
                    if (t != null && tables[k].depth == 0)
                        cr2.resolver = t.getColumn(refName);
                }

                // then search all tables
                for (int k = 0; cr2.resolver == null
                        && k < tables.length; k++) {
                    Table t = tables[k].table;
                    if (t != null)
                        cr2.resolver = t.getColumn(refName);
                }

                // An item with no resolved column is replaced by a synthetic one built from the
                // resolver.
                if (cr2.itemIndex < items.length
                        && items[cr2.itemIndex].column == null) {
                    items[cr2.itemIndex] =
                        new SelectItem(new ResolvedColumnRef(cr2.resolver));
                }

                continue;
            }
            String alias = refName.substring(0, dot);
            String colName = refName.substring(dot + 1);
            TableDeclaration a = (TableDeclaration) tableMap.get(alias);
            Table table;
            // An unknown alias, or one whose table did not resolve, leaves the reference
            // unresolved.
            if (a == null || (table = a.table) == null) continue;
            if (isStar(cr2)) {
                plus += ((Star) cr2).expandColumns(
                    new TableDeclaration[] { a });
            } else {
                cr2.resolver = table.getColumn(colName);
                if (cr2.itemIndex < items.length
                        && items[cr2.itemIndex].column == null)
                    items[cr2.itemIndex] =
                        new SelectItem(new ResolvedColumnRef(cr2.resolver));
            }
        }

        // Each star item becomes one item per expanded column. Items with a null target, such as
        // the synthetic ones, are copied as they are. Items a and t.*, with t having three
        // columns, give plus 2 and the list a, c1, c2, c3.
        if (plus > 0) {
            SelectItem[] target = new SelectItem[items.length + plus];
            int newCount = 0;
            for (int i = 0; i < items.length; i++) {
                SelectItem si = items[i];
                Token t = si.target;
                if (t == null || !isStar(t)) {
                    target[newCount++] = si;
                    continue;
                }
                Column[] cols = ((Star) t).columns;
                for (int k = 0; k < cols.length; k++)
                    target[newCount++] =
                        new SelectItem(new ResolvedColumnRef(cols[k]));
            }

            items = target;
        }
    }
}
