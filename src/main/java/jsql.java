/*
 * Page class of a web database viewer that declares its frameset layouts and draws the console
 * form. That form posts SQL, output format, server and database choices into the results frame.
 * Advanced mode, from the adaptor, adds extra formats, menu entries and a Force Plan box, and
 * Internet Explorer browsers are offered dbml.
 */
import com.dorrevex.ResultsPage;

import java.util.Hashtable;

public final class jsql extends ResultsPage {

  /**
   * Parameter name of the options popup on the console.
   */
  static final String LAYOUT = "_layout";
  static final String LIST   = "_list";

  /**
   * Each entry maps a frameset name to its attribute string followed by one name and attributes
   * pair per frame.
   */
  static Hashtable frames = new Hashtable();
  static {
  frames.put("sidebar", new Object[]{"cols='150,*' border=2 fframeborder='no' bordercolor=black", attr("summary2",""),attr("basic","scrolling='no'")});
  frames.put("basic",   new Object[]{"rows='150,*' border=1 fframeborder='no' bordercolor=black id='consoleFrameset'", attr("console","scrolling='no'"),attr("results","")});
  frames.put("type",    new Object[]{"rows='145,*' border=0 frameborder='no'", attr("type1","scrolling='no'"),attr("type2","")});
  frames.put("edit",    new Object[]{"rows='50,*' border=0 frameborder='no' id='editFrameset'", attr("saver","scrolling='no'"),attr("editor","")});
  // object shares the very array stored for sidebar.
  frames.put("object",  frames.get("sidebar"));
}
@Override
public final Hashtable frames() { return frames; }

@Override
public final String frame_title() { return "Web Database Viewer"; }

/**
 * Spaces become &nbsp; so labels do not wrap, and the relative offset raises the text to line up
 * with the controls.
 */
static String boldLabel(String s) { return "<b style='position: relative; top: -1;'>" + s.replaceAll(" ","&nbsp;") + "</b>"; }

public final void console_page(){
  boolean advanced = adaptor.advanced();

  String userAgent = request.getHeader("User-Agent");

  // A User-Agent containing MSIE marks Internet Explorer.
  boolean isIE = userAgent != null && userAgent.indexOf("MSIE") >= 0;

// Options unavailable in this mode are null, and isql also needs a non-Windows host; table is the
// default choice.
String[] formats = {
                advanced ? "optimiser" : null,
                advanced ? "fmtonly" : null,
                advanced ? "search" : null,
                "inserts",
                "excel",
                "table",
                "store",
                "diff",
                "cols",
                !isWindows && advanced ? "isql" : null,
                "xtab",
                "xml",
                "csv",
                "tsv",
                };

    // With no SQL from the request, the box starts with a sample command.
    if( sql == null )
      sql = "sp_help -- Type sql here";

    // The form targets the results frame, so output appears beside the console. The textarea sizes
    // itself with CSS expression(), which only Internet Explorer evaluates. The hidden _salt field
    // carries the page's salt.
    print(
      page_title("console"),

      start_form(
        attr(
          "target", "results",
          "onsubmit", "onsub();" 
        )
      ),

      textarea(attr(
          "name","_sql", "id","_sql", "width","100%", "cols","80","rows","6",
	  "style",
	  "width: expression(document.body.clientWidth-document.body.leftMargin*2);"
	  +
	  " height: expression(document.body.clientHeight-42);"
	  ),
	sql
      ),

      input(attr("type", "hidden", "name","__sql")),

      br(),

      table(attr("border","0")),

      tr(
	td(
          inputi(
	    docs() + "go", 
	    "execute query (alt-e), to cancel use the\n" + 
	    "red circle above to stop the page loading", 
	    "e",
	    null
	  ) 
	) +
        td(boldLabel(" Format: ")) +
	td(
	  popup_menu(
	    "_format",
	    formats,
	    "table"
	  )
	) +
	td(inputi(
	    docs() + "down", 
	    "maximise frame. Once maximised results will be\n"+ 
	    "displayed full frame. To return to this screen click\n"+ 
	    "on the frame's tab above (Command equivalent alt-f.)",
	    "f",
	    attr(
	      "onclick", "return down(this);",
	       "id", "updown",
	       "style", "position: relative; top: 1;"
	    )
	  )
	) +
	td(boldLabel(" Server: ")) +
	td(
          popup_menu(
	    "_server",
            adaptor.listServers(),
            server()
	  )
	) +
        td(boldLabel(" db: ")) +
	td(
	  popup_menu(
	    "_database",
	    adaptor.getDatabaseNames(),
	    database()
	  )
	) +
        td(check_box("_parse", param("_parse") != null, boldLabel(" Link Data "))) +
	td(popup_menu(LAYOUT, attr(
	      "Options...", "preferences", 
	      "feedback", advanced ? "monitors" : null, 
	      "license", 
	      "history",
	      "logout",
	      advanced ? "query" : null,
	      isIE ? "dbml" : null,
	      "intro",
	      "test" 
	      ), null)) +
	(advanced ? " " +
        td(check_box("_force", param("_force") != null, boldLabel("Force Plan"))) : "") +
	inputs("hidden", attr("value", "" + salt), "_salt")
      ),

      hidden("_adaptor"),
      end_table(), jscript("console.js")
    );

    // The completion data and its script are printed after the form closes.
    print(completion(), jscript("completion.js"));
}

public final void rsql_page() {
  print(
    header(),
    h1("hi here")
  );
}
}
