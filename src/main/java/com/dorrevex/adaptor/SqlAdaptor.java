/*
 * Base for fragments that describe one database object. Subclasses render its SQL, and this class
 * parses that SQL into HTML with links to error lines, builds a grant script from the object's
 * table privileges, and quotes names through the connection. setConnection must be called before
 * privilegeScript, which reads through that connection.
 */
package com.dorrevex.adaptor;

import com.dorrevex.RegexReplacer;
import com.dorrevex.jdbc.GrantInfo;
import com.dorrevex.jdbc.TableMetaCache;
import com.dorrevex.parser.CribWriter;
import com.dorrevex.parser.StatementBuilder;
import com.dorrevex.parser.Token;

import java.sql.ResultSet;
import java.sql.SQLException;

abstract public class SqlAdaptor extends Fragment
{
	abstract public String objectName();
	abstract public String objectType();
	public TableMetaCache connection;
	public final void setConnection(TableMetaCache connection)
	{
		this.connection = connection;
	}
	abstract public String schemaName();
	abstract public String tableName();
	public final String parseSql(Adaptor errorAdaptor, boolean unicode)
	{
		return parseSql(errorAdaptor, unicode, null);
	}
	public final String parseSql(Adaptor errorAdaptor, boolean unicode, String mapName)
	{
		CribWriter parser = new CribWriter(new StatementBuilder(errorAdaptor, unicode));
		// Token.homeAnchor is static, so a given map name stays in effect for later parses as
		// well.
		if(mapName != null)
			Token.homeAnchor = mapName;
		String sql = render();
		try
		{
			if(parser.parse(sql) == null)
				return "Unable to parse SQL at <a href='#"+parser.lineNumber+"'>line "+parser.lineNumber+"</a>, last token: \""+parser.lastToken.text+"\"<br>"+parser.result();
			else
				return parser.result();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return errorReport("Internal error", sql, parser.lineNumber);
		}
	}
	/**
	* Lists the SQL as numbered, anchored HTML lines below the message.
	*/
	static String errorReport(String msg, String sql, int lineNumber)
	{
		StringBuffer ebuf = new StringBuffer();
		int n = 0, m = -1, line=1;
		while((n = sql.indexOf('\n', m+1)) >= 0)
		{
			String part = CribWriter.escapeHtml(sql.substring(m+1, n+1));
			// Double spaces become " &nbsp;" so the indentation survives in HTML.
			ebuf.append("<br><a name='"+(line)+"'>"+(line)+"\t"+RegexReplacer.replace(part, "  ", " &nbsp;"));
			m = n;
			line++;
		}
		return "*** "+msg+" at <a href='#"+lineNumber+"'>line "+lineNumber+"</a>\n"+ebuf.toString();
	}
	public final String privilegeScript()
	{
		StringBuffer buffer = new StringBuffer();
		ResultSet resultSet = null;
		try
		{
			// Privileges are read through the connection's own schema for this object's schema and
			// table, and each grant then quotes names through the connection.
			GrantInfo[] gi = GrantInfo.readAll(
				resultSet = connection.adaptor.getTablePrivileges2(connection.schemaName, 
																																											schemaName(), tableName()));
			for(int i=0;i<gi.length;i++)
				gi[i].quoter = connection;
			// The go batch separator is added only when at least one grant was rendered.
			if(renderAll(gi, buffer))
				buffer.append("go\n");
		}
		catch(SQLException e)
		{
			buffer.append("/* Could not get table/view privileges */\n");
		}
		return buffer.toString();
	}
	public final String qualifyName(String name)
	{
		if(connection != null)
			return connection.quoteName(name);
		else
			return name;
	}
}
