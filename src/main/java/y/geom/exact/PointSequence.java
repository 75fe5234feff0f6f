package y.geom.exact;

import java.util.Comparator;

/**
 * A polyline through the points of a kernel; a closed sequence also joins the last point to the
 * first.
 */
public class PointSequence implements Splittable
{
  private final Object[] points;
  private final boolean closed;
  private final KernelBase kernel;

  public PointSequence( Object[] points, boolean closed, KernelBase kernel )
  {
    this.points = points;
    this.closed = closed;
    this.kernel = kernel;
  }

  /** Returns the points, with the first one repeated at the end if the sequence is closed. */
  private Object[] vertices()
  {
    if ( !closed )
      return points;
    Object[] v = new Object[ points.length + 1 ];
    System.arraycopy( points, 0, v, 0, points.length );
    v[ points.length ] = points[ 0 ];
    return v;
  }

  /**
   * Returns the index i of the first segment from vertex i to vertex i + 1 whose range in sweep
   * order holds the point, or -1.
   */
  private int segmentAt( Object[] v, Object point )
  {
    Comparator c = kernel.getXComparator();
    for ( int i = 0; i + 1 < v.length; i++ )
    {
      if ( c.compare( v[ i ], point ) * c.compare( point, v[ i + 1 ] ) >= 0 )
        return i;
    }
    return -1;
  }

  /**
   * Compares the point with the segment whose sweep range holds it, like
   * {@link Segment#comparePosition(Object)}; if no segment holds it, returns a positive value
   * if the sequence starts after the point, else a negative one.
   */
  public int comparePosition( Object point )
  {
    Object[] v = vertices();
    int i = segmentAt( v, point );
    if ( i < 0 )
      return kernel.getXComparator().compare( v[ 0 ], point );
    Comparator c = kernel.getXComparator();
    boolean forward = c.compare( v[ i ], v[ i + 1 ] ) <= 0;
    return -kernel.orientation( forward ? v[ i ] : v[ i + 1 ], forward ? v[ i + 1 ] : v[ i ], point );
  }

  /**
   * Cuts the sequence at the point on the segment whose sweep range holds it and returns the
   * open sequences before and after the point, or this sequence alone if no segment holds it.
   */
  public Object[] split( Object point )
  {
    Object[] v = vertices();
    int i = segmentAt( v, point );
    if ( i < 0 )
      return new Object[]{ this };
    Object[] first = new Object[ i + 2 ];
    System.arraycopy( v, 0, first, 0, i + 1 );
    first[ i + 1 ] = point;
    Object[] second = new Object[ v.length - i ];
    second[ 0 ] = point;
    System.arraycopy( v, i + 1, second, 1, v.length - i - 1 );
    return new Object[]{ new PointSequence( first, false, kernel ),
        new PointSequence( second, false, kernel ) };
  }
}
