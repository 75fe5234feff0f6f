package y.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import y.base.YCursor;

/**
 * An immutable path of YPoints; its line segments join each point to the next.
 */
public class YPointPath
{
  private final YPoint[] points;

  public YPointPath()
  {
    points = new YPoint[ 0 ];
  }

  /** Creates a path from a list of YPoints. */
  public YPointPath( List points )
  {
    this.points = (YPoint[])points.toArray( new YPoint[ points.size() ] );
  }

  /** Returns the number of points. */
  public int length()
  {
    return points.length;
  }

  public YCursor cursor()
  {
    return points();
  }

  public YPointCursor points()
  {
    return new PathCursor( false );
  }

  public YLineSegmentCursor lineSegments()
  {
    return new PathCursor( true );
  }

  /** Returns the segment from point i to point i + 1. */
  public LineSegment getLineSegment( int i )
  {
    return new LineSegment( points[ i ], points[ i + 1 ] );
  }

  public YPoint getFirst()
  {
    return points[ 0 ];
  }

  public YPoint getLast()
  {
    return points[ points.length - 1 ];
  }

  public YPoint[] toArray()
  {
    return points.clone();
  }

  /** Returns the points in a new list that the caller may change. */
  public List toList()
  {
    return new ArrayList( Arrays.asList( points ) );
  }

  /** Returns the path with the points in reverse order. */
  public YPointPath createReverse()
  {
    List list = toList();
    Collections.reverse( list );
    return new YPointPath( list );
  }

  /** Returns the sum of the segment lengths. */
  public double calculateLength()
  {
    double length = 0;
    for ( int i = 1; i < points.length; i++ )
    {
      length += YPoint.distance( points[ i - 1 ], points[ i ] );
    }
    return length;
  }

  /**
   * A cursor over the points or, if segments is set, over the line segments of the path.
   */
  class PathCursor implements YPointCursor, YLineSegmentCursor
  {
    private final boolean segments;
    private int index;

    PathCursor( boolean segments )
    {
      this.segments = segments;
    }

    public boolean ok() { return index >= 0 && index < size(); }

    public void next() { index++; }

    public void prev() { index--; }

    public void toFirst() { index = 0; }

    public void toLast() { index = size() - 1; }

    public int size()
    {
      return segments ? Math.max( points.length - 1, 0 ) : points.length;
    }

    public Object current()
    {
      return segments ? (Object)lineSegment() : point();
    }

    public YPoint point()
    {
      return points[ index ];
    }

    public LineSegment lineSegment()
    {
      return getLineSegment( index );
    }
  }
}
