package com.dorrevex;

import java.sql.ResultSet;
import java.sql.SQLException;

// RowLoader -- an object loaded from one row of a result set, shown as a table row

public class RowLoader
{

  public void init(ResultSet rs)
  throws SQLException
  {
  }

  public String html(String self) { return ""; }

  public String extra() { return ""; }

  public String[] attr() { return null; }

}
