/*
 * Runs the real Server on a free port and checks the jsql pages over HTTP, logged in with Basic
 * authentication to a local MariaDB/MySQL database bt_host. get() builds each request, and
 * assertFrames checks that a page is the viewer frameset loading the expected frames. The tests
 * cover the main layout, the rsql page, the object layouts, refused logins and static files.
 */
package org.jhttpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the page class jsql served by the real server, logged in to the local MariaDB
class ServerTest {

  /**
   * Shared by all tests. Its port is read for each request because the server is started on port
   * 0.
   */
  static HttpServer server;
  static final String DB = "/jsql/MSQLOCAL/bt_host";

  @BeforeAll
  static void start() throws Exception {
    // "if not exists" keeps the database across runs; the pages under DB need it to exist.
    try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "backend", "backend")) {
      c.createStatement().execute("create database if not exists bt_host");
    }
    // Port 0 lets the system choose any free port.
    server = Server.start(0);
  }

  @AfterAll
  static void stop() { server.stop(0); }

  /**
   * login is "user:password", Base64-encoded for the Basic scheme; null sends no Authorization
   * header. A new client is made for each call.
   */
  static HttpResponse<String> get(String path, String login) throws Exception {
    HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
      + server.getAddress().getPort() + path));
    if (login != null)
      rq.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
    return HttpClient.newHttpClient().send(rq.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Each frame source must appear as an absolute path under DB, for example
   * "/jsql/MSQLOCAL/bt_host/clickable.console".
   */
  static void assertFrames(String path, String... srcs) throws Exception {
    HttpResponse<String> r = get(path, "backend:backend");
    assertEquals(200, r.statusCode(), r.body());
    assertTrue(r.body().contains("<title>Web Database Viewer</title>"), r.body());
    assertTrue(r.body().contains("<frameset"), r.body());
    for (String src : srcs)
      assertTrue(r.body().contains("src='" + DB + "/" + src + "'"), path + ": " + r.body());
  }

  // job 1, also from the history link form DATABASE.NAME and without the trailing slash
  @Test
  void mainLayout() throws Exception {
    // The same frameset must come back with the trailing slash, without it, and with ".basic".
    for (String path : new String[]{DB + "/", DB, DB + ".basic"})
      assertFrames(path, "clickable.console", "clickable.results");
  }

  // job 14
  @Test
  void rsql() throws Exception {
    HttpResponse<String> r = get(DB + "/clickable.rsql", "backend:backend");
    assertEquals(200, r.statusCode());
    assertTrue(r.body().contains("hi here"), r.body());
  }

  // job 15: an object without NAME is layout object; the other layouts of jsql.frames()
  @Test
  void layouts() throws Exception {
    // The path object t with no page name, and t.sidebar, both give the same summary2/basic
    // layout.
    assertFrames(DB + "/t", "t.summary2", "t.basic");
    assertFrames(DB + "/t.sidebar", "t.summary2", "t.basic");
    assertFrames(DB + "/t.type", "t.type1", "t.type2");
    assertFrames(DB + "/t.edit", "t.saver", "t.editor");
  }

  @Test
  void loginMissingOrRefused() throws Exception {
    // Without credentials the server answers 401 and asks for Basic authentication; a wrong user
    // is refused in the same way.
    HttpResponse<String> r = get(DB + "/", null);
    assertEquals(401, r.statusCode());
    assertTrue(r.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
    assertEquals(401, get(DB + "/clickable.rsql", "bt_nobody:wrong").statusCode());
  }

  @Test
  void staticFiles() throws Exception {
    // Static files under /jsql/docs need no login. Their content type follows the file: "go" is
    // served as an image, and a missing file gives 404.
    HttpResponse<String> r = get("/jsql/docs/intro.html", null);
    assertEquals(200, r.statusCode());
    assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/html"));
    r = get("/jsql/docs/go", null);
    assertEquals(200, r.statusCode());
    assertTrue(r.headers().firstValue("Content-Type").get().startsWith("image/"));
    assertEquals(404, get("/jsql/docs/none.html", null).statusCode());
  }
}
