package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.HashMap;
import java.util.Map;

/**
 * The decoration at an end of an edge. An arrow's shape is given with its
 * tip at the origin, pointing along the positive x-axis.
 */
public class Arrow
{
  private static final byte FILLED = 0;
  private static final byte WHITE = 1;
  private static final byte LINE = 2;

  private static final Map customArrows = new HashMap();

  public static final Arrow NONE = new Arrow((byte) 1, null, LINE, null);
  public static final Arrow STANDARD = new Arrow((byte) 2, polygon(new double[]{0, 0, -12, -5, -9, 0, -12, 5}), FILLED, null);
  public static final Arrow DELTA = new Arrow((byte) 3, polygon(new double[]{0, 0, -12, -5, -12, 5}), FILLED, null);
  public static final Arrow WHITE_DELTA = new Arrow((byte) 4, DELTA.shape, WHITE, null);
  public static final Arrow DIAMOND = new Arrow((byte) 5, polygon(new double[]{0, 0, -7, -4, -14, 0, -7, 4}), FILLED, null);
  public static final Arrow WHITE_DIAMOND = new Arrow((byte) 6, DIAMOND.shape, WHITE, null);
  public static final Arrow SHORT = new Arrow((byte) 7, polygon(new double[]{0, 0, -7, -4, -7, 4}), FILLED, null);
  public static final Arrow PLAIN = new Arrow((byte) 8, openPolyline(new double[]{-12, -5, 0, 0, -12, 5}), LINE, null);
  public static final Arrow CONCAVE = new Arrow((byte) 9, polygon(new double[]{0, 0, -12, -6, -7, 0, -12, 6}), FILLED, null);
  public static final Arrow CONVEX = new Arrow((byte) 10, convex(), FILLED, null);
  public static final Arrow CIRCLE = new Arrow((byte) 11, new Ellipse2D.Double(-10, -5, 10, 10), FILLED, null);
  public static final Arrow TRANSPARENT_CIRCLE = new Arrow((byte) 12, CIRCLE.shape, LINE, null);
  public static final Arrow DASH = new Arrow((byte) 13, new Line2D.Double(-5, -6, -5, 6), LINE, null);
  public static final Arrow SKEWED_DASH = new Arrow((byte) 14, new Line2D.Double(-8, -6, -2, 6), LINE, null);
  public static final Arrow T_SHAPE = new Arrow((byte) 15, new Line2D.Double(0, -6, 0, 6), LINE, null);

  private final byte type;
  private final Shape shape;
  private final byte style;
  private final String customName;

  private Arrow(byte type, Shape shape, byte style, String customName)
  {
    this.type = type;
    this.shape = shape;
    this.style = style;
    this.customName = customName;
  }

  /**
   * Registers a custom arrow of the given filled shape under the given name.
   */
  public static Arrow addCustomArrow(String name, Shape shape)
  {
    Arrow arrow = new Arrow((byte) 0, shape, FILLED, name);
    customArrows.put(name, arrow);
    return arrow;
  }

  /**
   * Returns the custom arrow registered under the given name, or null.
   */
  public static Arrow getCustomArrow(String name)
  {
    return (Arrow) customArrows.get(name);
  }

  /** Returns the type of this arrow; 0 for a custom arrow. */
  public byte getType()
  {
    return type;
  }

  /** Returns the name of a custom arrow, or null. */
  public String getCustomName()
  {
    return customName;
  }

  /**
   * Paints this arrow with its tip at (x,y), pointing in the direction (dx,dy),
   * in the current color of the graphics.
   */
  public void paint(Graphics2D gfx, double x, double y, double dx, double dy)
  {
    if (shape == null || (dx == 0 && dy == 0)) {
      return;
    }
    AffineTransform oldTransform = gfx.getTransform();
    gfx.translate(x, y);
    gfx.rotate(Math.atan2(dy, dx));
    if (style == LINE) {
      gfx.draw(shape);
    } else {
      Color color = gfx.getColor();
      gfx.setColor(style == WHITE ? Color.white : color);
      gfx.fill(shape);
      gfx.setColor(color);
      if (style == WHITE) {
        gfx.draw(shape);
      }
    }
    gfx.setTransform(oldTransform);
  }

  private static GeneralPath openPolyline(double[] xy)
  {
    GeneralPath path = new GeneralPath();
    path.moveTo((float) xy[0], (float) xy[1]);
    for (int i = 2; i < xy.length; i += 2) {
      path.lineTo((float) xy[i], (float) xy[i + 1]);
    }
    return path;
  }

  private static GeneralPath polygon(double[] xy)
  {
    GeneralPath path = openPolyline(xy);
    path.closePath();
    return path;
  }

  private static GeneralPath convex()
  {
    GeneralPath path = new GeneralPath();
    path.moveTo(0, 0);
    path.lineTo(-12, -5);
    path.quadTo(-16, 0, -12, 5);
    path.closePath();
    return path;
  }
}
