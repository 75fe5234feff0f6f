package y.geom.exact;

/**
 * A {@link Number} backed by a double.
 */
public class DoubleNumber implements Number
{
  public static final DoubleNumber ZERO = new DoubleNumber( 0 );

  private final double value;

  public DoubleNumber( double value )
  {
    this.value = value;
  }

  public Number zero() { return ZERO; }

  /**
   * The result carries double rounding, for example 0.1 plus 0.2 gives 0.30000000000000004.
   */
  public Number add( Number n ) { return new DoubleNumber( value + n.toDouble() ); }

  public Number subtract( Number n ) { return new DoubleNumber( value - n.toDouble() ); }

  public Number multiply( Number n ) { return new DoubleNumber( value * n.toDouble() ); }

  public Number divide( Number n ) { return new DoubleNumber( value / n.toDouble() ); }

  public int signum()
  {
    return value < 0 ? -1 : value > 0 ? 1 : 0;
  }

  public int compareTo( Number n )
  {
    double v = n.toDouble();
    // If either value is NaN, both tests fail and the numbers compare as equal.
    return value < v ? -1 : value > v ? 1 : 0;
  }

  public double toDouble() { return value; }

  public boolean equals( Object o )
  {
    return o instanceof DoubleNumber && ( (DoubleNumber)o ).value == value;
  }

  public int hashCode()
  {
    // Adding 0.0 maps -0.0 to 0.0, matching equals, which treats them as equal.
    long bits = Double.doubleToLongBits( value + 0.0 );
    return (int)( bits ^ ( bits >>> 32 ) );
  }

  public String toString()
  {
    return Double.toString( value );
  }
}
