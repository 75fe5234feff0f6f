package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.DataProviders;

public class TreeComponentLayouterTest {

  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  /** the cycle 0, 1, 2 and the tree 3 (with the children 4 and 5) hanging from node 0 */
  Node[] n = GenericTreeLayouterTest.tree(graph, -1, 0, 1, 0, 3, 3);
  double dummyX, dummyY, dummyWidth;
  int seen;

  /** Puts the cycle in a row and the dummy node at (dummyX, dummyY). */
  Layouter core = new Layouter() {
    public boolean canLayout(LayoutGraph g) {
      return true;
    }

    public void doLayout(LayoutGraph g) {
      DataProvider dummies = g.getDataProvider(TreeComponentLayouter.DUMMY_NODE_DPKEY);
      seen = g.nodeCount();
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        if (dummies.getBool(nc.node())) {
          dummyWidth = g.getWidth(nc.node());
          g.setCenter(nc.node(), dummyX, dummyY);
        } else {
          g.setCenter(nc.node(), 100 * nc.node().index(), 0);
        }
      }
    }
  };

  void layout() {
    TreeComponentLayouter layouter = new TreeComponentLayouter(new GenericTreeLayouter());
    layouter.setCoreLayouter(core);
    layouter.doLayout(graph);
  }

  @Test
  public void testTreeComponentLaidOutAsTree() {
    graph.createEdge(n[2], n[0]);
    dummyX = 300;
    dummyY = 200;
    layout();
    // the core layouter sees the cycle and one dummy node as wide as the tree
    assertEquals(4, seen);
    assertEquals(6, graph.nodeCount());
    assertEquals(100, dummyWidth, 1e-9);
    // the tree lies at the dummy's place, drawn by the tree layouter
    assertEquals(dummyX, graph.getCenterX(n[3]), 1e-9);
    assertEquals(graph.getY(n[4]), graph.getY(n[5]), 1e-9);
    assertTrue(graph.getY(n[4]) > graph.getY(n[3]) && graph.getCenterX(n[4]) < dummyX && graph.getCenterX(n[5]) > dummyX);

    // a dummy left of the tree's parent gets the tree mirrored
    dummyX = -300;
    layout();
    assertTrue(graph.getCenterX(n[4]) > dummyX && graph.getCenterX(n[5]) < dummyX);
  }

  @Test
  public void testMirroredTreeKeepsItsTargetPorts() {
    graph.createEdge(n[2], n[0]);
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, DataProviders.createConstantDataProvider(PortConstraint.create(PortConstraint.NORTH)));
    graph.addDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY,
        DataProviders.createConstantDataProvider(new DefaultPortAssignment(DefaultPortAssignment.MODE_PORT_CONSTRAINTS)));
    // a dummy above the tree's parent gets the tree mirrored upwards, its edges enter from below
    dummyY = -200;
    layout();
    for (int i = 4; i < 6; i++) {
      assertTrue(graph.getCenterY(n[i]) < graph.getCenterY(n[3]));
      assertEquals(graph.getY(n[i]) + 20, graph.getTargetPointAbs(n[i].firstInEdge()).y, 1e-9);
    }
  }
}
