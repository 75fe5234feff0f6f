package ui.option;

import java.math.BigInteger;

import y.util.ObjectStringConverter;

/**
 * Converts Integers to and from text, clamping them to a range.
 */
final class IntStringConverter implements ObjectStringConverter {
  static final BigInteger MIN_VALUE = BigInteger.valueOf(Integer.MIN_VALUE);
  static final BigInteger MAX_VALUE = BigInteger.valueOf(Integer.MAX_VALUE);
  private final BigInteger min;
  private final BigInteger max;

  IntStringConverter(int min, int max) {
    this(BigInteger.valueOf(min), BigInteger.valueOf(max));
  }

  IntStringConverter(BigInteger min, BigInteger max) {
    this.min = min;
    this.max = max;
  }

  public String convertToString(Object obj, Class expectingClass) {
    return obj != null ? obj.toString() : null;
  }

  /**
   * Returns <code>null</code> for an empty text.
   * @throws NumberFormatException if the text is no integer.
   */
  public Object convertToObject(String text, Class expectingClass) {
    if (text == null || text.length() == 0) {
      return null;
    }
    BigInteger i = new BigInteger(text);
    return new Integer(i.max(min).min(max).intValue());
  }
}
