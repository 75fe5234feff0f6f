package y.layout.router;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;

/**
 * A routing track: a free channel between node boxes that holds the edge
 * segments of one orientation running through it (its spans). Positions are
 * cross coordinates, the x of a segment in a vertical track; from and to are
 * coordinates along the track. A track has ports at its lower end and at its
 * upper end, the positions that the node bounding that end offers to edges.
 */
class RouteTrack extends RouteInterval
{
  /** The parallel tracks that touch the lower bound of the cross range. */
  public YList lowerNeighbors = new YList();

  /** The parallel tracks that touch the upper bound of the cross range. */
  public YList upperNeighbors = new YList();

  // spans sorted by position, null until the first one is added
  private YList spans;
  private YList lowerPorts;
  private YList upperPorts;
  // spans of crossing tracks that run across this track
  private YList constraints = new YList();
  private boolean occupied;
  // whether the node whose ports are placed lies at the lower end
  private boolean reversed;

  RouteTrack(YPoint minCorner, YPoint maxCorner, boolean vertical)
  {
    super(minCorner, maxCorner, vertical);
  }

  /**
   * Returns where the track begins along its segments, the smaller y of a
   * vertical track.
   */
  public double getLowerPosition()
  {
    return isVertical() ? minCorner.y : minCorner.x;
  }

  public double getUpperPosition()
  {
    return isVertical() ? maxCorner.y : maxCorner.x;
  }

  /**
   * Returns the smallest position of a span, or NaN if there is none.
   */
  public double getMinPosition()
  {
    return spans == null || spans.isEmpty() ? Double.NaN : ((Span) spans.first()).position;
  }

  /**
   * Returns the largest position of a span, or NaN if there is none.
   */
  public double getMaxPosition()
  {
    return spans == null || spans.isEmpty() ? Double.NaN : ((Span) spans.last()).position;
  }

  /**
   * Returns the ports for the node at the lower end (lowerEnd true) or at the
   * upper end, sorted by position, or null if there are none.
   */
  public YList getPorts(boolean lowerEnd)
  {
    return lowerEnd ? lowerPorts : upperPorts;
  }

  /**
   * Adds a port for the node at the given end. The width is the length along
   * the track that is free at that position.
   */
  public Port addPort(double position, double width, boolean lowerEnd)
  {
    reversed = lowerEnd;
    YList ports = getPorts(lowerEnd);
    if (ports == null) {
      ports = new YList();
      if (lowerEnd) {
        lowerPorts = ports;
      } else {
        upperPorts = ports;
      }
    }
    Port port = new Port(position, width);
    insert(ports, port, position);
    return port;
  }

  /**
   * Removes the ports of both ends.
   */
  public void clearPositions()
  {
    lowerPorts = null;
    upperPorts = null;
  }

  public void setOccupied(boolean occupied)
  {
    this.occupied = occupied;
  }

  /**
   * Sets whether the node whose edges are placed lies at the lower end.
   */
  public void setReversed(boolean reversed)
  {
    this.reversed = reversed;
  }

  /**
   * Returns a cursor on the spans sorted by position, or null if no span has
   * been added.
   */
  public YCursor spans()
  {
    return spans == null ? null : spans.cursor();
  }

  /**
   * Adds the span of an edge segment at the given position that runs from
   * one coordinate along the track to the other.
   */
  public void addSpan(Edge edge, double position, double from, double to)
  {
    Span span = new Span();
    span.edge = edge;
    span.position = position;
    span.from = Math.min(from, to);
    span.to = Math.max(from, to);
    insert(span);
  }

  /**
   * Returns the span of the edge that touches the given end of the track, or
   * another span of the edge if none does, or null.
   */
  public Span findSpan(Edge edge, boolean lowerEnd)
  {
    Span result = null;
    for (YCursor yc = spans(); yc != null && yc.ok(); yc.next()) {
      Span span = (Span) yc.current();
      if (span.edge == edge) {
        if (lowerEnd ? span.from == getLowerPosition() : span.to == getUpperPosition()) {
          return span;
        }
        if (result == null) {
          result = span;
        }
      }
    }
    return result;
  }

  /**
   * Returns the first span of the edge, or null.
   */
  public Span getSpan(Edge edge)
  {
    for (YCursor yc = spans(); yc != null && yc.ok(); yc.next()) {
      if (((Span) yc.current()).edge == edge) {
        return (Span) yc.current();
      }
    }
    return null;
  }

  public void removeSpan(Span span)
  {
    spans.remove(span);
  }

  public void moveSpan(Span span, double position)
  {
    spans.remove(span);
    span.position = position;
    insert(span);
  }

  /**
   * Gives the span the position and range of the segment between the two
   * points.
   */
  public void updateSpan(Span span, YPoint p, YPoint q)
  {
    spans.remove(span);
    span.position = isVertical() ? p.x : p.y;
    span.from = isVertical() ? Math.min(p.y, q.y) : Math.min(p.x, q.x);
    span.to = isVertical() ? Math.max(p.y, q.y) : Math.max(p.x, q.x);
    insert(span);
  }

  private void insert(Span span)
  {
    if (spans == null) {
      spans = new YList();
    }
    insert(spans, span, span.position);
  }

  // inserts a port or span behind the elements whose position is not larger
  private static void insert(YList list, Object item, double position)
  {
    ListCell cell = list.firstCell();
    while (cell != null && position >= (cell.getInfo() instanceof Span
        ? ((Span) cell.getInfo()).position : ((Port) cell.getInfo()).position)) {
      cell = cell.succ();
    }
    if (cell == null) {
      list.add(item);
    } else {
      list.insertBefore(item, cell);
    }
  }

  public void resetConstraints()
  {
    constraints.clear();
  }

  /**
   * Adds the span of a crossing segment that runs across this track.
   */
  public void addConstraint(Span span)
  {
    constraints.add(span);
  }

  /**
   * Returns whether a segment of the given edge at the port position, running
   * from the end of the placed node to the given position along the track,
   * would cross a segment of another edge that runs across this track.
   */
  public boolean isBlocked(double portPosition, double position, Edge edge)
  {
    double from = reversed ? getLowerPosition() : position;
    double to = reversed ? position : getUpperPosition();
    for (YCursor yc = constraints.cursor(); yc.ok(); yc.next()) {
      Span c = (Span) yc.current();
      if (c.edge != edge && c.from <= portPosition && portPosition <= c.to
          && from < c.position && c.position < to) {
        return true;
      }
    }
    return false;
  }

  /**
   * Prints the track and its spans, for debugging.
   */
  public void printSightLine()
  {
    System.out.println((isVertical() ? "V [" : "H [") + getLower() + ", " + getUpper() + "] x ["
        + getLowerPosition() + ", " + getUpperPosition() + "]" + (occupied ? " occupied" : ""));
    for (YCursor yc = spans(); yc != null && yc.ok(); yc.next()) {
      Span span = (Span) yc.current();
      System.out.println("  " + span.edge + " at " + span.position + ": " + span.from + " - " + span.to);
    }
  }

  /**
   * A position at one end of the track that edges may use, and the length
   * along the track that is free there.
   */
  static class Port
  {
    Node node;
    double position;
    double width;
    boolean fixed;

    Port(double position, double width)
    {
      this.position = position;
      this.width = width;
    }
  }

  /**
   * The part of the track that an edge segment covers.
   */
  static class Span
  {
    double from;
    double to;
    double position;
    Edge edge;
  }
}
