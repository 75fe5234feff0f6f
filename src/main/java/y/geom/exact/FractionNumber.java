package y.geom.exact;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A fraction of two arbitrary precision numbers.
 */
public class FractionNumber implements Comparable, Number {
  public final static FractionNumber ONE = new FractionNumber(BigNumber.ONE);
  public final static FractionNumber ZERO = new FractionNumber(BigNumber.ZERO);
  private static BigInteger TWO = BigInteger.valueOf(2);

  /**
   * The numerator of the fraction.
   */
  private BigNumber numerator;

  /**
   * The denominator of the fraction.
   */
  private BigNumber denominator;

  /**
   * Create fraction from a double value.
   */
  public FractionNumber(double value) {
    // Splits the IEEE 754 bit pattern into a sign, an 11-bit biased exponent and a 52-bit
    // fraction. Normal numbers get the implicit leading bit 2^52. Subnormals have an exponent
    // field of 0, and their fraction is doubled so the shared offset 1075 (bias 1023 plus 52
    // fraction bits) still applies.
    long bits = Double.doubleToLongBits(value);

    int s = (bits >> 63) == 0 ? 1 : -1;
    int e = (int) ((bits >> 52) & 0x7ffL);
    long m = (e == 0) ? (bits & 0xfffffffffffffL) << 1 : (bits & 0xfffffffffffffL) | 0x10000000000000L;
    // For 1.0 the exponent field is 1023 and m is 2^52, so ee is -52 and the result is 2^52 /
    // 2^52, left unreduced; 0.5 gives 2^52 / 2^53.
    int ee = e - 1075;

    // value = s * m * 2^ee

    numerator = new BigNumber(s * m);
    if (ee == 0) {
      denominator = BigNumber.ONE;
    } else if (ee > 0) {
      numerator = (BigNumber) numerator.multiply(new BigNumber(TWO.pow(ee)));
      denominator = BigNumber.ONE;
    } else {
      denominator = new BigNumber(TWO.pow(-ee));
    }
  }

  protected Number wrapInteger(BigInteger numerator) {
    return null;
  }

  public FractionNumber(Number n, Number d) {
    setFraction((BigNumber) n, (BigNumber) d);
  }

  public FractionNumber(BigNumber n, BigNumber d) {
    setFraction(n, d);
    if (d.equals(BigNumber.ZERO)) {
      throw new IllegalArgumentException("Denominator must be != 0");
    }
  }

  public FractionNumber(int n, int d) {
    this(new BigNumber(n), new BigNumber(d));
  }

  public FractionNumber(int n) {
    this(n, 1);
  }

  public FractionNumber(BigNumber n) {
    this(n, BigNumber.ONE);
  }

  /**
   * Both two-argument constructors and the int constructors chain through here, so 3 / -4 is
   * stored as -3 / 4.
   */
  private void setFraction(BigNumber n, BigNumber d) {
    if (d.equals(BigNumber.ZERO)) {
      throw new IllegalArgumentException("Denominator must be != 0");
    }
    // a positive denominator keeps signum and the cross products of compareFractions right
    numerator = d.signum() < 0 ? (BigNumber) n.negate() : n;
    denominator = d.signum() < 0 ? (BigNumber) d.negate() : d;
  }

  public Number zero() {
    return ZERO;
  }

  public Number one() {
    return ONE;
  }

  public Number getDenominator() {
    return denominator;
  }

  public Number getNumerator() {
    return numerator;
  }

  public double toDouble() {
    BigDecimal n = new BigDecimal(numerator.big);
    BigDecimal d = new BigDecimal(denominator.big);
    // Divides to 400 decimal places, rounding the last place away from zero, and then lets
    // doubleValue round to a double. The fixed scale is needed because a non-terminating quotient
    // such as 1/3 would make BigDecimal.divide without a scale throw.
    return n.divide(d, 400, BigDecimal.ROUND_UP).doubleValue();
  }

  public float toFloat() {
    return (float) (numerator.toDouble()) / (float) (denominator.toDouble());
  }

  public int signum() {
    if (numerator.equals(BigNumber.ZERO))
      return 0;
    return numerator.signum();
  }

  public Number gcd(Number aNum) {
    return ONE;
  }

  public FractionNumber reciprocal() {
    return new FractionNumber(getDenominator(), getNumerator());
  }

  public FractionNumber floor() {
    // divideAndRemainder truncates toward zero, and the remainder takes the numerator's sign. With
    // a positive denominator, a negative remainder marks a negative non-integer, so one is
    // subtracted: -7/2 gives q = -3, r = -1 and floor -4.
    BigInteger[] qr = numerator.big.divideAndRemainder(denominator.big);
    BigNumber fn = new BigNumber(qr[1].signum() < 0 ? qr[0].subtract(BigInteger.ONE) : qr[0]);
    return new FractionNumber(fn);
  }

  public FractionNumber ceil() {
    // A positive remainder marks a positive non-integer that truncation rounded down: 7/2 gives q
    // = 3, r = 1 and ceil 4. For -7/2 the truncated -3 is already the ceiling.
    BigInteger[] qr = numerator.big.divideAndRemainder(denominator.big);
    BigNumber fn = new BigNumber(qr[1].signum() > 0 ? qr[0].add(BigInteger.ONE) : qr[0]);
    return new FractionNumber(fn);
  }

  public Number add(Number aNum) {
    FractionNumber aFraction = (FractionNumber) aNum;
    // Cross-multiplies without reducing: 1/2 + 1/3 becomes (1·3 + 1·2) / (2·3) = 5/6, while 1/2 +
    // 1/2 stays 4/4 until normalize.
    Number m1 = numerator.multiply(aFraction.getDenominator());
    Number m2 = aFraction.getNumerator().multiply(getDenominator());
    Number m3 = m1.add(m2);
    Number m4 = denominator.multiply(aFraction.getDenominator());
    return new FractionNumber(m3, m4);
  }

  public Number subtract(Number aNum) {
    FractionNumber aFraction = (FractionNumber) aNum;
    Number m1 = numerator.multiply(aFraction.getDenominator());
    Number m2 = aFraction.getNumerator().multiply(getDenominator());
    Number m3 = m1.subtract(m2);
    Number m4 = denominator.multiply(aFraction.getDenominator());
    return new FractionNumber(m3, m4);
  }

  public Number multiply(Number aNum) {
    FractionNumber aFraction = (FractionNumber) aNum;
    Number m1 = numerator.multiply(aFraction.getNumerator());
    Number m2 = denominator.multiply(aFraction.getDenominator());
    return new FractionNumber(m1, m2);
  }

  public Number divide(Number aNum) {
    FractionNumber aFraction = (FractionNumber) aNum;
    Number m1 = numerator.multiply(aFraction.getDenominator());
    // A zero divisor makes m2 zero, so the constructor throws IllegalArgumentException; reciprocal
    // of a zero fraction fails the same way.
    Number m2 = denominator.multiply(aFraction.getNumerator());
    return new FractionNumber(m1, m2);
  }

  /**
   * Changes this fraction in place, so every holder of the same reference sees the new parts. The
   * truncating BigInteger division keeps the value only when aNum divides both parts, as the gcd
   * from normalize does.
   */
  public void divideBy(BigNumber aNum) {
    numerator = (BigNumber) numerator.divide(aNum);
    denominator = (BigNumber) denominator.divide(aNum);
  }

  public void normalize() {
    // BigInteger.gcd is never negative, so the denominator stays positive, and -6/4 becomes -3/2.
    // The gcd is zero only if both parts are zero, and the check keeps divideBy from dividing by
    // zero.
    BigNumber gcd = (BigNumber) numerator.gcd(denominator);
    if (!gcd.equals(gcd.zero())) {
      divideBy(gcd);
    }
  }

  public Number negate() {
    return new FractionNumber(numerator.negate(), denominator);
  }

  public int compareTo(Object aValue) {
    return compareFractions(this, (FractionNumber) aValue);
  }

  public int compareWithFraction(FractionNumber aFraction) {
    return compareFractions(this, aFraction);
  }

  public int compareTo(Number aNumber) {
    return compareFractions(this, (FractionNumber) aNumber);
  }

  public static int compareValues(Object n1, Object n2) {
    return compareFractions((FractionNumber) n1, (FractionNumber) n2);
  }

  public static int compareFractions(FractionNumber a1, FractionNumber a2) {
    // 1/3 against 1/2 gives 1·2 − 1·3 = -1, so the result is -1.
    Number x1 = a1.numerator.multiply(a2.getDenominator());
    Number x2 = a2.getNumerator().multiply(a1.getDenominator());
    Number c = x1.subtract(x2);
    return c.signum();
  }

  public boolean equals(Object aValue) {
    if (this == aValue) {
      return true;
    }
    if (!(aValue instanceof FractionNumber)) {
      return false;
    }
    return fractionsEqual(this, (FractionNumber) aValue);
  }

  public boolean equalsFraction(FractionNumber aFraction) {
    if (this == aFraction) {
      return true;
    }
    return fractionsEqual(this, aFraction);
  }

  public static boolean fractionsEqual(FractionNumber n1, FractionNumber n2) {
    if (n1 == n2) {
      return true;
    }

    // Zero numerators mean equal values whatever the denominators, as for 0/3 and 0/5.
    if (n1.numerator.equals(BigNumber.ZERO) && n2.numerator.equals(BigNumber.ZERO)) {
      return true;
    }

    if (n1.getNumerator().equals(n2.getNumerator()) &&
            n1.getDenominator().equals(n2.getDenominator())) {
      return true;
    }

    // Reached only when the raw parts differ, as for 2/4 against 1/2. Both arguments are
    // normalized in place, so both callers' objects become 1/2.
    n1.normalize();
    n2.normalize();

    return n1.getNumerator().equals(n2.getNumerator()) &&
            n1.getDenominator().equals(n2.getDenominator());
  }

  public String toString() {
    return "[" + numerator.toString() + " / " + denominator.toString() + "]";
  }
}
