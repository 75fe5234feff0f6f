/*
 * Implements predicates over points held in homogeneous coordinates (x, y, w), and hands segment
 * operations to Segment, Splittable and Vector objects. Orientation and the filtered comparators
 * first compute in doubles with an error bound. Only when the sign is not certain do they repeat
 * the test in Number arithmetic, which compares the ratios x/w and y/w by cross-multiplying. The
 * static counters record which path decided each call and are shared by every instance, including
 * the one from getInstance. The xFirst flag picks which of two comparator sets the getters return.
 */
package y.geom.exact;

import java.util.Comparator;

/**
 * Geometric predicates and comparators for points in homogeneous
 * coordinates. Floating-point filters are tried first; undecided cases
 * fall back to exact evaluation on {@link Number} values.
 * 
 * @see KernelBase
 * @see Number
 */

public class GeometricPredicates extends KernelBase {
  /**
   * Shared instance, built when the class loads. The constructor stays public, so other instances
   * can exist beside it.
   */
  private static GeometricPredicates instance = new GeometricPredicates();

  /**
   * Counts calls to compareX, compareY and compareXY, including those reached from filtered
   * comparators that could not decide.
   */
  public static int lexCalls = 0;

  /**
   * Counts comparisons decided by a double filter. Each filtered comparator increments it on entry
   * and decrements it before falling back, so undecided calls are not counted.
   */
  public static int filterCalls = 0;

  public static int orientCalls = 0;

  /**
   * Counts orientation calls settled by the double filter. It is incremented on entry and undone
   * on fallback.
   */
  public static int fastOrientCalls = 0;

  public static GeometricPredicates getInstance() {
    return instance;
  }

  /**
   * When true, the getters return the filtered comparators; otherwise they return the ones that go
   * straight to exact comparison. Both members of a pair reach the same exact routine.
   */
  protected boolean xFirst = true;

  /**
   * When false, orientation skips the double filter and always evaluates exactly.
   */
  protected boolean filterEnabled = true;

  /**
   * Equals 2^-52, the gap between 1 and the next double. Each error bound scales the magnitudes of
   * its terms by this value.
   */
  protected final static double epsilon = Math.pow(0.5, 52);

  private Comparator sortXFast;
  private Comparator sortXExact;
  private Comparator sortYFast;
  private Comparator sortYExact;
  private Comparator sortFast;
  private Comparator sortExact;
  private Comparator angleSort;

  /**
   * Each fast comparator falls back to the same exact routine its exact partner calls: sortXFast
   * and sortXExact use compareXY, sortYFast and sortYExact use compareX, and sortFast and
   * sortExact use compareY.
   */
  public GeometricPredicates() {
    sortXFast = new DirectionComparator();
    sortXExact = new LexicographicComparator();
    sortYFast = new HalfPlaneComparator();
    sortYExact = new XComparator();
    sortFast = new ReverseDirectionComparator();
    sortExact = new XYComparator();
    angleSort = new AngleComparator();
  }

  /**
   * Clears the static counters, so the reset applies to every instance.
   */
  public void resetCounters() {
    lexCalls = 0;
    filterCalls = 0;
    orientCalls = 0;
    fastOrientCalls = 0;
  }

  // -------------------------------------------------------------
  // Splitting segments
  // -------------------------------------------------------------

  public Object makePair(Object o1, Object o2) {
    // The new segment keeps this kernel as its third argument.
    return new Segment((Point) o1, (Point) o2, this);
  }

  public boolean isAfter(Object o1, Object o2) {
    // True only when o1's comparePosition against o2 is positive.
    return ((Splittable) o1).comparePosition(o2) > 0;
  }

  public Object[] split(Object o1, Object o2) {
    return ((Splittable) o1).split(o2);
  }

  public boolean contains(Object o1, Object o2) {
    return ((Segment) o1).contains((Point) o2);
  }

  public boolean overlaps(Object o1, Object o2) {
    return ((Segment) o1).overlaps((Point) o2);
  }

  public Object intersect(Object o1, Object o2) {
    return ((Segment) o1).intersect((Segment) o2);
  }

  public Object union(Object o1, Object o2) {
    return ((Segment) o1).union((Segment) o2);
  }

  public Object startOf(Object o) {
    return ((Segment) o).getStart();
  }

  public Object endOf(Object o) {
    return ((Segment) o).getEnd();
  }

  // ---------------------------------------------------------------------
  // Point arithmetics
  // ---------------------------------------------------------------------

  public Number xNumber(Object p) {
    return ((Point) p).getXNumber();
  }

  public Number yNumber(Object p) {
    return ((Point) p).getYNumber();
  }

  public Number wNumber(Object p) {
    return ((Point) p).getWNumber();
  }

  public double xValue(Object o){
    return ((Point)o).getXValue();
  }

  public double yValue(Object o){
    return ((Point)o).getYValue();
  }

  public double wValue(Object o){
    return ((Point)o).getWValue();
  }

  /**
   * When w is zero, the division follows IEEE rules and gives an infinite or NaN value.
   */
  public Number xRatio(Object p) {
    // computed with doubles regardless of the number type
    return new DoubleNumber(xValue(p) / wValue(p));
  }

  public Number yRatio(Object p) {
    // computed with doubles regardless of the number type
    return new DoubleNumber(yValue(p) / wValue(p));
  }

  // -------------------------------------------------------------
  // Vector arithmetics
  // -------------------------------------------------------------
  
  public Comparator getAngleComparator(){
    return this.angleSort;
  }
  
  public double compareAngle(Object o1, Object o2) {
    return ((Vector) o1).compareAngle((Vector) o2);
  }

  /**
   * Note the roles: v is cast to Point and asked which side p lies on.
   */
  public Object sideOf(Object p, Object v) {
    Point pt = (Point) p;
    return ((Point) v).sideOf(pt);
  }

  // -------------------------------------------------------------
  // Comparators
  // -------------------------------------------------------------

  public Comparator getXComparator() {
    return (xFirst) ? sortXFast : sortXExact;
  }

  public Comparator getYComparator() {
    return (xFirst) ? sortYFast : sortYExact;
  }

  public Comparator getComparator() {
    return (xFirst) ? sortFast : sortExact;
  }

  // -------------------------------------------------------------
  // Predicates
  // -------------------------------------------------------------

  public int orientation(Object p1, Object p2, Object p3) {
    // Filtered path: the determinant is built from cross-multiplied coordinate differences
    // relative to the first point.
    if (filterEnabled) {
      ++fastOrientCalls;
      double x1 = xValue(p1);
      double y1 = yValue(p1);
      double w1 = wValue(p1);
      double x2 = xValue(p2);
      double y2 = yValue(p2);
      double w2 = wValue(p2);
      double x3 = xValue(p3);
      double y3 = yValue(p3);
      double w3 = wValue(p3);

      double y1w2 = y1 * w2;
      double y2w1 = y2 * w1;
      double x1w3 = x1 * w3;
      double x3w1 = x3 * w1;
      double x1w2 = x1 * w2;
      double x2w1 = x2 * w1;
      double y1w3 = y1 * w3;
      double y3w1 = y3 * w1;

      // For (0,0,1), (1,0,1) and (0,1,1) this gives (-1)(-1) - 0*(-1) = 1 against a bound of 40
      // epsilon, so the result is 1. A counterclockwise turn is positive.
      double det = (x1w2 - x2w1) * (y1w3 - y3w1) - (y1w2 - y2w1)
          * (x1w3 - x3w1);
      // Rounding-error bound: 40 epsilon times the sums of the absolute products. A det beyond it
      // in either direction has a certain sign.
      double error = 40d * ((Math.abs(y1w2) + Math.abs(y2w1))
          * (Math.abs(x1w3) + Math.abs(x3w1)) + (Math.abs(x1w2) + Math
          .abs(x2w1))
          * (Math.abs(y1w3) + Math.abs(y3w1))) * epsilon;

      // When det lies inside the bound and the bound is below 1, the call returns 0 without exact
      // evaluation. Only a bound of 1 or more reaches the exact path.
      if (det > error) return 1;
      else if (det < -error) return -1;
      else if (error < 1d) return 0;
      // Undoes the count, since the filter did not decide this call.
      --fastOrientCalls;
    }
    return exactOrientation(p1, p2, p3);
  }

  /**
   * Orders segments by slope numerator over denominator. A zero denominator, tested against the
   * zero of n1's type, places that segment after any other, and two such segments compare equal.
   */
  protected int compareByAngle(Object o1, Object o2) {
    Segment s1 = (Segment) o1;
    Segment s2 = (Segment) o2;

    Number n1 = s1.getSlopeNumerator();
    Number n2 = s2.getSlopeNumerator();
    Number d1 = s1.getSlopeDenominator();
    Number d2 = s2.getSlopeDenominator();
    Number zero = n1.zero();
    boolean zd1 = d1.equals(zero);
    boolean zd2 = d2.equals(zero);

    if (zd2 || zd1) {
      if (zd2 && zd1) return 0;
      else if (zd2) return -1;
      else return 1;
    } else {
        // This is the cross-multiplied slope difference. With n1=1, d1=2 and n2=1, d2=1 it is
        // 2*1-1*1=1, and both numerators are positive, so the result stays 1. Numerators of
        // opposite sign flip the result.
        int signum = d1.multiply(n2).subtract(d2.multiply(n1)).signum();
        return ((n1.signum() * n2.signum()) < 0) ? -signum : signum;
    }
  }

  
  protected int exactOrientation(Object p1, Object p2, Object p3) {
    ++orientCalls;
    Number x1 = xNumber(p1);
    Number y1 = yNumber(p1);
    Number w1 = wNumber(p1);
    Number x2 = xNumber(p2);
    Number y2 = yNumber(p2);
    Number w2 = wNumber(p2);
    Number x3 = xNumber(p3);
    Number y3 = yNumber(p3);
    Number w3 = wNumber(p3);

    // Computes the same determinant as the filter in orientation, in Number arithmetic, so the
    // signs agree. x2w1 holds x2*w1 - x1*w2, the negated first factor.
    Number x2w1 = sub(mul(x2, w1), mul(x1, w2));
    Number d1 = sub(mul(sub(mul(y2, w1), mul(y1, w2)), sub(mul(x1, w3),
        mul(x3, w1))), mul(x2w1, sub(mul(y1, w3), mul(y3, w1))));
    return d1.signum();
  }

  /**
   * Compares x1/w1 with x2/w2 as x1*w2 against x2*w1, avoiding division. This keeps the order of
   * the ratios only when w1*w2 is positive. Example: x=1, w=2 against x=1, w=3 gives 3 against 2,
   * so the result is 1.
   */
  protected int compareX(Object o1, Object o2) {
    ++lexCalls;
    Number n1 = mul(xNumber(o1), wNumber(o2));
    Number n2 = mul(xNumber(o2), wNumber(o1));
    if (n1.compareTo(n2) < 0)
      return -1;
    else if (n1.compareTo(n2) > 0) return 1;
    return 0;
    
  }

  /**
   * Uses the same cross-multiplied test as compareX, applied to y.
   */
  protected int compareY(Object o1, Object o2) {
    ++lexCalls;
    Number n1 = mul(yNumber(o1), wNumber(o2));
    Number n2 = mul(yNumber(o2), wNumber(o1));
    if (n1.compareTo(n2) < 0) return -1;
    else if (n1.compareTo(n2) > 0) return 1;
    return 0;
  }

  /**
   * Lexicographic order: x decides unless the two are equal, then y decides. lexCalls grows once
   * per call.
   */
  protected int compareXY(Object o1, Object o2) {
    Number n1, n2;
    ++lexCalls;
    n1 = mul(xNumber(o1), wNumber(o2));
    n2 = mul(xNumber(o2), wNumber(o1));
    if (n1.compareTo(n2) < 0) return -1;
    else if (n1.compareTo(n2) > 0) return 1;
    n1 = mul(yNumber(o1), wNumber(o2));
    n2 = mul(yNumber(o2), wNumber(o1));
    if (n1.compareTo(n2) < 0)  return -1;
      else if (n1.compareTo(n2) > 0) return 1;
    return 0;

  }

  // -------------------------------------------------------------
  // Service routines
  // -------------------------------------------------------------

  private static Number mul(Number n1, Number n2) {
    return n1.multiply(n2);
  }

  private static Number sub(Number n1, Number n2) {
    return n1.subtract(n2);
  }

  private static Number add(Number n1, Number n2) {
    return n1.add(n2);
  }

  private static Number div(Number n1, Number n2) {
    return n1.divide(n2);
  }

  // -------------------------------------------------------------
  // Inner comparator classes
  // -------------------------------------------------------------

  class AngleComparator implements Comparator {

    public int compare(Object o1, Object o2) {
      return compareByAngle(o1, o2);
    }
  }

  class LexicographicComparator implements Comparator {

    public int compare(Object o1, Object o2) {
      return compareXY(o1, o2);
    }
  }

  class XYComparator implements Comparator {

    public int compare(Object o1, Object o2) {
      return compareY(o1, o2);
    }
  }

  class XComparator implements Comparator {

    public int compare(Object o1, Object o2) {
      return compareX(o1, o2);
    }
  }

  class DirectionComparator implements Comparator {

    /**
     * Filters x first. If x is inside its bound and the bound is below 1, it filters y. A bound of
     * 1 or more at either step falls back to compareXY. With x 3 and 2 and both weights 1, det=1
     * exceeds 4*5*epsilon, so the result is 1.
     */
    public int compare(Object o1, Object o2) {
      ++filterCalls;
      double d1 = xValue(o1) * wValue(o2);
      double d2 = xValue(o2) * wValue(o1);
      double det = (d1 - d2);
      double err = 4d * (Math.abs(d1) + Math.abs(d2)) * epsilon;
      if (det > err) return 1;
      else if (det < -err) return -1;
      else if (err < 1d) {
        d1 = yValue(o1) * wValue(o2);
        d2 = yValue(o2) * wValue(o1);
        det = (d1 - d2);
        err = 4d * (Math.abs(d1) + Math.abs(d2)) * epsilon;
        if (det > err) return 1;
        else if (det < -err) return -1;
        else if (err < 1d) return 0;
      }
      --filterCalls;
      return compareXY(o1, o2);
    }
  }

  class ReverseDirectionComparator implements Comparator {

    /**
     * A one-step filter on y. An undecided call whose bound is 1 or more goes to compareY.
     */
    public int compare(Object o1, Object o2) {
      ++filterCalls;
      double d1 = yValue(o1) * wValue(o2);
      double d2 = yValue(o2) * wValue(o1);
      double det = (d1 - d2);
      double err = 4d * (Math.abs(d1) + Math.abs(d2)) * epsilon;
      if (det > err) return 1;
      else if (det < -err) return -1;
      else if (err < 1d) return 0;
      --filterCalls;
      return compareY(o1, o2);
    }
  }

  class HalfPlaneComparator implements Comparator {

    /**
     * Filters x only. A certain sign returns at once, a near-tie under a bound below 1 returns 0,
     * and anything else goes to compareX.
     */
    public int compare(Object o1, Object o2) {
      ++filterCalls;
      double d1 = xValue(o1) * wValue(o2);
      double d2 = xValue(o2) * wValue(o1);
      double det = (d1 - d2);
      double err = 4d * (Math.abs(d1) + Math.abs(d2)) * epsilon;
      if (det > err) return 1;
      else if (det < -err) return -1;
      else if (err < 1d) return 0;
      --filterCalls;
      return compareX(o1, o2);
    }
  }
}
