package y.view;

import java.awt.geom.Rectangle2D;

/**
 * Scratch objects for painting on the event dispatch thread.
 */
final class PaintCache
{
  private static final PaintCache instance = new PaintCache();

  /** A scratch rectangle; painters set all of its fields before use. */
  final Rectangle2D.Double tempRectangle = new Rectangle2D.Double();

  private PaintCache()
  {
  }

  static PaintCache getInstance()
  {
    return instance;
  }
}
