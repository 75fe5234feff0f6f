package y.layout;

import y.base.DataProvider;
import y.base.Edge;

/**
 * Restricts the side of a node at which an edge end may attach. A strong
 * constraint also keeps the current port position.
 */
public class PortConstraint {

  /** The edge end may attach at any side. */
  public static final byte ANY_SIDE = 0;

  public static final byte NORTH = 1;

  public static final byte SOUTH = 2;

  public static final byte EAST = 4;

  public static final byte WEST = 8;

  private final byte side;
  private final boolean strong;

  private PortConstraint(byte side, boolean strong) {
    this.side = side;
    this.strong = strong;
  }

  /** Returns a weak constraint for the given side. */
  public static PortConstraint create(byte side) {
    return create(side, false);
  }

  public static PortConstraint create(byte side, boolean strong) {
    return new PortConstraint(side, strong);
  }

  /** Returns the constraint of the source end of the edge, or null. */
  public static PortConstraint getSPC(LayoutGraph graph, Edge edge) {
    return get(graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY), edge);
  }

  /** Returns the constraint of the target end of the edge, or null. */
  public static PortConstraint getTPC(LayoutGraph graph, Edge edge) {
    return get(graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY), edge);
  }

  private static PortConstraint get(DataProvider dp, Edge edge) {
    return dp == null ? null : (PortConstraint) dp.get(edge);
  }

  public byte getSide() {
    return side;
  }

  public boolean isStrong() {
    return strong;
  }

  public boolean isAtAnySide() {
    return side == ANY_SIDE;
  }

  public boolean isAtNorth() {
    return side == NORTH;
  }

  public boolean isAtSouth() {
    return side == SOUTH;
  }

  public boolean isAtEast() {
    return side == EAST;
  }

  public boolean isAtWest() {
    return side == WEST;
  }

  public String toString() {
    return "PortConstraint(side=" + side + ", strong=" + strong + ")";
  }
}
