package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * An edge realizer that draws the edge as an arc from its start to its end.
 * The arc rises to the left of the line from source to target, by a fixed
 * height (arc type {@link #FIXED_HEIGHT}) or by a fixed ratio of the line's
 * length (arc type {@link #FIXED_RATIO}, the default).
 */
public class ArcEdgeRealizer extends EdgeRealizer
{
  public static final byte FIXED_HEIGHT = 0;
  public static final byte FIXED_RATIO = 1;

  private byte arcType = FIXED_RATIO;
  private float height = 20;
  private float ratio = 0.25f;

  public ArcEdgeRealizer()
  {
  }

  public ArcEdgeRealizer(EdgeRealizer r)
  {
    super(r);
    if (r instanceof ArcEdgeRealizer) {
      ArcEdgeRealizer ar = (ArcEdgeRealizer) r;
      arcType = ar.arcType;
      height = ar.height;
      ratio = ar.ratio;
    }
  }

  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new ArcEdgeRealizer(r);
  }

  public byte getArcType()
  {
    return arcType;
  }

  public void setArcType(byte arcType)
  {
    this.arcType = arcType;
    setDirty();
  }

  public float getHeight()
  {
    return height;
  }

  public void setHeight(float height)
  {
    this.height = height;
    setDirty();
  }

  public float getRatio()
  {
    return ratio;
  }

  public void setRatio(float ratio)
  {
    this.ratio = ratio;
    setDirty();
  }

  protected GeneralPath createPath(List points)
  {
    if (points.size() < 2) {
      return super.createPath(points);
    }
    Point2D s = (Point2D) points.get(0);
    Point2D t = (Point2D) points.get(points.size() - 1);
    double dx = t.getX() - s.getX();
    double dy = t.getY() - s.getY();
    double length = Math.sqrt(dx * dx + dy * dy);
    double h = arcType == FIXED_HEIGHT ? height : ratio * length;
    // the apex of a quadratic curve lies halfway to its control point
    double f = length > 0 ? 2 * h / length : 0;
    GeneralPath path = new GeneralPath();
    path.moveTo((float) s.getX(), (float) s.getY());
    path.quadTo((float) (s.getX() + dx / 2 + dy * f), (float) (s.getY() + dy / 2 - dx * f), (float) t.getX(), (float) t.getY());
    return path;
  }
}
