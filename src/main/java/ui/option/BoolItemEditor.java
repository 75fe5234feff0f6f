/*
 * Edits a Boolean with a check box that itself holds the value: getValue reads the box, setValue
 * only sets the box, and the box's item listener reports each toggle and clears the undefined
 * state.
 */
package ui.option;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Edits a Boolean value with a check box.
 */
public class BoolItemEditor extends AbstractItemEditor {

  private final JCheckBox checkBox;

  public BoolItemEditor(OptionItem item) {
    super(item);
    checkBox = new JCheckBox();
    checkBox.setSelected(Boolean.TRUE.equals(item.getValue()));
    checkBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        setValueUndefined(false);
        boolean selected = checkBox.isSelected();
        // The old value is the negation of the new one, since a toggle flips the state.
        publishValueChange(EditorUtils.toBoolean(!selected), EditorUtils.toBoolean(selected));
      }
    });
    // The box was set before the listener was added, so its initial state is not reported as a
    // change.
    setValueUndefined(item.isValueUndefined());
    setEnabled(item.isEnabled());
  }

  public Object getValue() {
    return EditorUtils.toBoolean(checkBox.isSelected());
  }

  public void setValue(Object value) {
    checkBox.setSelected(Boolean.TRUE.equals(value));
  }

  public JComponent getComponent() {
    return checkBox;
  }
}
