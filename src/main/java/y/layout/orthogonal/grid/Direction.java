package y.layout.orthogonal.grid;

/**
 * The direction of a segment in an orthogonal grid drawing. Its string is one
 * character: "&gt;" right, "&lt;" left, "^" up and "_" down.
 */
public class Direction {
  public static final Direction TOP = new Direction("^");
  public static final Direction RIGHT = new Direction(">");
  public static final Direction BOTTOM = new Direction("_");
  public static final Direction LEFT = new Direction("<");

  private final String symbol;

  private Direction(String symbol) {
    this.symbol = symbol;
  }

  public boolean matches(Direction d) {
    return this == d;
  }

  /** true if the direction runs horizontally. */
  public boolean g() {
    return this == LEFT || this == RIGHT;
  }

  public String toString() {
    return symbol;
  }
}
