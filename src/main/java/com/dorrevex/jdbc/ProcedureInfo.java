/*
 * Describes one stored procedure from an eight-column metadata row and, through render, produces
 * its script: source text, a 'go' separator, schema-level source and a privilege script, all
 * fetched from the connection's Adaptor. The schemaName, tableName, objectName and objectType
 * overrides give the SqlAdaptor base the names it works with. Instances come from readAll; load,
 * readFirst and every accessor and setter are private.
 */
package com.dorrevex.jdbc;

import com.dorrevex.Pipe;
import com.dorrevex.adaptor.Adaptor;
import com.dorrevex.adaptor.SqlAdaptor;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public final class ProcedureInfo extends SqlAdaptor {
	
	
	// Extended data
	@Override
	public final String schemaName() {
		return procedureSchem;
	}
		
	@Override
	public final String tableName() {
		int semi;
		// Drops any ';' suffix, e.g. 'update_stock;1' gives 'update_stock'; a name without ';' is
		// returned whole.
		return (semi = procedureName.indexOf(";")) < 0 ? procedureName : procedureName.substring(0, semi);
	}
	
	@Override
	public final String objectName() {
		return "PROCEDURE";
	}
	
	@Override
	public final String objectType() {
		return "procedure";
	}
	
	@Override
	public final String render() {
		String script;
		Adaptor rdbms = connection.adaptor;
		// Without schemas (MySQL) the database is the catalog.
		if ((script = rdbms.getSource(procedureSchem != null ? procedureSchem : procedureCat, tableName())).length() > 0 &&
				script.charAt(script.length() - 1) != '\n')
			script += "\n";
		script += "go\n\n";
		// Unlike getSource, this call passes the schema even when null and the full name with any
		// ';' suffix.
		script += rdbms.getSchemaSource(procedureSchem, procedureName);
		script += privilegeScript();
		script += "\n";
		return script;
	}
	
	

	/**
	 * load fills these from columns 1 to 8 in declaration order.
	 */
	String procedureCat;
	String procedureSchem;
	String procedureName;
	int numInputParams;
	int numOutputParams;
	int numResultSets;
	String remarks;
	int procedureType;

	/**
	 * Reads only the first row; null for an empty result or after a caught, printed SQLException.
	 */
	private static ProcedureInfo readFirst(ResultSet rs) {
		try {
			if (rs.next()) {
				return new ProcedureInfo().load(rs);
			}
		} catch (SQLException error) {
			error.printStackTrace();
		}
		return null;
	}

	
	/**
	 * On a SQLException the trace is printed and the procedures read before it are still returned.
	 */
	public static ProcedureInfo[] readAll(ResultSet rs) {
		Vector all = new Vector();
		
		try {
			while (rs.next()) {
				all.addElement(new ProcedureInfo().load(rs));
			}
		} catch (SQLException error) {
			error.printStackTrace();
		}
		ProcedureInfo[] out = new ProcedureInfo[all.size()];
		return (ProcedureInfo[]) Pipe.toArray(all, out);
	}
	
	public ProcedureInfo(){}
	
	private ProcedureInfo(ResultSet rs) throws SQLException {
		load(rs);
	}
	
	/**
	 * Names pass through intern; remarks is stored as returned.
	 */
	private ProcedureInfo load(ResultSet rs) throws SQLException {
		procedureCat      = intern(rs.getString(1));
		procedureSchem    = intern(rs.getString(2));
		procedureName     = intern(rs.getString(3));
		numInputParams    = rs.getInt(4);
		numOutputParams   = rs.getInt(5);
		numResultSets     = rs.getInt(6);
		remarks           = rs.getString(7);
		procedureType     = rs.getInt(8);
		return this;
	}
	
	private void dump(PrintWriter out) {
		out.println("procedureCat: " + procedureCat);
		out.println("procedureSchem: " + procedureSchem);
		out.println("procedureName: " + procedureName);
		out.println("numInputParams: " + numInputParams);
		out.println("numOutputParams: " + numOutputParams);
		out.println("numResultSets: " + numResultSets);
		out.println("remarks:     " + remarks);
		out.println("procedureType: " + procedureType);
	}
	
	private String getProcedureCat() {
		return procedureCat;
	}
	
	private String getProcedureSchem() {
		return procedureSchem;
	}
	
	private String getProcedureName() {
		return procedureName;
	}
	
	private int getNumInputParams() {
		return numInputParams;
	}
	
	private int getNumOutputParams() {
		return numOutputParams;
	}
	
	private int getNumResultSets() {
		return numResultSets;
	}
	
	private String getRemarks() {
		return remarks;
	}
	
	private int getProcedureType() {
		return procedureType;
	}
	
	private ProcedureInfo setProcedureCat(String procedureCat) {
		this.procedureCat = procedureCat;
		return this;
	}
	
	private ProcedureInfo setProcedureSchem(String procedureSchem) {
		this.procedureSchem = procedureSchem;
		return this;
	}
	
	private ProcedureInfo setProcedureName(String procedureName) {
		this.procedureName = procedureName;
		return this;
	}
	
	private ProcedureInfo setNumInputParams(int numInputParams) {
		this.numInputParams = numInputParams;
		return this;
	}
	
	private ProcedureInfo setNumOutputParams(int numOutputParams) {
		this.numOutputParams = numOutputParams;
		return this;
	}
	
	private ProcedureInfo setNumResultSets(int numResultSets) {
		this.numResultSets = numResultSets;
		return this;
	}
	
	private ProcedureInfo setRemarks(String remarks) {
		this.remarks = remarks;
		return this;
	}
	
	private ProcedureInfo setProcedureType(int procedureType) {
		this.procedureType = procedureType;
		return this;
	}
	
}
