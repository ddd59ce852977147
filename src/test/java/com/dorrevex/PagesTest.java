/*
 * Starts an embedded server against a freshly built MariaDB schema and drives its pages over HTTP,
 * checking the returned HTML and text. setUp fills the tables, redirects the query history, starts
 * the server and scrapes the salt from the console page. Every test then goes through get or run,
 * which share the Basic-auth credentials and the database path prefix. SQL sent with a wrong or
 * missing salt is refused as Untrusted SQL.
 */
package com.dorrevex;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jhttpd.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The pages (jsql, ResultsPage, BasePage) through the running server, on MariaDB database bt_pages.
class PagesTest {

  static final String DB = "/jsql/MSQLOCAL/bt_pages/";
  static HttpServer http;
  static HttpClient client = HttpClient.newHttpClient();
  /**
   * Keeps the servlet's history path as it was before the tests, so tearDown can put it back.
   */
  static String salt, historyPath = DorreVexServlet.historyPath;

  @BeforeAll
  static void setUp() throws Exception {
    // The schema is rebuilt from scratch over a direct JDBC connection, so every run starts from
    // the same rows.
    try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "backend", "backend");
         Statement s = c.createStatement()) {
      s.execute("drop database if exists bt_pages");
      s.execute("create database bt_pages");
      s.execute("create table bt_pages.t (id int primary key, name varchar(20), code varchar(10))");
      // The doubled quote stores an apostrophe, code is text so '007' keeps its leading zeros for
      // the export checks, and the third row's null code exercises null output.
      s.execute("insert into bt_pages.t values (1, 'Ann', '007'), (2, 'O''Brien', '42'), (3, 'Cy', null)");
      // u points at t and r points at k through foreign keys, one numeric key and one text key,
      // giving the result pages key cells to link from.
      s.execute("create table bt_pages.u (id int primary key, t_id int, foreign key (t_id) references bt_pages.t (id))");
      s.execute("insert into bt_pages.u values (7, 2)");
      s.execute("create table bt_pages.k (code varchar(10) primary key)");
      s.execute("insert into bt_pages.k values ('O''K')");
      s.execute("create table bt_pages.r (id int primary key, k_code varchar(10), foreign key (k_code) references bt_pages.k (code))");
      s.execute("insert into bt_pages.r values (1, 'O''K')");
    }
    // Set before the server starts, so recorded queries land under target, where the history test
    // clears them.
    DorreVexServlet.historyPath = "target/bt_pages_history/";
    http = Server.start(0);
    // The console page embeds the salt in a hidden field, and the digits found there are reused
    // for all later requests.
    Matcher m = Pattern.compile("name='_salt' value='(\\d+)'").matcher(get("clickable.console").body());
    assertTrue(m.find());
    salt = m.group(1);
  }

  @AfterAll
  static void tearDown() {
    http.stop(0);
    DorreVexServlet.historyPath = historyPath;
  }

  static HttpResponse<String> get(String path) throws Exception {
    // A path starting with a slash is used as is; otherwise clickable.console, for example,
    // becomes /jsql/MSQLOCAL/bt_pages/clickable.console.
    HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http.getAddress().getPort()
        + (path.startsWith("/") ? path : DB + path)))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("backend:backend".getBytes()))
      .build();
    return client.send(req, HttpResponse.BodyHandlers.ofString());
  }

  static String run(String format, String sql, String more) throws Exception {
    // Only the SQL is URL-encoded; more is appended raw, so it must already start with & and be
    // encoded.
    return get("clickable.results?_format=" + format + "&_salt=" + salt + more
      + "&_sql=" + URLEncoder.encode(sql, StandardCharsets.UTF_8)).body();
  }

  static int count(String s, String part) {
    // Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
    // counts: aXbX split on X gives three pieces, hence 2.
    return s.split(Pattern.quote(part), -1).length - 1;
  }

  @Test
  void console() throws Exception {
    String page = get("clickable.console").body();
    assertTrue(page.contains("<textarea name='_sql'"));
    assertTrue(page.contains("<option selected>table</option>"));
    assertFalse(page.contains("optimiser"), "no advanced formats on MySQL");
    assertTrue(page.matches("(?s).*<select name='_server'>(<option>\\w+</option>)*<option selected>MSQLOCAL</option>.*"));
    assertTrue(page.matches("(?s).*<select name='_database'>(<option>\\w+</option>)*<option selected>bt_pages</option>.*"));
    assertTrue(page.contains("name='_adaptor'"));
    assertTrue(page.matches("(?s).*var tableNames=\\[[^\\]]*'t'.*"));
    assertTrue(page.contains("completion.js"));
  }

  @Test
  void runSqlAsTables() throws Exception {
    // Three batches are split by go: a select giving the one table, an update reporting one row,
    // and a select on an unknown column whose error is reported in the page.
    String page = run("table", "select id, name from t order by id\ngo\nupdate t set name = 'Cy' where id = 3\n"
      + "go\nselect nosuchcol from t", "");
    assertEquals(1, count(page, "class='rtab'"));
    assertTrue(page.contains("<td>O'Brien</td>"));
    assertTrue(page.contains("1 row affected"));
    assertTrue(page.contains("Can't execute SQL"));
    assertTrue(page.contains("nosuchcol"));
    assertTrue(page.contains("Command completes"));

    // A wrong salt, or none at all, yields the Untrusted SQL message and no result table.
    page = get("clickable.results?_format=table&_salt=1&_sql=select+1").body();
    assertTrue(page.contains("Untrusted SQL"));
    assertFalse(page.contains("rtab"));
    assertTrue(get("clickable.results?_sql=select+1").body().contains("Untrusted SQL"));
  }

  // job 5: the SQL formatted; a key cell links to the related rows, which open one level deeper
  @Test
  void linkData() throws Exception {
    String page = run("table", "select * from u -- key", "&_parse=on");
    assertTrue(page.contains("<b class='keyword' style='color: red'>select</b>"), page);
    assertTrue(page.contains("class='comment'>-- key</i>"), page);
    assertTrue(page.contains("name='1' target='_parent'>1</a>"), page);
    // Captures the href of a link that opens rows of t, the table that u's key points at.
    Matcher m = Pattern.compile("<a href=\"(t\\.results\\?[^\"]+)\" onclick=\"return follow\\(this, \\d+\\);\"").matcher(page);
    assertTrue(m.find(), page);
    // The only row of u has t_id 2, so the link's query is select * from t where id = 2, with
    // spaces encoded as +.
    assertTrue(m.group(1).endsWith("&_sql=select+*+from+t+where+id+=+2"), m.group(1));
    // The linked page is fetched with the salt added and is expected to have no title element, so
    // it comes back as a fragment rather than a full page.
    String deeper = get(m.group(1) + "&_salt=" + salt).body();
    assertFalse(deeper.contains("<title>"), deeper);
    assertTrue(deeper.contains("<td>O'Brien</td>"), deeper);

    // a text key is quoted as a value
    m = Pattern.compile("<a href=\"(k\\.results\\?[^\"]+)\"").matcher(run("table", "select * from r", "&_parse=on"));
    assertTrue(m.find());
    // The text key is written as a quoted SQL literal with its apostrophe doubled.
    assertTrue(m.group(1).endsWith("&_sql=select+*+from+k+where+code+=+'O''K'"), m.group(1));
    assertTrue(get(m.group(1) + "&_salt=" + salt).body().contains("<td>O'K</td>"));
  }

  // jobs 11 and 12: the Sybase family's formats answer on MySQL with their own messages
  @Test
  void sybaseFamilyFormats() throws Exception {
    assertTrue(run("search", "t", "").contains("Object search is not supported on this database."));
    String page = run("optimiser", "select 1", "");
    assertTrue(page.contains("Optimisation session on <b>MSQLOCAL: bt_pages</b>"), page);
    assertTrue(page.contains("Can't execute SQL"), page);
    assertTrue(run("fmtonly", "select 1", "").contains("1&gt; set fmtonly on"));
    assertTrue(run("table", "select 1", "&_force=on").contains("1&gt; set forceplan on"));
  }

  @Test
  void exportFormats() throws Exception {
    String sql = "select id, code from t order by id";
    // Fetched through get rather than run, so the Content-Type header can be read as well as the
    // body.
    HttpResponse<String> csv = get("clickable.results?_format=csv&_salt=" + salt + "&_sql="
      + URLEncoder.encode(sql, StandardCharsets.UTF_8));
    assertTrue(csv.headers().firstValue("Content-Type").get().startsWith("text/plain"));
    // Lines end in CRLF, 007 keeps its zeros, and the null code is written as the word null.
    assertTrue(csv.body().contains("id,code\r\n1,007\r\n2,42\r\n3,null\r\n"));
    assertTrue(run("tsv", sql, "").contains("id\tcode\r\n1\t007\r\n"));
    // For Excel, 007 is wrapped as a formula string so the zeros survive, while 42 is left plain.
    assertTrue(run("excel", sql, "").contains("1\t=\"007\"\r\n2\t42\r\n"));
    String xml = run("xml", sql, "");
    // In each row, attribute c0 holds the row number, starting at 1, and c1 and c2 hold the column
    // values.
    assertTrue(xml.matches("(?s)<\\?xml.*<data>\\s*<grp>.*<row c0=\"1\" c1=\"1\" c2=\"007\"/>.*</grp>\\s*</data>\\s*"));
    assertTrue(run("xtab", sql, "").contains("<script src='/xtab/gui.js'></script><script>\nwindow.gui0 = new Gui( '<grp>"));
    String cols = run("cols", sql, "");
    assertEquals(3, count(cols, "<th>Name </th><th>Value</th>"));
    assertTrue(cols.contains("<tr><th>code</th><td>007</td></tr>"));
    String ins = run("inserts", "select * from t order by id", "");
    // Inserts quote text with apostrophes doubled and leave numbers and null bare.
    assertTrue(ins.contains("insert into t values ( 2, 'O''Brien', '42' )"));
    assertTrue(ins.contains("insert into t values ( 3, 'Cy', null )"));
  }

  @Test
  void history() throws Exception {
    // Clearing the history folder first leaves only the two queries run below.
    deleteAll(new File("target/bt_pages_history"));
    run("table", "select 1 as first_marker", "");
    // The pause of just over a second separates the two runs in time before the newest-first
    // check.
    Thread.sleep(1100);
    run("table", "select 2 as\nsecond_marker", "");
    String page = get("clickable.history").body();
    assertTrue(page.indexOf("second_marker") >= 0);
    assertTrue(page.indexOf("second_marker") < page.indexOf("first_marker"), "newest first");
    page = get("clickable.history?_filter=second").body();
    assertTrue(page.contains("second_marker"), "a query over two lines matches");
    assertFalse(page.contains("first_marker"));
    // The filter is a regular expression, and a lone open parenthesis does not compile.
    assertTrue(get("clickable.history?_filter=(").body().contains("Invalid regular expression"));
  }

  static void deleteAll(File f) {
    // listFiles gives null for a plain file or a missing path, which ends the recursion; children
    // go before their folder, and failed deletes are ignored.
    File[] all = f.listFiles();
    for (int i = 0; all != null && i < all.length; i++) deleteAll(all[i]);
    f.delete();
  }

  @Test
  void serverSwitch() throws Exception {
    // A go followed by a server name switches server after that batch; switching to the current
    // server succeeds and both selects run.
    String page = run("table", "select 1 as a\ngo MSQLOCAL\nselect 2 as b\ngo MSQLOCAL", "");
    assertFalse(page.contains("Could not switch"));
    assertEquals(2, count(page, "class='rtab'"));
    // An unknown server stops the run after the first batch, so only one result table appears.
    page = run("table", "select 1 as a\ngo NOSUCH\nselect 2 as b", "");
    assertTrue(page.contains("Could not switch to server: 'NOSUCH'"));
    assertEquals(1, count(page, "class='rtab'"));
  }

  @Test
  void edit() throws Exception {
    String page = run("table", "edit t", "");
    assertEquals(1, count(page, "class='rtab'"));
    assertTrue(page.contains("title='t.id"), "the header knows the table's columns");
    assertTrue(page.contains("<td>O'Brien</td>"));
  }

  @Test
  void savedResults() throws Exception {
    // seq_1_to_1500 is a MariaDB sequence table; the page shows the first 1000 rows and links to
    // the full saved results.
    String page = run("table", "select seq from seq_1_to_1500", "");
    assertEquals(1000, count(page, "<tr class="));
    Matcher m = Pattern.compile("href='(results\\d+\\.saved)'>download last complete results to excel").matcher(page);
    assertTrue(m.find());
    HttpResponse<String> saved = get(m.group(1));
    assertEquals("application/vnd.ms-excel", saved.headers().firstValue("Content-Type").get());
    // A header line plus 1500 value lines gives 1501 CRLF line ends.
    assertEquals(1501, count(saved.body(), "\r\n"));
    assertTrue(saved.body().endsWith("\r\n1499\r\n1500\r\n"));

    // A result that fits on the page offers no saved download.
    assertFalse(run("table", "select 1", "").contains(".saved"));
  }

  @Test
  void objectView() throws Exception {
    String page = get("t.summary2").body();
    assertTrue(page.contains("create"));
    assertTrue(page.contains("name='2'"), "numbered lines");
    assertTrue(page.contains(">primary</b>"));
    assertTrue(get("nosuch.summary2").body().contains("No object named nosuch"));
  }
}
