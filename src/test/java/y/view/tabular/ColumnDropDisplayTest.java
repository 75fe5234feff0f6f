package y.view.tabular;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import y.view.DropSupport;
import y.view.DropSupportDisplayTest;
import y.view.Graph2DView;

/** Columns dragged into a table of a view; AWT drag and drop needs a display. */
public class ColumnDropDisplayTest {

  @Before
  public void needsADisplay() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
  }

  @Test
  public void dropsColumnsIntoAnEmptyTableAndIntoColumns() {
    TableSupportTest tables = new TableSupportTest();
    TableGroupNodeRealizer t = tables.table(0, 1);
    t.setFrame(-100, -50, 200, 100);
    Graph2DView view = new Graph2DView(t.getOwnerGraph2D());
    view.setSize(200, 100);
    view.doLayout();
    view.setCenter(0, 0);
    new DropSupport().setListener(view, DataFlavor.stringFlavor, new ColumnDropTargetListener(view));
    StringSelection column = new StringSelection("column");
    TableGroupNodeRealizer.Table table = t.getTable();

    // into the empty table: a column of the default width, 10, with a header of 10
    DropSupportDisplayTest.dragAndDrop(view, column, 100, 50, 100, 50);
    assertEquals(1, table.columnCount());
    TableGroupNodeRealizer.Column first = table.getColumn(0);
    assertEquals(10, first.getWidth(), 1e-9);
    assertEquals(10, first.getInsets().top, 1e-9);
    assertEquals(10, t.getWidth(), 1e-9);

    // below its header, into the column; on the right half of its header, after it
    DropSupportDisplayTest.dragAndDrop(view, column, 5, 50, 5, 50);
    assertEquals(1, first.columnCount());
    assertEquals(10, first.getColumn(0).getWidth(), 1e-9);
    assertEquals(10, first.getWidth(), 1e-9);
    DropSupportDisplayTest.dragAndDrop(view, column, 2, 2, 8, 2);
    assertEquals(2, table.columnCount());
    assertSame(first, table.getColumn(0));
  }
}
