package ui.option;

/**
 * An option item whose value is one of a fixed array of values.
 */
public class EnumOptionItem extends ObjectOptionItem implements EnumItem {

  private final Object[] values;

  public EnumOptionItem(String name, Object[] values, int selectedIndex) {
    super(name, values[selectedIndex]);
    this.values = values;
    setClassType(values.getClass().getComponentType());
  }

  public Object[] getEnum() {
    return values;
  }

  /**
   * Returns the index of the value, or -1 if the value is none of the array.
   */
  public int getIndex() {
    return new IndexedValues(values).indexOf(getValue());
  }
}
