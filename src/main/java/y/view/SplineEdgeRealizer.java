/*
 * Draws an edge as a Catmull-Rom spline through its end points and bends, turning each segment
 * into a cubic Bezier curve; edges with fewer than three points are drawn by the base class.
 */
package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * An edge realizer that draws the edge as a smooth spline through its end
 * points and all bends (a Catmull-Rom spline).
 */
public class SplineEdgeRealizer extends EdgeRealizer
{
  public SplineEdgeRealizer()
  {
  }

  public SplineEdgeRealizer(EdgeRealizer r)
  {
    super(r);
  }

  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new SplineEdgeRealizer(r);
  }

  protected GeneralPath createPath(List points)
  {
    if (points.size() < 3) {
      return super.createPath(points);
    }
    GeneralPath path = new GeneralPath();
    Point2D first = (Point2D) points.get(0);
    path.moveTo((float) first.getX(), (float) first.getY());
    int last = points.size() - 1;
    for (int i = 0; i < last; i++) {
      // Neighbour indices are clamped, so the end segments use their own end point as the outer
      // neighbour; for (0,0), (10,0), (20,10) the first curve's control points are (1.67,0) and
      // (6.67,-1.67).
      Point2D p0 = (Point2D) points.get(Math.max(i - 1, 0));
      Point2D p1 = (Point2D) points.get(i);
      Point2D p2 = (Point2D) points.get(i + 1);
      Point2D p3 = (Point2D) points.get(Math.min(i + 2, last));
      path.curveTo((float) (p1.getX() + (p2.getX() - p0.getX()) / 6), (float) (p1.getY() + (p2.getY() - p0.getY()) / 6),
          (float) (p2.getX() - (p3.getX() - p1.getX()) / 6), (float) (p2.getY() - (p3.getY() - p1.getY()) / 6),
          (float) p2.getX(), (float) p2.getY());
    }
    return path;
  }
}
