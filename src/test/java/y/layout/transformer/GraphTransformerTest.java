package y.layout.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.DefaultLayoutGraph;

public class GraphTransformerTest {

  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  Node n0, n1;
  Edge e;

  /** n0 (20x10) at (0,0), n1 (20x10) at (100,50); an edge with the bend (100,0) and the source port (5,3). */
  public GraphTransformerTest() {
    n0 = node(0, 0);
    n1 = node(100, 50);
    e = graph.createEdge(n0, n1);
    List bends = new ArrayList();
    bends.add(new YPoint(100, 0));
    graph.setPoints(e, new YPointPath(bends));
    graph.setSourcePointRel(e, new YPoint(5, 3));
  }

  Node node(double x, double y) {
    Node n = graph.createNode();
    graph.setSize(n, 20, 10);
    graph.setCenter(n, x, y);
    return n;
  }

  void transform(int operation) {
    GraphTransformer transformer = new GraphTransformer();
    transformer.setOperation(operation);
    transformer.setRotationAngle(90);
    transformer.setScaleFactor(2);
    transformer.setScaleNodeSize(true);
    transformer.setTranslateX(10);
    transformer.setTranslateY(-5);
    transformer.doLayout(graph);
  }

  void assertPoint(double x, double y, YPoint p) {
    assertEquals(x, p.x, 1e-9);
    assertEquals(y, p.y, 1e-9);
  }

  YPoint bend() {
    return (YPoint) graph.getPointList(e).first();
  }

  @Test
  public void testMirror() {
    // the bounds are (-10,-5) 120x60: mirrored at y = 25 and at x = 50
    transform(GraphTransformer.MIRROR_XAXIS);
    assertPoint(0, 50, graph.getCenter(n0));
    assertPoint(100, 50, bend());
    assertPoint(5, -3, graph.getSourcePointRel(e));
    transform(GraphTransformer.MIRROR_YAXIS);
    assertPoint(100, 50, graph.getCenter(n0));
    assertPoint(0, 50, bend());
    assertPoint(-5, -3, graph.getSourcePointRel(e));
  }

  @Test
  public void testRotate() {
    transform(GraphTransformer.ROTATE);
    // 90 degrees about the center (50,25) of the bounds
    assertPoint(75, -25, graph.getCenter(n0));
    assertPoint(25, 75, graph.getCenter(n1));
    assertPoint(75, 75, bend());

    // best fit for a tall layout turns the wide one upright
    GraphTransformer transformer = new GraphTransformer();
    transformer.setOperation(GraphTransformer.ROTATE);
    transformer.setBestFitRotationEnabled(true);
    transformer.setPreferedLayoutSize(1, 3);
    graph.setCenter(n1, 300, 0);
    graph.setPoints(e, new YPointPath(new ArrayList()));
    transformer.doLayout(graph);
    Rectangle r = graph.getBoundingBox();
    assertTrue(r.height > 2 * r.width);
  }

  @Test
  public void testScaleAndTranslate() {
    transform(GraphTransformer.SCALE);
    // doubled about the center (50,25), node sizes and ports too
    assertPoint(-50, -25, graph.getCenter(n0));
    assertPoint(150, 75, graph.getCenter(n1));
    assertEquals(40, graph.getWidth(n1), 1e-9);
    assertPoint(150, -25, bend());
    assertPoint(10, 6, graph.getSourcePointRel(e));
    transform(GraphTransformer.TRANSLATE);
    assertPoint(-40, -30, graph.getCenter(n0));
    assertPoint(160, -30, bend());
  }

  @Test
  public void testStaticHelpers() {
    GraphTransformer.translate(graph, 10, 20);
    assertPoint(10, 20, graph.getCenter(n0));
    assertPoint(110, 20, bend());

    // a turn by 70 or 250 degrees makes the triangle of the centers and the bend three times as tall as wide
    assertEquals(70, GraphTransformer.findBestFitRotationAngle(graph, 1, 3) % 180, 1e-9);

    GraphTransformer.scaleToRect(graph, new Rectangle(0, 0, 220, 110));
    // node centers scaled by 2, then moved into the corner
    assertEquals(new Rectangle(0, 0, 220, 110), graph.getBoundingBox());

    GraphTransformer.setMaximalBounds(graph, 500, 500, 60, 60);
    assertTrue(new Rectangle(499, 499, 62, 62).contains(
        new Rectangle((int) graph.getX(n0), (int) graph.getY(n0), 20, 10)));
    assertTrue(new Rectangle(499, 499, 62, 62).contains(
        new Rectangle((int) graph.getX(n1), (int) graph.getY(n1), 20, 10)));
  }
}
