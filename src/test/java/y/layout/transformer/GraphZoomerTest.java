/*
 * Checks the radial and rectangular zooms of the graph zoomer against hand-worked node centers.
 * The helpers place 10x10 nodes by center and compare centers to within 1e-9. Only centers are
 * checked, so any change to node sizes goes untested.
 */
package y.layout.transformer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Node;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;

public class GraphZoomerTest {

  DefaultLayoutGraph graph = new DefaultLayoutGraph();

  Node node(double x, double y) {
    Node n = graph.createNode();
    graph.setSize(n, 10, 10);
    graph.setCenter(n, x, y);
    return n;
  }

  void assertCenter(double x, double y, Node n) {
    YPoint p = graph.getCenter(n);
    assertEquals(x, p.x, 1e-9);
    assertEquals(y, p.y, 1e-9);
  }

  @Test
  public void testRadialZoom() {
    Node inner = node(10, 0);
    Node ring = node(0, 75);
    Node outer = node(200, 0);
    Node center = node(0, 0);
    GraphZoomer zoomer = new GraphZoomer();
    // doubled inside 50, eased between 50 and 100, shifted by 75 outside
    zoomer.addRadialZoom(new YPoint(0, 0), 50, 100, 2);
    // Worked bounds: doubling maps radius 50 to 100, and the shift by 75 maps radius 100 to 175.
    zoomer.doLayout(graph);
    assertCenter(20, 0, inner);
    // The ring node at distance 75 lies in the eased band, so it must land at 143.75, between
    // those two images; the node at the focus stays put.
    assertCenter(0, 143.75, ring);
    assertCenter(275, 0, outer);
    assertCenter(0, 0, center);
  }

  @Test
  public void testRectangularZoom() {
    Node inner = node(10, 20);
    Node above = node(0, -20);
    Node outer = node(200, 10);
    // With factor 2, the points near the origin double on both axes, so (0, -20) becomes (0, -40).
    // The far node moves from x 200 to 275, while its y of 10 still doubles to 20.
    GraphZoomer.zoomRectangular(graph, 0, 0, 50, 100, 1, 2);
    assertCenter(20, 40, inner);
    assertCenter(0, -40, above);
    assertCenter(275, 20, outer);
  }

  @Test
  public void testRectangularZoomWithAspectRatio() {
    Node inner = node(10, 20);
    Node outer = node(200, -300);
    // a zoom factor of 1 leaves every node in place, whatever the aspect ratio
    GraphZoomer.zoomRectangular(graph, 0, 0, 50, 100, 2, 1);
    // The expected centers equal the starting ones, so any movement fails the test.
    assertCenter(10, 20, inner);
    assertCenter(200, -300, outer);
  }
}
