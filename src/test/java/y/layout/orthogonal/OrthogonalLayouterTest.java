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
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.labeling.GreedyMISLabelingTest.NodeLabel;

public class OrthogonalLayouterTest {

  /** a graph of n nodes of a few sizes around w x h, with the edges of the index pairs */
  public static DefaultLayoutGraph graph(int n, double w, double h, int[][] edges) {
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
   * and ends on its nodes, nodes do not overlap and no segment runs through a
   * node; with a grid, node centers lie on it.
   */
  public static void assertOrthogonal(LayoutGraph g, int grid) {
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (grid > 0) {
        assertEquals(0, Math.IEEEremainder(g.getCenterX(v), grid), 1e-6);
        assertEquals(0, Math.IEEEremainder(g.getCenterY(v), grid), 1e-6);
      }
      for (NodeCursor nc2 = g.nodes(); nc2.ok(); nc2.next()) {
        assertFalse("nodes overlap", nc2.node() != v && interior(g.getRectangle(v), g.getRectangle(nc2.node())));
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
        assertTrue("slanted segment", Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6);
        YRectangle segment = new YRectangle(Math.min(p.x, q.x), Math.min(p.y, q.y), Math.abs(p.x - q.x),
            Math.abs(p.y - q.y));
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
          assertFalse("edge through node", interior(segment, g.getRectangle(nc.node())));
        }
        p = q;
      }
    }
  }

  /** true if the closed box a, which may be a segment, meets the inside of the box b. */
  static boolean interior(YRectangle a, YRectangle b) {
    return a.x < b.x + b.width - 1e-6 && b.x < a.x + a.width - 1e-6 && a.y < b.y + b.height - 1e-6
        && b.y < a.y + a.height - 1e-6;
  }

  /** true if the point lies on a segment of the path of the edge. */
  public static boolean onPath(LayoutGraph g, Edge e, YPoint point) {
    YList path = g.getPathList(e);
    for (int i = 1; i < path.size(); i++) {
      YPoint p = (YPoint) path.elementAt(i - 1);
      YPoint q = (YPoint) path.elementAt(i);
      if (Math.min(p.x, q.x) - 1e-6 <= point.x && point.x <= Math.max(p.x, q.x) + 1e-6
          && Math.min(p.y, q.y) - 1e-6 <= point.y && point.y <= Math.max(p.y, q.y) + 1e-6) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void drawsPlanarAndNonPlanarGraphsInEachStyle() {
    int[][][] graphs = {
        // planar, with a parallel edge, and isolated nodes
        {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 2}, {3, 4}, {1, 0}},
        complete(5),
        {{0, 3}, {0, 4}, {0, 5}, {1, 3}, {1, 4}, {1, 5}, {2, 3}, {2, 4}, {2, 5}},
        // a node of degree six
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
        assertEquals(7, g.nodeCount());
        assertEquals(graphs[i].length, g.edgeCount());
      }
    }
  }

  /**
   * A path, a 4-cycle and a 3x3 grid graph are drawn without bends in each
   * style: the compaction keeps the ports of every side of a node where the
   * orthogonal representation puts them and lets boxes of equal size line up.
   */
  @Test
  public void drawsPathCycleAndGridWithoutBends() {
    int[][][] graphs = {
        {{0, 1}, {1, 2}},
        {{0, 1}, {1, 2}, {2, 3}, {3, 0}},
        {{0, 1}, {0, 3}, {1, 2}, {1, 4}, {2, 5}, {3, 4}, {3, 6}, {4, 5}, {4, 7}, {5, 8}, {6, 7}, {7, 8}},
    };
    int[] styles = {OrthogonalLayouter.NORMAL_STYLE, OrthogonalLayouter.UNIFORM_STYLE,
        OrthogonalLayouter.KANDINSKY_STYLE, OrthogonalLayouter.COMPACT_STYLE,
        OrthogonalLayouter.COMPACT_STYLE | OrthogonalLayouter.UNIFORM_STYLE};
    for (int i = 0; i < graphs.length; i++) {
      for (int s = 0; s < styles.length; s++) {
        for (int grid = 20; grid <= 25; grid += 5) {
          DefaultLayoutGraph g = graph(i == 2 ? 9 : 3 + i, 30, 30, graphs[i]);
          OrthogonalLayouter layouter = new OrthogonalLayouter();
          layouter.setLayoutStyle(styles[s]);
          layouter.setGrid(grid);
          layouter.doLayout(g);
          assertOrthogonal(g, grid);
          for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            assertEquals(2, g.getPathList(ec.edge()).size());
          }
        }
      }
    }
  }

  public static EdgeLabelLayoutImpl edgeLabel(int placement) {
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    label.setOrientedBox(new OrientedRectangle(0, 12, 36, 12));
    label.setEdgeLabelModel(new FreeEdgeLabelModel());
    label.setModelParameter(new FreeEdgeLabelModel().getDefaultParameter());
    label.setPreferredPlacement((byte) placement);
    return label;
  }

  public static YRectangle box(LayoutGraph g, Edge e, EdgeLabelLayout label) {
    return label.getLabelModel().getLabelPlacement(new YDimension(36, 12), g.getLayout(e), g.getLayout(e.source()),
        g.getLayout(e.target()), label.getModelParameter()).getBoundingBox();
  }

  /**
   * Node labels keep their room (the nodes are padded) and edge labels become
   * nodes on their edges, then slide to their end: a label placed at the source
   * ends nearer to the source than one placed at the target.
   */
  @Test
  public void placesNodeAndEdgeLabels() {
    DefaultLayoutGraph g = graph(5, 30, 20, new int[][]{{0, 1}, {1, 2}, {2, 0}, {0, 3}, {3, 4}, {4, 1}, {2, 4}});
    NodeLabel[] nodeLabels = new NodeLabel[5];
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      nodeLabels[nc.node().index()] = new NodeLabel(g, nc.node(), new FreeNodeLabelModel(),
          new FreeNodeLabelModel.ModelParameter(-10, 22));
      g.setLabelLayout(nc.node(), nodeLabels[nc.node().index()]);
    }
    Edge e = g.firstEdge();
    Edge last = g.getEdgeArray()[6];
    EdgeLabelLayoutImpl atSource = edgeLabel(1);
    EdgeLabelLayoutImpl atTarget = edgeLabel(2);
    g.setLabelLayout(e, new EdgeLabelLayout[]{atSource, atTarget});
    g.setLabelLayout(last, new EdgeLabelLayout[]{edgeLabel(0)});
    OrthogonalLayouter layouter = new OrthogonalLayouter();
    LabelLayoutTranslator translator = new LabelLayoutTranslator();
    translator.setTranslateNodeLabelsEnabled(true);
    translator.setTranslateEdgeLabelsEnabled(true);
    translator.setWriteBackEdgeLabelsEnabled(true);
    layouter.setLabelLayouter(translator);
    layouter.setLabelLayouterEnabled(true);
    layouter.doLayout(g);

    assertOrthogonal(g, 20);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      for (int i = 0; i < 5; i++) {
        assertFalse(i != nc.node().index() && interior(nodeLabels[i].getBox(), g.getRectangle(nc.node())));
      }
    }
    YRectangle source = box(g, e, atSource);
    YRectangle target = box(g, e, atTarget);
    YRectangle other = box(g, last, g.getLabelLayout(last)[0]);
    YRectangle[] boxes = {source, target, other};
    for (int i = 0; i < 3; i++) {
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        assertFalse(interior(boxes[i], g.getRectangle(nc.node())));
      }
      for (int j = 0; j < i; j++) {
        assertFalse(interior(boxes[i], boxes[j]));
      }
    }
    assertTrue(onPath(g, e, center(source)) && onPath(g, e, center(target)));
    assertTrue(onPath(g, last, center(other)));
    assertTrue(distance(source, g.getCenter(e.source())) < distance(target, g.getCenter(e.source())));
  }

  public static YPoint center(YRectangle r) {
    return new YPoint(r.x + r.width / 2, r.y + r.height / 2);
  }

  static double distance(YRectangle r, YPoint p) {
    return Math.abs(center(r).x - p.x) + Math.abs(center(r).y - p.y);
  }
}
