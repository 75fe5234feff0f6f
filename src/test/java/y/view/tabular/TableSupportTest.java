/*
 * Tests TableSupport operations on a TableGroupNodeRealizer: adding, resizing, reordering and
 * nesting columns and rows, with child nodes and column labels moving along. It also covers the
 * label models that bind a label to a column or a row. The helpers table and child keep the graph
 * and hierarchy manager in fields, so child must be called after table on the same instance. Other
 * test classes in the package use these helpers to build their tables.
 */
package y.view.tabular;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Node;
import y.geom.OrientedRectangle;
import y.geom.YInsets;
import y.view.Graph2D;
import y.view.NodeLabel;
import y.view.hierarchy.HierarchyManager;

public class TableSupportTest {

  private Graph2D graph;
  private HierarchyManager hm;

  /** A table node at the origin with the given columns and rows of the default sizes (80 wide, 60 high). */
  TableGroupNodeRealizer table(int columns, int rows) {
    graph = new Graph2D();
    hm = new HierarchyManager(graph);
    TableGroupNodeRealizer t = new TableGroupNodeRealizer();
    hm.convertToGroupNode(graph.createNode(t));
    for (int i = 0; i < columns; i++) {
      t.getTable().addColumn();
    }
    for (int i = 0; i < rows; i++) {
      t.getTable().addRow();
    }
    // Placed at the origin after the columns and rows exist, so with default sizes and no insets,
    // cell i, j spans 80i to 80i+80 in x and 60j to 60j+60 in y.
    t.setLocation(0, 0);
    return t;
  }

  /**
   * Creates a node centred at x, y and makes it a child of the table node, using the graph and
   * manager from the last table call.
   */
  Node child(TableGroupNodeRealizer t, double x, double y) {
    Node n = graph.createNode(x, y);
    hm.setParentNode(n, t.getNode());
    return n;
  }

  @Test
  public void addsMovesAndResizesColumnsAndRowsWithTheirContents() {
    TableGroupNodeRealizer t = table(2, 2);
    TableGroupNodeRealizer.Table table = t.getTable();
    assertEquals(160, t.getWidth(), 1e-9);
    assertEquals(120, t.getHeight(), 1e-9);
    // a sits in the centre of the top-left cell and b in the centre of the bottom-right cell.
    Node a = child(t, 40, 30);
    Node b = child(t, 120, 90);
    TableGroupNodeRealizer.Column first = table.getColumn(0);
    TableGroupNodeRealizer.Column second = table.getColumn(1);
    TableSupport support = new TableSupport();

    // Inserting an 80-wide column at index 0 shifts both children right by 80, a to 120 and b to
    // 200, and widens the table to 240.
    TableGroupNodeRealizer.Column added = support.addColumn(table, 0);
    assertEquals(120, graph.getCenterX(a), 1e-9);
    assertEquals(200, graph.getCenterX(b), 1e-9);
    assertEquals(240, t.getWidth(), 1e-9);

    // Widening the new column from 80 to 100 moves a and b by 20. A width of 5 is refused: the
    // call returns false and moves nothing.
    assertTrue(support.setWidth(added, 100, false));
    assertFalse(support.setWidth(added, 5, false));
    assertEquals(140, graph.getCenterX(a), 1e-9);
    assertEquals(220, graph.getCenterX(b), 1e-9);

    NodeLabel label = t.createNodeLabel();
    label.setText("second");
    t.addLabel(label);
    label.setLabelModel(new TableGroupNodeRealizer.ColumnNodeLabelModel(2));
    label.setModelParameter(TableGroupNodeRealizer.ColumnNodeLabelModel.createParameter(second, true, 0));
    // Columns now span 0 to 100, 100 to 180 and 180 to 260, so the label of the second column is
    // centred at 220.
    assertEquals(220, label.getBox().getX() + label.getBox().getWidth() / 2, 1e-9);
    // Moving second to the front gives the order second, added, first. b lands at 40, a at 220,
    // and the label follows its column to centre 40.
    support.setIndex(second, 0);
    assertEquals(40, graph.getCenterX(b), 1e-9);
    assertEquals(220, graph.getCenterX(a), 1e-9);
    assertTrue(first.calculateBounds().contains(graph.getCenterX(a), graph.getCenterY(a)));
    // the label of a column moves with it, also in a copy of the table
    assertEquals(40, label.getBox().getX() + label.getBox().getWidth() / 2, 1e-9);
    assertEquals(2, label.getBox().getY(), 1e-9);
    // In a copy, the label model points at the copy's own column at index 0.
    TableGroupNodeRealizer copy = (TableGroupNodeRealizer) t.createCopy();
    assertSame(copy.getTable().getColumn(0), TableGroupNodeRealizer.ColumnNodeLabelModel.getColumn(copy.getLabel(0)));

    TableGroupNodeRealizer.Row top = table.getRow(0);
    // Raising the top row from 60 to 100 keeps a at 30, moves b from 90 to 130 and grows the table
    // to 160. A new 60-high row at index 0 then moves both children down by 60.
    assertTrue(support.setHeight(top, 100, false));
    assertEquals(30, graph.getCenterY(a), 1e-9);
    assertEquals(130, graph.getCenterY(b), 1e-9);
    assertEquals(160, t.getHeight(), 1e-9);
    support.addRow(table, 0);
    assertEquals(90, graph.getCenterY(a), 1e-9);
    assertEquals(190, graph.getCenterY(b), 1e-9);

    // a column with a header band nested into another column keeps its contents
    first.setInsets(new YInsets(20, 0, 0, 0));
    // first, now with a 20-high header band, is nested into added. The top level keeps two
    // columns, the children stay in their columns, and first ends at the table's right edge.
    support.setParent(first, added);
    assertSame(added, first.getParent());
    assertEquals(2, table.columnCount());
    assertTrue(first.calculateBounds().contains(graph.getCenterX(a), graph.getCenterY(a)));
    assertTrue(second.calculateBounds().contains(graph.getCenterX(b), graph.getCenterY(b)));
    assertEquals(t.getX() + t.getWidth(), first.calculateBounds().getMaxX(), 1e-9);
  }

  @Test
  public void aRowLabelPlacedByItsBoxBindsToTheInnermostRowBelow() {
    TableGroupNodeRealizer t = table(1, 1);
    // Row 0 receives two nested rows, and inner is the first of them.
    TableGroupNodeRealizer.Row inner = t.getTable().getRow(0).addRow();
    t.getTable().getRow(0).addRow();
    Rectangle2D b = inner.calculateBounds();
    TableGroupNodeRealizer.RowNodeLabelModel model = new TableGroupNodeRealizer.RowNodeLabelModel(2);
    NodeLabel label = t.createNodeLabel();
    t.addLabel(label);
    label.setLabelModel(model);
    // The oriented rectangle is anchored at the lower-left corner of inner's bounds, so the box
    // covers inner exactly. The model resolves it to inner rather than to the enclosing row.
    label.setModelParameter(model.createModelParameter(new OrientedRectangle(b.getX(), b.getMaxY(), b.getWidth(), b.getHeight()), t));
    assertSame(inner, TableGroupNodeRealizer.RowNodeLabelModel.getRow(label));
  }
}
