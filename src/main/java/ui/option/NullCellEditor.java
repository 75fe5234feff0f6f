/*
 * A table cell editor that gives the table no component to show and always reports null as its
 * value; stopping and cancelling come from AbstractCellEditor.
 */
package ui.option;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * A cell editor that edits nothing.
 */
class NullCellEditor extends AbstractCellEditor implements TableCellEditor {

  public Object getCellEditorValue() {
    return null;
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
      int row, int column) {
    return null;
  }
}
