package y.layout;

import y.geom.YPoint;

/**
 * The geometry of an edge: its bends in absolute coordinates, and its end
 * points relative to the centers of its source and target nodes.
 */
public interface EdgeLayout {

  /** Returns the number of bends. */
  public int pointCount();

  /** Returns the bend at the given index. */
  public YPoint getPoint(int index);

  /** Appends a bend. */
  public void addPoint(double x, double y);

  /** Moves the bend at the given index. */
  public void setPoint(int index, double x, double y);

  /** Removes all bends. */
  public void clearPoints();

  /** Returns the source end point, relative to the center of the source node. */
  public YPoint getSourcePoint();

  /** Returns the target end point, relative to the center of the target node. */
  public YPoint getTargetPoint();

  public void setSourcePoint(YPoint point);

  public void setTargetPoint(YPoint point);
}
