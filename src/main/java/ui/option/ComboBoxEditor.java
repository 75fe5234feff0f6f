/*
 * Edits an enum item's value with a combo box listing the item's values, or an empty list for
 * other items. Cells are drawn through a RendererDelegate holding either the item's own list cell
 * renderer or a default one showing localised texts. Selection events clear the undefined state
 * and pass the selection to setValue, whose valueChanged hook selects it in the box.
 */
package ui.option;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Edits the value of an {@link EnumItem} with a combo box. The values are
 * shown with the item's {@link ImageOptionItem#ATTRIBUTE_LISTCELL_RENDERER}
 * if it has one, else as their localised texts (key: item key + ".VALUE." + value).
 */
public class ComboBoxEditor extends AbstractItemEditor {

  private final JComboBox comboBox;

  public ComboBoxEditor(OptionItem item, final GuiFactory guiFactory) {
    super(item);
    comboBox = new JComboBox(item instanceof EnumItem ? ((EnumItem) item).getEnum() : new Object[0]);
    RendererDelegate renderer = new RendererDelegate();
    // Any attribute value that is not a ListCellRenderer, including none, falls back to the
    // localised default renderer.
    Object listRenderer = item.getAttribute(ImageOptionItem.ATTRIBUTE_LISTCELL_RENDERER);
    if (listRenderer instanceof ListCellRenderer) {
      renderer.setListRenderer((ListCellRenderer) listRenderer);
    } else {
      final String keyPrefix = EditorUtils.getResourceKey(item) + ".VALUE.";
      renderer.setListRenderer(new DefaultListCellRenderer() {
        public Component getListCellRendererComponent(JList list, Object v, int index,
            boolean isSelected, boolean cellHasFocus) {
          // Example: for an item named size with no context and value 3, the key is size.VALUE.3,
          // and the text falls back to "3" when there is no factory or no entry; a null value
          // shows as empty text.
          String text = v != null ? EditorUtils.localize(guiFactory, keyPrefix + v, v.toString()) : "";
          return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        }
      });
    }
    renderer.setEditor(this);
    comboBox.setRenderer(renderer);
    // The value is set before the action listener is added, so the initial selection is not
    // reported back through it.
    setValue(item.getValue());
    comboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // With auto commit on, clearing the flag first means the commit that follows the value
        // report writes the new value to the item.
        setValueUndefined(false);
        setValue(comboBox.getSelectedItem());
      }
    });
    setValueUndefined(item.isValueUndefined());
    setEnabled(item.isEnabled());
  }

  void valueChanged() {
    comboBox.setSelectedItem(getValue());
  }

  public JComponent getComponent() {
    return comboBox;
  }
}
