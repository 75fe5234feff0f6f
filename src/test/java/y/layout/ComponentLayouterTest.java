package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;

public class ComponentLayouterTest {

  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  Node p, q, r, s;

  /** Components {p, q}, {r} lying on the first one, and {s} far away; all 30x30. */
  public ComponentLayouterTest() {
    p = node(0, 0);
    q = node(60, 0);
    r = node(20, 10);
    s = node(300, 300);
    graph.createEdge(p, q);
  }

  Node node(double x, double y) {
    Node n = graph.createNode();
    graph.setSize(n, 30, 30);
    graph.setCenter(n, x, y);
    return n;
  }

  Rectangle2D box(Node a, Node b) {
    NodeList nodes = new NodeList();
    nodes.add(a);
    nodes.add(b);
    return LayoutTool.getBoundingBox(graph, nodes.nodes());
  }

  void assertCenter(double x, double y, Node n) {
    assertEquals(new YPoint(x, y), graph.getCenter(n));
  }

  @Test
  public void testArrangedInRows() {
    ComponentLayouter layouter = new ComponentLayouter();
    layouter.doLayout(graph);
    Rectangle2D pq = box(p, q);
    assertFalse(pq.intersects(box(r, r)) || pq.intersects(box(s, s)) || box(r, r).intersects(box(s, s)));
    assertEquals(60, graph.getCenterX(q) - graph.getCenterX(p), 1e-9);

    // nodes with one given id form one component and keep their distance
    NodeMap ids = graph.createNodeMap();
    ids.set(r, "rs");
    ids.set(s, "rs");
    graph.addDataProvider(ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY, ids);
    graph.setCenter(r, graph.getCenterX(s) - 10, graph.getCenterY(s));
    layouter.doLayout(graph);
    assertEquals(10, graph.getCenterX(s) - graph.getCenterX(r), 1e-9);
  }

  @Test
  public void testFromSketch() {
    ComponentLayouter layouter = new ComponentLayouter();
    // the components stay where they are, overlapping or not
    layouter.setStyle((byte) 0x20);
    layouter.doLayout(graph);
    assertCenter(20, 10, r);
    // without overlaps: r moves right of {p, q} by the component spacing
    layouter.setStyle((byte) 0x60);
    layouter.doLayout(graph);
    assertCenter(0, 0, p);
    assertCenter(300, 300, s);
    assertCenter(75 + 10 + 15, 10, r);
  }
}
