/*
 * Holds the routing data for one edge, with separate source and target values for candidates,
 * fixed and enabled flags, tracks and an end-done marker, each chosen by an isSource argument.
 * Getters and setters store and return references exactly as given, without copying. The segment
 * list is created lazily: addSegment appends to it, setEndSegment replaces its first or last entry,
 * and the setSegments overloads either adopt a list or copy a cursor's segments into the list
 * already held.
 */
package y.layout.router;

import java.util.Collection;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YLineSegmentCursor;
import y.layout.PortCandidate;

/**
 * Provides intermediate data for an edge's routing
 */
class EdgeRouteState
{
  private Edge edge;
  private Collection sourceCandidates;
  private Collection targetCandidates;
  private boolean sourceFixed;
  private boolean targetFixed;
  private boolean sourceEnabled;
  private boolean targetEnabled;
  private YList sourceTracks;
  private YList targetTracks;
  private Node node;
  /**
   * Read through isFinished and written by setFinished, and false until set.
   */
  private boolean flag;
  private YList segments;
  /**
   * Package-visible, with no accessor in this class.
   */
  int index;

  /**
   * Creates a new instance of EdgeRouteState for the given edge
   */
  public EdgeRouteState(Edge e)
  {
    this.edge = e;
  }

  /**
   * Returns the edge of this state
   */
  public Edge getEdge()
  {
    return edge;
  }

  /**
   * Both markers stay false until setEndDone records a value for that end.
   */
  private boolean sourceDirectionSet = false;
  private boolean targetDirectionSet = false;


  public boolean isEndDone(final boolean isSource)
  {
    if (isSource)
    {
      return sourceDirectionSet;
    }
    else
    {
      return targetDirectionSet;
    }
  }

  public void setEndDone(final boolean isSource, final boolean directionSet)
  {
    if (isSource)
    {
      this.sourceDirectionSet = directionSet;
    }
    else
    {
      this.targetDirectionSet = directionSet;
    }
  }

  /**
   * Unset booleans default to false and unset collections or lists to null, so each getter returns
   * those values until its setter has run.
   */
  public boolean isPortFixed(boolean isSource)
  {
    return isSource ? sourceFixed : targetFixed;
  }

  public Collection getCandidates(boolean isSource)
  {
    return isSource ? sourceCandidates : targetCandidates;
  }

  public boolean isEnabled(boolean isSource)
  {
    return isSource ? sourceEnabled : targetEnabled;
  }

  public YList getTracks(boolean isSource)
  {
    return isSource ? sourceTracks : targetTracks;
  }

  public Node getNode()
  {
    return node;
  }

  /**
   * Returns a cursor on the edge's line segments or <code>null</code>
   * if there are no line segments
   */
  public YCursor segments()
  {
    // A cursor is created only while a segment list is held, and null means no list is held.
    if (segments != null)
    {
      return segments.cursor();
    }
    else
    {
      return null;
    }
  }

  public boolean isFinished()
  {
    return flag;
  }

  public void setCandidates(boolean isSource, Collection candidates)
  {
    if (isSource)
    {
      this.sourceCandidates = candidates;
    }
    else
    {
      this.targetCandidates = candidates;
    }
  }

  public void setPortFixed(boolean isSource, boolean fixed)
  {
    if (isSource)
    {
      this.sourceFixed = fixed;
    }
    else
    {
      this.targetFixed = fixed;
    }
  }

  public void setEnabled(boolean isSource, boolean enabled)
  {
    if (isSource)
    {
      this.sourceEnabled = enabled;
    }
    else
    {
      this.targetEnabled = enabled;
    }
  }

  public void setTracks(boolean isSource, YList tracks)
  {
    if (isSource)
    {
      this.sourceTracks = tracks;
    }
    else
    {
      this.targetTracks = tracks;
    }
  }

  public void setNode(Node node)
  {
    this.node = node;
  }

  public void setFinished(boolean flag)
  {
    this.flag = flag;
  }

  /**
   * Adds a line segment at the end of the line segment list.
   */
  public void addSegment(LineSegment ls)
  {
    if (segments == null)
    {
      segments = new YList();
    }
    segments.add(ls);
  }

  /**
   * Sets a line segment either at the beginning or the end of the line
   * segment list, depending on the specified <code>isSource</code> parameter.
   */
  public void setEndSegment(boolean isSource, LineSegment ls)
  {
    // With no list held, nothing is set. Otherwise the first or last cell gets the new segment in
    // place, so the list length stays the same.
    if (segments == null)
    {
      return;
    }
    (isSource ? segments.firstCell() : segments.lastCell()).setInfo(ls);
  }

  /**
   * Sets the list of line segments. No copy of the list is made.
   */
  public void setSegments(YList segments)
  {
    // Later calls to addSegment, setEndSegment or the cursor-based setSegments then change the
    // caller's list as well.
    this.segments = segments;
  }

  /**
   * Sets the line segments of the given cursor. Copies the segments from the given
   * cursor into the list held by this state.
   * @param segments the cursor from which the line segments are copied
   */
  public void setSegments(YLineSegmentCursor segments)
  {
    // An existing list is cleared and refilled in place, so a list handed in earlier through
    // setSegments(YList) is emptied too.
    if (this.segments == null)
    {
      this.segments = new YList();
    }
    else
    {
      this.segments.clear();
    }
    // The cursor is rewound to its first segment, so its earlier position does not matter.
    for (segments.toFirst(); segments.ok(); segments.next())
    {
      this.segments.add((LineSegment) segments.current());
    }
  }

  /**
   * Pairs a route interval with the port candidate it connects to, and both fields are public and
   * mutable.
   */
  static class IntervalCandidate {

    /**
     * The track interval that is connected at one of the candidates of this
     * structure.
     */
    public RouteInterval interval;

    /**
     * The port candidate at this structure.
     */
    public PortCandidate candidate;

    /**
     * Creates a new connection interval object.
     */
    public IntervalCandidate(RouteInterval interval,
                              PortCandidate candidate) {
      this.interval = interval;
      this.candidate = candidate;
    }
  }
}
