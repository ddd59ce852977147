/*
 * Adapts the Sybase adaptor to SQL Server. Class loading reads the "SQLServer" ini settings, adds
 * two default server entries when that yields nothing, and registers the jTDS driver. Connection
 * URLs use the jTDS sqlserver form with the address from the shared server map. Several monitoring
 * hooks return constant or null-valued SQL fragments, so the inherited queries keep their column
 * layout without server-specific data.
 */
package com.dorrevex.adaptor;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.util.StringHash;

public class SQLServerAdaptor extends SybaseAdaptor {
    static {
	StringHash serverHash;
	// The defaults are added only when loadIniSettings returns an empty map; each value is a
	// host:port string, the form getConnectionUrl places after "//".
	if ((serverHash = loadIniSettings("SQLServer")).size() == 0) {
	    serverHash.put("SQLDEMO",  "demo.example:14333");
	    serverHash.put("SQLLOCAL", "localhost:1433");
	}
	loadDriver("net.sourceforge.jtds.jdbc.Driver");
    }

    @Override
    final String getConnectionUrl(String server) {
	// appName is sent twice, as progName and appName, so the server sees the same client name
	// under both connection properties.
	return "jdbc:jtds:sqlserver://" + getServers().get(server) 
	    + ";charset=iso_1;progName="+appName+";appName="+appName;
    }

    @Override
    public final String[] listServers() {
	// The returned map is discarded; the call reloads the ini settings before getServerNames reads
	// the server list.
	loadIniSettings("SQLServer");
	return getServerNames();
    }

    /* Core interface
     *===================================================
     */
    @Override
    public final String getSource(String schema, String name) {
	// Returns queryValue directly, unlike the parent, which runs the query and then reads column
	// 1.
	return queryValue("sp_helptext '"+schema+"."+name+"'");
    }

    @Override
    public final String getSourceQuery(String type) {
	// Only the first character of type is used, so "Procedure" filters on 'P'; an empty type
	// throws StringIndexOutOfBoundsException.
	return "select name, text\n"+
	    "from sysobjects so, syscomments sc\n"+
	    "where type = '"+type.substring(0,1)+"' and so.id = sc.id\n"+
	    "";
    }

    public static String objectNameColumn() { return "object_name(id)"; }
    @Override
    public final String getIpColumn() { return "''"; }
    @Override
    public final String getProgramNameExpr() { return "rtrim(program_name)"; }
    @Override
    public final String getTranNameColumn() { return "''"; }
    @Override
    public final String getTranFilter() { return ""; }
    @Override
    public final String getObjectNameExpr(Vector objectDatabases) { return "null"; }

    @Override
    public final String getLineNumColumn() { 
	// The leading comma lets the caller append this after another column; convert(int,null) keeps
	// the column typed int while its value is always null.
	return ", linenum = convert(int,null)";
    }

    @Override
    public final String getTimeBlockedColumn() {
	return ", time_blocked = convert(int,null)";
    }

    @Override
    public final void enableStatistics() {
	// The profile setting is sent as a separate batch after the time and io settings.
	execute2("set statistics time on\nset statistics io on\n");
	execute2("set statistics profile on\n");
    }

    @Override
    public final void disableStatistics() {
	execute2("set statistics time off\nset statistics io off\n");
	execute2("set statistics profile off\n");
    }

    @Override
    public final String getSchemaSource(String schema, String object) {
	return ""; // HERE: not implemented
    }

    @Override
    public final Hashtable getDatabaseStats() { return null; }
    @Override
    public final String getDdl(String tableName)  { return ""; } // HERE: not implemented
}
