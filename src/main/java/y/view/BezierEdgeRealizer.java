package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * An edge realizer that draws the edge as a chain of Bezier curves whose
 * control points are the bends: each two bends shape a cubic curve to the
 * next point; one bend left over shapes a quadratic curve.
 */
public class BezierEdgeRealizer extends EdgeRealizer
{
  public BezierEdgeRealizer()
  {
  }

  public BezierEdgeRealizer(EdgeRealizer r)
  {
    super(r);
  }

  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new BezierEdgeRealizer(r);
  }

  protected GeneralPath createPath(List points)
  {
    if (points.size() < 3) {
      return super.createPath(points);
    }
    GeneralPath path = new GeneralPath();
    Point2D p = (Point2D) points.get(0);
    path.moveTo((float) p.getX(), (float) p.getY());
    int i = 1;
    for (; i + 2 < points.size(); i += 3) {
      Point2D c1 = (Point2D) points.get(i);
      Point2D c2 = (Point2D) points.get(i + 1);
      Point2D q = (Point2D) points.get(i + 2);
      path.curveTo((float) c1.getX(), (float) c1.getY(), (float) c2.getX(), (float) c2.getY(), (float) q.getX(), (float) q.getY());
    }
    if (i + 1 < points.size()) {
      Point2D c = (Point2D) points.get(i);
      Point2D q = (Point2D) points.get(i + 1);
      path.quadTo((float) c.getX(), (float) c.getY(), (float) q.getX(), (float) q.getY());
    } else if (i < points.size()) {
      Point2D q = (Point2D) points.get(i);
      path.lineTo((float) q.getX(), (float) q.getY());
    }
    return path;
  }
}
