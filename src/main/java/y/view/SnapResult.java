package y.view;

import java.awt.geom.Point2D;

import y.geom.YPoint;

/**
 * A possible snap of a moved point, found by a snap context. Results are
 * sorted by their weight, the smallest first, and applied in that order: a
 * result snaps the point only in a direction that no earlier result has
 * snapped. The directions are the bits of the snap location: 1 for x, 2 for y.
 */
public abstract class SnapResult implements Comparable
{
  private final double weight;
  private final Object tag;

  protected SnapResult(double weight, Object tag)
  {
    this.weight = weight;
    this.tag = tag;
  }

  public double getWeight()
  {
    return weight;
  }

  /** Returns the tag of this result; of the results with equal tags, only one is shown. */
  public Object getTag()
  {
    return tag;
  }

  public int compareTo(Object o)
  {
    return Double.compare(weight, ((SnapResult) o).weight);
  }

  /**
   * Snaps the original point into out, unless the directions in location are
   * taken already, and returns the snapped directions.
   */
  public abstract byte snap(YPoint original, Point2D.Double out, byte location);

  /** Returns whether this result is what snapped the original point to the snapped one. */
  public abstract boolean isSnapped(YPoint original, YPoint snapped, byte location);

  /** Returns the drawable that shows this result when the point is at the snapped location. */
  public abstract Drawable getDrawable(AbstractSnapContext context, YPoint snapped);
}
