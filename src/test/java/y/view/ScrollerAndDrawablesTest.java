/*
 * Checks that a Scroller moves a view's centre along its direction and draws its indicator. It
 * also checks that an animated focusView reaches its target zoom and centre. A separate test
 * paints a ShapeDrawable into an image. The animation steps run on the Swing event thread, so the
 * view is only examined inside invokeAndWait.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ScrollerAndDrawablesTest {

  @Test
  public void scrollerAndAnimationMoveTheView() throws Exception {
    // A 200x100 view with an empty graph, centred on the origin.
    final Graph2DView view = new Graph2DView();
    view.setSize(200, 100);
    view.doLayout();
    view.setCenter(0, 0);
    Scroller scroller = new Scroller(view, 10, 0);
    // init is called before the direction is set and before painting.
    scroller.init();
    scroller.setDirection(30, 40);
    BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D gfx = image.createGraphics();
    view.paint(gfx);
    // the scroll indicator runs from the start (10,0) along the direction
    assertTrue(image.getRGB(125, 70) != Color.white.getRGB());
    // One tick moves the centre along the unit direction (0.6, 0.8), taken from (30,40) of length
    // 50, by a distance of sqrt(50).
    scroller.actionPerformed(null);
    assertEquals(0.6 * Math.sqrt(50), view.getCenter().getX(), 1e-9);
    assertEquals(0.8 * Math.sqrt(50), view.getCenter().getY(), 1e-9);
    scroller.dispose();

    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Right after the animated call starts, the zoom is still close to its start value 1.
        view.focusView(2, new Point2D.Double(100, 50), true);
        assertEquals(1, view.getZoom(), 0.2);
      }
    });
    // The wait gives the animation time to finish before the final values are read.
    Thread.sleep(900);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        assertEquals(2, view.getZoom(), 0);
        assertEquals(100, view.getCenter().getX(), 1e-9);
        assertEquals(50, view.getCenter().getY(), 1e-9);
      }
    });
  }

  @Test
  public void shapeDrawableFillsWithItsPaint() {
    // The 10x10 rectangle shows blue inside and green on its right edge at x 10.
    ShapeDrawable drawable = new ShapeDrawable(new Rectangle(0, 0, 10, 10), Color.red, Color.blue, Color.green, null);
    BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
    Graphics2D gfx = image.createGraphics();
    gfx.setColor(Color.black);
    drawable.paint(gfx);
    assertEquals(Color.blue.getRGB(), image.getRGB(5, 5));
    assertEquals(Color.green.getRGB(), image.getRGB(10, 5));
    // Painting leaves the colour of the graphics context as it was.
    assertEquals(Color.black, gfx.getColor());
  }
}
