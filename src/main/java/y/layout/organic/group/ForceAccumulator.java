package y.layout.organic.group;

/**
 * The vector into which a {@link BoundsShape} writes its force (short name {@link ab}).
 */
class ForceAccumulator extends Vec2 {

  void clear() {
    x = 0;
    y = 0;
  }

  /** Sets the force; the layout is planar, so <code>z</code> is dropped. */
  void set(double x, double y, double z) {
    this.x = x;
    this.y = y;
  }

  void normalize() {
    final double l = length();
    if (l > 0) {
      scale(1 / l);
    }
  }

  void scale(double factor) {
    x *= factor;
    y *= factor;
  }

  /** Returns the magnitude of the force. */
  public double f() {
    return length();
  }
}
