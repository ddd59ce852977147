// Stand-in for jConnect's com.sybase.jdbcx.SybConnection (the driver's connection interface);
// the jConnect driver itself is not available here.
package com.sybase.jdbcx;

import java.sql.Connection;

public interface SybConnection extends Connection {
    void setSybMessageHandler(SybMessageHandler handler);
}
