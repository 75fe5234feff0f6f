/*
 * Checks BorderLine values held over intervals: the distance between two lines, merging by
 * maximum, raising a range and shifting all values.
 */
package y.geom;

import static org.junit.Assert.*;

import org.junit.Test;

public class BorderLineTest
{
  @Test
  public void distanceAndMerge()
  {
    BorderLine right = new BorderLine( 0, 10, 5 );
    BorderLine next = new BorderLine( 5, 20, 8 );
    assertEquals( 3, right.getDistanceTo( next ), 0 );    // only [5, 10) counts
    assertEquals( -3, next.getDistanceTo( right ), 0 );
    // Lines with no overlap have distance Double.MAX_VALUE; [0, 10) and [10, 12) only touch.
    assertEquals( Double.MAX_VALUE, right.getDistanceTo( new BorderLine( 10, 12, 0 ) ), 0 );

    right.mergeWithMax( next );                           // [0, 5): 5, [5, 20): 8
    assertEquals( 8, right.getMaxValue(), 0 );
    // Against a line at 20 the distance is 20 minus the top value 8, which is 12. Over [-100, 4)
    // only the 5 on [0, 4) counts, giving 15.
    assertEquals( 12, right.getDistanceTo( new BorderLine( 20 ) ), 0 );
    assertEquals( 15, right.getDistanceTo( new BorderLine( -100, 4, 20 ) ), 0 );
    // Raising [0, 2) to 9 gives distance 11. The offset then makes the values 8, 4 and 7, so over
    // [2, 4) the distance is 20 - 4 = 16.
    right.setMaxValue( 0, 2, 9 );
    assertEquals( 11, right.getDistanceTo( new BorderLine( 20 ) ), 0 );
    right.addValueOffset( -1 );
    assertEquals( 8, right.getMaxValue(), 0 );
    assertEquals( 16, right.getDistanceTo( new BorderLine( 2, 4, 20 ) ), 0 );
  }
}
