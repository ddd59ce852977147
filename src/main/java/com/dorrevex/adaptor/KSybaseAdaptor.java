/*
 * Opens Sybase connections through the Sybase JDBC driver. It asks for a Kerberos session when the
 * server has an ini value, and sends user and password otherwise. A static block registers the
 * driver, shares the Sybase string hash under the KSybase key and installs a KerberosConfig
 * through Util before any connection is made. Each execute2 first runs a trivial query. The
 * driver's message handler is bridged to JtdsWarning callbacks, and procedure names and line
 * numbers are read from Sybase exception types.
 */
package com.dorrevex.adaptor;

import com.sybase.jdbc3.jdbc.SybSQLException;
import com.sybase.jdbc3.jdbc.SybSQLWarning;
import com.sybase.jdbcx.EedInfo;
import com.sybase.jdbcx.SybConnection;
import com.sybase.jdbcx.SybMessageHandler;

import java.net.InetAddress;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

import net.sourceforge.jtds.jdbc.JtdsWarning;

import org.jhttpd.Util;

public class KSybaseAdaptor extends SybaseAdaptor
{
    static {
        // Runs once when the class is first loaded, so the driver and Kerberos configuration are
        // set before connect is ever called.
        loadDriver( "com.sybase.jdbc3.jdbc.SybDriver" );
        
        // Use same string hashes as non-kerberos version
        stringHashes.put( "KSybase", stringHashes.get( "Sybase" ));
        
        Util.setConfiguration(new KerberosConfig());
    }
    
    @Override
    public final String getHostFormat() {
        return "host:port[,principal]";
    }

    @Override
    final String getConnectionUrl( String serverName )
    {
        String serverInfo;
    
        // An unknown name throws Error, which is not an Exception, and connect calls this outside
        // its try block, so the Error leaves connect. For example, an entry "dbhost:5000" gives
        // "jdbc:sybase:Tds:dbhost:5000".
        if (( serverInfo = getServers().get( serverName )) == null ) {
            throw new Error( "Unknown server: " + serverName );
        }
        return "jdbc:sybase:Tds:" + serverInfo;
    }

    @Override
    public final boolean execute2( String query ) {
        // Run a trivial query and fetch its result before the real one
        super.execute2( "select 1" );
        // Fetches the result of "select 1" so that result is consumed before the caller's query is
        // sent.
        getResultSet();
        
        return super.execute2( query );
    }

    @Override
    public final Adaptor connect( String server, String user, String pass )
    {
        // A non-null ini value is taken as the service principal and selects the Kerberos path.
        String principal = getIniValue( server );
        String jdbcUrl  = getConnectionUrl( server );

        try {
            Properties props = new Properties();
            // With a principal, user and password are not put into the properties; the driver is
            // asked for a Kerberos session with that principal.
            if ( principal != null ) {
                props.put( "REQUEST_KERBEROS_SESSION", "true");
                props.put( "SERVICE_PRINCIPAL_NAME", principal);
            } else {
                props.put( "user", user );
                props.put( "password", pass );
            }
            // A failed local hostname lookup is only logged, and the connection goes ahead without
            // HOSTNAME.
            try {
                props.put( "HOSTNAME", InetAddress.getLocalHost().getHostName());
            } catch ( Exception e ) {
                System.err.println( "Could not determine hostname: " + e.getMessage());
            }
            
            props.put( "APPLICATIONNAME", appName);

            System.out.println( "KSybase connection to: " + jdbcUrl + " as: " + user + " with principal " + principal );
            this. connection = Util.connect( jdbcUrl, props );
            
            System.out.println( "KSybase connected to: " + jdbcUrl );

            // Goes through the overridden execute2, so "select 1" runs first. The catalog must be
            // read before onConnected runs.
            execute2( "set QUOTED_IDENTIFIER off" );
            catalog = readCatalog();
            onConnected();
        } catch ( Exception e ) {
            // Failures are logged and kept in connectError, and this adaptor is still returned, so
            // callers must check connectError instead of expecting an exception.
            warn( "Could not connect to " + server + " using " + jdbcUrl, e );
            connectError = e.getMessage();
            e.printStackTrace();
        }
        return this;
    }
    
    @Override
    public final void setWarningCallback( final JtdsWarning.Callback handler ) {
        // Assumes the connection was made by the Sybase driver; any other connection type fails
        // this cast.
        SybConnection conn = (SybConnection)connection;
        if ( handler != null ) {
            conn.setSybMessageHandler( new SybMessageHandler() {
                public final SQLException messageHandler( SQLException e ) {
                    // A warning is converted and handed to the callback, then dropped by returning
                    // null. Any other SQLException is returned unchanged to the driver. The
                    // EedInfo casts assume every warning from this driver implements EedInfo.
                    if ( e instanceof SQLWarning ) {
                        handler.warningCallback( new JtdsWarning(
                            e.getMessage (),
                            e.getSQLState(),
                            e.getErrorCode(),
                            ((EedInfo)e).getState(),
                            ((EedInfo)e).getSeverity(),
                            ((EedInfo)e).getServerName(),
                            ((EedInfo)e).getProcedureName(),
                            ((EedInfo)e).getLineNumber()));
                        return null;
                    }
                    return e;
                }
            });
        } else {
            // A null handler removes any bridge installed earlier.
            conn.setSybMessageHandler( null );
        }
    }
    
    @Override
    public final String getErrorProcName( SQLException e ) {
        // Exceptions that are not Sybase types give an empty name here and line -1 in
        // getErrorLine.
        if ( e instanceof SybSQLException ) {
            return ((SybSQLException)e).getProcedureName();
        } else if ( e instanceof SybSQLWarning ) {
            return ((SybSQLWarning)e).getProcedureName();
        }
        return "";
    }
    
    @Override
    public final int getErrorLine( SQLException e ) {
        if ( e instanceof SybSQLException ) {
            return ((SybSQLException)e).getLineNumber();
        } else if ( e instanceof SybSQLWarning ) {
            return ((SybSQLWarning)e).getLineNumber();
        }
        return -1;
    }
}
