package y.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.LayoutGraph;
import y.layout.PortConstraintKeys;
import y.util.DataProviders;

public class DirectedOrthogonalLayouterTest {

  static void markDirected(LayoutGraph g) {
    g.addDataProvider(DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY,
        DataProviders.createConstantDataProvider(Boolean.TRUE));
  }

  /** true if the edge leaves the top of its source and enters the bottom of its target, going up. */
  static boolean pointsUp(LayoutGraph g, Edge e) {
    YList path = g.getPathList(e);
    YPoint s = (YPoint) path.first();
    YPoint t = (YPoint) path.last();
    return s.y == g.getY(e.source()) && ((YPoint) path.elementAt(1)).y < s.y
        && t.y == g.getY(e.target()) + g.getHeight(e.target()) && ((YPoint) path.elementAt(path.size() - 2)).y > t.y;
  }

  /**
   * Directed edges point up: in an upward planar graph every edge rises from its
   * source to its target, also the edge 0->4 that spans the st-planar third
   * graph; where the graph is not, as K3,3, each edge still leaves the top of its
   * source and enters the bottom of its target. An edge label placed in the
   * layout's turned frame lies on its edge.
   */
  @Test
  public void directedEdgesPointUp() {
    int[][][] graphs = {
        {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 4}, {4, 5}, {1, 5}, {0, 6}},
        {{0, 3}, {0, 4}, {0, 5}, {1, 3}, {1, 4}, {1, 5}, {2, 3}, {2, 4}, {2, 5}},
        {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 4}, {0, 4}},
    };
    for (int i = 0; i < graphs.length; i++) {
      DefaultLayoutGraph g = OrthogonalLayouterTest.graph(7, 30, 20, graphs[i]);
      markDirected(g);
      EdgeLabelLayoutImpl label = OrthogonalLayouterTest.edgeLabel(0);
      Edge labeled = g.firstEdge();
      g.setLabelLayout(labeled, new EdgeLabelLayout[]{label});
      DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
      layouter.setIntegratedEdgeLabelingEnabled(true);
      layouter.doLayout(g);
      OrthogonalLayouterTest.assertOrthogonal(g, 20);
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        assertTrue(pointsUp(g, ec.edge()));
        if (i != 1) {
          YList path = g.getPathList(ec.edge());
          for (int k = 1; k < path.size(); k++) {
            assertTrue(((YPoint) path.elementAt(k)).y <= ((YPoint) path.elementAt(k - 1)).y);
          }
        }
      }
      YRectangle box = OrthogonalLayouterTest.box(g, labeled, label);
      assertTrue(OrthogonalLayouterTest.onPath(g, labeled, OrthogonalLayouterTest.center(box)));
    }
  }

  /** Edges of a group at a node leave it at one point; without the group they do not. */
  @Test
  public void groupedEdgesShareTheirEnd() {
    for (int grouped = 0; grouped < 2; grouped++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node x = g.createNode();
      g.setSize(x, 60, 30);
      Edge[] edges = new Edge[3];
      for (int i = 0; i < 3; i++) {
        edges[i] = g.createEdge(x, g.createNode());
        g.setSize(edges[i].target(), 30, 20);
      }
      if (grouped == 1) {
        g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, DataProviders.createConstantDataProvider("g"));
      }
      DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
      layouter.doLayout(g);
      OrthogonalLayouterTest.assertOrthogonal(g, 20);
      YPoint p = g.getSourcePointAbs(edges[0]);
      for (int i = 1; i < 3; i++) {
        assertEquals(grouped == 1, p.equals(g.getSourcePointAbs(edges[i])));
      }
    }
  }

  /**
   * With the sketch, the embedding of a planar drawing stays: the edges leave
   * the center of a star in the cyclic order of its sketch.
   */
  @Test
  public void keepsThePlanarSketch() {
    int[][] at = {{0, 0}, {0, -100}, {100, 0}, {0, 100}, {-100, 0}};
    for (int order = 0; order < 2; order++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] v = new Node[5];
      Edge[] spokes = new Edge[5];
      for (int i = 0; i < 5; i++) {
        v[i] = g.createNode();
        g.setSize(v[i], 30, 20);
        g.setCenter(v[i], at[i][0], at[i][1] * (1 - 2 * order));
        if (i > 0) {
          spokes[i] = g.createEdge(v[0], v[i]);
        }
      }
      g.createEdge(v[1], v[2]);
      DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
      layouter.setUseSketchDrawing(true);
      layouter.doLayout(g);
      OrthogonalLayouterTest.assertOrthogonal(g, 20);
      // the directions in which the spokes leave the center, in the sketch's order read clockwise
      double[] angle = new double[5];
      for (int i = 1; i < 5; i++) {
        YList path = g.getPathList(spokes[i]);
        YPoint p = (YPoint) path.first();
        YPoint q = (YPoint) path.elementAt(1);
        angle[i] = Math.atan2(q.y - p.y, q.x - p.x);
      }
      int[] clockwise = order == 0 ? new int[]{1, 2, 3, 4} : new int[]{1, 4, 3, 2};
      int turns = 0;
      for (int k = 0; k < 4; k++) {
        if (angle[clockwise[(k + 1) % 4]] < angle[clockwise[k]]) {
          turns++;
        }
      }
      assertEquals(1, turns);
    }
  }
}
