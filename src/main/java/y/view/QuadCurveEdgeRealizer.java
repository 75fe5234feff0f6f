package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * An edge realizer that rounds the corners at the bends with quadratic
 * curves. The straightness, from 0 to 1, is the part of each segment that
 * stays straight: at 0 the curves meet at the middle of the segments, at 1
 * the corners are sharp.
 */
public class QuadCurveEdgeRealizer extends EdgeRealizer
{
  private double straightness = 0.1;

  public QuadCurveEdgeRealizer()
  {
  }

  public QuadCurveEdgeRealizer(EdgeRealizer r)
  {
    super(r);
    if (r instanceof QuadCurveEdgeRealizer) {
      straightness = ((QuadCurveEdgeRealizer) r).straightness;
    }
  }

  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new QuadCurveEdgeRealizer(r);
  }

  public double getStraightness()
  {
    return straightness;
  }

  public void setStraightness(double straightness)
  {
    this.straightness = straightness;
    setDirty();
  }

  protected GeneralPath createPath(List points)
  {
    if (points.size() < 3) {
      return super.createPath(points);
    }
    double k = (1 - straightness) / 2;
    GeneralPath path = new GeneralPath();
    Point2D first = (Point2D) points.get(0);
    path.moveTo((float) first.getX(), (float) first.getY());
    for (int i = 1; i < points.size() - 1; i++) {
      Point2D a = (Point2D) points.get(i - 1);
      Point2D c = (Point2D) points.get(i);
      Point2D b = (Point2D) points.get(i + 1);
      path.lineTo((float) (c.getX() + (a.getX() - c.getX()) * k), (float) (c.getY() + (a.getY() - c.getY()) * k));
      path.quadTo((float) c.getX(), (float) c.getY(),
          (float) (c.getX() + (b.getX() - c.getX()) * k), (float) (c.getY() + (b.getY() - c.getY()) * k));
    }
    Point2D last = (Point2D) points.get(points.size() - 1);
    path.lineTo((float) last.getX(), (float) last.getY());
    return path;
  }
}
