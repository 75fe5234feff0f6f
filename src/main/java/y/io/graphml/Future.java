package y.io.graphml;

/** Holds a value that becomes known only later, such as the data map a parse fills. */
public class Future {
  private Object value;

  /** Called once the value is known. */
  public void onValueDetermined(Object value) {
    this.value = value;
  }

  /** The value, or null while it is not known yet. */
  public Object getValue() {
    return value;
  }
}
