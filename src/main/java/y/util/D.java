package y.util;

/**
 * Debug output on the error stream.
 */
public class D {

  private D() {
  }

  /** prints o on a line of its own. */
  public static void bug(Object o) {
    System.err.println(o);
  }

  /** prints the message of the given debug level. */
  public static void bug(int level, String message) {
    bug(message);
  }

  /** prints the message of the given source. */
  public static void bug(Object source, String message) {
    bug(message);
  }

  /** prints the message of the given source and debug level. */
  public static void bug(Object source, int level, String message) {
    bug(message);
  }

  /** prints the message without ending the line. */
  public static void bu(String message) {
    System.err.print(message);
  }
}
