/*
 * Edits an image option inside a table cell through a button: each press builds an
 * ImageMenuBuilder for the item and shows its menu just below the button. The cell value is stored
 * when editing starts and replaced by the menu's choice, which hides the menu and stops editing; a
 * cancelled menu cancels editing and keeps the stored value.
 */
package ui.option;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits the image of an {@link ImageOptionItem} in a table cell: a click on
 * the cell's button opens the image menu, and the choice ends the editing.
 */
class ImageTableEditor extends AbstractCellEditor
    implements TableCellEditor, ImageMenuBuilder.MenuSelectionListener {

  private final ImageOptionItem item;
  private final GuiFactory guiFactory;
  private final JButton button = new JButton("...");
  private Object value;

  ImageTableEditor(ImageOptionItem item, GuiFactory guiFactory) {
    this.item = item;
    this.guiFactory = guiFactory;
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The builder is made anew on each press with the button's current bounds, so menu images
        // are scaled to the button height less 8, at least 16: a 30-pixel button gives 22-pixel
        // images.
        ImageMenuBuilder builder = new ImageMenuBuilder(ImageTableEditor.this.item, button,
            button.getBounds(), ImageTableEditor.this.guiFactory);
        builder.setMenuSelectionListener(ImageTableEditor.this);
        builder.createMenu().show(button, 0, button.getHeight());
      }
    });
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
      int row, int column) {
    this.value = value;
    return button;
  }

  public Object getCellEditorValue() {
    return value;
  }

  public void selectFromMenu(JPopupMenu menu, Object value) {
    this.value = value;
    menu.setVisible(false);
    stopCellEditing();
  }

  public void deselect() {
    cancelCellEditing();
  }
}
