/*
 * Connects through the JDBC-ODBC bridge using file DSNs kept in an ODBC "Data Sources" folder
 * under CommonProgramFiles. Server names are the .dsn file names, and a URL is built from the
 * key=value lines of the chosen file. Database names are cut to the text after the last backslash,
 * and dsnPaths maps each short name back to its full name for getDsnDatabase.
 */
package com.dorrevex.adaptor;

import com.dorrevex.jdbc.TableMetaCache;

import java.io.BufferedReader;
import java.util.Arrays;

import javax.servlet.util.StringHash;

import org.jhttpd.Util;

public class ODBCAdaptor extends Adaptor
{
    static {
        // The bridge driver is loaded unless the os.name property begins with "Mac".
        if ( Util.getProperty( "os.name" ).indexOf( "Mac" ) != 0 ) {
            Util.loadDriver( "sun.jdbc.odbc.JdbcOdbcDriver" );
        }
        
        // Creates the "ODBC" group hash that ODB2Adaptor and OSYBAdaptor return from getServers.
        groupHash( "ODBC" ); // Create the hash
    }

    static StringHash dsnPaths = new StringHash();
    static String     dsnDirectory;

    static {
        dsnDirectory = Util.getenv( "CommonProgramFiles" ) + "/ODBC/Data Sources";
    }

    @Override
    public final String getHostFormat()
    {
        return "dsn_name";
    }

    @Override
    public final String[] getServerNames()
    {
        try {
            String[] dirs = Util.list( dsnDirectory );
            
            for ( int i = 0; i < dirs.length; i++ ) {
                // "sales.dsn" becomes "sales". A name without a dot throws here and returns the
                // single "No File DSNs found" entry.
                dirs[i] = dirs[i].substring(0, dirs[i].lastIndexOf( '.' ));
            }
            
            Arrays.sort( dirs );
            return dirs;
            
        } catch ( Exception e ) {
            e.printStackTrace();
            return new String[]{ "No File DSNs found" };
        }
    }

    @Override
    final String getConnectionUrl( String serverName )
    {
        try {
            BufferedReader rdr = Util.fileReader( dsnDirectory + "/" + serverName + ".dsn" );
            String url = "jdbc:odbc:";
            
            // skip the section header line
            rdr.readLine();
            
            for ( String line = null; ( line = rdr.readLine()) != null; ) {
                int eq = line.indexOf( '=' );
                if ( eq < 0 ) {
                    continue;
                }
                String key = line.substring( 0, eq );
                String val = line.substring( eq + 1 );
                // The first pair has no separator because the URL holds no '=' yet. Lines
                // "DRIVER=SQL Server" and "SERVER=h" give "jdbc:odbc:DRIVER={SQL Server};
                // SERVER=h".
                url += (url.indexOf( '=' ) > 0 ? "; " : "" )
                    + key + "=" + (
                        ( key.equalsIgnoreCase( "DRIVER" ) && val.indexOf( '{' ) < 0 ) ? "{" + val + "}" : val
                    );
            }

            rdr.close();
            System.out.println( "DSN: " + url );
            return url;
            
        } catch ( Throwable t ) {
            t.printStackTrace();
            // On any failure the name is used directly as a DSN name.
            return "jdbc:odbc:" + serverName;
        }
    }

    @Override
    public final String[] getDatabaseNames()
    {
        String[] names = super.getDatabaseNames();
        for ( int i = 0; i < names.length; i++ ) {
            String name = names[i];
            System.out.println( ">>>> " + name );
            // "C:\data\sales.mdb" becomes "sales.mdb", with the full name kept in dsnPaths.
            int bs = name.lastIndexOf( '\\' );
            if ( bs >= 0 ) {
                names[i] = name.substring( bs + 1 );
            }
            dsnPaths.put( names[i], name );
        }
        return names;
    }

    protected final TableMetaCache getDsnDatabase( String dsn )
    {
        // Make sure the hash is loaded before we look it up
        getDatabaseNames();
        
        return super.loadDatabase( dsnPaths.get( dsn ), false );
    }
    
    @Override
    public final String getSource( String schema, String proc ) {
        // Reads the stored text of the object from syscomments, ordered by colid, with single
        // quotes in the name doubled.
        return queryValue(
            "select convert(varchar(255),convert(varchar(256),text)+' ')\n"
           +"from syscomments\n"
           +"where id=object_id( '" + String.valueOf( proc ).replace( "'", "''" ) + "' )\n"
           +"order by colid"
        );
    }
}
