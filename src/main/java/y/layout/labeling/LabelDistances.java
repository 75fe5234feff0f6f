package y.layout.labeling;

import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

final class LabelDistances {

  private static final double TOLERANCE = 0.001d;

  private LabelDistances() {
  }

  /**
   * Decides whether the specified oriented rectangle is an axis-aligned rectangle.
   */
  private static boolean isAxisAligned(OrientedRectangle rectangle) {
    boolean result = ((rectangle.getUpX() == 0.0d)
            && (rectangle.getUpY() == -1.0d))
            || ((rectangle.getUpX() == 0.0d)
            && (rectangle.getUpY() == 1.0d))
            || ((rectangle.getUpX() == -1.0d)
            && (rectangle.getUpY() == 0.0d))
            || ((rectangle.getUpX() == 1.0d)
            && (rectangle.getUpY() == 0.0d));
    return result;
  }

  /**
   * Returns a <code>YRectangle</code> that describes the region of the specified axis-aligned
   * oriented rectangle.
   */
  private static YRectangle getAxisAlignedRect(OrientedRectangle rectangle) {
    double x;
    double y;
    if ((rectangle.getUpX() == 0.0d) && (rectangle.getUpY() == -1.0d)) {
      x = rectangle.getAnchorX();
      y = rectangle.getAnchorY() - rectangle.getHeight();
    } else if ((rectangle.getUpX() == 0.0d) && (rectangle.getUpY() == 1.0d)) {
      x = rectangle.getAnchorX() - rectangle.getWidth();
      y = rectangle.getAnchorY();
    } else if ((rectangle.getUpX() == 1.0d) && (rectangle.getUpY() == 0.0d)) {
      x = rectangle.getAnchorX();
      y = rectangle.getAnchorY();
    } else if ((rectangle.getUpX() == -1.0d) && (rectangle.getUpY() == 0.0d)) {
      x = rectangle.getAnchorX() - rectangle.getHeight();
      y = rectangle.getAnchorY() - rectangle.getWidth();
    } else {
      return null;
    }
    if (rectangle.getUpX() != 0.0d) {
      return new YRectangle(x, y, rectangle.getHeight(), rectangle.getWidth());
    }
    return new YRectangle(x, y, rectangle.getWidth(), rectangle.getHeight());
  }

  /**
   * Calculates the distance between two rectangles. The distance is defined as the minimal distance
   * between two points where one point lies within the first rectangle and the other within the
   * second rectangle. Safe overlapping rectangles this means that the distance of overlapping
   * rectangle is zero.
   * <p>
   * At least one of the two specified rectangles must be axis-aligned.
   * </p>
   *
   * @return the distance between the two specified rects.
   */
  static double distanceToOriented(YRectangle rect1, OrientedRectangle rect2) {
    if (isAxisAligned(rect2)) {
      return distanceBetweenRects(rect1, getAxisAlignedRect(rect2));
    } else if (OrientedRectangle.intersects(rect2, rect1, TOLERANCE)) {
      // there is no distance between two intersecting rects, but OverlapCalculator may return
      // non-zero values for overlapping rects, because it actually calculates
      // the intersecting area of two rects.
      return 0.0d;
    } else {
      return rectToPolygonDistance(rect1, OrientedRectangle.calcPoints(rect2));
    }
  }

  /**
   * Calculates the the distance between two axis-aligned rectangles. The distance is defined as the
   * minimal distance between two points where one point lies within the first rectangle and the
   * other within the second rectangle. Safe overlapping rectangles this means that the distance of
   * overlapping rectangle is zero.
   */
  static double distanceBetweenRects(YRectangle rect1, YRectangle rect2) {
    if (YRectangle.intersects(rect1, rect2)) {
      return 0.0d;
    } else {
      double yDist = axisGap(rect1, rect2, false);
      double xDist = axisGap(rect1, rect2, true);
      return Math.sqrt(yDist * yDist + xDist * xDist);
    }
  }

  /**
   * Measures the vertical or horizontal gap between two parallel lines, that is one of the left,
   * right, upper or lower edge of two rectangles.
   */
  private static double axisGap(YRectangle rect1, YRectangle rect2, boolean x) {
    double min1 = x ? rect1.getX() : rect1.getY();
    double max1 = x ? rect1.getX() + rect1.getWidth() : rect1.getY() + rect1.getHeight();
    double min2 = x ? rect2.getX() : rect2.getY();
    double max2 = x ? rect2.getX() + rect2.getWidth() : rect2.getY() + rect2.getHeight();
    return intervalGap(min1, max1, min2, max2);
  }

  /**
   * Measures the gap between two intervals. If the intervals overlap this method returns zero.
   */
  private static double intervalGap(double min1, double max1, double min2, double max2) {
    if (max2 < min1) {
      // |---|
      //       |---|
      return max2 - min1;
    } else if (max1 < min2) {
      //        |---|
      // |---|
      return min2 - max1;
    } else {
      // |---|
      //     |---|
      return 0.0d;
    }
  }

  /**
   * Calculates the distance between the two specified segments. If the two segments intersect this
   * method returns zero.
   */
  private static double segmentDistance(LineSegment lineSegment0, LineSegment lineSegment1) {
    if (LineSegment.getIntersection(lineSegment0, lineSegment1) != null) {
      return 0.0d;
    } else {
      double min = Math.min(segmentPointDistance(lineSegment0, lineSegment1.getFirstEndPoint()),
                            segmentPointDistance(lineSegment0, lineSegment1.getSecondEndPoint()));
      min = Math.min(min, segmentPointDistance(lineSegment1, lineSegment0.getFirstEndPoint()));
      min = Math.min(min, segmentPointDistance(lineSegment1, lineSegment0.getSecondEndPoint()));
      return min;
    }
  }

  private static double rectToPolygonDistance(YRectangle rect, y.geom.YPoint[] polygon) {
    //find minimum distance from polygon segments to rectangle sides
    YPoint p0 = rect.getLocation();
    YPoint p1 = new YPoint(p0.x, p0.y + rect.getHeight());
    YPoint p2 = new YPoint(p1.x + rect.getWidth(), p1.y);
    YPoint p3 = new YPoint(p2.x, p0.y);

    //side segments
    LineSegment[] side = new LineSegment[]{
            new LineSegment(p0, p1),
            new LineSegment(p3, p2),
            new LineSegment(p0, p3),
            new LineSegment(p1, p2)
    };
    //initialize distance measure of polygon to rectangle to max values
    double distance = Double.MAX_VALUE;
    for (int i = 0; i < polygon.length; i++) {
      LineSegment polygonSegment = new LineSegment(polygon[i], polygon[(i + 1) % polygon.length]);
      for (int j = 0; j < side.length; j++) {
        double nodeToEdgeDistance = LabelDistances.segmentDistance(polygonSegment, side[j]);
        distance = Math.min(distance, nodeToEdgeDistance);
      }
    }
    return distance;
  }

  static double orientedPointDistance(OrientedRectangle op, YPoint point) {
    if (isAxisAligned(op)) {
      return orientedRectPointDistance(getAxisAlignedRect(op), point);
    } else if (OrientedRectangle.contains(op, point, TOLERANCE)) {
      return 0.0d;
    } else {
      double min = Double.MAX_VALUE;
      YPoint[] points = OrientedRectangle.calcPoints(op);
      for (int i = 0; i < points.length; i++) {
        LineSegment lineSegment = new LineSegment(points[i], points[(i + 1) % points.length]);
        min = Math.min(min, segmentPointDistance(lineSegment, point));
      }
      return min;
    }
  }

  private static double orientedRectPointDistance(YRectangle rect, YPoint point) {
    if (rect.contains(point)) {
      return 0;
    }

    // create corner points
    YPoint p0 = rect.getLocation();
    YPoint p1 = new YPoint(p0.x, p0.y + rect.getHeight());
    YPoint p2 = new YPoint(p1.x + rect.getWidth(), p1.y);
    YPoint p3 = new YPoint(p2.x, p0.y);

    // calculate minimum distance between the point and the rectangle's sides
    double min = Double.MAX_VALUE;

    min = Math.min(min, segmentPointDistance(new LineSegment(p0, p1), point));
    min = Math.min(min, segmentPointDistance(new LineSegment(p3, p2), point));
    min = Math.min(min, segmentPointDistance(new LineSegment(p0, p3), point));
    min = Math.min(min, segmentPointDistance(new LineSegment(p1, p2), point));

    return min;
  }

  /**
   * Returns the norm of the vector from the specified point <code>p</code> to its closest point on
   * the specified LineSegment
   *
   * @param a a segment
   * @param p a point
   * @return the norm of the vector from point p to its closest point on segment a
   */
  static double segmentPointDistance(LineSegment a, y.geom.YPoint p) {
    double maxx = a.getFirstEndPoint().x;
    double endx = a.getSecondEndPoint().x;
    double maxy = a.getFirstEndPoint().y;
    double endy = a.getSecondEndPoint().y;

    double px = p.getX();
    double py = p.getY();

    //compute vector along the line
    double dx = endx - maxx;
    double dy = endy - maxy;

    //compute vector from the first end point to the current point
    double pdx = px - maxx;
    double pdy = py - maxy;

    //check if angle current point-first end-second end is not over pi/2
    double yn = 0;
    if (pdx * dx + pdy * dy > 0.0) {
      pdx = dx - pdx;   //vector from p to the second end point
      pdy = dy - pdy;
      if (pdx * dx + pdy * dy > 0.0) {
        //angle is below pi/2
        //compute squared length of the projection onto the line
        yn = (pdx * dx + pdy * dy) * (pdx * dx + pdy * dy) / (dx * dx + dy * dy);
      }
    }

    //compute remaining part and take norm to get the minimum distance
    double ll = pdx * pdx + pdy * pdy;
    if (ll - yn < 0) {
      return 0.0d;
    } else {
      return Math.sqrt(ll - yn);
    }
  }
}
