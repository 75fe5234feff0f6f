package ui.option;

import javax.swing.JComponent;

/**
 * The table row of an item: it holds the value edited in the table and has no
 * component of its own.
 */
class ItemEditorNode extends AbstractItemEditor implements EditorNode {

  private boolean enabled;

  private ItemEditorNode(OptionItem item) {
    super(item);
    setValue(item.getValue());
    enabled = item.isEnabled();
    setValueUndefined(item.isValueUndefined());
  }

  static ItemEditorNode create(OptionItem item) {
    return new ItemEditorNode(item);
  }

  /**
   * A value edited in the table is defined.
   */
  void valueChanged() {
    setValueUndefined(false);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      publishEnabledChange(!enabled, enabled);
    }
  }

  public JComponent getComponent() {
    return null;
  }

  public boolean isSection() {
    return false;
  }

  public boolean isEditable() {
    return true;
  }

  public boolean isItemEditable() {
    return true;
  }

  public boolean isItemEnabled() {
    return isEnabled();
  }

  public Object getNodeAttribute(String key) {
    return item.getAttribute(key);
  }

  public String getNodeName() {
    return item.getName();
  }
}
