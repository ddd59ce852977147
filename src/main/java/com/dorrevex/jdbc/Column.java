/*
 * Holds one column's metadata, read from an 18-column metadata row, and turns it into text: a SQL
 * type string, a full definition with HTML reference anchors, a column-list line for render, and
 * links that run 'select * from' queries on key-related tables. readAll builds the columns and
 * attaches each to its Table. foreignKey, referencingKeys and the flags primaryKey, indexed and
 * referenced are not set in this class, but getFullDefinition and buildLinks read them. buildLinks
 * finds related columns through the table's connection, via findRelated and the connection's
 * columnsByName index, and returns plain text, a single link, or a hidden four-column grid of
 * links.
 */
package com.dorrevex.jdbc;

import com.dorrevex.Pipe;
import com.dorrevex.adaptor.Fragment;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public class Column extends Fragment {

	/**
	 * Fields from tableCat to isNullable mirror, in order, the 18 positional columns that load
	 * reads.
	 */
	String tableCat;
	String tableSchem;
	String tableName;
	String columnName;
	int dataType;
	String typeName;
	int columnSize;
	int bufferLength;
	int decimalDigits;
	int numPrecRadix;
	/**
	 * Nonzero makes getFullDefinition append ' null'; in JDBC metadata 0 means no nulls, 1
	 * nullable and 2 unknown, so unknown also prints ' null'.
	 */
	int nullable;
	String remarks;
	String columnDef;
	int sqlDataType;
	int sqlDatetimeSub;
	int charOctetLength;
	int ordinalPosition;
	String isNullable;
	
	// extra -----------------------
	Table table;
	/**
	 * The key this column imports; when set, getFullDefinition adds a 'references' anchor and
	 * buildLinks adds a link to the referenced row.
	 */
	ForeignKey foreignKey;
	/**
	 * ForeignKey entries pointing at this column; getFullDefinition lists them, and buildLinks
	 * uses them as its reverse-link source unless the primary-key side is flagged referenced.
	 */
	Vector referencingKeys;
	
	/**
	 * Builds a key whose primary and foreign sides both name this column, so buildLinks can treat
	 * a same-named column elsewhere like a referencing key; key sequence, rules and key names stay
	 * unset.
	 */
	public final ForeignKey toForeignKey() {
		ForeignKey key;
		(key = new ForeignKey()).pkTableCat = key.fkTableCat = tableCat;
		key.pkTableSchem = key.fkTableSchem = tableSchem;
		key.pkTableName = key.fkTableName = tableName;
		key.pkColumnName = key.fkColumnName = columnName;
		return key;
	}
	
	public final String getLinkLabel() {
		return
			table.name + "." + columnName + " " +
			getFullDefinition().replaceAll("<[^>]+>", "");
	}
	
	public final String getSqlType() {
		String ret;
		// The driver's type name goes through translateType first, and a result of exactly 'double
		// precis' is replaced by 'double'.
		if ((ret = table.translateType(typeName)).equals("double precis")) ret = "double";
		// CHAR, VARCHAR and zero-scale DECIMAL or NUMERIC get the size, e.g. '(10)'; any other
		// non-TIMESTAMP type with nonzero decimal digits gets '(size,digits)', e.g. '(10,2)'; the
		// rest, such as INTEGER, get no suffix.
		if (dataType == Types.CHAR ||
			dataType == Types.VARCHAR ||
			(dataType == Types.DECIMAL && decimalDigits == 0) ||
			(dataType == Types.NUMERIC && decimalDigits == 0))
			ret += "(" + columnSize + ")";
		else if (decimalDigits != 0 && dataType != Types.TIMESTAMP)
			ret += "(" + columnSize + "," + decimalDigits + ")";
		return ret;
	}
	
	/**
	 * return a string containing a description of the column
	 */
	public String getFullDefinition() {
		// Appends, in this order, the default, ' null', a PK marker, a 'references' anchor and a
		// 'referenced by' list, so the result mixes SQL-comment text with HTML that getLinkLabel
		// strips again.
		String def = getSqlType();
		if (columnDef != null)
			def += " default " + columnDef;
		if (nullable != 0)
			def += " null";
		if (primaryKey)
			def += " /* PK */";
		if (foreignKey != null) {
			String table = foreignKey.pkTableName;
			def += " /* references <a href=\"" + table + "\">" +
				table + "." + foreignKey.pkColumnName + "</a> */";
		}
		if (referencingKeys != null) {
			int shown = 0;
			for (int i = 0; i < referencingKeys.size(); i++) {
				ForeignKey fkey = (ForeignKey)referencingKeys.get(i);
				String table = fkey.fkTableName;
				// Keys whose fkTableName is the very same String object as this column's tableName
				// are left out; the test compares references, not contents.
				if (fkey.fkTableName != tableName) {
					String sep = shown++ == 0 ? " /* referenced by " :
						((shown + 2) % 4 == 0 ? ",<br>\t\t\t\t" : ", ");
					def += sep +
						"<a href=\"" + table + "\">" + table + "." + fkey.fkColumnName + "</a>";
				}
			}
			if (shown > 0)
				def += " */";
		}
		return def;
	}
	
	public final String getLabel() {
		// E.g. 'order_id' becomes 'order id: '.
		return columnName.replace('_', ' ') + ": ";
	}
	
	/**
	 * Shared by all instances; makeLink passes it to follow() and buildLinks puts it in the _level
	 * URL parameter.
	 */
	public static int linkId = 0; // static link id
	
	/**
	 * Spaces in url become '+' so the query text stays one href token; desc and label are inserted
	 * unchanged.
	 */
	public static String makeLink(String desc, String label, String url) {
		return "<a href=\"" + url.replace(' ', '+') +
			"\" onclick=\"return follow(this, " + linkId +
			");\" title=\"follow reference to " + desc + "\">" +
			label + "</a>";
	}
	
	/**
	 * A name containing a space is wrapped in &quot; entities, e.g. 'order items' becomes
	 * '&quot;order items&quot;', a double-quoted identifier once the attribute is decoded.
	 */
	static String quoteIfSpaced(String name) {
		if (name.indexOf(' ') >= 0)
			return "&quot;" + name + "&quot;";
		return name;
	}

	/**
	 * link and linkTable are identical: both pass noPrefix true and no current database, so no
	 * label gets ' to_' and no catalog qualifier is added.
	 */
	public final String link(String label) {
		return buildLinks(label, true, null);
	}
	
	/**
	 * dbTable is the current database; a related table whose catalog differs from it is queried as
	 * 'catalog..table'.
	 */
	public final String linkWithSchema(String label, String dbTable) {
		return buildLinks(label, true, dbTable);
	}
	
	public final String linkTable(String label) {
		return buildLinks(label, true, null);
	}
	
	/**
	 * The foreign-key link is built first, then the reverse links; zero links yield the display
	 * value, one yields that link, more yield a popup grid.
	 */
	public final String buildLinks(String val, boolean noPrefix, String currentDb) {
		// Called only for its effect before the lookups below; its return value is ignored.
		table.getColumnMap();
		
		String fullPrefix = " to_";
		// value drops trailing spaces only and is what the user sees and what the href carries.
		String value = val.replaceAll(" +$", "");
		String literal = val;
		String linkEnd = "</a>";
		// With linkId 0 a link URL reads e.g.
		// 'customers.results?_parse=checked&_noupdate=1&_nohist=1&_level=0&_sql=select * from
		// customers where id = 42'.
		String resultsUrl = ".results?_parse=checked&_noupdate=1&_nohist=1&_level=" + linkId + "&_sql=";
		String sep = " = ";
		Vector links = new Vector();
		
		// An empty display value becomes &nbsp; so the anchor stays visible; for quoteValue
		// columns the untrimmed literal is then single-quoted with inner quotes doubled, e.g.
		// O'Brien becomes 'O''Brien', while other types go in bare.
		if ("".equals(value)) value = "&nbsp;";
		// the untrimmed value is used in the generated where clauses
		if (quoteValue) literal = "'" + literal.replace("'", "''") + "'";
		String linkStart = "<a href='" + value + "' onclick='return showlinks(this);' " + 
			"title='show links from table " + tableName + "'>";
		
		boolean pkeyIsReferenced = false;
		// findRelated falls back to this column, so if the primary-key column is not found
		// pkeyIsReferenced takes this column's own flag. The label is the value itself only when
		// no reverse links will follow, otherwise the target table name.
		if (foreignKey != null) {
			Column related = findRelated(foreignKey, true);
			pkeyIsReferenced = related.referenced;
			String pkTable = foreignKey.pkTableName;
			links.add(makeLink(foreignKey.pkTableName,
					referencingKeys == null && !pkeyIsReferenced ? value : pkTable,
					pkTable + resultsUrl + "select * from " +
					(currentDb == null || foreignKey.pkTableCat == null ||
					 currentDb.equals(foreignKey.pkTableCat) ? "" : foreignKey.pkTableCat + "..") +
					quoteIfSpaced(foreignKey.pkTableName) + " where " + foreignKey.pkColumnName + sep + literal));
		}
		
		// When no foreign-key link exists, a link to this column's own table comes first so the
		// grid starts with the current row.
		if (referencingKeys != null || pkeyIsReferenced) {
			if (links.size() == 0) {
				links.add(makeLink(tableName, tableName, tableName + resultsUrl + "select * from " +
					(currentDb == null || tableCat == null || currentDb.equals(tableCat) ? "" : tableCat + "..") +
					quoteIfSpaced(tableName) + " where " + columnName + sep + literal));
			}
			Vector xrefs = table.connection.columnsByName.get(columnName);
			// One flag picks both the bound and the element source: xrefs, same-named columns from
			// columnsByName, when pkeyIsReferenced, else referencingKeys.
			for (int i = 0; i < (pkeyIsReferenced ? xrefs.size() : referencingKeys.size()); i++) {
				ForeignKey fkey = pkeyIsReferenced ?
					((Column)xrefs.get(i)).toForeignKey() :
					(ForeignKey)referencingKeys.get(i);
				String table = fkey.fkTableName;
				// Skips the table already linked, this table when there is no foreign key or the
				// referenced table when there is, so neither appears twice.
				if (foreignKey == null ? tableName.equals(table) :
					foreignKey.pkTableName.equals(table)) continue;
				Column related = findRelated(fkey, false);
				// A '*' after the table name marks a join column not flagged indexed, as the grid
				// title explains; with noPrefix false the label also starts with ' to_'.
				String star = related.indexed ? "" : "*";
				links.add(makeLink(fkey.fkTableName,
						(noPrefix ? "" : fullPrefix) + table + star,
						fkey.fkTableName + resultsUrl + "select * from " +
						(currentDb == null || fkey.fkTableCat == null ||
						 currentDb.equals(fkey.fkTableCat) ? "" : fkey.fkTableCat + "..") +
						quoteIfSpaced(fkey.fkTableName) + " where " + fkey.fkColumnName + sep + literal));
			}
		}
		
		// One link is returned bare, without the showlinks wrapper.
		if (links.size() == 0) return value;
		if (links.size() == 1) return (String)links.get(0);

		StringBuffer buf = new StringBuffer();
		buf.append(" " + linkStart + value +
				"<span class=joiner style='display: none;'>" +
				"<div><table border=0 title='Star signifies join is not covered by an index'>");
		
		// Links fill a four-column grid column by column with pos = rows * j + i: for 6 links rows
		// is 2, row 0 shows links 0, 2, 4 and row 1 shows 1, 3, 5, and each row's fourth cell is
		// &nbsp;.
		int sz = links.size();
		int cols = 4;
		int rows = (sz + cols - 1) / cols;
		
		for (int i = 0; i < rows; i++) {
			buf.append("\n<tr>");
			for (int j = 0; j < cols; j++) {
				int pos = rows * j + i;
				buf.append("<td style='border: 0px';>" +
					(pos < sz ? (String)links.get(pos) : "&nbsp;"));
			}
		}
		
		buf.append("</table></div></span>" + linkEnd);
		
		return buf.toString();
	}
	
	/**
	 * Looks up the column on the chosen side of fkey through the connection and returns this
	 * column when the lookup yields null, so callers never get null from it.
	 */
	final Column findRelated(ForeignKey fkey, boolean pkSide) {
		Column related;
		if ((related = table.connection.findColumn(
				pkSide ? fkey.pkTableName : fkey.fkTableName, 
				pkSide ? fkey.pkColumnName : fkey.fkColumnName)) != null) {
			return related;
		} else {
			return this;
		}
	}
	
	/**
	 * E.g. ' tab="orders" col="cust_id" ftable="customers" fcol="id"' for a foreign-key column,
	 * plus ' pkey="1"' when primaryKey is set.
	 */
	public final String getUrlAttributes() {
		String attr = " tab=\"" + tableName + "\" col=\"" + columnName + "\"";
		if (foreignKey != null) {
			attr += " ftable=\"" + foreignKey.pkTableName + "\" fcol=\"" + foreignKey.pkColumnName + "\"";
		}
		if (primaryKey) {
			attr += " pkey=\"1\"";
		}
		return attr;
	}
	
	/**
	 * return a string for an insert/update statement
	 * assigning value for this column
	 */
	public final String getFormValue() {
		// The label "+fm.<column>.value+" closes and reopens a surrounding double-quoted script
		// string, so each generated where clause concatenates the form field's current value at
		// run time.
		return linkTable("\"+fm." + columnName + ".value+\"");
	}
	
	@Override
	public final String render() {
		// Builds one indented column-list line ending in a comma: translateType applied to
		// columnName, then getFullDefinition, so the line can hold HTML anchors.
		return
			"\n\t" + table.translateType(columnName) +
				" " + getFullDefinition() + ",";
	}
	
	static boolean onWindows;

	static {
		// Computed once at class load; true when the os.name property contains 'Windows'.
		onWindows = System.getProperty("os.name").indexOf("Windows") >= 0;
	}

	/**
	 * Of these flags, this class sets only quoteValue, in load.
	 */
	boolean primaryKey;
	/**
	 * True for LONGVARCHAR, VARCHAR, CHAR, DATE and TIMESTAMP, making buildLinks quote the value
	 * in where clauses.
	 */
	boolean quoteValue;
	boolean indexed;
	boolean referenced;
	long cardinality;
	long rowCount;
	int keyCount;
	int matchLength;

	/**
	 * Reads only the first row and returns null for an empty result or a caught, printed
	 * SQLException; table stays unset, so it must be assigned before calling methods that use it.
	 */
	public static Column readFirst(ResultSet rs) {
		try {
			if (rs.next()) {
				return new Column().load(rs);
			}
		}
		catch (SQLException error) {
			error.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each row is put into table.columnMap under its column name and linked back to table; if
	 * reading fails midway, the columns read so far are still returned.
	 */
	public static Column[] readAll(ResultSet rs, Table table) {
		Vector all = new Vector();
		
		try {
			while (rs.next()) {
				Column col = new Column().load(rs);
				table.columnMap.put(col.columnName, col);
				col.table = table;
				all.addElement(col);
			}
		}
		catch (SQLException error) {
			error.printStackTrace();
		}
		Column[] out = new Column[all.size()];
		return (Column[]) Pipe.toArray(all, out);
	}
	
	public Column(){}
	
	public Column(ResultSet rs) throws SQLException {
		load(rs);
	}
	
	/**
	 * Expects the column layout of a JDBC getColumns row, read by position; string columns pass
	 * through intern except remarks and columnDef, which are stored as returned.
	 */
	public final Column load(ResultSet rs) throws SQLException {
		tableCat = intern(rs.getString(1));
		tableSchem = intern(rs.getString(2));
		tableName = intern(rs.getString(3));
		columnName = intern(rs.getString(4));
      	dataType = rs.getInt(5);
      	typeName = intern(rs.getString(6));
      	columnSize = rs.getInt(7);
      	bufferLength = rs.getInt(8);
      	decimalDigits = rs.getInt(9);
      	numPrecRadix = rs.getInt(10);
      	nullable = rs.getInt(11);
      	remarks = rs.getString(12);
      	columnDef = rs.getString(13);
      	sqlDataType = rs.getInt(14);
      	sqlDatetimeSub = rs.getInt(15);
      	charOctetLength = rs.getInt(16);
      	ordinalPosition = rs.getInt(17);
      	isNullable = intern(rs.getString(18));
	    // This switch only sets quoteValue to true; other types do not clear it.
	    switch (dataType) {
	    	case Types.LONGVARCHAR:
	    	case Types.VARCHAR:
	    	case Types.CHAR:
	    	case Types.DATE:
	    	case Types.TIMESTAMP:
	    		quoteValue = true;
	    }
		return this;
	}
	
	/**
	 * Prints the 18 metadata fields on labelled lines; relation fields and flags are left out.
	 */
	public final void dump(PrintStream out) {
		out.println("tableCat:    " + tableCat);
		out.println("tableSchem:  " + tableSchem);
		out.println("tableName:   " + tableName);
		out.println("columnName:  " + columnName);
		out.println("dataType:    " + dataType);
		out.println("typeName:    " + typeName);
		out.println("columnSize:  " + columnSize);
		out.println("bufferLength: " + bufferLength);
		out.println("decimalDigits: " + decimalDigits);
		out.println("numPrecRadix: " + numPrecRadix);
		out.println("nullable:    " + nullable);
		out.println("remarks:     " + remarks);
		out.println("columnDef:   " + columnDef);
		out.println("sqlDataType: " + sqlDataType);
		out.println("sqlDatetimeSub: " + sqlDatetimeSub);
		out.println("charOctetLength: " + charOctetLength);
		out.println("ordinalPosition: " + ordinalPosition);
		out.println("isNullable:  " + isNullable);
	}
	
	public final String getTableCat() {
		return tableCat;
	}
	
	public final String getTableSchem() {
		return tableSchem;
	}
	
	public final String getTableName() {
		return tableName;
	}
	
	public final String getColumnName() {
		return columnName;
	}
	
	public final int getDataType() {
		return dataType;
	}
	
	public final String getTypeName() {
		return typeName;
	}
	
	public final int getColumnSize() {
		return columnSize;
	}
	
	public final int getBufferLength() {
		return bufferLength;
	}
	
	public final int getDecimalDigits() {
		return decimalDigits;
	}
	
	public final int getNumPrecRadix() {
		return numPrecRadix;
	}
	
	public final int getNullable() {
		return nullable;
	}
	
	public final String getRemarks() {
		return remarks;
	}
	
	public final String getColumnDef() {
		return columnDef;
	}
	
	public final int getSqlDataType() {
		return sqlDataType;
	}
	
	public final int getSqlDatetimeSub() {
		return sqlDatetimeSub;
	}
	
	public final int getCharOctetLength() {
		return charOctetLength;
	}
	
	public final int getOrdinalPosition() {
		return ordinalPosition;
	}
	
	public final String getIsNullable() {
		return isNullable;
	}
	
	/**
	 * Setters return this for chaining and change only their own field; setDataType does not
	 * update quoteValue, which only load derives.
	 */
	public final Column setTableCat(String tableCat) {
		this.tableCat = tableCat;
		return this;
	}
	
	public final Column setTableSchem(String tableSchem) {
		this.tableSchem = tableSchem;
		return this;
	}
	
	public final Column setTableName(String tableName) {
		this.tableName = tableName;
		return this;
	}
	
	public final Column setColumnName(String columnName) {
		this.columnName = columnName;
		return this;
	}
	
	public final Column setDataType(int dataType) {
		this.dataType = dataType;
		return this;
	}
	
	public final Column setTypeName(String typeName) {
		this.typeName = typeName;
		return this;
	}
	
	public final Column setColumnSize(int columnSize) {
		this.columnSize = columnSize;
		return this;
	}
	
	public final Column setBufferLength(int bufferLength) {
		this.bufferLength = bufferLength;
		return this;
	}
	
	public final Column setDecimalDigits(int decimalDigits) {
		this.decimalDigits = decimalDigits;
		return this;
	}
	
	public final Column setNumPrecRadix(int numPrecRadix) {
		this.numPrecRadix = numPrecRadix;
		return this;
	}
	
	public final Column setNullable(int nullable) {
		this.nullable = nullable;
		return this;
	}
	
	public final Column setRemarks(String remarks) {
		this.remarks = remarks;
		return this;
	}
	
	public final Column setColumnDef(String columnDef) {
		this.columnDef = columnDef;
		return this;
	}
	
	public final Column setSqlDataType(int sqlDataType) {
		this.sqlDataType = sqlDataType;
		return this;
	}
	
	public final Column setSqlDatetimeSub(int sqlDatetimeSub) {
		this.sqlDatetimeSub = sqlDatetimeSub;
		return this;
	}
	
	public final Column setCharOctetLength(int charOctetLength) {
		this.charOctetLength = charOctetLength;
		return this;
	}
	
	public final Column setOrdinalPosition(int ordinalPosition) {
		this.ordinalPosition = ordinalPosition;
		return this;
	}
	
	public final Column setIsNullable(String isNullable) {
		this.isNullable = isNullable;
		return this;
	}
	
}
