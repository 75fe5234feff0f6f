package y.geom;

/**
 * A rectangle that may be rotated. It is given by its anchor, the lower left corner, its size
 * and its up vector, the unit direction from the lower to the upper side. The width runs along
 * (-upY, upX), to the right of the up vector on the screen. The default up vector (0, -1) gives
 * an axis-parallel rectangle whose anchor is its lower left corner.
 */
public class OrientedRectangle
{
  private double anchorX;
  private double anchorY;
  private double width;
  private double height;
  private double upX;
  private double upY;

  public OrientedRectangle( OrientedRectangle r )
  {
    this( r.anchorX, r.anchorY, r.width, r.height, r.upX, r.upY );
  }

  public OrientedRectangle( YPoint anchor, YDimension size )
  {
    this( anchor.x, anchor.y, size.width, size.height );
  }

  public OrientedRectangle( YPoint anchor, YDimension size, YVector up )
  {
    this( anchor.x, anchor.y, size.width, size.height, up.getX(), up.getY() );
  }

  public OrientedRectangle( double anchorX, double anchorY, double width, double height )
  {
    this( anchorX, anchorY, width, height, 0, -1 );
  }

  public OrientedRectangle( double anchorX, double anchorY, double width, double height,
                            double upX, double upY )
  {
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    this.width = width;
    this.height = height;
    setUpVector( upX, upY );
  }

  private void setUpVector( double x, double y )
  {
    double l = Math.sqrt( x * x + y * y );
    upX = x / l;
    upY = y / l;
  }

  public YPoint getAnchor() { return new YPoint( anchorX, anchorY ); }

  public double getAnchorX() { return anchorX; }

  public double getAnchorY() { return anchorY; }

  public double getWidth() { return width; }

  public double getHeight() { return height; }

  public double getUpX() { return upX; }

  public double getUpY() { return upY; }

  public YDimension getSize()
  {
    return new YDimension( width, height );
  }

  public YPoint getCenter()
  {
    return new YPoint( anchorX + ( upX * height - upY * width ) * 0.5,
        anchorY + ( upY * height + upX * width ) * 0.5 );
  }

  public void setAnchor( YPoint p )
  {
    anchorX = p.x;
    anchorY = p.y;
  }

  /**
   * Turns the rectangle about its anchor. Angle 0 is the up vector (0, -1); a positive angle
   * turns counterclockwise on the screen, so pi/2 gives the up vector (-1, 0).
   */
  public void setAngle( double angle )
  {
    upX = -Math.sin( angle );
    upY = -Math.cos( angle );
  }

  /** Moves the rectangle so that its center lies at (x, y). */
  public void setCenter( double x, double y )
  {
    YPoint c = getCenter();
    moveBy( x - c.x, y - c.y );
  }

  public void moveBy( double dx, double dy )
  {
    anchorX += dx;
    anchorY += dy;
  }

  /** Returns a copy of this rectangle moved by (dx, dy). */
  public OrientedRectangle getMovedInstance( double dx, double dy )
  {
    OrientedRectangle r = new OrientedRectangle( this );
    r.moveBy( dx, dy );
    return r;
  }

  /** Returns whether (x, y) lies in the rectangle; with closed, a point on the border does. */
  public boolean contains( double x, double y, boolean closed )
  {
    double dx = x - anchorX;
    double dy = y - anchorY;
    double up = dx * upX + dy * upY;
    double right = -dx * upY + dy * upX;
    return closed ? up >= 0 && up <= height && right >= 0 && right <= width
        : up > 0 && up < height && right > 0 && right < width;
  }

  public YRectangle getBoundingBox()
  {
    YPoint[] p = calcPoints( this );
    double[] x = range( p, 1, 0 );
    double[] y = range( p, 0, 1 );
    return new YRectangle( x[ 0 ], y[ 0 ], x[ 1 ] - x[ 0 ], y[ 1 ] - y[ 0 ] );
  }

  /**
   * Returns the four corners in order around the rectangle: the anchor, the upper left, the
   * upper right and the lower right corner.
   */
  public static YPoint[] calcPoints( OrientedRectangle r )
  {
    double hx = r.upX * r.height;
    double hy = r.upY * r.height;
    double wx = -r.upY * r.width;
    double wy = r.upX * r.width;
    return new YPoint[]{
        new YPoint( r.anchorX, r.anchorY ),
        new YPoint( r.anchorX + hx, r.anchorY + hy ),
        new YPoint( r.anchorX + hx + wx, r.anchorY + hy + wy ),
        new YPoint( r.anchorX + wx, r.anchorY + wy ) };
  }

  /** Returns whether p lies in the rectangle grown by eps on each side. */
  public static boolean contains( OrientedRectangle r, YPoint p, double eps )
  {
    double dx = p.x - r.anchorX;
    double dy = p.y - r.anchorY;
    double up = dx * r.upX + dy * r.upY;
    double right = -dx * r.upY + dy * r.upX;
    return up >= -eps && up <= r.height + eps && right >= -eps && right <= r.width + eps;
  }

  /**
   * Returns whether the oriented rectangle and the axis-parallel rectangle come closer than eps
   * along each of their four side directions.
   */
  public static boolean intersects( OrientedRectangle r, YRectangle box, double eps )
  {
    YPoint[] p = calcPoints( r );
    YPoint[] q = {
        new YPoint( box.x, box.y ), new YPoint( box.x + box.width, box.y ),
        new YPoint( box.x + box.width, box.y + box.height ), new YPoint( box.x, box.y + box.height ) };
    return !separated( p, q, 1, 0, eps ) && !separated( p, q, 0, 1, eps )
        && !separated( p, q, r.upX, r.upY, eps ) && !separated( p, q, -r.upY, r.upX, eps );
  }

  /**
   * Returns whether the rectangle and the segment come closer than eps along the rectangle's
   * side directions and the segment's normal.
   */
  public static boolean intersects( OrientedRectangle r, LineSegment s, double eps )
  {
    YPoint[] p = calcPoints( r );
    YPoint a = s.getFirstEndPoint();
    YPoint b = s.getSecondEndPoint();
    YPoint[] q = { a, b };
    double l = YPoint.distance( a, b );
    return !separated( p, q, r.upX, r.upY, eps ) && !separated( p, q, -r.upY, r.upX, eps )
        && ( l == 0 || !separated( p, q, ( a.y - b.y ) / l, ( b.x - a.x ) / l, eps ) );
  }

  /** Returns whether the projections of p and q onto the unit axis (ax, ay) lie more than eps apart. */
  private static boolean separated( YPoint[] p, YPoint[] q, double ax, double ay, double eps )
  {
    double[] a = range( p, ax, ay );
    double[] b = range( q, ax, ay );
    return a[ 1 ] + eps < b[ 0 ] || b[ 1 ] + eps < a[ 0 ];
  }

  /** Returns the smallest and the largest projection of the points onto the axis (ax, ay). */
  private static double[] range( YPoint[] p, double ax, double ay )
  {
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    for ( int i = 0; i < p.length; i++ )
    {
      double v = p[ i ].x * ax + p[ i ].y * ay;
      min = Math.min( min, v );
      max = Math.max( max, v );
    }
    return new double[]{ min, max };
  }
}
