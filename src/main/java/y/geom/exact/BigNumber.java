/*
 * Holds an integer as a BigInteger and, when it was built from a long or lies strictly between
 * Long.MIN_VALUE and Long.MAX_VALUE, also as a long with its bit length. add, subtract, multiply
 * and compareTo use long arithmetic only when both bit lengths show that the result cannot
 * overflow, and otherwise fall back to the BigInteger. divide, square, gcd, negate and signum
 * always use the BigInteger. No method here changes an instance, so each result is either a new
 * object or an unchanged operand.
 */
package y.geom.exact;

import java.math.BigInteger;

/**
 * An adapter for BigInteger that computes with a primitive long while the values
 * are small enough.
 */
public class BigNumber implements Number {

  private final static BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
  private final static BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE);

  // the reliable bits in a long
  private static final int BITS = 62;

  public final static BigNumber ONE = new BigNumber(1);
  public final static BigNumber ZERO = new BigNumber(0);

  private final static BigInteger MINUS_ONE = new BigInteger("-1");

  protected boolean fitsLong = false;
  protected long value;
  protected int bitLength;
  protected BigInteger big;

  public BigNumber(long _value) {
    big = BigInteger.valueOf(_value);
    fitsLong = true;
    value = _value;

    // Counts shifts until |value| reaches zero, so 5 (binary 101) gives 3. Math.abs leaves
    // Long.MIN_VALUE negative, but the unsigned shift still ends after 64 steps, and a length of
    // 64 fails every fast-path guard.
    bitLength = 0;
    long abs = Math.abs(value);
    while (abs != 0) {
      abs = abs >>> 1;
      bitLength++;
    }
  }

  public BigNumber(BigInteger _big) {
    big = _big;
    // The strict bounds leave Long.MIN_VALUE and Long.MAX_VALUE themselves without fitsLong, so
    // they and all larger magnitudes use only big, with value and bitLength left at 0.
    if (big.compareTo(LONG_MAX) < 0 && big.compareTo(LONG_MIN) > 0) {
      fitsLong = true;
      value = big.longValue();

      bitLength = 0;
      long abs = Math.abs(value);
      while (abs != 0) {
        abs = abs >> 1;
        bitLength++;
      }
    }
  }

  public Number zero() {
    return ZERO;
  }

  public Number one() {
    return ONE;
  }

  public Number add(Number a) {
    BigNumber b = (BigNumber) a;
    // Lengths of at most 60 bound both operands by 2^60, so the long result stays below 2^61;
    // subtract and compareTo use the same guard.
    if (fitsLong && b.fitsLong && bitLength + 1 < BITS && b.bitLength + 1 < BITS) {
      return new BigNumber(value + b.value);
    } else {
      return new BigNumber(big.add(b.big));
    }
  }

  public Number subtract(Number a) {
    BigNumber b = (BigNumber) a;
    if (fitsLong && b.fitsLong && bitLength + 1 < BITS && b.bitLength + 1 < BITS) {
      return new BigNumber(value - b.value);
    } else {
      return new BigNumber(big.subtract(b.big));
    }
  }

  public Number multiply(Number a) {
    BigNumber b = (BigNumber) a;
    // |a| < 2^la and |b| < 2^lb bound the product by 2^61, so lengths 30 and 31 pass while 31 and
    // 31 go to BigInteger.
    if (fitsLong && b.fitsLong && bitLength + b.bitLength < BITS) {
      if (value == 1) {
        return b;
      } else if (b.value == 1) {
        return this;
      } else {
        return new BigNumber(value * b.value);
      }
    } else {
      return new BigNumber(big.multiply(b.big));
    }
  }

  public Number divide(Number a) {
    BigNumber b = (BigNumber) a;
    return new BigNumber(big.divide(b.big));
  }

  public Number square() {
    return new BigNumber(big.multiply(big));
  }

  public Number gcd(Number a) {
    BigNumber b = (BigNumber) a;
    return new BigNumber(big.gcd(b.big));
  }

  public int signum() {
    return big.signum();
  }

  public Number abs() {
    return compareTo(ZERO) >= 0 ? this : fitsLong ? new BigNumber(Math.abs(value)) : new BigNumber(big.abs());
  }

  public Number negate() {
    return new BigNumber(big.negate());
  }

  public int compareTo(Number a) {
    BigNumber b = (BigNumber) a;
    if (fitsLong && b.fitsLong && bitLength + 1 < BITS && b.bitLength + 1 < BITS) {
      if (value - b.value == 0) {
        return 0;
      } else {
        return value - b.value < 0 ? -1 : 1;
      }
    } else {
      return big.compareTo(b.big);
    }
  }

  public double toDouble() {
    return fitsLong ? value : big.doubleValue();
  }

  public float floatValue() {
    return fitsLong ? value : big.floatValue();
  }

  public int intValue() {
    return fitsLong ? (int) value : big.intValue();
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof BigNumber)) {
      return false;
    } else {
      BigNumber bn = (BigNumber) obj;
      return fitsLong && bn.fitsLong ? value == bn.value : big.equals(bn.big);
    }
  }

  public String toString() {
    return fitsLong ? Long.toString(value) : big.toString();
  }
}
