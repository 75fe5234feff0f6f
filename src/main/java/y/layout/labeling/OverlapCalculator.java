package y.layout.labeling;

import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Measures how much a label box overlaps a node or an edge segment, relative
 * to the size of the label box: 0 for no overlap, 1 for a node that covers the
 * whole label or a segment that crosses the label along its longer side.
 */
final class OverlapCalculator {
    private OverlapCalculator() {
    }

    /**
     * Returns the share of the label box that the rectangle covers.
     */
    static double rectangleOverlap(OrientedRectangle box, YRectangle rect) {
        double boxArea = box.getWidth() * box.getHeight();
        if (boxArea <= 0) {
            return 0;
        }
        YPoint[] r = new YPoint[]{
                new YPoint(rect.getX(), rect.getY()),
                new YPoint(rect.getX() + rect.getWidth(), rect.getY()),
                new YPoint(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()),
                new YPoint(rect.getX(), rect.getY() + rect.getHeight())};
        return intersectionArea(OrientedRectangle.calcPoints(box), r) / boxArea;
    }

    /**
     * Returns the length of the part of the segment inside the label box,
     * divided by the longer side of the box.
     */
    static double segmentOverlap(OrientedRectangle box, LineSegment segment) {
        double side = Math.max(box.getWidth(), box.getHeight());
        if (side <= 0) {
            return 0;
        }
        YPoint[] poly = OrientedRectangle.calcPoints(box);
        YPoint p = segment.getFirstEndPoint();
        YPoint q = segment.getSecondEndPoint();
        double sign = Math.signum(signedArea(poly));
        double t0 = 0;
        double t1 = 1;
        // clip the segment p + t (q - p) against each side of the convex box
        for (int i = 0; i < poly.length && t0 <= t1; i++) {
            YPoint a = poly[i];
            YPoint b = poly[(i + 1) % poly.length];
            double num = sign * cross(a, b, p);
            double den = sign * ((b.x - a.x) * (q.y - p.y) - (b.y - a.y) * (q.x - p.x));
            if (den == 0) {
                if (num < 0) {
                    return 0;
                }
            } else if (den > 0) {
                t0 = Math.max(t0, -num / den);
            } else {
                t1 = Math.min(t1, -num / den);
            }
        }
        return t1 <= t0 ? 0 : (t1 - t0) * YPoint.distance(p, q) / side;
    }

    /**
     * Returns the area of the intersection of two convex polygons.
     */
    static double intersectionArea(YPoint[] subject, YPoint[] clip) {
        double sign = Math.signum(signedArea(clip));
        if (sign == 0) {
            return 0;
        }
        YPoint[] result = subject;
        // Sutherland-Hodgman: cut the subject at each side of the clip polygon
        for (int i = 0; i < clip.length && result.length > 0; i++) {
            YPoint a = clip[i];
            YPoint b = clip[(i + 1) % clip.length];
            YPoint[] next = new YPoint[2 * result.length];
            int n = 0;
            for (int j = 0; j < result.length; j++) {
                YPoint p = result[j];
                YPoint q = result[(j + 1) % result.length];
                double dp = sign * cross(a, b, p);
                double dq = sign * cross(a, b, q);
                if (dp >= 0) {
                    next[n++] = p;
                }
                if ((dp >= 0) != (dq >= 0)) {
                    double t = dp / (dp - dq);
                    next[n++] = new YPoint(p.x + t * (q.x - p.x), p.y + t * (q.y - p.y));
                }
            }
            result = new YPoint[n];
            System.arraycopy(next, 0, result, 0, n);
        }
        return Math.abs(signedArea(result));
    }

    /** the cross product of (b - a) and (p - a) */
    private static double cross(YPoint a, YPoint b, YPoint p) {
        return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
    }

    private static double signedArea(YPoint[] poly) {
        double area = 0;
        for (int i = 0; i < poly.length; i++) {
            YPoint p = poly[i];
            YPoint q = poly[(i + 1) % poly.length];
            area += p.x * q.y - q.x * p.y;
        }
        return area / 2;
    }
}
