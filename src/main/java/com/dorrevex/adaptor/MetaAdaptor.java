/*
 * Holds the metadata and rendering helpers shared by the adaptors over a live JDBC connection. It
 * lists database names from catalogs, or from schemas when there are none. It keeps one
 * TableMetaCache per database name in the pool's shared table and resolves dotted object
 * references through those caches. writeSpecial answers ajax requests with <grp><row .../></grp>
 * fragments, and the static writers render a ResultSet as an xtab block or as tab-separated text.
 * Several methods return null, "" or false as defaults.
 */
package com.dorrevex.adaptor;

import com.dorrevex.jdbc.Column;
import com.dorrevex.jdbc.ForeignKey;
import com.dorrevex.jdbc.Table;
import com.dorrevex.jdbc.TableMetaCache;
import com.dorrevex.parser.SelectItem;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.util.StringHash;
import javax.servlet.util.Unchecked;

public abstract class MetaAdaptor extends ConnectedAdaptor
{
    /**
     * Replaced on each getMetaData call, so it holds the last metadata fetched.
     */
    DatabaseMetaData metaData;

    public final DatabaseMetaData getMetaData() {
        try {
            // Fetched again on each call. If raiseSqlError returns, the previous value, possibly
            // null, is returned.
            metaData = connection.getMetaData();
        } catch ( SQLException e ) {
            raiseSqlError( "getMetaData - can't get metadata", e );
        }
        return metaData;
    }

    public final ResultColumn[] getColumnsInfo()
    {
        return ResultColumn.columnsOf( getResultSet(), null, null );
    }

    public String[] getDatabaseNames()
    {
        try {
            String[] ans;
            // Catalogs come first. A driver that reports no catalogs gets its schema list instead.
            // Null is returned only if raiseSqlError returns.
            if (( ans = getStrings( getMetaData().getCatalogs())).length == 0 ) {
                // No catalogs: list the schemas instead
                ans = getStrings( getMetaData().getSchemas());
            }
            
            return ans;

        } catch ( SQLException e ) {
            raiseSqlError( "databaseNames - can't get metadata", e );
        }
        return null;
    }

    public final TableMetaCache getDatabase(boolean reload) {
        // Loads the cache for the current catalog.
        return loadDatabase( catalog, reload );
    }

    final TableMetaCache loadDatabase( String dbName, boolean reload )
    {
        // Read outside the lock and kept as the snapshot seen. Example: threads A and B both
        // reload; A replaces the cache, then B finds meta != seen and keeps A's new cache instead
        // of building another.
        TableMetaCache seen = (TableMetaCache)pool.databases.get( dbName );
        TableMetaCache meta;
        synchronized ( pool.databases ) {
            meta = (TableMetaCache)pool.databases.get( dbName );

            // On reload, only replace the cache if no other thread has replaced it meanwhile
            if ( meta == null || reload && meta == seen ) {
                System.out.println( "Init db obj " + dbName + " " + reload );
                meta = new TableMetaCache( (Adaptor)this, dbName );
                // Put inside the lock on pool.databases, so one cache per name is published at a
                // time.
                pool.databases.put( dbName, meta );
            }

            // Make sure we can execute sql against the returned objects
            // even if they're owned by another connection
            meta. adaptor = (Adaptor)this;
       }

        // The cache is shared by the pool, and its adaptor field points at whichever adaptor
        // called last.
        return meta;
    }
    
    public final SqlAdaptor getDbObject( String ref )
    {
        // Worked cases: "sales.dbo.orders" looks up "orders" in "sales"; "dbo.orders" and "orders"
        // stay in the current catalog. "a.b.c.d" gives database "a" and ref "c.d".
        String  db = catalog;
        int     pos;
        
        // database.owner.table looks in the named database,
        // owner.table stays in the current one
        if (( pos = ref.indexOf( '.' )) >= 0 ) {
            db = ref.substring( 0, pos);
            if (( pos = ( ref = ref.substring( pos + 1 )).indexOf('.')) >= 0 ) {
                ref = ref.substring( pos + 1 );
            } else {
                db = catalog;
            }
        }
        
        // Remove any spaces from the database name
        while (( pos = db.indexOf( " ")) >= 0 ) {
            // Removes one space per pass, so "my db" becomes "mydb".
            db = db.substring( 0, pos) + db.substring( pos + 1 );
        }
        
        // The ref is lowercased and looked up without regard to case; a missing object gives null.
        return (SqlAdaptor)loadDatabase( db, false ).getIgnoreCase( ref.toLowerCase());
    }

    public ResultSet getKeyColumns() {
        return null;
    }

    /**
     * Goes straight to DatabaseMetaData and lets SQLException propagate, unlike getMetaData, which
     * routes errors to raiseSqlError.
     */
    public ResultSet getTables2( String catalog, String schema, String table, String[] types )
        throws SQLException
    {
        return connection.getMetaData().getTables( catalog, schema, table, types );
    }

    public ResultSet getProcedures2( String catalog, String schema, String proc )
        throws SQLException
    {
        return connection.getMetaData().getProcedures( catalog, schema, proc );
    }

    public ResultSet getTablePrivileges2( String catalog, String schema, String table )
        throws SQLException
    {
        return connection.getMetaData().getTablePrivileges( catalog, schema, table );
    }

    public Vector search( String kind, String pattern )
    {
        return null;
    }

    public ResultSet getObjectData( SqlAdaptor obj ) {
        return null;
    }

    public String[] getDependents( String name ) {
        return null;
    }
    
    public String getCreationDate( String name ) {
        return "";
    }
    
    /**
     * Each value in subs is a Vector, and only its first element is used. The tag chooses which
     * fragment is written.
     */
    public void writeSpecial( String tag, Map subs, PrintWriter out )
    {
        // Writes one row per table name, numbered from 0, e.g. <row c0="0" c1="orders"/>.
        if ( "tables".equals( tag )) {
            // Return list of table names so that we can populate the table combo via ajax
            String dbName = (String)((Vector)subs.get( "_dbname" )).get(0);
            
            TableMetaCache dbObj = loadDatabase( dbName, false );
            String[] tables = dbObj.getTableNames( false );

            out.write( "<grp>\n" );
            for ( int i = 0; i < tables.length; i++ ) {
                out.write( "<row c0=\"" + i + "\" c1=\"" + tables[i] + "\"/>\n" );
            }
            out.write( "</grp>" );
            out.flush();
            // Returns before "_table" is read, so a tables request needs only "_dbname".
            return;
        }
        
        // Every other tag needs a non-empty "_table" vector in subs.
        String tableName = (String)((Vector)subs.get( "_table" )).get(0);
        
        if ( "natural".equals( tag )) {
            // This will try to figure out how to navigate from the first-mentioned table
            // to the last-mentioned table. first by finding foreign keys that lead from
            // the source table in the direction of the target, and if this fails, by
            // finding foreign keys that arrive at the target and leave from somewhere else
            // that we are visiting.
            
            String[] from = tableName.split( "," );
            // Example "a,b,c": lastName is "c", and "b" then "a" are tried. The loop stops at the
            // first known table, other than "c" itself, whose foreign keys hold an entry keyed
            // "c". With one name, fromPos is -1 and the loop stops at once.
            int      fromPos = from.length - 2; // pos of table we're looking for keys from
            Table    fromTable = null;
            
            ForeignKey fk = null;
            String  lastName = from[from.length-1];
            
            while ( true ) {
                // Find each table reading backwards from the second last item for a link
                // to the last item
                
                if ( fromPos < 0 ) {
                    break;
                }
                
                fromTable = (Table)getDbObject( from[fromPos] );
    
                if ( fromTable == null ) {
                    fromPos -= 1;
                    continue;
                }
    
                if ( lastName.equals( fromTable.getName())) {
                    fromPos -= 1;
                    continue;
                }

                if (( fk = (ForeignKey)fromTable.getForeignKeys().get( lastName )) == null ) {
                    fromPos -= 1;
                    continue;
                }
    
                break;
            }
            
            // Records the target table in its connection's history when it resolves.
            Table lastTable = (Table)getDbObject( lastName );
            if ( lastTable != null ) {
                lastTable.connection.addHistory( lastTable.getName());
            }
        
            // Scans from the nearest earlier name for a key of the target that points back, and
            // reverses it so it leads toward the target.
            if ( fk == null && lastTable != null ) {
                // We didn't find a forward link. Take a reverse link now:
                // More tables we might have visited
                // on the way to get to this point
                
                Hashtable fks = lastTable.getForeignKeys();
                for ( int i = from.length - 2; i >= 0; i-- ) {
                    if (( fk = (ForeignKey)fks.get( from[i] )) != null ) {
                        fk = fk.reversed();
                        break;
                    }
                }
            }
            
            out.write( "<grp>\n" );

            // Row c0=1 is the chosen link; its fields are left blank when no link was found.
            if ( fk != null ) {
                out.write( "<row c0=\"1\" c1=\""
                   + fk.getFkTableName() + "\" c2=\""
                   + fk.getFkColumnName() + "\" c3=\""
                   + fk.getPkTableName() + "\" c4=\""
                   + fk.getPkColumnName() + "\"/>\n" );
            } else {
                out.write( "<row c0=\"1\" c1=\"\" c2=\"\" c3=\"\" c4=\"\"/>\n" );
            }
            
            // gather up all the foreign keys for all the interim tables
            Hashtable all = new Hashtable();
        
            // Merges the foreign keys of every resolvable table in the list; a later table
            // replaces an earlier entry with the same key name.
            for ( int i = 0; i < from.length; i++ ) {
                Table obj = (Table)getDbObject( from[i] );
                if ( obj == null ) {
                    continue;
                }
                
                Hashtable tFks = obj.getForeignKeys();
                for ( Enumeration fEnum = tFks.keys(); fEnum.hasMoreElements(); ) {
                    String keyName = (String)fEnum.nextElement();
                    all.put( keyName, tFks.get( keyName ));
                }
            }
            
            // Rows are sorted by key name and numbered from 2, after the chosen-link row.
            String[] list = StringHash.sortedKeys( all );
            for ( int i = 0; i < list.length; i++ ) {
                fk = (ForeignKey)all.get( list[i] );
                out.write( "<row c0=\""
                   + (i+2) + "\" c1=\""
                   + fk.getFkTableName() + "\" c2=\""
                   + fk.getFkColumnName() + "\" c3=\""
                   + fk.getPkTableName() + "\" c4=\""
                   + fk.getPkColumnName() + "\"/>\n" );
            }

            out.write( "</grp>" );

        } else if ( "columns".equals( tag )) {
            
            Table table = (Table)getDbObject( tableName );
            // An unknown table yields an empty group.
            Column[] cols = table == null ? new Column[0] : table.getColumns();
            out.write( "<grp>\n" );
            int i = 0;
            for ( int c = 0; c < cols.length; i++, c++ ) {
                String def = cols[i].getFullDefinition();
                int cmt = def.indexOf( "/*" );
                if ( cmt > 0 ) {
                    def = def.substring( 0, cmt - 1 );
                }
                // i and c start at 0 and step together, so both index the same column.
                out.write( "<row c0=\"" + i +
                    "\" c1=\"" + cols[c].getColumnName() +
                    "\" c2=\"" + def.replaceAll( "<", "&lt;" ).replaceAll( "\"", "&quot;" ) + "\"/>\n" );
            }    
            out.write( "</grp>" );
            
        } else if ( "joins".equals( tag )) {
            // Always an empty group here.
            out.write( "<grp></grp>" );
            
        } else if ( "index".equals( tag )) {
            String indexName = (String)((Vector)subs.get( "_index" )).get(0);
            
            Table table = (Table)getDbObject( tableName );
            // An unknown table or index name yields "unknown index".
            Hashtable indexes = table == null ? new Hashtable() : table.getIndexColumns();
            
            String cols = (String)indexes.get( indexName );
            if ( cols == null ) {
                cols = "unknown index";
            }
            out.write( "<grp><row c1=\"" + cols + "\"/>\n" );
            out.write( "</grp>" );
            
        } else {
            // Unknown tags are only logged; the writer is still flushed.
            System.err.println( "Unknown special: " + tag );
        }
        out.flush();
    }

    public ResultSet getForeignKeys( String t1, String t2 ) {
        return null;
    }

    public boolean spaceUsedAll()
    {
        return false;
    }

    public Hashtable getDatabaseStats() {
        return null;
    }

    public String[] getProcedureNames( String type ) {
        return null;
    }

    public String getDdl( String schema ) {
        return "";
    }
    
    public static boolean writeXtab( ResultSet rset, SelectItem[] items,
        boolean xml_friendly, Writer out, boolean grid, int count )
    {
        // When not xml_friendly, the XML sits inside a single-quoted JavaScript string, and the
        // backslash before each newline continues that string across lines.
        String suffix = xml_friendly ? "" : "\\";
        
        if ( rset == null ) {
            return false;
        }
        
        try {
            if ( !xml_friendly ) {
                // Only the first block on a page, count 0, loads the script; each block is named
                // window.gui plus its count.
                if ( count == 0 ) {
                    // This is the first item in the list.
                    // Load the javascript for the module
                    out.write( "<script src='/xtab/gui.js'></script>" );
                }
                out.write( "<script>\nwindow.gui" + count + " = new Gui( '" );
            }
            
            out.write( "<grp>" + suffix + "\n" );
            
            out.write( "<column name=\"#\" type=\"count\"/>" + suffix + "\n" );
            
            // Columns start at c1 because c0 is the "#" count column written above.
            ResultColumn[] cols = ResultColumn.columnsOf( rset, items, null );
            
            for ( int i = 0; i < cols.length; i++ ) {
                out.write( cols[i].toXml() + suffix + "\n" );
            }
            
            // Rows are stepped through the first column's nextRow, and each column's htmlValue is
            // read for the current row. Rows are numbered from 1.
            for ( int cnt = 0; cols[0].nextRow(); ) {
                StringBuffer row = new StringBuffer( "<row c0=\"" + ++cnt + "\"" );
                
                for ( int i = 0; i < cols.length; i++ ) {
                    row.append( " c" + ( i+1 ) + "=\""
                        + cols[i].htmlValue() + "\"" );
                }
                out.write( row.toString() + "/>" + suffix + "\n" );
            }
            out.write( "</grp>" );
            
            if ( !xml_friendly ) {
                // Closes the string and passes grid as 1 or 0 to the Gui constructor.
                out.write( "', " + ( grid ? "1" : "0" ) + " );\n\n</script>\n" );
            }
            
        } catch ( IOException i ) {
            // I/O failures are rethrown unchecked, so this method has no checked exceptions.
            throw new Unchecked( i, "I/O on xtab" );
        }
        return true;
    }
    
    /**
     * Writes a header of column labels, then one line per row, with fields separated by two tabs.
     * Any exception is logged and returns false, and output written so far remains.
     */
    public static boolean writeTable( ResultSet rset, PrintWriter out )
    {
        if ( rset == null ) {
            return false;
        }
        try {
            ResultSetMetaData md;
            out.println( "" );
            
            int colCt = ( md = rset.getMetaData()).getColumnCount();
            
            for ( int i = 1; i <= colCt; i++ ) {
                if ( i > 1 ) {
                    out.print( "\t\t" );
                }
                out.print( md.getColumnLabel( i ));
            }
            out.print( "\n" );
            while ( rset.next() ) {
                for ( int c = 1; c <= colCt; c++ ) {
                    if ( c > 1 ) {
                        out.print( "\t\t" );
                    }
                    String v = rset.getString( c );
                    // wasNull must follow the getString of the same column; SQL NULL is printed as
                    // the text NULL.
                    if ( rset.wasNull()) {
                        out.print( "NULL" );
                    } else {
                        out.print( v );
                    }
                }
                out.print( "\n" );
            }
        } catch ( Exception e ) {
            System.err.println( "barfed " + e.getMessage());
            return false;
        }
        return true;
    }
    
}
