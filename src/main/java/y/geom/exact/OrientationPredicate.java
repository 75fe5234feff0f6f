/*
 * Supplies orientation, turn tests, an in-circle test and a lexicographic order for YPoint values
 * in plain doubles, giving each point weight 1. Orientation and ordering rest on floating-point
 * tolerances alone. When a difference is too close to zero for its bound and that bound is 1 or
 * more, orientationOf and the comparator throw RuntimeException instead of evaluating exactly. The
 * turn predicates all go through orientation, which unpacks YPoints into orientationOf.
 */
package y.geom.exact;

import java.util.Comparator;

import y.base.Graph;
import y.geom.YPoint;

public class OrientationPredicate extends PointKernel {

  public Comparator getLexComparator() {
    // Returns a new comparator on each call; it holds no state.
    return new PointXYComparator();
  }

  public int orientation(Object a, Object b, Object c) {
    YPoint p1 = (YPoint) a;
    YPoint p2 = (YPoint) b;
    YPoint p3 = (YPoint) c;

    return orientationOf(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY());
  }

  /**
   * Uses the same determinant and error bound as the homogeneous filter with every weight 1, but
   * scaled by 1e-20 rather than machine epsilon. For (0,0), (1,0), (0,1) it returns 1.
   */
  public int orientationOf(double px, double py, double qx, double qy, double rx, double ry) {
    final boolean z = KernelBase.traceFlag;
    {
      double x1 = px;
      double y1 = py;
      double w1 = 1d;
      double x2 = qx;
      double y2 = qy;
      double w2 = 1d;
      double x3 = rx;
      double y3 = ry;
      double w3 = 1d;

      double y1w2 = y1 * w2;
      double y2w1 = y2 * w1;
      double x1w3 = x1 * w3;
      double x3w1 = x3 * w1;
      double x1w2 = x1 * w2;
      double x2w1 = x2 * w1;
      double y1w3 = y1 * w3;
      double y3w1 = y3 * w1;

      double det = (x1w2 - x2w1) * (y1w3 - y3w1) - (y1w2 - y2w1) * (x1w3 - x3w1);
      double error = 40d * ((Math.abs(y1w2) + Math.abs(y2w1)) * (Math.abs(x1w3) + Math.abs(x3w1)) + (Math.abs(x1w2) + Math.abs(x2w1)) * (Math.abs(y1w3) + Math.abs(y3w1))) * 1e-20;

      if (det > error) {
          return 1;
      } else
          if (det < -error) {
              return -1;
          } else
              if (error < 1d) {
                  if (z) Graph.toggleFlag = !Graph.toggleFlag;
                  return 0;
              }
          // Reached when the determinant is inside the bound and the bound is at least 1.
          throw new RuntimeException();
    }

  }


  public boolean isLeftTurn(Object a, Object b, Object c) {
    return orientation(a, b, c) > 0;
  }

  public boolean isRightTurn(Object a, Object b, Object c) {
    return orientation(a, b, c) < 0;
  }

  public boolean isCollinear(Object a, Object b, Object c) {
    return orientation(a, b, c) == 0;
  }

  /**
   * Translates b, c and d so that a is the origin, then expands the 3x3 determinant of rows (x, y,
   * x²+y²). With a=(0,0), b=(1,0), c=(0,1): d=(1,1) on the circle gives 0, and d=(0.5,0.5) gives
   * 0.5, so the result is 1.
   */
  public int inCircle(Object a, Object b, Object c, Object d) {
    final boolean z = KernelBase.traceFlag;
    {
      YPoint p = (YPoint) a;

      YPoint p1 = (YPoint) b;
      p1 = new YPoint(p1.getX() - p.getX(), p1.getY() - p.getY());
      YPoint p2 = (YPoint) c;
      p2 = new YPoint(p2.getX() - p.getX(), p2.getY() - p.getY());
      YPoint p3 = (YPoint) d;
      p3 = new YPoint(p3.getX() - p.getX(), p3.getY() - p.getY());

      double s1 = p1.getX() * p1.getX() + p1.getY() * p1.getY();
      double s2 = p2.getX() * p2.getX() + p2.getY() * p2.getY();

      double x = p2.getY() * s1 - p1.getY() * s2;
      double y = p1.getX() * s2 - p2.getX() * s1;
      double z1 = p1.getY() * p2.getX() - p2.getY() * p1.getX();

      double det = x * p3.getX() + y * p3.getY() + z1 * (p3.getX() * p3.getX() + p3.getY() * p3.getY());

      // Compares exactly with 0; no tolerance is applied here.
      if (det != 0) {
        return det > 0 ? 1 : -1;
      } else {
        if (Graph.toggleFlag) KernelBase.traceFlag = !z;

        return 0;
      }
    }

  }

  static class PointXYComparator implements Comparator {

    /**
     * x decides unless the difference lies within its bound, then y decides. Multiplying by 1d
     * leaves the values unchanged. An undecided step with a bound of 1 or more throws.
     */
    public int compare(Object a, Object b) {
      YPoint p1 = (YPoint) a;
      YPoint p2 = (YPoint) b;
      double x1 = p1.getX() * 1d;
      double x2 = p2.getX() * 1d;
      double det = (x1 - x2);
      double err = 4d * (Math.abs(x1) + Math.abs(x2)) * 1e-20;
      if (det > err) {
          return 1;
      } else
          if (det < -err) {
              return -1;
          } else
              if (err < 1d) {
                  double y1 = p1.getY() * 1d;
                  double y2 = p2.getY() * 1d;
                  det = (y1 - y2);
                  err = 4d * (Math.abs(y1) + Math.abs(y2)) * 1e-20;

                  if (det > err) {
                      return 1;
                  } else
                      if (det < -err) {
                          return -1;
                      } else
                          if (err < 1d) {
                              return 0;
                          }
                  throw new RuntimeException();
              }
      throw new RuntimeException();
    }
  }
}
