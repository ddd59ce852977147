/*
 * Builds a six-row table, starts a server on it and requests one query in the diff and store
 * formats. The requests come before any store, right after it, as a second user, and after rows
 * change. The JDBC connection stays open throughout, so the same statement can add the user and
 * change the data while the server runs.
 */
package com.dorrevex;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jhttpd.Server;
import org.junit.jupiter.api.Test;

// Job 7: format store, then diff, through the running server, on MariaDB database bt_static;
// the diff shows a changed, a deleted and an inserted row in context format.
class StoreDiffTest {

  static HttpClient client = HttpClient.newHttpClient();

  static String get(HttpServer http, String path) throws Exception {
    return get(http, path, "backend:backend");
  }

  /**
   * Each request authenticates with the given user:password as HTTP Basic credentials.
   */
  static String get(HttpServer http, String path, String login) throws Exception {
    HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http.getAddress().getPort()
        + "/jsql/MSQLOCAL/bt_static/" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()))
      .build();
    return client.send(req, HttpResponse.BodyHandlers.ofString()).body();
  }

  /**
   * A user's salt is read from the console page fetched as that user.
   */
  static String salt(HttpServer http, String login) throws Exception {
    Matcher m = Pattern.compile("name='_salt' value='(\\d+)'").matcher(get(http, "clickable.console", login));
    assertTrue(m.find());
    return m.group(1);
  }

  @Test
  void storeThenDiff() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "backend", "backend");
         Statement s = c.createStatement()) {
      s.execute("drop database if exists bt_static");
      s.execute("create database bt_static");
      s.execute("create table bt_static.t (id int primary key, name varchar(20))");
      s.execute("insert into bt_static.t values (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e'), (6, 'f')");
      HttpServer http = Server.start(0);
      try {
        String run = "clickable.results?_salt=" + salt(http, "backend:backend") + "&_sql="
          + URLEncoder.encode("select concat(id, ' ', name) from t order by id", StandardCharsets.UTF_8)
          + "&_format=";

        assertTrue(get(http, run + "diff").contains("Use store to save a result set to compare against."));
        assertTrue(get(http, run + "store").contains("Results stored."));
        assertTrue(get(http, run + "diff").contains("Stored and Current result sets are identical."));
        // another user has stored nothing
        s.execute("create user if not exists bt_other@localhost identified by 'other'");
        s.execute("grant select on bt_static.* to bt_other@localhost");
        // The first run of digits in run is the salt, since nothing before it holds a digit, so
        // replaceFirst swaps in the other user's salt.
        String other = get(http, run.replaceFirst("\\d+", salt(http, "bt_other:other")) + "diff", "bt_other:other");
        assertTrue(other.contains("Use store to save a result set"), other);

        // Row 2 changes, row 4 goes and row 7 arrives, one of each kind of edit.
        s.execute("update bt_static.t set name = 'B' where id = 2");
        s.execute("delete from bt_static.t where id = 4");
        s.execute("insert into bt_static.t values (7, 'g')");
        String page = get(http, run + "diff");
        // In the context format, ! marks the changed row, - the deleted one, + the inserted one
        // and two spaces the unchanged rows; both sides span rows 1 to 6.
        assertTrue(page.contains("*** Stored Results.\n--- Current Results.\n1 a\n"
          + "***************\n*** 1,6 ****\n  1 a\n! 2 b\n  3 c\n- 4 d\n  5 e\n  6 f\n"
          + "--- 1,6 ----\n  1 a\n! 2 B\n  3 c\n  5 e\n  6 f\n+ 7 g\n"), page);
      } finally {
        // Stopped in finally, so a failed assertion still frees the server.
        http.stop(0);
      }
    }
  }
}
