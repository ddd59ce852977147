/*
 * Map whose values are created on demand per key (child maps, line lists or string buffers), so
 * nested structures are built by chaining lookups.
 */
package com.dorrevex;

import java.util.ArrayList;
import java.util.HashMap;

// NodeMap -- tree based map

final class NodeMap extends HashMap
{

  // list type stored under a key of the map
  static class LineList extends ArrayList {
  }

  public final NodeMap child(String s) {
    // Each accessor casts what is already stored, so a key holding a list or buffer makes child
    // throw ClassCastException; every key must keep one value type.
    NodeMap m = (NodeMap) get(s);
    if( m == null ) put(s, m = new NodeMap());
    return m;
  }

  public final LineList list(String s) {
    LineList list = (LineList) get(s);
    if( list == null ) put(s, list = new LineList());
    return list;
  }

  public final StringBuffer buffer(String s) {
    StringBuffer buffer = (StringBuffer) get(s);
    if( buffer == null ) put(s, buffer = new StringBuffer());
    return buffer;
  }

  private String lookup(String s) {
    return (String) get(s);
  }

  private void putNumber(String s, int i) {
    put(s, new Integer(i));
  }

}
