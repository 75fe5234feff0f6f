package ui.option;

/**
 * An option item for a Boolean value.
 */
public class BoolOptionItem extends ObjectOptionItem {

  public BoolOptionItem(String name, boolean value) {
    super(name, EditorUtils.toBoolean(value));
    setClassType(boolean.class);
  }
}
