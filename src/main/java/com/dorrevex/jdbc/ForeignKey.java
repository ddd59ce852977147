/*
 * Holds one foreign-key column pair, loaded from a 14-column row in the layout of JDBC
 * imported/exported key metadata. Column reads it to build 'references' text and query links.
 * readAll turns a result set into an array, and copyNames and reversed make light copies carrying
 * only the four table and column names. Most accessors and every setter are private, so after
 * loading the fields change only inside this class or by direct package access, as
 * Column.toForeignKey does.
 */
package com.dorrevex.jdbc;

import com.dorrevex.Pipe;
import com.dorrevex.adaptor.Fragment;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public final class ForeignKey extends Fragment {
	
	/**
	 * pk fields name the referenced, primary-key side and fk fields the referencing side; fkName
	 * and pkName are the constraint names.
	 */
	String
		pkTableCat, pkTableSchem, pkTableName, pkColumnName, 
		fkTableCat, fkTableSchem, fkTableName, fkColumnName,
		fkName, pkName;
	
	/**
	 * keySeq is the column's position within a multi-column key, starting at 1; updateRule,
	 * deleteRule and deferrability keep the driver's raw integer codes.
	 */
	int keySeq, updateRule, deleteRule, deferrability;

	/**
	 * Catalogs, schemas, key names, keySeq and rules are left null or 0 in the copy.
	 */
	public final ForeignKey copyNames() {
		ForeignKey copy;
		(copy = new ForeignKey()).pkTableName = pkTableName;
		copy.pkColumnName = pkColumnName;
		copy.fkTableName = fkTableName;
		copy.fkColumnName = fkColumnName;
		return copy;
	}

	/**
	 * Swaps sides: a key with pk customers.id and fk orders.cust_id becomes one with pk
	 * orders.cust_id and fk customers.id; like copyNames it carries only table and column names.
	 */
	public final ForeignKey reversed() {
		ForeignKey copy;
		(copy = new ForeignKey()).pkTableName = fkTableName;
		copy.pkColumnName = fkColumnName;
		copy.fkTableName = pkTableName;
		copy.fkColumnName = pkColumnName;
		return copy;
	}
	
	/**
	 * Returns the same fixed text whatever the fields hold.
	 */
	@Override
	public final String render() {
		return "alter table etc";
	}
	
	/**
	 * Reads only the first row; returns null for an empty result or after a caught, printed
	 * SQLException.
	 */
	private static ForeignKey readFirst(ResultSet rs) {
		try {
			if (rs.next()) {
				return new ForeignKey().load(rs);
			}
		}
		catch (SQLException error) {
			error.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Loads every remaining row; on a SQLException it prints the trace and still returns the keys
	 * read before it.
	 */
	public static ForeignKey[] readAll(ResultSet rs) {
		Vector all = new Vector();
		
		try {
			while (rs.next()) {
				all.addElement(new ForeignKey().load(rs));
			}
		}
		catch (SQLException error) {
			error.printStackTrace();
		}
		ForeignKey[] out = new ForeignKey[all.size()];
		return (ForeignKey[]) Pipe.toArray(all, out);
	}
	
	public ForeignKey(){}
	
	private ForeignKey(ResultSet rs) throws SQLException {
		load(rs);
	}

	/**
	 * Reads columns 1 to 14 by position, passing every string through intern.
	 */
	private ForeignKey load(ResultSet rs) throws SQLException {
       
		pkTableCat       = intern(rs.getString(1));
		pkTableSchem     = intern(rs.getString(2));
		pkTableName      = intern(rs.getString(3));
		pkColumnName     = intern(rs.getString(4));
		fkTableCat       = intern(rs.getString(5));
		fkTableSchem     = intern(rs.getString(6));
		fkTableName      = intern(rs.getString(7));
		fkColumnName     = intern(rs.getString(8));
		keySeq           = rs.getInt(9);
		updateRule       = rs.getInt(10);
		deleteRule       = rs.getInt(11);
		fkName           = intern(rs.getString(12));
		pkName           = intern(rs.getString(13));
		deferrability    = rs.getInt(14);
		return this;
	}
	
	/**
	 * Prints all 14 loaded fields, one labelled line each.
	 */
	private void dump(PrintStream out) {
		out.println("pktableCat:  " + pkTableCat);
		out.println("pktableSchem: " + pkTableSchem);
		out.println("pktableName: " + pkTableName);
		out.println("pkcolumnName: " + pkColumnName);
		out.println("fktableCat:  " + fkTableCat);
		out.println("fktableSchem: " + fkTableSchem);
		out.println("fktableName: " + fkTableName);
		out.println("fkcolumnName: " + fkColumnName);
		out.println("keySeq:      " + keySeq);
		out.println("updateRule:  " + updateRule);
		out.println("deleteRule:  " + deleteRule);
		out.println("fkName:      " + fkName);
		out.println("pkName:      " + pkName);
		out.println("deferrability: " + deferrability);
	}

	public final String getPkTableCat() {
		return pkTableCat;
	}

	public final String getPkTableSchem() {
		return pkTableSchem;
	}

	public final String getPkTableName() {
		return pkTableName;
	}

	public final String getPkColumnName() {
		return pkColumnName;
	}

	public final String getFkTableCat() {
		return fkTableCat;
	}

	public final String getFkTableSchem() {
		return fkTableSchem;
	}

	public final String getFkTableName() {
		return fkTableName;
	}

	public final String getFkColumnName() {
		return fkColumnName;
	}

	public final int getKeySeq() {
		return keySeq;
	}

	private int getUpdateRule() {
		return updateRule;
	}

	private int getDeleteRule() {
		return deleteRule;
	}

	public final String getFkName() {
		return fkName;
	}

	private String getPkName() {
		return pkName;
	}

	private int getDeferrability() {
		return deferrability;
	}

	private ForeignKey setPkTableCat(String pkTableCat) {
		this.pkTableCat = pkTableCat;
		return this;
	}
	
	private ForeignKey setPkTableSchem(String pkTableSchem) {
		this.pkTableSchem = pkTableSchem;
		return this;
	}
	
	private ForeignKey setPkTableName(String pkTableName) {
		this.pkTableName = pkTableName;
		return this;
	}
	
	private ForeignKey setPkColumnName(String pkColumnName) {
		this.pkColumnName = pkColumnName;
		return this;
	}
	
	private ForeignKey setFkTableCat(String fkTableCat) {
		this.fkTableCat = fkTableCat;
		return this;
	}
	
	private ForeignKey setFkTableSchem(String fkTableSchem) {
		this.fkTableSchem = fkTableSchem;
		return this;
	}
	
	private ForeignKey setFkTableName(String fkTableName) {
		this.fkTableName = fkTableName;
		return this;
	}
	
	private ForeignKey setFkColumnName(String fkColumnName) {
		this.fkColumnName = fkColumnName;
		return this;
	}
	
	private ForeignKey setKeySeq(int keySeq) {
		this.keySeq = keySeq;
		return this;
	}
	
	private ForeignKey setUpdateRule(int updateRule) {
		this.updateRule = updateRule;
		return this;
	}
	
	private ForeignKey setDeleteRule(int deleteRule) {
		this.deleteRule = deleteRule;
		return this;
	}
	
	private ForeignKey setFkName(String fkName) {
		this.fkName = fkName;
		return this;
	}
	
	private ForeignKey setPkName(String pkName) {
		this.pkName = pkName;
		return this;
	}
	
	private ForeignKey setDeferrability(int deferrability) {
		this.deferrability = deferrability;
		return this;
	}
	
}
