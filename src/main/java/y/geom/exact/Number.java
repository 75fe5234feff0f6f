package y.geom.exact;

/**
 * A number of the exact geometry kernels. Both operands of an operation must be of the same
 * implementation.
 */
public interface Number
{
  /** Returns the zero of this number's implementation. */
  Number zero();

  Number add( Number n );

  Number subtract( Number n );

  Number multiply( Number n );

  Number divide( Number n );

  /** Returns -1, 0 or 1 as this number is negative, zero or positive. */
  int signum();

  /** Returns -1, 0 or 1 as this number is less than, equal to or greater than n. */
  int compareTo( Number n );

  double toDouble();
}
