package com.dorrevex.adaptor;

import java.util.Hashtable;
import java.util.Stack;

import javax.servlet.util.Unchecked;

/**
 * The idle adaptors of one server and login, with what they share:
 * the login, the database a connection opens in, the server version
 * and the table caches of the server's databases.
 */
public class AdaptorPool
{
    public String    host, user, password, defaultDatabase, serverVersion;
    public Class     type;
    public Hashtable databases = new Hashtable(); // db name -> TableMetaCache
    Stack            idle = new Stack();

    public AdaptorPool( String host )
    {
        this.host = host;
    }

    public final Adaptor getAdaptor( String name )
    {
        return borrow( name );
    }

    /**
     * An idle adaptor, or a new one of the pool's type connected to host;
     * a failed connection leaves its connection null and connectError set.
     */
    public final synchronized Adaptor borrow( Object name )
    {
        if ( !idle.empty()) {
            return (Adaptor)idle.pop();
        }
        Adaptor adaptor;
        try {
            adaptor = (Adaptor)type.getDeclaredConstructor().newInstance();
        } catch ( ReflectiveOperationException e ) {
            throw new Unchecked( e, "Can't create adaptor " + type );
        }
        adaptor.pool = this;
        adaptor.connect( host, user, password );
        if ( defaultDatabase == null && adaptor.connection != null ) {
            defaultDatabase = adaptor.catalog;
        }
        return adaptor;
    }

    public final synchronized void push( Adaptor adaptor )
    {
        idle.push( adaptor );
    }

    public final int size()
    {
        return idle.size();
    }
}
