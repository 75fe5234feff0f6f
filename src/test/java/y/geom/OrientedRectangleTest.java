/*
 * Tests OrientedRectangle, a rectangle given by an anchor, a size and an up vector. It checks the
 * corners, bounding box and center under rotation, and containment and intersection with a
 * tolerance. assertPoint compares coordinates to within 1e-9.
 */
package y.geom;

import static org.junit.Assert.*;

import org.junit.Test;

public class OrientedRectangleTest
{
  static void assertPoint( double x, double y, YPoint p )
  {
    assertEquals( x, p.x, 1e-9 );
    assertEquals( y, p.y, 1e-9 );
  }

  @Test
  public void cornersBoxAndCenter()
  {
    // With up pointing to -y, the corners run from the anchor, up by the height, then across the
    // width: (10, 20), (10, 18), (14, 18), (14, 20).
    OrientedRectangle r = new OrientedRectangle( 10, 20, 4, 2 );   // anchor is the lower left corner
    YPoint[] p = OrientedRectangle.calcPoints( r );
    assertPoint( 10, 20, p[ 0 ] );
    assertPoint( 10, 18, p[ 1 ] );
    assertPoint( 14, 18, p[ 2 ] );
    assertPoint( 14, 20, p[ 3 ] );
    assertPoint( 12, 19, r.getCenter() );
    YRectangle bb = r.getBoundingBox();
    assertEquals( 10, bb.x, 0 );
    assertEquals( 18, bb.y, 0 );

    // Up becomes (-1, 0) and the width now runs along (0, -1), so the corners are (10, 20), (8,
    // 20), (8, 16) and (10, 16).
    r.setAngle( Math.PI / 2 );   // text reads upwards
    assertEquals( -1, r.getUpX(), 1e-12 );
    assertEquals( 0, r.getUpY(), 1e-12 );
    bb = r.getBoundingBox();
    assertEquals( 8, bb.x, 1e-9 );
    assertEquals( 16, bb.y, 1e-9 );
    assertEquals( 2, bb.width, 1e-9 );
    assertEquals( 4, bb.height, 1e-9 );
    // Moving the center keeps the orientation. The anchor sits half the height along (1, 0) and
    // half the width along (0, 1) from the center, at (1, 2).
    r.setCenter( 0, 0 );
    assertPoint( 0, 0, r.getCenter() );
    assertPoint( 1, 2, r.getAnchor() );

    // With up (0, 1) the width runs along (-1, 0). In all three cases the width direction is up
    // turned a quarter turn, (-upY, upX).
    OrientedRectangle down = new OrientedRectangle( new YPoint( 0, 0 ), new YDimension( 4, 2 ), new YVector( 0, 1 ) );
    bb = down.getBoundingBox();   // the width runs to the left
    assertEquals( -4, bb.x, 1e-9 );
    assertEquals( 0, bb.y, 1e-9 );
  }

  @Test
  public void containsAndIntersects()
  {
    OrientedRectangle r = new OrientedRectangle( 10, 20, 4, 2 );
    // (14.5, 19) lies 0.5 to the right of the rectangle, so it counts only with a tolerance of at
    // least that, here 1.
    assertTrue( OrientedRectangle.contains( r, new YPoint( 12, 19 ), 0 ) );
    assertFalse( OrientedRectangle.contains( r, new YPoint( 14.5, 19 ), 0 ) );
    assertTrue( OrientedRectangle.contains( r, new YPoint( 14.5, 19 ), 1 ) );

    // a square turned by 45 degrees: corners (0,0), (1,-1), (2,0), (1,1)
    double s = Math.sqrt( 2 );
    // Up (1, -1) is used as a unit direction, so the width runs along (1, 1) and the far corner is
    // (2, 0).
    OrientedRectangle diamond = new OrientedRectangle( 0, 0, s, s, 1, -1 );
    assertPoint( 2, 0, OrientedRectangle.calcPoints( diamond )[ 2 ] );
    assertTrue( OrientedRectangle.intersects( diamond, new YRectangle( 0.9, -0.1, 0.2, 0.2 ), 0 ) );
    // The box corner (1.7, 0.7) lies about 0.28 beyond the side x + y = 2. It misses at tolerance
    // 0 and hits at 0.5.
    assertFalse( OrientedRectangle.intersects( diamond, new YRectangle( 1.7, 0.7, 1, 1 ), 0 ) );
    assertTrue( OrientedRectangle.intersects( diamond, new YRectangle( 1.7, 0.7, 1, 1 ), 0.5 ) );
    assertTrue( OrientedRectangle.intersects( diamond, LineSegmentTest.seg( 1, -5, 1, 5 ), 0 ) );
    // This segment lies on x + y = 2.5, parallel to the side from (2, 0) to (1, 1) and about 0.35
    // away from it.
    assertFalse( OrientedRectangle.intersects( diamond, LineSegmentTest.seg( 1.5, 1, 2.5, 0 ), 0 ) );
    assertFalse( OrientedRectangle.intersects( diamond, LineSegmentTest.seg( 3, -1, 3, 1 ), 0 ) );
  }
}
