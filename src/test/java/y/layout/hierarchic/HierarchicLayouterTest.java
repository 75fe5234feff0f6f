package y.layout.hierarchic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;

public class HierarchicLayouterTest {

  static LayoutGraph graph(int n, int[][] edges) {
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] nodes = new Node[n];
    for (int i = 0; i < n; i++) {
      nodes[i] = g.createNode();
      g.setSize(nodes[i], 30, 30);
    }
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(nodes[edges[i][0]], nodes[edges[i][1]]);
    }
    return g;
  }

  static Node node(LayoutGraph g, int i) {
    return g.getNodeArray()[i];
  }

  /** No two nodes overlap. */
  static void assertNoOverlaps(LayoutGraph g) {
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      for (int k = i + 1; k < nodes.length; k++) {
        boolean apart = g.getX(nodes[i]) + g.getWidth(nodes[i]) <= g.getX(nodes[k])
            || g.getX(nodes[k]) + g.getWidth(nodes[k]) <= g.getX(nodes[i])
            || g.getY(nodes[i]) + g.getHeight(nodes[i]) <= g.getY(nodes[k])
            || g.getY(nodes[k]) + g.getHeight(nodes[k]) <= g.getY(nodes[i]);
        assertTrue("overlap " + i + " " + k, apart);
      }
    }
  }

  /** Every segment of every edge path is horizontal or vertical. */
  static void assertOrthogonal(LayoutGraph g) {
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YList path = g.getPathList(ec.edge());
      for (ListCell lc = path.firstCell(); lc.succ() != null; lc = lc.succ()) {
        YPoint p = (YPoint) lc.getInfo();
        YPoint q = (YPoint) lc.succ().getInfo();
        assertTrue("not orthogonal: " + path, Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6);
      }
    }
  }

  static void dump(LayoutGraph g) {
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      System.out.println(nc.node() + " " + g.getCenterX(nc.node()) + "," + g.getCenterY(nc.node()));
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      System.out.println(ec.edge() + " " + g.getPathList(ec.edge()));
    }
  }

  @Test
  public void dagEdgesPointDownOrthogonally() {
    LayoutGraph g = graph(6, new int[][]{{0, 1}, {0, 2}, {1, 3}, {2, 3}, {0, 3}, {3, 4}, {0, 5}, {5, 4}});
    new HierarchicLayouter().doLayout(g);

    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      assertTrue(g.getCenterY(e.source()) < g.getCenterY(e.target()));
    }
    assertEquals(g.getCenterY(node(g, 1)), g.getCenterY(node(g, 2)), 1e-6);
    assertNoOverlaps(g);
    assertOrthogonal(g);
  }
}
