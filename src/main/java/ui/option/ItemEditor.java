package ui.option;

/**
 * An editor for the value of a single {@link OptionItem}.
 */
public interface ItemEditor extends Editor {

  /**
   * The property fired when the editor's value changes.
   */
  String PROPERTY_VALUE = OptionItem.PROPERTY_VALUE;

  OptionItem getItem();

  Object getValue();

  void setValue(Object value);

  boolean isEnabled();

  void setEnabled(boolean enabled);

  boolean isValueUndefined();

  void setValueUndefined(boolean undefined);

  boolean isAutoCommit();

  void setAutoCommit(boolean autoCommit);

  boolean isAutoAdopt();

  void setAutoAdopt(boolean autoAdopt);
}
