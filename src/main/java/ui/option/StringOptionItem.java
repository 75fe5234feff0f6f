package ui.option;

/**
 * An option item for text.
 */
public class StringOptionItem extends StringBasedOptionItem {

  /**
   * The number of text rows (an Integer); more than one gives a text area.
   */
  public static final String ATTRIBUTE_ROWS = "StringOptionItem.rows";

  /**
   * The number of text rows (an Integer) used when the item is edited in a table.
   */
  public static final String ATTRIBUTE_POPUP_ROWS = "StringOptionItem.popupRows";

  public StringOptionItem(String name, String value) {
    super(name, value);
    setClassType(String.class);
  }
}
