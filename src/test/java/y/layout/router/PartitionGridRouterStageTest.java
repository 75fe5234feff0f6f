/*
 * Checks that a router stage around an orthogonal edge router keeps every edge path strictly
 * inside a 2x2 partition grid, which a constant data provider attaches to the graph, even when a
 * wall node makes a route above the grid shorter. Each test fills a fresh graph through the node
 * helper, runs the stage and checks the paths with the shared RoutedPaths check. A second test
 * runs the stage with no core router at all.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.YCursor;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.util.DataProviders;

public class PartitionGridRouterStageTest {

  /**
   * JUnit 4 builds a new instance for each test method, so every test starts with an empty graph.
   */
  DefaultLayoutGraph graph = new DefaultLayoutGraph();

  /**
   * Sets the size before the location, so the node covers x to x + w and y to y + h.
   */
  Node node(double x, double y, double w, double h) {
    Node n = graph.createNode();
    graph.setSize(n, w, h);
    graph.setLocation(n, x, y);
    return n;
  }

  @Test
  public void testRoutesInsideGrid() {
    // two rows and two columns, each 100 wide, from 0 to 200
    PartitionGrid grid = new PartitionGrid(2, 2);
    for (int i = 0; i < 2; i++) {
      grid.getRow(i).setOriginalPosition(100 * i);
      grid.getRow(i).setOriginalHeight(100);
      grid.getColumn(i).setOriginalPosition(100 * i);
      grid.getColumn(i).setOriginalWidth(100);
    }
    graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    // a and c just below the top border, a wall between them: the short way runs above the grid
    Node a = node(10, 2, 30, 30);
    Node c = node(160, 2, 30, 30);
    // The wall spans x 90 to 110 and y 2 to 97, across the column border at 100, so a and c cannot
    // be joined straight through the top row.
    node(90, 2, 20, 95);
    Node b = node(130, 130, 30, 30);
    graph.createEdge(a, c);
    graph.createEdge(a, b);
    graph.createEdge(c, b);

    PartitionGridRouterStage stage = new PartitionGridRouterStage(new OrthogonalEdgeRouter());
    assertTrue(stage.canLayout(graph));
    stage.doLayout(graph);
    // The stage must neither add nor remove graph elements: still a, c, the wall and b, and three
    // edges.
    assertEquals(4, graph.N());
    assertEquals(3, graph.E());
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      RoutedPaths.assertRouted(graph, e);
      for (YCursor yc = graph.getPathList(e).cursor(); yc.ok(); yc.next()) {
        YPoint p = (YPoint) yc.current();
        // The bounds are strict, so no point may lie on the grid border at 0 or 200, and no
        // segment may take the shorter way above y = 0.
        assertTrue(p.x > 0 && p.x < 200 && p.y > 0 && p.y < 200);
      }
    }
    // Column 1 must keep its computed position at its original 100.
    assertEquals(100, grid.getColumn(1).getComputedPosition(), 0);
  }

  @Test
  public void testForwardsWithoutCoreLayouter() {
    // There is no core router; the test only requires canLayout to hold and doLayout to finish
    // without an exception.
    PartitionGridRouterStage stage = new PartitionGridRouterStage();
    graph.createEdge(node(0, 0, 30, 30), node(100, 0, 30, 30));
    assertTrue(stage.canLayout(graph));
    stage.doLayout(graph);
  }
}
