// Stand-in for the JGI web framework's StringHash: a table of strings with sorted key lists.
package javax.servlet.util;

import java.util.Arrays;
import java.util.Hashtable;

public class StringHash extends Hashtable<String, String> {

  public String[] sortedKeys() {
    return sortedKeys(this);
  }

  public static String[] sortedKeys(Hashtable table) {
    return sort((String[]) table.keySet().toArray(new String[0]));
  }

  public static String[] sort(String[] array) {
    Arrays.sort(array);
    return array;
  }
}
