/*
 * Tests ChannelEdgeRouter on two rows of nodes 100 apart, and ChannelRouter on its own. The first
 * test counts horizontal segments strictly inside the gap between the rows to check that each edge
 * gets its own line. The second limits routing to edges marked in an "affected" map, given to both
 * the path finder and the distribution stage. The third routes segments directly and reads back
 * their coordinates.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.YCursor;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;

public class ChannelEdgeRouterTest {

  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  Node[] top = new Node[3];
  Node[] bottom = new Node[3];

  /** Two rows of three 30x30 nodes with a channel from y 30 to 100 between them. */
  public ChannelEdgeRouterTest() {
    for (int i = 0; i < 3; i++) {
      top[i] = graph.createNode();
      graph.setSize(top[i], 30, 30);
      // Nodes sit at x 0, 100 and 200; the top row spans y 0..30 and the bottom row y 100..130.
      graph.setLocation(top[i], i * 100, 0);
      bottom[i] = graph.createNode();
      graph.setSize(bottom[i], 30, 30);
      graph.setLocation(bottom[i], i * 100, 100);
    }
  }

  @Test
  public void testEdgesStackedInChannel() {
    // All four edges cross the gap, and the first two cross each other.
    graph.createEdge(top[0], bottom[2]);
    graph.createEdge(top[2], bottom[0]);
    graph.createEdge(top[0], bottom[1]);
    graph.createEdge(top[1], bottom[2]);
    new ChannelEdgeRouter().doLayout(graph);
    Set lines = new HashSet();
    int segments = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      RoutedPaths.assertRouted(graph, ec.edge());
      YPoint p = null;
      for (YCursor yc = graph.getPathList(ec.edge()).cursor(); yc.ok(); yc.next()) {
        YPoint q = (YPoint) yc.current();
        // A segment counts when two consecutive points share a y strictly between 30 and 100, a
        // horizontal run inside the channel.
        if (p != null && p.y == q.y && p.y > 30 && p.y < 100) {
          // Equal y values from two edges collapse in the set, so 4 distinct values mean no two
          // edges share a line.
          lines.add(new Double(p.y));
          segments++;
        }
        p = q;
      }
    }
    // each edge crosses the channel on a line of its own
    assertEquals(4, segments);
    assertEquals(4, lines.size());
  }

  @Test
  public void testPatternRouterOnAffectedEdges() {
    Edge routed = graph.createEdge(top[0], bottom[2]);
    Edge kept = graph.createEdge(top[2], bottom[0]);
    // The string form of kept's path before routing, compared with its form afterwards.
    String straight = graph.getPathList(kept).toString();
    EdgeMap affected = graph.createEdgeMap();
    affected.setBool(routed, true);
    graph.addDataProvider("affected", affected);
    OrthogonalPatternEdgeRouter pattern = new OrthogonalPatternEdgeRouter();
    pattern.setAffectedEdgesDPKey("affected");
    ChannelEdgeRouter router = new ChannelEdgeRouter();
    router.setPathFinderStrategy(pattern);
    ((OrthogonalSegmentDistributionStage) router.getEdgeDistributionStrategy()).setAffectedEdgesDPKey("affected");
    router.doLayout(graph);
    RoutedPaths.assertRouted(graph, routed);
    assertEquals(straight, graph.getPathList(kept).toString());
  }

  @Test
  public void testChannelRouterStacksOverlappingSegments() {
    ChannelRouter router = new ChannelRouter(0, 30);
    router.addSegment("a", new YPoint(0, 0), new YPoint(100, 30));
    router.addSegment("b", new YPoint(50, 0), new YPoint(150, 30));
    // a and b overlap in x from 50 to 100 and need different coordinates; c starts at x 200, clear
    // of both.
    router.addSegment("c", new YPoint(200, 30), new YPoint(300, 30));
    router.addGroupSegment("g1", "group", new YPoint(400, 0), new YPoint(450, 30));
    // g1 and g2 share the group key and are expected to get one coordinate, even though their x
    // ranges overlap.
    router.addGroupSegment("g2", "group", new YPoint(420, 0), new YPoint(480, 0));
    assertTrue(router.containsGroupKey("group"));
    assertFalse(router.containsGroupKey("a"));
    router.route();
    // a and b need at least two sub channels, and the test expects exactly two.
    assertEquals(2, router.getSubChannelCount());
    assertTrue(router.getCoord("a") != router.getCoord("b"));
    // c overlaps nothing and gets coordinate 0.
    assertEquals(0, router.getCoord("c"), 0);
    assertEquals(router.getCoord("g1"), router.getCoord("g2"), 0);
  }
}
