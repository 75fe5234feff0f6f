package y.view;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A node realizer that draws the node as a geometric shape.
 */
public class ShapeNodeRealizer extends NodeRealizer
{
  public static final byte RECT = 0;
  public static final byte ROUND_RECT = 1;
  public static final byte ELLIPSE = 2;
  public static final byte TRIANGLE = 3;
  public static final byte DIAMOND = 4;
  public static final byte HEXAGON = 5;
  public static final byte RECT_3D = 6;

  private byte shapeType = RECT;

  public ShapeNodeRealizer()
  {
  }

  public ShapeNodeRealizer(NodeRealizer r)
  {
    super(r);
    if (r instanceof ShapeNodeRealizer) {
      shapeType = ((ShapeNodeRealizer) r).shapeType;
    }
  }

  public NodeRealizer createCopy(NodeRealizer r)
  {
    return new ShapeNodeRealizer(r);
  }

  public byte getShapeType()
  {
    return shapeType;
  }

  public void setShapeType(byte shapeType)
  {
    this.shapeType = shapeType;
  }

  /** Returns the outline of the node in world coordinates. */
  public Shape getShape()
  {
    switch (shapeType) {
      case ROUND_RECT:
        return new RoundRectangle2D.Double(x, y, width, height, 10, 10);
      case ELLIPSE:
        return new Ellipse2D.Double(x, y, width, height);
      case TRIANGLE:
        return polygon(new double[]{0.5, 0, 1, 1, 0, 1});
      case DIAMOND:
        return polygon(new double[]{0.5, 0, 1, 0.5, 0.5, 1, 0, 0.5});
      case HEXAGON:
        return polygon(new double[]{0.25, 0, 0.75, 0, 1, 0.5, 0.75, 1, 0.25, 1, 0, 0.5});
      default:
        return new Rectangle2D.Double(x, y, width, height);
    }
  }

  private Shape polygon(double[] ratios)
  {
    GeneralPath path = new GeneralPath();
    path.moveTo((float) (x + ratios[0] * width), (float) (y + ratios[1] * height));
    for (int i = 2; i < ratios.length; i += 2) {
      path.lineTo((float) (x + ratios[i] * width), (float) (y + ratios[i + 1] * height));
    }
    path.closePath();
    return path;
  }

  public boolean contains(double px, double py)
  {
    return getShape().contains(px, py);
  }

  public boolean findIntersection(double x1, double y1, double x2, double y2, Point2D result)
  {
    return findIntersection(getShape(), x1, y1, x2, y2, result);
  }

  protected void paintNode(Graphics2D gfx)
  {
    Shape shape = getShape();
    if (getFillColor() != null) {
      gfx.setColor(getFillColor());
      if (shapeType == RECT_3D) {
        gfx.fill3DRect((int) x, (int) y, (int) width, (int) height, true);
      } else {
        gfx.fill(shape);
      }
    }
    if (getLineColor() != null) {
      gfx.setColor(getLineColor());
      gfx.setStroke(getLineType());
      gfx.draw(shape);
    }
    if (isSelected() && YRenderingHints.isSelectionPaintingEnabled(gfx)) {
      paintHotSpots(gfx);
    }
  }
}
