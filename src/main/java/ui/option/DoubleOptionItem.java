package ui.option;

import java.util.Locale;

/**
 * An option item for a Double value. If both bounds are set, it is edited
 * with a slider.
 */
public class DoubleOptionItem extends ObjectOptionItem {

  /**
   * The lower bound, a Double.
   */
  public static final String ATTRIBUTE_MIN_VALUE = "DoubleOptionItem.minValue";

  /**
   * The upper bound, a Double.
   */
  public static final String ATTRIBUTE_MAX_VALUE = "DoubleOptionItem.maxValue";

  /**
   * The number of decimal digits of the slider, a Number.
   */
  public static final String ATTRIBUTE_PRECISION = "DoubleOptionItem.precision";

  /**
   * Whether only non-negative values are accepted, a Boolean.
   */
  public static final String ATTRIBUTE_UNSIGNED = "DoubleOptionItem.unsigned";

  /**
   * The Locale whose decimal separator the editors use; the default locale
   * unless set.
   */
  public static final String ATTRIBUTE_LOCALE = "DoubleOptionItem.locale";

  public DoubleOptionItem(String name, double value) {
    super(name, new Double(value));
    setClassType(double.class);
    setAttribute(ATTRIBUTE_LOCALE, Locale.getDefault());
  }

  /**
   * Creates a bounded item, edited with a slider of one decimal digit.
   */
  public DoubleOptionItem(String name, double value, double min, double max) {
    this(name, value);
    setAttribute(ATTRIBUTE_MIN_VALUE, new Double(min));
    setAttribute(ATTRIBUTE_MAX_VALUE, new Double(max));
    setAttribute(ATTRIBUTE_PRECISION, new Integer(1));
  }
}
