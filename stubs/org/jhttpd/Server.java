// Stand-in for the jhttpd HTTP server that ran the JGI pages: serves the page class jsql on
// 127.0.0.1 (port from setting jsql.port) with the JDK's com.sun.net.httpserver.
// /jsql/SERVER/DATABASE/OBJECT.NAME calls NAME_page() or renders the frames() layout NAME;
// /jsql/docs/... and /xtab/... are static files from the class path.
package org.jhttpd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.JGIServlet;

public class Server {

final Class pageClass;
// one page object per user name
final Map<String, JGIServlet> pages = new HashMap<>();

Server(Class pageClass) { this.pageClass = pageClass; }

public static void main(String[] args) throws Exception {
  HttpServer http = start(Integer.parseInt(Util.getProperty("jsql.port")));
  System.out.println("Serving http://127.0.0.1:" + http.getAddress().getPort() + "/jsql/");
}

public static HttpServer start(int port) throws Exception {
  Server server = new Server(Class.forName("jsql"));
  HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
  http.createContext("/", ex -> {
    try {
      server.handle(ex);
    } catch (Throwable t) {
      t.printStackTrace();
      send(ex, 500, "text/plain", t.toString().getBytes(StandardCharsets.UTF_8));
    } finally {
      ex.close();
    }
  });
  http.setExecutor(Executors.newCachedThreadPool());
  http.start();
  return http;
}

static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
  if (type.startsWith("text/") && !type.contains("charset"))
    type += "; charset=" + HttpServletResponse.CHARSET;
  ex.getResponseHeaders().set("Content-Type", type);
  ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
  if (body.length > 0) ex.getResponseBody().write(body);
}

void handle(HttpExchange ex) throws Exception {
  String path = ex.getRequestURI().getPath();
  if (path.startsWith("/jsql/docs/") || path.startsWith("/xtab/")) {
    file(ex, path.substring(path.startsWith("/xtab/") ? 1 : 6));
    return;
  }
  if (!path.equals("/jsql") && !path.startsWith("/jsql/")) {
    send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
    return;
  }
  String[] login = credentials(ex.getRequestHeaders().getFirst("Authorization"));
  if (login == null) {
    refuse(ex, new byte[0]);
    return;
  }
  JGIServlet page;
  synchronized (pages) {
    page = pages.get(login[0]);
    if (page == null)
      pages.put(login[0], page = (JGIServlet) pageClass.getDeclaredConstructor().newInstance());
  }
  synchronized (page) {
    serve(ex, page, login, path.substring(5));
  }
}

static void refuse(HttpExchange ex, byte[] body) throws IOException {
  ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"jsql\", charset=\"UTF-8\"");
  send(ex, 401, "text/html", body);
}

// name and password of HTTP Basic authentication, null when absent
static String[] credentials(String auth) {
  if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
  String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
  int i = s.indexOf(':');
  return i < 0 ? null : new String[]{s.substring(0, i), s.substring(i + 1)};
}

// info is the path after /jsql: /SERVER/DATABASE/OBJECT.NAME, /SERVER/DATABASE.NAME, /SERVER/DATABASE,
// /OBJECT.NAME; NAME is a page or a layout, else the whole last part is the OBJECT
void serve(HttpExchange ex, JGIServlet page, String[] login, String info) throws Exception {
  String[] segs = info.replaceAll("^/+|/+$", "").split("/+");
  int n = segs[0].isEmpty() ? 0 : Math.min(segs.length, 3);
  String[] parts = {null, null, "clickable"};
  String name = n == 3 ? "object" : "basic";
  for (int i = 0; i < n; i++) parts[i] = segs[i];
  String last = n == 0 ? "" : segs[n - 1];
  int dot = last.lastIndexOf('.');
  if (dot > 0 && page.knows(last.substring(dot + 1))) {
    name = last.substring(dot + 1);
    parts[n == 1 ? 2 : n - 1] = last.substring(0, dot);
    if (n == 1) parts[0] = null;
  }
  String query = ex.getRequestURI().getRawQuery();
  Map<String, String> headers = new HashMap<>();
  for (String h : ex.getRequestHeaders().keySet())
    headers.put(h.toLowerCase(), ex.getRequestHeaders().getFirst(h));
  Map<String, Vector> values = new HashMap<>();
  if (query != null)
    for (String pair : query.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      values.computeIfAbsent(k, x -> new Vector()).add(v);
    }
  String cookies = headers.get("cookie");
  if (cookies != null)
    for (String c : cookies.split(";\\s*")) {
      int eq = c.indexOf('=');
      if (eq > 0) values.computeIfAbsent("COOKIE" + c.substring(0, eq).trim(), x -> new Vector()).add(c.substring(eq + 1));
    }
  Hashtable params = new Hashtable();
  for (Map.Entry<String, Vector> e : values.entrySet())
    params.put(e.getKey(), e.getValue().get(0));
  String host = headers.get("host");
  String serverName = host == null ? "127.0.0.1" : host.replaceAll(":\\d+$", "");
  HttpServletResponse response = new HttpServletResponse();
  page.request = new HttpServletRequest("/jsql", info, query, serverName,
    ex.getLocalAddress().getPort(), headers, values);
  page.response = response;
  page.out = response.getWriter();
  page.params = params;
  page.user = login[0];
  page.password = login[1];
  page.pathServer = parts[0];
  page.pathDatabase = parts[1];
  page.pathObject = parts[2];
  if (!page.serve(name)) {
    refuse(ex, response.body.toByteArray());
    return;
  }
  if (response.location != null)
    ex.getResponseHeaders().set("Location", response.location);
  send(ex, response.status, response.contentType, response.body.toByteArray());
}

// a file under docs/ or xtab/ of the class path; no extension: the type is sniffed
static void file(HttpExchange ex, String name) throws IOException {
  InputStream in = name.contains("..") ? null : Server.class.getClassLoader().getResourceAsStream(name);
  if (in == null) {
    send(ex, 404, "text/plain", ("Not found: " + name).getBytes(StandardCharsets.UTF_8));
    return;
  }
  byte[] body;
  try (in) { body = in.readAllBytes(); }
  String type = URLConnection.guessContentTypeFromName(name);
  if (type == null)
    type = URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(body));
  send(ex, 200, type == null ? "application/octet-stream" : type, body);
}
}
