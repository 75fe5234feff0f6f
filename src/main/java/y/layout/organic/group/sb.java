package y.layout.organic.group;

/**
 * The shape around the edges: a node nearer than the distance to the straight line of an edge
 * that does not end at it gets a force away from that edge.
 */
public class sb implements BoundsShape {
  private double distance;
  private boolean fromBorder;

  /** Measures the distance from the node's border instead of its center. */
  public void c(boolean fromBorder) {
    this.fromBorder = fromBorder;
  }

  /** Sets the distance that nodes keep from edges. */
  public void s(double distance) {
    this.distance = distance;
  }

  public Vec2 applyForce(NodeState state, LayoutContext context, ForceAccumulator force) {
    final double gap = distance + (fromBorder ? state.size / 2 : 0);
    final double px = state.position.x;
    final double py = state.position.y;
    double best = gap;
    final LayoutData.EdgeData[] edges = context.data.edges;
    for (int i = 0; i < edges.length; i++) {
      final LayoutData.EdgeData e = edges[i];
      if (e.source == state || e.target == state || e.source.group || e.target.group) {
        continue;
      }
      final double ax = e.source.position.x;
      final double ay = e.source.position.y;
      final double ex = e.target.position.x - ax;
      final double ey = e.target.position.y - ay;
      final double l2 = ex * ex + ey * ey;
      final double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * ex + (py - ay) * ey) / l2));
      final double dx = px - ax - t * ex;
      final double dy = py - ay - t * ey;
      final double d = Math.sqrt(dx * dx + dy * dy);
      if (d < best) {
        best = d;
        // a node right on the edge moves off it sideways
        force.set(d > 0 ? dx / d : -ey, d > 0 ? dy / d : ex, 0);
        force.normalize();
      }
    }
    if (best < gap) {
      force.scale((gap - best) / gap);
    }
    return force;
  }
}
