/*
 * Turns SQL text into a tree of CompositeTokens by recursive descent. parse lexes the whole source
 * into an array first, then statement, body, query, select, clauses and expr consume it with peek
 * and next. At each recognized construct the composite is handed to StatementBuilder and what it
 * returns goes into the tree; start and end or endsel bracket each statement, and qin and qout
 * bracket each nested query. SyntaxError unwinds straight to parse, which records where it
 * stopped; result can then render the unparsed rest. Keyword type numbers are handed out by kw in
 * declaration order at class load.
 */
package com.dorrevex.parser;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.JGICore;

/**
 * Parser of the SQL the pages meet (Transact-SQL, and the MySQL forms MariaDB takes) over SqlLexer's
 * tokens. Every token is kept, in source order, in a tree of CompositeTokens, so rendering the root
 * gives the whole text back as HTML. StatementBuilder is called at each construct with the child
 * layout its methods read; what the parser does not know is kept as plain tokens up to the next
 * statement keyword.
 */
public final class CribWriter
{
	// upper-case keyword -> Integer token type
	public static Hashtable keywords = new Hashtable ();
	// token type -> name; characters are their own type
	public static String[] tokenNames = new String [0x10000];

	/**
	 * These numbers are fixed outside kw; kw steps over them, so no keyword takes them. SUBQUERY
	 * and COMPARE fall inside the keyword range, so the range tests below exclude them by name.
	 */
	static final int NAME = 257, STRING = 258, NUMBER = 259, LABEL = 260, BEGIN = 261,
		SUBQUERY = 270, COMPARE = 285, GO = 341, END = 343, CASE = 352;

	/**
	 * Must be declared above the kw fields: static initializers run in textual order, and later
	 * ones would otherwise start from 0.
	 */
	private static int nextType = 262;
	private static int kw (String word)
	{
		// From 262 the statement keywords run SELECT 262 through DECLARE 269; 270 is skipped, so
		// DROP gets 271.
		while (nextType == SUBQUERY || nextType == COMPARE || nextType == GO || nextType == END || nextType == CASE)
			nextType++;
		return define (word, nextType++);
	}

	private static int define (String word, int type)
	{
		keywords.put (word, Integer.valueOf (type));
		tokenNames[type] = word;
		return type;
	}

	/**
	 * Runs before the kw fields, so the fixed types are defined first.
	 */
	static
	{
		for (int c = 1; c < 128; c++)
			tokenNames[c] = "'" + (char) c + "'";
		tokenNames[0] = "EOF";
		tokenNames[NAME] = "NAME";
		tokenNames[STRING] = "STRING";
		tokenNames[NUMBER] = "NUMBER";
		tokenNames[LABEL] = "LABEL";
		tokenNames[SUBQUERY] = "SUBQUERY";
		tokenNames[COMPARE] = "COMPARE";
		define ("BEGIN", BEGIN);
		define ("GO", GO);
		define ("END", END);
		define ("CASE", CASE);
	}

	// statement keywords
	static final int SELECT = kw ("SELECT"), INSERT = kw ("INSERT"), UPDATE = kw ("UPDATE"),
		DELETE = kw ("DELETE"), EXEC = kw ("EXEC"), EXECUTE = kw ("EXECUTE"), CREATE = kw ("CREATE"),
		DECLARE = kw ("DECLARE"), DROP = kw ("DROP"), ALTER = kw ("ALTER"), TRUNCATE = kw ("TRUNCATE"),
		GRANT = kw ("GRANT"), REVOKE = kw ("REVOKE"), SET = kw ("SET"), IF = kw ("IF"), ELSE = kw ("ELSE"),
		WHILE = kw ("WHILE"), RETURN = kw ("RETURN"), PRINT = kw ("PRINT"), RAISERROR = kw ("RAISERROR"),
		USE = kw ("USE"), COMMIT = kw ("COMMIT"), ROLLBACK = kw ("ROLLBACK"), BREAK = kw ("BREAK"),
		CONTINUE = kw ("CONTINUE"), GOTO = kw ("GOTO"), WAITFOR = kw ("WAITFOR"),
		CHECKPOINT = kw ("CHECKPOINT"), DBCC = kw ("DBCC"), LAST_STATEMENT = nextType - 1;
	// clauses
	static final int FROM = kw ("FROM"), WHERE = kw ("WHERE"), GROUP = kw ("GROUP"), BY = kw ("BY"),
		HAVING = kw ("HAVING"), ORDER = kw ("ORDER"), COMPUTE = kw ("COMPUTE"), UNION = kw ("UNION"),
		INTO = kw ("INTO"), LIMIT = kw ("LIMIT"), FOR = kw ("FOR"), JOIN = kw ("JOIN"), INNER = kw ("INNER"),
		OUTER = kw ("OUTER"), CROSS = kw ("CROSS"), FULL = kw ("FULL"), NATURAL = kw ("NATURAL"),
		ON = kw ("ON"), USING = kw ("USING"), AS = kw ("AS"), WHEN = kw ("WHEN"), THEN = kw ("THEN"),
		VALUES = kw ("VALUES"), WITH = kw ("WITH");
	// operators
	static final int AND = kw ("AND"), OR = kw ("OR"), NOT = kw ("NOT"), IN = kw ("IN"), LIKE = kw ("LIKE"),
		IS = kw ("IS"), BETWEEN = kw ("BETWEEN"), ESCAPE = kw ("ESCAPE"), LAST_HARD = nextType - 1;
	// the rest may also stand as values or names
	static final int EXISTS = kw ("EXISTS"), ANY = kw ("ANY"), ALL = kw ("ALL"), SOME = kw ("SOME"),
		DISTINCT = kw ("DISTINCT"), LEFT = kw ("LEFT"), RIGHT = kw ("RIGHT"), NULL = kw ("NULL"),
		TOP = kw ("TOP"), ASC = kw ("ASC"), DESC = kw ("DESC"), TABLE = kw ("TABLE"), VIEW = kw ("VIEW"),
		PROC = kw ("PROC"), PROCEDURE = kw ("PROCEDURE"), FUNCTION = kw ("FUNCTION"),
		TRIGGER = kw ("TRIGGER"), INDEX = kw ("INDEX"), KEY = kw ("KEY"), PRIMARY = kw ("PRIMARY"),
		FOREIGN = kw ("FOREIGN"), UNIQUE = kw ("UNIQUE"), CONSTRAINT = kw ("CONSTRAINT"),
		REFERENCES = kw ("REFERENCES"), CHECK = kw ("CHECK"), DEFAULT = kw ("DEFAULT"),
		CURSOR = kw ("CURSOR"), HOLDLOCK = kw ("HOLDLOCK"), NOHOLDLOCK = kw ("NOHOLDLOCK"),
		LAST_KEYWORD = nextType - 1;

	// stop conditions of plain token runs
	private static final int IN_PARENS = 1, COMMA = 2, AS_STOP = 4, UNION_STOP = 8, LINES = 16;

	/**
	 * After parse, the line of the end token on success or of the token where parsing stopped.
	 */
	public int lineNumber;
	public Token lastToken;

	StatementBuilder builder;
	String source;
	/**
	 * The whole stream, ending with the type 0 token; peekAt clamps to it and next refuses to pass
	 * it.
	 */
	Token[] toks;
	int pos;
	CompositeToken root;
	/**
	 * Set by body and read by statement to choose endsel or end.
	 */
	boolean topSelect;

	private static final class SyntaxError extends RuntimeException
	{
		SyntaxError ()
		{
			// No message, no cause and no stack trace, so throwing it to unwind a failed parse is
			// cheap.
			super (null, null, false, false);
		}
	}

	public CribWriter (StatementBuilder builder)
	{
		this.builder = builder;
	}

	public static String escapeHtml (String s)
	{
		return JGICore.escapeHTML (s);
	}

	/**
	 * The root of the parsed source, or null on a syntax error; lineNumber and lastToken then
	 * tell where.
	 */
	public final Token parse (String sql)
	{
		source = sql;
		root = null;
		Vector all = new Vector ();
		SqlLexer lexer = new SqlLexer (sql);
		Token t;
		// The loop also stores the final type 0 token, which keeps peek in bounds.
		do
			all.addElement (t = lexer.next ());
		while (t.type != 0);
		toks = (Token[]) all.toArray (new Token [all.size ()]);
		pos = 0;
		try
		{
			Vector v = new Vector ();
			while (peek ().type != 0)
				v.addElement (peek ().type == ';' ? next () : statement ());
			// The end token is kept too, so the text before it stays in the tree.
			v.addElement (lastToken = peek ());
			lineNumber = lineOf (lastToken);
			return root = composite ("sql", v);
		}
		catch (SyntaxError e)
		{
			lastToken = peek ();
			lineNumber = lineOf (lastToken);
			return null;
		}
	}

	public final String render ()
	{
		// render and result call each other only across the root test, so neither loops.
		if (root == null)
			return result ();
		StringBuffer sb = new StringBuffer ();
		root.render (sb);
		return sb.toString ();
	}

	/**
	 * The rendered HTML; after a failure the rest of the source from the failing token, with line
	 * anchors.
	 */
	public final String result ()
	{
		if (root != null)
			return render ();
		SqlLexer lexer = new SqlLexer (source);
		// Advances the fresh lexer up to the failing token's offset, so remainingHtml starts
		// there.
		for (Token t; (t = lexer.next ()).type != 0 && t.offset < lastToken.offset; )
			;
		return lexer.remainingHtml ();
	}

	// line of a token's text in the whole source, counted from 1
	private int lineOf (Token t)
	{
		int end = t.prefix == null ? source.length () : t.offset + t.prefix.length ();
		int n = 1;
		for (int i = source.indexOf ('\n'); i >= 0 && i < end; i = source.indexOf ('\n', i + 1))
			n++;
		return n;
	}

	// ---- token stream

	private Token peek ()
	{
		return toks[pos];
	}

	private Token peekAt (int i)
	{
		return toks[Math.min (pos + i, toks.length - 1)];
	}

	private Token next ()
	{
		Token t = toks[pos];
		// Every construct that runs out of input fails here, without checking for the end itself.
		if (t.type == 0)
			throw new SyntaxError ();
		pos++;
		return t;
	}

	private Token expect (int type)
	{
		if (peek ().type != type)
			throw new SyntaxError ();
		return next ();
	}

	private static CompositeToken composite (String label, Vector v)
	{
		CompositeToken c = new CompositeToken (v.size (), label);
		for (int i = 0; i < v.size (); i++)
			c.setChild ((Token) v.elementAt (i), i);
		return c;
	}

	private static CompositeToken composite (String label, Token... parts)
	{
		CompositeToken c = new CompositeToken (parts.length, label);
		for (int i = 0; i < parts.length; i++)
			c.setChild (parts[i], i);
		return c;
	}

	// null, the one token, or a composite of them
	private static Token single (String label, Vector v)
	{
		// A single part is returned bare, with no wrapper node.
		return v.size () == 0 ? null : v.size () == 1 ? (Token) v.elementAt (0) : composite (label, v);
	}

	private static Vector list (Token... parts)
	{
		Vector v = new Vector ();
		for (int i = 0; i < parts.length; i++)
			v.addElement (parts[i]);
		return v;
	}

	// ---- token classes

	private static boolean isKeyword (int k)
	{
		return k >= BEGIN && k <= LAST_KEYWORD && k != SUBQUERY && k != COMPARE;
	}

	private static boolean isStatement (Token t)
	{
		int k = t.type;
		// BEGIN lies inside the range; GO, END and LABEL are added, so a label or END also ends a
		// plain run.
		return k >= BEGIN && k <= LAST_STATEMENT && k != SUBQUERY && k != COMPARE || k == GO || k == END || k == LABEL;
	}

	// keywords that can never stand as a value
	private static boolean isHard (int k)
	{
		// Keywords from EXISTS on are left out and may act as names or values.
		return k == GO || k == END || k == BEGIN || k > BEGIN && k <= LAST_HARD && k != SUBQUERY && k != COMPARE;
	}

	private static boolean isBinary (int k)
	{
		// NOT is an operator here, so "a not like b" collects NOT and LIKE as one run in expr.
		return k == '+' || k == '-' || k == '*' || k == '/' || k == '%' || k == '&' || k == '|' || k == '^'
			|| k == '=' || k == '!' || k == COMPARE
			|| k == AND || k == OR || k == NOT || k == IN || k == LIKE || k == IS || k == BETWEEN || k == ESCAPE;
	}

	private boolean startsOperand (Token t)
	{
		int k = t.type;
		// Soft keywords start operands, and IF and INSERT do so only before "(", as in the MySQL
		// functions IF(...) and INSERT(...).
		return k == NAME || k == STRING || k == NUMBER || k == LABEL || k == '(' || k == '-' || k == '+' || k == '~'
			|| k == '*' || k == '?' || k == '`' || k == NOT || k == CASE
			|| isKeyword (k) && !isHard (k) || (k == IF || k == INSERT) && peekAt (1).type == '(';
	}

	private boolean stops (Token t)
	{
		return t.type == 0 || t.type == ';' || t.type == ')';
	}

	// a "(" that opens a query, however many "(" deep
	private boolean isSubquery ()
	{
		int i = 0;
		while (peekAt (i).type == '(')
			i++;
		// "((select" counts two parentheses and then finds SELECT, so it is true; "(a" is false.
		return i > 0 && peekAt (i).type == SELECT;
	}

	// ---- statements

	// S = [label or null, body, ";" or null], handed to endsel for a select, else end
	private Token statement ()
	{
		Token first = peek ();
		// A ")" here has no opener, so it cannot start a statement.
		if (first.type == ')')
			throw new SyntaxError ();
		// The builder hears of the statement before any token is consumed.
		builder.start (first);
		Token lead = null;
		// A label standing alone before ";", ")" or the end is not split off; body takes it as a
		// plain statement instead.
		if (first.type == LABEL && !stops (peekAt (1)))
			lead = next ();
		Token body = body ();
		Token end = peek ().type == ';' ? next () : null;
		CompositeToken s = composite ("statement", lead, body, end);
		return topSelect ? builder.endsel (s) : builder.end (s);
	}

	private Token body ()
	{
		int k = peek ().type;
		// Reset on every statement, so a previous select does not leak into the next one.
		topSelect = false;
		if (k == SELECT || k == '(')
		{
			Vector v = list (query ());
			// Tokens after a top-level query stay in the same node.
			plain (v, 0);
			topSelect = true;
			return single ("query", v);
		}
		if (k == INSERT)
			return insert ();
		if (k == UPDATE)
			return update ();
		if (k == DELETE)
			return delete ();
		if (k == EXEC || k == EXECUTE)
			return exec ();
		if (k == CREATE)
			return create ();
		if (k == DECLARE)
			return declare ();
		Vector v = list (next ());
		if (k == IF || k == WHILE)
		{
			// Only the condition is parsed here; the controlled statement follows as the next
			// statement.
			if (startsOperand (peek ()))
				v.addElement (expr ());
		}
		else if (k == GO)
		{
			// the rest of the go line: a count or a server name
			while (peek ().type != 0 && peek ().prefix.indexOf ('\n') < 0)
				v.addElement (next ());
		}
		else
			plain (v, k == GRANT || k == REVOKE ? LINES : 0);
		return composite ("statement", v);
	}

	/**
	 * Plain tokens, parentheses balanced, up to the next statement keyword, ";" or an unmatched ")";
	 * inside parentheses only ")" ends the run.
	 */
	private void plain (Vector v, int flags)
	{
		for (;;)
		{
			Token t = peek ();
			int k = t.type;
			// Inside parentheses, ";" and statement keywords no longer end the run; only ")" and
			// the end do, plus whatever the flags add.
			if (k == 0 || k == ')'
				|| (flags & COMMA) != 0 && k == ','
				|| (flags & AS_STOP) != 0 && k == AS
				|| (flags & UNION_STOP) != 0 && k == UNION
				|| (flags & IN_PARENS) == 0 && (k == ';'
					|| isStatement (t) && ((flags & LINES) == 0 || t.prefix.indexOf ('\n') >= 0)))
				return;
			if (k == '(')
				v.addElement (isSubquery () ? subquery () : plainParens ());
			else if (k == CASE)
				v.addElement (caseExpr ());
			else
				v.addElement (next ());
		}
	}

	private Token plainParens ()
	{
		Vector v = list (expect ('('));
		plain (v, IN_PARENS);
		v.addElement (expect (')'));
		return composite ("parens", v);
	}

	// ---- queries

	// term (UNION [ALL] term)*; the terms after the first go through qin/qout, so only the first
	// one's items are the statement's
	private Token query ()
	{
		Vector v = list (term ());
		while (peek ().type == UNION)
		{
			v.addElement (next ());
			if (peek ().type == ALL)
				v.addElement (next ());
			// qin is told the first token of the next term, and qout wraps the parsed term.
			builder.qin (peek ());
			v.addElement (builder.qout (term ()));
		}
		return single ("union", v);
	}

	private Token term ()
	{
		if (peek ().type != '(')
		{
			if (peek ().type != SELECT)
				throw new SyntaxError ();
			return select ();
		}
		// A parenthesized term gets the SUBQUERY type without qin and qout, so a leading "(select
		// ...)" still counts as the statement's own query.
		Token open = next ();
		Token q = query ();
		CompositeToken c = composite ("query", open, q, expect (')'));
		c.type = SUBQUERY;
		return c;
	}

	// "(" query ")" inside another statement, typed SUBQUERY
	private Token subquery ()
	{
		Token open = next ();
		builder.qin (open);
		Token q = query ();
		CompositeToken c = composite ("subquery", open, q, expect (')'));
		c.type = SUBQUERY;
		return builder.qout (c);
	}

	private Token select ()
	{
		Vector v = list (next ());
		if (peek ().type == ALL || peek ().type == DISTINCT)
			v.addElement (next ());
		if (peek ().type == TOP)
			v.addElement (composite ("top", next (), operand ()));
		Vector items = list (item ());
		while (peek ().type == ',')
		{
			items.addElement (next ());
			items.addElement (item ());
		}
		// The builder sees the whole list, commas included.
		v.addElement (builder.list (composite ("list", items)));
		clauses (v);
		return composite ("select", v);
	}

	private Token item ()
	{
		Token t = peek ();
		// Both "*" and names such as "t.*" go to star.
		if (t.type == '*' || t.type == NAME && t.text.indexOf ('*') >= 0)
			return builder.star (next ());
		// The Transact-SQL "alias = expr" form, recognized when a name or string is directly
		// followed by "=".
		if ((t.type == NAME || t.type == STRING) && peekAt (1).type == '=')
		{
			Token name = next (), eq = next ();
			return builder.name_expr (composite ("name_expr", name, eq, expr ()));
		}
		Token e = expr ();
		if (peek ().type == AS)
		{
			Token as = next ();
			return builder.expr_name (composite ("expr_name", e, as, alias (true)));
		}
		Token a = alias (false);
		// With no alias at all, the bare expression goes to exprcol.
		return a != null ? builder.exprname (composite ("exprname", e, a)) : builder.exprcol (e);
	}

	private Token alias (boolean required)
	{
		Token t = peek ();
		if (t.type == NAME && t.text.indexOf ('*') < 0 || t.type == STRING)
			return next ();
		if (t.type == '`')
			return backquoted ();
		// A soft keyword is accepted only after AS; without AS, "select a from t" never takes FROM
		// as an alias.
		if (required && isKeyword (t.type) && !isHard (t.type))
			return next ();
		if (required)
			throw new SyntaxError ();
		return null;
	}

	// `name` as MySQL quotes it: the tokens up to the closing backquote
	private Token backquoted ()
	{
		Vector v = list (next ());
		// An unclosed backquote fails when next meets the end.
		while (peek ().type != '`')
			v.addElement (next ());
		v.addElement (next ());
		return composite ("name", v);
	}

	// into, from, where, group by, having, order by, compute, limit, for; then plain tokens
	private void clauses (Vector v)
	{
		for (;;)
		{
			int k = peek ().type;
			int k1 = peekAt (1).type;
			if (k == INTO)
			{
				Vector into = list (next ());
				// The token after INTO is taken whatever it is, then names, strings and commas
				// follow, as in "into @a, @b".
				do
					into.addElement (next ());
				while (peek ().type == NAME || peek ().type == STRING || peek ().type == ',');
				v.addElement (builder.into (composite ("into", into)));
			}
			else if (k == FROM)
			{
				Vector from = list (next ());
				tables (from);
				v.addElement (builder.from (composite ("from", from)));
			}
			else if (k == WHERE)
				v.addElement (builder.where (composite ("where", next (), expr ())));
			else if (k == GROUP && k1 == BY)
				v.addElement (builder.group (composite ("group", next (), next (), exprList (false))));
			else if (k == HAVING)
				v.addElement (builder.having (composite ("having", next (), expr ())));
			else if (k == ORDER && k1 == BY)
				v.addElement (builder.order (composite ("order", next (), next (), exprList (true))));
			else if (k == COMPUTE)
			{
				Vector c = list (next (), exprList (false));
				if (peek ().type == BY)
					c.addElement (builder.by (composite ("by", next (), exprList (false))));
				v.addElement (builder.compute (composite ("compute", c)));
			}
			else if (k == LIMIT || k == FOR)
			{
				// limit n [, m], for browse, for update [of ...], for read only
				Vector p = list (next (), next ());
				plain (p, UNION_STOP);
				v.addElement (composite ("option", p));
			}
			else
				break;
		}
		// Whatever no clause matched is kept, up to UNION or the next statement.
		plain (v, UNION_STOP);
	}

	private Token exprList (boolean ordering)
	{
		Vector v = new Vector ();
		for (;;)
		{
			v.addElement (expr ());
			// ASC and DESC are accepted only for ORDER BY.
			if (ordering && (peek ().type == ASC || peek ().type == DESC))
				v.addElement (next ());
			if (peek ().type != ',')
				return single ("list", v);
			v.addElement (next ());
		}
	}

	// table (, table | [natural|inner|cross|left|right|full] [outer] join table [on expr | using (..)])*
	private void tables (Vector v)
	{
		v.addElement (table ());
		for (;;)
		{
			int k = peek ().type;
			if (k == ',')
			{
				v.addElement (next ());
				v.addElement (table ());
			}
			else if (k == JOIN || k == INNER || k == OUTER || k == CROSS || k == FULL || k == NATURAL
				|| k == LEFT || k == RIGHT)
			{
				// Every token before JOIN is kept, so "left outer join" gives LEFT, OUTER, JOIN.
				while (peek ().type != JOIN)
					v.addElement (next ());
				v.addElement (next ());
				v.addElement (table ());
				// The join condition is optional; "cross join t" takes neither.
				if (peek ().type == ON)
					v.addElement (composite ("on", next (), expr ()));
				else if (peek ().type == USING)
					v.addElement (composite ("using", next (), plainParens ()));
			}
			else
				return;
		}
	}

	private Token table ()
	{
		Token t = peek ();
		if (t.type == '(')
		{
			if (isSubquery ())
			{
				// derived table: [subquery, AS, alias]
				Token q = subquery ();
				Token as = peek ().type == AS ? next () : null;
				// The alias is required only after AS.
				return composite ("derived", q, as, alias (as != null));
			}
			// A parenthesized group of tables and joins, parsed recursively.
			Vector v = list (next ());
			tables (v);
			v.addElement (expect (')'));
			return composite ("tables", v);
		}
		if (t.type != NAME && t.type != '`')
			throw new SyntaxError ();
		// The composite holds name, hints or AS, alias and hints, in that order.
		return builder.tab (tableParts ("tab"));
	}

	// [name, hint or AS, alias, hint]
	private CompositeToken tableParts (String label)
	{
		Token name = peek ().type == '`' ? backquoted () : next ();
		Vector pre = new Vector ();
		hints (pre);
		if (peek ().type == AS)
			pre.addElement (next ());
		// The alias is required only when the hints just before it end in AS, as in "t (nolock) as
		// x".
		Token alias = alias (pre.size () > 0 && ((Token) pre.lastElement ()).type == AS);
		Vector post = new Vector ();
		hints (post);
		return composite (label, name, single ("hints", pre), alias, single ("hints", post));
	}

	// (index ix ...), (nolock), with (...), holdlock
	private void hints (Vector v)
	{
		for (;;)
		{
			int k = peek ().type;
			// "(index ix ...)" goes to the builder as an index hint; other parentheses that are
			// not queries stay plain, as in "(nolock)".
			if (k == '(' && peekAt (1).type == INDEX && peekAt (2).type == NAME)
			{
				// [(, INDEX, index name, ..., )]
				Vector h = list (next (), next (), next ());
				plain (h, IN_PARENS);
				h.addElement (expect (')'));
				v.addElement (builder.idx (composite ("idx", h)));
			}
			else if (k == '(' && !isSubquery ())
				v.addElement (plainParens ());
			else if (k == WITH && peekAt (1).type == '(')
				v.addElement (composite ("with", next (), plainParens ()));
			else if (k == HOLDLOCK || k == NOHOLDLOCK)
				v.addElement (next ());
			else
				return;
		}
	}

	// ---- expressions

	// operand (operator+ operand)*
	private Token expr ()
	{
		Vector v = list (operand ());
		while (isBinary (peek ().type))
		{
			// Runs of operators are taken together: in "a = -1", "=" and "-" are both binary, so 1
			// becomes the operand.
			do
				v.addElement (next ());
			while (isBinary (peek ().type));
			v.addElement (operand ());
		}
		return single ("expr", v);
	}

	private Token operand ()
	{
		Token t = peek ();
		int k = t.type;
		// Prefixes recurse, so "not not x" nests; DISTINCT covers forms such as count(distinct x).
		if (k == '-' || k == '+' || k == '~' || k == NOT || k == EXISTS || k == ANY || k == ALL || k == SOME
			|| k == DISTINCT)
			return composite ("unary", next (), operand ());
		if (k == '(')
			return isSubquery () ? subquery () : args (composite ("parens", next ()));
		if (k == CASE)
			return caseExpr ();
		if (k == '`')
			return backquoted ();
		if (k == NAME)
		{
			next ();
			if (peek ().type == '(')
				return function (t);
			// t.* outside a select list stays as it is
			return t.text.indexOf ('*') >= 0 ? t : builder.ref (t);
		}
		if (!startsOperand (t))
			throw new SyntaxError ();
		next ();
		// A keyword before "(" is a call, as in left(s, 2).
		return isKeyword (k) && peek ().type == '(' ? function (t) : t;
	}

	private Token function (Token name)
	{
		// The function composite starts with the name and the "(" token.
		return builder.function (args (composite ("function", name, next ())));
	}

	/**
	 * The arguments after an opening "(" up to its ")": expressions, and between them commas or
	 * words such as AS, FROM or ORDER BY.
	 */
	private Token args (CompositeToken head)
	{
		Vector v = new Vector ();
		for (int i = 0; i < head.children.length; i++)
			v.addElement (head.children[i]);
		while (peek ().type != ')')
			v.addElement (startsOperand (peek ()) ? expr () : next ());
		v.addElement (next ());
		return composite (head.label, v);
	}

	// case [expr] (when expr then expr)* [else expr] end
	private Token caseExpr ()
	{
		Vector v = list (next ());
		// A simple CASE has an input expression before its first WHEN.
		if (peek ().type != WHEN)
			v.addElement (expr ());
		while (peek ().type == WHEN)
		{
			v.addElement (next ());
			v.addElement (expr ());
			v.addElement (expect (THEN));
			v.addElement (expr ());
		}
		if (peek ().type == ELSE)
		{
			v.addElement (next ());
			v.addElement (expr ());
		}
		// A CASE without END fails the parse.
		v.addElement (expect (END));
		return composite ("case", v);
	}

	// ---- other statements

	// [INSERT, INTO, insert([table, (columns)]), values (...) | query | exec, ...]
	private Token insert ()
	{
		Vector v = list (next ());
		if (peek ().type == INTO)
			v.addElement (next ());
		// Only a plain NAME target is recognized; anything else is kept as plain tokens.
		if (peek ().type == NAME)
		{
			Token name = next ();
			// "insert t (select ...)" is a query, not a column list.
			Token cols = peek ().type == '(' && !isSubquery () ? plainParens () : null;
			v.addElement (builder.insert (composite ("insert", name, cols)));
			int k = peek ().type;
			if (k == VALUES)
			{
				v.addElement (next ());
				v.addElement (args (composite ("values", expect ('('))));
				// Further rows, as in "values (1), (2)".
				while (peek ().type == ',' && peekAt (1).type == '(')
				{
					v.addElement (next ());
					v.addElement (args (composite ("values", next ())));
				}
			}
			else if (k == SELECT || isSubquery ())
				v.addElement (query ());
			else if (k == EXEC || k == EXECUTE)
				v.addElement (exec ());
		}
		plain (v, 0);
		return composite ("insert", v);
	}

	// updend([UPDATE, update([table, hint or AS, alias, hint]), SET, name_expr, ",", ..., clauses])
	private Token update ()
	{
		Vector v = list (next ());
		// A target that is neither a name nor backquoted is kept as plain tokens.
		if (peek ().type != NAME && peek ().type != '`')
		{
			plain (v, 0);
			return composite ("update", v);
		}
		v.addElement (builder.update (tableParts ("update")));
		// joins of MySQL's multi-table update
		while (peek ().type != SET && !stops (peek ()) && !isStatement (peek ()))
			v.addElement (peek ().type == '(' ? plainParens () : next ());
		if (peek ().type == SET)
		{
			v.addElement (next ());
			for (;;)
			{
				// A "column = expr" pair goes to name_expr; any other form is taken as a bare
				// expression.
				if (peek ().type == NAME && peekAt (1).type == '=')
				{
					Token name = next (), eq = next ();
					v.addElement (builder.name_expr (composite ("name_expr", name, eq, expr ())));
				}
				else
					v.addElement (expr ());
				if (peek ().type != ',')
					break;
				v.addElement (next ());
			}
		}
		// FROM, WHERE and the other clauses may follow the assignments.
		clauses (v);
		return builder.updend (composite ("update", v));
	}

	// del([DELETE, top, FROM, [table, hint or AS, alias, hint], clauses])
	private Token delete ()
	{
		Token del = next ();
		Token top = peek ().type == TOP ? composite ("top", next (), operand ()) : null;
		Token from = peek ().type == FROM ? next () : null;
		// Without a name target after the optional TOP and FROM, the rest is kept as plain tokens.
		if (peek ().type != NAME && peek ().type != '`')
		{
			Vector v = list (del);
			if (top != null) v.addElement (top);
			if (from != null) v.addElement (from);
			plain (v, 0);
			return composite ("delete", v);
		}
		Token target = tableParts ("table");
		Vector rest = new Vector ();
		// A Transact-SQL "delete t from t join ..." reaches its FROM here, through clauses.
		clauses (rest);
		return builder.del (composite ("delete", del, top, from, target, single ("clauses", rest)));
	}

	// [EXEC, @status, =, exec([procedure, arguments...])]
	private Token exec ()
	{
		Vector v = list (next ());
		// The status form "exec @rc = proc" needs a NAME starting with "@" followed by "=".
		if (peek ().type == NAME && peek ().text.charAt (0) == '@' && peekAt (1).type == '=')
		{
			v.addElement (next ());
			v.addElement (next ());
		}
		if (peek ().type == NAME)
		{
			Vector e = list (next ());
			// The procedure name and its arguments, up to the next statement, form the builder's
			// exec node.
			plain (e, 0);
			v.addElement (builder.exec (composite ("exec", e)));
		}
		else
			plain (v, 0);
		return composite ("exec", v);
	}

	private Token create ()
	{
		Token create = next ();
		// [or replace, temporary, definer = ...] TABLE|VIEW|PROC|PROCEDURE|FUNCTION [if not exists]
		int j = 0;
		// Scans at most 16 tokens for the object kind, stopping at ";", ")", the end, "(" or a
		// later statement keyword. "create or replace view v" stops at j = 2 on VIEW; "create
		// index ix on t (c)" stops on "(" and is kept as plain tokens.
		for (int k; j < 16 && !stops (peekAt (j)) && (k = peekAt (j).type) != '(' && k != TABLE && k != VIEW
				&& k != PROC && k != PROCEDURE && k != FUNCTION && !(j > 0 && isStatement (peekAt (j))); j++)
			;
		int kind = peekAt (j).type;
		if (kind != TABLE && kind != VIEW && kind != PROC && kind != PROCEDURE && kind != FUNCTION)
		{
			Vector v = list (create);
			plain (v, 0);
			return composite ("create", v);
		}
		Vector kv = new Vector ();
		// Consumes every token through the kind keyword.
		for (int i = 0; i <= j; i++)
			kv.addElement (next ());
		if (peek ().type == IF && peekAt (1).type == NOT && peekAt (2).type == EXISTS)
			for (int i = 0; i < 3; i++)
				kv.addElement (next ());
		Token kindPart = single ("kind", kv);
		// The object name must be a NAME or backquoted.
		Token name = peek ().type == '`' ? backquoted () : expect (NAME);
		if (kind == TABLE)
			return createTable (create, kindPart, name);
		Vector v = list (create, kindPart, name);
		if (kind == VIEW)
		{
			// A view's options run up to AS, then its query is parsed.
			plain (v, AS_STOP);
			if (peek ().type == AS)
			{
				v.addElement (next ());
				if (peek ().type == SELECT || isSubquery ())
					v.addElement (query ());
			}
		}
		else
		{
			// parameters: define([@name, type, = default, output])
			boolean paren = peek ().type == '(';
			if (paren)
				v.addElement (next ());
			while (!stops (peek ()) && peek ().type != AS && peek ().type != WITH && !isStatement (peek ()))
			{
				Vector d = list (next ());
				// Each parameter runs to a comma or AS; inside parentheses, only ")" also ends it.
				plain (d, COMMA | AS_STOP | (paren ? IN_PARENS : 0));
				CompositeToken c = composite ("define", d);
				// Only definitions that start with a NAME go to the builder.
				v.addElement (c.children[0].type == NAME ? builder.define (c) : c);
				if (peek ().type != ',')
					break;
				v.addElement (next ());
			}
			if (paren)
				v.addElement (expect (')'));
			// Options such as "with recompile" are kept, up to AS.
			plain (v, AS_STOP);
			if (peek ().type == AS)
				v.addElement (next ());
		}
		// The body stops at its first statement keyword, so its statements parse as separate
		// top-level statements.
		plain (v, 0);
		return composite ("create", v);
	}

	// created([create([CREATE, TABLE, name]), (, define([column, type ...]), ",", ..., ), ...])
	private Token createTable (Token create, Token kindPart, Token name)
	{
		Vector v = list (builder.create (composite ("create", create, kindPart, name)));
		if (peek ().type == '(')
		{
			v.addElement (next ());
			// Column and constraint definitions are split at commas; one starting with a keyword
			// such as PRIMARY is kept without builder.define.
			while (peek ().type != ')')
			{
				Token first = next ();
				Vector d = list (first);
				plain (d, COMMA | IN_PARENS);
				CompositeToken c = composite ("define", d);
				v.addElement (first.type == NAME ? builder.define (c) : c);
				if (peek ().type != ',')
					break;
				v.addElement (next ());
			}
			v.addElement (expect (')'));
		}
		// Table options after ")" are kept plain.
		plain (v, 0);
		return builder.created (composite ("table", v));
	}

	// [decl(DECLARE), define([@name, type ...]), ",", ...]; a cursor's query is nested
	private Token declare ()
	{
		Vector v = list (builder.decl (next ()));
		while (!stops (peek ()) && !isStatement (peek ()))
		{
			Token first = next ();
			Vector d = list (first);
			plain (d, COMMA);
			// In "declare c cursor for select ...", the plain run stops at SELECT just after FOR,
			// so the query is parsed through qin and qout.
			if (peek ().type == SELECT && ((Token) d.lastElement ()).type == FOR)
			{
				builder.qin (peek ());
				d.addElement (builder.qout (query ()));
				plain (d, COMMA);
			}
			CompositeToken c = composite ("define", d);
			// Only definitions starting with a NAME go to the builder.
			v.addElement (first.type == NAME ? builder.define (c) : c);
			if (peek ().type != ',')
				break;
			v.addElement (next ());
		}
		return composite ("declare", v);
	}
}
