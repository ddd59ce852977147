// Stand-in for the warning class of a jTDS build that carries Sybase extended error data
// (net.sourceforge.jtds.jdbc.JtdsWarning, not in the jtds 1.3.1 jar) and its per-connection
// warning callback.
package net.sourceforge.jtds.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class JtdsWarning extends SQLWarning {

    /** Receives the warnings (server messages) a connection produces. */
    public interface Callback {
        void warningCallback(JtdsWarning w);
    }

    private final int state;
    private final int severity;
    private final String serverName;
    private final String procName;
    private final int line;

    public JtdsWarning(String message, String sqlState, int errorCode, int state,
                       int severity, String serverName, String procName, int line) {
        super(message, sqlState, errorCode);
        this.state = state;
        this.severity = severity;
        this.serverName = serverName;
        this.procName = procName;
        this.line = line;
    }

    public String getProcName() { return procName; }

    public int getLine() { return line; }

    public int getState() { return state; }

    public int getSeverity() { return severity; }

    private static final Map callbacks = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Registers cb (null removes it) for the warnings of connection. The
     * warnings the connection holds when its callback is replaced or removed
     * are first handed to the callback that was registered while they arose.
     */
    public static void setCallback(Connection connection, Callback cb) {
        if (connection == null)
            return;
        Callback old = (Callback)callbacks.get(connection);
        if (old != null) {
            try {
                SQLWarning w = connection.getWarnings();
                connection.clearWarnings();
                for (; w != null; w = w.getNextWarning())
                    old.warningCallback(w instanceof JtdsWarning ? (JtdsWarning)w
                        : new JtdsWarning(w.getMessage(), w.getSQLState(), w.getErrorCode(),
                                          0, 0, null, null, -1));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (cb == null)
            callbacks.remove(connection);
        else
            callbacks.put(connection, cb);
    }
}
