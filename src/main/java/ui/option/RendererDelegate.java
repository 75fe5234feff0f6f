package ui.option;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Class that delegates the rendering calls on renderers assigned to an
 * <code>ItemEditor</code>.
 */
final class RendererDelegate implements ListCellRenderer, TableCellRenderer,
  TableEditorFactory.ItemEditorOwner {

  private ListCellRenderer listRenderer;
  private final ListCellRenderer defaultListRenderer;
  private TableCellRenderer tableRenderer;
  private final TableCellRenderer defaultTableRenderer;
  private ItemEditor editor;

  /**
   * Creates a new <code>RendererDelegate</code> instance.
   */
  public RendererDelegate() {
    super();
    defaultListRenderer = new DefaultListCellRenderer();
    listRenderer = defaultListRenderer;
    defaultTableRenderer = new DefaultTableCellRenderer();
    tableRenderer = defaultTableRenderer;
  }

  /**
   * Returns the <code>ListCellRenderer</code> used by this
   * <code>RendererDelegate</code> instance.
   * @return The <code>ListCellRenderer</code> used by this
   * <code>RendererDelegate</code> instance.
   */
  public ListCellRenderer getListRenderer() {
    return listRenderer;
  }

  /**
   * Sets the <code>renderer</code> to use by
   * {@link #getListCellRendererComponent(javax.swing.JList,Object,int,boolean,boolean)}
   * @param renderer The <code>ListCellRenderer</code> used by this
   * <code>RendererDelegate</code> instance.
   */
  public void setListRenderer(ListCellRenderer renderer) {
    if (renderer == null) {
      listRenderer = defaultListRenderer;
      if (OptionItem.compatFlag == 0) {
        return;
      }
    }
    listRenderer = renderer;
  }

  /**
   * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList,Object,int,boolean,boolean
   * )
   */
  public Component getListCellRendererComponent(JList list, Object value,
                                                int index, boolean isSelected,
                                                boolean cellHasFocus) {
    if (value == OptionItem.UNDEFINED) {
      return defaultListRenderer.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
    }
    return listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
  }

  /**
   * Returns the <code>TableCellRenderer</code> used by this
   * <code>RendererDelegate</code> instance.
   * @return The <code>TableCellRenderer</code> used by this
   * <code>RendererDelegate</code> instance.
   */
  public TableCellRenderer getTableRenderer() {
    return tableRenderer;
  }

  /**
   * Sets the <code>renderer</code> to be used by
   * {@link #getTableCellRendererComponent(javax.swing.JTable,Object,boolean,boolean,int,int)}
   * @param renderer The <code>TableCellRenderer</code> used by this
   * <code>RendererDelegate</code> instance.
   */
  public void setTableRenderer(TableCellRenderer renderer) {
    tableRenderer = renderer;
  }

  /**
   * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
   * java.lang.Object, boolean, boolean, int, int)
   */
  public Component getTableCellRendererComponent(JTable table, Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus, int row,
                                                 int column) {
    if (value == OptionItem.UNDEFINED) {
      return defaultTableRenderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
    }
    return tableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
  }

  /**
   * Sets the <code>editor</code> of this <code>RendererDelegate</code>
   * instance and passes it on to those renderers that accept one.
   */
  public void setEditor(ItemEditor editor) {
    this.editor = editor;
    if (defaultTableRenderer instanceof TableEditorFactory.ItemEditorOwner) {
      ((TableEditorFactory.ItemEditorOwner)defaultTableRenderer).setEditor(editor);
    }
    if (tableRenderer instanceof TableEditorFactory.ItemEditorOwner) {
      ((TableEditorFactory.ItemEditorOwner)tableRenderer).setEditor(editor);
    }
    if (defaultListRenderer instanceof TableEditorFactory.ItemEditorOwner) {
      ((TableEditorFactory.ItemEditorOwner)defaultListRenderer).setEditor(editor);
    }
    if (listRenderer instanceof TableEditorFactory.ItemEditorOwner) {
      ((TableEditorFactory.ItemEditorOwner)listRenderer).setEditor(editor);
    }
  }
  public ItemEditor getEditor() {
    return editor;
  }
}
