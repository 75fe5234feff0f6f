package y.layout.orthogonal.grid;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.YCursor;
import y.base.YList;

/**
 * The straight segments of an orthogonal grid drawing that a compactor places:
 * each edge of the graph runs in one {@link Direction} and has an opposite edge
 * that runs back. Edges added only to make every face a rectangle are dummies.
 * Each edge is at least one grid unit long, plus its leading and trailing
 * insets. Distance constraints between nodes come on top.
 */
public class GridSegments {
  private final Graph graph;
  private final EdgeMap directions;
  private final EdgeMap opposites;
  private final EdgeMap dummies;
  private final EdgeMap leadingInsets;
  private final EdgeMap trailingInsets;
  private final YList constraints = new YList();

  public GridSegments(Graph graph) {
    this.graph = graph;
    directions = graph.createEdgeMap();
    opposites = graph.createEdgeMap();
    dummies = graph.createEdgeMap();
    leadingInsets = graph.createEdgeMap();
    trailingInsets = graph.createEdgeMap();
  }

  public void dispose() {
    graph.disposeEdgeMap(directions);
    graph.disposeEdgeMap(opposites);
    graph.disposeEdgeMap(dummies);
    graph.disposeEdgeMap(leadingInsets);
    graph.disposeEdgeMap(trailingInsets);
  }

  /** Makes e run in the direction d and its opposite run back. */
  public void setSegment(Edge e, Edge opposite, Direction d, boolean dummy) {
    directions.set(e, d);
    directions.set(opposite, reverse(d));
    opposites.set(e, opposite);
    opposites.set(opposite, e);
    dummies.setBool(e, dummy);
    dummies.setBool(opposite, dummy);
  }

  private static Direction reverse(Direction d) {
    if (d == Direction.TOP) {
      return Direction.BOTTOM;
    } else if (d == Direction.BOTTOM) {
      return Direction.TOP;
    }
    return d == Direction.LEFT ? Direction.RIGHT : Direction.LEFT;
  }

  /** the direction of e, null if e is no segment. */
  public Direction getDirection(Edge e) {
    return (Direction) directions.get(e);
  }

  public Edge getOpposite(Edge e) {
    return (Edge) opposites.get(e);
  }

  public boolean isDummy(Edge e) {
    return dummies.getBool(e);
  }

  /** Sets the grid units that e keeps free before the segments that meet it. */
  public void setLeadingInset(Edge e, int inset) {
    leadingInsets.setInt(e, inset);
  }

  /** Sets the grid units that e keeps free after the segments that meet it. */
  public void setTrailingInset(Edge e, int inset) {
    trailingInsets.setInt(e, inset);
  }

  /** the least length of e in grid units. */
  public int getMinLength(Edge e) {
    return 1 + leadingInsets.getInt(e) + trailingInsets.getInt(e);
  }

  public void addConstraint(DistanceConstraint constraint) {
    constraints.add(constraint);
  }

  /** the distance constraints. */
  public YCursor constraints() {
    return constraints.cursor();
  }
}
