/*
 * Counts names in a tree where each node maps a name to its child subtree and holds its own count,
 * and renders the tree as nested parentheses.
 */
package com.dorrevex;

import java.util.Enumeration;
import java.util.Hashtable;

// CountTree -- tree of counted names, rendered as nested parentheses

final class CountTree extends Hashtable
{

  int count;

  final CountTree child(String s) {
    // Null names are filed under "?" instead of failing.
    if( s == null ) s = "?";
    CountTree child = (CountTree) get(s);
    if( child == null ) 
      put(s, child = new CountTree());
    return child;
  }

  final String render() {
    if( isEmpty() ) return "";
    StringBuffer buf = new StringBuffer();
    for( Enumeration e = this.keys(); e.hasMoreElements(); ) {
      String s = (String) e.nextElement();
      CountTree node = (CountTree) get(s);
      // Example: a child with count 3 under key a renders as 3xa; a count of 0 or 1 adds no
      // prefix. Entries follow Hashtable key order, not insertion order.
      if( node.count > 1 ) s = "" + node.count + "x" + s;
      buf.append(" " + s + node.render());
    }
    // substring(1) drops the space added before the first entry.
    return "(" + buf.toString().substring(1) + ")";
  }

}
