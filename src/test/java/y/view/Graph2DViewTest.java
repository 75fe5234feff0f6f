/*
 * Paints a Graph2DView into an image and checks pixels while zoom and centre change, and checks
 * how a view switches to a new graph. The paint helper renders the whole view into an image of its
 * size. With a 200x100 view centred on the origin at zoom 1, world (x,y) maps to pixel (x+100,
 * y+50), and the pixel checks follow from that.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Node;

public class Graph2DViewTest {

  private static final int RED = Color.red.getRGB();
  private static final int WHITE = Color.white.getRGB();

  private static BufferedImage paint(Graph2DView view) {
    // The image matches the view size, so pixel coordinates equal view coordinates.
    BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D gfx = image.createGraphics();
    view.paint(gfx);
    gfx.dispose();
    return image;
  }

  @Test
  public void paintsTheGraphUnderZoomAndCenter() {
    Graph2D g = new Graph2D();
    Node n = g.createNode(0, 0, 40, 40, "");
    g.getRealizer(n).setFillColor(Color.red);
    // Creating the view also registers it as the graph's current view.
    Graph2DView view = new Graph2DView(g);
    assertSame(view, g.getCurrentView());
    view.setSize(200, 100);
    // doLayout sizes the inner canvas; without it the view would paint nothing at the size just
    // set.
    view.doLayout();
    view.setCenter(0, 0);
    BufferedImage image = paint(view);
    assertEquals(RED, image.getRGB(100, 50));
    // The 40-wide node spans pixels 80..120, so x 115 is inside it and x 125 outside.
    assertEquals(RED, image.getRGB(115, 50));
    assertEquals(WHITE, image.getRGB(125, 50));

    // zoomed in around the center, the node covers 80 pixels
    view.setZoom(2);
    // At zoom 2 the node spans pixels 60..140.
    assertEquals(RED, paint(view).getRGB(135, 50));
    assertEquals(0, view.getCenter().getX(), 1e-9);
    // (90 - 100) / 2 + 0 = -5 world units.
    assertEquals(-5, view.toWorldCoordX(90), 1e-9);
    // 200x100 pixels at zoom 2 show 100x50 world units around the centre.
    assertEquals(new java.awt.Rectangle(-50, -25, 100, 50), view.getVisibleRect());

    view.setCenter(500, 0);
    assertEquals(WHITE, paint(view).getRGB(100, 50));
    view.fitContent();
    // After fitContent the node is back at the middle, and the 100-pixel height now spans about 60
    // world units.
    assertEquals(RED, paint(view).getRGB(100, 50));
    assertEquals(100 / 60.0, view.getZoom(), 0.05);
  }

  @Test
  public void aNewGraphIsAnnouncedAndRegistered() {
    Graph2D first = new Graph2D();
    Graph2DView view = new Graph2DView(first);
    final List changes = new ArrayList();
    // Listens on the view component for the "Graph2D" property only.
    view.getComponent().addPropertyChangeListener("Graph2D", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        changes.add(e.getNewValue());
      }
    });
    Graph2D second = new Graph2D();
    view.setGraph2D(second);
    assertEquals(1, changes.size());
    assertSame(second, changes.get(0));
    // The old graph no longer lists any view, and the new one has the view as its current view.
    assertFalse(first.getViews().ok());
    assertSame(view, second.getCurrentView());
    assertSame(second, view.getGraph2D());
  }
}
