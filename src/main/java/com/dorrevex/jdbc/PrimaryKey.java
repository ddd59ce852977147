/*
 * Holds one primary-key column entry, read by position from a six-column row in the layout of JDBC
 * primary-key metadata: catalog, schema, table, column, key sequence and key name. readFirst and
 * readAll build instances from a result set, and the public setters return this for chaining.
 * render gives fixed text regardless of the fields.
 */
package com.dorrevex.jdbc;

import com.dorrevex.Pipe;
import com.dorrevex.adaptor.Fragment;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class PrimaryKey extends Fragment {
	
	@Override
	public String render() {
		return "source for Key";
	}
	
	String tableCat;
	String tableSchem;
	String tableName;
	String columnName;
	/**
	 * Position of this column within a multi-column key, starting at 1.
	 */
	int keySeq;
	String pkName;

	/**
	 * Only the first row is read; null is returned for an empty result or after a caught, printed
	 * SQLException.
	 */
	public static PrimaryKey readFirst(ResultSet rs) {
		try {
			if (rs.next()) {
				return new PrimaryKey().load(rs);
			}
		} catch (SQLException error) {
			error.printStackTrace();
		}
		return null;
	}

	
	/**
	 * On a SQLException the trace is printed and the entries read before it are still returned.
	 */
	public static PrimaryKey[] readAll(ResultSet rs) {
		Vector all = new Vector();
		
		try {
			while (rs.next()) {
				all.addElement(new PrimaryKey().load(rs));
			}
		} catch (SQLException error) {
			error.printStackTrace();
		}
		PrimaryKey[] out = new PrimaryKey[all.size()];
		return (PrimaryKey[]) Pipe.toArray(all, out);
	}
	
	public PrimaryKey() {}
	
	public PrimaryKey(ResultSet rs) throws SQLException {
		load(rs);
	}
	
	/**
	 * Every string column passes through intern; keySeq is read as an int.
	 */
	public final PrimaryKey load(ResultSet rs) throws SQLException {
		tableCat     = intern(rs.getString(1));
		tableSchem   = intern(rs.getString(2));
		tableName    = intern(rs.getString(3));
		columnName   = intern(rs.getString(4));
		keySeq       = rs.getInt(5);
		pkName       = intern(rs.getString(6));
		return this;
	}
	
	public void dump(PrintStream out) {
		out.println("tableCat:    " + tableCat);
		out.println("tableSchem:  " + tableSchem);
		out.println("tableName:   " + tableName);
		out.println("columnName:  " + columnName);
		out.println("keySeq:      " + keySeq);
		out.println("pkName:      " + pkName);
	}

	public String getTableCat() { return tableCat; }
	
	public String getTableSchem() { return tableSchem; }
	
	public String getTableName() { return tableName; }
	
	public String getColumnName() { return columnName; }
	
	public final int getKeySeq() {return keySeq; }
	
	public final String getPkName() { return pkName; }
	
	public final PrimaryKey setTableCat(String tableCat) {
		this.tableCat = tableCat;
		return this;
	}
	
	public final PrimaryKey setTableSchem(String tableSchem) {
		this.tableSchem = tableSchem;
		return this;
	}
	
	public final PrimaryKey setTableName(String tableName) {
		this.tableName = tableName;
		return this;
	}
	
	public final PrimaryKey setColumnName(String columnName) {
		this.columnName = columnName;
		return this;
	}
		
	public final PrimaryKey setKeySeq(int keySeq) {
		this.keySeq = keySeq;
		return this;
	}
	
	public final PrimaryKey setPkName(String pkName) {
		this.pkName = pkName;
		return this;
	}
	
}
