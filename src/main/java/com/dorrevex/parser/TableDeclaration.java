/*
 * A table reference whose name is the first child and alias the third, or the name when absent.
 */
package com.dorrevex.parser;

public final class TableDeclaration extends TableRef
{
	public Token tableName, alias;
	public com.dorrevex.jdbc.Table table;

	int depth;  // Nesting depth
	
	public TableDeclaration (CompositeToken x)
	{
		super (x);
		tableName = children[0];
		alias = children[2] ==  null ? tableName : children[2];
	}
}
