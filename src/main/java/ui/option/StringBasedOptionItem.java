package ui.option;

/**
 * Base of the items whose value is edited as text.
 */
public abstract class StringBasedOptionItem extends ObjectOptionItem {

  /**
   * The attribute or hint key of the {@link y.util.ObjectStringConverter}
   * that converts the value to and from its text.
   */
  public static final String ATTRIBUTE_CONVERTER = "StringBasedOptionItem.converter";

  protected StringBasedOptionItem(String name, Object value) {
    super(name, value);
  }
}
