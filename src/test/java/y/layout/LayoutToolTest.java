/*
 * Tests LayoutTool helpers on the createGraph fixture from LayoutGraphTest and on plain rectangle
 * arrays. The first test chains bounding box, moves, reversal, rounding and path reset on one
 * graph, so each expected value builds on the steps before it. The rectangle tests check grid and
 * row packing against exact positions.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.base.YList;
import y.geom.YPoint;

public class LayoutToolTest {

  @Test
  public void testBoundingBoxMoveResetReverseRound() {
    DefaultLayoutGraph graph = LayoutGraphTest.createGraph();
    Node a = graph.firstNode();
    Node b = graph.getNodeArray()[1];
    Edge e = graph.firstEdge();

    assertEquals(new Rectangle2D.Double(0, 0, 115, 115), LayoutTool.getBoundingBox(graph, graph.nodes(), graph.edges()));
    // The edges alone span their points (10,10), (10,100) and (100,100).
    assertEquals(new Rectangle2D.Double(10, 10, 90, 90), LayoutTool.getBoundingBox(graph, graph.edges()));

    // moving a node set moves the bends of the edges inside it only
    LayoutTool.moveSubgraph(graph, new NodeList(b).nodes(), 10, 0);
    // Only b moved; edge e has one end outside the set, so its bend stays at (10,100).
    assertEquals(new YPoint(110, 100), graph.getCenter(b));
    assertEquals(new YPoint(10, 100), graph.getPointList(e).first());
    // With every node moved by (0,10) the bend moves too, and a's center goes from (10,5) to
    // (10,15).
    LayoutTool.moveSubgraph(graph, graph.nodes(), 0, 10);
    assertEquals(new YPoint(10, 110), graph.getPointList(e).first());
    assertEquals(new YPoint(10, 15), graph.getCenter(a));

    // Reversing swaps the ends, so the source offset (0,5) becomes the target offset.
    LayoutTool.reverseEdgeLayout(graph.getLayout(e));
    assertEquals(new YPoint(0, 5), graph.getTargetPointRel(e));

    // Node a is 20x10, so center (10.4,15.6) means location (0.4,10.6), which rounds to (0,11).
    graph.setCenter(a, 10.4, 15.6);
    LayoutTool.roundLayout(graph);
    assertEquals(new YPoint(0, 11), graph.getLocation(a));

    LayoutTool.resetPaths(graph);
    assertEquals(0, graph.getLayout(e).pointCount());
    assertEquals(YPoint.ORIGIN, graph.getTargetPointRel(e));
  }

  @Test
  public void testClipEdgesOnNodeBoxes() {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node a = graph.createNode();
    Node b = graph.createNode();
    graph.setSize(a, 20, 20);
    graph.setSize(b, 20, 20);
    graph.setCenter(a, 0, 0);
    graph.setCenter(b, 100, 50);
    Edge e = graph.createEdge(a, b);
    // The source box spans -10 to 10 and holds the first bend (0,5); the target box spans x 90 to
    // 110 and y 40 to 60.
    graph.setPoints(e, new YList(new Object[] {new YPoint(0, 5), new YPoint(100, 5)}));

    assertTrue(LayoutTool.isEdgeOutsideNodes(graph, e));
    LayoutTool.clipEdgesOnBB(graph);
    // the first bend lay inside the source: the path now starts where it leaves the source box
    assertEquals(new YPoint(10, 5), graph.getSourcePointAbs(e));
    // The last segment runs down from (100,5) and meets the target top at y 40; the bend inside
    // the source is cut away, leaving one bend.
    assertEquals(new YPoint(100, 40), graph.getTargetPointAbs(e));
    assertEquals(1, graph.getLayout(e).pointCount());

    // an edge inside its nodes is left as it is
    graph.setCenter(b, 5, 0);
    // With b centered at (5,0) the boxes overlap, so the straight path runs inside the nodes.
    LayoutTool.resetPath(graph, e);
    assertFalse(LayoutTool.isEdgeOutsideNodes(graph, e));
  }

  @Test
  public void testArrangeRectangles() {
    Rectangle2D[] equal = new Rectangle2D[6];
    for (int i = 0; i < equal.length; i++) {
      equal[i] = new Rectangle2D.Double(0, 0, 20, 10);
    }
    Rectangle2D result = new Rectangle2D.Double();
    // Six 20x10 boxes at ratio 1: the Dimension's width 3 matches three rows of 10 in height 30,
    // and its height 2 the two columns of 20 in width 40.
    Dimension rowsColumns = LayoutTool.arrangeRectangleGrid(equal, result, 1.0);
    assertEquals(new Dimension(3, 2), rowsColumns);
    assertEquals(new Rectangle2D.Double(0, 0, 40, 30), result);
    // Box 1 sits right of box 0, so the grid fills along a row first.
    assertEquals(new Rectangle2D.Double(20, 0, 20, 10), equal[1]);

    Rectangle2D[] rects = {
        new Rectangle2D.Double(0, 0, 10, 10), new Rectangle2D.Double(0, 0, 40, 30),
        new Rectangle2D.Double(0, 0, 30, 20), new Rectangle2D.Double(0, 0, 20, 10)};
    // Sorting the heights 30, 20, 10, 10 gives the rows {40x30}, {30x20, 20x10} and {10x10}: 60
    // high and 50 wide.
    int rows = LayoutTool.arrangeRectangleRows(rects, result, 1.0, LayoutTool.TRAILING);
    // rows by decreasing height, widened until the ratio comes close to 1; each row ends at the right border
    assertEquals(3, rows);
    assertEquals(new Rectangle2D.Double(0, 0, 50, 60), result);
    // TRAILING pushes each row to the right side, so the 40 wide first row starts at x 10 and the
    // last box at x 40.
    assertEquals(new Rectangle2D.Double(10, 0, 40, 30), rects[1]);
    assertEquals(new Rectangle2D.Double(0, 30, 30, 20), rects[2]);
    assertEquals(new Rectangle2D.Double(30, 30, 20, 10), rects[3]);
    assertEquals(new Rectangle2D.Double(40, 50, 10, 10), rects[0]);
  }

  @Test
  public void testArrangeRectangleWiderThanPlanned() {
    Rectangle2D[] wide = {new Rectangle2D.Double(0, 0, 100, 10)};
    // A single box much wider than the ratio allows still gets exactly one row.
    assertEquals(1, LayoutTool.arrangeRectangleRows(wide, new Rectangle2D.Double(), 1.0));
  }
}
