// Stand-in for the JGI web framework's Unchecked: wraps a checked exception with a message.
package javax.servlet.util;

public class Unchecked extends RuntimeException {

  public Unchecked(Throwable cause, String message) {
    super(message, cause);
  }

  public static void trace(String message) {
    new Throwable(message).printStackTrace();
  }
}
