/*
 * Handles Sybase servers. Class loading parses server definitions into the "Sybase" group hash as
 * name to host:port, with optional extra fields in iniExtras; on Windows it reads sql.ini and
 * elsewhere the interfaces file. Connections go through the jTDS driver. Most methods build
 * Transact-SQL over the system tables and run it through the inherited query helpers, shaping
 * results like JDBC metadata where they override those calls. isqlCommand turns a statement into a
 * shell script for the isql tool.
 */
package com.dorrevex.adaptor;

import com.dorrevex.DbStats;
import com.dorrevex.Perl;
import com.dorrevex.RegexReplacer;
import com.dorrevex.jdbc.Table;
import com.dorrevex.jdbc.TableMetaCache;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.util.StringHash;

import org.jhttpd.Util;

/** Adaptor for SybaseDB
 *  <pre>
 *  - This class deals with the slightly different ways that Sybase has of handling schemas and reading DDL.
 *  </pre>
 * @see com.dorrevex.adaptor.Adaptor
 */
public class SybaseAdaptor extends Adaptor {

    /**
     * Set only on the Windows path, from the SYBASE environment variable or a c:\sybase fallback,
     * and used to locate ini\sql.ini.
     */
    static String sybaseHome;
    /**
     * Counts Windows-branch loads; the file name is printed only when the count was zero before
     * the increment.
     */
    static int openCount;
    static {
	loadServers();
	openCount = 0;
    }

    /**
     * Static and synchronized, so concurrent listServers calls cannot interleave their writes to
     * the shared serverHash and iniExtras.
     */
    static synchronized void loadServers () {
	String filename = "";
	BufferedReader in = null;
	StringHash serverHash;
	String[] parts;

	/* Load prerequisites for the jdbc function
	    */
	serverHash = groupHash("Sybase");
	try {
	    loadDriver("net.sourceforge.jtds.jdbc.Driver");

	    /* Let windows or *nix-specific code execute.
	     */
	    if (Util.getProperty("os.name").indexOf("Windows") >= 0) {

		/* Process the environment.
		 */
		try {
		    // Errors from reading the environment are caught so a missing variable does not abort
		    // class loading; filename is then left as "".
		    sybaseHome = Util.getenv("SYBASE");
		    if (sybaseHome == null) {
			sybaseHome = "c:\\sybase";
		    }
		    filename = Util.getenv("SQL_INI");
		} catch (Error er) {
		    System.err.println("Could not access environment");
		}

		/* Get the filename for the interfaces.
		 */
		if (filename == null) {
		    // Used when SQL_INI is unset, for example giving c:\sybase\ini\sql.ini with the
		    // default home.
		    filename = sybaseHome + "\\ini\\sql.ini";
		}
		if (openCount++ == 0) {
		    System.out.println("Opening file: " + filename);
		}
		in = Util.fileReader(filename);

		System.out.println("Parsing file: " + in);
		// filename is reused to hold each line read.
		while ((filename = in.readLine()) != null) {
		    // Only lines starting with '[' begin an entry; all other lines are skipped until one
		    // is found.
		    if (filename.length() < 1 || filename.charAt(0) != '[') {
			continue;
		    }
		    // Drops the first and last characters, so "[PROD]" gives the server name PROD.
		    String server = filename.substring(1, filename.length() - 1);
		    // The line after the header is split on commas, and entries with fewer than three
		    // fields are skipped.
		    if ((parts = Perl.split(",", in.readLine())).length < 3) {
			continue;
		    }
		    // Non-digits are stripped from the third field, so the fields "query=TCP", "host1", "
		    // 5000" give "host1:5000".
		    String address = parts[1] + ":" + RegexReplacer.replace(parts[2], "\\D+", "");
		    if (address != null) {
			serverHash.put(server, address);
			if (parts.length > 3) {
			    // A fourth field, trimmed, is kept per server in iniExtras.
			    iniExtras.put(server,parts[3].trim());
			}
		    }
		}
		in.close();

	    } else {

		/* Read the unix INTERFACES file.
		 */
		filename = Util.getenv("SYBASE");
		// Tries ".interfaces" in the working directory first and falls back to $SYBASE/interfaces
		// if opening it throws.
		try {
		    in = Util.fileReader(".interfaces");
		} catch (Throwable th) {
		    in = Util.fileReader(filename + "/interfaces");
		}
		while ((filename = in.readLine()) != null) {
		    // An entry begins with a line whose first character is a letter; that whole line
		    // becomes the server name key, and the next line holds the address.
		    if (filename.length() < 1 || !Character.isLetter(filename.charAt(0))) {
			continue;
		    }
		    /* Split the second line of the entry.
		     */
		    parts = Perl.split(" ", in.readLine());
		    /* Process IP address.
		     */
		    if (parts[3].equals("/dev/tcp")) {
			// For /dev/tcp the fifth field holds hex digits: the characters at offsets 10 to 17
			// give the four address octets, and those at 6 to 9 give the port. For example "1F90"
			// at offset 6 gives 31*256+144 = 8080.
			parts[3] = hexByteAt(10, parts[4]) +
			"." + hexByteAt(12, parts[4]) +
			"." + hexByteAt(14, parts[4]) +
			"." + hexByteAt(16, parts[4]);
			/* Process the port number.
			 */
			parts[4] = "" + (hexByteAt(6, parts[4]) * 256 +
					 hexByteAt(8, parts[4]));
		    } 
		    /* Assign to hash
		     */
		    serverHash.put(filename, parts[3] + ":" + parts[4]);
		    // A sixth field is stored as-is in iniExtras.
		    if (parts.length > 5) {
			iniExtras.put(filename,parts[5]);
		    }
		}
		in.close();
	    }

	} catch (Throwable th) {
	    // Any failure, such as a missing file or a short line, is printed and stops parsing;
	    // entries added so far remain.
	    th.printStackTrace();
	}

	// The demo entry is added only when parsing produced no servers at all.
	if (serverHash.size() == 0) {
	    System.out.println("*** No servers found, adding DEMO server");
	    serverHash.put("SYBDEMO","demo.example:8888");
	}
    }

    /**
     * Reads two hex characters starting at offset as one byte value; "1f" gives 1*16+15 = 31.
     */
    public static int hexByteAt (int offset, String str) {
	return (hexDigitValue(str.charAt(offset)) * 0x10 +
		hexDigitValue(str.charAt(offset+1)));
    }

    /**
     * Checks lower case first, because 'a' to 'f' are above 'A' to 'F'; digits fall through to the
     * '0' case. There is no range check.
     */
    public static int hexDigitValue (char hexDigit) {
	if (hexDigit >= 'a') return hexDigit - 'a' + 10;
	if (hexDigit >= 'A') return hexDigit - 'A' + 10;
	return hexDigit - '0';
    }

    @Override
    public String[] listServers () {
	loadServers();
	return getServerNames();
    }

    @Override
    public final boolean advanced() {
	return true;
    }

    @Override
    public final boolean supportsTransactions() {
	return true;
    }

    @Override
    String getConnectionUrl(String server) {
	String value;
	// An unknown name throws Error, not an Exception, so ordinary exception handlers do not catch
	// it.
	if ((value = getServers().get(server)) == null) {
	    throw new Error("Unknown server: "+server);}
	return "jdbc:jtds:sybase://" + value.trim() + ";charset=iso_1;progName="+appName+";appName="+appName;
    }

    /* Addendum to connect()
     */
    @Override
    final void onConnected() { spidByConnection.put(connection, queryValue("select @@spid")); }

    @Override
    public final ResultSet getForeignKeys(String schema, String table) {
	// sp_helpkey is given the schema-qualified name.
	return query("sp_helpkey '" + schema + "." + table + "'");
    }

    /* Schemas
     *===================================================
     */
    final String isqlArgs() {
	// Only the server and user flags are built here; the password is supplied on isql's input
	// instead.
	return "-S" + pool.host + " -U" + pool.user;
    }

    @Override
    public final String isqlCommand(String sql) {
	// "go" ends each batch for isql.
	String stmt = sql + "\ngo\n";
	// A "use" batch is added only when the current catalog differs from the pool's default
	// database, since isql starts in the default.
	if (! catalog.equals(pool.defaultDatabase)) {
	    stmt = "use "+catalog + "\ngo\n" + stmt;
	}
	// without -P, isql reads the password from the first line of its input
	return "cat <<'_IN_' | isql " + isqlArgs() + " -w500\n" + pool.password + "\n" + stmt + "_IN_\n";
    }

    @Override
    public String getSource(String schema, String name) {
	String sql = "sp_helptext '"+schema+"."+name+"'";
	// The return value is ignored, and the text is read with getColumnValue(1).
	queryValue(sql);
	return getColumnValue(1);
    }

    @Override
    public final String getCreationDate(String name) {
	String sql = "select convert(varchar,crdate)\nfrom sysobjects\nwhere name='" + name + "'";
	return queryValue(sql);
    }

    private final static String likeClause(String filter) {
	String clause = "";
	// A null filter gives "", leaving the where clause unchanged. Otherwise the clause starts with
	// " and", so it must follow an existing condition; upper() on both sides makes the match
	// case-insensitive.
	if (filter != null) { clause = " and upper(name) like upper('" + filter + "')\n"; }
	return clause;
    }

    /* Core interface
     *===================================================
     */
    @Override
    public final ResultSet getKeyColumns() {
	// (si.status&16)/16 uses integer division to give 0 or 1, so keycnt grows by one when that bit
	// is set; for example status 18 adds 1.
	return query("select so.name, index_col(so.name,indid,colid), " +
		     "/*rowcnt(si.doampg), */keycnt+(si.status&16)/16, so.crdate, si.status&2\n" +
		     "from sysobjects so, sysindexes si, syscolumns sc\n"
		     + "where so.id = si.id and si.id = sc.id and\n" +
		     "so.type = 'U' and colid = 1 and sc.colid < keycnt+(si.status&16)/16");
    }

    @Override
    public final ResultSet getTables2(String db, String schema, String filter, String[] typeList) throws SQLException {
	// The parameter is reused to hold the clause. The three selects map sysobjects types S, U and
	// V to the JDBC type names, and typeList and schema are not used.
	filter = likeClause(filter);
	return query(
"select TABLE_CAT = '"+db+"'," +
"TABLE_SCHEM = user_name(uid),"+
"TABLE_NAME = name,"+
"TABLE_TYPE = 'SYSTEM TABLE'," +
"REMARKS = null," +
"TYPE_CAT = null," +
"TYPE_SCHEM = null," +
"TYPE_NAME = null," +
"SELF_REFERENCING_COL_NAME = null," +
"REF_GENERATION = null\n" +
"from "+db+"..sysobjects\n" +
"where type='S'\n" +
filter +
"UNION\n" +
"select TABLE_CAT = '"+db+"'," +
"TABLE_SCHEM = user_name(uid),"+
"TABLE_NAME = name,"+
"TABLE_TYPE = 'TABLE'," +
"REMARKS = null," +
"TYPE_CAT = null," +
"TYPE_SCHEM = null," +
"TYPE_NAME = null," +
"SELF_REFERENCING_COL_NAME = null," +
"REF_GENERATION = null\n" +
"from "+db+"..sysobjects\n" +
"where type='U'\n" +
filter +

"UNION\n" +
"select TABLE_CAT = '"+db+"'," +
"TABLE_SCHEM = user_name(uid),"+
"TABLE_NAME = name,"+
"TABLE_TYPE = 'VIEW'," +
"REMARKS = null," +
"TYPE_CAT = null," +
"TYPE_SCHEM = null," +
"TYPE_NAME = null," +
"SELF_REFERENCING_COL_NAME = null," +
"REF_GENERATION = null\n" +
"from "+db+"..sysobjects\n" +
"where type='V'\n" +
filter);
    }

    @Override
    public final ResultSet getProcedures2(String db, String schemaPattern, String procPattern)
	throws SQLException {
	// U1 to U3 hold the three reserved JDBC positions, which keeps REMARKS and PROCEDURE_TYPE at
	// columns 7 and 8.
	String filter = likeClause(procPattern);
	return query(
"select PROCEDURE_CAT = '"+db+"'," +
"PROCEDURE_SCHEM = user_name(uid),"+
"PROCEDURE_NAME = name,"+
"U1 = null," +
"U2 = null," +
"U3 = null," +
"REMARKS = null," +
"PROCEDURE_TYPE = null\n" +
"from "+db+"..sysobjects\n" +
"where type in('P','TR', 'D', 'R')\n" +
filter);
    }

    @Override
    public final ResultSet getTablePrivileges2(String db, String username, String tblName)
	throws SQLException {
	// spt_values rows of type 'T' turn sysprotects action numbers into privilege names. GRANTOR
	// and IS_GRANTABLE are constants, and TABLE_CAT comes from db_name() rather than db.
	String sql =
	    "select TABLE_CAT = db_name(), TABLE_SCHEM = user_name(so.uid), TABLE_NAME = so.name, " + 
	    "GRANTOR = 'dbo', GRANTEE = user_name(sp.uid), PRIVILEGE = lower(sv.name), " +
	    "IS_GRANTABLE = 'YES'\n" +
	    "from sysobjects so, sysprotects sp, master.dbo.spt_values sv\n" +
	    "where sv.type = 'T' and sp.action = sv.number\n" +
	    "and so.id = sp.id and so.name = '"+tblName+"'\n" +
	    "and user_name(so.uid) = '"+username+"'" +
	    "order by user_name(sp.uid), sv.name";
	return query(sql);
    }

    @Override
    public final ResultSet getObjectData(SqlAdaptor object) {
	return query("exec sp_spaceused '"+object.schemaName()+"."+object.tableName()+"'");
    }

    @Override
    public final String[] getDependents(String name) {
	List deps = new ArrayList();
	try {
	    // sysdepends rows whose depid is the named object list the objects that depend on it.
	    String sql = 
		"select distinct object_name(id)"+
		"from sysdepends\n" +
		"where depid = object_id('"+name+"')\n" +
		"order by (object_name(id))";
	    ResultSet rs = query(sql);
	    while (rs.next()) {
		deps.add(rs.getString(1));
	    }
	} catch (SQLException e) {
	    // On an SQL error the message is printed and the names collected so far are returned.
	    System.err.println("Depends error: " + e.getMessage());
	}
	return (String[])deps.toArray(new String[deps.size()]);
    }

    /* Returns the statement that restores a procedure's transaction mode.
     */
    @Override
    public String getSchemaSource(String schema, String object) {
	String mode;
	int status;
	status = queryInt("select sysstat2\n"+
	       "from sysobjects\n"+
	       "where id = object_id( '"+object+"' )");
	// Bit 32 is checked before bit 16, so status 48 yields "anymode".
	if ((status & 32) != 0) { 
	    mode = "anymode"; }
	else if ((status & 16) != 0) {
	    mode = "chained"; }
	else {
	    mode = "unchained"; }

	// The statement ends with "go" and a blank line, so it can be appended to a script.
	return "exec sp_procxmode '"+schema+"."+object+"', '" + mode + "'\ngo\n\n";
    }

    @Override
    public final Hashtable getObjectTypes() {
	// Maps each trigger, default or rule name to its type code.
	return queryMap("select name, type\n"+
		       "from sysobjects\n"+
		       "where type in('TR','D','R')");
    }

    @Override
    public final Adaptor asAdaptor() {
	// Clears the rowcount limit and the noexec and fmtonly modes, then turns statistics off, so
	// the connection runs queries normally again.
	execute2("set rowcount 0\nset noexec off\nset fmtonly off\n");
	disableStatistics();
	return this;
    }

    @Override
    public final boolean spaceUsedAll() {
	StringList tables;
	TableMetaCache tmc;
	// The table names come from the cached metadata for the current database.
	tmc = getDatabase(false);
	tables = (StringList)tmc.objectsByType.get("TABLE");
	String[] tableList = tables.sortedArray();
	StringBuffer buffer = new StringBuffer();
	for (int i=0; i< tableList.length; i++) {
	    // Each name is resolved to a Table object to get its schema-qualified form; the cast
	    // requires every entry to be a Table.
	    Table table = (Table)getDbObject(tableList[i]);
	    buffer.append("exec sp_spaceused '"+table.schemaName()+"."+table.tableName()+"'\n");
	}
	// All sp_spaceused calls are sent as one batch.
	return execute2(buffer.toString());
    }

    @Override
    public Hashtable getDatabaseStats() {
	Hashtable infoMap = new Hashtable();
	// 1024 KB per MB divided by 2 KB per page gives 512 pages per MB, so 5120 pages count as 10
	// MB.
	float pagesPerMb = 1024.0f/2.0f;

	String sql =
	    "select db_name(dbid), segmap, size, curunreservedpgs(dbid,lstart,unreservedpgs)\n"+
	    "from master..sysusages where segmap != 0";

	try {
	    ResultSet rs = query(sql);
	    while (rs.next()) {
		String db = rs.getString(1);
		int flags = rs.getInt(2);
		// A database can have several sysusages rows, so its DbStats is created once and then
		// accumulates across rows.
		DbStats info = (DbStats)infoMap.get(db);
		if (info == null) {
		    info = new DbStats() {
			    public final float dataUsage() { return dataUsed/dataSize; }
			    public final float logUsage() { return logUsed/logSize; }
			};

		    infoMap.put(db,info);
		}
		/* A segment map of 4 alone is the log segment; anything else counts as data.
		 */
		if ((flags & ~4) == 0) {
		    // Only a segmap of exactly 4 counts as log, because the where clause excludes 0; a
		    // segmap of 7 counts as data.
		    info.logSize += rs.getInt(3)/pagesPerMb;
		    info.logUsed += rs.getInt(4)/pagesPerMb;
		} else {
		    info.dataSize += rs.getInt(3)/pagesPerMb;
		    info.dataUsed += rs.getInt(4)/pagesPerMb;
		}
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	}

	return infoMap;
    }

    @Override
    public final Vector search(String key, String pattern) {
	Vector vec = new Vector();

	// A key other than obj, col or src leaves the SQL empty.
	String sqlObj = "";
	if (key.equals("obj"))
	    sqlObj = objectsQuery(pattern);
	if (key.equals("col"))
	    sqlObj = columnsQuery(pattern);
	if (key.equals("src"))
	    sqlObj = sourceQuery(pattern);

	try {
	    // Only the first column of each row is collected; on an error the trace is printed and the
	    // partial vector is returned.
	    ResultSet rs = query(sqlObj);
	    while (rs.next())
		vec.add(rs.getString(1));
	} catch (SQLException e) {
	    e.printStackTrace();
	}

	return vec;
    }

    public final String objectsQuery(String pattern) {
	// The catalog prefix restricts the search to the current database's sysobjects.
	return "select name from "+catalog+"..sysobjects\n" +
	    "where upper(name) like upper('" + pattern + "')\n" +
	    "order by upper(name)";
    }

    public final String columnsQuery(String pattern) {
	// Results are qualified as table.column and ordered by table, then column.
	return "select object_name(id)+'.'+name\n" +
	    "from "+catalog+"..syscolumns\n" +
	    "where upper(name) like upper('" + pattern + "')\n" +
	    "order by upper(object_name(id)), upper(name)";
    }

    public final static String sourceQuery(String pattern) {
	// The second exists clause also matches text split across two consecutive syscomments rows of
	// the same object and number, by joining the tail of one row with the head of the next.
	return "select name from sysobjects so\n" +
	    "where exists(select 1 from syscomments sc\n" +
	    "  where so.id = sc.id and text like '"+pattern+"')" +
	    "or exists(select 1 from syscomments sc1, syscomments sc2\n" +
	    "  where so.id = sc1.id and sc1.id = sc2.id " +
	    "    and sc1.number = sc2.number and sc1.colid+1 = sc2.colid " +
	    "    and substring(sc1.text,128,255)+" +
	    "        substring(sc2.text,0,127) like '" + pattern + "')\n" +
	    "order by upper(name)";
    }

    /* Reset the state of an open connection
     */
    @Override
    public final void resetState() { execute2("set rowcount 0"); }
    @Override
    public final Adaptor recycle() {
	// The override only adds final; the behaviour is the parent's.
	return super.recycle();
    }

    @Override
    public final String[] getProcedureNames(String tableName) {
	// Combines the delete, insert and update trigger names recorded on the table's sysobjects row;
	// union removes duplicates.
	return queryStrings("select object_name(deltrig)\n" +
			    "from sysobjects so\n" +
			    "where name = '"+tableName+"'\n" +
			    "union\n" +
			    "select object_name(instrig)\n" +
			    "from sysobjects so\n" +
			    "where name = '"+tableName+"'\n" +
			    "union\n" +
			    "select object_name(updtrig)\n" +
			    "from sysobjects so\n" +
			    "where name = '"+tableName+"'");
    }

    @Override
    public String getDdl(String tableName) {
	/* Add a lock scheme clause when any lock scheme bit is set.
	 */
	int status;
	// Returns only a lock clause, not the full table DDL.
	status = queryInt("select sysstat2\n" +
			  "from sysobjects\n" +
			  "where id = object_id( '" + tableName + "' )");
	// The datarows bit is checked first, then datapages; any other set bit in 0xf000, such as
	// 0x2000, gives allpages.
	if ((status & 0xf000) != 0) { 
	    String mode = ((status & 0x8000) != 0) ? "datarows" :
		((status & 0x4000) != 0) ? "datapages" : "allpages";
	    return "\nlock "+mode;
	} else {
	    return "";}
    }

    @Override
    public final void writeSpecial(String subType, Map params, PrintWriter out) {
	if ("joins".equals(subType)) {
	    String table;
	    table = (String)((Vector)params.get("_table")).get(0);
	    // _in: the names of the tables to join to, separated by commas
	    String[] in = ((String)((Vector)params.get("_in")).get(0)).split(",");
	    // The first placeholder is the table name used as the output prefix, the second goes to
	    // object_id, and then there is one per joined table. A column matches when the same name
	    // is the first or second key column of an index on the other table.
	    String query =
		"select distinct ?+'.'+sc1.name, so2.name+'.'+sc2.name\n" +
		"from syscolumns sc1, syscolumns sc2, sysobjects so2,  sysindexes si\n" +
		"where sc1.id = object_id(?) and sc1.name = sc2.name" +
		"  and sc1.id != sc2.id and sc2.id = so2.id and so2.name in (?" + ", ?".repeat(in.length - 1) + ")" +
		"  and si.id = so2.id and indid between 1 and 254" +
		"  and (index_col(so2.name, indid, 1) = sc1.name" +
		"  or index_col(so2.name, indid, 2) = sc1.name)";

	    // Values follow the placeholder order: the table twice, then each name from _in. split
	    // always returns at least one element, so the repeat count is never negative.
	    String[] values = new String[in.length + 2];
	    values[0] = values[1] = table;
	    System.arraycopy(in, 0, values, 2, in.length);
	    ResultSet rs = query(query, values);
	    writeXtab(rs, null, true, out, false, 0);
	} else {
	    // Any other subType is handled by the parent.
	    super.writeSpecial(subType, params, out);
	}
    }
}
