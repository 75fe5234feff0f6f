/*
 * Supplies geometric primitives for points held as YPoint with double coordinates: creating
 * points, segments, vectors and point sequences, reading coordinates as DoubleNumber,
 * intersections, sorting comparators and the orientation and in-circle predicates. Callers pass
 * and receive plain Objects, which the methods cast to YPoint, LineSegment, YVector or Splittable,
 * so other types fail with ClassCastException. The predicates test double results against exactly
 * zero, so rounding decides nearly degenerate cases. getInstance returns one shared kernel, which
 * creates its lexicographic, x and y comparators once, while scopeComparator builds a new one on
 * each call.
 */
package y.geom.exact;

import java.util.Comparator;

import y.geom.AffineLine;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YVector;

/**
 * A geometry kernel that works on {@link YPoint}, {@link LineSegment} and {@link YVector}
 * with double precision.
 */
public class PointKernel extends KernelBase implements NumberFactory {

  private final static PointKernel INSTANCE = new PointKernel();
  private Comparator lexComparator = new LexComparator();
  private Comparator xComparator = new XComparator();
  private Comparator yComparator = new YComparator();

  public static PointKernel getInstance() {
    return INSTANCE;
  }

  public Object newPoint(double x, double y) {
    return new YPoint(x, y);
  }

  public Object newPointFromNumbers(Number xx, Number yy) {
    return new YPoint(xx.toDouble(), yy.toDouble());
  }

  public Object divideToPoint(Number xx, Number yy, Number zz) {
    // Treats (xx, yy, zz) as homogeneous coordinates and divides in double arithmetic, so a zz of
    // zero yields infinite or NaN coordinates instead of an exception.
    return new YPoint(xx.toDouble() / zz.toDouble(), yy.toDouble() / zz.toDouble());
  }

  public Number xCoordinate(Object point) {
    return new DoubleNumber(((YPoint) point).getX());
  }

  public Number yCoordinate(Object point) {
    return new DoubleNumber(((YPoint) point).getY());
  }

  public Object newSegment(Object a, Object b) {
    return new LineSegment((YPoint) a, (YPoint) b);
  }

  public boolean segmentContains(Object segment, Object point)
  {
    return ((LineSegment) segment).contains((YPoint) point);
  }

  public Object getSegmentStart(Object segment)
  {
    return ((LineSegment) segment).getFirstEndPoint();
  }

  public Object getSegmentEnd(Object segment)
  {
    return ((LineSegment) segment).getSecondEndPoint();
  }

  public Object segmentCrossing(Object segmentA, Object segmentB) {
    LineSegment lsa = (LineSegment) segmentA;
    LineSegment lsb = (LineSegment) segmentB;
    // Builds an AffineLine through each segment's two end points and asks for their crossing,
    // whereas segmentIntersection passes the segments themselves to LineSegment.
    return AffineLine.getCrossing(
      new AffineLine(lsa.getFirstEndPoint(), lsa.getSecondEndPoint()),
      new AffineLine(lsb.getFirstEndPoint(), lsb.getSecondEndPoint()));
  }

  public Object segmentIntersection(Object segmentA, Object segmentB) {
    return LineSegment.getIntersection((LineSegment) segmentA, (LineSegment) segmentB);
  }

  public Comparator scopeComparator() {
    return new ScopeComparator();
  }

  public Object newPointSequence(Object[] points) {
    return new PointSequence(points, false, this);
  }

  public boolean isAfter(Object splittable, Object point) {
    // Only a positive comparePosition counts as after; zero does not.
    return ((Splittable) splittable).comparePosition(point) > 0;
  }

  public Object[] splitAt(Object splittable, Object point) {
    return ((Splittable) splittable).split(point);
  }

  public Object newVector(Object a, Object b) {
    YPoint pa = (YPoint) a, pb = (YPoint) b;
    return new YVector(pb, pa);
  }

  public double vectorAngle(Object a, Object b) {
    return YVector.angle((YVector) a, (YVector) b);
  }

  public Comparator getLexComparator() {
    return lexComparator;
  }

  public Comparator getXComparator() {
    return xComparator;
  }

  public Comparator getYComparator() {
    return yComparator;
  }

  /**
   * Returns 1 or -1 depending on which side of the line through a and b the point c lies,
   * 0 if the three points are collinear.
   */
  public int orientationOf(double ax, double ay, double bx, double by, double cx, double cy) {
    // d is the cross product of c − a with b − a. For a = (0,0), b = (1,0) and c = (0,1), d = 0·0
    // − 1·1 = -1 and the result is 1, so a counter-clockwise turn in y-up coordinates gives 1.
    double d = (cx - ax) * (by - ay) - (cy - ay) * (bx - ax);
    return d < 0 ? 1 : d > 0 ? -1 : 0;
  }

  public int orientation(Object a, Object b, Object c) {
    YPoint pa = (YPoint) a, pb = (YPoint) b, pc = (YPoint) c;
    return orientationOf(pa.getX(), pa.getY(), pb.getX(), pb.getY(), pc.getX(), pc.getY());
  }

  /**
   * Returns the sign of the in-circle determinant of d relative to the circle through a, b and c.
   */
  public int inCircle(Object a, Object b, Object c, Object d) {
    YPoint pa = (YPoint) a, pb = (YPoint) b, pc = (YPoint) c, pd = (YPoint) d;
    // Moves a to the origin and expands, up to sign, the determinant whose rows are (x, y, x² +
    // y²) for b, c and d relative to a. With a = (0,0), b = (1,0) and c = (0,1), the point d =
    // (0.5,0.5) inside their circle gives 0.5 + 0.5 − 0.5 = 0.5 and returns 1, while d = (2,2)
    // outside gives 2 + 2 − 8 = -4 and returns -1.
    double px = pa.getX();
    double py = pa.getY();
    double abx = pb.getX() - px;
    double aby = pb.getY() - py;
    double ab2 = abx * abx + aby * aby;
    double acx = pc.getX() - px;
    double acy = pc.getY() - py;
    double ac2 = acx * acx + acy * acy;
    double _dxx = acy * ab2 - aby * ac2;
    double _dxy = abx * ac2 - acx * ab2;
    double _dxz = aby * acx - abx * acy;
    double adx = pd.getX() - px;
    double ady = pd.getY() - py;
    double det = _dxx * adx + _dxy * ady + _dxz * (adx * adx + ady * ady);
    return det == 0.0 ? 0 : det > 0 ? 1 : -1;
  }

  static class ScopeComparator implements Comparator {
    public int compare(Object a, Object b) {
      if (a == b) {
        return 0;
      } else {
        LineSegment la = (LineSegment) a;
        LineSegment lb = (LineSegment) b;

        // Orders segments by ascending getScope through the sign of the difference.
        double diff = la.getScope() - lb.getScope();
        return diff < 0 ? -1 : diff > 0 ? 1 : 0;
      }
    }
  }

  static class XComparator implements Comparator {
    public int compare(Object a, Object b) {
      if (a == b) {
        return 0;
      } else {
        YPoint pa = (YPoint) a;
        YPoint pb = (YPoint) b;
        return pa.getX() < pb.getX() ? -1 : pa.getX() > pb.getX() ? 1 : 0;
      }
    }
  }

  static class YComparator implements Comparator {
    public int compare(Object a, Object b) {
      if (a == b) {
        return 0;
      } else {
        YPoint pa = (YPoint) a;
        YPoint pb = (YPoint) b;
        return pa.getY() < pb.getY() ? -1 : pa.getY() > pb.getY() ? 1 : 0;
      }
    }
  }

  static class LexComparator implements Comparator {
    public int compare(Object a, Object b) {
      if (a == b) {
        return 0;
      } else {
        YPoint pa = (YPoint) a;
        YPoint pb = (YPoint) b;
        // Orders by x first and breaks ties by y, so (1,5) comes before (2,0) and (1,2) before
        // (1,5).
        return pa.getX() < pb.getX() ? -1 :
                pa.getX() > pb.getX() ? 1 :
                        pa.getY() < pb.getY() ? -1 :
                                pa.getY() > pb.getY() ? 1 : 0;
      }
    }
  }
}
