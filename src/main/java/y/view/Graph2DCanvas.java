package y.view;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * The component of a Graph2DView that paints the graph in the view's world
 * coordinates: the background, then the graph between the view's before and
 * after layers.
 */
class Graph2DCanvas extends JComponent
{
  private final Graph2DView view;

  Graph2DCanvas(Graph2DView view)
  {
    this.view = view;
    setOpaque(true);
  }

  /**
   * Paints the overlay of a page at the given position. A canvas has no page
   * overlay, so nothing is painted.
   */
  static void paintPageOverlay(JComponent canvas, Graphics2D gfx, double x, double y)
  {
  }

  protected void paintComponent(Graphics g)
  {
    view.updateScrollBars();
    Graphics2D gfx = (Graphics2D) g.create();
    gfx.setColor(getForeground());
    gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    gfx.scale(view.getZoom(), view.getZoom());
    gfx.translate(-view.toWorldCoordX(0), -view.toWorldCoordY(0));
    Rectangle world = view.getVisibleRect();
    view.getBackgroundRenderer().paint(gfx, world.x, world.y, world.width, world.height);
    view.paintBeforeGraph(gfx);
    view.getGraph2DRenderer().paint(gfx, view.getGraph2D());
    view.paintAfterGraph(gfx);
    gfx.dispose();
  }
}
