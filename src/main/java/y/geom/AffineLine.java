package y.geom;

/**
 * An infinite straight line, given by a point on it and its direction.
 */
public class AffineLine
{
  private final YPoint p;
  private final double dx;
  private final double dy;

  /** Creates the line through p1 and p2. */
  public AffineLine( YPoint p1, YPoint p2 )
  {
    this.p = p1;
    this.dx = p2.x - p1.x;
    this.dy = p2.y - p1.y;
  }

  /** Creates the line through p with direction v. */
  public AffineLine( YPoint p, YVector v )
  {
    this.p = p;
    this.dx = v.getX();
    this.dy = v.getY();
  }

  /** Returns the point where the two lines cross, or null if they are parallel. */
  public static YPoint getCrossing( AffineLine l1, AffineLine l2 )
  {
    double det = l1.dx * l2.dy - l1.dy * l2.dx;
    if ( det == 0 )
      return null;
    // solve l1.p + t * d1 = l2.p + s * d2 for t
    double t = ( ( l2.p.x - l1.p.x ) * l2.dy - ( l2.p.y - l1.p.y ) * l2.dx ) / det;
    return new YPoint( l1.p.x + t * l1.dx, l1.p.y + t * l1.dy );
  }
}
