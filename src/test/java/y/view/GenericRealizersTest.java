/*
 * Checks that generic node and edge realizers take their painting, hit testing and path routing
 * from a named configuration registered with their factory. The node test registers an ellipse
 * configuration with a shadow and paints it into an image. The edge test registers a poly-line
 * configuration and follows how self-loops and ordinary edges are routed. The helper flatBounds
 * measures curved paths by their drawn outline alone.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;

public class GenericRealizersTest {

  /** Returns the bounds of the flattened shape, without the control points of its curves. */
  static Rectangle2D flatBounds(Shape shape) {
    // Stays null for a path with no segments, so callers get null for an empty shape.
    Rectangle2D box = null;
    double[] c = new double[6];
    // Flattening with flatness 0.01 turns curves into short line segments, so only points on the
    // drawn curve reach the box and the off-curve control points never do.
    for (PathIterator it = shape.getPathIterator(null, 0.01); !it.isDone(); it.next()) {
      // A close segment writes no coordinates, so c still holds the previous point and adding it
      // again leaves the box unchanged.
      it.currentSegment(c);
      if (box == null) {
        // The first point seeds an empty box, because Rectangle2D.add always keeps the point a box
        // was created at.
        box = new Rectangle2D.Double(c[0], c[1], 0, 0);
      }
      box.add(c[0], c[1]);
    }
    return box;
  }

  @Test
  public void genericNodeRealizerPaintsAndTestsThroughItsConfiguration() {
    // Starts from the factory's default map and replaces two entries. Painting goes through a
    // shadow around the ellipse, and hit testing uses the bare ellipse so the shadow never counts
    // as a hit.
    Map map = GenericNodeRealizer.getFactory().createDefaultConfigurationMap();
    ShapeNodePainter ellipse = new ShapeNodePainter(ShapeNodeRealizer.ELLIPSE);
    map.put(GenericNodeRealizer.Painter.class, new ShadowNodePainter(ellipse));
    map.put(GenericNodeRealizer.ContainsTest.class, ellipse);
    GenericNodeRealizer.getFactory().addConfiguration("Shadowed", map);
    GenericNodeRealizer r = new GenericNodeRealizer();
    r.setConfiguration("Shadowed");
    r.setFrame(500, 500, 60, 40);
    r.setFillColor(Color.red);
    // The frame spans x 500..560 and y 500..540, so (530,520) is its centre; (501,501) lies inside
    // the frame's corner but outside the inscribed ellipse.
    assertTrue(r.contains(530, 520));
    assertFalse(r.contains(501, 501));
    // The copy keeps the configuration name and so behaves the same way.
    NodeRealizer copy = r.createCopy();
    assertEquals("Shadowed", ((GenericNodeRealizer) copy).getConfiguration());
    assertFalse(copy.contains(501, 501));

    // The white background fills the whole image, so any pixel the realizer does not paint stays
    // white.
    BufferedImage image = new BufferedImage(700, 700, BufferedImage.TYPE_INT_RGB);
    Graphics2D gfx = image.createGraphics();
    gfx.setColor(Color.white);
    gfx.fillRect(0, 0, 700, 700);
    r.paint(gfx);
    assertEquals(Color.red.getRGB(), image.getRGB(530, 520));
    assertEquals(Color.white.getRGB(), image.getRGB(502, 502));
    // the shadow lies below and right of the node, a little darker than the paper
    Color shadow = new Color(image.getRGB(533, 541));
    assertTrue(shadow.getRed() < 230 && shadow.getRed() > 100);
    // Ten pixels further down lies beyond the shadow.
    assertEquals(Color.white.getRGB(), image.getRGB(530, 550));

    // an unknown configuration paints and tests the rectangle
    r.setConfiguration("unknown");
    // The fallback tests the full frame rectangle, so the corner point now counts as inside.
    assertTrue(r.contains(501, 501));
  }

  @Test
  public void polyLinePathCalculatorRoutesSelfLoopsAroundABendAboveTheNode() {
    // The default map is registered under a new name; a realizer with no configuration set is used
    // at the end for comparison.
    Map map = GenericEdgeRealizer.getFactory().createDefaultConfigurationMap();
    GenericEdgeRealizer.getFactory().addConfiguration("PolyLine", map);
    Graph2D graph = new Graph2D();
    Node n = graph.createNode(0, 0);
    Node m = graph.createNode(100, 0);
    GenericEdgeRealizer loop = new GenericEdgeRealizer();
    loop.setConfiguration("PolyLine");
    graph.createEdge(n, n, loop);
    // flatBounds is used because the loop is curved and its control points would otherwise stretch
    // the box.
    Rectangle2D box = flatBounds(loop.getPath());
    assertEquals(1, loop.bendCount());
    assertEquals(-40, loop.bends().bend().getY(), 1e-9);
    // The curve bends toward the bend at y -40 without reaching it, and its lowest point is at y
    // -15.
    assertTrue(box.getMinY() < -30 && box.getMinY() > -40);
    assertEquals(-15, box.getMaxY(), 1e-6);
    assertTrue(box.getMaxX() < 15);

    // The copy keeps the "PolyLine" configuration; clearPoints drops the copied bend so that only
    // (50,50) remains.
    GenericEdgeRealizer edge = (GenericEdgeRealizer) loop.createCopy();
    edge.clearPoints();
    edge.appendBend(50, 50);
    Edge e = graph.createEdge(n, m, edge);
    // Plain getBounds2D is enough here: maxY 50 is the bend itself, and maxX 85 ends 15 short of
    // m's centre at x 100.
    box = graph.getRealizer(e).getPath().getBounds2D();
    assertEquals(1, edge.bendCount());
    assertEquals(50, box.getMaxY(), 1e-6);
    assertEquals(85, box.getMaxX(), 1e-3);

    // without a path calculator, a self-loop gets no bend
    GenericEdgeRealizer plain = new GenericEdgeRealizer();
    graph.createEdge(m, m, plain);
    // The path is built before the bends are counted, so any routing has run by then.
    plain.getPath();
    assertEquals(0, plain.bendCount());
  }
}
