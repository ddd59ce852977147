// Stand-in for JGICore of JGI, the small CGI.pm-like web framework the pages were
// written against (no registry serves it): the static HTML helpers.
package javax.servlet.http;

public class JGICore {

public static final String CHARSET = "UTF-8";

// attribute lists are given as arrays of name, value pairs
public static String[] attr(String... a) { return a; }

// ` k='v'` pairs; a single entry renders as is (attr("nowrap"))
public static String attrs(String[] a) {
  if (a == null) return "";
  if (a.length == 1) return " " + a[0];
  StringBuilder sb = new StringBuilder();
  for (int i = 0; i < a.length; i += 2) {
    if (i + 1 == a.length) sb.append(" " + a[i]);
    else if (a[i + 1] != null) sb.append(" " + a[i] + "='" + a[i + 1].replace("'", "&#39;") + "'");
  }
  return sb.toString();
}

// a raw attribute string, as in div("style='...'", s)
public static String attrs(String raw) {
  return raw == null || raw.length() == 0 ? "" : " " + raw;
}

public static String tag(String name, String attrs, String content) {
  return "<" + name + attrs + ">" + (content == null ? "" : content + "</" + name + ">");
}

public static String l(String label, String url) { return l(label, url, null, null); }

public static String l(String label, String url, String title, String target) {
  return tag("a", attrs(attr("href", url, "title", title, "target", target)), label);
}

// keeps runs of spaces; tags in s stay whole
public static String nbsp(String s) {
  return s == null ? null : s.replace("  ", " &nbsp;").replace("\t", " &nbsp; &nbsp;");
}

public static String escapeHTML(String s) {
  return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
}
}
