/*
 * Tests LineSegment on segment intersection, hit tests against rectangles and points, bounding box
 * and length. seg is a shorthand that OrientedRectangleTest reuses.
 */
package y.geom;

import static org.junit.Assert.*;

import org.junit.Test;

public class LineSegmentTest
{
  static LineSegment seg( double x1, double y1, double x2, double y2 )
  {
    return new LineSegment( new YPoint( x1, y1 ), new YPoint( x2, y2 ) );
  }

  @Test
  public void intersectionOfTwoSegments()
  {
    // The diagonals of the square from (0, 0) to (4, 4) cross at (2, 2).
    assertEquals( new YPoint( 2, 2 ), LineSegment.getIntersection( seg( 0, 0, 4, 4 ), seg( 0, 4, 4, 0 ) ) );
    // a vertical segment, in either argument position
    assertEquals( new YPoint( 2, 2 ), LineSegment.getIntersection( seg( 2, -1, 2, 5 ), seg( 0, 0, 4, 4 ) ) );
    assertEquals( new YPoint( 2, 2 ), LineSegment.getIntersection( seg( 0, 0, 4, 4 ), seg( 2, -1, 2, 5 ) ) );
    // parallel, apart, and touching only at an end point
    assertNull( LineSegment.getIntersection( seg( 0, 0, 4, 4 ), seg( 0, 1, 4, 5 ) ) );
    // The lines would cross at (2, 2), past (1, 1), where the first segment ends.
    assertNull( LineSegment.getIntersection( seg( 0, 0, 1, 1 ), seg( 0, 4, 4, 0 ) ) );
    // A shared end point alone does not count as an intersection.
    assertNull( LineSegment.getIntersection( seg( 0, 0, 2, 2 ), seg( 2, 2, 4, 0 ) ) );
  }

  @Test
  public void hitTestsWithRectangleAndPoint()
  {
    YRectangle r = new YRectangle( 0, 0, 2, 2 );
    assertTrue( seg( -1, 1, 5, 1 ).intersects( r ) );        // passes through, no end inside
    assertTrue( seg( -1, 2.5, 2.5, -1 ).intersects( r ) );   // cuts a corner
    assertTrue( seg( 1, 1, 9, 9 ).intersects( r ) );         // one end inside
    // The segment lies on x + y = 4.5 and stays outside the square's corner (2, 2), which lies on
    // x + y = 4, although the two bounding boxes overlap.
    assertFalse( seg( 1.5, 3, 3, 1.5 ).intersects( r ) );    // boxes overlap, segment misses
    assertFalse( seg( 3, 3, 5, 5 ).intersects( r ) );

    LineSegment s = seg( 0, 0, 4, 4 );
    // contains is exact, so an offset of 0.001 misses. intersects allows a small distance: 0.005
    // off still hits, 0.05 does not.
    assertTrue( s.contains( new YPoint( 1, 1 ) ) );
    assertFalse( s.contains( new YPoint( 1, 1.001 ) ) );
    assertTrue( s.intersects( new YPoint( 1, 1.005 ) ) );
    assertFalse( s.intersects( new YPoint( 1, 1.05 ) ) );

    // The box spans the end points in either order: x from 1 to 3, y from 1 to 4.
    YRectangle box = seg( 3, 1, 1, 4 ).getBoundingBox();
    assertEquals( 1, box.x, 0 );
    assertEquals( 1, box.y, 0 );
    assertEquals( 2, box.width, 0 );
    assertEquals( 3, box.height, 0 );
    assertEquals( 5, seg( 0, 0, 3, 4 ).length(), 1e-12 );
  }
}
