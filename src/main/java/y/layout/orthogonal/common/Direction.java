package y.layout.orthogonal.common;

/**
 * One of the four sides of a node.
 */
public class Direction {
  public static final Direction NORTH = new Direction();
  public static final Direction SOUTH = new Direction();
  public static final Direction EAST = new Direction();
  public static final Direction WEST = new Direction();

  private Direction() {
  }

  public boolean matches(Direction d) {
    return this == d;
  }
}
