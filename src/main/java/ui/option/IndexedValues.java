package ui.option;

/**
 * An array of values, which may be <code>null</code>, looked up by index.
 */
class IndexedValues {

  private final Object[] values;

  IndexedValues(Object[] values) {
    this.values = values;
  }

  /**
   * Returns the index of the value, or -1 if it is absent.
   */
  int indexOf(Object value) {
    for (int i = 0; values != null && i < values.length; i++) {
      if (!EditorUtils.differs(values[i], value)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the value at the index, or <code>null</code> for -1.
   */
  Object valueAt(int index) {
    return index < 0 ? null : values[index];
  }
}
