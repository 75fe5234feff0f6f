package y.layout.organic.group;

/**
 * A vector of the plane, as the group engine uses it for positions and forces.
 */
class Vec2 implements y.layout.organic.b.g {
  double x;
  double y;

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  double length() {
    return Math.sqrt(x * x + y * y);
  }
}
