package y.layout.organic.group;

/**
 * A rectangle that nodes stay inside ({@link BoundForce#INNER_SHAPE}): a node gets a force out
 * of the rectangle once its extent comes nearer to a side than the given radius, growing to 1
 * where it reaches the side and beyond.
 */
class RectangleShape implements BoundsShape {
  private final double centerX;
  private final double centerY;
  private final double halfWidth;
  private final double halfHeight;
  private final double radius;

  RectangleShape(double x, double y, double width, double height, double radius) {
    this.halfWidth = width / 2;
    this.halfHeight = height / 2;
    this.centerX = x + halfWidth;
    this.centerY = y + halfHeight;
    this.radius = radius;
  }

  public Vec2 applyForce(NodeState state, LayoutContext context, ForceAccumulator force) {
    if (halfWidth <= 0 || halfHeight <= 0 || radius <= 0) {
      return force;
    }
    final double dX = state.getPosition().getX() - centerX;
    final double dY = state.getPosition().getY() - centerY;
    final double ex = Math.max(0, Math.abs(dX) + state.size / 2 - halfWidth + radius) / radius;
    final double ey = Math.max(0, Math.abs(dY) + state.size / 2 - halfHeight + radius) / radius;
    force.set(Math.signum(dX) * ex, Math.signum(dY) * ey, 0);
    if (force.length() > 1) {
      force.normalize();
    }
    return force;
  }
}
