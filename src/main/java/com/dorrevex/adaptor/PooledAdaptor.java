package com.dorrevex.adaptor;

import com.dorrevex.Perl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.util.StringHash;

/**
 * An Adaptor with connection and adaptor pooling properties for each adaptor plugin class
 * The stringhash pools are also maintained here.
 */
public class PooledAdaptor extends Perl
{
    public static Hashtable pools = new Hashtable();
    static  Hashtable    stringHashes = new Hashtable();
    public Connection    connection;
    public AdaptorPool   pool;
    long                 createdAt, lastUsedAt;
    
    public static Hashtable getPoolGroup( String key )
    {
        Hashtable pool = null;
        if ( key == null ) {
            key = "";
        }
        
        synchronized ( pools ) {
            if (( pool = (Hashtable)pools.get( key )) == null ) {
                pools.put( key, pool = new Hashtable());
            }
        }
        return pool;
    }

    public static Adaptor getPooledAdaptor( String key, String host, String username )
    {
        Hashtable pool = getPoolGroup( key );
        AdaptorPool adaptors = null;
        
        synchronized ( pool ) {
            if (( adaptors = (AdaptorPool)pool.get( host )) == null ) {
                pool.put( host, adaptors = new AdaptorPool( host ));
            }
        }
        return adaptors. getAdaptor( username );
    }

    // package private table of string hashes used to hold the database descriptions
    // for all classes that extend this base class.
    static synchronized StringHash groupHash( String key )
    {
        StringHash hash = (StringHash)stringHashes.get( key );

        if ( hash == null ) {
            stringHashes.put( key, hash = new StringHash());
        }
        
        return hash;
    }

    /**
     * This is the list of servers/databases which can be connected by this adaptor,
     * looked up by the adaptor's class name.
     * @return a list of servers or databases.
     */
    public StringHash getServers()
    {
        // Class name without package and without the trailing "Adaptor"
        String className = getClass().getName();
        String adaptorName = className.substring( className.lastIndexOf( '.' ) + 1, className.length() - 7 );
        return (StringHash)stringHashes.get( adaptorName );
    }

    public String getServerAddress( String key )
    {
        return getServers().get( key );
    }
    
    /**
     * Applies '&amp;'-separated name=value options to the server list.
     * A value of "clear" removes the name; text after a comma in the value
     * is stored as an ini extra for that name.
     */
    public final Adaptor applyOptions( String savedOptions )
    {
        if ( savedOptions != null ) {
            String[] lines = Adaptor.split( "&", savedOptions );
            
            StringHash servers = getServers();
            
            for ( int i = 0; i < lines.length; i++ ) {
                int eq;
                String line = lines[i];
                if (( eq = line.indexOf( '=' )) > 0 ) {
                    String key = line.substring( 0, eq );
                    String val = line.substring( eq + 1   );
                    int comma;
                    
                    if (( comma = val.indexOf( ',' )) > 0 ) {
                        ConnectedAdaptor.iniExtras.put( key, val.substring( comma + 1 ));
                        val = val.substring( 0, comma );
                    }                    
                    
                    if ( "clear".equals( val )) {
                        servers.remove( key );
                    } else {
                        servers.put( key, val );
                    }
                }
            }
        }
        return (Adaptor)this;
    }


    public Adaptor asAdaptor() { return (Adaptor)this; }
    
    public Adaptor recycle()
    {
        try {
            if ( connection != null && !connection.isClosed()) {
                if ( pool.size() < 2 /* MAX */ ) {
                    pool.push( asAdaptor());
                } else {
                    connection.close();
                }
            }
        } catch ( SQLException se ) {
            System.err.print( "Error on recyle: " + se.getMessage());
        }
        return null;
    }

}
