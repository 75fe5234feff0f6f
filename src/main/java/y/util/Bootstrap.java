package y.util;

/**
 * Created once when the list classes are loaded.
 */
public class Bootstrap {

  public Bootstrap() {
  }
}
