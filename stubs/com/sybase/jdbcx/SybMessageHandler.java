// Stand-in for jConnect's com.sybase.jdbcx.SybMessageHandler: sees each server message;
// returns the exception to raise, or null to swallow it.
package com.sybase.jdbcx;

import java.sql.SQLException;

public interface SybMessageHandler {
    SQLException messageHandler(SQLException sqe);
}
