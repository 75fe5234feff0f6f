package y.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;

public class OrthogonalLayouterTest {

  /** a graph of n nodes of the given size with the edges of the index pairs */
  static DefaultLayoutGraph graph(int n, double w, double h, int[][] edges) {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], w + 3 * (i % 3), h + 5 * (i % 2));
      g.setCenter(v[i], 97 * i % 300, 53 * i % 200);
    }
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(v[edges[i][0]], v[edges[i][1]]);
    }
    return g;
  }

  static int[][] complete(int n) {
    int[][] edges = new int[n * (n - 1) / 2][];
    int k = 0;
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        edges[k++] = new int[]{i, j};
      }
    }
    return edges;
  }

  /**
   * Checks an orthogonal drawing: every edge path is axis-parallel and starts
   * and ends on its nodes, node centers lie on the grid, nodes do not overlap and
   * no segment runs through a node.
   */
  static void assertOrthogonal(LayoutGraph g, int grid) {
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      assertEquals(0, Math.IEEEremainder(g.getCenterX(v), grid), 1e-6);
      assertEquals(0, Math.IEEEremainder(g.getCenterY(v), grid), 1e-6);
      for (NodeCursor nc2 = g.nodes(); nc2.ok(); nc2.next()) {
        if (nc2.node() != v) {
          assertFalse("nodes overlap", interior(g.getRectangle(v), g.getRectangle(nc2.node())));
        }
      }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      assertTrue(g.getRectangle(e.source()).contains(g.getSourcePointAbs(e)));
      assertTrue(g.getRectangle(e.target()).contains(g.getTargetPointAbs(e)));
      YCursor c = g.getPathList(e).cursor();
      YPoint p = (YPoint) c.current();
      for (c.next(); c.ok(); c.next()) {
        YPoint q = (YPoint) c.current();
        assertTrue("slanted segment of " + e, p.x == q.x || p.y == q.y);
        YRectangle segment = new YRectangle(Math.min(p.x, q.x), Math.min(p.y, q.y), Math.abs(p.x - q.x),
            Math.abs(p.y - q.y));
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
          assertFalse("edge through node", interior(segment, g.getRectangle(nc.node())));
        }
        p = q;
      }
    }
  }

  /** true if the closed box a meets the open box b. */
  static boolean interior(YRectangle a, YRectangle b) {
    return a.x < b.x + b.width - 1e-6 && b.x < a.x + a.width - 1e-6 && a.y < b.y + b.height - 1e-6
        && b.y < a.y + a.height - 1e-6;
  }

  @Test
  public void drawsPlanarAndNonPlanarGraphsInEachStyle() {
    int[][][] graphs = {
        {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 2}, {3, 4}},
        complete(5),
        {{0, 3}, {0, 4}, {0, 5}, {1, 3}, {1, 4}, {1, 5}, {2, 3}, {2, 4}, {2, 5}},
        {{0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6}, {1, 2}},
    };
    int[] styles = {OrthogonalLayouter.NORMAL_STYLE, OrthogonalLayouter.UNIFORM_STYLE,
        OrthogonalLayouter.KANDINSKY_STYLE, OrthogonalLayouter.COMPACT_STYLE};
    for (int i = 0; i < graphs.length; i++) {
      for (int s = 0; s < styles.length; s++) {
        DefaultLayoutGraph g = graph(7, 30, 20, graphs[i]);
        OrthogonalLayouter layouter = new OrthogonalLayouter();
        layouter.setLayoutStyle(styles[s]);
        layouter.setPerceivedBendsOptimizationEnabled(s % 2 == 0);
        layouter.setGrid(10 + 10 * s);
        layouter.doLayout(g);
        assertOrthogonal(g, 10 + 10 * s);
      }
    }
  }
}
