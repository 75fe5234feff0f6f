package y.layout.labeling;

import y.geom.OrientedRectangle;

/**
 * Measures the overlap of two label boxes.
 */
final class BoxOverlap {
    private BoxOverlap() {
    }

    /**
     * Returns the area of the intersection of the two boxes.
     */
    static double computeOverlap(OrientedRectangle box, OrientedRectangle other) {
        return OverlapCalculator.intersectionArea(
                OrientedRectangle.calcPoints(box), OrientedRectangle.calcPoints(other));
    }
}
