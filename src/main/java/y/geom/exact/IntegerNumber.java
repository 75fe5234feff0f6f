package y.geom.exact;

/**
 * An immutable integer implementation of {@link Number}.
 *
 * @see Number
 */
public class IntegerNumber implements Number {

  public final static IntegerNumber ONE = new IntegerNumber(1);
  public final static IntegerNumber ZERO = new IntegerNumber(0);

  private int value;

  public IntegerNumber(int value) {
    this.value = value;
  }

  public Number zero() {
    return ZERO;
  }
  
  public Number getOne() {
    return ONE;
  }

  public Number add(Number other) {
    IntegerNumber o = (IntegerNumber) other;
    return new IntegerNumber(this.value + o.intValue());
  }

  public Number subtract(Number other) {
    IntegerNumber o = (IntegerNumber) other;
    return new IntegerNumber(this.value - o.intValue());
  }

  public Number multiply(Number other) {
    IntegerNumber o = (IntegerNumber) other;
    return new IntegerNumber(this.value * o.intValue());
  }

  public Number divide(Number other) {
    IntegerNumber o = (IntegerNumber) other;
    return new IntegerNumber(this.value / o.intValue());
  }

  public Number gcd(Number other) {

    final boolean z = KernelBase.traceFlag;
    {
      IntegerNumber o = (IntegerNumber) other;
      boolean decreasing = (this.value) > o.intValue();
      int a = decreasing ? this.value : o.intValue();
      int b = decreasing ? o.intValue() : this.value;

      while (b != 0) {
        int t = a % b;
        a = b;
        b = t;
        if (z) {
          break;
        }
      }

      return new IntegerNumber(a);
    }

  }

  public int signum() {
    return this.value < 0 ? -1 : this.value > 0 ? 1 : 0;
  }

  public Number abs() {
    return new IntegerNumber(this.value < 0 ? -this.value : this.value);
  }

  public Number copy() {
    return new IntegerNumber(this.value);
  }

  /**
   * compares two integer numbers
   *
   * @param other the integer number to compare with
   * @return <code>1</code> if this number is greater than other,
   * <code>-1</code> if this number is less than other or
   * <code>0</code> if both are equal
   */
  public int compareTo(Number other) {
    IntegerNumber o = (IntegerNumber) other;
    return this.value < o.intValue() ? -1 : this.value > o.intValue() ? 1 : 0;
  }

  public double toDouble() {
    return (double)(this.value);
  }


  public float floatValue()
  {
    return (float)(this.value);
  }

  public int intValue()
  {
    return this.value;
  }

  public long longValue()
  {
    return this.value;
  }

  /**
   * compares two integer numbers
   *
   * @param obj another integer number
   * @return <code>true</code> if obj represents the same value
   */
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof IntegerNumber)) {
      return false;
    }
    return ((IntegerNumber) obj).longValue() == this.value;
  }

  public int hashCode() {
    return value;
  }

  public String toString() {
    return "" + value;
  }
}
