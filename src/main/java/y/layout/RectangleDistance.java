/*
 * Computes Euclidean distances between axis-aligned rectangles, oriented rectangles, line segments
 * and points, returning 0 when the shapes overlap. An oriented rectangle whose up vector is
 * exactly an axis direction is converted to a YRectangle and measured by interval gaps. Other
 * oriented rectangles first get an intersection or containment test with EPSILON, then take the
 * minimum over edge-to-edge or edge-to-point distances. All edge measures end in
 * segmentPointDistance, and the class holds no state besides the EPSILON constant.
 */
package y.layout;

import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 Utility class that allows to compute different distance measures between rectangles, segments and points.
 */
final class RectangleDistance {

	private RectangleDistance() {
	}

	// epsilon for intersection test
	private static final double EPSILON = 0.001;

	/**
	 * True only when the up vector is exactly one of the four unit axis directions; a vector off
	 * by rounding counts as rotated and takes the slower edge-based path.
	 */
	private static boolean isAxisAligned(OrientedRectangle rectangle) {
		return rectangle.getUpX() == 0.0 && rectangle.getUpY() == -1.0
				|| rectangle.getUpX() == 0.0 && rectangle.getUpY() == 1.0
				|| rectangle.getUpX() == -1.0 && rectangle.getUpY() == 0.0
				|| rectangle.getUpX() == 1.0 && rectangle.getUpY() == 0.0;
	}

	/**
	 * Derives the anchor-relative bounding box for each of the four axis directions; for a
	 * sideways up vector, width and height swap roles. Returns null for any other orientation, so
	 * callers check isAxisAligned first.
	 */
	private static YRectangle axisAlignedBounds(OrientedRectangle rectangle) {
		double x;
		double y;
		if (rectangle.getUpX() == 0.0 && rectangle.getUpY() == -1.0) {
			x = rectangle.getAnchorX();
			y = rectangle.getAnchorY() - rectangle.getHeight();
		} else if (rectangle.getUpX() == 0.0 && rectangle.getUpY() == 1.0) {
			x = rectangle.getAnchorX() - rectangle.getWidth();
			y = rectangle.getAnchorY();
		} else if (rectangle.getUpX() == 1.0 && rectangle.getUpY() == 0.0) {
			return new YRectangle(rectangle.getAnchorX(), rectangle.getAnchorY(), rectangle.getHeight(), rectangle.getWidth());
		} else if (rectangle.getUpX() == -1.0 && rectangle.getUpY() == 0.0) {
			return new YRectangle(rectangle.getAnchorX() - rectangle.getHeight(), rectangle.getAnchorY() - rectangle.getWidth(), rectangle.getHeight(), rectangle.getWidth());
		} else {
			return null;
		}
		return new YRectangle(x, y, rectangle.getWidth(), rectangle.getHeight());
	}

	/**
	 Computes the distance between the given rectangles.
	 @param rectangle a rectangle. This rectangle is assumed to be axis-aligned.
	 @param other a rectangle (arbitrarily oriented).
	 */
	static double rectangleToOrientedDistance(YRectangle rectangle, OrientedRectangle other) {
		// Axis-aligned case needs no polygon work and reduces to a box-to-box gap.
		if (isAxisAligned(other)) {
			return rectangleDistance(rectangle, axisAlignedBounds(other));
		}
		// handle intersection using border zone intersection test
		if (OrientedRectangle.intersects(other, rectangle, EPSILON)) {
			return 0.0;
		}
		// Reached only when the shapes do not intersect, so the nearest edge pair gives the
		// distance.
		return rectangleToPolygonDistance(rectangle, OrientedRectangle.calcPoints(other));
	}

	/**
	 * Example: boxes (0,0,2,2) and (5,6,1,1) give an x gap of 3 and a y gap of 4, so the result is
	 * sqrt(9+16)=5.
	 */
	static double rectangleDistance(final YRectangle rectangle0, final YRectangle rectangle1) {
		if (YRectangle.intersects(rectangle0, rectangle1)) {
			return 0.0;
		}
		double dy = axisGap(rectangle0, rectangle1, false);
		double dx = axisGap(rectangle0, rectangle1, true);
		return Math.sqrt(dy * dy + dx * dx);
	}

	private static double axisGap(final YRectangle rectangle0, final YRectangle rectangle1, final boolean useX) {
		return intervalGap(useX ? rectangle0.getX() : rectangle0.getY(),
				useX ? rectangle0.getX() + rectangle0.getWidth() : rectangle0.getY() + rectangle0.getHeight(),
				useX ? rectangle1.getX() : rectangle1.getY(),
				useX ? rectangle1.getX() + rectangle1.getWidth() : rectangle1.getY() + rectangle1.getHeight()
		);
	}

	/**
	 * Returns a negative gap when the second interval lies before the first, for example [5,7]
	 * against [0,2] gives -3. The sign does not matter because callers square the result;
	 * overlapping intervals give 0.
	 */
	private static double intervalGap(double x10, double x11, double x20, double x21) {
		if (x21 < x10) {
			return x21 - x10;
		} else if (x11 < x20) {
			return x20 - x11;
		} else {
			return 0.0;
		}
	}

	/**
	 * For two segments that do not cross in the plane, the closest pair always includes an
	 * endpoint of one of them, so four endpoint checks suffice.
	 */
	private static double segmentDistance(LineSegment segment, LineSegment other) {
		YPoint intersection = LineSegment.getIntersection(segment, other);
		if (intersection != null) {
			return 0.0;
		}
		double min = segmentPointDistance(segment, other.getFirstEndPoint());
		min = Math.min(min, segmentPointDistance(segment, other.getSecondEndPoint()));
		min = Math.min(min, segmentPointDistance(other, segment.getFirstEndPoint()));
		min = Math.min(min, segmentPointDistance(other, segment.getSecondEndPoint()));
		return min;
	}

	/**
	 * Each polygon edge, closed by wrapping the last point to the first with the modulo, is
	 * compared with all four rectangle edges. An empty point array leaves Double.MAX_VALUE.
	 */
	private static double rectangleToPolygonDistance(YRectangle rectangle, YPoint[] points) {
		YPoint p1 = rectangle.getLocation();
		YPoint p2 = new YPoint(p1.x, p1.y + rectangle.getHeight());
		YPoint p3 = new YPoint(p2.x + rectangle.getWidth(), p2.y);
		YPoint p4 = new YPoint(p3.x, p1.y);
		LineSegment[] edges = new LineSegment[]{
				new LineSegment(p1, p2),
				new LineSegment(p4, p3),
				new LineSegment(p1, p4),
				new LineSegment(p2, p3)
		};
		double min = Double.MAX_VALUE;
		for (int i = 0; i < points.length; i++) {
			LineSegment segment = new LineSegment(points[i], points[(i + 1) % points.length]);
			for (int j = 0; j < edges.length; j++) {
				min = Math.min(min, segmentDistance(segment, edges[j]));
			}
		}
		return min;
	}

	/**
	 Computes the distance between the given oriented rectangle and point.
	 @param rectangle a rectangle (arbitrarily oriented).
	 @param point a point.
	 */
	static double orientedPointDistance(OrientedRectangle rectangle, YPoint point) {
		if (isAxisAligned(rectangle)) {
			return rectanglePointDistance(axisAlignedBounds(rectangle), point);
		}
		// EPSILON widens the containment test so points on the border count as inside.
		if (OrientedRectangle.contains(rectangle, point, EPSILON)) {
			return 0.0;
		}
		YPoint[] corners = OrientedRectangle.calcPoints(rectangle);
		double min = Double.MAX_VALUE;
		for (int i = 0; i < corners.length; i++) {
			min = Math.min(min, segmentPointDistance(new LineSegment(corners[i], corners[(i + 1) % corners.length]), point));
		}
		return min;
	}

	/**
	 * Only the border is measured; an inside point has already returned 0.
	 */
	private static double rectanglePointDistance(YRectangle rectangle, YPoint point) {
		if (rectangle.contains(point)) {
			return 0.0;
		}
		YPoint p1 = rectangle.getLocation();
		YPoint p2 = new YPoint(p1.x, p1.y + rectangle.getHeight());
		YPoint p3 = new YPoint(p2.x + rectangle.getWidth(), p2.y);
		YPoint p4 = new YPoint(p3.x, p1.y);
		double min = Double.MAX_VALUE;
		double d = segmentPointDistance(new LineSegment(p1, p2), point);
		min = Math.min(min, d);
		d = segmentPointDistance(new LineSegment(p4, p3), point);
		min = Math.min(min, d);
		d = segmentPointDistance(new LineSegment(p1, p4), point);
		min = Math.min(min, d);
		d = segmentPointDistance(new LineSegment(p2, p3), point);
		min = Math.min(min, d);
		return min;
	}

	static double segmentPointDistance(LineSegment segment, YPoint point) {
		// Smallest distance from the point to any point on the line segment.
		double x0 = segment.getFirstEndPoint().x;
		double x1 = segment.getSecondEndPoint().x;
		double y0 = segment.getFirstEndPoint().y;
		double y1 = segment.getSecondEndPoint().y;
		double x2 = point.getX();
		double y2 = point.getY();

		// v is the segment direction and w runs from the first endpoint to the point; if w·v is at
		// most 0, the first endpoint is nearest and its squared distance is used unchanged. A
		// zero-length segment also takes this branch, which avoids dividing by zero.
		double vx = x1 - x0;
		double vy = y1 - y0;
		double wx = x2 - x0;
		double wy = y2 - y0;
		double projection = 0.0;
		if (wx * vx + wy * vy > 0.0) {
			// measure relative to the second end point instead
			wx = vx - wx;
			wy = vy - wy;
			// c2 at most 0 means the point lies beyond the second endpoint, so that endpoint's
			// distance is used.
			double c2 = wx * vx + wy * vy;
			if (c2 <= 0.0) {
				projection = 0.0;
			} else {
				// Subtracts the squared length of the projection onto v, which leaves the squared
				// perpendicular distance; for the segment (0,0)-(4,0) and the point (1,3), c2=12,
				// the projection is 144/16=9, squared=18-9=9, and the result is 3.
				projection = c2 * c2 / (vx * vx + vy * vy);
			}
		}
		double squared = wx * wx + wy * wy - projection;
		// Rounding can push the difference slightly below zero, which would make sqrt return NaN.
		if (squared < 0.0) {
			return 0.0;
		}
		return Math.sqrt(squared);
	}

}
