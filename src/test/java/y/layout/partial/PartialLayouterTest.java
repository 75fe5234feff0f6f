package y.layout.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;

public class PartialLayouterTest {

  @Test
  public void placesOnlyThePartialNodes() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = new Node[6];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 30);
    }
    g.setLocation(n[0], 0, 0);
    g.setLocation(n[1], 0, 100);
    g.setLocation(n[2], 0, 200);
    g.setLocation(n[5], 60, 100);
    // the partial nodes start on top of the fixed ones
    g.setLocation(n[3], 0, 100);
    g.setLocation(n[4], 10, 110);
    int[][] edges = {{0, 1}, {1, 2}, {0, 5}, {1, 3}, {3, 2}, {3, 4}};
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(n[edges[i][0]], n[edges[i][1]]);
    }
    Edge up = g.createEdge(n[5], n[0]);
    NodeMap partial = g.createNodeMap();
    partial.setBool(n[3], true);
    partial.setBool(n[4], true);
    g.addDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY, partial);
    YRectangle[] old = new YRectangle[n.length];
    for (int i = 0; i < n.length; i++) {
      old[i] = g.getRectangle(n[i]);
    }
    new PartialLayouter().doLayout(g);
    for (int i = 0; i < n.length; i++) {
      YRectangle r = g.getRectangle(n[i]);
      if (!partial.getBool(n[i])) {
        assertEquals(old[i].toString(), r.toString());
      }
      for (int k = 0; k < i; k++) {
        YRectangle s = g.getRectangle(n[k]);
        assertTrue(r.x + r.width <= s.x || s.x + s.width <= r.x || r.y + r.height <= s.y || s.y + s.height <= r.y);
      }
    }
    // the upward edge 5 -> 0 keeps its direction
    assertEquals(n[5], up.source());
    // 3 lies between its neighbours 1 and 2, 4 below 3
    assertTrue(g.getY(n[1]) + 30 <= g.getY(n[3]) && g.getY(n[3]) + 30 <= g.getY(n[2]));
    assertTrue(g.getY(n[3]) + 30 <= g.getY(n[4]));
  }

  /**
   * Lays out nodes at the fixed places and partial ones that start at (0, 0), with the given
   * edges, and checks: the fixed nodes keep their places, no two nodes touch, and every edge
   * ends in a lower row than it starts.
   */
  static void assertPlacedInRows(double[][] fixed, int partialCount, int[][] edges) {
    LayoutGraph g = new DefaultLayoutGraph();
    NodeMap partial = g.createNodeMap();
    Node[] n = new Node[fixed.length + partialCount];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 30);
      if (i < fixed.length) {
        g.setLocation(n[i], fixed[i][0], fixed[i][1]);
      } else {
        partial.setBool(n[i], true);
      }
    }
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(n[edges[i][0]], n[edges[i][1]]);
    }
    g.addDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY, partial);
    new PartialLayouter().doLayout(g);
    for (int i = 0; i < n.length; i++) {
      YRectangle r = g.getRectangle(n[i]);
      if (i < fixed.length) {
        assertEquals(fixed[i][0], r.x, 0);
        assertEquals(fixed[i][1], r.y, 0);
      }
      for (int k = 0; k < i; k++) {
        YRectangle s = g.getRectangle(n[k]);
        assertTrue(r.x + r.width < s.x || s.x + s.width < r.x || r.y + r.height < s.y || s.y + s.height < r.y);
      }
    }
    for (int i = 0; i < edges.length; i++) {
      assertTrue(g.getY(n[edges[i][0]]) + 30 < g.getY(n[edges[i][1]]));
    }
  }

  @Test
  public void partialNodesGoBelowTheirPredecessors() {
    // a chain 3 -> p -> q below the lowest fixed node
    assertPlacedInRows(new double[][]{{0, 0}, {0, 100}, {60, 100}, {0, 200}}, 2,
        new int[][]{{0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 4}, {4, 5}});
    // a chain of partial nodes only
    assertPlacedInRows(new double[0][], 3, new int[][]{{0, 1}, {1, 2}});
    // a partial node below n1
    assertPlacedInRows(new double[][]{{0, 0}, {0, 100}}, 1, new int[][]{{0, 1}, {1, 2}});
  }

  @Test
  public void chainsBeyondTheOuterFixedLayers() {
    // p shares its layer with n4, which lies close below n3; q lies in the layer below
    assertPlacedInRows(new double[][]{{100, 0}, {0, 100}, {200, 100}, {100, 200}, {200, 245}}, 2,
        new int[][]{{0, 1}, {0, 2}, {1, 3}, {2, 3}, {2, 4}, {3, 5}, {5, 6}});
    // the same upside down: q -> p -> n1, p shares its layer with n0 close above n1
    assertPlacedInRows(new double[][]{{200, 0}, {100, 45}, {0, 145}, {200, 145}, {100, 245}}, 2,
        new int[][]{{2, 4}, {3, 4}, {1, 2}, {1, 3}, {0, 3}, {6, 5}, {5, 1}});
  }
}
