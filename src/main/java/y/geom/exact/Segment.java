package y.geom.exact;

import java.util.Comparator;

/**
 * A line segment between two homogeneous points. Its tests use the orientation and the
 * point order of its kernel.
 */
public class Segment implements Splittable
{
  private final Point start;
  private final Point end;
  private final KernelBase kernel;

  public Segment( Point start, Point end, KernelBase kernel )
  {
    this.start = start;
    this.end = end;
    this.kernel = kernel;
  }

  public Point getStart() { return start; }

  public Point getEnd() { return end; }

  /** Returns the numerator of the slope, the y difference from start to end. */
  public Number getSlopeNumerator()
  {
    return end.getYNumber().multiply( start.getWNumber() ).subtract(
        start.getYNumber().multiply( end.getWNumber() ) );
  }

  /** Returns the denominator of the slope, the x difference from start to end. */
  public Number getSlopeDenominator()
  {
    return end.getXNumber().multiply( start.getWNumber() ).subtract(
        start.getXNumber().multiply( end.getWNumber() ) );
  }

  /** Returns whether p lies on the segment, the end points included. */
  public boolean contains( Point p )
  {
    return kernel.orientation( start, end, p ) == 0 && between( start, p, end );
  }

  /** Returns whether p lies on the segment but is none of its end points. */
  public boolean overlaps( Point p )
  {
    Comparator c = kernel.getXComparator();
    return contains( p ) && c.compare( p, start ) != 0 && c.compare( p, end ) != 0;
  }

  /**
   * Returns the common point of the two segments, the common segment if they overlap on one
   * line, or null if they do not meet.
   */
  public Object intersect( Segment s )
  {
    int o1 = kernel.orientation( start, end, s.start );
    int o2 = kernel.orientation( start, end, s.end );
    if ( o1 == 0 && o2 == 0 )
    {
      Point lo = max( min( start, end ), min( s.start, s.end ) );
      Point hi = min( max( start, end ), max( s.start, s.end ) );
      int c = kernel.getXComparator().compare( lo, hi );
      return c > 0 ? null : c == 0 ? (Object)lo : new Segment( lo, hi, kernel );
    }
    int o3 = kernel.orientation( s.start, s.end, start );
    int o4 = kernel.orientation( s.start, s.end, end );
    if ( o1 * o2 > 0 || o3 * o4 > 0 )
      return null;
    if ( o1 == 0 )
      return s.start;
    if ( o2 == 0 )
      return s.end;
    if ( o3 == 0 )
      return start;
    if ( o4 == 0 )
      return end;
    // the crossing of the two lines, each line being the cross product of its two points
    Number[] l1 = cross( start, end );
    Number[] l2 = cross( s.start, s.end );
    Number x = l1[ 1 ].multiply( l2[ 2 ] ).subtract( l1[ 2 ].multiply( l2[ 1 ] ) );
    Number y = l1[ 2 ].multiply( l2[ 0 ] ).subtract( l1[ 0 ].multiply( l2[ 2 ] ) );
    Number w = l1[ 0 ].multiply( l2[ 1 ] ).subtract( l1[ 1 ].multiply( l2[ 0 ] ) );
    if ( w.signum() < 0 )
    {
      Number zero = w.zero();
      return new Point( zero.subtract( x ), zero.subtract( y ), zero.subtract( w ) );
    }
    return new Point( x, y, w );
  }

  /**
   * Returns the segment that covers both segments if they lie on one line and meet, else null.
   */
  public Object union( Segment s )
  {
    if ( kernel.orientation( start, end, s.start ) != 0
        || kernel.orientation( start, end, s.end ) != 0 || intersect( s ) == null )
      return null;
    return new Segment( min( min( start, end ), min( s.start, s.end ) ),
        max( max( start, end ), max( s.start, s.end ) ), kernel );
  }

  /**
   * Returns a positive value if the segment passes above the point (the point lies right of
   * the segment directed in sweep order), a negative value if below and 0 if on its line.
   */
  public int comparePosition( Object point )
  {
    return -kernel.orientation( min( start, end ), max( start, end ), point );
  }

  /** Returns the segments from the start to the point and from the point to the end. */
  public Object[] split( Object point )
  {
    return new Object[]{ new Segment( start, (Point)point, kernel ),
        new Segment( (Point)point, end, kernel ) };
  }

  private static Number[] cross( Point p, Point q )
  {
    return new Number[]{
        p.getYNumber().multiply( q.getWNumber() ).subtract( p.getWNumber().multiply( q.getYNumber() ) ),
        p.getWNumber().multiply( q.getXNumber() ).subtract( p.getXNumber().multiply( q.getWNumber() ) ),
        p.getXNumber().multiply( q.getYNumber() ).subtract( p.getYNumber().multiply( q.getXNumber() ) ) };
  }

  private boolean between( Point a, Point p, Point b )
  {
    Comparator c = kernel.getXComparator();
    return c.compare( a, p ) * c.compare( p, b ) >= 0;
  }

  private Point min( Point p, Point q )
  {
    return kernel.getXComparator().compare( p, q ) <= 0 ? p : q;
  }

  private Point max( Point p, Point q )
  {
    return kernel.getXComparator().compare( p, q ) >= 0 ? p : q;
  }
}
