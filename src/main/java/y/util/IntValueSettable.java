package y.util;

/**
 * An object that takes an int value.
 */
public interface IntValueSettable {

  void setValue(int value);
}
