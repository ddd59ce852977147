/*
 * Replaces every match of a regular expression, compiling the pattern anew for each replace call.
 */
package com.dorrevex;

import java.util.regex.Pattern;

public final class RegexReplacer {

// RegexReplacer -- replaces every match of a regex

     Pattern pattern;
    String replacement;

/**
 * In rep, $n inserts group n and a backslash escapes, as Matcher.replaceAll defines.
 */
public static String replace(String s, String pat, String rep) {
  return new RegexReplacer(pat, rep).replaceIn(s);
}

private RegexReplacer(String p, String r) {
  pattern = Pattern.compile(p);
  replacement = r;
}

private String replaceIn(String s) {
  return pattern.matcher(s).replaceAll(replacement);
}

}
