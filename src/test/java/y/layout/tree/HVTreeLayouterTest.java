package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;

public class HVTreeLayouterTest {

  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  Node[] n = GenericTreeLayouterTest.tree(graph, -1, 0, 0, 1, 1);
  NodeMap orientation = graph.createNodeMap();

  double maxX(int i) {
    return graph.getX(n[i]) + graph.getWidth(n[i]);
  }

  double maxY(int i) {
    return graph.getY(n[i]) + graph.getHeight(n[i]);
  }

  @Test
  public void testHorizontalAndVerticalSubtrees() {
    orientation.set(n[0], HVTreeLayouter.HORIZONTAL_SUBTREE);
    orientation.set(n[1], HVTreeLayouter.VERTICAL_SUBTREE);
    graph.addDataProvider(HVTreeLayouter.SUBTREE_ORIENTATION, orientation);
    new HVTreeLayouter().doLayout(graph);
    GenericTreeLayouterTest.assertClean(graph, true);
    // the children of the root in a row, those of node 1 in a column, each right of and below the parent
    assertEquals(maxY(0) + 10, graph.getY(n[1]), 1e-9);
    assertEquals(maxY(0) + 10, graph.getY(n[2]), 1e-9);
    assertEquals(maxX(0) + 10, graph.getX(n[1]), 1e-9);
    assertEquals(maxX(3) + 10, graph.getX(n[2]), 1e-9);
    assertEquals(maxX(1) + 10, graph.getX(n[3]), 1e-9);
    assertEquals(maxX(1) + 10, graph.getX(n[4]), 1e-9);
    assertEquals(maxY(1) + 10, graph.getY(n[3]), 1e-9);
    assertEquals(maxY(3) + 10, graph.getY(n[4]), 1e-9);
  }

  @Test
  public void testOtherOrientationValueAndReversedEdge() {
    // a value that is neither constant counts as horizontal instead of leaving the node without bounds
    orientation.set(n[1], "other");
    graph.addDataProvider(HVTreeLayouter.SUBTREE_ORIENTATION, orientation);
    // an edge against the direction of the tree is laid out reversed and keeps its direction
    Edge e = n[3].firstInEdge();
    graph.reverseEdge(e);
    new HVTreeLayouter().doLayout(graph);
    GenericTreeLayouterTest.assertClean(graph, true);
    assertEquals(maxY(1) + 10, graph.getY(n[3]), 1e-9);
    assertEquals(graph.getY(n[3]), graph.getY(n[4]), 1e-9);
    assertSame(n[3], e.source());
  }
}
