// Stand-in for jConnect's com.sybase.jdbcx.EedInfo: the extended error data of a server message.
package com.sybase.jdbcx;

public interface EedInfo {
    int getState();

    int getSeverity();

    String getServerName();

    String getProcedureName();

    int getLineNumber();
}
