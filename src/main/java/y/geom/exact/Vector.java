package y.geom.exact;

/**
 * A direction in the plane given by two Numbers.
 */
public class Vector
{
  private final Number x;
  private final Number y;

  public Vector( Number x, Number y )
  {
    this.x = x;
    this.y = y;
  }

  /**
   * Returns this vector's angle minus v's angle, each counted counterclockwise from the x axis
   * in [0, 2 pi): negative, zero or positive as this direction comes first, with v or after v.
   */
  public double compareAngle( Vector v )
  {
    return angle() - v.angle();
  }

  private double angle()
  {
    double a = Math.atan2( y.toDouble(), x.toDouble() );
    return a < 0 ? a + 2 * Math.PI : a;
  }
}
