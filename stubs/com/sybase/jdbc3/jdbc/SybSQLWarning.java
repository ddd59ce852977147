// Stand-in for jConnect's com.sybase.jdbc3.jdbc.SybSQLWarning: a server warning with its
// extended error data.
package com.sybase.jdbc3.jdbc;

import com.sybase.jdbcx.EedInfo;
import java.sql.SQLWarning;

public class SybSQLWarning extends SQLWarning implements EedInfo {

    private final int state;
    private final int severity;
    private final String serverName;
    private final String procName;
    private final int line;

    public SybSQLWarning(String message, String sqlState, int errorCode, int state,
                           int severity, String serverName, String procName, int line) {
        super(message, sqlState, errorCode);
        this.state = state;
        this.severity = severity;
        this.serverName = serverName;
        this.procName = procName;
        this.line = line;
    }

    public int getState() { return state; }

    public int getSeverity() { return severity; }

    public String getServerName() { return serverName; }

    public String getProcedureName() { return procName; }

    public int getLineNumber() { return line; }
}
