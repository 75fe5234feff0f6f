package y.layout;

import y.geom.YPoint;

/**
 * Finds where an edge crosses the outline of a node.
 */
public interface IntersectionCalculator {

  /** The key of the data provider that gives the calculator of each edge's source end. */
  public static final Object SOURCE_INTERSECTION_CALCULATOR_DPKEY = "y.layout.IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY";

  /** The key of the data provider that gives the calculator of each edge's target end. */
  public static final Object TARGET_INTERSECTION_CALCULATOR_DPKEY = "y.layout.IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY";

  /**
   * Returns the point, relative to the node center, where the edge end enters
   * the outline of the node: the edge runs in direction (dx, dy) toward the
   * given offset, which is relative to the node center. Returns null when the
   * line misses the node.
   */
  public YPoint calculateIntersectionPoint(NodeLayout nodeLayout, double xOffset, double yOffset,
      double dx, double dy);
}
