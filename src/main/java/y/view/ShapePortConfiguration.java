package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * The default port configuration: a port is a small square around its location.
 */
public class ShapePortConfiguration implements NodePort.Painter, NodePort.ContainsTest,
    NodePort.IntersectionTest, NodePort.BoundsProvider, NodePort.UnionRectCalculator
{
  private static final double SIZE = 6;

  public ShapePortConfiguration()
  {
  }

  public YRectangle getBounds(NodePort port)
  {
    YPoint p = port.getLocation();
    return new YRectangle(p.x - SIZE / 2, p.y - SIZE / 2, SIZE, SIZE);
  }

  public void paint(NodePort port, Graphics2D gfx)
  {
    YRectangle r = getBounds(port);
    Rectangle2D.Double box = PaintCache.getInstance().tempRectangle;
    box.setFrame(r.x, r.y, r.width, r.height);
    gfx.setColor(NodePort.shouldPaintSelection(port, gfx) ? Color.red : Color.darkGray);
    gfx.fill(box);
  }

  public boolean contains(NodePort port, double x, double y)
  {
    return getBounds(port).contains(new YPoint(x, y));
  }

  /**
   * Finds where the segment from (sx,sy) to (tx,ty) crosses the outline of
   * the port square, when exactly one end lies inside it.
   */
  public boolean findIntersection(NodePort port, double sx, double sy, double tx, double ty,
                                  Point2D intersection)
  {
    YRectangle r = getBounds(port);
    return NodeRealizer.findIntersection(new Rectangle2D.Double(r.x, r.y, r.width, r.height),
        sx, sy, tx, ty, intersection);
  }

  public void calcUnionRect(NodePort port, Rectangle2D rect)
  {
    YRectangle r = getBounds(port);
    NodeRealizer.addToRect(rect, r.x, r.y, r.width, r.height);
  }
}
