/*
 * Models a segment between two points and precomputes its slope and y-intercept in the
 * constructor; a segment whose x values are exactly equal gets a slope of plus or minus
 * Double.MAX_VALUE and a NaN intercept. Rectangle and point hits use Cohen-Sutherland clipping,
 * and getIntersection solves the two slope-intercept equations. The interval tests are strict and
 * shrunk by TOLERANCE, so points on or near an endpoint never count as inside.
 */
package y.geom;

/**
 *  Represents an immutable line segment, defined by two points.
 *  It implements the interface <code>PlaneObject</code> and, thus, has the
 *  possibility to answer intersection queries.
 */
public class LineSegment implements PlaneObject
{
  /**
   * Creates a new instance of LineSegment from the given YPoints.
   */
  public LineSegment( YPoint sp, YPoint tp )
  {
    start = sp;
    end = tp;

    // The sign of the vertical slope follows the y direction: (0, 0) to (0, 5) gives
    // Double.MAX_VALUE; a segment whose two points coincide gets -Double.MAX_VALUE.
    if ( end.x == start.x )
    {
      if ( start.y < end.y )
      {
        slope = Double.MAX_VALUE;
        yIntercept = Double.NaN;
      }
      else
      {
        slope = -Double.MAX_VALUE;
        yIntercept = Double.NaN;
      }
    }
    else
    {
      // Example: (0, 1) to (2, 5) gives slope 2 and intercept 1 - 0 * 2 = 1.
      slope = ( ( end.y - start.y ) / ( end.x - start.x ) );
      yIntercept = start.y - start.x * slope;
    }
  }

  private YPoint start;
  private YPoint end;
  private double slope;
  private double yIntercept;

  /**
   * Determines the tolerance to be used in comparisons against the YPoints
   * defining this line segment or its bounding box.
   * In order to prevent numerical problems in computations, it is
   * unsafe to rely on exact comparisons of doubles.
   */
  private static double TOLERANCE = 0.00000001;

  public YPoint getFirstEndPoint() { return start; }

  public YPoint getSecondEndPoint() { return end; }

  /**
   * The open range is shrunk by TOLERANCE at both ends; for a horizontal segment no y satisfies
   * it, so this always returns false.
   */
  public boolean isInYIntervall( double y )
  {
    if ( start.y < end.y )
    {
      return y > start.y + TOLERANCE && y < end.y - TOLERANCE;
    }
    else
    {
      return y > end.y + TOLERANCE && y < start.y - TOLERANCE;
    }
  }

  public boolean isInXIntervall( double x )
  {
    if ( start.x < end.x )
    {
      return x > start.x + TOLERANCE && x < end.x - TOLERANCE;
    }
    else
    {
      return x > end.x + TOLERANCE && x < start.x - TOLERANCE;
    }
  }

  /**
   * Returns the y-intercept b of y = m x + b, which is NaN for a vertical segment.
   */
  public double getXOffset()
  {
    return yIntercept;
  }

  /**
   * Returns the slope computed in the constructor.
   */
  public double getScope()
  {
    return slope;
  }

  public double length()
  {
    return this.toYVector().length();
  }

  public YRectangle getBoundingBox()
  {
    double x;
    double y;
    double maxX;
    double maxY;

    // For example (3, 1) to (1, 4) gives x 1, y 1, width 2 and height 3.
    x = ( start.x < end.x ) ? start.x : end.x;
    maxX = ( start.x > end.x ) ? start.x : end.x;
    y = ( start.y < end.y ) ? start.y : end.y;
    maxY = ( start.y > end.y ) ? start.y : end.y;
    return new YRectangle( x, y, maxX - x, maxY - y );
  }

  public boolean intersects( YRectangle r )
  {
    return boxIntersectsSegment( r, start.x, start.y, end.x, end.y );
  }

  public boolean contains( YPoint c )
  {
    // The test box is a square of side 2 * TOLERANCE around the point, far tighter than the 0.02
    // square that intersects(YPoint) uses.
    return boxIntersectsSegment(
        new YRectangle(
            c.x - TOLERANCE, c.y - TOLERANCE, 2.0 * TOLERANCE, 2.0 * TOLERANCE ),
        start.x, start.y, end.x, end.y
    );
  }

  public boolean intersects( YPoint c )
  {
    return boxIntersectsSegment(
        new YRectangle( c.x - 0.01, c.y - 0.01, 0.02, 0.02 ),
        start.x, start.y, end.x, end.y
    );
  }

  /**
   * Tests if a rectangle is intersected by a line segment.
   * @param r the <code>YRectangle</code> that is tested for a possible intersection.
   * @param a the first endpoint of the line segment.
   * @param b the second endpoint of the line segment.
   */
public static final boolean boxIntersectsSegment( YRectangle r, YPoint a, YPoint b )
{
  return boxIntersectsSegment( r, a.x, a.y, b.x, b.y );
}

  /*
   * Tests if a rectangle is intersected by the line segment from
   * (ax, ay) to (bx, by).
   */
public static final boolean boxIntersectsSegment( YRectangle r, double ax, double ay, double bx, double by )
{
  // Returns true at once when either endpoint lies inside the box; otherwise point a is moved onto
  // box edges along the segment until it lies inside or both points are beyond one common edge.
  double xmin = r.getX();
  double ymin = r.getY();
  double xmax = xmin + r.getWidth();
  double ymax = ymin + r.getHeight();

  // Here the Cohen-Sutherland outcode is
  // computed for a and b.
  byte a_outcode = computeOutcode( xmin, ymin, xmax, ymax, ax, ay );
  if ( a_outcode == 0 )
    return true;

  byte b_outcode = computeOutcode( xmin, ymin, xmax, ymax, bx, by );
  if ( b_outcode == 0 )
    return true;

  // If a and b are both outside the same clip
  // window, they do not intersect (test for
      // self containment has already been done).
      while (a_outcode != 0) {
      if ( ( a_outcode & b_outcode ) != 0 )
    return false;

  // Pick a as the outside point.
  if ( ( a_outcode & 3 ) != 0 )
  {
    // The segment cuts the right
    // or left clip window boundary.
    double x = ( a_outcode & 2 ) != 0 ? xmax : xmin;
    ay += ( x - ax ) * ( by - ay ) / ( bx - ax );
    ax = x;
  }
  else
  {
    // The segment cuts the top
    // or bottom clip window boundary.
    double y = ( a_outcode & 8 ) != 0 ? ymax : ymin;
    ax += ( y - ay ) * ( bx - ax ) / ( by - ay );
    ay = y;
  }
  // a's outcode is recomputed after each clip, which ends the loop once a lands inside the box.
  a_outcode = computeOutcode( xmin, ymin, xmax, ymax, ax, ay );
      }
      // The clipped point lies inside the
      // clip window, thus an intersection exists!
      return true;
      }

/**
 * Sets bit 1 for left of xmin, 2 for right of xmax, 4 for below ymin and 8 for above ymax; the
 * comparisons are strict, so a point on an edge gets code 0 and counts as inside.
 */
private static byte computeOutcode( double xmin, double ymin, double xmax, double ymax,
                                    double x, double y )
                                    {
                                    byte outcode = 0x00;
                                    if ( x < xmin )
                                    outcode |= 0x01;
                                    else if ( x > xmax )
                                    outcode |= 0x02;
                                    if ( y < ymin )
                                    outcode |= 0x04;
                                    else if ( y > ymax )
                                    outcode |= 0x08;
                                    return outcode;
                                    }


public static YPoint getIntersection( LineSegment first, LineSegment second )
{
// Vertical means the x values differ by less than TOLERANCE, a looser test than the constructor's
// exact comparison.
if ( Math.abs( second.getFirstEndPoint().x - second.getSecondEndPoint().x ) < LineSegment.TOLERANCE )
{
  // the second is vertical, swap them to reduce cases
  LineSegment temp = first;
  first = second;
  second = temp;
}
if ( Math.abs( first.getFirstEndPoint().x - first.getSecondEndPoint().x ) < LineSegment.TOLERANCE )
{
  // the first is vertical
  if ( !second.isInXIntervall( first.getFirstEndPoint().x ) )
  {
    return null;
  }
  else
  {
    double m = second.getScope();
    if ( Double.isInfinite( m ) || Double.isNaN( m ) )
    {
      // second is vertical as well
      return null;
    }
    else
    {
      double b = second.getXOffset();
      if ( Double.isInfinite( b ) || Double.isNaN( b ) )
      {
        // second has no valid offset
        return null;
      }
    }
  }

  // The crossing y comes from the second segment's equation at the first segment's x, and it must
  // lie strictly inside the first segment's y range.
  double y = second.getXOffset() + second.getScope() * first.getFirstEndPoint().x;
  if ( !first.isInYIntervall( y ) )
  {
    return null;
  }
  else
  {
    return new YPoint( first.getFirstEndPoint().x, y );
  }

}

double m1 = first.getScope();
double m2 = second.getScope();

// Equal slopes, parallel or collinear, give no point, so even overlapping collinear segments
// return null.
if ( m1 == m2 )
  return null;

  // the slopes differ, so the lines meet at exactly one x
  double x = (second.getXOffset() - first.getXOffset() ) / (m1 - m2);

  // x solves m1 x + b1 = m2 x + b2 and must lie strictly inside both x ranges; for example y = x
  // and y = -x + 4 give x = 4 / 2 = 2 and y = 2.
  if (first.isInXIntervall(x) && second.isInXIntervall(x))
  {
    double y = x * m1 + first.getXOffset();
    return new YPoint(x,y);
  }
  return null;
  }

public YVector toYVector()
{
  return new YVector( end, start );
}

public AffineLine toAffineLine()
{
  return new AffineLine( end, start );
}

	/**
	 * Returns a string representation of this object in the form
	 * <code>SP: (x1, y1) TP: (x2, y2)</code>.
	 * @return a String describing this line.
	 */
	public String toString()
	{
		// Uses the start and end points' own toString forms.
		return "SP: " + start.toString() + " TP: " + end.toString();
	}
}
