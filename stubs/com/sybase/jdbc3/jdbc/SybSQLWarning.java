// Stand-in for jConnect's com.sybase.jdbc3.jdbc.SybSQLWarning: a server warning with the procedure
// and line it arose in. The jConnect driver itself is not available here.
package com.sybase.jdbc3.jdbc;

import java.sql.SQLWarning;

public class SybSQLWarning extends SQLWarning {

    private final String procName;
    private final int line;

    public SybSQLWarning(String message, String procName, int line) {
        super(message);
        this.procName = procName;
        this.line = line;
    }

    public String getProcedureName() { return procName; }

    public int getLineNumber() { return line; }
}
