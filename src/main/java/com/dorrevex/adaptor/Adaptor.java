/*
 * Holds the static helpers and default answers that every database adaptor inherits: a driver
 * loader, the application name, and the list of adaptor names offered on the current operating
 * system. The instance methods return fixed defaults, such as no transactions, no schemas and
 * placeholder source text, which subclasses override. getSourceText delegates to getSource, so
 * overriding getSource alone changes both.
 */
package com.dorrevex.adaptor;

import java.util.Hashtable;

import javax.servlet.util.Unchecked;

import org.jhttpd.Util;

public abstract class Adaptor extends MetaAdaptor {
  public static Hashtable demoCredentials = new Hashtable() {{
    put("SYBDEMO", "pcguest/<password>");
    put("SQLDEMO", "pcguest/<password>");
    put("DB2DEMO", "pcguest/<password>");
    put("ORADEMO", "pcguest/<password>");
    put("MSQDEMO", "vylvitp_qyyrfs/pcguest");
  }};

  public static String getCharset() {
    return "UTF-8";
  }

  public boolean supportsTransactions() {
    return false;
  }

  protected static void loadDriver(String className) {
    try {
      ClassLoader cl = Adaptor.class.getClassLoader();
      // Instantiating the class forces its static initialization, which is where a JDBC driver
      // class normally registers itself with DriverManager.
      cl.loadClass(className).newInstance();
    }
    catch (ClassNotFoundException ex) {
      ex.printStackTrace();
      throw new Unchecked(ex,
        "Adaptor can not load driver class.\n"
        + "Check your CLASSPATH or JSQL_CLASSPATH for: " + className + "\n\n"
        + "If you are using sqlweb.example, remember to select your db type.\n"
      );
    }
    catch (Exception ex) {
      // Other failures, such as instantiation or access errors, are only printed, so the caller
      // goes on as if the driver had loaded.
      ex.printStackTrace();
    }
  }

  static String appName = Util.getenv("JSQL_APPNAME");

  static {
    // When JSQL_APPNAME is unset, the fixed name is used, so appName is never null after class
    // initialization.
    if (appName == null)
      appName = "DorreVex";
  }

  public static String[] getAdaptorNames() {
    // The Windows list adds the ODBC, OSYB and ODB2 adaptors to the names offered elsewhere.
    if (Util.getProperty("os.name").indexOf("Windows") == -1)
      return new String[] {"SQLServer", "Sybase", "KSybase", "MySQL", "Oracle", "DB2"};
    else
      return new String[] {"SQLServer", "Sybase", "KSybase", "MySQL", "Oracle", "ODBC", "OSYB", "ODB2", "DB2"};
  }
  public String getTypeName() { return "Database"; }
  /** True where the advanced formats' commands (fmtonly, showplan, sp_ procedures) are understood. */
  public boolean advanced() { return false; }
  public boolean isSchemaSupported() { return false; }
  public String getHostFormat() { return "hostname:port"; }
  public String isqlCommand(String sql) { return ""; }
  public String getSource(String schema, String name) { return "/* Source not available */"; }
  public String getSourceText(String schema, String name) { return getSource(schema, name); }
}
