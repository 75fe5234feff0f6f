/*
 * Wraps one long and implements the same arithmetic interface as BigNumber with plain Java long
 * operations. Sums, differences and products wrap around on overflow, and divide truncates toward
 * zero, throwing ArithmeticException for a zero divisor. Each operation casts its argument to
 * LongNumber and returns a new instance.
 */
package y.geom.exact;

/**
 * A number backed by a primitive {@code long} value.
 */
public class LongNumber implements Number {
  public static final LongNumber ONE = new LongNumber(1);
  public static final LongNumber ZERO = new LongNumber(0);
  private long value;

  public LongNumber(long value) {
    this.value = value;
  }

  public Number zero() {
    return ZERO;
  }

  public Number one() {
    return ONE;
  }

  public Number add(Number a) {
    LongNumber b = (LongNumber) a;
    return new LongNumber(value + b.toLong());
  }

  public Number subtract(Number a) {
    LongNumber b = (LongNumber) a;
    return new LongNumber(value - b.toLong());
  }

  public Number multiply(Number a) {
    LongNumber b = (LongNumber) a;
    return new LongNumber(value * b.toLong());
  }

  public Number divide(Number a) {
    LongNumber b = (LongNumber) a;
    return new LongNumber(value / b.toLong());
  }

  public Number gcd(Number a) {
    LongNumber other = (LongNumber) a;
    // Runs Euclid's algorithm starting from the larger operand: gcd(12, 18) takes 18 % 12 = 6 and
    // then 12 % 6 = 0, returning 6. Two negative operands give a negative result, so (-4, -6)
    // yields -2, and (0, 0) yields 0.
    boolean decreasing = value > other.toLong();
    long x = decreasing ? value : other.toLong();
    long y = decreasing ? other.toLong() : value;
    while (y != 0) {
      long c = x % y;
      x = y;
      y = c;
    }
    return new LongNumber(x);
  }

  public int signum() {
    return value < 0 ? -1 : value > 0 ? 1 : 0;
  }

  public Number abs() {
    return new LongNumber((value < 0) ? -value : value);
  }

  public Number negate() {
    return new LongNumber(-value);
  }

  public int compareTo(Number a) {
    LongNumber b = (LongNumber) a;
    return value < b.toLong() ? -1 : value > b.toLong() ? 1 : 0;
  }

  public double toDouble() {
    return (double) value;
  }

  public float toFloat() {
    return (float) value;
  }

  public int toInt() {
    return (int) value;
  }

  public long toLong() {
    return value;
  }

  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof LongNumber))
      return false;
    LongNumber aln = (LongNumber) obj;
    return aln.toLong() == value;
  }

  public int hashCode() {
    // Folds the high 32 bits into the low ones, the same mix as Long.hashCode, so values that are
    // equal under equals hash alike.
    return (int) (value ^ (value >>> 32));
  }

  public String toString() {
    return value + "";
  }
}
