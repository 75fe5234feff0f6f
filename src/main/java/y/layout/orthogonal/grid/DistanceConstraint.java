package y.layout.orthogonal.grid;

import y.base.Node;

/**
 * Demands that the second node lies at least a distance (in grid units) after
 * the first one: to the right for the directions {@link Direction#TOP} and
 * {@link Direction#BOTTOM}, whose sides run horizontally, and below for
 * {@link Direction#LEFT} and {@link Direction#RIGHT}. Every constraint is met,
 * whatever its weight.
 */
public class DistanceConstraint {
  final Node first;
  final Node second;
  final int minDist;
  final Direction direction;

  public DistanceConstraint(Node first, Node second, int minDist, int weight, Direction direction) {
    this.first = first;
    this.second = second;
    this.minDist = minDist;
    this.direction = direction;
  }

  public Node getFirst() {
    return first;
  }

  public Node getSecond() {
    return second;
  }

  public int getMinDist() {
    return minDist;
  }

  /** true if the distance is measured along the x axis. */
  public boolean isHorizontal() {
    return direction.matches(Direction.TOP) || direction.matches(Direction.BOTTOM);
  }
}
