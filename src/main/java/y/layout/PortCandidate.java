package y.layout;

/**
 * A possible port of an edge end: a set of directions in which the edge may
 * leave the node (1 north, 2 south, 4 east, 8 west), optionally at a fixed
 * offset from the node center, with a cost.
 */
public class PortCandidate {

  /** Gives a Collection of the candidates of each edge's source end. */
  public static final Object SOURCE_PCLIST_DPKEY = "y.layout.PortCandidate.SOURCE_PCLIST_DPKEY";

  /** Gives a Collection of the candidates of each edge's target end. */
  public static final Object TARGET_PCLIST_DPKEY = "y.layout.PortCandidate.TARGET_PCLIST_DPKEY";

  private final double xOffset;
  private final double yOffset;
  private final int direction;
  private final double cost;
  private final boolean fixed;

  private PortCandidate(double xOffset, double yOffset, int direction, double cost, boolean fixed) {
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.direction = direction;
    this.cost = cost;
    this.fixed = fixed;
  }

  /** Returns a free candidate for the given directions. */
  public static PortCandidate createCandidate(int direction) {
    return createCandidate(direction, 0);
  }

  public static PortCandidate createCandidate(int direction, double cost) {
    return new PortCandidate(0, 0, direction, cost, false);
  }

  /** Returns a candidate fixed at the given offset from the node center. */
  public static PortCandidate createCandidate(double xOffset, double yOffset, int direction) {
    return createCandidate(xOffset, yOffset, direction, 0);
  }

  public static PortCandidate createCandidate(double xOffset, double yOffset, int direction, double cost) {
    return new PortCandidate(xOffset, yOffset, direction, cost, true);
  }

  /** Returns a free candidate for the side of the constraint; any side means any direction. */
  public static PortCandidate createCandidate(PortConstraint pc) {
    return createCandidate(pc.isAtAnySide() ? 255 : pc.getSide());
  }

  public int getDirection() {
    return direction;
  }

  /** Tells whether the candidate allows any of the given directions. */
  public boolean isInDirection(int direction) {
    return (this.direction & direction) != 0;
  }

  public boolean isFixed() {
    return fixed;
  }

  public double getXOffset() {
    return xOffset;
  }

  public double getYOffset() {
    return yOffset;
  }

  public double getCost() {
    return cost;
  }
}
