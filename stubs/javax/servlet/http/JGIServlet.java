// Stand-in for JGIServlet of JGI, the small CGI.pm-like web framework the pages were
// written against (no registry serves it): the per-request state the host sets, the
// dispatch of NAME to NAME_page() or to a frames() layout, and the HTML helpers.
package javax.servlet.http;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class JGIServlet extends JGICore {

public HttpServletRequest request;
public HttpServletResponse response;
public PrintWriter out;
public Hashtable params;
public String user, password;
public String pathServer, pathDatabase, pathObject;

protected boolean begin() { return true; }
protected void end() { }
public Hashtable frames() { return new Hashtable(); }
public String frame_title() { return ""; }

// the public no-arg NAME_page method, null when there is none
public Method pageMethod(String name) {
  try { return getClass().getMethod(name + "_page"); }
  catch (NoSuchMethodException e) { return null; }
}

public boolean knows(String name) {
  return pageMethod(name) != null || frames().get(name) != null;
}

// answers NAME, a page or a layout; false when begin() refuses the login
public boolean serve(String name) {
  if (!begin()) { out.flush(); return false; }
  try {
    Method m = pageMethod(name);
    if (m != null) m.invoke(this);
    else frameset(name);
  } catch (Throwable t) {
    if (t instanceof InvocationTargetException) t = t.getCause();
    print(t.getMessage() != null ? t.getMessage() : t.toString());
    t.printStackTrace();
  } finally {
    end();
    out.flush();
  }
  return true;
}

// frames load OBJECT.FRAME?same query, by absolute path
void frameset(String name) {
  Object[] f = (Object[]) frames().get(name);
  if (f == null) { print(page_title(name), "No page or layout named ", escapeHTML(name)); return; }
  String q = request.getQueryString();
  String dir = script_name() + (pathServer == null ? "" : pathServer + "/")
    + (pathDatabase == null ? "" : pathDatabase + "/") + pathObject + ".";
  print(header(), "<html><head><title>", escapeHTML(frame_title()), "</title></head>\n",
    tag("frameset", attrs((String) f[0]), null), "\n");
  for (int i = 1; i < f.length; i++) {
    String[] a = (String[]) f[i];
    String src = dir + a[0] + (q == null ? "" : "?" + q.replace("'", "%27"));
    print(tag("frame", attrs(attr("name", a[0], "src", src)) + attrs(a[1]), null), "\n");
  }
  print("</frameset></html>\n");
}

public String param(String name) { return (String) params.get(name); }
public void print(Object... s) { for (Object o : s) out.print(o); }
public void flush() { out.flush(); }
public void warn(String s) { System.err.println(s); }
public String script_name() { return "/jsql/"; }
public String self_url() {
  return "http://" + request.getServerName() + ":" + request.getServerPort() + request.getRequestURI();
}

public String header() { return header("text/html"); }
public String header(String type) { response.setContentType(type); return ""; }
public String page_title(String title) {
  return header() + "<html><head><meta charset='" + CHARSET + "'><title>" + escapeHTML(title)
    + "</title></head><body>\n";
}

public static String tag(String name, String[] a, String content) { return tag(name, attrs(a), content); }

public String start_form() { return start_form((String[]) null); }
public String start_form(String[] a) { return tag("form", attrs(attr("method", "get")) + attrs(a), null); }
public String end_form() { return "</form>"; }
public String textarea(String[] a, String s) { return tag("textarea", a, s == null ? "" : escapeHTML(s)); }
public String input(String[] a) { return tag("input", a, null); }
public String inputs(String type, String[] a, String name) {
  return tag("input", attrs(attr("type", type, "name", name)) + attrs(a), null);
}
// an unnamed image submit button
public String inputi(String src, String title, String key, String[] a) {
  String alt = src.substring(src.lastIndexOf('/') + 1);
  return tag("input", attrs(attr("type", "image", "src", src, "alt", alt, "title", title, "accesskey", key))
    + attrs(a), null);
}
public String hidden(String name) {
  String v = param(name);
  return input(attr("type", "hidden", "name", name, "value", v == null ? "" : v));
}
public String textfield(String[] a, String name) {
  String v = param(name);
  return tag("input", attrs(attr("type", "text", "name", name, "value", v == null ? "" : v)) + attrs(a), null);
}
public String check_box(String name, boolean checked, String label) {
  return "<label>" + tag("input", attrs(attr("type", "checkbox", "name", name)) + (checked ? " checked" : ""), null)
    + label + "</label>";
}
// null values are left out; the current value of the param, else def, is selected
public String popup_menu(String name, String[] values, String def) {
  String cur = param(name) != null ? param(name) : def;
  StringBuilder sb = new StringBuilder();
  for (String v : values)
    if (v != null) sb.append(tag("option", v.equals(cur) ? " selected" : "", escapeHTML(v)));
  return tag("select", attr("name", name), sb.toString());
}

public String table(String[] a) { return tag("table", a, null); }
public String end_table() { return "</table>"; }
public String thead(String s) { return tag("thead", "", s); }
public String tbody() { return "<tbody>"; }
public String tr(String s) { return tag("tr", "", s); }
public String th(String s) { return tag("th", "", s); }
public static String td(String s) { return tag("td", "", s); }
public static String td(String[] a, String s) { return tag("td", a, s); }

public String b(String s) { return tag("b", "", s); }
public String b(String[] a, String s) { return tag("b", a, s); }
public String i(String[] a) { return tag("i", a, null); }
public String tt(String s) { return tag("tt", "", s); }
public String pre() { return "<pre>"; }
public String pre(String s) { return tag("pre", "", s); }
public String pre(String raw, String s) { return tag("pre", attrs(raw), s); }
public String p() { return "<p>"; }
public String br() { return "<br>"; }
public String hr() { return "<hr>"; }
public String div(String s) { return tag("div", "", s); }
public String div(String raw, String s) { return tag("div", attrs(raw), s); }
public String div(String[] a, String s) { return tag("div", a, s); }
public String span(String[] a, String s) { return tag("span", a, s); }
public String h1(String s) { return tag("h1", "", s); }
public String h1(String[] a, String s) { return tag("h1", a, s); }
public String h4(String s) { return tag("h4", "", s); }
public String script(String s) { return tag("script", "", s); }
public String jscript(String name) { return tag("script", attr("src", script_name() + "docs/" + name), ""); }
public String style(String s) { return tag("style", "", s); }
public String base(String[] a) { return tag("base", a, null); }
}
