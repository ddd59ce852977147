/*
 * Connects to Oracle through the thin JDBC driver. Servers come from the "Oracle" ini section,
 * with two defaults when it is empty. Changing database sets the session's current schema. Row
 * limits are added to the where clause, and procedure and view source are read from Oracle
 * dictionary views.
 */
package com.dorrevex.adaptor;

import com.dorrevex.RegexReplacer;

import javax.servlet.util.StringHash;

public class OracleAdaptor extends SchemaAdaptor
{
    static {
        StringHash servers = loadIniSettings( "Oracle" );
        if ( servers.size() == 0 ) {
            // The defaults are used only when the ini gives no servers.
            servers.put( "ORADEMO", "www.oracle-demo.example:15212:xe" );
            servers.put( "ORALOCAL", "127.0.0.1:1521:xe" );
        }
        loadDriver( "oracle.jdbc.driver.OracleDriver" );
    }
    
    @Override
    public final String getHostFormat() {
        return "hostname:port:db";
    }
    
    @Override
    final String getConnectionUrl( String serverName ) {
        // Slashes become colons, so "h:1521/xe" gives "jdbc:oracle:thin:@h:1521:xe".
        return "jdbc:oracle:thin:@" + getServers().get( serverName ).replace( '/', ':' );
    }
    
    @Override
    public final boolean changeDatabase( String schemaName )
    {
        // The catalog is set before the statement runs and stays set even if execute2 fails.
        this. catalog = schemaName;
        System.out.println( "Oracle change db: " + schemaName );
        return execute2( "alter session set current_schema = " + quoteIdentifier( schemaName ));
    }

    private static String quoteIdentifier( String name )
    {
        String id = String.valueOf( name );
        // Plain names are stored in upper case, as Oracle does for unquoted identifiers
        if ( id.matches( "[A-Za-z][A-Za-z0-9_$#]*" )) {
            id = id.toUpperCase( java.util.Locale.ROOT );
        }
        return "\"" + id.replace( "\"", "\"\"" ) + "\"";
    }
    
    @Override
    public final String topQuery( int rows, String query ) {
        // Rewrites the where keyword to "where rownum<=N and"; a query with no where keeps no row
        // limit.
        return RegexReplacer.replace( query, "\\bwhere\\b", "where rownum<=" + rows + " and");
    }
    
    @Override
    public final String getSource( String schema, String proc ) {
         // The procedure name is inlined with doubled quotes, while the owner is bound to the ?
         // parameter. joinColumn joins the first column of the rows, which are ordered by line.
         return joinColumn( query( "select TEXT"
                +" from SYS.DBA_SOURCE where NAME = '" + String.valueOf( proc ).replace( "'", "''" ) + "' "
                +"and OWNER = ? "
										+"order by line", schema ), 1 );
    }
    
    @Override
    public final String getSourceText( String schema, String view ) {
        return queryValue(
            "select text\n"
           +"from all_views\n"
           +"where view_name = '" + String.valueOf( view ).replace( "'", "''" ) + "' "
           +"and owner = '" + String.valueOf( schema ).replace( "'", "''" ) + "'\n"
        );
    }
}
