/*
 * Holds an x and y pair in final fields and derives distances, midpoints and swapped points as new
 * values. equals and hashCode agree, so points can be used as hash keys.
 */
package y.geom;

/**
 * An immutable point in the plane.
 */
public class YPoint
{
  /** The point (0, 0). */
  public static final YPoint ORIGIN = new YPoint();

  public final double x;
  public final double y;

  public YPoint()
  {
    this( 0, 0 );
  }

  public YPoint( double x, double y )
  {
    this.x = x;
    this.y = y;
  }

  public double getX() { return x; }

  public double getY() { return y; }

  public static double distance( YPoint p, YPoint q )
  {
    return distance( p.x, p.y, q.x, q.y );
  }

  public static double distance( double x1, double y1, double x2, double y2 )
  {
    double dx = x2 - x1;
    double dy = y2 - y1;
    return Math.sqrt( dx * dx + dy * dy );
  }

  public double distanceTo( YPoint p )
  {
    return distance( x, y, p.x, p.y );
  }

  public double distanceTo( double px, double py )
  {
    return distance( x, y, px, py );
  }

  /** Returns the point halfway between p and q. */
  public static YPoint midPoint( YPoint p, YPoint q )
  {
    return new YPoint( ( p.x + q.x ) * 0.5, ( p.y + q.y ) * 0.5 );
  }

  /** Returns the point with x and y exchanged. */
  public static YPoint swap( YPoint p )
  {
    return new YPoint( p.y, p.x );
  }

  public boolean equals( Object o )
  {
    if ( !( o instanceof YPoint ) )
      return false;
    YPoint p = (YPoint)o;
    // Compares with ==, so a coordinate of -0.0 matches one of 0.0.
    return p.x == x && p.y == y;
  }

  public int hashCode()
  {
    // Adding 0.0 turns -0.0 into 0.0, so the two points that equals accepts as the same also get
    // the same hash.
    long bits = Double.doubleToLongBits( x + 0.0 ) * 31 + Double.doubleToLongBits( y + 0.0 );
    return (int)( bits ^ ( bits >>> 32 ) );
  }

  public String toString()
  {
    return "X: " + x + " Y: " + y;
  }
}
