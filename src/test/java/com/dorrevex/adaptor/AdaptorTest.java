/*
 * Exercises one shared MySQL adaptor taken from a pool against a bt_adaptor schema. The schema
 * holds two tables joined by a foreign key, an index, a view, a procedure and a table grant. setUp
 * builds the schema through plain JDBC and then takes the adaptor, and each test first switches it
 * back to bt_adaptor, since one test moves it to another database. Most checks compare rendered
 * scripts, tab-separated rows or XML fragments with exact text; the last test builds its own pool.
 */
package com.dorrevex.adaptor;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrevex.jdbc.Column;
import com.dorrevex.jdbc.Table;
import com.dorrevex.jdbc.TableMetaCache;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Adaptor calls (job 16) and special XML (job 8) on MariaDB, database bt_adaptor. */
class AdaptorTest {
  static final String URL = "jdbc:mysql://127.0.0.1:3306/";
  static AdaptorPool pool;
  static Adaptor adaptor;

  /**
   * Runs each statement in order on a fresh JDBC connection that bypasses the adaptor; the first
   * failure throws and skips the rest.
   */
  static void sql(String... statements) throws Exception {
    try (Connection c = DriverManager.getConnection(URL, "backend", "backend");
         Statement s = c.createStatement()) {
      for (String q : statements)
        s.execute(q);
    }
  }

  @BeforeAll
  static void setUp() throws Exception {
    sql("drop database if exists bt_adaptor",
        "create database bt_adaptor",
        "create table bt_adaptor.dept (id int primary key, name varchar(40) not null)",
        "create table bt_adaptor.emp (id int primary key, name varchar(40), dept_id int,"
          + " salary decimal(10,2), constraint fk_emp_dept foreign key (dept_id) references bt_adaptor.dept(id))",
        "create index ix_emp_name on bt_adaptor.emp(name)",
        "create view bt_adaptor.emp_view as select id, name from bt_adaptor.emp",
        "create procedure bt_adaptor.emp_count() begin select count(*) from emp; end",
        "insert into bt_adaptor.dept values (1, 'Sales'), (2, 'IT')",
        "insert into bt_adaptor.emp values (10, 'Ann', 1, 100.50), (11, 'Bob', 2, null)",
        // a table grant for privilegeScript
        "create user if not exists bt_reader@localhost",
        "grant select on bt_adaptor.dept to bt_reader@localhost");
    // The pool is configured through its fields before the first adaptor is taken; connectError
    // supplies the assertion message if no connection was made.
    pool = new AdaptorPool("MSQLOCAL");
    pool.type = MySQLAdaptor.class;
    pool.user = "backend";
    pool.password = "backend";
    adaptor = pool.getAdaptor(null);
    assertNotNull(adaptor.connection, adaptor.connectError);
  }

  @AfterAll
  static void tearDown() throws Exception {
    // Only the user needs dropping, because the database is rebuilt by the next setUp.
    sql("drop user bt_reader@localhost");
  }

  @BeforeEach
  void inDatabase() {
    // getDbObjectParsesQualifiedNames leaves the adaptor in the mysql database, so every test
    // starts by moving back.
    adaptor.changeDatabase("bt_adaptor");
  }

  // job 16: the definition of a table, a view and a procedure
  @Test
  void rendersDdlOfTableViewAndProcedure() {
    String table = adaptor.getDbObject("emp").render();
    assertTrue(table.contains("create table emp ("), table);
    // Types come out in upper case, nullable columns add null, and the key column gets a PK
    // comment.
    assertTrue(table.contains("\n\tid INT /* PK */,\n\tname VARCHAR(40) null,\n\tdept_id INT null"), table);
    assertTrue(table.contains("\tsalary DECIMAL(10,2) null,"), table);
    assertTrue(table.contains("primary key (id)"), table);
    assertTrue(table.contains("constraint fk_emp_dept foreign key (dept_id) references dept (id)\n)"), table);
    assertTrue(table.contains("index ix_emp_name on emp\n    ( name )"), table);

    String referenced = adaptor.getDbObject("dept").render();
    // Rendering a referenced table first drops the foreign keys that point at it and then adds
    // them back, here emp's fk_emp_dept.
    assertTrue(referenced.startsWith("alter table emp drop constraint fk_emp_dept\ngo\n"), referenced);
    assertTrue(referenced.contains("alter table emp add constraint fk_emp_dept \n\tforeign key (dept_id) references dept (id)"),
               referenced);

    String view = adaptor.getDbObject("emp_view").render();
    // A view renders as the server's stored query text, with back-quoted qualified names.
    assertTrue(view.startsWith("select `bt_adaptor`.`emp`.`id` AS `id`"), view);
    assertTrue(view.contains("from `bt_adaptor`.`emp`\ngo\n"), view);

    String proc = adaptor.getDbObject("emp_count").render();
    // Only the procedure body is shown, followed by go and blank lines.
    assertEquals("begin select count(*) from emp; end\ngo\n\n\n", proc);
  }

  // job 16: a failing statement comes back with its error inserted; a rerun replaces old errors
  @Test
  void runBatchInsertsErrors() {
    String script = adaptor.runBatch("select 1\ngo\nselect * from nosuch\ngo\n");
    // The error line, prefixed with a row of exclamation marks, goes just above the failing
    // statement.
    String expected = "select 1\ngo\n!!!!!!!!!!!!! Table 'bt_adaptor.nosuch' doesn't exist\nselect * from nosuch\ngo\n";
    assertEquals(expected, script);
    // Running the annotated script again gives the same text, so old error lines are replaced
    // rather than stacked.
    assertEquals(expected, adaptor.runBatch(script));
  }

  // job 16: rows as tab-separated text, NULL for nulls
  @Test
  void queryTableGivesTabSeparatedRows() throws Exception {
    // topQuery limits the query to 5 rows, and the first line holds the column names.
    String[] rows = adaptor.queryTable(adaptor.topQuery(5, "select id, name, salary from emp order by id"));
    assertEquals(List.of("id\tname\tsalary", "10\tAnn\t100.50", "11\tBob\tNULL"), Arrays.asList(rows));
    // the statement of the last query is closed by the next one
    Statement last = adaptor.currentStatement;
    adaptor.queryTable("select 1");
    assertTrue(last.isClosed());
  }

  // job 16: options add servers (text after a comma is the ini extra) and clear them
  @Test
  void applyOptionsChangesServerList() {
    // Options are NAME=address pairs joined by &; for BTX, the text after the comma, extra, goes
    // to the ini values.
    adaptor.applyOptions("BTX=btx.example:3306/db,extra&BTY=bty.example:3306/db");
    assertEquals("btx.example:3306/db", adaptor.getServerAddress("BTX"));
    assertEquals("extra", ConnectedAdaptor.getIniValue("BTX"));
    assertTrue(Arrays.asList(adaptor.listServers()).containsAll(List.of("BTX", "BTY", "MSQLOCAL")));
    // An address of clear removes that server.
    adaptor.applyOptions("BTX=clear&BTY=clear");
    assertFalse(Arrays.asList(adaptor.listServers()).contains("BTX"));
  }

  // job 16: table grants as a script; none gives nothing
  @Test
  void privilegeScriptListsGrants() {
    // dept has the select grant made in setUp, while emp has none and gives an empty string.
    String grants = adaptor.getDbObject("dept").privilegeScript();
    assertTrue(grants.startsWith("grant select on dept to bt_reader@localhost\n"), grants);
    assertTrue(grants.endsWith("go\n"), grants);
    assertEquals("", adaptor.getDbObject("emp").privilegeScript());
  }

  static String special(String tag, String table, String index) {
    // Each parameter name maps to a Vector of values, and the output is collected in a
    // StringWriter.
    Hashtable params = new Hashtable();
    params.put("_dbname", new Vector(List.of("bt_adaptor")));
    params.put("_table", new Vector(List.of(table)));
    params.put("_index", new Vector(List.of(index)));
    StringWriter text = new StringWriter();
    adaptor.writeSpecial(tag, params, new PrintWriter(text));
    return text.toString();
  }

  // job 8: tables, columns, natural and index as <grp><row .../></grp>
  @Test
  void writeSpecialWritesXml() {
    // Rows are numbered from 0 in c0, and the view is listed with the tables.
    assertEquals("<grp>\n<row c0=\"0\" c1=\"dept\"/>\n<row c0=\"1\" c1=\"emp\"/>\n<row c0=\"2\" c1=\"emp_view\"/>\n</grp>",
                 special("tables", "", ""));
    assertEquals("<grp>\n<row c0=\"0\" c1=\"id\" c2=\"INT\"/>\n<row c0=\"1\" c1=\"name\" c2=\"VARCHAR(40) null\"/>\n"
                 + "<row c0=\"2\" c1=\"dept_id\" c2=\"INT null\"/>\n<row c0=\"3\" c1=\"salary\" c2=\"DECIMAL(10,2) null\"/>\n</grp>",
                 special("columns", "emp", ""));
    String path = special("natural", "emp,dept", "");
    // For emp,dept the join path row pairs dept.id with emp.dept_id.
    assertTrue(path.startsWith("<grp>\n<row c0=\"1\" c1=\"dept\" c2=\"id\" c3=\"emp\" c4=\"dept_id\"/>\n"), path);
    assertTrue(path.endsWith("</grp>"), path);
    assertEquals("<grp><row c1=\"name\"/>\n</grp>", special("index", "emp", "ix_emp_name"));
    // An unknown index gives a row with the text unknown index instead of an error.
    assertEquals("<grp><row c1=\"unknown index\"/>\n</grp>", special("index", "emp", "nosuch"));
  }

  // db..name looks in that database, owner.name in the current one, names ignore case
  @Test
  void getDbObjectParsesQualifiedNames() {
    Table emp = (Table)adaptor.getDbObject("emp");
    // Lookups return the same cached object whatever the owner part or letter case.
    assertSame(emp, adaptor.getDbObject("dbo.EMP"));
    assertSame(emp, adaptor.getDbObject("bt_adaptor..emp"));
    assertNull(adaptor.getDbObject("nosuch"));
    // A failed database switch leaves catalog unchanged.
    assertFalse(adaptor.changeDatabase("bt_nosuch"));
    assertEquals("bt_adaptor", adaptor.catalog);
    adaptor.changeDatabase("mysql");
    // In another database a bare name misses, while a name qualified with bt_adaptor still finds
    // the same object.
    assertNull(adaptor.getDbObject("emp"));
    assertSame(emp, adaptor.getDbObject("bt_adaptor..emp"));
    assertSame(emp, adaptor.getDbObject("bt_adaptor.dbo.emp"));
  }

  // the cache is kept until a reload, which reconnects a closed connection to the same database
  @Test
  void loadDatabaseCachesUntilReload() throws Exception {
    TableMetaCache cache = adaptor.getDatabase(false);
    // Without a reload the same cache object comes back, so the table created next stays unseen.
    assertSame(cache, adaptor.getDatabase(false));
    sql("create table bt_adaptor.late (id int)");
    try {
      assertNull(adaptor.getDbObject("late"));
      adaptor.connection.close();
      // A reload on the closed connection reconnects and returns to bt_adaptor, where the new
      // table appears.
      TableMetaCache reloaded = adaptor.getDatabase(true);
      assertNotSame(cache, reloaded);
      assertNotNull(adaptor.getDbObject("late"));
      assertEquals("bt_adaptor", adaptor.queryValue("select database()"));
    } finally {
      sql("drop table bt_adaptor.late");
      // Reloaded again so later tests do not see the dropped table in the cache.
      adaptor.getDatabase(true);
    }
  }

  // each read of a metadata row makes its own object
  @Test
  void readFirstGivesItsOwnObjects() throws Exception {
    DatabaseMetaData md = adaptor.getMetaData();
    Column id = Column.readFirst(md.getColumns("bt_adaptor", null, "emp", "id"));
    // The second read must not change the object returned by the first.
    Column.readFirst(md.getColumns("bt_adaptor", null, "emp", "name"));
    assertEquals("id", id.getColumnName());
    Table dept = Table.readOne(md.getTables("bt_adaptor", null, "dept", null));
    Table.readOne(md.getTables("bt_adaptor", null, "emp", null));
    assertEquals("dept", dept.getName());
  }

  // an open adaptor goes back to the pool (two at most) and is lent again; a closed one is dropped
  @Test
  void recycleKeepsOpenAdaptors() throws Exception {
    // A private pool, so the counts below do not depend on the shared one.
    AdaptorPool own = new AdaptorPool("MSQLOCAL");
    own.type = MySQLAdaptor.class;
    own.user = own.password = "backend";
    Adaptor a = own.borrow(null), b = own.borrow(null), c = own.borrow(null), d = own.borrow(null);
    a.recycle();
    // A recycled open adaptor is lent again on the next borrow.
    assertSame(a, own.borrow(null));
    a.connection.close();
    a.recycle();
    // Recycling a closed adaptor drops it, leaving the pool empty.
    assertEquals(0, own.size());
    b.recycle();
    c.recycle();
    d.recycle();
    assertEquals(2, own.size());
    // The pool keeps two adaptors at most, so d, recycled third, is turned away with its
    // connection closed.
    assertTrue(d.connection.isClosed());
  }
}
