package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * An edge realizer that draws the edge as a poly-line through its bends,
 * optionally with the corners at the bends rounded.
 */
public class PolyLineEdgeRealizer extends EdgeRealizer
{
  private boolean smoothedBends;

  public PolyLineEdgeRealizer()
  {
  }

  public PolyLineEdgeRealizer(EdgeRealizer r)
  {
    super(r);
    if (r instanceof PolyLineEdgeRealizer) {
      smoothedBends = ((PolyLineEdgeRealizer) r).smoothedBends;
    }
  }

  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new PolyLineEdgeRealizer(r);
  }

  public boolean getSmoothedBends()
  {
    return smoothedBends;
  }

  public void setSmoothedBends(boolean smoothedBends)
  {
    this.smoothedBends = smoothedBends;
    setDirty();
  }

  /**
   * With smoothed bends, each corner is replaced by a curve between the
   * midpoints of its two segments.
   */
  protected GeneralPath createPath(List points)
  {
    if (!smoothedBends || points.size() < 3) {
      return super.createPath(points);
    }
    GeneralPath path = new GeneralPath();
    Point2D first = (Point2D) points.get(0);
    path.moveTo((float) first.getX(), (float) first.getY());
    for (int i = 1; i < points.size() - 1; i++) {
      Point2D corner = (Point2D) points.get(i);
      Point2D next = (Point2D) points.get(i + 1);
      double mx = (corner.getX() + next.getX()) / 2;
      double my = (corner.getY() + next.getY()) / 2;
      if (i == points.size() - 2) {
        mx = next.getX();
        my = next.getY();
      }
      path.quadTo((float) corner.getX(), (float) corner.getY(), (float) mx, (float) my);
    }
    return path;
  }
}
