/*
 * Maps the adaptor's database level onto JDBC schemas. getDatabaseNames lists schema names from
 * the driver metadata. The table, procedure and privilege lookups pass the db argument as the
 * schema pattern, with a null catalog.
 */
package com.dorrevex.adaptor;

import java.sql.ResultSet;
import java.sql.SQLException;

/** 
 *  Common code for SQL Language compliant databases 
 */
public abstract class SchemaAdaptor extends Adaptor {
    @Override
    public final String[] getDatabaseNames() {
	try {
	    return getStrings(getMetaData().getSchemas());
	} catch (SQLException e) {
	    // The failure is reported through raiseSqlError, and the caller then gets null instead of
	    // an array.
	    raiseSqlError("can't get metadata",e);
	    return null;
	}
    }

    @Override
    public final String getTypeName() { return "Schema"; }
    @Override
    public final boolean isSchemaSupported() { return true; }

    @Override
    public final ResultSet getTables2(String db, String schema, String pattern, String[] types)
	throws SQLException {
	// db goes in the schemaPattern position and the schema parameter is ignored; the same mapping
	// is used for procedures and privileges below.
	return getMetaData().getTables(null, db, pattern, types); 
    }

    @Override
    public final ResultSet getProcedures2(String db, String schema, String pattern)
	throws SQLException {
	return getMetaData().getProcedures(null, db, pattern);
    }

    @Override
    public final ResultSet getTablePrivileges2(String db, String schema, String tblName)
	throws SQLException {
	return getMetaData().getTablePrivileges(null, db, tblName);
    }
}
