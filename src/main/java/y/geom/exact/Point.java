package y.geom.exact;

/**
 * A point in homogeneous coordinates: (x, y, w) stands for (x / w, y / w).
 */
public class Point
{
  private final Number x;
  private final Number y;
  private final Number w;

  public Point( Number x, Number y, Number w )
  {
    this.x = x;
    this.y = y;
    this.w = w;
  }

  public Number getXNumber() { return x; }

  public Number getYNumber() { return y; }

  public Number getWNumber() { return w; }

  public double getXValue() { return x.toDouble(); }

  public double getYValue() { return y.toDouble(); }

  public double getWValue() { return w.toDouble(); }

  /**
   * Takes this point as the direction from the origin and returns, as an Integer, 1 if p lies
   * left of it, -1 if right and 0 if on the line through the origin in that direction.
   */
  public Object sideOf( Point p )
  {
    int side = x.multiply( p.y ).subtract( y.multiply( p.x ) ).signum() * w.signum() * p.w.signum();
    return new Integer( side );
  }
}
