/*
 * Shows an icon option's value in a label and offers no way to edit it; the constructor copies the
 * item's value, undefined flag and enabled state, and valueChanged puts the current value on the
 * label.
 */
package ui.option;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Shows the Icon of an {@link IconOptionItem}.
 */
public class IconItemEditor extends AbstractItemEditor {

  private final JLabel label = new JLabel();

  public IconItemEditor(IconOptionItem item, GuiFactory guiFactory) {
    super(item);
    setValue(item.getValue());
    setValueUndefined(item.isValueUndefined());
    setEnabled(item.isEnabled());
  }

  void valueChanged() {
    label.setIcon((Icon) getValue());
  }

  public JComponent getComponent() {
    return label;
  }
}
