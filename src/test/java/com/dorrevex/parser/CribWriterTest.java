/*
 * Tests the SQL parser and its HTML rendering against a local MariaDB/MySQL server. setUp
 * recreates the bt_parser database with dept and emp, where emp.dept_id is a foreign key to
 * dept.id, and opens one Adaptor that every test shares. Each test gets a fresh CribWriter through
 * parser(), which also stores the writer's StatementBuilder in the static builder field.
 * Assertions then read the statements and scopes that builder collected, and the HTML that
 * render() produced.
 */
package com.dorrevex.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrevex.adaptor.Adaptor;
import com.dorrevex.adaptor.AdaptorPool;
import com.dorrevex.adaptor.MySQLAdaptor;
import com.dorrevex.adaptor.SqlAdaptor;
import com.dorrevex.jdbc.Column;
import com.dorrevex.jdbc.TableBuilder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SQL parser: Link Data's column resolution (job 5) on MariaDB, database bt_parser, and its rules. */
class CribWriterTest {
  /**
   * Set once in setUp and shared by all tests, so every test depends on setUp having connected.
   */
  static Adaptor adaptor;

  @BeforeAll
  static void setUp() throws Exception {
    // The URL names no database, so the drop and create below work whether or not bt_parser exists
    // yet.
    try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "backend", "backend");
         Statement s = c.createStatement()) {
      // Dropping first gives every run the same empty schema. dept must be created before emp
      // because emp's foreign key references it.
      s.execute("drop database if exists bt_parser");
      s.execute("create database bt_parser");
      s.execute("create table bt_parser.dept (id int primary key, name varchar(40))");
      s.execute("create table bt_parser.emp (id int primary key, name varchar(40), dept_id int,"
          + " foreign key (dept_id) references bt_parser.dept(id))");
    }
    // The pool's type, user and password are set before getAdaptor is called.
    AdaptorPool pool = new AdaptorPool("MSQLOCAL");
    pool.type = MySQLAdaptor.class;
    pool.user = "backend";
    pool.password = "backend";
    adaptor = pool.getAdaptor(null);
    // When the connection is null, the failure message is the adaptor's connectError.
    assertNotNull(adaptor.connection, adaptor.connectError);
    // Switching to bt_parser lets the unqualified names dept and emp in the tests resolve.
    adaptor.changeDatabase("bt_parser");
  }

  /**
   * Reassigned on every parser() call, so it always belongs to the most recent CribWriter. Read it
   * before calling parser() again.
   */
  static StatementBuilder builder;

  /**
   * The html flag is handed to the StatementBuilder as is; the writer and the builder share that
   * builder.
   */
  static CribWriter parser(boolean html) {
    return new CribWriter(builder = new StatementBuilder(adaptor, html));
  }

  /**
   * Counts non-overlapping occurrences from how much removing them shortens s. For example,
   * count("<span a><span>", "<span") = (14 - 4) / 5 = 2. An empty part divides by zero.
   */
  static int count(String s, String part) {
    return (s.length() - s.replace(part, "").length()) / part.length();
  }

  /**
   * Null when the item has no column or its column has no resolver; otherwise the resolved table
   * column's name.
   */
  static String name(SelectItem item) {
    Column c = item.column == null ? null : item.column.resolver;
    return c == null ? null : c.getColumnName();
  }

  // job 5: Link Data parses the select and matches its items, and a star's columns, to the tables' columns
  @Test
  void linkDataResolvesSelectItemsToColumns() {
    CribWriter cw = parser(true);
    // Two statements separated only by a newline. A null result would mean a syntax error.
    assertNotNull(cw.parse("select * from dept\nselect e.name, x = e.dept_id, d.name as dept, upper(d.name)\n"
        + "from emp e join dept d on e.dept_id = d.id"));
    SelectList[] s = builder.getStatements();
    assertEquals(2, s.length);
    // The star over dept expands to dept's two columns, with id first.
    assertEquals(2, s[0].items.length);
    assertEquals("id", name(s[0].items[0]));
    SelectItem[] items = s[1].items;
    assertEquals(4, items.length);
    assertEquals("name", name(items[0]));
    assertEquals("dept_id", name(items[1]));
    // The alias "dept" does not change the resolved name; the link label starts with the table
    // name.
    assertEquals("name", name(items[2]));
    assertEquals("dept", items[2].column.resolver.getLinkLabel().substring(0, 4));
    // The column inside upper() is still resolved.
    assertEquals("name", name(items[3]));
    String html = cw.render();
    assertTrue(html.contains("<b class='keyword' style='color: red'>select</b>"), html);
    // The hover title shows the column's type and the column it references, taken from the foreign
    // key.
    assertTrue(html.contains("title='emp.dept_id INT null /* references dept.id */'>e.dept_id</span>"), html);
    assertTrue(html.contains("<a href='dept' title='view definition for dept' name='dept'>dept</a>"), html);
  }

  // parseSql answers the object's SQL rendered, or where it could not be parsed
  @Test
  void parseSqlRendersOrReportsTheLine() {
    String ddl = adaptor.getDbObject("emp").parseSql(adaptor, false);
    assertTrue(ddl.contains("<b class='keyword' style='color: red'>create</b>"), ddl);
    assertTrue(ddl.contains("<a href='clickable.search?_sql=dept_id'>dept_id</a>"), ddl);
    String bad = new SqlAdaptor() {
      public String render() { return "select a\nfrom where b < 1\nselect 1\n"; }
      public String objectName() { return null; }
      public String objectType() { return null; }
      public String schemaName() { return null; }
      public String tableName() { return null; }
    }.parseSql(adaptor, false);
    assertTrue(bad.startsWith("Unable to parse SQL at <a href='#2'>line 2</a>, last token: \"where\"<br>"), bad);
    // The message ends with the failing line HTML-escaped, followed by the next line with its
    // anchor and number.
    assertTrue(bad.endsWith("<br>where b &lt; 1\n<a name='3'>3\tselect 1\n"), bad);
  }

  // the select item forms, and items of subqueries and union branches, which are not the statement's
  @Test
  void selectItemFormsAndNestedQueries() {
    CribWriter cw = parser(false);
    // The statement has eight items: six forms, two stars and a nested subquery. The union
    // branch's items must not be added to them.
    String sql = "select a, b = c + 1, d as dd, e ee, count(*), t.*, * ,"
        + " (select max(z) from (select z from u) q) from t (index ix) where f in (select g from v)"
        + " union select 1, 2, 3, 4, 5, 6, 7, 8 from w";
    assertNotNull(cw.parse(sql));
    SelectItem[] items = builder.getStatements()[0].items;
    assertEquals(8, items.length);
    // column.text is the source column, not the alias ("d", not "dd").
    assertEquals("a", items[0].column.text);
    assertEquals("c + 1", items[1].target.toSource().trim());
    assertEquals("d", items[2].column.text);
    assertEquals("e", items[3].column.text);
    assertNull(items[4].column);
    assertTrue(items[5].target instanceof Star && items[6].target instanceof Star);
    String html = cw.render();
    // The (index ix) hint renders as a sethint call naming the table and the index.
    assertTrue(html.contains("sethint(this,\"t\", \"ix\");'>"), html);
    // Every opened span must be closed.
    assertEquals(count(html, "<span"), count(html, "</span>"), html);
    cw = parser(false);
    assertNotNull(cw.parse("select a from [my \"t\"] (index [emp's ix])"));
    html = cw.render();
    // In the hint, a double quote becomes \&quot; and an apostrophe becomes &#39;.
    assertTrue(html.contains("sethint(this,\"[my \\&quot;t\\&quot;]\", \"[emp&#39;s ix]\");'>"), html);
  }

  // statements it does not know stay plain up to the next statement; procedures and declares define names
  @Test
  void otherStatementsDefinitionsAndRoundTrip() {
    CribWriter cw = parser(false);
    String sql = "create procedure p @a int, @b varchar(10) = 'x' output as\n"
        + "declare @n int -- count\ncreate table #t (k int not null, v varchar(5))\n"
        + "set rowcount 10 show tables\nif exists (select 1 from #t) begin\n"
        + "  select @n = count(*) from #t /* a\n  comment */ where k = @a\nend\n"
        + "go\nupdate t set a = 1 where b = 2\ndelete from t where a = 1\nexec q 1, 'two'\n";
    Token root = cw.parse(sql);
    assertNotNull(root);
    // toSource reproduces the input exactly, comments and whitespace included.
    assertEquals(sql, root.toSource());
    // procedure, declare, table, set, if, begin, select, end, go, update, delete, exec, and the end
    assertEquals(13, ((CompositeToken) root).children.length);
    // Only one select is collected as a statement here, though the text holds several select
    // keywords.
    assertEquals(1, builder.getStatements().length);
    // Procedure parameters land in the "ARGS" scope, declares in "VARS", and a created table under
    // its own name. Definitions keep defaults, output and trailing spaces.
    TableBuilder args = (TableBuilder) builder.scopes.get("ARGS");
    assertEquals("varchar(10) = 'x' output ", args.getColumn("@b").getFullDefinition());
    assertEquals("int ", ((TableBuilder) builder.scopes.get("VARS")).getColumn("@n").getFullDefinition());
    assertEquals("varchar(5)", ((TableBuilder) builder.scopes.get("#t")).getColumn("v").getFullDefinition());
    String html = cw.render();
    // lines are numbered after a comment over two lines, and again from 1 after go
    int c = html.indexOf("comment */"), n8 = html.indexOf("name='8'>8</a>"), n1 = html.lastIndexOf("name='1'>1</a>");
    assertTrue(html.indexOf("name='7'>7</a>") < c && c < n8 && n8 < n1, html);
  }

  // clear syntax errors give null, with the line and the token where parsing stopped
  @Test
  void syntaxErrorsGiveNull() {
    // Each case gives the SQL, the expected line and the last token's text. The text is empty when
    // the input ends before the parse can complete.
    String[][] cases = { { "select from where", "1", "from" }, { "select a\nfrom t\nwhere", "3", "" },
        { "select a) from t", "1", ")" }, { "select count(* from t", "1", "" }, { "insert t values (1", "1", "" } };
    for (String[] k : cases) {
      // A fresh writer per case, so lineNumber and lastToken come only from that case.
      CribWriter cw = parser(false);
      assertNull(cw.parse(k[0]), k[0]);
      assertEquals(Integer.parseInt(k[1]), cw.lineNumber, k[0]);
      assertEquals(k[2], cw.lastToken.text, k[0]);
    }
  }
}
