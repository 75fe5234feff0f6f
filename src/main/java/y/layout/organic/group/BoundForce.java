package y.layout.organic.group;

/**
 * A force that a {@link BoundsShape} exerts on nodes (short name {@link mb}). An
 * {@link #OUTER_SHAPE} force pushes nodes out of its shape, an {@link #INNER_SHAPE} force pulls
 * them into it. The force is the shape's force, bounded to the given minimum and maximum,
 * times the strength and the length scale of the run. The mode tells how it acts: always (the
 * default), only in the final phase ({@link mb#bc}), growing with the progress ({@link mb#vb}),
 * or limited apart from the other bound forces ({@link #ANCHOR}).
 */
class BoundForce {
  static final int OUTER_SHAPE = 1;
  static final int INNER_SHAPE = 2;
  static final int ANCHOR = 4;

  final BoundsShape shape;
  private final int kind;
  private final double min;
  private final double max;
  private double strength = 1;
  private int mode;

  BoundForce(BoundsShape shape, int kind, double min, double max) {
    this.shape = shape;
    this.kind = kind;
    this.min = min;
    this.max = max;
  }

  void setStrength(double strength) {
    this.strength = strength;
  }

  void setMode(int mode) {
    this.mode = mode;
  }

  /** Adds the force on the node to its force sums. */
  void apply(LayoutData.NodeData node, LayoutContext context, ab force) {
    double s = mode == mb.vb ? strength * context.progress : strength;
    if (s == 0 || mode == mb.bc && !context.finalPhase) {
      return;
    }
    force.clear();
    final Vec2 f = shape.applyForce(node, context, force);
    final double l = f.length();
    if (l == 0 || l < min) {
      return;
    }
    s *= (kind == INNER_SHAPE ? -1 : 1) * context.data.length * Math.min(l, max) / l;
    if (mode == ANCHOR) {
      node.hx += f.x * s;
      node.hy += f.y * s;
    } else {
      node.bx += f.x * s;
      node.by += f.y * s;
    }
  }
}
