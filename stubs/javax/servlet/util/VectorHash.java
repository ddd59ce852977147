// Stand-in for the JGI web framework's VectorHash: each key holds a Vector of all values put under it.
package javax.servlet.util;

import java.util.Hashtable;
import java.util.Vector;

public class VectorHash extends Hashtable {

  @Override
  public synchronized Object put(Object key, Object value) {
    Vector values = get((String) key);
    if (values == null)
      super.put(key, values = new Vector());
    values.add(value);
    return values;
  }

  public synchronized Vector get(String key) {
    return (Vector) super.get(key);
  }
}
