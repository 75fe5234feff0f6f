package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something that can paint itself in world coordinates.
 */
public interface Drawable
{
  /** Paints this drawable. */
  public void paint(Graphics2D gfx);

  /** Returns the bounds of this drawable in world coordinates. */
  public Rectangle getBounds();
}
