// Stand-in for the jhttpd server's Util: settings, environment, files and JDBC connections.
// Settings come from system properties; jsql.properties on the class path supplies the defaults.
package org.jhttpd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.security.auth.login.Configuration;

public final class Util {

  static {
    try (InputStream in = Util.class.getResourceAsStream("/jsql.properties")) {
      Properties settings = new Properties();
      if (in != null)
        settings.load(in);
      for (String name : settings.stringPropertyNames())
        if (System.getProperty(name) == null)
          System.setProperty(name, settings.getProperty(name));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static String getProperty(String name) {
    return System.getProperty(name);
  }

  public static void setProperty(String name, String value) {
    System.setProperty(name, value);
  }

  public static String getenv(String name) {
    return System.getenv(name);
  }

  public static InputStream inputStream(String path) throws IOException {
    return new FileInputStream(path);
  }

  public static OutputStream outputStream(String path) throws IOException {
    return new FileOutputStream(path);
  }

  public static BufferedReader fileReader(String path) throws IOException {
    return new BufferedReader(new FileReader(path));
  }

  public static boolean mkdir(String path) {
    return new File(path).mkdirs();
  }

  public static String[] list(String path) {
    return new File(path).list();
  }

  public static Connection connect(String url, String user, String password) throws SQLException {
    return DriverManager.getConnection(url, user, password);
  }

  public static Connection connect(String url, Properties info) throws SQLException {
    return DriverManager.getConnection(url, info);
  }

  public static void setConfiguration(Configuration config) {
    Configuration.setConfiguration(config);
  }

  public static void loadDriver(String className) {
    try {
      Class.forName(className);
    } catch (Throwable e) {
      System.err.println("Could not load driver " + className + ": " + e);
    }
  }
}
