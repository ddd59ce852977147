/*
 * Connects to MySQL by JDBC URL. A static block loads the "MySQL" ini servers, adds a demo entry
 * only when there are none, always adds MSQLOCAL, and loads the driver. execute2 reconnects with
 * the pool's credentials when the connection is closed. Routine and view source are read from
 * information_schema.
 */
package com.dorrevex.adaptor;

import java.sql.SQLException;

import javax.servlet.util.StringHash;

public class MySQLAdaptor extends Adaptor
{
    static {
        StringHash servers = loadIniSettings( "MySQL" );
        if ( servers.size() == 0 ) {
            // The demo entry is added only when the ini gives no servers.
            servers.put( "MSQDEMO", "demo-db.example:3306/information_schema" );
        }
        
        // Added after the ini load, so it replaces any ini entry named MSQLOCAL.
        servers.put( "MSQLOCAL", "localhost:3306/information_schema" );
        loadDriver( "com.mysql.jdbc.Driver" );
    }
    
    @Override
    public final String getHostFormat() {
        return "hostname:port/db";
    }

    @Override
    final String getConnectionUrl( String serverName ) {
        return "jdbc:mysql://" + getServers().get( serverName );
    }

    @Override
    public final boolean execute2( String query ) {
        
        try {
            // Reconnects with the pool's host, user and password. An SQLException from isClosed is
            // ignored, and the query is still tried.
            if ( connection.isClosed()) {
                connect( pool.host, pool.user, pool.password );
            }
        } catch ( SQLException se ) {
        }

        return super.execute2( query );
    }
    
    @Override
    public final String topQuery( int rows, String query ) {
        // Row limiting is not applied for MySQL
        return query;
    }

    @Override
    public final String getSource( String schema, String proc ) {
        // Single quotes in the names are doubled, and String.valueOf turns a null name into the
        // text "null".
        return queryValue(
            "select routine_definition\n"
           +"from information_schema.routines\n"
           +"where routine_name = '" + String.valueOf( proc ).replace( "'", "''" ) + "' "
           +"and routine_schema = '" + String.valueOf( schema ).replace( "'", "''" ) + "'\n"
        );
    }
    
    @Override
    public final String getSourceText( String schema, String view ) {
        return queryValue(
            "select view_definition\n"
           +"from information_schema.views\n"
           +"where table_name = '" + String.valueOf( view ).replace( "'", "''" ) + "' "
           +"and table_schema = '" + String.valueOf( schema ).replace( "'", "''" ) + "'\n"
        );
    }
}
