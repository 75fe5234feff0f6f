package y.view;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Rendering hints of the viewer.
 */
public final class YRenderingHints
{
  /** Turns the painting of selection marks on or off. */
  public static final RenderingHints.Key KEY_SELECTION_PAINTING = new Key(1);
  public static final Object VALUE_SELECTION_PAINTING_ON = "SelectionPaintingOn";
  public static final Object VALUE_SELECTION_PAINTING_OFF = "SelectionPaintingOff";

  private YRenderingHints()
  {
  }

  /**
   * Returns whether selection marks should be painted on the given graphics,
   * i.e. unless the selection painting hint is off.
   */
  public static boolean isSelectionPaintingEnabled(Graphics2D gfx)
  {
    return gfx.getRenderingHint(KEY_SELECTION_PAINTING) != VALUE_SELECTION_PAINTING_OFF;
  }

  private static final class Key extends RenderingHints.Key
  {
    Key(int id)
    {
      super(id);
    }

    public boolean isCompatibleValue(Object value)
    {
      return value == VALUE_SELECTION_PAINTING_ON || value == VALUE_SELECTION_PAINTING_OFF;
    }
  }
}
