/*
 * Runs the Sybase adaptor over ODBC: servers come from the shared ODBC hash, and URLs are built by
 * ODBCAdaptor from file DSNs.
 */
package com.dorrevex.adaptor;

import javax.servlet.util.StringHash;

public class OSYBAdaptor extends SybaseAdaptor
{
    @Override
    public final String getHostFormat() {
        return "dsn_name";
    }
    
    @Override
    public final StringHash getServers() {
        return groupHash( "ODBC" );
    }
    
    @Override
    final String getConnectionUrl( String serverName )
    {
        return new ODBCAdaptor().getConnectionUrl( serverName );
    }
}
