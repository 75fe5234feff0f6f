package y.util;

/**
 * The version of this library.
 */
public class YVersion {

  private YVersion() {
  }

  public static String currentVersionString() {
    return "1.0";
  }
}
