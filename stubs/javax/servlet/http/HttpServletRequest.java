// Stand-in for the request type of JGI, the small web framework the pages were written
// against (no registry serves it): what org.jhttpd.Server read from the HTTP request.
package javax.servlet.http;

import java.util.Map;
import java.util.Vector;

public class HttpServletRequest {

String servletPath, pathInfo, query, serverName;
int serverPort;
Map<String, String> headers;
Map<String, Vector> parameters;

// headers are keyed by lower-case name
public HttpServletRequest(String servletPath, String pathInfo, String query, String serverName,
                          int serverPort, Map<String, String> headers, Map<String, Vector> parameters) {
  this.servletPath = servletPath;
  this.pathInfo = pathInfo;
  this.query = query;
  this.serverName = serverName;
  this.serverPort = serverPort;
  this.headers = headers;
  this.parameters = parameters;
}

public String getHeader(String name) { return headers.get(name.toLowerCase()); }
public String getServletPath() { return servletPath; }
public String getPathInfo() { return pathInfo; }
public String getQueryString() { return query; }
// the path with the query, so that callers may append &name=value
public String getRequestURI() { return servletPath + pathInfo + "?" + (query == null ? "" : query); }
public String getServerName() { return serverName; }
public int getServerPort() { return serverPort; }
// each name maps to the Vector of its values
public Map getParameterMap() { return parameters; }
}
