/*
 * Row of a server process listing, loaded by init from fourteen columns and rendered by html as
 * one table row of cells. Host, program, user, database and procedure names pass through
 * BasePage.anonomise, while status and command text pass through BasePage.unique. init also resets
 * the locker flag, extra text and attributes, so an object reused for another row keeps nothing
 * from the previous one. The Title methods supply column headings, and key builds a
 * database..procedure:line label for grouping.
 */
package com.dorrevex;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.JGICore;
import javax.servlet.http.JGIServlet;

public class ServerProcess extends RowLoader {

  public String spid;
  public String client;
  public String program;
  public String login;
  public String dbname;
  public String proc;
  public int line;
  public String status;
  public String cmd;
  public String blocked;
  public int    since;
  public String io;
  public int cpu;
  public String tran;

  private int ispid;
  private String extra;
  private String[] attr;

  private boolean locker;
  ServerProcess setLocker() { locker = true; return this; }
  boolean locker() { return locker; }

  @Override
  public void init(ResultSet rs) 
  throws SQLException
  {
    // ispid keeps the numeric id for the inline link built in html; spid is its text form.
    spid    = "" + (ispid = rs.getInt(1));
    client  = BasePage.anonomise("host", rs.getString(2));
    program = BasePage.anonomise("program", rs.getString(3));
    login   = BasePage.anonomise("user", rs.getString(4));
    dbname  = BasePage.anonomise("database", rs.getString(5));
    proc    = BasePage.anonomise("procedure", rs.getString(6));
    line    = rs.getInt(7);
    status  = BasePage.unique(rs.getString(8));
    cmd     = BasePage.unique(rs.getString(9));
    blocked = rs.getString(10);
    since   = rs.getInt(11);
    io      = rs.getString(12);
    cpu     = rs.getInt(13);
    tran    = rs.getString(14);
    locker = false;
    extra = "";
    attr = null;
  }

public static String spidTitle() { return "server process id"; }
public static String clientTitle() { return "hostname running program"; }
public static String programTitle() { return "name of program"; }
public static String loginTitle() { return "id used to login"; }
public static String dbnameTitle() { return "current database"; }
public static String procTitle() { return "stored procedure executing"; }
public static String lineTitle() { return "current line number"; }
public static String statusTitle() { return "status of server process"; }
public static String cmdTitle() { return "category of command"; }
public static String blockedTitle() { return "spid blocking this process"; }
public static String sinceTitle() { return "time current command executed"; }
public static String ioTitle() { return "physical i/o for this command"; }
public static String cpuTitle() { return "elapsed cpu ticks"; }
public static String tranTitle() { return "open transaction name"; }

/**
 * Null or blank values become &nbsp; so an empty cell still renders with borders.
 */
static String tdNoWrap(String s) { 
  return JGIServlet.td(
    BasePage.attr("nowrap"), 
    ( s != null && !"".equals(s.trim()) ? s : "&nbsp;" )
  ); 
}

/**
 * Same blank handling as tdNoWrap, right-aligned for numeric columns.
 */
static String tdRight(String s) { 
  return JGIServlet.td(
    BasePage.attr("align", "right"), 
    ( s != null && !"".equals(s.trim()) ? s : "&nbsp;" )
  ); 
}

@Override
public String html(String self) {
  // myself links to this page's inline view of the process; self top and spid 12 give
  // top.inline?spid=12.
  String myself = self + ".inline?spid=" + ispid;
  // linkto points at the procedure's source anchored at the current line, e.g.
  // ../pubs/byroyalty#5.
  String linkto = "../" + dbname + "/" + proc + "#" + line;

  // proc is compared by reference with the literal "sql": only that same string instance links to
  // the inline view, and any other procedure opens its source in a new window.
  return
    tdNoWrap(spid) + tdNoWrap(client) + tdNoWrap(program) + tdNoWrap(login) + tdNoWrap(dbname) +
    tdNoWrap(proc != "sql" ? 
      JGICore.l(proc, linkto, null, "_blank") : 
      JGICore.l(proc, myself)
    ) +
    tdRight("" + line) + tdNoWrap(status) + 
    tdNoWrap(JGICore.l(cmd, myself)) + tdNoWrap(blocked) +
    tdRight("" + since) + tdRight(io) + tdRight("" + cpu) + tdNoWrap(tran);
}

String key(String self) {
  return dbname + ".." + 
    ( 
      proc != null && proc != "sql" ? 
        JGICore.l(proc + ":" + line, "../" + dbname + "/" + proc + "#" + line, null, "_blank") :
        proc + ":" + line
    );
}

public void setExtra(String s) { extra = s; }
@Override
public String extra() { return extra; }

public void setAttr(String[] s) { attr = s; }
@Override
public String[] attr() { return attr; }

}
