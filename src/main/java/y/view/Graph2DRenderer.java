package y.view;

import java.awt.Graphics2D;

/**
 * Paints a Graph2D in world coordinates.
 */
public interface Graph2DRenderer
{
  /** Paints the given graph. */
  public void paint(Graphics2D gfx, Graph2D graph);
}
