package com.dorrevex;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.JGIServlet;

// RowLoader -- an object loaded from one row of a result set, shown as a table row

public class RowLoader
{

  // the public instance fields, in the order they are declared
  private Field[] fields() {
    Field[] all = getClass().getFields();
    int n = 0;
    for( int i = 0; i < all.length; i++ )
      if( !Modifier.isStatic(all[i].getModifiers()) ) all[n++] = all[i];
    Field[] f = new Field[n];
    System.arraycopy(all, 0, f, 0, n);
    return f;
  }

  // the columns, in order, go to the public fields
  public void init(ResultSet rs)
  throws SQLException
  {
    Field[] f = fields();
    int cols = rs.getMetaData().getColumnCount();
    try {
      for( int i = 0; i < f.length && i < cols; i++ )
        f[i].set(this, f[i].getType() == int.class ? (Object) rs.getInt(i+1) : rs.getString(i+1));
    } catch( IllegalAccessException e ) {
      throw new SQLException(e.getMessage());
    }
  }

  // one cell per public field
  public String html(String self) {
    StringBuffer buf = new StringBuffer();
    Field[] f = fields();
    try {
      for( int i = 0; i < f.length; i++ ) {
        Object v = f[i].get(this);
        buf.append(JGIServlet.td(v == null ? "&nbsp;" : JGIServlet.escapeHTML("" + v)));
      }
    } catch( IllegalAccessException e ) { }
    return buf.toString();
  }

  public String extra() { return ""; }

  public String[] attr() { return null; }

}
