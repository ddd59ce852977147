/*
 * Collects facts about SQL statements through callbacks that each take a token and return the
 * token to use in its place. start opens a statement with fresh item, table and column-reference
 * lists; the item and table callbacks fill them; end or endsel packs them into a SelectList and
 * resets them, and endsel also keeps it for getStatements. With a catalog, the insert, del, tab
 * and update callbacks record where known tables are used. scopes maps a kind name to a
 * TableBuilder of defined columns.
 */
package com.dorrevex.parser;

import com.dorrevex.adaptor.Adaptor;
import com.dorrevex.jdbc.TableBuilder;

import java.util.Hashtable;
import java.util.Vector;

public final class StatementBuilder 
{
	Vector statements = new Vector ();
	Hashtable scopes = new Hashtable ();
	Hashtable symbols;
	String currentTable;
	Adaptor adaptor;
	Vector expressions;
	Vector tables;
	Vector columnRefs;
	/**
	 * exprCount counts the statement's top-level select items so far and becomes each column
	 * reference's itemIndex; nesting is the subquery depth kept by qin and qout.
	 */
	int exprCount;
	int nesting;

	/**
	 * Scope for '@' names in define: ARGS until decl switches it to VARS for the rest of this
	 * builder's life.
	 */
	String defineKind = "ARGS";
	boolean htmlMode;
	String sourceName;

	public StatementBuilder (Adaptor ad, String source)
	{
		this (ad, false);
		sourceName = source;
		// Only this constructor sets catalog, so table-usage records need it; htmlMode is false
		// here.
		catalog = ad.getDatabase(false);
	}

	public StatementBuilder (Adaptor ad, boolean html)
	{
		scopes.put ("ARGS", new TableBuilder ("[argument]"));
		scopes.put ("VARS", new TableBuilder ("[variable]"));

		adaptor = ad;
		htmlMode = html;

		// These Token statics are shared by every token, so each new builder resets the link
		// settings for all rendering.
		Token.linkTarget = "";
		Token.homeAnchor = "";
		Token.schemaUpper = ad.isSchemaSupported ();
	}

	public final SelectList[] getStatements ()
	{
		SelectList[] y = new SelectList[statements.size()];
		return (SelectList[])statements.toArray (y);
	}

	public final Token start (Token x)
	{
		expressions = new Vector ();
		tables = new Vector ();
		columnRefs = new Vector ();
		return x;
	}

	public final Token end (Token x)
	{
		// A missing token becomes a one-slot EOF composite so a SelectList can still be built.
		if (x == null)
			x = new CompositeToken (1, "EOF");

		SelectList s = new SelectList ((CompositeToken)x);
		exprCount = 0;
		s.columnRefs = (ResolvedColumnRef[]) columnRefs.toArray(new ResolvedColumnRef[columnRefs.size()]);
		columnRefs = new Vector();

		s.items = (SelectItem[]) expressions.toArray(new SelectItem [expressions.size()]);
		expressions = new Vector ();

		s.tables = (TableDeclaration[]) tables.toArray (new TableDeclaration[tables.size()]);
		tables = new Vector ();

		// Column resolution against the adaptor and scopes runs only in HTML mode.
		if (htmlMode)
			s.resolveColumns (adaptor, scopes);

		return s;
	}

	public final Token endsel (Token x)
	{
		SelectList m = (SelectList)end(x);
		statements.addElement (m);
		return m;
	}
	
	public final Token exec (Token x)
	{
		return new TableRef ((CompositeToken)x);
	}

	com.dorrevex.jdbc.TableMetaCache catalog;
	public final Token insert (Token x)
	{
		TableRef r = new TableRef ((CompositeToken)x);

		String tb = r.children[0].text;
		// Temporary (#) and qualified (.) names are skipped; the lookup lowercases the name.
		if (catalog != null && -1 == tb.indexOf('#') && -1 == tb.indexOf('.'))
		{
			com.dorrevex.jdbc.Table q = (com.dorrevex.jdbc.Table)catalog.getIgnoreCase(tb.toLowerCase());
			if (null != q)
			{
				q.addPrimaryPart (new SourceLocation(sourceName, r.children[0].lineNumber));
			}
			else
				System.out.println ("** Insert missing " + tb);
		}

		return r;
	}
	
	public final Token del (Token x)
	{
		TableRef r = new TableRef ((CompositeToken)x);

		// The table name is the first child of the fourth child; the method returns the original
		// token, not r.
		CompositeToken y = (CompositeToken) r.children[3];
		String tb = y.children[0].text;

		if (catalog != null && -1 == tb.indexOf('#') && -1 == tb.indexOf('.'))
		{
			com.dorrevex.jdbc.Table q = (com.dorrevex.jdbc.Table)catalog.getIgnoreCase(tb.toLowerCase());
			if (null != q)
			{
				q.addForeignPart(new SourceLocation(sourceName, y.children[0].lineNumber));
			}
			else
				System.out.println ("** Delete missing " + tb);
		}

		return x;
	}

	public final Token into (Token x)
	{
		return x;
	}

	public final Token from (Token x)
	{
		return x;
	}

	public final Token where (Token x)
	{
		return x;
	}

	public final Token group (Token x)
	{
		return x;
	}
	
	public final Token having (Token x)
	{
		return x;
	}

	public final Token order (Token x)
	{
		return x;
	}

	public final Token compute (Token x)
	{
		return x;
	}

	public final Token by (Token x)
	{
		return x;
	}
	
	public final Token list (Token x)
	{
		return x;
	}

	public final Token create (Token x)
	{
		// The new scope is keyed by the third child's text and stays current for define until
		// created.
		CompositeToken c = (CompositeToken)x;
		String kind = c.children[2].text;
		scopes.put (currentTable = kind, new TableBuilder (kind));
		return x;
	}

	public final Token created (Token x)
	{
		currentTable = null;
		return x;
	}
	
	public final Token qin (Token x)
	{
		nesting++;
		return x;
	}

	public final Token qout (Token x)
	{
		nesting--;
		return x;
	}

	private void addExpression (SelectItem ex)
	{
		// Items inside subqueries (nesting above 0) are neither stored nor counted.
		if (nesting == 0)
		{
			expressions.addElement(ex);
			exprCount++;
		}
	}
	
	public final Token name_expr (Token x)
	{
		CompositeToken c = (CompositeToken)x;
		SelectItem item = new SelectItem (c, c.children[2], c.children[0]);
		addExpression (item);
		// While update has set updateTable and updend has not cleared it, each first-child name
		// not starting with '@' adds an index link to that table.
		if (updateTable != null && c.children[0].text.charAt(0) != '@')
			updateTable.addIndex (new HrefLink (sourceName, c.children[0].lineNumber, c.children[0].text));
		return item;
	}

	public final Token expr_name (Token x)
	{
		CompositeToken c = (CompositeToken)x;
		SelectItem item = new SelectItem (c, c.children[0], c.children[2]);
		addExpression (item);
		return item;
	}

	public final Token exprname (Token x)
	{
		CompositeToken c = (CompositeToken)x;
		SelectItem item = new SelectItem (c, c.children[0], c.children[1]);
		addExpression (item);
		return item;
	}

	public final Token exprcol (Token x)
	{
		CompositeToken c;
		c = new CompositeToken (1, "exprcol");
		c.setChild (x, 0);
		SelectItem item = new SelectItem (c, x, x);
		addExpression (item);
		return item;
	}

	
	public final Token function (Token x)
	{
		return x;
	}

	HintedRef hoverRef;
	public final Token idx(Token x)
	{
		return hoverRef = new HintedRef ((CompositeToken)x);
	}

	public final Token ref (Token x)
	{
		// A name containing '*' becomes a star item; at depth 0 the exprCount rise from star's
		// addExpression is taken back here.
		if (x.text.indexOf('*') >= 0)
		{
			Token star = star (x);
			exprCount--;
			return star;
		}
		ResolvedColumnRef cx = new ResolvedColumnRef ((ColumnRef)x);
		// itemIndex is the number of select items completed before this reference.
		cx.itemIndex = exprCount;
		columnRefs.addElement (cx);
		return cx;
	}

	public final Token star (Token x)
	{
		Star cx = new Star(new ColumnRef(x));
		cx.itemIndex = exprCount;
		columnRefs.addElement (cx);

		CompositeToken c = new CompositeToken (1, "star");
		c.setChild (cx, 0);
		SelectItem item = new SelectItem (c, cx, cx);
		addExpression (item);
		return item;
	}

	public final Token decl (Token x)
	{
		defineKind = "VARS";
		return x;
	}

	public final Token define (Token x)
	{
		CompositeToken c = (CompositeToken)x;
		String defname = c.children[0].text;

		String kind = currentTable;
		// Names starting with '@' go to defineKind's scope, others to the table being created;
		// with neither, nothing is recorded.
		if (defname.charAt(0) == '@')
			kind = defineKind;

		if (kind != null)
		{
			// Outside temp-table scopes the name is wrapped as a SearchLinkNode.
			if (kind.charAt(0) != '#')
				c.children[0] = new SearchLinkNode (c.children[0]);
			
			// The column's definition text is the source of every child after the name.
			StringBuffer f = new StringBuffer ();
			for (int i = 1; i < c.children.length; i++)
				if (c.children[i] != null)
					f.append (c.children[i].toSource());
			((TableBuilder)scopes.get(kind)).putColumn (defname, f.toString());
			
		}
		return x;
	}

	public final Token tab (Token x)
	{
		TableDeclaration tdecl = new TableDeclaration ((CompositeToken)x);
		tdecl.depth = nesting;
		tables.addElement (tdecl);
		String tbl = tdecl.tableName.text;
		// The table name becomes the hint of the HintedRef from the latest idx call, and that ref
		// is then dropped.
		if (hoverRef != null)
			hoverRef.hint = tbl;
		hoverRef = null;

		if (catalog != null && -1 == tbl.indexOf('#'))
		{
			// A schema prefix is dropped before lookup, e.g. dbo.orders is looked up as orders.
			if (tbl.indexOf('.') >= 0)
				tbl = tbl.substring(tbl.lastIndexOf('.') + 1).trim();
			com.dorrevex.jdbc.Table q = (com.dorrevex.jdbc.Table)catalog.getIgnoreCase(tbl.toLowerCase());
			if (null != q)
				q.addOtherPart (new SourceLocation(sourceName, tdecl.tableName.lineNumber));
		}

		return tdecl;
	}
	

	com.dorrevex.jdbc.Table updateTable;
	public final Token update (Token x)
	{
		TableDeclaration tdecl = new TableDeclaration ((CompositeToken)x);
		tables.addElement (tdecl);
		String tbl = tdecl.tableName.text;
		
		if (catalog != null && -1 == tbl.indexOf('#') && -1 == tbl.indexOf('.'))
		{
			updateTable = (com.dorrevex.jdbc.Table)catalog.getIgnoreCase(tbl.toLowerCase());
		}
		
		return tdecl;
	}

	
	public final Token updend(Token x)
	{
		updateTable = null;
		return x;
	}

	

}
