/*
 * Checks that a hierarchic layout run through a TableLayoutConfigurator, alongside a
 * GroupLayoutConfigurator, leaves each child node within the column and the row it started in. It
 * also checks that the configurator works on a graph without any groups. Preparation runs groups
 * first and tables second, and restoration runs in the reverse order after the layout.
 */
package y.view.tabular;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Node;
import y.geom.YInsets;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.view.Graph2D;
import y.view.hierarchy.GroupLayoutConfigurator;

public class TableLayoutConfiguratorTest {

  @Test
  public void aHierarchicLayoutKeepsTheNodesInTheirRowsAndColumns() {
    // A 2 by 2 table built by the helper in TableSupportTest; the child calls below reuse that
    // helper's graph and hierarchy manager.
    TableSupportTest tables = new TableSupportTest();
    TableGroupNodeRealizer t = tables.table(2, 2);
    TableGroupNodeRealizer.Table table = t.getTable();
    // a header band above the columns and one left of the rows, inside the table's insets
    table.setInsets(new YInsets(10, 10, 10, 10));
    table.getColumn(0).setInsets(new YInsets(20, 0, 0, 0));
    table.getRow(1).setInsets(new YInsets(0, 20, 0, 0));
    t.setLocation(0, 0);
    // a: first column, first row; b: second column, second row; c: first column, second row
    Node a = tables.child(t, 80, 70);
    Node b = tables.child(t, 160, 130);
    Node c = tables.child(t, 80, 130);
    Graph2D graph = t.getOwnerGraph2D();
    graph.createEdge(b, a);
    graph.createEdge(c, a);
    // The edges link nodes in different cells, and a node outside the table takes part in the
    // layout as well.
    graph.createEdge(a, graph.createNode(300, 300));

    GroupLayoutConfigurator groups = new GroupLayoutConfigurator(graph);
    TableLayoutConfigurator configurator = new TableLayoutConfigurator();
    groups.prepareAll();
    // Table preparation comes after the group preparation and is undone before it.
    configurator.prepareAll(graph);
    new IncrementalHierarchicLayouter().doLayout(graph);
    configurator.restoreAll(graph);
    groups.restoreAll();

    Node[] nodes = {a, b, c};
    // Each pair is column index then row index, matching the cells named for a, b and c above.
    int[][] cells = {{0, 0}, {1, 1}, {0, 1}};
    for (int i = 0; i < nodes.length; i++) {
      Rectangle2D box = graph.getRealizer(nodes[i]).getBoundingBox();
      assertTrue(table.getColumn(cells[i][0]).calculateBounds().contains(box));
      assertTrue(table.getRow(cells[i][1]).calculateBounds().contains(box));
    }
    // The table's auto-resize setting is still on after restoreAll.
    assertTrue(t.isAutoResizeTable());
  }

  @Test
  public void aGraphWithoutGroupsIsLaidOutThroughTheConfigurator() {
    Graph2D graph = new Graph2D();
    Node a = graph.createNode(0, 0);
    Node b = graph.createNode(0, 0);
    graph.createEdge(a, b);
    // Without group nodes the configurator still prepares and restores around the layout; with the
    // edge from a to b, the layout places b below a.
    TableLayoutConfigurator configurator = new TableLayoutConfigurator();
    configurator.prepareAll(graph);
    new IncrementalHierarchicLayouter().doLayout(graph);
    configurator.restoreAll(graph);
    assertTrue(graph.getCenterY(b) > graph.getCenterY(a));
  }
}
