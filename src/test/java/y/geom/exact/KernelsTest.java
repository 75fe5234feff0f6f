/*
 * Tests the exact geometric predicates on homogeneous BigNumber points, and the double-based
 * PointKernel and OrientationPredicate. p(x, y) builds a point with weight one. The checks cover
 * orientation and in-circle signs, comparators, segment intersection, union and splitting, and
 * point sequences. They use small coordinates checked by hand, plus one case that needs exact
 * arithmetic.
 */
package y.geom.exact;

import static org.junit.Assert.*;

import java.util.Comparator;

import org.junit.Test;

import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YVector;

public class KernelsTest
{
  static Point p( long x, long y )
  {
    return new Point( new BigNumber( x ), new BigNumber( y ), BigNumber.ONE );
  }

  @Test
  public void geometricPredicates()
  {
    GeometricPredicates gp = GeometricPredicates.getInstance();
    // A counterclockwise turn gives 1, a clockwise turn -1, and collinear points 0.
    assertEquals( 1, gp.orientation( p( 0, 0 ), p( 1, 0 ), p( 0, 1 ) ) );
    assertEquals( -1, gp.orientation( p( 0, 0 ), p( 0, 1 ), p( 1, 0 ) ) );
    assertEquals( 0, gp.orientation( p( 0, 0 ), p( 1, 1 ), p( 5, 5 ) ) );
    // doubles see these as collinear; the exact fallback does not
    long t = 1L << 60;
    // As a double, 2^60 + 1 rounds to 2^60. Computed exactly, the cross product t(2t + 1) - (t +
    // 1)2t is -t, which is negative, so the result is -1.
    assertEquals( -1, gp.orientation( p( 0, 0 ), p( t, t + 1 ), p( 2 * t, 2 * t + 1 ) ) );

    // a vertical segment has a zero slope denominator and sorts after every other one
    Comparator angle = gp.getAngleComparator();
    Object vertical = gp.makePair( p( 0, 0 ), p( 0, 1 ) );
    Object diagonal = gp.makePair( p( 0, 0 ), p( 1, 1 ) );
    assertEquals( 1, angle.compare( vertical, diagonal ) );
    assertEquals( -1, angle.compare( diagonal, vertical ) );
    assertEquals( 0, angle.compare( vertical, gp.makePair( p( 3, 0 ), p( 3, 7 ) ) ) );

    Comparator lex = gp.getXComparator();
    assertTrue( lex.compare( p( 1, 5 ), p( 2, 0 ) ) < 0 );
    assertTrue( lex.compare( p( 1, 5 ), p( 1, 0 ) ) > 0 );
    // Homogeneous (2, 10, 2) is the point (1, 5), so the lexicographic comparison finds them
    // equal.
    assertEquals( 0, lex.compare( p( 1, 5 ), new Point( new BigNumber( 2 ), new BigNumber( 10 ), new BigNumber( 2 ) ) ) );

    Object crossing = gp.intersect( gp.makePair( p( 0, 0 ), p( 4, 4 ) ), gp.makePair( p( 0, 4 ), p( 4, 0 ) ) );
    assertEquals( 0, lex.compare( p( 2, 2 ), crossing ) );
    assertNull( gp.intersect( gp.makePair( p( 0, 0 ), p( 1, 1 ) ), gp.makePair( p( 0, 4 ), p( 4, 0 ) ) ) );
    // Overlapping collinear segments intersect in a Segment from (2, 2) to (4, 4), even though the
    // second pair was given end first. Their union ends at (6, 6).
    Segment common = (Segment)gp.intersect( gp.makePair( p( 0, 0 ), p( 4, 4 ) ), gp.makePair( p( 6, 6 ), p( 2, 2 ) ) );
    assertEquals( 0, lex.compare( p( 2, 2 ), common.getStart() ) );
    assertEquals( 0, lex.compare( p( 4, 4 ), common.getEnd() ) );
    Segment union = (Segment)gp.union( gp.makePair( p( 0, 0 ), p( 4, 4 ) ), gp.makePair( p( 6, 6 ), p( 2, 2 ) ) );
    assertEquals( 0, lex.compare( p( 6, 6 ), union.getEnd() ) );
    // contains accepts (1, 1), the end point of diagonal, while overlaps does not.
    assertTrue( gp.contains( diagonal, p( 1, 1 ) ) );
    assertFalse( gp.overlaps( diagonal, p( 1, 1 ) ) );
    // (1, 0), which lies below the diagonal, counts as after it.
    assertTrue( gp.isAfter( diagonal, p( 1, 0 ) ) );
    // Splitting at (1, 1) leaves (2, 2) only in the second part.
    Object[] parts = gp.split( gp.makePair( p( 0, 0 ), p( 4, 4 ) ), p( 1, 1 ) );
    assertTrue( gp.overlaps( parts[ 1 ], p( 2, 2 ) ) );
    assertFalse( gp.contains( parts[ 0 ], p( 2, 2 ) ) );
  }

  @Test
  public void pointKernelAndOrientationPredicate()
  {
    // Both kernels must give the same answers for every check in the loop.
    PointKernel[] kernels = { PointKernel.getInstance(), new OrientationPredicate() };
    for ( int i = 0; i < kernels.length; i++ )
    {
      PointKernel k = kernels[ i ];
      YPoint a = new YPoint( 0, 0 ), b = new YPoint( 1, 0 ), c = new YPoint( 0, 1 );
      assertEquals( 1, k.orientation( a, b, c ) );
      assertEquals( -1, k.orientation( a, c, b ) );
      assertEquals( 0, k.orientation( a, b, new YPoint( 7, 0 ) ) );
      // The circle through (0, 0), (1, 0) and (0, 1) has center (0.5, 0.5) and radius √0.5. So
      // (0.5, 0.5) is inside, (1, 1) is on it and (2, 2) is outside, giving 1, 0 and -1.
      assertEquals( 1, k.inCircle( a, b, c, new YPoint( 0.5, 0.5 ) ) );
      assertEquals( 0, k.inCircle( a, b, c, new YPoint( 1, 1 ) ) );
      assertEquals( -1, k.inCircle( a, b, c, new YPoint( 2, 2 ) ) );
      assertTrue( k.getLexComparator().compare( new YPoint( 1, 5 ), new YPoint( 2, 0 ) ) < 0 );
      assertTrue( k.getLexComparator().compare( new YPoint( 1, 5 ), new YPoint( 1, 0 ) ) > 0 );
    }
    OrientationPredicate op = new OrientationPredicate();
    assertTrue( op.isLeftTurn( new YPoint( 0, 0 ), new YPoint( 1, 0 ), new YPoint( 1, 1 ) ) );
    assertTrue( op.isCollinear( new YPoint( 0, 0 ), new YPoint( 1, 1 ), new YPoint( 2, 2 ) ) );

    PointKernel k = PointKernel.getInstance();
    assertTrue( k.getXComparator().compare( new YPoint( 1, 5 ), new YPoint( 2, 0 ) ) < 0 );
    // The X comparator orders by x and the Y comparator by y, so (1, 5) comes first by x and last
    // by y.
    assertTrue( k.getYComparator().compare( new YPoint( 1, 5 ), new YPoint( 2, 0 ) ) > 0 );
    // s1 stops at (1, 1), short of (2, 2), where its line meets the line of s2.
    Object s1 = k.newSegment( new YPoint( 0, 0 ), new YPoint( 1, 1 ) );
    Object s2 = k.newSegment( new YPoint( 0, 4 ), new YPoint( 4, 0 ) );
    assertEquals( new YPoint( 2, 2 ), k.segmentCrossing( s1, s2 ) );   // the lines cross
    assertNull( k.segmentIntersection( s1, s2 ) );                     // the segments do not
    assertEquals( new YPoint( 2, 2 ), k.segmentIntersection( k.newSegment( new YPoint( 0, 0 ), new YPoint( 4, 4 ) ), s2 ) );
    YVector v = (YVector)k.newVector( new YPoint( 1, 1 ), new YPoint( 4, 5 ) );
    assertEquals( 5, v.length(), 0 );
    // Homogeneous division gives (3 / 2, 4 / 2) = (1.5, 2).
    assertEquals( new YPoint( 1.5, 2 ), k.divideToPoint( new DoubleNumber( 3 ), new DoubleNumber( 4 ), new DoubleNumber( 2 ) ) );

    // At x = 3 the chain (0, 0), (2, 0), (4, 2) has y = 1, so (3, 0) lies below it. At x = 1 the
    // chain has y = 0, so (1, 1) lies above it. isAfter is true only for the point below.
    Object seq = k.newPointSequence( new Object[]{ new YPoint( 0, 0 ), new YPoint( 2, 0 ), new YPoint( 4, 2 ) } );
    assertTrue( k.isAfter( seq, new YPoint( 3, 0 ) ) );
    assertFalse( k.isAfter( seq, new YPoint( 1, 1 ) ) );
    // (3, 1) lies on the second piece, where y = x - 2. (1, 1) stays above the first part, and
    // (3.5, 0) lies below the second part, which runs from (3, 1) to (4, 2).
    Object[] parts = k.splitAt( seq, new YPoint( 3, 1 ) );
    assertEquals( 2, parts.length );
    assertFalse( k.isAfter( parts[ 0 ], new YPoint( 1, 1 ) ) );
    assertTrue( k.isAfter( parts[ 1 ], new YPoint( 3.5, 0 ) ) );
  }
}
