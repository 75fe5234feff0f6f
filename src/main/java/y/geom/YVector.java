package y.geom;

/**
 * A vector in the plane. norm, scale and add change the vector itself.
 */
public class YVector
{
  private double dx;
  private double dy;

  public YVector( double dx, double dy )
  {
    this.dx = dx;
    this.dy = dy;
  }

  /** Creates the vector from p2 to p1, that is p1 - p2. */
  public YVector( YPoint p1, YPoint p2 )
  {
    this( p1.x - p2.x, p1.y - p2.y );
  }

  public YVector( YVector v )
  {
    this( v.dx, v.dy );
  }

  public double getX() { return dx; }

  public double getY() { return dy; }

  public double length()
  {
    return Math.sqrt( dx * dx + dy * dy );
  }

  /** Scales this vector to length 1; the zero vector stays unchanged. */
  public void norm()
  {
    double l = length();
    if ( l > 0 )
    {
      dx /= l;
      dy /= l;
    }
  }

  public void scale( double factor )
  {
    dx *= factor;
    dy *= factor;
  }

  public void add( YVector v )
  {
    dx += v.dx;
    dy += v.dy;
  }

  /** Returns the point p moved by v. */
  public static YPoint add( YPoint p, YVector v )
  {
    return new YPoint( p.x + v.dx, p.y + v.dy );
  }

  /**
   * Returns the angle in [0, 2 pi) by which v1 must be turned to point like v2, counted
   * clockwise on the screen (y axis pointing down); for example (0, -1) to (1, 0) gives pi/2.
   */
  public static double angle( YVector v1, YVector v2 )
  {
    double a = Math.atan2( v2.dy, v2.dx ) - Math.atan2( v1.dy, v1.dx );
    if ( a < 0 )
      a += 2 * Math.PI;
    return a >= 2 * Math.PI ? 0 : a;
  }

  /**
   * Returns the unit vector perpendicular to v on its right side on the screen, that is (-y, x)
   * normed; for example (1, 0) gives (0, 1).
   */
  public static YVector orthoNormal( YVector v )
  {
    YVector n = new YVector( -v.dy, v.dx );
    n.norm();
    return n;
  }

  public static double scalarProduct( YVector v1, YVector v2 )
  {
    return v1.dx * v2.dx + v1.dy * v2.dy;
  }

  public String toString()
  {
    return "DX: " + dx + " DY: " + dy;
  }
}
