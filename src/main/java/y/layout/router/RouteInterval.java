package y.layout.router;

import y.geom.YPoint;

/**
 * An axis-parallel rectangle of free space in which edge segments of one
 * orientation run. The segments of a vertical interval are vertical: its
 * cross range (lower to upper) is its x range and its extent is its height.
 * A horizontal interval is the other way round.
 */
class RouteInterval
{
  /** The corner with the smaller coordinates. */
  public YPoint minCorner;

  /** The corner with the larger coordinates. */
  public YPoint maxCorner;

  private final boolean vertical;

  RouteInterval(YPoint minCorner, YPoint maxCorner, boolean vertical)
  {
    this.minCorner = minCorner;
    this.maxCorner = maxCorner;
    this.vertical = vertical;
  }

  /**
   * Returns the lower bound of the cross range, the x of a vertical interval.
   */
  public double getLower()
  {
    return vertical ? minCorner.x : minCorner.y;
  }

  /**
   * Returns the upper bound of the cross range.
   */
  public double getUpper()
  {
    return vertical ? maxCorner.x : maxCorner.y;
  }

  /**
   * Returns the length of the interval along its segments.
   */
  public double getExtent()
  {
    return vertical ? maxCorner.y - minCorner.y : maxCorner.x - minCorner.x;
  }

  public boolean isVertical()
  {
    return vertical;
  }
}
