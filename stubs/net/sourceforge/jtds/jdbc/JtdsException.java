// Stand-in for the exception class of a jTDS build that carries the procedure name and line
// of a server error (net.sourceforge.jtds.jdbc.JtdsException, not in the jtds 1.3.1 jar).
package net.sourceforge.jtds.jdbc;

import java.sql.SQLException;

public class JtdsException extends SQLException {

    private final String procName;
    private final int line;

    public JtdsException(String message, String sqlState, int errorCode, String procName, int line) {
        super(message, sqlState, errorCode);
        this.procName = procName;
        this.line = line;
    }

    public String getProcName() { return procName; }

    public int getLine() { return line; }
}
