/*
 * Row holder that fills an integer code and its text label from the first two columns of the
 * current result row.
 */
package com.dorrevex;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CodeLabel extends RowLoader {

public int code;
public String label;

@Override
public void init(ResultSet rs) 
throws SQLException
{
code = rs.getInt(1);
label = rs.getString(2);
}

}
