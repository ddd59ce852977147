/*
 * Holds one page's request state and the helpers its pages share. begin() takes the SQL and the
 * COOKIE-prefixed preferences from the request parameters, then picks a server and borrows a
 * connected adaptor from a per-user pool. end() hands that adaptor back through recycle. In
 * between, pages call display to write a result set both as an HTML table and as tab-separated
 * text, summary2_page to show an object's definition through CribWriter, sig for HMAC digests and
 * anonomise for stable placeholder names.
 */
package com.dorrevex;

import com.dorrevex.adaptor.Adaptor;
import com.dorrevex.adaptor.AdaptorPool;
import com.dorrevex.adaptor.PooledAdaptor;
import com.dorrevex.adaptor.ResultColumn;
import com.dorrevex.adaptor.SqlAdaptor;
import com.dorrevex.jdbc.Column;
import com.dorrevex.jdbc.Table;
import com.dorrevex.parser.CribWriter;
import com.dorrevex.parser.SelectItem;
import com.dorrevex.parser.StatementBuilder;
import com.dorrevex.parser.Token;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.util.StringHash;
import javax.servlet.util.Unchecked;

import org.jhttpd.Util;

// BasePage -- the per-request state and the helpers every page uses

public class BasePage extends DorreVexServlet
{

  public static final String SIG = "_sig";
  /**
   * signing stays on unless the property is exactly "false", so an absent property means signing;
   * secure is the reverse and needs exactly "true".
   */
  public static boolean signing = !"false".equals(Util.getProperty("jsql.signing"));
  public static boolean secure = "true".equals(Util.getProperty("jsql.secure"));

  // the size of a cached image, and the images by name
  public static int width = 400, height = 300;
  /**
   * Shared by every page object and every thread through the Hashtable's own locking.
   */
  public static Hashtable images = new Hashtable();

  static SecureRandom random = new SecureRandom();
  /**
   * Filled once at class load with 32 random bytes, so a digest from sig can only be checked by
   * this same process.
   */
  static byte[] secret = new byte[32];
  static { random.nextBytes(secret); }

  // lives as long as the page object, which serves one user
  public final long salt = random.nextLong() & Long.MAX_VALUE;
  /**
   * Caps only the HTML table; rows past it still reach osw.
   */
  public int MAX_ROWS = 1000;
  /**
   * When set, display writes every row here as tab-separated text; write failures are ignored.
   */
  public OutputStreamWriter osw;
  /**
   * Gzip-compressed text that saved_page decompresses and sends as the spreadsheet body.
   */
  public byte[] lastResults;

  // per request
  public String sql, allsql;
  public Adaptor adaptor, adaptor2;
  public String adaptorCookie;
  public StringHash prefs;

  @Override
  protected boolean begin() {
    sql = param("__sql");
    // A non-empty __sql wins; allsql always keeps the raw _sql value.
    if( sql == null || sql.length() == 0 ) sql = param("_sql");
    allsql = param("_sql");
    prefs = new StringHash();
    for( Enumeration e = params.keys(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      // A parameter "COOKIEtheme" becomes preference "theme": substring(6) drops the six-letter
      // prefix.
      if( name.startsWith("COOKIE") ) prefs.put(name.substring(6), (String) params.get(name));
    }
    adaptorCookie = server();
    adaptor = getAdaptor(adaptorCookie, dbParam());
    // A failed connection is reported escaped, and adaptor is cleared so end() does not recycle
    // it.
    if( adaptor.connection == null ) {
      print(escapeHTML("Could not connect to " + adaptorCookie + ": " + adaptor.connectError));
      adaptor = null;
      return false;
    }
    return true;
  }

  @Override
  protected void end() {
    // Keeps recycle's return value rather than assuming it is null.
    if( adaptor != null ) adaptor = adaptor.recycle();
  }

  /**
   * Request parameter first, then the jsql.adaptor property, then the first known adaptor name.
   */
  String type() {
    String type = param("_adaptor");
    if( type == null || type.length() == 0 ) type = Util.getProperty("jsql.adaptor");
    if( type == null || type.length() == 0 ) type = Adaptor.getAdaptorNames()[0];
    return type;
  }

  Class adaptorClass() {
    try {
      // A type "X" loads class com.dorrevex.adaptor.XAdaptor, which must have a no-argument
      // constructor.
      return Class.forName("com.dorrevex.adaptor." + type() + "Adaptor");
    } catch( ClassNotFoundException e ) {
      throw new Unchecked(e, "No adaptor for database type " + type());
    }
  }

  public String server() {
    String s = param("_server");
    if( s == null || s.length() == 0 ) s = pathServer;
    // Only when neither the request nor the path names a server is a throwaway adaptor built to
    // ask for its first listed server.
    if( s == null ) {
      try {
        s = ((Adaptor) adaptorClass().getDeclaredConstructor().newInstance()).listServers()[0];
      } catch( ReflectiveOperationException e ) {
        throw new Unchecked(e, "Can not list the servers of " + type());
      }
    }
    return s;
  }

  private String dbParam() {
    String db = param("_database");
    return db != null && db.length() != 0 ? db : pathDatabase;
  }

  // the database named by the request, else the one the connection opened in
  public String database() {
    String db = dbParam();
    // A request without a database falls back to the database the pool's first connection opened
    // in, once an adaptor exists.
    return db != null || adaptor == null ? db : adaptor.pool.defaultDatabase;
  }

  public String docs() { return script_name() + "docs/"; }

  // a connected adaptor of the current type for server, changed to db;
  // connection is null when the connection fails
  public Adaptor getAdaptor(String server, String db) {
    // Pools are grouped by user and then keyed by server; the group lock makes lookup and
    // replacement one step.
    Hashtable group = PooledAdaptor.getPoolGroup(user);
    Class type = adaptorClass();
    AdaptorPool pool;
    synchronized( group ) {
      pool = (AdaptorPool) group.get(server);
      // A pool is replaced when missing, of another adaptor type, or holding a different password,
      // which drops the old pool's idle adaptors from the group.
      if( pool == null || pool.type != type || !String.valueOf(password).equals(pool.password) ) {
        group.put(server, pool = new AdaptorPool(server));
        pool.type = type;
        pool.user = user;
        pool.password = password;
      }
    }
    // Borrows an idle adaptor or connects a new one with the pool's login.
    Adaptor a = pool.getAdaptor(user);
    // A failed adaptor is returned as it is so the caller can show connectError.
    if( a.connection == null ) return a;
    if( pool.defaultDatabase == null ) pool.defaultDatabase = a.catalog;
    // Idle adaptors may still be in another database, so each borrow switches to db.
    a.changeDatabase(db);
    a.setOutput(out);
    return a;
  }

  /**
   * Compares the decimal text of salt with the _salt parameter; a missing parameter never matches.
   */
  public boolean saltok() { return ("" + salt).equals(param("_salt")); }

  // keyed digest of s with this process's secret
  public String sig(String s) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret, "HmacSHA256"));
      byte[] d = mac.doFinal(s.getBytes(CHARSET));
      StringBuffer buf = new StringBuffer();
      // Adding 256 forces three hex digits and substring(1) keeps the low two: byte 0x0a gives
      // "10a", then "0a". A 32-byte HMAC gives 64 characters.
      for( int i = 0; i < d.length; i++ ) buf.append(Integer.toHexString(256 + (d[i] & 0xff)).substring(1));
      return buf.toString();
    } catch( Exception e ) {
      throw new Unchecked(e, "Can not sign");
    }
  }

  // the SQL loaded by a link with _noexec is shown, not run
  public void remind() {
    if( param("_noexec") != null && sql != null )
      print(p(), b("The SQL was loaded into the console but not run: press go to run it."), br());
  }

  // the current database's tables, for completion.js
  public String completion() {
    StringBuffer buf = new StringBuffer();
    String[] names = adaptor.getDatabase(false).getTableNames(true);
    for( int i = 0; names != null && i < names.length; i++ )
      buf.append((i == 0 ? "" : ",") + "'" + names[i].replace("\\", "\\\\").replace("'", "\\'") + "'");
    return script("var tableNames=[" + buf + "];");
  }

  // every row of the last results that went past MAX_ROWS, tab separated, for excel
  public void saved_page() throws IOException {
    // The header goes out even with nothing saved, giving an empty download.
    header("application/vnd.ms-excel");
    if( lastResults == null ) return;
    // InputStreamReader without a charset decodes with the platform default.
    Reader in = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(lastResults)));
    char[] buf = new char[8192];
    for( int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
  }

  public int display(ResultSet rs, SelectItem[] items) {
    return display(rs, items, null);
  }

  // the result set as an HTML table of at most MAX_ROWS rows; every row also goes to osw.
  // Returns the row count, -1 when there is no result set.
  public int display(ResultSet rs, SelectItem[] items, Table table) {
    if( rs == null ) return -1;
    ResultColumn[] cols = ResultColumn.columnsOf(rs, items, prefs);
    // Values become links only when the request carries _parse.
    boolean linking = param("_parse") != null;
    Column[] links = new Column[cols.length];
    StringBuffer head = new StringBuffer();
    for( int i = 0; i < cols.length; i++ ) {
      String name = cols[i].label != null && cols[i].label.length() != 0 ? cols[i].label : cols[i].name;
      SelectItem item = cols[i].column;
      // A column resolved by the parser wins; otherwise the table's column map is searched by the
      // shown name.
      if( item != null && item.column != null ) links[i] = item.column.resolver;
      else if( table != null ) links[i] = (Column) table.getColumnMap().get(name);
      // The header tooltip is the link label, else the select item's source text, else none.
      String title = links[i] != null ? links[i].getLinkLabel() : item != null ? item.toSource().trim() : null;
      head.append(tag("th", attr("title", title), escapeHTML(name)));
      write((i == 0 ? "" : "\t") + name);
    }
    write("\r\n");
    print(table(attr("class", "rtab", "border", "1", "cellspacing", "0")), thead(tr(head.toString())), tbody());
    int rows = 0;
    try {
      // Rows are advanced through the first column only, so this assumes at least one column.
      while( cols[0].nextRow() ) {
        rows++;
        StringBuffer row = new StringBuffer();
        for( int i = 0; i < cols.length; i++ ) {
          write((i == 0 ? "" : "\t") + cols[i].stringValue());
          // With MAX_ROWS 1000, row 1001 still goes to osw and is counted, but gets no HTML cell.
          if( rows > MAX_ROWS ) continue;
          String v = cols[i].formattedValue();
          if( v == null ) v = "null";
          else if( linking && links[i] != null ) v = links[i].link(v);
          row.append(td(v));
        }
        write("\r\n");
        // Row 1 is "odd", row 2 "even", and so on.
        if( rows <= MAX_ROWS ) print(tag("tr", attr("class", rows % 2 == 0 ? "even" : "odd"), row.toString()), "\n");
      }
    } catch( SQLException e ) {
      throw new Unchecked(e, "Error reading results: " + e.getMessage());
    } finally {
      // The table is closed even when reading fails, keeping the page's markup balanced.
      print(end_table(), br());
    }
    return rows;
  }

  private void write(String s) {
    try {
      if( osw != null ) osw.write(s);
    } catch( IOException e ) { }
  }

  // first frame of layout object: the object's definition, with numbered lines
  public void summary2_page() {
    print(page_title(pathObject));
    // A null path object yields the "No object" message rather than a lookup.
    SqlAdaptor obj = pathObject == null ? null : adaptor.getDbObject(pathObject);
    if( obj == null ) {
      print("No object named " + escapeHTML(pathObject) + " in database " + escapeHTML(database()) + ".");
      return;
    }
    String src = obj.render(), html = null;
    CribWriter writer = new CribWriter(new StatementBuilder(adaptor, false));
    // These are static on Token, so the values stay set for every later render in the process.
    Token.linkTarget = "_parent";
    Token.homeAnchor = pathObject;
    try {
      // parse returns null on a syntax error and any throwable is only logged; both cases fall
      // back to the plain numbered listing below.
      if( writer.parse(src) != null ) html = writer.render();
    } catch( Throwable e ) {
      e.printStackTrace();
    }
    if( html == null ) {
      StringBuffer buf = new StringBuffer();
      // The -1 limit keeps trailing empty lines, so the anchor numbers match the source lines.
      String[] lines = src.split("\n", -1);
      for( int i = 0; i < lines.length; i++ )
        buf.append("<a name='" + (i+1) + "'>" + (i+1) + "</a>\t" + escapeHTML(lines[i]) + "\n");
      html = buf.toString();
    }
    print(pre(html));
  }

  // names of a kind are shown as kind1, kind2, ...
  static Hashtable anonyms = new Hashtable();

  /**
   * The first value seen for kind "table" becomes "table1", the next distinct one "table2"; a
   * repeated value gets its earlier name back.
   */
  public static String anonomise(String kind, String value) {
    if( value == null ) return null;
    synchronized( anonyms ) {
      Hashtable names = (Hashtable) anonyms.get(kind);
      if( names == null ) anonyms.put(kind, names = new Hashtable());
      String name = (String) names.get(value);
      if( name == null ) names.put(value, name = kind + (names.size() + 1));
      return unique(name);
    }
  }

  // one shared copy of each value, so equal values are the same object
  public static String unique(String value) {
    // intern returns the one shared instance, so equal results compare equal with ==.
    return value == null ? null : value.intern();
  }

}
