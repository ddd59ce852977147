/*
 * Connects to DB2 and treats a schema as the "database": catalog holds the schema name set by
 * changeDatabase, and readCatalog just returns it. Class initialization reads the DB2 .ini server
 * list and installs a Kerberos configuration. connect uses Kerberos properties when the host has a
 * third .ini field, held in iniExtras, and otherwise falls back to the user and password path. The
 * query builders read the sysibm catalog tables, with quotes doubled in names.
 */
package com.dorrevex.adaptor;

import java.util.Properties;

import javax.servlet.util.StringHash;

import org.jhttpd.Util;

public class DB2Adaptor extends SchemaAdaptor {

  static {
    loadIniDefaults();
    Util.setConfiguration(new KerberosConfig());
  }

  static void loadIniDefaults() {
    StringHash servers = loadIniSettings("DB2");
    // The demo entry is added only when the .ini file supplied no servers.
    if (servers.size() == 0)
      servers.put("DB2DEMO", "db2demo.example:52512/TOOLSDB");
  }

  /**
   * securityMechanism value used for Kerberos connections.
   */
  static String kerberosMechanism = "11";

  @Override
  public final Adaptor connect(String host, String userId, String pwd) {
    // The optional third .ini field for this host is the Kerberos server principal.
    String principalKey = (String)iniExtras.get(host);
    if (principalKey == null)
      return super.connect(host, userId, pwd);
    String connectUrl = getConnectionUrl(host);
    try {
      System.out.println("Kerberos connection to: " + connectUrl + " as: " + userId + " with principal " + principalKey);
      // Kerberos connections pass their settings as properties.
      Properties p = new Properties();
      p.put("applicationname", appName);
      p.put("securityMechanism", kerberosMechanism);
      p.put("kerberosServerPrincipal", principalKey);
      // Only the properties are passed, with no user or password. Unlike the superclass path,
      // onConnected is not run here.
      connection = Util.connect(connectUrl, p);
      catalog = readCatalog();
    } catch (Exception e) {
      warn("Could not connect to " + host + " using " + connectUrl, e);
      connectError = e.getMessage();
      e.printStackTrace();
    }
    return this;
  }

  @Override
  String getConnectionUrl(String host) {
    loadDriver("com.ibm.db2.jcc.DB2Driver");
    return "jdbc:db2://" + getServers().get(host)
      + ":retrieveMessagesFromServerOnGetMessage=true;";
  }

  @Override
  public final String[] listServers() {
    // The .ini file is read again, so servers added to it since start-up are listed.
    loadIniDefaults();
    return getServerNames();
  }

  @Override
  public String getHostFormat() { return "hostname:port/DB"; }

  @Override
  public final String getServerAddress(String host) {
    String principal = (String)iniExtras.get(host);
    // For example, "host:port/DB, principal" when a principal is configured, and just the host
    // entry otherwise.
    return getServers().get(host) +
           (principal != null ? ", " + principal : ""
    );
  }

  @Override
  public final String readCatalog() {
    // Returns the stored schema without asking the driver, so a connect keeps the schema chosen
    // before it.
    return catalog;
  }

  /**
   * Set the schema to be accessed for subsequent queries.
   * @param   db  The name of the schema to select; null selects nothing.
   */
  @Override
  public final boolean changeDatabase(String db) {
    // There is no default schema; null returns false and leaves the schema unchanged.
    if (db == null)
      return false;
    catalog = db;
    // The function path is set to the same schema, so unqualified routine calls resolve there
    // first. Both steps go through execute2, which throws on failure, so success returns true.
    execute2("set current schema " + db);
    return execute2("set current path " + db + ", system path, user");
  }

  private static String sqlLiteral(String s) {
    return s == null ? null : s.replace("'", "''");
  }

  @Override
  public final String getSource(String schema, String objectName) {
    try {
      return queryValue("select createstmt\n"
                        + "from sysibm.sysroutines_src\n"
                        + "where schema = '" + sqlLiteral(schema) + "' "
                        + "and routinename = '" + sqlLiteral(objectName) + "'");
    } catch (Throwable e) {
      // fall back to the routine text in sysroutines
      try {
        return queryValue("select coalesce(text,'/* No source available */')\n"
                          + "from sysibm.sysroutines\n"
                          + "where routineschema = '" + sqlLiteral(schema) + "' "
                          + "and routinename = '" + sqlLiteral(objectName) + "'");
      } catch (Throwable e2) {
        e2.printStackTrace();
      }
      return "/* Procedure source not available on this platform */";
    }
  }
  public final String getTableNamesQuery(String pattern) {
    // The pattern is upper-cased and used with LIKE, so "emp%" matches EMPLOYEE. The search covers
    // tables, views and routines in the current schema.
    pattern = sqlLiteral(pattern.toUpperCase());
    String schemaName = sqlLiteral(catalog);
    return "select name from sysibm.systables\n"
        + "where creator = '" + schemaName + "' and name like '" + pattern + "'\n"
        + "union\n"
        + "select name from sysibm.sysviews\n"
        + "where creator = '" + schemaName + "' and name like '" + pattern + "'\n"
        + "union\n"
        + "select routinename from sysibm.sysroutines\n"
        + "where routineschema = '" + schemaName + "' "
        + "and routinename like '" + pattern + "'"
        ;
  }
  @Override
  public final String getCreationDate(String objectName) {
    try {
      // creation time of the table or routine
      return queryValue("select ctime from sysibm.systables\n"
          + "where name = '" + sqlLiteral(objectName) + "'\n"
          + "union\n"
          + "select createdts from sysibm.sysroutines\n"
          + "where routinename = '" + sqlLiteral(objectName) + "'")
      ;
    } catch (Throwable e) {
      System.err.println(e.getMessage());
      return "";
    }
  }
  @Override
  public final String getSourceText(String schema, String objectName) {
    // works only for views
    return queryValue("select text\n"
        + "from sysibm.sysviews\n"
        + "where name = '" + sqlLiteral(objectName) + "' "
        + "and creator = '" + sqlLiteral(schema) + "'\n"
    );
  }
  @Override
  public final String getSourceQuery(String category) {
    // Names come out as "../schema/name" paths. Any category other than "VIEW" reads routines.
    return "VIEW".equals(category)
      ? "select '../' concat trim(creator) concat '/' concat name, text\n"
        + "from sysibm.sysviews"
      : "select '../' concat trim(routineschema)concat '/' concat routinename, text from sysibm.sysroutines"
      ;
  }

  @Override
  public final String quoteName(String name) { return name; }

  @Override
  public final String topQuery(int n, String query) {
    // For n = 5 the query gets "fetch first 5 rows only" and "optimize for 5 rows" appended.
    return query + "\n"
      + "fetch first " + n + " rows only\n"
      + "optimize for " + n + " rows"
      ;
  }

}
