package com.dorrevex;

import javax.servlet.http.JGIServlet;

import org.jhttpd.Util;

// DorreVexServlet -- the page base the settings hang on

public class DorreVexServlet extends JGIServlet
{

  // where each user's query history (and the shared "commons") is kept
  public static String historyPath = Util.getProperty("jsql.historyPath") != null
    ? Util.getProperty("jsql.historyPath") : "./history/";

}
