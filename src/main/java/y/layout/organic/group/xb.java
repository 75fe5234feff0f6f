package y.layout.organic.group;

import y.layout.organic.b.g;
import y.layout.organic.b.h;

/**
 * A disk around the origin with a border of the given width: a node beyond the radius gets a
 * force away from the center that grows to 1 across the border.
 */
public class xb implements BoundsShape {
  private double radius;
  private double width;

  public void t(double radius) {
    this.radius = radius;
  }

  public void u(double width) {
    this.width = width;
  }

  public Vec2 applyForce(NodeState state, LayoutContext context, ForceAccumulator force) {
    return (Vec2) b(state, (gc) context, (ab) force);
  }

  public g b(h state, gc context, ab force) {
    final Vec2 p = ((NodeState) state).position;
    final double d = p.length();
    if (d > radius) {
      final double m = width > 0 ? Math.min(1, (d - radius) / width) : 1;
      force.set(p.x / d * m, p.y / d * m, 0);
    }
    return force;
  }
}
