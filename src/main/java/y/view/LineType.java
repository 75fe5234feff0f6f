package y.view;

import java.awt.BasicStroke;
import java.util.HashMap;
import java.util.Map;

/**
 * A stroke with a width and one of the styles line, dashed, dotted and
 * dashed-dotted.
 */
public class LineType extends BasicStroke
{
  public static final byte LINE_STYLE = 0;
  public static final byte DASHED_STYLE = 1;
  public static final byte DOTTED_STYLE = 2;
  public static final byte DASHED_DOTTED_STYLE = 3;

  private static final Map types = new HashMap();

  /** A solid line of width 1. */
  public static final LineType LINE_1 = getLineType(1, LINE_STYLE);

  private final byte style;

  private LineType(float width, byte style, float[] dash)
  {
    super(width, CAP_SQUARE, JOIN_MITER, 10, dash, 0);
    this.style = style;
  }

  /**
   * Returns the line type of the given width and style.
   */
  public static LineType getLineType(float width, byte style)
  {
    String key = width + " " + style;
    LineType type = (LineType) types.get(key);
    if (type == null) {
      float w = width;
      float[] dash;
      switch (style) {
        case DASHED_STYLE:
          dash = new float[]{6 * w, 4 * w};
          break;
        case DOTTED_STYLE:
          dash = new float[]{w, 2 * w};
          break;
        case DASHED_DOTTED_STYLE:
          dash = new float[]{6 * w, 2 * w, w, 2 * w};
          break;
        default:
          dash = null;
          style = LINE_STYLE;
      }
      type = new LineType(w, style, dash);
      types.put(key, type);
    }
    return type;
  }

  /** Returns the style of this line type. */
  public byte getLineStyle()
  {
    return style;
  }
}
