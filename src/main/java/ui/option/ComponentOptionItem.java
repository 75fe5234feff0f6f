package ui.option;

import javax.swing.JComponent;

/**
 * An option item whose value is a component that is shown as its editor.
 */
public class ComponentOptionItem extends ObjectOptionItem {

  public ComponentOptionItem(String name, JComponent value) {
    super(name, value);
    setClassType(JComponent.class);
  }

  public JComponent getEditor() {
    return (JComponent) getValue();
  }
}
