/*
 * Tests the exact number types BigNumber, LongNumber, IntegerNumber and FractionNumber through the
 * shared Number interface. It covers arithmetic, comparison near the limits of long and int, gcd,
 * and for fractions the sign handling, floor and ceiling.
 */
package y.geom.exact;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

public class ExactNumbersTest
{
  @Test(timeout = 5000)
  public void bigNumberArithmeticAndComparison()
  {
    Number max = new BigNumber( Long.MAX_VALUE );
    // Long.MAX_VALUE * 4 + 3 leaves the long range; the expected string comes from BigInteger.
    // Undoing both steps must give max back.
    Number product = max.multiply( new BigNumber( 4 ) ).add( new BigNumber( 3 ) );
    assertEquals( BigInteger.valueOf( Long.MAX_VALUE ).shiftLeft( 2 ).add( BigInteger.valueOf( 3 ) ).toString(),
        product.toString() );
    assertEquals( max, product.subtract( new BigNumber( 3 ) ).divide( new BigNumber( 4 ) ) );
    assertEquals( 1, product.compareTo( max ) );
    assertEquals( -1, new BigNumber( -7 ).compareTo( new BigNumber( 2 ) ) );
    Number min = new BigNumber( Long.MIN_VALUE );   // the one long without a positive counterpart
    assertEquals( -1, min.compareTo( max ) );
    assertEquals( -1, min.signum() );
    // gcd(42, 48) = 6.
    assertEquals( new BigNumber( 6 ), new BigNumber( 42 ).gcd( new BigNumber( 48 ) ) );
  }

  @Test
  public void longAndIntegerNumbersCompareFarValues()
  {
    Number l = new LongNumber( Long.MAX_VALUE );
    // Subtracting these as longs would wrap, since Long.MAX_VALUE - (-1) overflows to a negative.
    // compareTo must still return 1.
    assertEquals( 1, l.compareTo( new LongNumber( -1 ) ) );
    assertEquals( -1, new LongNumber( -1 ).compareTo( l ) );
    assertEquals( new LongNumber( 42 ), new LongNumber( 6 ).multiply( new LongNumber( 7 ) ) );
    // Division truncates: 7 / 3 is 2.
    assertEquals( 2, new LongNumber( 7 ).divide( new LongNumber( 3 ) ).toDouble(), 0 );

    Number i = new IntegerNumber( Integer.MAX_VALUE );
    assertEquals( 1, i.compareTo( new IntegerNumber( -2 ) ) );
    // Integer.MIN_VALUE - 1 would wrap to a positive int, yet compareTo must give -1.
    assertEquals( -1, new IntegerNumber( Integer.MIN_VALUE ).compareTo( new IntegerNumber( 1 ) ) );
    assertEquals( IntegerNumber.ZERO, i.zero() );
    assertEquals( -3, new IntegerNumber( 4 ).subtract( new IntegerNumber( 7 ) ).toDouble(), 0 );
  }

  @Test
  public void fractions()
  {
    // 1/2 + 1/3 = 5/6, and 0.75 converts to 3/4.
    FractionNumber sum = (FractionNumber)new FractionNumber( 1, 2 ).add( new FractionNumber( 1, 3 ) );
    assertEquals( new FractionNumber( 5, 6 ), sum );
    assertEquals( 5.0 / 6, sum.toDouble(), 1e-15 );
    assertEquals( new FractionNumber( 3, 4 ), new FractionNumber( 0.75 ) );
    assertTrue( new FractionNumber( 1, 3 ).compareTo( (Number)new FractionNumber( 1, 2 ) ) < 0 );

    // dividing by a negative fraction moves the sign into the denominator
    Number q = new FractionNumber( 1, 2 ).divide( new FractionNumber( -1, 3 ) );
    assertEquals( -1, q.signum() );
    assertEquals( -1, q.compareTo( FractionNumber.ZERO ) );
    // q must still equal -3/2 written with the sign on top.
    assertEquals( new FractionNumber( -3, 2 ), q );
    // The reciprocal of -1/3 is -3, which is greater than -4.
    assertEquals( 1, new FractionNumber( -1, 3 ).reciprocal().compareTo( (Number)new FractionNumber( -4 ) ) );

    FractionNumber f = new FractionNumber( -7, 2 );
    // Floor rounds toward negative infinity and ceil toward positive infinity, so -7/2 gives -4
    // and -3. A whole value such as 4/2 stays 2.
    assertEquals( new FractionNumber( -4 ), f.floor() );
    assertEquals( new FractionNumber( -3 ), f.ceil() );
    assertEquals( new FractionNumber( 3 ), new FractionNumber( 7, 2 ).floor() );
    assertEquals( new FractionNumber( 4 ), new FractionNumber( 7, 2 ).ceil() );
    assertEquals( new FractionNumber( 2 ), new FractionNumber( 4, 2 ).ceil() );
  }
}
