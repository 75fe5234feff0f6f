package y.view;

import java.awt.Graphics2D;

/**
 * Paints the background of a view behind the graph.
 */
public interface BackgroundRenderer
{
  /** Paints the background of the given area, in world coordinates. */
  public void paint(Graphics2D gfx, int x, int y, int w, int h);
}
