// Stand-in for jConnect's com.sybase.jdbc3.jdbc.SybSQLException: a server error with the procedure
// and line it arose in. The jConnect driver itself is not available here.
package com.sybase.jdbc3.jdbc;

import java.sql.SQLException;

public class SybSQLException extends SQLException {

    private final String procName;
    private final int line;

    public SybSQLException(String message, String procName, int line) {
        super(message);
        this.procName = procName;
        this.line = line;
    }

    public String getProcedureName() { return procName; }

    public int getLineNumber() { return line; }
}
