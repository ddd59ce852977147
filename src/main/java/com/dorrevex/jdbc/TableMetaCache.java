/*
 * Caches a schema's database objects for one adaptor. The map itself holds each table and
 * procedure under its lower-cased name, and objectsByType lists names by table type plus five
 * pseudo types. After the constructor indexes the objects, it starts a background thread that
 * loads the column maps. loadColumns groups column rows into each Table, then infers foreign keys
 * from key columns, first from exact shared column names and then by stripping leading underscore
 * segments. A static history of recent entries per schema is kept in a properties file, loaded
 * once and rewritten on each addHistory.
 */
package com.dorrevex.jdbc;

import com.dorrevex.DorreVexServlet;
import com.dorrevex.Scorer;
import com.dorrevex.adaptor.Adaptor;
import com.dorrevex.adaptor.SqlAdaptor;
import com.dorrevex.adaptor.StringList;
import com.dorrevex.parser.CribWriter;
import com.dorrevex.parser.StatementBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.util.StringHash;
import javax.servlet.util.Unchecked;
import javax.servlet.util.VectorHash;

import org.jhttpd.Util;

public final class TableMetaCache extends Hashtable {
    public String schemaName;
    public Adaptor adaptor;
    public String[] tableTypes;
    /**
     * Maps a type name to a StringList of object names. Keys are the trimmed metadata table types
     * and the pseudo types; OBJECT receives every indexed name.
     */
    public Hashtable objectsByType;
    /**
     * Maps a column name to every Column with that name, across all tables; filled by loadColumns
     * and used to spread foreign keys.
     */
    VectorHash columnsByName = new VectorHash();
    /**
     * Holds one winning Column per name. Only key rows with a nonzero fifth field enter, and a
     * later candidate replaces the held one only as shouldReplaceKey decides.
     */
    Hashtable keyColumnsByName = new Hashtable(); // key columns by column name

    /**
     * Puts sql first and keeps up to 16 earlier entries that differ from it, so a schema's list
     * holds at most 17: stored a,b,c with sql b becomes b,a,c. The whole property set is rewritten
     * to historyFile on each call, and a write failure is only printed.
     */
    public final void addHistory(String sql) {
        // save the last few commons
        String s =
            (String) history.get(schemaName);
        String[] r = s != null ? s.split(",") : null;
        String entries = sql;
        for (int i = 0; r != null && i < r.length && i < 16; i++)
            if (!sql.equals(r[i]))
                entries += "," + r[i];
        history.put(schemaName, entries);
        try (OutputStream out = Util.outputStream(historyFile)) {
            history.save(out, "");
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Keys are stored lower-cased by putIgnoreCase, so any mix of case finds the same entry.
     */
    public final Object getIgnoreCase(String key) {
        return super.get(key.toLowerCase());
    }

    private void putIgnoreCase(String key, Object value) {
        super.put(key.toLowerCase(), value);
    }

    /**
     * Needs a connectable adaptor. If reading metadata throws, the error is printed and the cache
     * keeps whatever was indexed so far.
     */
    public TableMetaCache(Adaptor adaptor, String schemaName) {
        this.schemaName = schemaName;
        if (objectsByType == null)
            objectsByType = new Hashtable();

        adaptor.ensureConnected();
        this.adaptor = adaptor;

        try {
            ResultSet rs = adaptor.getMetaData().getTableTypes();

            // drop consecutive duplicates
            String[] types = adaptor.getStrings(rs);
            // Compacts types in place, keeping the first of each run of equal adjacent values.
            // Only duplicates that arrive next to each other are removed, and len counts the kept
            // ones.
            String last = "";
            int len = 0;
            for (int i = 0; i < types.length; i++)
                if (!last.equals(types[i])) last = types[len++] = types[i];

            // These are names with no metadata table type. indexObjects files procedures and
            // reclassified triggers, defaults and constraints under them, and every object under
            // OBJECT.
            String[] pseudonyms = {
                "PROCEDURE",
                "OBJECT",
                "TRIGGER",
                "DEFAULT",
                "CONSTRAINT"
            };

            // Real types are trimmed before they become keys; the combined array is sorted once
            // both loops have filled it.
            tableTypes = new String[len + pseudonyms.length];

            // create lists for tables, views, etc.
            for (int i = 0; i < len; i++)
                objectsByType.put(tableTypes[i] = types[i].trim(),
                                  new StringList());

            // and lists for the pseudo types
            for (int i = 0; i < pseudonyms.length; i++)
                objectsByType.put(tableTypes[len + i] = pseudonyms[i],
                                  new StringList());
            Arrays.sort(tableTypes);
            rs = adaptor.getTables2(schemaName, null, null, null);
            indexObjects(Table.readAll(rs));
            rs = adaptor.getProcedures2(schemaName, null, null);
            indexObjects(ProcedureInfo.readAll(rs));

            // load the columns in a background thread
            new Thread(new Runnable() {
                    public final void run() {
                        synchronized(this) {
                            try {
                                // Columns load on a connection borrowed from the pool and switched
                                // to this schema. The constructor returns before any column map
                                // exists, so tables may be seen without columns for a while.
                                Adaptor adaptor = TableMetaCache.this.adaptor.pool.borrow(null);
                                adaptor.changeDatabase(schemaName);
                                loadColumns(adaptor);
                                adaptor.recycle();
                            } catch (SQLException sqle) {
                                sqle.printStackTrace();
                            }
                        }
                    }
                }).start();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            System.err.println("Database - can't get metadata"
                + "\n" + sqle.getMessage());
        }
    }

    static String historyFile =
        DorreVexServlet.historyPath + "commons";

    static Properties history = new Properties();
    static {
        try {
            // A missing or unreadable file leaves history empty, because every Throwable is
            // swallowed.
            history.load(Util.inputStream(historyFile));
        } catch (Throwable t) { }
    }

    // load the columns of all tables and their key relationships
    final void loadColumns(Adaptor adaptor) throws SQLException {
        DatabaseMetaData dmd = adaptor.getMetaData();

        // Adaptors of type Schema take the schema name in the schema position; others take it as
        // the catalog.
        ResultSet rs = adaptor.getTypeName().equals("Schema") ?
            dmd.getColumns("%", schemaName, "%", "%")
            : dmd.getColumns(schemaName, "%", "%", "%");

        Hashtable columnMap = new Hashtable();
        Vector columns = new Vector();
        Table table;
        Table last = null;

        // Rows go to one table while consecutive rows share it. When the table changes, the
        // collected map and array go to the previous table unless it already has them, so a table
        // whose rows come in two runs keeps only the first run. Rows naming anything not held here
        // as a Table are skipped.
        while (rs.next()) {
            Column col = new Column();
            col.load(rs);
            Object t = getIgnoreCase(col.tableName);
            if (!(t instanceof Table)) continue;
            table = (Table) t;
            if (last != null && table != last) {
                if (last.columnMap == null) {
                    last.columnMap = columnMap;
                    last.columns = (Column[])
                        columns.toArray(new Column[columns.size()]);
                }
                columnMap = new Hashtable();
                columns = new Vector();
            }
            last = table;
            col.table = table;
            columnMap.put(col.columnName, col);
            columnsByName.put(col.columnName, col);
            columns.add(col);
        }

        // No row matched a table, so there is nothing to assign or link.
        if (last == null) return;

        if (last.columnMap == null) {
            last.columnMap = columnMap;
            last.columns = (Column[])
                columns.toArray(new Column[columns.size()]);
        }

        // Without key column data no foreign keys are inferred.
        if ((rs = adaptor.getKeyColumns()) == null) return;

        // Each key row gives the table name, the column name, a count, a date and a flag. Every
        // found column is marked indexed with its count, but only rows with a nonzero fifth field
        // compete for keyColumnsByName.
        while (rs.next()) {
            String tableName = rs.getString(1);
            String columnName = rs.getString(2);
            Column col = findColumn(tableName, columnName);
            Column dup = (Column) keyColumnsByName.get(columnName);
            if (col == null) {
                System.out.println("No column: " + tableName + "." + columnName);
                continue;
            }
            col.indexed = true;
            col.keyCount = rs.getInt(3);
            rs.getDate(4).getTime();
            col.matchLength = matchKeyLength(columnName, col.tableName);
            if (rs.getInt(5) == 0 || !shouldReplaceKey(col, dup)) continue;
            keyColumnsByName.put(columnName, col);
        }

        // columns sharing a key column's name get its foreign key
        for (Enumeration e = columnsByName.keys(); e.hasMoreElements(); ) {
            String fkName = (String) e.nextElement();
            Vector duplicates = columnsByName.get(fkName);
            Column dup = (Column) keyColumnsByName.get(fkName);
            if (dup == null) continue;

            // A name carried by a single column has nothing to link.
            if (duplicates.size() < 2) continue;
            // Every other column of this name shares this one ForeignKey object. The key column
            // gets a Vector holding a ForeignKey for every column of the name, its own included.
            // That Vector is assigned mid-loop but is the same object, so it ends up complete.
            ForeignKey key = dup.toForeignKey();
            Vector symmetric = new Vector();
            for (int i = 0; i < duplicates.size(); i++) {
                Column col = (Column) duplicates.get(i);
                symmetric.add(col.toForeignKey());
                if (col != dup)
                    col.foreignKey = key;
                else {
                    // the key column gets the keys referencing it
                    col.referencingKeys = symmetric;
                }
            }
        }

        // match based on names like ADM_COA_ACCOUNT to COA_ACCOUNT
        for (Enumeration e = columnsByName.keys(); e.hasMoreElements(); ) {
            String fkName = (String) e.nextElement();
            Column dup = (Column) keyColumnsByName.get(fkName);
            if (dup != null) continue;

            Vector duplicates = columnsByName.get(fkName);
            String x = fkName;
            // Strips one leading segment up to an underscore at a time and stops at the first
            // key-column name: ADM_COA_ACCOUNT tries COA_ACCOUNT, then ACCOUNT. A name with no
            // underscore left ends the search with dup null.
            while (true) {
                String y = x.replaceAll("^[^_]+_", "");
                if (y.equals(x)) break; else x = y;
                if ((dup = (Column) keyColumnsByName.get(x)) != null)
                    break;
            }
            if (dup == null) continue;
            // match against unique cols
            for (int i = 0; i < duplicates.size(); i++) {
                Column col = (Column) duplicates.get(i);
                // Columns that already hold a key are left alone, and linking needs equal SQL
                // types.
                if (col.foreignKey != null) continue;
                if (dup.getSqlType().equals(col.getSqlType())) {
                    ForeignKey key = col.toForeignKey();
                    key.pkTableName = dup.tableName;
                    key.pkColumnName = dup.columnName;
                    col.foreignKey = key;
                }
            }
        }

        // The local name shadows the static history, hence the qualified access. Each listed name
        // that is cached gets getColumnMap called.
        String history =
            (String) TableMetaCache.history.get(schemaName);
        if (history == null) return;
        String[] tables = history.split(",");
        for (int i = 0; i < tables.length; i++) {
            Table t = (Table) getIgnoreCase(tables[i]);
            if (t != null) t.getColumnMap();
        }
    }

    /**
     * The table lookup ignores case but the column lookup uses the exact name. A missing table is
     * traced and yields null.
     */
    final Column findColumn(String tableName, String columnName) {
        Table refTable = (Table)getIgnoreCase(tableName);
        if (refTable == null) {
            Unchecked.trace("Missing column " + adaptor.pool.host + ": "
                + schemaName + ".." + tableName + "."
                + columnName);
            return null;
        }

        return (Column)refTable.columnMap.get(columnName);
    }

    /**
     * Drops a trailing _id or _ref in all-lower or all-upper case. It then returns the length of
     * the longest prefix of the rest that does not end in '_' and occurs anywhere in the table
     * name, or 0. order_id in orders gives order and 5, and COA_ACCOUNT_ID in ADM_COA_ACCOUNT
     * gives 11.
     */
    private static int matchKeyLength(String fk, String tab) {
        fk = fk.replaceAll("_(id|ref|ID|REF)$", "");
        int i = fk.length();
        while (i > 0) {
            if (fk.charAt(i - 1) != '_' && tab.indexOf(fk.substring(0, i)) != -1)
                return i;
            i--;
        }

        return 0;
    }

    /**
     * Returns true when there is no held key b, when a matches by more characters, or on an equal
     * match when a's table name is shorter. order_id matches 5 in both orders and order_items, so
     * orders wins. When both have keyCount 2, both are also marked referenced.
     */
    private static boolean shouldReplaceKey(Column a, Column b) {
        if (b != null && a.keyCount == 2
            && b.keyCount == 2)
            b.referenced = a.referenced = true;

        // don't replace longer matches
        return !(b != null && a.matchLength <= b.matchLength &&
            (a.matchLength != b.matchLength
            || a.tableName.length() >= b.tableName.length()));
    }

    /**
     * Index the objects by name and by type.
     */
    private void indexObjects(SqlAdaptor[] objects) {
        // Type codes are fetched lazily at the first PROCEDURE object of this call, then applied
        // to every later object in the call. The compared codes include a trailing space where
        // shown.
        Hashtable triggers = null;
        for (int i = 0; i < objects.length; i++) {
            SqlAdaptor o = objects[i];
            String tableName = o.tableName();
            String type = o.objectName();
            o.connection = this;
            if (triggers == null && "PROCEDURE".equals(type))
                triggers = adaptor.getObjectTypes();
            String code;
            if (triggers != null && (code = (String)
                        triggers.get(tableName)) != null) {
                if ("TR".equals(code)) type = "TRIGGER";
                else if ("D ".equals(code)) type = "DEFAULT";
                else if ("R ".equals(code)) type = "CONSTRAINT";
            }

            putIgnoreCase(tableName.toLowerCase(), o);
            // A type with no list, that is one outside the metadata and pseudo types, is recorded
            // only under OBJECT.
            if (objectsByType.get(type) != null)
                ((StringList)objectsByType.get(type)).addElement(tableName);
            ((StringList)objectsByType.get("OBJECT")).addElement(tableName);
        }
    }

    public final String quoteName(String name) {
        return adaptor.quoteName(name);
    }

    /**
     * Merges the sorted tables and views (views may be absent) and sorts them together. When
     * qualified, database names follow, each ending in '.' if the adaptor supports schemas or '..'
     * otherwise. Tables b and a, view c and database x with schemas give a, b, c and x.
     */
    public final String[] getTableNames(boolean qualified) {
        StringList tables = (StringList)objectsByType.get("TABLE");
        StringList views = (StringList)objectsByType.get("VIEW");
        String[] aa = tables.sortedArray();
        String[] vv = views != null ? views.sortedArray() : new String[0];
        String[] z = new String[aa.length + vv.length];
        System.arraycopy(aa, 0, z, 0, aa.length);
        System.arraycopy(vv, 0, z, aa.length, vv.length);
        z = StringHash.sort(z);
        aa = adaptor.getDatabaseNames();
        String[] zz = new String[z.length + (qualified ?
            aa.length : 0)];
        System.arraycopy(z, 0, zz, 0, z.length);
        for (int i = 0; qualified && i < aa.length; i++)
            zz[z.length + i] = aa[i] + (adaptor.isSchemaSupported() ? "." : "..");
        return zz;
    }

    /**
     * PROCEDURE always has a list, possibly empty, because it is a pseudo type.
     */
    public final String[] getProcedureNames() {
        StringList procedures = (StringList)objectsByType.get("PROCEDURE");
        return procedures.sortedArray();
    }

    /**
     * Set once scorers are registered; registerFilters is synchronized, so this happens once per
     * cache.
     */
    private boolean loaded;
    public final synchronized void registerFilters() {
        if (loaded) return;
        String[] types = { "VIEW", "PROCEDURE" };
        for (int i = 0; i < types.length; i++) {
            adaptor.scoreObjects(types[i], new Scorer() {
                // A view or procedure scores 1 when parsing its source returns null, and 0
                // otherwise.
                public final int score(String name, String sep, String source) {
                    CribWriter cw = new CribWriter(
                        new StatementBuilder(adaptor, name));
                    return cw.parse(source) == null ? 1 : 0;
                }
            });
        }
        loaded = true;
    }
}
