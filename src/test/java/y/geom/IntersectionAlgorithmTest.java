/*
 * Tests IntersectionAlgorithm in two ways. The sweep over mixed rectangles and segments must
 * report each touching pair exactly once. The interval tree must store an interval at the node
 * whose middle it covers, and drop it again on removal.
 */
package y.geom;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import y.base.YList;

public class IntersectionAlgorithmTest
{
  @Test
  public void reportsEveryTouchingPairOnce()
  {
    final YRectangle r1 = new YRectangle( 0, 0, 10, 10 );
    final YRectangle r2 = new YRectangle( 5, 5, 10, 10 );
    final YRectangle r3 = new YRectangle( 10, 0, 5, 5 );   // touches r1 and r2 at edges
    YRectangle far = new YRectangle( 100, 100, 1, 1 );
    LineSegment s = new LineSegment( new YPoint( -5, 5 ), new YPoint( -1, 5 ) );
    YList items = new YList();
    items.add( r1 );
    items.add( s );
    items.add( r2 );
    items.add( far );
    items.add( r3 );
    // The handler counts calls and collects unordered name pairs. Three calls with three distinct
    // pairs means no pair comes twice, and that the segment and the far rectangle take part in
    // none.
    final Set pairs = new HashSet();
    final int[] count = new int[ 1 ];
    IntersectionAlgorithm.intersect( items, new IntersectionAlgorithm.IntersectionHandler()
    {
      public void checkIntersection( Object a, Object b )
      {
        count[ 0 ]++;
        Set pair = new HashSet();
        pair.add( name( a ) );
        pair.add( name( b ) );
        pairs.add( pair );
      }

      String name( Object o )
      {
        return o == r1 ? "r1" : o == r2 ? "r2" : o == r3 ? "r3" : "other";
      }
    } );
    assertEquals( 3, count[ 0 ] );
    assertEquals( 3, pairs.size() );
    assertTrue( pairs.contains( new HashSet( Arrays.asList( new String[]{ "r1", "r2" } ) ) ) );
    assertTrue( pairs.contains( new HashSet( Arrays.asList( new String[]{ "r1", "r3" } ) ) ) );
    assertTrue( pairs.contains( new HashSet( Arrays.asList( new String[]{ "r2", "r3" } ) ) ) );
  }

  @Test
  public void intervalTreeSplitsAtTheMiddleOfItsRange()
  {
    // The range is [1000, 1100] and the interval is [1010, 1020]. The interval is expected in the
    // node at slot 3 of nodes, and removal must take it out of that node.
    IntersectionAlgorithm.IntervalTree tree = new IntersectionAlgorithm.IntervalTree( 1000, 1100, 15 );
    IntersectionAlgorithm.Interval i = new IntersectionAlgorithm.Interval( 1010, 1020, null );
    tree.insert( i );
    // 1050 and 1025 send it left twice, 1012.5 lies inside it
    assertEquals( 1, tree.nodes[ 3 ].size() );
    tree.remove( i );
    assertEquals( 0, tree.nodes[ 3 ].size() );
  }
}
