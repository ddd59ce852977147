/*
 * Treats a database view as a Table whose script is its source text followed by 'go' and its
 * privileges, and which has no keys.
 */
package com.dorrevex.jdbc;

import com.dorrevex.adaptor.Adaptor;

import java.sql.DatabaseMetaData;

public final class View extends Table {
	
	@Override
	public final String render() {
		Adaptor rdbms = connection.adaptor;
		// Without schemas (MySQL) the database is the catalog.
		String def = rdbms.getSourceText(schema.equals("") ? catalog : schema, name);
		def += "\ngo\n\n";
		def += privilegeScript();
		return def;
	}
	
	@Override
	public final String objectType() { return "view"; }
	
	@Override
	final void loadKeys(DatabaseMetaData meta) {
		primaryKeys = new PrimaryKey[0];
		// Views get zero keys; both foreign-key fields share one empty array.
		exportedKeys = importedKeys = new ForeignKey[0];
	}
}
