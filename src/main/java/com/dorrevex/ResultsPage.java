/*
 * Serves the results frame for a SQL request and the side pages reached through the _format
 * parameter: history, object search, store, diff and special XML. results_page first checks that
 * the SQL may run, then writes the page head, splits the SQL into batches on "go" or "!" line
 * endings and runs each one through the adaptor, rendering result sets as an HTML table, xml,
 * xtab, ytab, csv, tsv, excel, cols, insert statements, an optimiser trace or isql pipe output. A
 * trace callback collects plan, I/O and timing warnings into per-procedure maps and prints them
 * beside the procedure source. Static fields (lastHist, savednum, Column.linkId, Token.linkTarget
 * and Token.homeAnchor) are shared by every page, while storedResults lets diff_page compare
 * against whatever store_page kept earlier on the same object.
 */
package com.dorrevex;

import bmsi.util.Diff;
import bmsi.util.DiffPrint;

import com.dorrevex.adaptor.Adaptor;
import com.dorrevex.adaptor.ConnectedAdaptor;
import com.dorrevex.adaptor.ResultColumn;
import com.dorrevex.jdbc.Column;
import com.dorrevex.jdbc.Table;
import com.dorrevex.parser.CompositeToken;
import com.dorrevex.parser.CribWriter;
import com.dorrevex.parser.SelectItem;
import com.dorrevex.parser.SelectList;
import com.dorrevex.parser.StatementBuilder;
import com.dorrevex.parser.Token;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.JGICore;
import javax.servlet.util.Unchecked;

import net.sourceforge.jtds.jdbc.JtdsWarning;

import org.jhttpd.Util;

public
class ResultsPage extends BasePage {
    /**
     * Request parameter names; NOEXEC, FORCE and PARSE act on presence alone, whatever their
     * value, while FORMAT and SPECIAL also pass their values on.
     */
    protected static final String SPECIAL = "_special";
    protected static final String NOEXEC = "_noexec";
    protected static final String FORMAT = "_format";
    protected static final String FORCE = "_force";
    protected static final String REGEN = "_regen";
    protected static final String PARSE = "_parse";
    protected static final String HTML = "_html";
/**
 * Attribute name and value pair handed to h1 to colour the welcome heading.
 */
static final String[] style = {"style", "color:red"};
/**
 * Worked out once at class load by looking for "Windows" inside the os.name property.
 */
public static final boolean isWindows = Util.getProperty("os.name").indexOf( "Windows" ) >= 0;
/**
 * Formats the timestamp shown in each saved history entry.
 */
SimpleDateFormat df = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss" );

/**
 * Signature over server, database and SQL joined with no separator; results_page accepts signed
 * SQL when this matches the SIG parameter, and the footer appends it to the reload link.
 */
String dbsig() {
    return sig( server() + database() + sql );
    }

/**
 * Normalised path of the last saved entry, shared by all pages, so saving the same request twice
 * in a row writes only one entry.
 */
static String lastHist;
/**
 * The saved path adds NOEXEC=1, so loading an entry from history shows the page and the SQL
 * without running it again.
 */
void saveHistory( String sql ) {
    String serv = server();
    String path = request.getServletPath() + request.getPathInfo() +
                  "?" + request.getQueryString() +
                  "&" + NOEXEC + "=1";
    String dir = historyPath + user;
    // Normalises the path so repeated submits compare equal: "/q/clickable.results?sql=a&x=3&y=4"
    // becomes "/q.results?sql=a" after dropping "/clickable.results"... more exactly,
    // "/clickable.results" becomes ".basic", the x/y image-click pair (only in that order) is
    // removed, and everything from "&rand=" on is cut.
    path = RegexReplacer.replace( path, "/clickable\\.\\w+", ".basic" );
    path = RegexReplacer.replace( path, "&x=\\d+&y=\\d+", "" );
    path = RegexReplacer.replace( path, "&rand=.*", "" );
    if( path.equals( lastHist ) ) {
        return;
        }
    lastHist = path;
    Date now = new Date();
    // The entry is an HTML fragment whose SQL sits in a grey pre block; history_page filters only
    // on the text from the first "<pre " onward, so the SQL must stay last.
    String msg =
        b( "Server: " ) + serv + b( "database: " ) + database() +
        b( "user: " ) + adaptor.pool.user + br() +
        b( df.format( now ) + " " + l( "load", path, null, "_parent" ))
        + pre( "style='background-color: lightgrey; "
               + "padding: 5px; border: 2px inset;'",
               sql );
    try {
        // The file name is the current whole-second count minus a fixed constant, so names are
        // decimal numbers that grow over time; history_page parses them as Long to sort, and two
        // saves in the same second share one name.
        long time = (now.getTime()/1000 - 1201647647 );
        String fname = dir + "/" + time;
        Util.mkdir( dir );
        OutputStream out = Util.outputStream( fname );
        out.write( msg.getBytes( HttpServletResponse.CHARSET ));
        out.close();
    } catch( IOException e ) {
        // A failed save is only logged, and the query still runs.
        System.err.println ( "Could not save history" );
        e.printStackTrace();
    }
    }

/**
 * Defines the global framer three frames up and calls its start hook only if it exists; complete()
 * uses the same framer variable, so its script must follow this one on the page.
 */
String started() {
    return script(
        "var framer = parent.parent.parent;\n"
        + "framer.start&&framer.start(window);\n" );
    }
String complete() {
    return script( "framer.complete&&framer.complete(window);" );
}

/**
 * Prints the filter form, then the entries of this user's history directory, then the completion
 * script.
 */
public void history_page() {
    print(
        page_title( "history" ),
        base( attr( "href", self_url() )),
        started(),
        start_form(),
        b( "Search history for pattern: " ),
        textfield( attr( "size", "20" ), FILTER ) + " ",
        inputi( docs() + "filter", "Filter history", "f",
                attr( "style", "position: relative; top: 7;" )),
        end_form() );
    history_page( historyPath + user );
    print( complete() );
    }
/**
 * Name of the parameter that holds the history filter, which is used as a regular expression.
 */
private static String FILTER = "_filter";
public
void history_page( String dir ) {
    // A missing or unreadable directory yields null, and the page then shows only the form.
    String files[] = Util.list( dir );
    String filter = param( FILTER );
    if( files == null ) {
        return;
        }
    // newest entries first
    Arrays.sort( files, new Comparator() {
        public final int compare( Object a, Object b ) {
            return -(new Long( (String) a ).compareTo( new Long( (String) b)));
            }});
    try {
    // One 2,000,000-byte buffer is reused for every file, and only what a single read call returns
    // is shown, so a file is cut at that size or wherever read stops early.
    byte buf[] = new byte[2_000_000];
    for( int i = 0; i < files.length; i++ ) {
        InputStream in = Util.inputStream( dir + "/" + files[i] );
        int len = in.read( buf );
        in.close();
        // read returns -1 for an empty file, which is skipped.
        if( len < 0 ) {
            continue;
            }
        String content = new String( buf, 0, len, HttpServletResponse.CHARSET );
        int idx = content.indexOf( "<pre " );
        // With a filter set, an entry is kept only if the text from its first "<pre " matches;
        // "(?s)" lets the dots cross line breaks, so the filter "orders" keeps any entry whose SQL
        // mentions orders anywhere, and an entry with no pre block is dropped.
        if( filter != null && (idx < 0
            || !content.substring( idx ).matches( "(?s).*"+filter+".*" ))) {
            continue;
            }
        // Flushing after each entry lets the browser show matches while later files are still
        // being read.
        print( div( content ) + br() + "\n" );
        flush();
        }
    } catch( PatternSyntaxException e ) {
        print( p() + "Invalid regular expression: " + e.getMessage() );
        e.printStackTrace();
    } catch( IOException e ) {
        print( p() + "Could not read history: " + e.getMessage() );
        e.printStackTrace();
        }
    }
/**
 * Rows kept by store_page as strings; diff_page compares the current rows against them and does
 * nothing useful until they are set.
 */
String[] storedResults;

/**
 * Runs the current SQL through queryStrings and keeps the string array for a later diff on this
 * object.
 */
public void store_page() {
    storedResults = adaptor.queryStrings( this.sql );
    print( page_title( "Store " + this.sql ),
           "Results stored. Use diff now to compare to another result set" );
    }

public void diff_page() {
    print( page_title( "Diff " + this.sql ), started() );
    if( storedResults == null ) {
        print( "Use store to save a result set to compare against.",
                complete() );
        return;
        }
    Diff diff;
    Diff.change script;
    DiffPrint.Base dp;
    // The same SQL is run again now, so the diff shows what changed in the data since the store.
    String[] current = adaptor.queryStrings( this.sql );
    diff = new Diff( storedResults, current );
    dp = new DiffPrint.ContextPrint( storedResults, current );
    // diff_2 returns null when the two arrays have no differences, which ends the page with the
    // identical message.
    if( (script = diff.diff_2( false )) == null ) {
        print( "Stored and Current result sets are identical.", complete() );
        return;
        }
    print( "Result set comparison in \"diff\" format...",
        br(), br(), pre() );
    // The printer writes straight into this.out, so its output lands inside the pre block opened
    // above.
    dp.setOutput( this.out );
    dp.print_header( "Stored Results.", "Current Results." );
    out.println ( storedResults[0] );
    dp.print_script( script );
    print( complete() );
    }

/**
 * Answers with XML; the adaptor builds it from the SPECIAL value and the full request parameter
 * map.
 */
public void special_page() {
    header( "text/xml" );
    adaptor.writeSpecial( param( SPECIAL ), request.getParameterMap(), out );
    }

/**
 * Filled once with 256 runs of 16 spaces, giving 4096 spaces that are printed after the MAX_ROWS
 * script.
 */
static StringBuffer pad = new StringBuffer();
/**
 * Counter shared by all pages that numbers the "download" links; the footer increments it each
 * time a link is shown.
 */
static  int savednum;
/**
 * Key that the trace maps use for warnings that carry no procedure name, meaning the batch itself.
 */
static  String batchName;
/**
 * Warning codes whose text is appended to the current plan line instead of starting a new one;
 * only key presence is tested, so every value is "1".
 */
static Map isSpecial;
static {
    for( int i = 0; i < 256; i++ ) {
        pad.append ( "                " );
        }
    batchName = "_batch_";
    isSpecial = new HashMap();
    int warnings[] = {
        6202, 6203, 6204, 6216, 6217, 6219, 6221, 6224, 6227,
        6273, 6276, 6278, 6281, 6283, 6286, 6288,
        10239,
        };
    for( int k = 0; k < warnings.length; k++ ) {
        ResultsPage.isSpecial.put( "" + warnings[k], "1" );
        }
    }
/**
 * Returns the select items of the idx-th parsed statement, or null when the parse produced fewer
 * statements; callers bump their counter once per result set so result set n is paired with
 * statement n.
 */
SelectItem[] exprs( SelectList[] selects, int idx ) {
    if( selects != null && idx < selects.length ) {
        return selects[idx].items;
        }
    return null;
    }
public
void results_page() {
    // The trust check only applies when the SQL would actually run; by Java precedence it reads
    // saltok() || (signing && !secure && signature match).
    boolean selectingResults
        = sql != null && param( NOEXEC ) == null;
    boolean selectingTrusted
        =  saltok() || signing && !secure && dbsig().equals( param( SIG ));
    if( selectingResults && !selectingTrusted ) {
        print( page_title( "" ), "Untrusted SQL" );
        return;
        }
    // FORMAT is read from the params map rather than through param().
    String format = (String) params.get( FORMAT );
    if( "history".equals( format ) ) {
        history_page();
        return;
        }
    if( "search".equals( format ) ) {
        search_page();
        return;
        }
    if( "store".equals( format ) ) {
        store_page();
        return;
        }
    if( "diff".equals( format ) ) {
        diff_page();
        return;
         }
    if( param( SPECIAL ) != null) {
        special_page();
        return;
        }
    // With no SQL at all, the browser is sent to the introduction page.
    if( sql == null ) {
        response.sendRedirect( this.script_name()
            + "docs/intro.html?vers=" + "1.3543-segments" );
        return;
        }
    // True only for the xml format at this point; the ytab branch sets it later, and writeXtab
    // uses it to choose its XML form.
    boolean allHTML = "xml".equals( format );
    // A _level parameter strips the page down: no banner, no script block and no footer.
    boolean hidePage = param( "_level" ) != null;
    if( allHTML) {
        header ( "text/xml" );
    }
    else if( "tsv".equals (format) || "csv".equals (format) ) {
        header ( "text/plain" );
    }
    else if( "excel".equals (format) ) {
        header ( "application/vnd.ms-excel" );
    }
    else if( "ytab".equals (format) || hidePage ) {
        print ( header() );
        }
    else {
        print( page_title( "Results: " + this.sql ));
        }
    remind();
    if( "1".equals( this.prefs.get( "bananas" ))) {
        print( style(
            "table.rtab { background: url(" + docs() + "bananas.gif); }\n" +
            "table.rtab tbody { background: ; }\n" +
            "table.rtab tbody tr.even { background: ; }\n" ) );
        }
    // NOEXEC stops after the page head, which is how history reload links show the SQL without
    // running it.
    if( param( NOEXEC ) != null) {
        return;
        }
    if( this.sql == null ) {
        print( h1( style, "Welcome to Jsql" ));
        return;
        }
    // Session options are sent on the same adaptor before the statement runs; fmtonly also
    // switches tracing on below.
    if( "fmtonly".equals( format )) {
        this.adaptor.execute2 ( "set fmtonly on" );
        }
    if( param( FORCE ) != null ) {
        this.adaptor.execute2 ( "set forceplan on" );
        }
    boolean parseOnly = param( PARSE ) != null;
    StatementBuilder statementBuilder = new StatementBuilder( this.adaptor,
                                                              parseOnly );

    // SQL of 10000 characters or more is not parsed or reformatted, so formattedSql falls back to
    // the raw text for it.
    CribWriter cribWriter = sql.length() < 10000
        ? new CribWriter( statementBuilder ) : null;
    CompositeToken reformatted = cribWriter != null
        ? (CompositeToken) cribWriter.parse( this.sql ) : null;
    // The builder gathers the parsed statements during the parse; their select lists label the
    // result set columns later.
    SelectList[] selects = statementBuilder.getStatements();
    int selectIx = 0;
    // These Token fields are static and read when rendering links; search_page and the trace
    // callback set their own values, so they are set again before each render.
    Token.linkTarget = "_parent";
    // Example: ".../q.results?sql=x&_level=2" becomes ".../q.basic?sql=x", so rendered links
    // return to the basic page.
    Token.homeAnchor = request.getRequestURI()
        .replaceAll( "\\.results\\?", ".basic?" )
        .replaceAll( "&_level=[^&]+", "" );
    String formattedSql = reformatted != null
        ? cribWriter.render() : this.sql;
    long qsecs = System.currentTimeMillis()/1000;
    boolean tracing = "optimiser".equals( format )
        || "fmtonly".equals( format );
    // Refreshes and _nohist requests skip history and just bump linkId; otherwise linkId restarts
    // from the clock, for example qsecs 1700000123 gives 1 + 123 = 124, since the cast applies
    // before the modulo.
    if( param( "_nohist" ) != null || param( "_refresh" ) != null ) {
        // no history capture
        Column.linkId++;
    } else {
        Column.linkId = 1 + (int) qsecs % 1_000_000;
        this.saveHistory( formattedSql );
        }
    // update counts, filled in by the adaptor
    ConnectedAdaptor.FetchState fetchState = new ConnectedAdaptor.FetchState();
    boolean doingHTML;
    // doingHTML is false for excel, xml, tsv, csv, ytab and inserts, which write data without the
    // script block or footer.
    if( (doingHTML = !("excel".equals( format )
                    || "xml".equals( format )
                    || "tsv".equals( format )
                    || "csv".equals( format )
                    || "ytab".equals( format )
                    || "inserts".equals( format )) )) {
        // escape the full SQL text for a single quoted javascript string
        String s = RegexReplacer.replace ( this.allsql, "\\\\", "\\\\\\\\" );
        s = RegexReplacer.replace ( s, "'", "\\\\'" );
        s = RegexReplacer.replace ( s, "\r\n", "\\\\r\\\\n" );

        if( !hidePage ) {
            // Passes the database name and full SQL to the page scripts; etab.js is left out in
            // tracing mode.
            print( script( "_db='" + this.database() + "'; "
                            + "_sql = '" + s + "';\n" )
                   + jscript( "results.js" ) + (tracing
                        ? "" : this.jscript( "etab.js" ))
                   + script( "window.MAX_ROWS=" + this.MAX_ROWS + pad ));
            }
        // In parse-only mode, the formatted SQL is shown with a banner of server, database, user
        // (unless it is the string "null") and spid, plus back and forward links.
        if( parseOnly && !allHTML
            && !"xtab".equals( format ) ) {
            print( div( "style='font: 8pt Verdana'", (hidePage
                ? ""
                : (b( "Server: " ) + this.server()
                  + b( "database: " ) + this.database()
                  + (!"null".equals( this.adaptor.pool.user )
                    ? b( "user: " ) + this.adaptor.pool.user : "")
                  + (this.adaptor.getSpid() == null
                    ? "" : b( "spid: " ) + this.adaptor.getSpid())
                  +" (<a href='#' onclick='history.back();' "
                        + "accessKey=b title='alt-b'>back</a>"
                  +", <a href='#' onclick='history.forward();' "
                        + "accessKey=f title='alt-f'>forward</a>)"))
                + pre( formattedSql )));
            }
        }
    // Flushes so the head reaches the browser before a possibly long execution starts.
    this.out.flush();
    // If the adaptor is not on the requested database, nothing is run.
    if( !this.adaptor.catalog.equals( this.database() ) ) {
        print( b( "Unable to use database: '" + this.database()
            + "' as user '" + this.adaptor.pool.user + "'" ));
        return;
        }
    // Carriage returns are removed so batch ends can be found as "\ngo" and "!\n".
    String batches = RegexReplacer.replace ( this.sql, "\r", "" );
    boolean gotResults = false;
    int iter = 0;
    int rows = 0;
    // Writes through osw end up gzip-compressed in cbuf; osw is closed before the bytes are kept,
    // so the gzip trailer is included.
    ByteArrayOutputStream cbuf = new ByteArrayOutputStream();
    try {
        osw = new OutputStreamWriter(
            new GZIPOutputStream ( cbuf )
            );
    } catch( IOException e ) { }
    // Example: for "select 1\ngo\nselect 2", the first batch ends at the newline at index 8, iter
    // becomes 11 (the newline after go), the server-switch step moves it to 12, and the second
    // batch runs to the end.
    while( iter < batches.length() ) {
        int start = iter;
        // A remaining "\ngo" always wins; "!\n" is looked for only when no "\ngo" follows, so a
        // "!" line ahead of a later go does not end a batch.
        int end = batches.indexOf( "\ngo", start );
        if( end < 0 ) {
            // a line ending in '!' also ends a batch
            end = batches.indexOf( "!\n", start );
        }
        if( end < 0 ) {
            end = batches.length();
            }
        // An empty batch stops the loop, so nothing after two adjacent separators is run.
        if( start == end ) {
            break;
            }
        this.sql = batches.substring( start, end );
        boolean eol = end < batches.length() && batches.charAt( end ) == '\n';
        // After "\ngo", iter skips three characters to land just past "go"; after "!" or the end
        // of text, it skips one.
        iter = end + ( eol ? 3 : 1);
        if( !"isql".equals( format )) {
            Table tab = null;
            String mat[];

            // "edit T" is rewritten to "select * from T -- edit", which the next pattern then
            // matches, so the table object with its column map is passed to display.
            if( (mat = Perl.match( this.sql, "^edit (\\S+)" )) != null) {
                this.sql = "select * from " + mat[0] + " -- edit";
                }
            if( (mat = Perl.match
                    ( this.sql, "^select \\* from (\\w+).*-- edit" )) != null) {
                tab = (Table) this.adaptor.getDbObject( mat[0] );
                }
            if( tab != null ) {
                tab.getColumnMap();
                }
            JtdsWarning.Callback sybTrace = null;
            // The optimiser trace turns on statistics and opens a brown italic block that the
            // collected warnings are printed into.
            if( tracing ) {
                this.print( "Optimisation session on "
                    + this.b( this.server() + ": " + this.database() )
                    + ", spid: #" + this.adaptor.getSpid()
                    + " at " + new java.util.Date() + p(),
                    jscript( "ajax.js" ),
                    jscript( "inspector.js" ));
                this.adaptor.enableStatistics();
                this.print( i( attr( "style", "color: brown" )));
                // The trace callback turns server warnings into plan text, I/O tables and timings;
                // its initializer registers it on the adaptor and opens adaptor2 on the _database
                // database to fetch procedure source.
                sybTrace = new JtdsWarning.Callback() {
                    // All maps are keyed by procedure name, or by batchName: lines holds numbered
                    // source lines, counts the current statement start line, rowCounts maps a
                    // start line to the next start, and buffers the plan text per start line.
                    NodeMap lines = new NodeMap();
                    NodeMap counts = new NodeMap();
                    NodeMap rowCounts = new NodeMap();
                    NodeMap buffers = new NodeMap();
                    NodeMap seenProcs = new NodeMap();
                    String dbName;
                    String pendingTable;
                    // time carries the last execution time from a 3612 warning to the timing line
                    // printed by a later warning.
                    String time, rowsAffected = "";
                    int flag, kind, level;

                    public final
                    void warningCallback( JtdsWarning warn ) {
                        int code = warn.getErrorCode();
                        String desc;
                        String var;
                        // Code -1 warnings are printed raw with procedure, line and message, and
                        // are also processed below.
                        if( code == -1 ) {
                            print( warn.getProcName() + ":"
                                + warn.getLine() + " " + warn.getErrorCode()
                                + " " + warn.getMessage() + br() );
                            }
                        desc = warn.getMessage();
                        // An empty message is replaced with the placeholder "xx" before any
                        // pattern is applied.
                        if( "".equals( desc ) ) {
                            desc = "xx";
                            }
                        if( ( var = warn.getProcName() ) == null
                            || "".equals( var ) ) {
                            var = batchName;
                            }
                        int lineno = warn.getLine();
                        // Codes above 6000, plus 1562 and 3630, add to the plan buffers; the
                        // switch below decides what is printed.
                        if( code > 6000 || code == 1562  || code == 3630) {
                            if( code == 6289 ) {
                                String[] mat;
                                String src;
                                // Example: a message "3 (statement 5" gives a page count of 3 and
                                // a statement line of 5.
                                mat = Perl.match( desc, "(\\d+)\\s\\(\\D+(\\d+)");
                                int pgcnt = Integer.parseInt( mat[0] );
                                int stmts = Integer.parseInt( mat[1] );
                                // On a count of 1, the source is loaded: a procedure from the
                                // current database, falling back to sybsystemprocs when that
                                // returns empty, or the current batch text.
                                if( pgcnt == 1 ) {
                                    if( !var.equals( batchName )) {
                                        src = fetchSource( dbName, var );
                                        if( "".equals( src ) ) {
                                            src = fetchSource( "sybsystemprocs", var );
                                            seenProcs.put( var, "1" );
                                            }
                                        } else {
                                        src = sql;
                                        }
                                    CribWriter writer = new CribWriter
                                        ( new StatementBuilder
                                            ( adaptor2, false ));
                                    Token.linkTarget = "_blank";
                                    Token.homeAnchor = var;
                                    // A failed reformat is only logged, and the raw source is used
                                    // instead.
                                    try {
                                    if( writer.parse( src ) != null ) {
                                        src = writer.render();
                                        }
                                    } catch ( Throwable e ) {
                                        e.printStackTrace ();
                                    }
                                    String[] lv = Perl.split( "\n", src );
                                    // source lines are numbered from one
                                    java.util.List array
                                        = new ArrayList () {{add( null );}};
                                    for( int i = 0; i < lv.length; i++ ) {
                                        array.add( lv[i] + "\n" );
                                        }
                                    lines.put( var, array );
                                    // Clears the plan buffers of this procedure for the new run of
                                    // its source.
                                    buffers.put( var, null );
                                    }
                                // Start lines chain: with counts at "1", a value of 5 records 1 to
                                // 5 in rowCounts, and a later 9 records 5 to 9, so each
                                // statement's excerpt stops where the next starts.
                                if( stmts != 0 ) {
                                    String snum = (String) counts.get( var );
                                    if( snum == null ) {
                                        counts.put( var, snum = "1" );
                                        }
                                    counts.put( var, "" + stmts );
                                    rowCounts.child( var ).put( snum, "" + stmts );
                                    }
                                }
                            // Code 6248 is left out of the plan text.
                            if( code != 6248 ) {
                                String stmtNum = (String) counts.get( var );
                                StringBuffer sb = buffers.child( var )
                                    .buffer( stmtNum );
                                desc = RegexReplacer.replace ( desc, "\\s+$", "" );
                                // "QUERY PLAN FOR" becomes a "Procedure" label linked to the
                                // statement anchor, and "(at line N)" becomes a link to line N of
                                // the source.
                                desc = RegexReplacer.replace ( desc, "QUERY PLAN FOR",
                                    "Procedure " + (var.equals( batchName )
                                        ? var : JGICore.l( var, var + "#" + stmtNum, null, "_blank" ))
                                        + "," );
                                desc = RegexReplacer.replace ( desc, "(\\(at line )(\\d+)\\)",
                                           "$1" + JGICore.l( "$2", var + "#$2", null, "_blank" ) + ")" );
                                // A code outside isSpecial, or the first text in the buffer,
                                // starts a new line headed by its code; otherwise the text,
                                // stripped of leading pipes and spaces, is added to the same line.
                                if( isSpecial.get( code + "" ) == null
                                    || sb.length() == 0) {
                                    desc = JGICore.nbsp( desc );
                                    sb.append( "\n<span class=debug>" + code + ":\t</span>" + desc );
                                    } else {
                                    desc = RegexReplacer.replace ( desc, "^\\s*(\\|\\s*)*|\\s+$", "" );
                                    // Links a possibly qualified name to its last part, for
                                    // example "db.dbo.orders" links to "orders".
                                    if( code == 6217 ) {
                                        desc = RegexReplacer.replace(desc,
                                            "^\\s*(((\\w+)\\.)?((\\w*)\\.)?([#\\w]+))$",
                                            "<a href='$6' target=_bank>$1</a>");
                                        }
                                    sb.append( " <span class=debug>" + code + ":</span>" + desc );
                                    }
                                }
                            }

                        // Several codes return early so nothing else is printed for them.
                        switch( code ) {
                            case 1562:
                                return;
                            case 1708:
                                return;
                            case 3612: {           // time
                                String timeMatch[] = Perl.match
                                    ( desc, "[Tt]ime\\s(?:=\\s)?(\\d+)" );
                                // A message with no time number stores "-1"; a pending I/O table
                                // is closed and printed here.
                                time = timeMatch != null ? timeMatch[0] : "-1";
                                if( pendingTable != null ) {
                                    print( pendingTable + end_table() );
                                    pendingTable = null;
                                    return;
                                    }
                                break;
                                }
                            case 3613: {
                                // Records the list size as the end of the current statement, so
                                // the last excerpt runs to the end of the source.
                                java.util.List list = lines.list( var );
                                String textIdx = (String) counts.get( var );
                                if( textIdx == null ) {
                                    counts.put( var, textIdx = "1" );
                                    }
                                rowCounts.child( var )
                                    .put( textIdx, "" + list.size() );
                                return;
                                }
                            case 3614: {
                                String plcount[] = Perl.match
                                    ( desc, "(\\d+)\\s*$" );
                                // The trailing number is printed as total writes only when it is
                                // not "0".
                                String allpl = plcount[0];
                                if( !"0".equals( allpl ) ) {
                                    print( b( "Total writes for this command: "
                                        + allpl ));
                                    return;
                                    }
                                break;
                                }
                            case 3615: {
                                String opstat = desc.trim ();
                                String who, stats[];
                                // The first I/O line opens a table; each line then adds a row of
                                // table name, scan count, logical I/O and physical I/O, and the
                                // next time message prints it.
                                if( pendingTable == null ) {
                                    pendingTable = table(
                                        attr( "cellspacing", "0",
                                            "class", "rtab",
                                            "border", "1" ))
                                        + thead( tr(
                                            th( "Database Table" )
                                            + th( "Scan Count" )
                                            + th( "Logical I/O" )
                                            + th( "Physical I/O" )))
                                        + tbody();
                                    }
                                stats = Perl.match( opstat,
                                   "Table:\\s(#?\\w+)" );
                                who = stats[0];
                                stats = Perl.matchAll
                                    ( opstat, "(\\d+|\\([^)]+\\))(,|$)" );
                                pendingTable += "\n"
                                    + tr( td ( who )
                                       + td ( stats[0] )
                                       + td ( stats[2] )
                                       + td ( stats[4] ));
                                return;
                                }
                            case 3630:
                                return;
                            case 3631: {
                                // A non-zero row count prints the whole message; rowsAffected
                                // keeps the number.
                                String affected[] = Perl.match
                                    ( desc, ": (\\d+)" );
                                rowsAffected = affected[0];
                                if( !"0".equals( rowsAffected ) ) {
                                    print( b( desc ) + br() );
                                    return;
                                    }
                                break;
                                }
                            case 5701:
                            case 5703:
                            case 5704:
                                return;
                            default:
                                // A code 0, state 1 message naming elapsed time at a non-zero line
                                // prints the timings, the plan text stored for that line, and
                                // source lines from that line up to the next statement's start.
                                if( code == 0 && warn.getState() == 1
                                    && Perl.match( desc, "elapsed time" ) != null
                                    && lineno != 0 ) {
                                    String mat2[];
                                    String cpu_time = (mat2 = Perl.match
                                        ( desc,
                                        "cpu\\stime:\\s(\\d+).+elapsed\\stime:\\s(\\d+)"))[0];
                                    String elapsed = mat2[1];
                                    java.util.List list = lines.list( var );
                                    String textIdx = (String) rowCounts.child( var )
                                        .get( lineno + "" );
                                    int end = textIdx != null
                                        ? Integer.parseInt(textIdx)
                                        : list.size();
                                    StringBuffer sb = new StringBuffer();
                                    for( int i = lineno; i < end && i < list.size();
                                        i++ ) {
                                        sb.append( list.get( i ));
                                        }
                                    // The timing line is left empty when time, cpu and elapsed are
                                    // all "0".
                                    print( b( attr( "class", "timings" ),
                                            "0".equals( time )
                                            && "0".equals( cpu_time )
                                            && "0".equals( elapsed )
                                        ? ""
                                        : "Timings in seconds - execution: "
                                        + this.formatSeconds( time )
                                        + " cpu: "
                                        + this.formatSeconds( cpu_time )
                                        + " elapsed: "
                                        + this.formatSeconds( elapsed )
                                        )
                                        + pre( buffers.child( var ).buffer( lineno + "" ).toString() )
                                        + div( attr( "class", "source" ),
                                            tt( sb.toString() ))
                                        , hr() );
                                    } else if( code <= 6000 && pendingTable == null
                                        && !" ".equals( desc )
                                        && desc.indexOf
                                            ( "SQL Server cpu time: " ) < 0) {
                                    print( var + "[" + lineno + "]"
                                        + ": " + code + ", " + warn.getState()
                                        + ", " + warn.getSeverity() + ", " + desc
                                        + br() );
                                    }
                                out.flush();
                                break;
                            }
                        }
                    private DecimalFormat decimalFormat
                        = new DecimalFormat("#,##0.###");
                    {
                        adaptor.setWarningCallback( this );
                        adaptor2 =
                            Adaptor.getPooledAdaptor
                                ( user, adaptorCookie, null );
                        adaptor2.changeDatabase
                            ( dbName = (String) params.get( "_database" ) );
                    }
                    // Values are milliseconds shown as seconds: "1500" gives "1.5" and "1234567"
                    // gives "1,234.567".
                    private String formatSeconds( String time ) {
                        double v = Double.parseDouble( time )/1000;
                        return decimalFormat.format( v );
                        }
                    // Reads the stored text of the named object from sysobjects joined to
                    // syscomments in the given database; the caller treats an empty result as not
                    // found.
                    private String fetchSource( String db, String proc ) {
                        String sql = "select text\n"
                            + "from " + db + "..sysobjects so, "
                            + db + "..syscomments sc\n"
                            + "where so.name = '" + proc + "' and "
                            + "so.id = sc.id";
                        return adaptor2.queryValue( sql );
                        }
                    // ends the trace session
                    public final
                    void endSession() {
                        adaptor.setWarningCallback( null );
                        adaptor2.recycle();
                        }
                }; // trace class
                } else {
                    // Outside tracing, each warning prints on its own line: single-space messages
                    // are skipped, a procedure name adds a procedure:line link, and a non-zero
                    // code adds a "Msg #" prefix.
                    this.adaptor.setWarningCallback
                            ( new JtdsWarning.Callback() {
                        public final
                        void warningCallback( JtdsWarning warn ) {
                            if( " ".equals( warn.getMessage() )) {
                                return;
                                }
                            int code = warn.getErrorCode();
                            String procName = warn.getProcName();
                            String prefix = "";
                            if( procName != null && !"".equals( procName ) ) {
                                prefix = JGICore.l( procName + ":" + warn.getLine(),
                                            procName + '#'
                                            + warn.getLine(), null, "_new" )
                                            + " - ";
                                }
                            print( tt( JGICore.nbsp( (code != 0 ? "Msg #" + code + " " : "")
                                + prefix + warn.getMessage() ))
                                + br() );
                            }
                    });
                    }
                // An Unchecked error from execution is printed, and result reading below still
                // goes ahead.
                try {
            this.adaptor.execute2 ( this.sql );
                } catch( Unchecked e ) {
                    print( pre( e.getMessage() ));
                    }
            // ytab wraps the data in an xml element and sets allHTML, which then stays true for
            // every later batch.
            if( "ytab".equals( format ) ) {
                print ( "<xml id=dataXML>" );
                allHTML = true;
                }
            if( "excel".equals (format) || "tsv".equals (format)
                || "csv".equals (format) ) {
                // Each call consumes the next result set and its statement's select items until
                // excel returns false on a null result set.
                while( excel( this.adaptor.getResultSet(),
                              exprs( selects, selectIx++ ),
                              format ));
                } else {
                if( "xtab".equals( format ) || allHTML ) {
                    int multiIdx = 0;
                    // Only the xml format gets the XML declaration and data wrapper; ytab already
                    // sits inside its own xml element.
                    if( !"xtab".equals( format ) && !"ytab".equals( format )) {
                        this.print( "<?xml version=\"1.0\" encoding=\""
                            + "utf-8" + "\"?>\n"
                            + "<data>\n" );
                        }
                    while( Adaptor.writeXtab( this.adaptor.getResultSet(),
                                              exprs( selects, selectIx++ ),
                                              allHTML, this.out,
                                              param( "_debug" ) != null,
                                              multiIdx++ ));
                    if( !"xtab".equals( format ) && !"ytab".equals( format )) {
                        this.print( "</data>\n" );
                        }
                } else if( "cols".equals( format ) ) {
                    while( cols( this.adaptor.getResultSet(),
                                 exprs( selects, selectIx++ ) ) );
                } else if( "inserts".equals( format ) ) {
                    // The table name is the word after the first "from", or else after "exec":
                    // "select * from orders where x=1" gives "orders"; with neither word, "table"
                    // is used.
                    String tabName = "table";
                    int idx = this.sql.toLowerCase().indexOf( "from" );
                    if( idx < 0 ) {
                        idx = this.sql.toLowerCase().indexOf( "exec" );
                        }
                    if( idx >= 0 ) {
                        int nameStart;
                        idx += 4;
                        while( Character.isWhitespace( this.sql.charAt( idx ))) {
                            idx++;
                            }
                        nameStart = idx;
                        while( idx < this.sql.length()
                            && !Character.isWhitespace( this.sql.charAt( idx ) )) {
                            idx++;
                           }
                        tabName = this.sql.substring( nameStart, idx );
                        }
                    try {
                    ResultSet rs = null;
                    while( (rs = this.adaptor.getResultSet()) != null) {
                        ResultColumn[] xrefs = ResultColumn.columnsOf
                            ( rs, exprs( selects, selectIx++ ),
                            prefs );
                        int rowCount = 0;
                        while( rs.next() ) {
                            print( "insert into " + tabName + " values ( " );
                            for( int i = 1; i <= xrefs.length; i++){
                                String value = rs.getString(i);
                                // Only text columns are quoted, with inner quotes doubled; a null
                                // value, or any non-text value, is written as is, so null prints
                                // as null.
                                if( "text".equals( xrefs[i-1].simpleType() )
                                    && value != null ) {
                                    if( value.indexOf( "'" ) >= 0 ) {
                                        value = RegexReplacer.replace ( value, "'", "''" );
                                        }
                                    value = "'" + value + "'";
                                }
                                print( (i == 1 ? "" : ", ") + value );
                                }
                            print( " )" + br() );
                            rowCount++;
                            // A "go" line follows every 100 rows, so 250 rows get one after the
                            // 100th and one after the 200th.
                            if( rowCount % 100 == 0 ) {
                                print( "go" + br() );
                                }
                            }
                        }
                    } catch( SQLException e ) {
                        print( pre( e.getMessage() ));
                        e.printStackTrace();
                        }
                } else if( sybTrace != null ) {
                    ResultSet result;
                    // In tracing, rows are only counted and reported per result set, and rows is
                    // reset, so the footer total stays 0.
                    while( (result = adaptor.getResultSet()) != null ) {
                        try {
                            while( result.next() ) {
                                rows++;
                                }
                        } catch (SQLException e) {
                            print( "Caught exception " + e.getMessage() );
                            }
                        print( b( "[" + rows + " rows of results]" + br() ));
                        rows = 0;
                        }
                    // ends the trace session, as sybTrace's endSession() does
                    this.adaptor.setWarningCallback( null );
                    this.adaptor2.recycle();
                    this.adaptor.disableStatistics();
                } else {
                    gotResults = true;
                    int nrows = 0;
                    if( !"1".equals( param( "COOKIEupdates" ))) {
                        try {
                        // display returns -1 when there are no more result sets; fetchState
                        // collects update counts for the footer.
                        while( this.adaptor != null
                            && (nrows = this.display
                                    ( this.adaptor.fetchResultSet( fetchState ),
                                      exprs( selects, selectIx++ ),
                                      tab )) != -1) {
                            rows += nrows;
                            }
                        } catch( Unchecked e ) {
                            print( pre( e.getMessage() ) );
                            }
                    } else {
                        try {
                        Statement stat = this.adaptor.currentStatement;
                        boolean more = this.adaptor.hasResults;
                        // Plain JDBC loop: it shows each result set and update count and stops
                        // when getMoreResults is false and the update count is -1.
                        do {
                            if( more ) {
                                rows += display( stat.getResultSet(),
                                                 exprs( selects, selectIx++ ));
                                    }
                            int uc;
                            if( (uc = stat.getUpdateCount()) != -1) {
                                print( uc+" row"+(uc==1?"":"s")+" affected"
                                    + br() );
                                }
                            if( (more = stat.getMoreResults()) == false
                                    && uc == -1 ) {
                                break;
                                }
                            } while( true );
                        this.adaptor.currentStatement = null;
                        } catch( SQLException e ) {
                            print( "Error geting result set"
                                + e.getMessage() );
                            }
                        }
                    // Prints warnings from either path once the results are read.
                    this.adaptor.printWarnings();
                    }
                }
            if( "ytab".equals( format ) ) {
                this.print( "\n</xml>\n<script src='/xtab/ytab.js'>"
                    + "</script>\n"
                    + "<script>"
                    + "basicFrame( dataXML );"
                    + "</script>" );
                }
            }
        else {
            // In isql format, the batch goes to an external command and its output is copied into
            // a pre block; input is null, so nothing is piped in.
            print( pre() );
            system( this.adaptor.isqlCommand( this.sql ), null );
            }
        // text after "go" on the same line names a server to switch to
        if( batches.length() > iter && batches.charAt( iter ) != '\n' ) {
            int i = batches.indexOf( '\n', iter );
            if( i == -1 ) {
                i = batches.length();
                }
            String newServer = batches.substring( iter, i ).trim();
            // Example: "go other" switches to server "other" with the same database; if that
            // fails, an Error ends the page, otherwise the old adaptor is recycled.
            if( newServer.length() != 0 ) {
                Adaptor tmp;
                if( (tmp = getAdaptor( newServer, this.database() ))
                    == null|| tmp.connection == null ) {
                    throw new Error( "Could not switch to server: '"
                        + newServer + "'" );
                    }
                this.adaptor = this.adaptor.recycle();
                this.adaptor = tmp;
                }
            // A "!" end leaves iter on the newline, so it only steps past it and never switches
            // server.
            iter = i + 1;
        } else iter++;
        flush();
        }
    if( gotResults ) {
        // Marks the end of the HTML results with id "rs" plus the linkId set above.
        print( div( attr( "id", "rs"+Column.linkId ), "" ));
        }
    // Both times are whole seconds, so elapsed is a whole number such as 3.0, and slow means more
    // than 10 seconds.
    double elapsed = (System.currentTimeMillis() / 1000) - qsecs;
    boolean slow = elapsed > 10;
    try {
    if( doingHTML && !hidePage ) {
        // The reload link uses NOEXEC=1 plus the signature when signing, and the email link
        // carries the same address URL-encoded with host and port.
        String lsql = request.getRequestURI()
            + (signing ? "&" + SIG + "=" + dbsig() : "");
        lsql = lsql.replaceAll( "/clickable\\.results", "" );
        lsql += "&" + NOEXEC + "=1";
        String msql = URLEncoder.encode( "http://" + request.getServerName()
            + ":" + request.getServerPort() +  lsql, CHARSET );
        print( complete()
            + "Command completes "
            + elapsed + " seconds"
            + (rows > this.MAX_ROWS ? " ("
                + l( "download last complete results to excel",
                     "results" + (++savednum) + ".saved" )
                + ")" : "")
            + (fetchState.lastUpdateCount != -1
                ? ", "+fetchState.lastUpdateCount+" row"+(fetchState.lastUpdateCount==1?"":"s")+" affected" : "")
            + (parseOnly
                ? ""
                : this.start_form () + "Refresh page every: "
                + span( attr( "style", "top: 3; position: relative" ),
                    popup_menu( "refresh",
                        new String [] {
                            "select...",
                            "5 Seconds",
                            "10 Seconds",
                            "30 Seconds",
                            "60 Seconds",
                            param( "_refresh" ) != null ? "Cancel Refresh"
                                                        : null },
                        "select..." ) + script( "refresher();" ))
                + " or")
            + " open"
            + " in a " + l( "new window", lsql, null, "_blank" ) + " or " +
            l( "send link in email", "mailto:?body=" + msql, null,"_blank")
            + ".", br() );
            }
        osw.close();
    } catch( Exception ignore ) { } if( rows > this.MAX_ROWS ) {
        this.lastResults = cbuf.toByteArray();
        }
    if ( slow ) {
        // Slow queries end with a sound played from the docs directory.
        print( tag( "bgsound", attr( "src", docs() + "done.wav" ), null ));
        }
    System.gc ();
    }

/**
 * Prints each row as its own Name/Value table; it returns false only for a null result set, which
 * ends the caller's loop, and true even when there were no rows.
 */
boolean cols( ResultSet res, SelectItem[] selects ) {
    if (res == null) {
        return false;
        }
    ResultColumn[] xrefs = ResultColumn.columnsOf( res, selects, null );
    // Rows are advanced only through the first column, and every column's value is read after each
    // advance.
    while( xrefs[0].nextRow() ) {
        this.print( table( attr( "class", "rtab",
                                 "border", "1",
                                 "cellspacing", "0" )), thead( tr( th( "Name " ) + th( "Value" ))), tbody());
        for (int i = 0; i < xrefs.length; i++) {
           this.print ( tr( th( xrefs[i].name ) + td( xrefs[i].stringValue ())));
           }
        this.print( end_table(), p() );
        }
    return true;
    }

/**
 * csv uses commas, while tsv and excel use tabs; a header line of column names comes first and
 * every line ends in CRLF.
 */
protected boolean excel( ResultSet res, SelectItem[] selects, String format ) {
    boolean excel = "excel".equals (format);
    String delim = "csv".equals (format) ? "," : "\t";

    if (res == null) {
        return false;
        }
    ResultColumn[] xrefs = ResultColumn.columnsOf( res, selects, null );

    // headers
    for (int i = 0; i < xrefs.length; i++) {
        this.print( (i > 0 ? delim : "") + xrefs[i].name );
    }
    this.print ( "\r\n" );

    SimpleDateFormat dateFormat
        = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" );
    while( xrefs[0].nextRow()) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < xrefs.length; i++) {
            String val =xrefs[i].stringValue ();
            if( val != null ) {
                switch( xrefs[i].sqlType ) {
                    // JDBC columns start at 1, hence i+1; if the timestamp cannot be read, the
                    // value keeps its original text.
                    case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
                        try {
                            val = dateFormat.format
                                ( xrefs[0].resultSet.getTimestamp (i+1) );
                        } catch (SQLException e) { }
                        break;
                    }
                // keep leading zeros when excel opens the text
                if( excel && "text".equals( xrefs[i].simpleType() )
                    && val.indexOf ('0') == 0 ) {
                    // Example: "007" becomes ="007" in the excel format only.
                    val = "=\"" + val + "\"";
                }
                }
            // A null value is written as the text "null" through string concatenation.
            buf.append ( (i > 0 ? delim : "") + val );
            }
        print (buf.toString() + "\r\n" );
        }
    return true;
    }
/**
 * A cell of fixed height 25 and the given width, whose text sits in an absolutely positioned span.
 */
String TD( String s, String w ) {
    return td( attr( "height", "25", "width", w ),
               span( attr( "style", "position: absolute" ), s ));
    }
public void search_page() {
    // Wraps the term in % wildcards with quotes doubled: o'k gives %o''k%.
    String glob = "%" + RegexReplacer.replace ( this.sql, "'", "''" ) + "%";
    Vector matches;
    int cnt = 0;
    print( page_title( "Search for " + this.sql ), started() );
    this.out.flush();
    // A null object result means the database has no search support, and nothing else is searched.
    if( (matches = this.adaptor.search( "obj", glob )) == null) {
        print( b( "Object search is not supported on this database." ));
        return;
        }
    if( matches.size() != 0 ) {
        print( b( "Database objects with names like '" + glob + "'" + br() ));
        for (int i=0; i < matches.size(); i++ ) {
            String obj = (String) matches.get( i );
            print( (i == 0 ? "" : ", ")
                + l( obj, obj, obj, "_blank" ));
            }
        cnt++;
        this.print( p() );
        }
    List cols;
    if( (cols = this.adaptor.search( "col", glob )).size() != 0 ) {
        print( b( "Columns names like '" + glob + "'"
            + br() ));
        for (int i=0; i < cols.size(); i++ ) {
            String obj = (String) cols.get( i );
            print( (i == 0 ? "" : ", ")
                + l( obj, obj.substring( 0, obj.indexOf( '.' )), null, "_blank" ));
            }
        this.print( p() );
        cnt++;
        }
    print( h4( "Searching database source for '" + glob + "'" ));
    this.out.flush();
    if((matches =this.adaptor.search( "src", glob )).size() != 0 ) {
        // A table of empty cells ID0, ID1 and so on is printed in full first; then each object's
        // source is fetched, and one script per object fills its cell.
        print( table( attr (
            "class", "rtab",
            "border", "1",   "cellspacing", "0" ))
            + thead( tr( th( "Object" ) + th( "Source" )))
            + tbody());
        for( int i = 0; i < matches.size(); i++ ) {
            String obj = (String) matches.get( i );
            print( tr( td( attr( "valign", "top" ),
                        l( obj, obj, null, "_blank" ))
                        + td( attr( "id", "ID" + i, "style", "background-color: #efefef;" ),
                        "&nbsp;" ))
                );
            }
        // fill in the matching source lines of each object
        for( int i = 0; i < matches.size(); i++ ) {
            String obj = (String) matches.get( i );
            String source = this.adaptor.getDbObject( obj ).render();
            CribWriter writer = new CribWriter
                ( new StatementBuilder
                    ( this.adaptor, false ));
            Token.linkTarget = "_blank";
            Token.homeAnchor = obj;
            // Source that fails to parse is HTML-escaped instead of rendered.
            if( writer.parse( source ) != null ) {
                source = writer.render();
                } else {
                source = CribWriter.escapeHtml( source );
                }

            Vector lines = Adaptor.splitLines( source );
            String cmd = "ID" + i + ".innerHTML = '";
            for( int k = 0; k < lines.size(); k++ ) {
                String line = (String) lines.get( k );
                // Lines are matched on the plain search text rather than the glob,
                // case-sensitively, and kept lines are joined with no separator.
                int idx = line.indexOf( this.sql );
                if( idx >= 0 ) {
                    line = RegexReplacer.replace ( line, "'", "\\\\'" );
                    cmd += line;
                    }
                }
            cmd += "';";
            print( script( cmd ));
            }
        cnt++;
        this.print( p() );
        }
    // cnt counts the sections that had hits, so zero means nothing matched.
    if( cnt == 0 ) {
        print( b( "No objects, columns or text found matching '" + glob + "'" ));
        }
    print( complete() );
    }

protected
int system( String cmd ) {
    // Passes an empty input, so the command always has a piped echo in front.
    return system( cmd, "" );
    }
protected
int system( String cmd, String input ) {
    // Non-null input is sent through echo into the command's standard input; null runs the command
    // as given.
    if( input != null) {
        cmd = "echo '" + input + "' | " + cmd;
        }
    Pipe pipe = Pipe.from( cmd );
    String line;
    try {
        // Each output line is copied to the page as it is read, and the return value comes from
        // Pipe.reap() after the output ends.
        while( (line = pipe.readLine()) != null ) {
            this.out.println( line );
            }
    } catch( IOException e ) {
        this.warn( "can't read from command: " + cmd );
        }
    return Pipe.reap();
    }
}
