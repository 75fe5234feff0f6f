package y.layout;

import y.base.Edge;
import y.base.YList;
import y.geom.YPoint;

/**
 * Derives port constraints from the current layout of an edge.
 */
public class PortConstraintConfigurator {

  public PortConstraintConfigurator() {
  }

  /**
   * Returns a constraint for the side at which the edge leaves its source
   * (or enters its target) node now: the side toward which the first (or
   * last) segment of its path points.
   * @param source whether to constrain the source end
   * @param strong whether the constraint also keeps the port position
   */
  public PortConstraint createPortConstraintFromSketch(LayoutGraph graph, Edge edge, boolean source, boolean strong) {
    YList path = graph.getPathList(edge);
    if (!source) {
      path.reverse();
    }
    YPoint port = (YPoint) path.get(0);
    YPoint next = (YPoint) path.get(1);
    double dx = next.x - port.x;
    double dy = next.y - port.y;
    byte side;
    if (Math.abs(dy) >= Math.abs(dx)) {
      side = dy < 0 ? PortConstraint.NORTH : PortConstraint.SOUTH;
    } else {
      side = dx > 0 ? PortConstraint.EAST : PortConstraint.WEST;
    }
    return PortConstraint.create(side, strong);
  }
}
