package y.geom;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Comparator;

import y.base.YList;

/**
 * Static geometric helpers.
 */
public class Geom
{
  /**
   * Returns the corners of the convex hull of the given YPoints in a new list, in order around
   * the hull and starting at the point with the smallest x (then y). Points on hull edges and
   * duplicates are left out.
   */
  public static YList calcConvexHull( YList points )
  {
    YPoint[] p = new YPoint[ points.size() ];
    points.toArray( p );
    Arrays.sort( p, new Comparator()
    {
      public int compare( Object o1, Object o2 )
      {
        YPoint a = (YPoint)o1;
        YPoint b = (YPoint)o2;
        return a.x != b.x ? ( a.x < b.x ? -1 : 1 ) : ( a.y < b.y ? -1 : a.y > b.y ? 1 : 0 );
      }
    } );
    if ( p.length < 3 )
    {
      YList hull = new YList();
      for ( int i = 0; i < p.length; i++ )
        if ( i == 0 || !p[ i ].equals( p[ i - 1 ] ) )
          hull.add( p[ i ] );
      return hull;
    }
    // Andrew's monotone chain: the lower chain from left to right, then the upper chain back.
    YPoint[] h = new YPoint[ 2 * p.length ];
    int k = 0;
    for ( int i = 0; i < p.length; i++ )
    {
      while ( k >= 2 && cross( h[ k - 2 ], h[ k - 1 ], p[ i ] ) <= 0 )
        k--;
      h[ k++ ] = p[ i ];
    }
    for ( int i = p.length - 2, lower = k + 1; i >= 0; i-- )
    {
      while ( k >= lower && cross( h[ k - 2 ], h[ k - 1 ], p[ i ] ) <= 0 )
        k--;
      h[ k++ ] = p[ i ];
    }
    YList hull = new YList();
    // the last point repeats the first
    for ( int i = 0; i < k - 1; i++ )
      hull.add( h[ i ] );
    return hull;
  }

  private static double cross( YPoint o, YPoint a, YPoint b )
  {
    return ( a.x - o.x ) * ( b.y - o.y ) - ( a.y - o.y ) * ( b.x - o.x );
  }

  /**
   * Stores the union of a and b in dest, which may be a or b. A rectangle with negative width or
   * height is empty and does not count.
   */
  public static void calcUnion( Rectangle2D a, Rectangle2D b, Rectangle2D dest )
  {
    if ( a.getWidth() < 0 || a.getHeight() < 0 )
      dest.setRect( b );
    else if ( b.getWidth() < 0 || b.getHeight() < 0 )
      dest.setRect( a );
    else
      Rectangle2D.union( a, b, dest );
  }

  /** Returns whether the three points lie on one line, tested exactly. */
  public static boolean collinear( YPoint p, YPoint q, YPoint r )
  {
    return cross( p, q, r ) == 0;
  }

  public static double toDegrees( double radians )
  {
    return Math.toDegrees( radians );
  }

  public static double toRadians( double degrees )
  {
    return Math.toRadians( degrees );
  }
}
