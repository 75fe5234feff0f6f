/*
 * Shows the handler from OptionHandlerTest as a JTable with one row per section followed by rows
 * for its items. Column 0 holds the section or item node, column 1 the name and column 2 the value
 * editor. As with the plain editors, edited cells reach the handler only through commitValue.
 */
package ui.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

public class TableEditorFactoryTest {

  @Test
  public void handlerAsTable() {
    OptionHandler oh = OptionHandlerTest.handler();
    Editor editor = new TableEditorFactory().createEditor(oh);
    assertTrue(oh.getEditors().contains(editor));
    JTable table = (JTable) DefaultEditorFactoryTest.find(editor.getComponent(), JTable.class);
    // section rows "" and MORE, each followed by its items
    assertEquals(8, table.getRowCount());
    EditorNode section = (EditorNode) table.getValueAt(5, 0);
    assertTrue(section.isSection());
    assertEquals("MORE", section.getNodeName());
    assertEquals("NAME", ((EditorNode) table.getValueAt(7, 1)).getNodeName());
    assertTrue(table.isCellEditable(7, 2));
    // Section rows have no value editor in column 2, so that cell cannot be edited.
    assertFalse(table.isCellEditable(5, 2));
    assertTrue(table.prepareRenderer(table.getCellRenderer(4, 2), 4, 2) instanceof javax.swing.JPanel);
    assertEquals("FACTOR", ((javax.swing.JLabel) table.prepareRenderer(table.getCellRenderer(4, 1), 4, 1)).getText());

    // a text cell
    assertTrue(table.editCellAt(7, 2));
    ((JTextField) table.getEditorComponent()).setText("cell");
    // Stopping the edit stores "cell" in the item's editor, but the handler still holds "abc"
    // until commitValue.
    assertTrue(table.getCellEditor().stopCellEditing());
    assertEquals("cell", ((ItemEditor) table.getValueAt(7, 2)).getValue());
    assertEquals("abc", oh.getString("NAME"));
    editor.commitValue();
    assertEquals("cell", oh.getString("NAME"));

    // a check box ends the editing by itself
    assertTrue(table.editCellAt(2, 2));
    ((JCheckBox) table.getEditorComponent()).doClick();
    assertFalse(table.isEditing());
    editor.commitValue();
    assertTrue(oh.getBool("SEL"));

    // collapsing a section hides its rows
    table.setValueAt(Boolean.FALSE, 5, 0);
    // Collapsing MORE removes its two item rows (8 - 2 = 6), so model row 6 is past the end and
    // reads as null.
    assertEquals(6, table.getRowCount());
    assertNull(table.getModel().getValueAt(6, 0));
  }
}
