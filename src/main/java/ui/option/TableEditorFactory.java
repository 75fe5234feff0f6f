package ui.option;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Creates the table editor of an option handler: a row per section and item,
 * the values edited in place. The cells show and edit values with the item
 * editors of a {@link DefaultEditorFactory}, built with the hint
 * {@link #TABLE_EDITING_HINT}. Items may bring their own cell renderer and
 * editor as attributes {@link #ATTRIBUTE_TABLE_RENDERER} and {@link #ATTRIBUTE_TABLE_EDITOR}.
 */
public class TableEditorFactory implements EditorFactory {

  /**
   * Where the description of the selected row is shown, an {@link InfoPosition};
   * a handler attribute or editor hint.
   */
  public static final String ATTRIBUTE_INFO_POSITION = "TableEditorFactory.infoPosition";

  /**
   * The colours of the table, a {@link Theme}; a handler attribute or editor hint.
   */
  public static final String ATTRIBUTE_THEME = "TableEditorFactory.theme";

  /**
   * Whether an item's name is its tooltip if it has no other, a Boolean.
   */
  public static final String ATTRIBUTE_USE_ITEM_NAME_AS_TOOLTIP_FALLBACK =
      "TableEditorFactory.useItemNameAsTooltipFallback";

  /**
   * An item's own TableCellEditor.
   */
  public static final String ATTRIBUTE_TABLE_EDITOR = "TableEditorFactory.tableEditor";

  /**
   * An item's own TableCellRenderer.
   */
  public static final String ATTRIBUTE_TABLE_RENDERER = "TableEditorFactory.tableRenderer";

  /**
   * The hint (Boolean.TRUE) telling an item editor factory that the editor is used in a table.
   */
  public static final String TABLE_EDITING_HINT = "TableEditorFactory.tableEditing";

  private GuiFactory guiFactory;

  public GuiFactory getGuiFactory() {
    return guiFactory;
  }

  public void setGuiFactory(GuiFactory guiFactory) {
    this.guiFactory = guiFactory;
  }

  public Editor createEditor(OptionHandler handler) {
    return createEditor(handler, null);
  }

  /**
   * Creates the table editor and registers it with the handler.
   * @param attributes hints that take precedence over the handler's attributes; may be null.
   */
  public Editor createEditor(OptionHandler handler, Map attributes) {
    OptionTableEditor editor = new OptionTableEditor(handler, this, attributes);
    handler.addEditor(editor);
    return editor;
  }

  public static Theme createTheme() {
    return new Theme();
  }

  public TableCellEditor getDefaultEditor(OptionItem item) {
    return new ItemEditorCell(item);
  }

  public TableCellRenderer getDefaultRenderer(OptionItem item) {
    return new ItemEditorCell(item);
  }

  /**
   * Shows and edits the value of one item with an item editor, created on first use.
   */
  private final class ItemEditorCell extends AbstractCellEditor
      implements TableCellEditor, TableCellRenderer {
    private final OptionItem item;
    private ItemEditor editor;
    private boolean showing;

    ItemEditorCell(OptionItem item) {
      this.item = item;
    }

    private Component show(Object value) {
      if (editor == null) {
        DefaultEditorFactory factory = new DefaultEditorFactory();
        factory.setGuiFactory(guiFactory);
        Map hints = new HashMap();
        hints.put(TABLE_EDITING_HINT, Boolean.TRUE);
        editor = factory.createEditor(item, hints);
        editor.setAutoCommit(false);
        if (editor instanceof PropertyChangeReporter && !(editor instanceof TextItemEditor)) {
          // a choice ends the editing; a text ends it with the table's keys or focus
          ((PropertyChangeReporter) editor).addPropertyChangeListener(ItemEditor.PROPERTY_VALUE,
              new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                  if (!showing) {
                    stopCellEditing();
                  }
                }
              });
        }
      }
      showing = true;
      try {
        editor.setValue(value);
      } finally {
        showing = false;
      }
      return editor.getComponent();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
        int row, int column) {
      return show(value);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
      return show(value);
    }

    public Object getCellEditorValue() {
      return editor.getValue();
    }
  }

  /**
   * A position of the description pane.
   */
  public static final class InfoPosition {
    public static final InfoPosition NONE = new InfoPosition();
    public static final InfoPosition NORTH = new InfoPosition();
    public static final InfoPosition SOUTH = new InfoPosition();
    public static final InfoPosition EAST = new InfoPosition();
    public static final InfoPosition WEST = new InfoPosition();

    private InfoPosition() {
    }
  }

  /**
   * The colours of a table editor; <code>null</code> stands for the default.
   */
  public static class Theme {
    public Color infoBackground;
    public Color infoForeground;
    public Color infoSelectionBackground;
    public Color infoSelectionForeground;
    public Color tableBackground;
    public Color tableForeground;
    public Color tableSelectionBackground;
    public Color tableSelectionForeground;
    public Color tableGridColor;
    public Color tableViewportBackground;
  }

  /**
   * A renderer or cell editor that is told the item editor of the row it works for.
   */
  public interface ItemEditorOwner {
    void setEditor(ItemEditor editor);
  }

  /**
   * A cell editor component that can select all of its text.
   */
  public interface TextSelectable {
    void selectAllText();
  }
}
