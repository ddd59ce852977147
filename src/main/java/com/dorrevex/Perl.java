/*
 * Static helpers that mirror Perl builtins: regex capture, string splitting, warnings to stderr,
 * and whole-file load and save through Util streams.
 */
package com.dorrevex;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.util.Unchecked;

import org.jhttpd.Util;

// Perl -- emulate perl builtins

public class Perl
{

/**
 * Returns the groups of the first match only, without group 0, or null when nothing matches; a
 * pattern with no groups gives an empty array.
 */
static String[] match(String s, String script) {
  Pattern pattern = Pattern.compile(script, 0);
  Matcher matcher = pattern.matcher(s);
  if (!matcher.find()) return null;

  String[] result = new String[matcher.groupCount()];
  for( int i = 0; i < result.length; i++ )
    result[i] = matcher.group(i+1);
  return result;
}

/**
 * Concatenates the groups of every match in order: pattern (a)(b) over abab gives a, b, a, b. A
 * group that took no part adds null.
 */
static String[] matchAll(String s, String script) {
  Pattern pattern = Pattern.compile(script, 0);
  Matcher matcher = pattern.matcher(s);
  List array = new ArrayList();
  for( ; matcher.find(); ) {
    for( int i = 1; i <= matcher.groupCount(); i++ )
      array.add(matcher.group(i));
  }
  return (String[]) array.toArray(new String[array.size()]);
}

static String getprop(String s) { return Util.getProperty(s); }

public static void warn(String s) { 
  warn(s, null);
}

public static void warn(String s, Exception x) { 
  System.err.println(s + (x != null ? x.getMessage() : "")); 
}

public static String capitalise(String s) {
  return Character.toUpperCase(s.charAt(0)) + s.substring(1);
}

/**
 * Delimiters come first; each character of tokens separates, and empty fields between adjacent
 * separators are dropped.
 */
public static String[] split(String tokens, String sentence) {
  StringTokenizer st = new StringTokenizer(sentence, tokens);
  String[] array = new String[st.countTokens()];
  for( int i=0; i < array.length; i++ )
    array[i] = st.nextToken();
  return array;
}

public static String[] array(Enumeration e) {
  Vector v = new Vector();
  while( e.hasMoreElements() )
    v.addElement(e.nextElement());
  return (String[]) v.toArray(new String[v.size()]);
}

/**
 * Any failure yields null instead of an exception; bytes decode with the platform default charset.
 */
static String load(String s) { 
  try( InputStream in = Util.inputStream(s) ) {
    byte[] buf = in.readAllBytes();
    return new String(buf, 0, buf.length);
  }
  catch(Throwable e) { return null; }
}

/**
 * Unlike load, failures propagate, wrapped in Unchecked.
 */
static void save(String s, String text) { 
  try( OutputStream out = Util.outputStream(s) ) {
    out.write(text.getBytes());
  }
  catch(Throwable e) { throw new Unchecked(e, "save"); }
}

}
