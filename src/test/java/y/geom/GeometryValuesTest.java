/*
 * Tests the value types in y.geom: points, vectors, affine lines, rectangles, insets, the Geom
 * helpers and point paths. Each result is compared with numbers worked out by hand.
 */
package y.geom;

import static org.junit.Assert.*;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import y.base.YList;

public class GeometryValuesTest
{
  @Test
  public void pointsVectorsAndLines()
  {
    YPoint p = new YPoint( 1, 2 );
    assertEquals( p, new YPoint( 1, 2 ) );
    assertEquals( p.hashCode(), new YPoint( 1, 2 ).hashCode() );
    assertFalse( p.equals( YPoint.ORIGIN ) );
    assertEquals( 5, YPoint.distance( YPoint.ORIGIN, new YPoint( 3, 4 ) ), 0 );
    assertEquals( new YPoint( 2, 1 ), YPoint.swap( p ) );

    YVector v = new YVector( new YPoint( 4, 6 ), p );   // from p to (4, 6)
    assertEquals( 3, v.getX(), 0 );
    assertEquals( 4, v.getY(), 0 );
    assertEquals( new YPoint( 4, 6 ), YVector.add( p, v ) );
    // (3, 4) normalizes to (0.6, 0.8) and scales to (6, 8); adding (1, 1) gives (7, 9), up to
    // rounding.
    v.norm();
    v.scale( 10 );
    v.add( new YVector( 1, 1 ) );
    assertEquals( 7, v.getX(), 1e-12 );
    assertEquals( 9, v.getY(), 1e-12 );
    YVector n = YVector.orthoNormal( new YVector( 2, 0 ) );   // right side on the screen
    assertEquals( 0, n.getX(), 0 );
    assertEquals( 1, n.getY(), 0 );
    // The angle is not the smaller one: (0, -1) to (1, 0) gives pi/2, while (0, 1) to (1, 0) gives
    // 3pi/2. So it runs over the full turn in one direction.
    assertEquals( Math.PI / 2, YVector.angle( new YVector( 0, -1 ), new YVector( 1, 0 ) ), 1e-12 );
    assertEquals( 3 * Math.PI / 2, YVector.angle( new YVector( 0, 1 ), new YVector( 1, 0 ) ), 1e-12 );
    // 1*3 + 2*4 = 11.
    assertEquals( 11, YVector.scalarProduct( new YVector( 1, 2 ), new YVector( 3, 4 ) ), 0 );

    // The line y = 1 through two points meets the vertical line x = 5 at (5, 1). Parallel lines
    // give null.
    YPoint c = AffineLine.getCrossing( new AffineLine( new YPoint( 0, 1 ), new YPoint( 2, 1 ) ),
        new AffineLine( new YPoint( 5, 7 ), new YVector( 0, 1 ) ) );
    assertEquals( new YPoint( 5, 1 ), c );
    assertNull( AffineLine.getCrossing( new AffineLine( p, new YVector( 1, 1 ) ),
        new AffineLine( YPoint.ORIGIN, new YVector( -2, -2 ) ) ) );
  }

  @Test
  public void rectanglesInsetsAndHelpers()
  {
    YRectangle r = new YRectangle( 0, 0, 10, 5 );
    // contains counts the boundary, so the corner (10, 5) and a rectangle reaching exactly x = 10
    // are both inside.
    assertTrue( r.contains( new YPoint( 10, 5 ) ) );
    assertFalse( r.contains( new YPoint( 10.5, 5 ) ) );
    assertTrue( r.contains( new YRectangle( 1, 1, 9, 4 ) ) );
    assertFalse( r.contains( new YRectangle( 1, 1, 10, 4 ) ) );
    // intersects needs shared area: (9, 4) overlaps by one unit each way, while a rectangle
    // starting at x = 10 only touches.
    assertTrue( YRectangle.intersects( r, new YRectangle( 9, 4, 5, 5 ) ) );
    assertFalse( YRectangle.intersects( r, new YRectangle( 10, 0, 5, 5 ) ) );
    assertEquals( new YPoint( 0, 0 ), r.getLocation() );

    // AWT Insets take top, left, bottom, right, so bottom is 3.
    assertEquals( 3, YInsets.asYInsets( new Insets( 1, 2, 3, 4 ) ).bottom, 0 );
    assertNull( YInsets.asYInsets( null ) );

    // The negative size marks a as empty, so the first union yields the other rectangle. The
    // second union spans x 0 to 6 and y 5 to 8.
    Rectangle2D a = new Rectangle2D.Double( 0, 0, -1, -1 );   // empty
    Geom.calcUnion( a, new Rectangle2D.Double( 5, 5, 1, 1 ), a );
    assertEquals( new Rectangle2D.Double( 5, 5, 1, 1 ), a );
    Geom.calcUnion( a, new Rectangle2D.Double( 0, 7, 1, 1 ), a );
    assertEquals( new Rectangle2D.Double( 0, 5, 6, 3 ), a );

    // An offset of only 0.001 at this scale already breaks collinearity.
    assertTrue( Geom.collinear( new YPoint( 0, 0 ), new YPoint( 1, 1 ), new YPoint( 3, 3 ) ) );
    assertFalse( Geom.collinear( new YPoint( 0, 0 ), new YPoint( 1, 1 ), new YPoint( 3, 3.001 ) ) );
    // (1, 1) and (2, 2) lie inside and (2, 0) lies on the bottom side. So the hull keeps only the
    // four corners, starting at (0, 0) and going on to (4, 0).
    YList points = new YList( Arrays.asList( new YPoint[]{ new YPoint( 0, 0 ), new YPoint( 2, 2 ),
        new YPoint( 4, 0 ), new YPoint( 1, 1 ), new YPoint( 4, 4 ), new YPoint( 0, 4 ), new YPoint( 2, 0 ) } ) );
    YList hull = Geom.calcConvexHull( points );
    assertEquals( Arrays.asList( new YPoint[]{ new YPoint( 0, 0 ), new YPoint( 4, 0 ),
        new YPoint( 4, 4 ), new YPoint( 0, 4 ) } ), new java.util.ArrayList( hull ) );
  }

  @Test
  public void pointPath()
  {
    YPointPath path = new YPointPath( Arrays.asList( new YPoint[]{
        new YPoint( 0, 0 ), new YPoint( 3, 4 ), new YPoint( 3, 0 ) } ) );
    // length() counts points, while calculateLength sums the segment lengths, 5 + 4.
    assertEquals( 3, path.length() );
    assertEquals( 9, path.calculateLength(), 0 );
    int n = 0;
    for ( YPointCursor pc = path.points(); pc.ok(); pc.next() )
      assertEquals( path.toArray()[ n++ ], pc.point() );
    assertEquals( 3, n );
    YLineSegmentCursor lc = path.lineSegments();
    assertEquals( 2, lc.size() );
    // After one step the cursor is on the second segment, which starts at (3, 4). A second step
    // runs past the end.
    lc.next();
    assertEquals( new YPoint( 3, 4 ), lc.lineSegment().getFirstEndPoint() );
    assertSame( LineSegment.class, lc.current().getClass() );
    lc.next();
    assertFalse( lc.ok() );
    assertEquals( new YPoint( 3, 0 ), path.createReverse().getFirst() );
    // Changing the list returned by toList leaves the path unchanged.
    List list = path.toList();
    list.remove( 0 );
    assertEquals( new YPoint( 0, 0 ), path.getFirst() );
  }
}
