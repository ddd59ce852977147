/*
 * Runs SQL over the one JDBC connection held by an adaptor instance and turns results into
 * strings, maps, tab-separated tables or pooled row objects. connect opens the connection and
 * reads the current database. execute2 replaces currentStatement, and the fetch and query helpers
 * then read whichever statement is current, so a new execute drops the unread results of the
 * previous one. resultsPending marks that execute2's first result is still unread, which lets
 * fetchResultSet take it before advancing with getMoreResults. Most SQL errors go through
 * raiseSqlError, which throws an unchecked exception carrying the whole chain of messages.
 */
package com.dorrevex.adaptor;

import com.dorrevex.Perl;
import com.dorrevex.Pipe;
import com.dorrevex.RegexReplacer;
import com.dorrevex.RowLoader;
import com.dorrevex.Scorer;
import com.dorrevex.parser.CribWriter;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.util.StringHash;
import javax.servlet.util.Unchecked;

import net.sourceforge.jtds.jdbc.JtdsException;
import net.sourceforge.jtds.jdbc.JtdsWarning;

import org.jhttpd.Util;

/**
 * A SQL adaptor <b>instance</b> can access the database directly via
 * an established database connection. Along with the JDBC layer,
 * it provides methods for executing SQL and getting results.
 */
public abstract class ConnectedAdaptor extends PooledAdaptor {
  /**
   * Name of the current database as last read or set; changeDatabase skips the switch when the
   * name already matches, and ensureConnected restores it after a reconnect.
   */
  public String catalog;
  public String hostName;
  /**
   * Message of the last failed connect; connect returns the adaptor even on failure, so callers
   * check this field.
   */
  public String connectError;
  /**
   * Statement whose results the fetch methods read; execute2 and the parameterised query replace
   * it and close the previous one.
   */
  public Statement currentStatement;
  /**
   * True when the result currently under the cursor of currentStatement is a result set rather
   * than an update count or the end.
   */
  public boolean hasResults;
  /**
   * Set by execute2 so the next fetchResultSet uses the result produced by execute instead of
   * calling getMoreResults first.
   */
  public boolean resultsPending;

  /**
   * Third field of .ini lines keyed by the first field; static, so every adaptor type reads and
   * writes the same table.
   */
  static Hashtable iniExtras = new Hashtable();

  /**
   * Read database names from an .ini file. The first comma-delimited
   * field is the product (database) name and the second field is
   * the host and port. An optional third field is kept separately.
   * Lines starting with '#' are ignored.
   */
  static StringHash loadIniSettings(String type) {
    // Off Windows the file is hidden in the working directory. For type "DB2" the env var is
    // DB2_INI and the default path is ".db2.ini"; on Windows it is "db2.ini".
    String rootDir = Util.getProperty("os.name").indexOf("Windows") < 0 ? "." : "";
    return readIniFile(type, type.toUpperCase()+"_INI", rootDir+type.toLowerCase()+".ini");
  }

  static StringHash readIniFile(String type, String envVar, String defaultPath) {
    // Entries are put into the table returned by groupHash for the type, and that same table is
    // returned.
    StringHash servs = groupHash(type);
    try {
      String fileName;
      // A set environment variable or property names the file; otherwise the default path is used.
      if ((fileName = getEnvOrProperty(envVar)) == null)
        fileName = defaultPath;
      BufferedReader reader = Util.fileReader(fileName);
      String line;
      while ((line = reader.readLine()) != null) {
        String[] parts;
        // Lines need at least two comma fields. For example, "S1,host:5000,x" maps S1 to host:5000
        // and records x as its extra, while a later "S1,host:5000" removes that extra. Any
        // exception, including a missing file, ends reading and keeps the entries already added.
        if ((parts = Perl.split(",", line)).length >= 2 && parts[0].charAt(0) != '#') {
          servs.put(parts[0], parts[1]);
          if (parts.length > 2) {
            iniExtras.put(parts[0], parts[2]);
          } else {
            iniExtras.remove(parts[0]);
          }
        }
      }
      reader.close();
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    return servs;
  }

  /**
   * The system property is consulted only when Util.getenv throws, not when it returns null.
   */
  static String getEnvOrProperty(String var) {
    try {
      return Util.getenv(var);
    } catch (Throwable ex) {
      System.out.println("Could not access environment variable " + var + " - " +
        ex.getMessage());
      return Util.getProperty(var);
    }
  }
  
  /**
   * General routine used in catch clause to collect error
   * information and throw an unchecked exception.
   * If the condition is SQLException, it has structured information
   * about where in a procedure the error occured and this
   * information is included in the message.
   *
   * @param msg     the error message to be thrown.
   * @param e       a caught exception
   */
  public final Object raiseSqlError(String msg, SQLException e) {
    StringBuffer buf = new StringBuffer(msg);
    String procName = getErrorProcName(e);
    int errorLine = getErrorLine(e);
    if (procName != null)
      buf.append("\n" + procName + "#" + errorLine);
    buf.append(":");
    // Keeps the head of the chain as the cause, because the loop below advances e through
    // getNextException.
    SQLException cause = e;
    if (e != null) {
      e.printStackTrace();
      do {
        buf.append("\n");
        procName = getErrorProcName(e);
        errorLine = getErrorLine(e);
        if (procName != null)
          buf.append(procName + "#" + errorLine + ":");
        buf.append(" " + e.getMessage());
      } while ((e = e.getNextException()) != null);
    }
    throw new Unchecked(cause, buf.toString());
  }

  /**
   * Writer for printWarnings and scoreObjects; setOutput must be called before either runs.
   */
  PrintWriter out;

  public final void setOutput(PrintWriter out) { this.out=out; }

  public String[] getServerNames() {
    return getServers().sortedKeys();
  }  

  public String[] listServers() {
    return getServerNames();
  }  

  /**
   * Turns a server key from the .ini table into a JDBC URL; it runs outside the try in connect, so
   * its exceptions reach the caller.
   */
  abstract String getConnectionUrl(String host);

  static String getIniValue(String key) {
    return (String)iniExtras.get(key);
  }

  /**
   * Establish the connection to the given host.
   */
  public Adaptor connect(String host, String userId, String pwd) {
    // Runs before the try, so any exception from building the URL is not turned into connectError.
    String connectUrl = getConnectionUrl(host);
    try {
      System.out.println("Connecting to: " + connectUrl + " as: " + userId);
      connection = Util.connect(connectUrl, userId, pwd);
      // The hook runs on the new connection before the catalog is read; if Util.connect fails,
      // neither runs and connection keeps its previous value.
      onConnected();
      catalog = readCatalog();
    } catch (SQLException e) {
      connectError = e.getMessage();
      e.printStackTrace();
    }
    return (Adaptor)this;
  }

  public void setWarningCallback(JtdsWarning.Callback cb) {
    JtdsWarning.setCallback(connection, cb);
  }

  void onConnected() {}

  /**
   * Reconnect when the connection is missing or closed, back to the same database.
   */
  public final void ensureConnected() {
    try {
      if (connection != null && !connection.isClosed())
        return;
    } catch (SQLException e) {
      e.printStackTrace();
    }
    // Saved first because connect overwrites catalog with whatever readCatalog reports for the
    // fresh connection.
    String db = catalog;
    connect(pool.host, pool.user, pool.password);
    if (db != null && connection != null)
      changeDatabase(db);
  }

  static Hashtable spidByConnection = new Hashtable();

  public final String getSpid() {
      // Looks up the entry for the current connection object; it is null when none has been stored
      // for it.
      return (String)spidByConnection.get(connection);
  }


  public String topQuery(int n, String query) {
    // For example, n = 10 turns "select a from t" into "select top 10 a from t".
    return RegexReplacer.replace(query, "select", "select top " + n);
  }

  public final void disconnect() {
    try {
      System.out.println("Canceling " + currentStatement);
      // The running statement is cancelled before the connection is closed. connection is set to
      // null only when close succeeds, and a later ensureConnected then reconnects.
      if (currentStatement != null)
        currentStatement.cancel();
      System.out.println("Closing " + connection);
      connection.close();
      System.out.println("Closed " + connection);
      connection = null;
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  int updateCount;

  public String readCatalog() {
    try {
      // jdbc calls this a "catalog" but we call it a database
      String db = connection.getCatalog();
      // When the driver reports no catalog, the stored name is kept.
      if (db == null)
        db = catalog;
      int backSlashIdx = db != null ? db.lastIndexOf('\\') : -1;
      // Only the part after the last backslash is kept, so "SRV\\sales" becomes "sales".
      if (backSlashIdx >= 0) {
        db = db.substring(backSlashIdx + 1);
      }
      return db;
    } catch (SQLException e) {
      e.printStackTrace();
      // Falls back to "master" when the driver call fails.
      return "master";
    }
  }

  /**
   * Set the database to be accessed for subsequent queries.
   * @param   dbName  The name of the database to select or null to select the default database.
   */
  public boolean changeDatabase(String dbName) {
    // A null name selects the pool's default database.
    if (dbName == null)
      dbName = pool.defaultDatabase;
    // When the switch fails, catalog keeps its old value and false is returned; an unchanged name
    // returns true without a driver call.
    if (!dbName.equals(catalog)) {
      System.err.println("Changing database to " + dbName);
      try {
        connection.setCatalog(dbName);
        catalog = dbName;
      } catch (SQLException e) {
        e.printStackTrace();
        return false;
      }
    }
    return true;
  }

  /**
   * Procedure names and line numbers come only from jTDS exceptions and warnings; other
   * SQLExceptions give null here and -1 from getErrorLine.
   */
  public String getErrorProcName(SQLException e) {
    if (e instanceof JtdsException)
      return ((JtdsException)e).getProcName();
    if (e instanceof JtdsWarning) {
      return ((JtdsWarning)e).getProcName();
    }
    return null;
  }

  public int getErrorLine(SQLException e) {
    if (e instanceof JtdsException)
      return ((JtdsException)e).getLine();
    if (e instanceof JtdsWarning)
      return ((JtdsWarning)e).getLine();
    return -1;
  }

  public boolean execute2(String sql) {
    try {
      // Only one statement stays open per adaptor; the previous one is cancelled and closed first.
      if (currentStatement != null) {
        currentStatement.cancel();
        currentStatement.close();
      }
      // Set before execute so that fetchResultSet consumes this first result rather than skipping
      // it.
      resultsPending = true;
      currentStatement = connection.createStatement();
      hasResults = currentStatement.execute(sql);
      return true;
    }
    catch (SQLException e) {
      String procName = getErrorProcName(e);
      int errorLine = getErrorLine(e);
      String errorPointer = "";
      if (procName != null || errorLine != -1) {
        if (procName != null && !procName.equals(""))
          errorPointer += " in procedure <a target=_blank href='" + procName + "#" + errorLine + "'>" + procName + "</a>";
        if (errorLine != -1)
          errorPointer += " at line " + errorLine;
      }
      String msg = e.getMessage();

      // Builds an HTML listing of the SQL. Each line is prefixed with "n&gt; " and carries an
      // anchor named "ln", so the error text can sit next to the line it refers to.
      StringBuffer faultStmtText = new StringBuffer("1&gt; ");
      int lineBegin = -1;
      int lineEnd;
      int currentLine = 1;
      while ((lineEnd = sql.indexOf('\n', lineBegin + 1)) >= 0) {
        String line = CribWriter.escapeHtml(sql.substring(lineBegin + 1, lineEnd + 1));
        // The counter is raised before the check. The marker for error line N therefore follows
        // the text of line N-1 and comes just before N's label, directly above the faulty line.
        currentLine++;
        String error = "";
        if (currentLine == errorLine) {
          error = "<b class='syntax'>*** " + e.getMessage() + "</b>";
          // After a match, the next chained jTDS exception's line becomes the target, so later
          // errors in the chain are marked further down in order.
          if ((e = e.getNextException()) != null && e instanceof JtdsException) {
            errorLine = ((JtdsException)e).getLine();
          }
        }
        // Pairs of spaces become " &nbsp;" so HTML keeps the indentation; for example, four spaces
        // become " &nbsp; &nbsp;".
        String spaceCompactedLine = RegexReplacer.replace(line, "  ", " &nbsp;");
        faultStmtText.append(spaceCompactedLine + "<br>" + error +
                             "<a name='l" + currentLine + "'>" +
                             currentLine + "</a>&gt; ");
        lineBegin = lineEnd;
      }
      // Text after the last newline becomes the final line of the listing.
      faultStmtText.append(sql.substring(lineBegin + 1, sql.length()));
      // raiseSqlError throws here, so this branch never returns and the method only ever returns
      // true.
      raiseSqlError("Can't execute SQL" + errorPointer + ":\n<b>" + msg + "</b>\n" +
             faultStmtText + "\n", null);
      return hasResults;
    }
  }

  /**
   * Returns the first result set of the statement, skipping any update counts that come before it,
   * or null if there is none.
   */
  public final ResultSet query(String sql) {
    execute2(sql);
    return getResultSet();
  }

  /** Holds the last update count seen while fetching a result set. */
  public static class FetchState {
    public int lastUpdateCount = -1;
  }

  public final ResultSet getResultSet() {
    return fetchResultSet(new FetchState());
  }

  /**
   * When resultsPending is set, the result from execute2 is used first; otherwise the statement
   * advances with getMoreResults. Update counts are then skipped. For "update ...; select ...", 3
   * rows updated gives lastUpdateCount 3 and returns the select's set. It returns null once
   * getUpdateCount reports -1, and currentStatement must be non-null.
   */
  public final ResultSet fetchResultSet(FetchState state) {
    try {
      // skip update counts until a result set or the end is reached
      if (!resultsPending)
        hasResults = currentStatement.getMoreResults();
      while (!hasResults && (updateCount=currentStatement.getUpdateCount()) != -1) {
        state.lastUpdateCount = updateCount;
        hasResults = currentStatement.getMoreResults();
      }
      resultsPending = false;
      if (hasResults)
        return currentStatement.getResultSet();
      else
        return null;
    }
    catch (SQLException e) {
      raiseSqlError("Error getting result set", e);
      return null;
    }
  }

  public final Hashtable queryMap(String sql) {
    Hashtable map = new Hashtable();
    try {
      ResultSet rs = query(sql);
      // Column 1 is the key and column 2 the value, and a repeated key keeps the last value. A
      // null key or value makes Hashtable throw, which ends the loop with the map filled so far.
      while (rs.next()) {
        String name = rs.getString(1);
        String value = rs.getString(2);
        map.put(name, value);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return map;
  }

  public final void printWarnings() {
    try {
      SQLWarning w = currentStatement.getWarnings();
      while (w != null) {
        // only display the simple ones here
        if (w.getMessage().indexOf("010P4 ") == 0)
          out.print("<br>Warning: " + w.getMessage());
        w = w.getNextWarning();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * One stack of released row objects per exact row class, shared by every adaptor.
   */
  static Hashtable poolStacks = new Hashtable();

  /**
   * Borrow an RowLoader object from pool. If none are available for the type,
   * then instantiate one and return it.
   * <p>
   * When we are done with a table of objects, they can be returned
   * to the pool via the release() method for the next table full of data.
   *
   */
  public static RowLoader borrow(Class rowType) throws Exception {
    Stack stack = (Stack)poolStacks.get(rowType);
    // The stack is created on the first borrow, which release depends on.
    if (stack == null)
      poolStacks.put(rowType, stack = new Stack());
    if (stack.empty()) {
      // A fresh instance needs a public no-argument constructor; a reused one is handed back as it
      // was released, so init must reset all its state.
      return (RowLoader)rowType.newInstance();
    } else {
      return (RowLoader)stack.pop();
    }
  }

  /**
   * Precondition: borrow has already run for the object's exact class, otherwise there is no stack
   * to push onto.
   */
  public static void release(Object o) {
    ((Stack)poolStacks.get(o.getClass())).push(o);
  }

  public static void releaseAll(Object[] table) {
    // A null table is allowed and releases nothing, but each element must be non-null.
    for (int i = 0; table != null && i < table.length; i++)
      release(table[i]);
  }

  public final Object[] loadObjects(Class rowType) {
    // Reads the next result set, which is the first one after execute2. A null result makes
    // rs.next throw, which the catch turns into an empty array.
    ResultSet rs = getResultSet();
    Vector objects = new Vector();
    try {
      while (rs.next()) {
        RowLoader r = borrow(rowType);
        r.init(rs);
        objects.add(r);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The array is created with rowType as its component type, so callers can cast the result to
    // rowType[]; rows loaded before any error are kept.
    return objects.toArray((Object[])Array.newInstance(rowType, objects.size()));
  }

  public final Object[] executeObjects(String sql, Class rowType) {
    execute2(sql);
    return loadObjects(rowType);
  }

  public static ResultColumn getDefaultFactory() {
    return null;
  }

  public final String[] queryStrings(String sql) {
    return getStrings(query(sql));
  }

  /**
   * Return the first column of every row.
   */
  public final String[] getStrings(ResultSet rs) {
    return getStringsInColumn(rs, 1);
  }

  public final String[] getStringsInColumn(ResultSet rs, int column) {
    Vector values = new Vector();
    try {
      // A null result set is reported through raiseSqlError, which throws instead of returning an
      // empty array.
      if (rs == null) throw new SQLException("result set is null");
      while (rs.next()) {
        // SQL NULL values become null entries in the array.
        values.addElement(rs.getString(column));
      }
    } catch (SQLException e) {
      raiseSqlError("can't get column results", e);
    }
    return (String[])Pipe.toArray(values, new String[values.size()]);
  }

  public final String getColumnValue(int column) {
    // Concatenates the given column of the next result set of the current statement.
    return joinColumn(getResultSet(), column);
  }

  /** The result set of sql with values for its ? parameters; the next query closes its statement. */
  public final ResultSet query(String sql, String... values) {
    try {
      // The statement is prepared before the old one is closed, so a failed prepare leaves
      // currentStatement as it was.
      PreparedStatement ps = connection.prepareStatement(sql);
      for (int i = 0; i < values.length; i++)
        ps.setString(i + 1, values[i]);
      if (currentStatement != null)
        currentStatement.close();
      // resultsPending and hasResults are not updated, so a later fetchResultSet on this statement
      // advances past this result set.
      currentStatement = ps;
      return ps.executeQuery();
    } catch (SQLException e) {
      raiseSqlError("can't run " + sql, e);
      return null;
    }
  }

  public final String queryValue(String sql) {
    // All rows of column 1 are joined with no separator. Rows "ab" and "cd" give "abcd", no rows
    // give "", and a SQL NULL appends "null".
    return joinColumn(query(sql), 1);
  }

  public final String joinColumn(ResultSet rs, int columnId) {
    String[] columnValues = getStringsInColumn(rs, columnId);
    StringBuffer columnBuffer = new StringBuffer();
    for (int i = 0; i < columnValues.length; i++) {
      columnBuffer.append(columnValues[i]);
    }
    return columnBuffer.toString();
  }

  public final String[] queryTable(String sql) {
    // Produces one tab-separated header line per result set, then its data rows with SQL NULLs
    // shown as "NULL". For example, columns id,name with row (1, NULL) give "id\tname" and
    // "1\tNULL".
    ResultSet rs = query(sql);
    if (rs == null)
      return new String[] { "No Results." };
    Vector rows = new Vector();
    String columnDelimiter = "\t";
    try {
      do {
        ResultSetMetaData m = rs.getMetaData();
        int columns = m.getColumnCount();
        StringBuffer headerRowBuffer = new StringBuffer();
        for (int column = 1; column <= columns; column++) {
          headerRowBuffer.append(m.getColumnLabel(column) + (column == columns ? "" : columnDelimiter));
        }
        rows.add(headerRowBuffer.toString());
        while (rs.next()) {
          StringBuffer dataRowBuffer = new StringBuffer();
          for (int column = 1; column <= columns; column++) {
            String s = rs.getString(column);
            if (rs.wasNull())
              dataRowBuffer.append("NULL");
            else
              dataRowBuffer.append(s);
            if (column < columns)
              dataRowBuffer.append(columnDelimiter);
          }
          rows.add(dataRowBuffer.toString());
        }
      } while ((rs = getResultSet()) != null);
    } catch (SQLException e) {
      // A SQLException from reading rows becomes a final text row instead of being thrown.
      rows.add("Error fetching results: " + e.getMessage());
    }
    return (String[])rows.toArray(new String[rows.size()]);
  }

  public final int queryInt(String sql) {
    // An empty result makes queryValue return "", which fails to parse, and two rows "1" and "2"
    // parse as 12.
    return Integer.parseInt(queryValue(sql));
  }

  public void enableStatistics() {
    // The settings are sent as one batch through execute2, which replaces the current statement.
    execute2(
      "set flushmessage on\n"
      + "set statistics time on\n"
      + "set statistics io on\n"
      + "set showplan on\n"
    );
  }

  public void disableStatistics() {
    execute2(
      "set flushmessage on\n"
      + "set statistics time off\n"
      + "set statistics io off\n"
      + "set showplan off\n"
    );
  }

  public void resetState() {
  }

  /**
   * The database's object names mapped to their types;
   * empty by default.
   */
  public Hashtable getObjectTypes() {
    return new Hashtable();
  }

  public final String getServerVersion() {
    // Cached on the pool, so the version query runs once per pool and all its adaptors share the
    // answer.
    if (pool.serverVersion == null)
      pool.serverVersion = queryValue(
        "select name\n"
        + "from master..spt_values\n"
        + "where name like '@(#)ver=%'"
      );
    return pool.serverVersion;
  }

  public String getSourceQuery(String dir) {
    // The type code is the first letter of the category, or "TR" for "TRIGGER"; for example,
    // "PROCEDURE" gives "P".
    String kind = dir.substring(0, "TRIGGER".equals(dir) ? 2 : 1);
    // A version string containing "=11.0" selects the text column directly and the others convert
    // it. Ordering by name and chunk keeps each object's pieces together for scoreObjects.
    return "select so.name, "
      + ((getServerVersion().indexOf("=11.0") >= 0) ? "text\n" : "convert(char(255) not null, sc.text)\n")
      + "from sysobjects so, syscomments sc\n"
      + "where type = '" + kind + "' and so.id = sc.id\n"
      + "order by name, number, colid2, colid";
  }

  public String getIpColumn() { return "ipaddr"; }
  public String getProgramNameExpr() {
    // Combines both the program name and the client application name,
    // for example "Toad/SQL Editor [1234]".  The "1234" is the client pid.
    // If the application name matches the program name, we do not
    // repeat ourselves.
    return "case when substring(clientapplname,1,16) = program_name then clientapplname when clientapplname != '' then rtrim(program_name)+'/'+clientapplname else rtrim(program_name) end"
      + "+case when hostprocess like '%[0-9]%' then '['+rtrim(hostprocess)+']' else substring('',1,1) end";
  }
  public String getTranNameColumn() { return "tran_name"; }
  public String getTranFilter() { return " or tran_name is not null"; }
  public String getObjectNameExpr(Vector objectDatabases) {
    String s = "object_name(id,dbid)";
    // With no databases listed this is plain object_name(id,dbid). With ["a"] it becomes "case
    // when dbid not in(db_id('a')) then object_name(id,dbid) else convert(varchar(10),id) end", so
    // objects in listed databases show only their id.
    if (objectDatabases.size() != 0) {
      String databases[] = (String[])objectDatabases.toArray(new String[objectDatabases.size()]);
      s = "case when dbid not in(";
      for (int i = 0; i < databases.length; i++) {
        s += (i == 0 ? "" : ", ") + "db_id('" + sqlLiteral(databases[i]) + "')";
      }
      s += ") then object_name(id,dbid) else convert(varchar(10),id) end";
    }
    return s;
  }
  private static String sqlLiteral(String s) {
    // Doubles single quotes so the name fits in a quoted SQL literal; for example, it's becomes
    // it''s.
    return s == null ? null : s.replace("'", "''");
  }
  public String getLineNumColumn() { return ", linenum"; }
  public String getTimeBlockedColumn() { return ", time_blocked"; }

  /**
   * Run the source query for the given category and pass the
   * collected text of each object to the scorer.
   * @return  the sum of the scores
   */
  public final int scoreObjects(String category, Scorer scorer) {
    ResultSet rs = query(getSourceQuery(category));
    StringBuffer curOneBuf = null;
    String curName = "";
    int totalScore = 0;
    try {
      // Rows arrive ordered by name, so consecutive rows with the same name are one object whose
      // text pieces are joined before scoring.
      while (rs.next()) {
        String name = rs.getString(1);
        if (!name.equals(curName)) {
          if (curName != "")
            totalScore += scorer.score(curName, ", ", curOneBuf.toString());
          curOneBuf = new StringBuffer();
        }
        curName = name;
        curOneBuf.append(rs.getString(2));
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    // A null buffer means the query gave no rows, so nothing is scored.
    if (curOneBuf != null) {
      totalScore += scorer.score(curName, "", curOneBuf.toString());
    }
    // out must already be set through setOutput.
    out.flush();
    return totalScore;
  }

  public String getSchemaSource(String category, String name) {
    return "";
  }

  public String quoteName(String name) {
    return name;
  }

  /**
   * Execute a script of commands separated by "go" lines and return
   * the script with error messages inserted.
   */
  public final String runBatch(String statements) {
    StringBuffer errorsBuffer = new StringBuffer();
    String errorHeader = "!!!!!!!!!!!!! ";
    String commandSeparator = "go\n";
    // Line endings are normalised first so that the "go\n" separator and the line splitting both
    // see plain "\n".
    statements = RegexReplacer.replace(statements, "\r\n", "\n");
    // Error lines left by an earlier run are removed, so the returned text can be fed back in and
    // rerun.
    statements = RegexReplacer.replace(statements, errorHeader + ".*\n", "");
    int commandEnd;
    for (int i = 0; i < statements.length(); i = commandEnd + commandSeparator.length()) {
      commandEnd = i;
      if ((commandEnd = statements.indexOf(commandSeparator, commandEnd)) < 0)
        commandEnd = statements.length();
      String command = statements.substring(i, commandEnd);
      // Each command runs on its own statement, closed by try-with-resources, so currentStatement
      // is left untouched.
      try (Statement s = connection.createStatement()) {
        s.execute(command);
        errorsBuffer.append(command + commandSeparator);
      } catch (JtdsException e) {
        Vector lines = splitLines(command);
        Stack errors = new Stack();
        JtdsException ex = e;
        do {
          // Errors are pushed in chain order and popped in reverse. When the chain lists ascending
          // lines, each insertion then lands above the ones already made and does not shift them.
          errors.push(ex);
        } while ((ex = (JtdsException)ex.getNextException()) != null);
        while (errors.size() != 0) {
          ex = (JtdsException)errors.pop();
          String error = RegexReplacer.replace(ex.getMessage(), "\n", "");
          int errorLine = ex.getLine();
          // Line numbers past the end of the command are clamped, so their message goes after the
          // last line.
          if (errorLine > lines.size()) {
            System.err.println("line: " + errorLine + "\n" + command);
            errorLine = lines.size();
          }
          lines.insertElementAt(errorHeader + error, errorLine);
        }
        for (int line = 0; line < lines.size(); line++) {
          errorsBuffer.append((String)lines.get(line) + "\n");
        }
        errorsBuffer.append(commandSeparator);
      } catch (SQLException e) {
        do {
          // Messages of other SQLExceptions come before the unchanged command text.
          errorsBuffer.append(errorHeader + e.getMessage() + "\n");
        } while ((e = e.getNextException()) != null);
        errorsBuffer.append(command + commandSeparator);
      }
    }
    return errorsBuffer.toString();
  }

  /**
   * Splits on "\n" without keeping it. "a\n\nb" gives ["a", "", "b"], and a trailing newline adds
   * no empty last line.
   */
  public static Vector splitLines(String command) {
    Vector lines = new Vector();
    for (int i = 0; i < command.length(); i++) {
      int end = i;
      if ((end = command.indexOf("\n", end)) < 0)
        end = command.length();
      lines.add(command.substring(i, end));
      i = end;
    }
    return lines;
  }

}
