/*
 * Reroutes the edges of an orthogonal layout by moving their segments within routing tracks, so
 * that edge ends are spread over the node sides. doLayout runs the optional core layouter, builds
 * per-edge state, marks port-constrained ends and splits long self loops at an auxiliary node. It
 * then gets horizontal and vertical tracks from a RoutingBuilder, links crossing tracks in an
 * intersection graph and records every edge segment as a span on its track. Node sides are then
 * handled one at a time, chosen by a priority queue over edge counts: the side's tracks get ports,
 * a work graph pairs free edge ends with ports under a capacity-versus-demand check, and the
 * chosen end segments are moved. The fields carry this state between the steps, and the auxiliary
 * nodes are removed again at the end.
 */
package y.layout.router;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortConstraint;
import y.util.pq.BHeapIntNodePQ;

/**
 * Layout stage of the orthogonal edge router that assigns the segments of
 * the routed edges to routing tracks and distributes the edge ends on the
 * sides of the nodes.
 */
class OrthogonalRouterStage extends AbstractLayoutStage
{
  /**
   * Values for routingMode. doLayout tests only for the two selection modes and treats any other
   * value, MODE_NONE included, as routing around all nodes by priority.
   */
  public static final byte MODE_NONE = 0;
  public static final byte MODE_SELECTED_NODES = 4;
  public static final byte MODE_SELECTED_EDGES = 2;

  /**
   * Graph of the current doLayout call. Every helper reads paths, node boxes and edge maps from
   * it, so helpers may run only after doLayout has set it.
   */
  private LayoutGraph layoutGraph;

  // segment -> track
  private SegmentTrackMap segmentTracks;

  // work graph node -> already assigned
  private NodeMap nodeDone;

  // work graph edge -> kept as assignment
  private EdgeMap edgeKeep;

  // work graph node -> NodeData2
  private NodeMap nodeInfo;

  // graph of the port and edge nodes of the node side currently processed
  private Graph workGraph;

  // edge -> no further routing needed
  private EdgeMap edgeDone;

  // edge -> EdgeRouteState
  private EdgeMap edgeStates;

  /**
   * RouteInterval objects from the RoutingBuilder; buildIntersectionGraph gives a node to each one
   * whose range is not empty.
   */
  private YList horizontalTracks;

  private YList verticalTracks;

  // track -> NodeTracks
  private DataProvider trackData;

  // node -> NodeTracks
  private DataProvider nodeTracks;

  // track -> list of crossing tracks
  private DataProvider crossingTracks;

  // track -> node of the intersection graph
  private SegmentNodeMap trackNodes;
  // node of the intersection graph -> track
  private NodeMap trackOf;

  // node -> EdgeSides
  private NodeMap nodeEdgeSets;

  // track slots of the side currently processed
  private YList chain;

  /**
   * The side flags are distinct bits (1, 2, 4, 8). The side indices 0 to 3 returned by sideOf are
   * turned into these flags through the array order top, bottom, left, right.
   */
  private static final byte SIDE_TOP = 1;
  private static final byte MASK_LEFT_BOTTOM = 10;
  private static final byte SIDE_BOTTOM = 2;
  private static final byte GAP_SMALL = 20;
  private static final byte SIDE_LEFT = 8;
  private static final byte GAP_LARGE = 80;
  private static final byte SIDE_RIGHT = 4;
  private static final byte GAP_MEDIUM = 40;
  /**
   * Tolerance below which two coordinates count as equal when sideOf decides whether a segment is
   * vertical or horizontal.
   */
  private static final double EPSILON = 0.01;

  /**
   * Set through setOption under "addS". When true, placeSegments adds extra spacer ports in the
   * free space of a track.
   */
  boolean addSpacers;
  /**
   * Set through setOption under "TT". When true, each routing method processes all sides a second
   * time after setting the reversed flags of the node tracks.
   */
  boolean fixedTerminals;
  /**
   * When true, spacer ports lie on the grid given by gridOrigin and gridStep, the builder uses a
   * grid spacing of five times fixedGap, and fixedGap replaces 2 * minDistance as the clearance in
   * placeSegments.
   */
  boolean useFixedGap;
  YPoint gridOrigin;
  int fixedGap;
  int gridStep;
  /**
   * Minimal segment distance. Without a fixed gap, spacer ports are placed 2 * minDistance apart.
   */
  double minDistance;

  /**
   * One of the MODE_ constants, set by setRoutingMode and read only in doLayout.
   */
  byte routingMode;
  Object selectedNodesKey;
  Object selectedEdgesKey;

  // auxiliary nodes created for self loops
  Set selfLoopNodes;

  /**
   * Defaults the selection keys to the standard Layouter keys. The selection modes require a
   * DataProvider registered under the key of their mode.
   */
  public OrthogonalRouterStage()
  {
    selectedNodesKey = Layouter.SELECTED_NODES;
    selectedEdgesKey = Layouter.SELECTED_EDGES;
  }

  public void doLayout(LayoutGraph layoutGraph)
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // The DataProvider for the chosen selection mode is checked before the core layouter runs, so
    // a missing selection fails at once instead of after a full layout.
    if(routingMode == MODE_SELECTED_EDGES) {
      Object selKey = selectedEdgesKey;
      if(layoutGraph.getDataProvider(selKey) == null) {
        throw new IllegalStateException(
            "No DataProvider " + selKey + " registered with graph!");
      }
    } else if(routingMode == MODE_SELECTED_NODES) {
      Object selKey = selectedNodesKey;
      if(layoutGraph.getDataProvider(selKey) == null) {
        throw new IllegalStateException(
            "No DataProvider " + selKey + " registered with graph!");
      }
    }

    // The core layouter, if any, runs first; the routing below works on the edge paths it leaves
    // behind.
    Layouter coreLayouter = getCoreLayouter();
    if(coreLayouter != null) {
      coreLayouter.doLayout(layoutGraph);
    }

    // Without edges there is nothing to route. Returning here, before any map is created, leaves
    // nothing to dispose.
    if(layoutGraph.edgeCount() == 0) {
      return;
    }

    this.layoutGraph = layoutGraph;

    // Every edge gets an EdgeRouteState up front. markPortConstrainedEdges and splitSelfLoops read
    // these states and would fail on a missing one.
    this.edgeStates = layoutGraph.createEdgeMap();
    for(EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
      edgeStates.set(ec.edge(), new EdgeRouteState(ec.edge()));
      if(Z) {
        break;
      }
    }

    // Must follow the state creation and precede splitSelfLoops, which copies the fixed-port flags
    // of a self loop to the edge it splits off.
    markPortConstrainedEdges();

    // The work graph and its maps are reused for every node side; the side loops clear the graph
    // after each side.
    workGraph = new Graph();
    nodeInfo = workGraph.createNodeMap();
    nodeDone = workGraph.createNodeMap();
    edgeKeep = workGraph.createEdgeMap();
    segmentTracks = new SegmentTrackMap();
    edgeDone = layoutGraph.createEdgeMap();

    // Splitting comes before initTracks, so the tracks are built for the split paths;
    // removeSplitNodes undoes it after routing.
    splitSelfLoops(layoutGraph);

    initTracks();

    // Needs the tracks and crossing lists from initTracks. routeAllEdges then walks this graph to
    // follow each edge from track to track.
    buildIntersectionGraph();

    // Records the segments of every edge as spans on their tracks before any side is processed.
    // Edges whose path does not fit the tracks are marked as done.
    routeAllEdges();

    // The selection modes restrict which nodes get their sides processed; every other mode value
    // processes all nodes.
    switch(routingMode) {
    case OrthogonalRouterStage.MODE_SELECTED_NODES:
      routeSelectedNodes();
      break;
    case OrthogonalRouterStage.MODE_SELECTED_EDGES:
      routeSelectedEdges();
      break;
    default:
      routeByPriority();
    }

    // Restores the original self loops. This must run after routing, because the two halves were
    // routed as separate edges.
    removeSplitNodes();

    // The work graph maps are not disposed here; they belong to workGraph, which the next call
    // replaces with a new graph.
    layoutGraph.disposeEdgeMap(edgeDone);
    layoutGraph.disposeEdgeMap(edgeStates);

    // References to the track data are dropped once routing is done.
    trackNodes = null;
    nodeTracks = null;
    trackData = null;
    crossingTracks = null;
    nodeTracks = null;
    verticalTracks = null;
    horizontalTracks = null;
    trackOf = null;
  }

  /**
   * With no core layouter the stage can always run; otherwise the core layouter decides.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    Layouter coreLayouter = this.getCoreLayouter();
    return (coreLayouter == null) ? true : coreLayouter.canLayout(graph);
  }

  /**
   * Takes effect on the next doLayout. Values other than MODE_SELECTED_NODES and
   * MODE_SELECTED_EDGES lead to routing by priority.
   */
  public void setRoutingMode(byte routingMode)
  {
    this.routingMode = routingMode;
  }

  /**
   * Marks the ends of edges with strong port constraints as fixed.
   * For edges without bends that have a fixed port at only one end,
   * the other end is marked as done.
   */
  private void markPortConstrainedEdges()
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    for(EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeRouteState ers = (EdgeRouteState)edgeStates.get(e);
      PortConstraint sourcePort = PortConstraint.getSPC(layoutGraph, e);
      PortConstraint targetPort = PortConstraint.getTPC(layoutGraph, e);

      // Only strong port constraints pin an end; weak ones leave it free for redistribution.
      if(sourcePort != null && sourcePort.isStrong()) {
        ers.setPortFixed(true, true);
      }

      if(targetPort != null && targetPort.isStrong()) {
        ers.setPortFixed(false, true);
      }

      // A bendless edge is a single segment, and moveSegment moves both of its end points
      // together. So when exactly one end is fixed, the other end must not move either and is
      // marked done. When both ends are fixed or both are free, the flags stay as they are.
      boolean hasNoBends = layoutGraph.getPointList(e).size() == 0;
      if(hasNoBends && ers.isPortFixed(true) && !ers.isPortFixed(false)) {
        ers.setEndDone(false, true);
      } else if(hasNoBends && !ers.isPortFixed(true) && ers.isPortFixed(false)) {
        ers.setEndDone(true, true);
      }
      if(Z) {
        break;
      }
    }
  }

  /**
   * Returns the side that follows the given one in clockwise order.
   */
  byte nextSide(byte side) {
    // Example: nextSide(SIDE_TOP) is SIDE_RIGHT, and four calls lead back to the start. Combined
    // values such as MASK_LEFT_BOTTOM are rejected.
    switch(side) {
    case OrthogonalRouterStage.SIDE_TOP:
      return OrthogonalRouterStage.SIDE_RIGHT;
    case OrthogonalRouterStage.SIDE_BOTTOM:
      return OrthogonalRouterStage.SIDE_LEFT;
    case OrthogonalRouterStage.SIDE_RIGHT:
      return OrthogonalRouterStage.SIDE_BOTTOM;
    case OrthogonalRouterStage.SIDE_LEFT:
      return OrthogonalRouterStage.SIDE_TOP;
    default:
      throw new IllegalArgumentException("" + side);
    }
  }

  /**
   * Builds a graph with a node for each track of non-zero length and an
   * edge for each pair of intersecting horizontal and vertical tracks.
   */
  private void buildIntersectionGraph()
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // The graph is rebuilt on each call. Its nodes are tracks, and its edges join a horizontal
    // track to each crossing track whose rectangle it intersects.
    Graph intGraph = new Graph();
    if(trackOf != null) {
      intGraph.disposeNodeMap(trackOf);
    }
    trackOf = intGraph.createNodeMap();
    trackNodes = new SegmentNodeMap();

    int nodeCount = 0;
    // Vertical tracks get their nodes first, so that the horizontal pass below can look up the
    // node of each crossing vertical track.
    for(YCursor yc = verticalTracks.cursor(); yc.ok(); yc.next()) {
      nodeCount++;
      RouteInterval ri = (RouteInterval)yc.current();
      // Tracks whose lower and upper bounds are equal get no node. trackNodes then returns null
      // for them, which the crossing test below checks.
      if(ri.getLower() != ri.getUpper()) {
        Node n = intGraph.createNode();
        trackNodes.setNode(ri, n);
        trackOf.set(n, ri);
      }
      if(Z) {
        break;
      }
    }

    for(YCursor yc = horizontalTracks.cursor(); yc.ok(); yc.next()) {
      nodeCount++;
      RouteInterval ri = (RouteInterval)yc.current();
      if(ri.getLower() != ri.getUpper()) {
        Node n = intGraph.createNode();
        trackNodes.setNode(ri, n);
        trackOf.set(n, ri);

        Rectangle2D.Double nRect = new Rectangle2D.Double(
            ri.minCorner.x, ri.minCorner.y,
            ri.maxCorner.x - ri.minCorner.x, ri.maxCorner.y - ri.minCorner.y);

        // Only the candidates listed by the builder are tested, so a track missing from this list
        // never gets an edge, even if the rectangles meet.
        YList xtList = (YList)crossingTracks.get(ri);
        for(YCursor xtc = xtList.cursor(); xtc.ok(); xtc.next()) {
          RouteInterval xri = (RouteInterval)xtc.current();
          if(xri.getLower() != xri.getUpper()) {
            Rectangle2D.Double xRect = new Rectangle2D.Double(
                xri.minCorner.x, xri.minCorner.y,
                xri.maxCorner.x - xri.minCorner.x, xri.maxCorner.y - xri.minCorner.y);
            // Both the node lookup and the rectangle overlap must succeed; each match adds one
            // edge, from the horizontal track to the crossing track.
            if((Node)trackNodes.get(xri) != null && nRect.intersects(xRect)) {
              intGraph.createEdge(n, (Node)trackNodes.get(xri));
            }
          }
          if(Z) {
            break;
          }
        }
      }
      if(Z) {
        break;
      }
    }
  }

  /**
   * Computes the horizontal, vertical and crossing tracks and the
   * track data of nodes and tracks.
   */
  private void initTracks()
  {
    // The builder gets the layout graph and an empty edge list. The tracks and the node and
    // crossing data it computes are stored in the fields below and read by all later steps.
    RoutingBuilder rb = new RoutingBuilder(layoutGraph, new EdgeList());
    // With a fixed gap the grid spacing is five gaps (fixedGap 10 gives 50) and the minimal
    // distance drops to 0.5. Otherwise minDistance is passed on unchanged.
    if(useFixedGap) {
      rb.setGridSpacing(5 * fixedGap);
      rb.setMinDistance(0.5);
      if(OrthogonalEdgeRouter.flowFlag) {
        rb.setMinDistance(minDistance);
      }
    } else {
      rb.setMinDistance(minDistance);
    }
    // Crossing tracks are required by buildIntersectionGraph.
    rb.setComputeCrossings(true);
    rb.setRoutingType((byte)8);
    rb.build();

    horizontalTracks = rb.getHorizontalTracks();
    verticalTracks = rb.getVerticalTracks();
    trackData = rb.getTrackData();
    nodeTracks = rb.getNodeTracks();
    crossingTracks = rb.getCrossingTracks();
  }

  /**
   Sets a layout option.

   @param name Name of the option.
   @param value Value of the option.
   @return whether the option was set.
   */
  boolean setOption(String name, Object value)
  {
    // Returns true only when a known option with a Boolean value was stored. An unknown name, or a
    // non-Boolean value, changes nothing and returns false.
    boolean changed = false;
    // "TT" sets fixedTerminals; a matched name returns right after storing.
    if(name.equals("TT")) {
      if(!(value instanceof Boolean)) {
        return changed;
      }
      fixedTerminals = ((Boolean)value).booleanValue();
      changed = true;
      if(!OrthogonalEdgeRouter.flowFlag) {
        return changed;
      }
    }
    // "addS" sets addSpacers.
    if(name.equals("addS") && value instanceof Boolean) {
      addSpacers = ((Boolean)value).booleanValue();
      changed = true;
    }
    return changed;
  }

  /**
   * Edges already marked done are skipped; routeEdge follows each other edge segment by segment.
   */
  void routeAllEdges()
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    for(EdgeCursor normalEdges = layoutGraph.edges(); normalEdges.ok();
        normalEdges.next()) {
      Edge e = normalEdges.edge();
      if(!edgeDone.getBool(e)) {
        routeEdge(e);
      }
      if(Z) {
        break;
      }
    }
  }

  /**
   * Assigns all segments of the given edge to tracks.
   * Edges whose segments can not be assigned are marked as done.
   */
  private void routeEdge(Edge e)
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    YLineSegmentCursor segCursor;
    YPoint sp = null;
    YPoint tp = null;
    YPoint bp = null;
    YPoint ep = null;
    LineSegment f;
    Node s = e.source();
    EdgeRouteState ers = (EdgeRouteState)edgeStates.get(e);
    if(ers == null) {
      ers = new EdgeRouteState(e);
      edgeStates.set(e, ers);
    }
    // Segments are walked from the source end. The first must lie in a track at a side of the
    // source node, and each further one in a track crossing the previous one.
    segCursor = layoutGraph.getPath(e).lineSegments();
    f = segCursor.lineSegment(); // First segment.
    sp = f.getFirstEndPoint();
    tp = f.getSecondEndPoint();
    RouteTrack vt;

    // a first segment inside the source node is not routed
    if(layoutGraph.getRectangle(s).contains(sp)
        && layoutGraph.getRectangle(s).contains(tp)) {
      // Marking the edge done also keeps every later side step away from it.
      edgeDone.setBool(e, true);
      return;
    }

    // When no track of the source side contains the segment, edgeDone excludes the edge from all
    // later steps.
    vt = findSegmentTrack(e, sp, tp, s);
    if(vt == null) {
      edgeDone.setBool(e, true);
      return;
    }
    // A span stores the coordinate across the track and the two end coordinates along it: x with
    // the y range for vertical tracks, y with the x range for horizontal ones.
    if(vt.isVertical()) {
      vt.addSpan(e, sp.x, sp.y, tp.y);
      if(Z) {
        vt.addSpan(e, sp.y, sp.x, tp.x);
      }
    } else {
      vt.addSpan(e, sp.y, sp.x, tp.x);
    }
    // segmentTracks lets later steps find the track of a segment object. ers keeps the segments in
    // path order, which later steps use to pick the first or the last one.
    segmentTracks.setTrack(f, vt);
    ers.addSegment(f);

    // Now the rest of the segments.
    segCursor.next();
    for(; segCursor.ok(); segCursor.next()) {
      f = segCursor.lineSegment();
      bp = f.getFirstEndPoint();
      ep = f.getSecondEndPoint();
      // The next track is searched only among tracks crossing the current one. A path whose
      // segment leaves the track network stops here, and its edge is marked done.
      RouteTrack parLine = findNextTrack(e, bp, ep, vt);
      if(parLine == null) {
        edgeDone.setBool(e, true);
        return;
      }
      if(parLine.isVertical()) {
        parLine.addSpan(e, bp.x, bp.y, ep.y);
        if(Z) {
          parLine.addSpan(e, bp.y, bp.x, ep.x);
        }
      } else {
        parLine.addSpan(e, bp.y, bp.x, ep.x);
      }
      segmentTracks.setTrack(f, parLine);
      ers.addSegment(f);
      // The track just used becomes the reference for the next segment.
      vt = parLine;
      if(Z) {
        break;
      }
    }
  }

  /**
   * Finds the track at the side of the given node that contains the
   * first segment from p to q.
   */
  private RouteTrack findSegmentTrack(Edge e, YPoint p, YPoint q,
      Node side)
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    byte stupidMap[] = { SIDE_TOP, SIDE_BOTTOM, SIDE_LEFT, SIDE_RIGHT };
    RouteTrack result = null;
    NodeTracks currData = (NodeTracks)nodeTracks.get(side);
    // sideOf returns -9 for a segment that is neither vertical nor horizontal; such an edge gets
    // no track.
    int index = sideOf(side, p, q);
    if(index == -9) {
      return null;
    }
    YList tracks = null;
    double loc = 0;
    // A vertical first segment starts at the top or bottom, so its x locates it among the tracks
    // there. A horizontal one uses y on the left or right.
    switch(stupidMap[index]) {
    case SIDE_TOP:
      tracks = currData.top;
      loc = p.x;
      break;
    case SIDE_BOTTOM:
      tracks = currData.bottom;
      loc = p.x;
      break;
    case SIDE_RIGHT:
      tracks = currData.right;
      loc = p.y;
      break;
    case SIDE_LEFT:
      tracks = currData.left;
      loc = p.y;
      break;
    default:
      break;
    }
    boolean found = false;
    for(YCursor yc = tracks.cursor(); yc.ok() && !found; yc.next()) {
      RouteTrack rt = (RouteTrack)yc.current();
      // Track ranges are half open, so a location on a shared border belongs to the upper track:
      // with tracks [0,10) and [10,20), loc 10 selects the second. The first match wins.
      if(loc >= rt.getLower() && loc < rt.getUpper()) {
        found = true;
        result = rt;
      }
      if(Z) {
        break;
      }
    }
    return result;
  }

  /**
   * Finds the track crossing the given track that contains the segment
   * from p to q.
   */
  private RouteTrack findNextTrack(Edge e, YPoint p, YPoint q,
      RouteTrack vct)
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    RouteTrack rtrack = null;
    // The neighbors of the track's node in the intersection graph are the tracks that cross it.
    Node visNode = (Node)trackNodes.get(vct);
    // A segment leaving a vertical track runs horizontally, so its y selects the crossing track;
    // after a horizontal track its x does.
    double loc = (vct.isVertical()) ? p.y : p.x;
    boolean found = false;
    for(EdgeCursor ec = visNode.edges(); ec.ok() && !found; ec.next()) {
      Edge visEdge = ec.edge();
      RouteTrack currData = (RouteTrack)(trackOf.
          get(visEdge.opposite(visNode)));
      if(loc >= currData.getLower() && loc < currData.getUpper()) {
        found = true;
        rtrack = currData;
      }
      if(Z) {
        break;
      }
    }
    return rtrack;
  }

  /**
   * Returns the index of the node side at which the segment from p to q
   * starts: 0 top, 1 bottom, 2 left, 3 right, or -9 if the segment is
   * not orthogonal.
   */
  private int sideOf(Node v, YPoint p, YPoint q)
  {
    // The side is taken from the second point, relative to the node center. Example: a node at y 0
    // with height 40 has its middle at 20. A vertical segment from (10, 0) to (10, -30) ends at
    // -30, which is at most 20, so it gets index 0 (top).
    if(Math.abs(p.x - q.x) < EPSILON) {
      // vertical segment
      double middleY = layoutGraph.getY(v)
          + layoutGraph.getHeight(v) / 2.0;
      return (q.y <= middleY) ? 0 : 1;
    }
    if(Math.abs(p.y - q.y) < EPSILON) {
      // horizontal segment
      double middleX = layoutGraph.getX(v)
          + layoutGraph.getWidth(v) / 2.0;
      // For a horizontal segment, a second point at or left of the center gives 2 (left); anything
      // right of it gives 3 (right).
      return (q.x <= middleX) ? 2 : 3;
    }
    return -9;
  }

  /**
   * Processes the node sides of all nodes, nodes with many edges on
   * their current side first.
   */
  void routeByPriority()
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // The heap returns its minimum, so priorities are negated edge counts: a node with 5 edges on
    // its current side (-5) comes before one with 3 (-3).
    BHeapIntNodePQ pq = new BHeapIntNodePQ(layoutGraph);
    nodeEdgeSets = layoutGraph.createNodeMap();
    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();

      EdgeSides es = new EdgeSides(v, null);
      nodeEdgeSets.set(v, es);

      //minus so that max connections = min priority
      int priority = es.currentEdges().size();
      // A node whose first side has no edges never enters the queue. Because computeOrder puts the
      // fullest side first, all of that node's sides are empty.
      if(priority > 0) {
        pq.add(v, -priority);
      }
      if(Z) {
        break;
      }
    }

    // Each pop processes one side of the node. The node then either takes the count of its next
    // side as its priority or is dropped, after its last side or its first empty one.
    while(!pq.isEmpty()) {
      Node na = pq.getMin();

      EdgeSides es = (EdgeSides)nodeEdgeSets.get(na);
      processNode(na, es.currentEdges());
      // The work graph holds only one side at a time and is cleared before the next side is built.
      workGraph.clear();

      // computeOrder arranges the sides so their counts never increase. An empty next side
      // therefore means the remaining sides are empty too, and the node can be dropped.
      boolean hasNext = es.advance();

      if(!hasNext) { //there aren't any more sides to assign
        pq.removeMin();
        continue;
      }
      //process sides with remaining priority
      int priority = es.currentEdges().size();
      if(priority > 0) {
        pq.changePriority(na, -priority);
      } else {
        pq.removeMin();
      }
    }

    // With fixed terminals, all sides are processed a second time. Every node track first gets its
    // reversed flag, false on top and left and true on bottom and right. Each node then restarts
    // at its first side in the queue, which the first loop has emptied.
    if(fixedTerminals) {
      //assign tracks for all nodes
      for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        NodeTracks vnt = (NodeTracks)nodeTracks.get(node);

        for(YCursor yc = vnt.top.cursor(); yc.ok(); yc.next()) {
          ((RouteTrack)yc.current()).setReversed(false);
          if(Z) {
            break;
          }
        }
        for(YCursor yc = vnt.bottom.cursor(); yc.ok(); yc.next()) {
          ((RouteTrack)yc.current()).setReversed(true);
          if(Z) {
            break;
          }
        }
        for(YCursor yc = vnt.left.cursor(); yc.ok(); yc.next()) {
          ((RouteTrack)yc.current()).setReversed(false);
          if(Z) {
            break;
          }
        }
        for(YCursor yc = vnt.right.cursor(); yc.ok(); yc.next()) {
          ((RouteTrack)yc.current()).setReversed(true);
          if(Z) {
            break;
          }
        }
        EdgeSides es = (EdgeSides)nodeEdgeSets.get(node);
        //reset to start side
        es.reset();
        //minus so that max connections = min priority
        int priority = es.currentEdges().size();
        if(priority > 0) {
          pq.add(node, -priority);
        }
        if(Z) {
          break;
        }
      }

      //now process nodes with adjusted priorities
      while(!pq.isEmpty()) {
        Node na = pq.getMin();
        EdgeSides es = (EdgeSides)nodeEdgeSets.get(na);
        processNode(na, es.currentEdges());
        workGraph.clear();

        if(Z) {
          return;
        }

        if(!es.advance()) {
          pq.removeMin();
          continue;
        }
        int priority = es.currentEdges().size();
        if(priority > 0) {
          pq.changePriority(na, -priority);
        } else {
          pq.removeMin();
        }
      }
    }

    // Each routing method creates nodeEdgeSets anew and disposes it here.
    layoutGraph.disposeNodeMap(nodeEdgeSets);
    pq.dispose();
  }


  /**
   * Splits self loops with at least five path points at their third
   * point by inserting an auxiliary node of size 1x1 there.
   */
  void splitSelfLoops(LayoutGraph graph)
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // The auxiliary nodes are remembered, so removeSplitNodes can find and undo every split.
    selfLoopNodes = new HashSet();
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge selfLoop = ec.edge();
      if(selfLoop.isSelfLoop()) {
        YList lop = graph.getPathList(selfLoop);
        // Shorter loops stay whole. For a loop with points p0 to p4, the first three points go to
        // a new edge from the loop's source to an auxiliary node at p2. The loop itself is
        // reconnected from that node to its target, with path p2, p3, p4.
        if(lop.size() >= 5) {
          YList loopOne = new YList();
          loopOne.add(lop.pop());
          loopOne.add(lop.pop());
          loopOne.add(lop.first());

          //split the first cycle
          Node sn = graph.createNode();
          graph.setSize(sn, 1.0, 1.0);
          graph.setCenter(sn, (YPoint)lop.first());
          Edge pathEdge = graph.createEdge(selfLoop.source(), sn);
          EdgeRouteState ers = new EdgeRouteState(pathEdge);
          // The new edge starts at the loop's source and takes over the loop's fixed-port flags
          // for both ends.
          if(((EdgeRouteState)edgeStates.get(selfLoop)).isPortFixed(true)) {
            ers.setPortFixed(true, true);
          }
          if(((EdgeRouteState)edgeStates.get(selfLoop)).isPortFixed(false)) {
            ers.setPortFixed(false, true);
          }

          edgeStates.set(pathEdge, ers);
          graph.setPath(pathEdge, loopOne);

          //split the second cycle
          graph.changeEdge(selfLoop, sn, selfLoop.target());
          // The original edge object carries the second half, so removeSplitNodes can reattach it
          // and the caller's edge keeps its identity.
          graph.setPath(selfLoop, lop);

          selfLoopNodes.add(sn);
        }
      }
      if(Z) {
        break;
      }
    }
  }

  /**
   * Removes all auxiliary nodes that have been created in
   * <code>splitSelfLoops()</code> and joins the paths again.
   */
  void removeSplitNodes() {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // Despite the variable names, the out-edge of the auxiliary node is the original loop edge,
    // and the in-edge is the one created by splitSelfLoops.
    for(Node sn : (Set<Node>)selfLoopNodes) {
      final Edge pathEdge = sn.firstOutEdge();
      final Edge loopEdge = sn.firstInEdge();
      final YList pe = layoutGraph.getPathList(pathEdge);
      final YList le = layoutGraph.getPathList(loopEdge);
      // Both paths hold the point at the auxiliary node. Dropping the last point of the in-edge
      // path before the splice keeps that point once: p0, p1, p2 and p2, p3, p4 give p0 to p4.
      le.popLast();
      le.splice(pe);
      layoutGraph.removeEdge(loopEdge);
      // The original edge is reconnected from the in-edge's source to its own target, which makes
      // it a self loop again, and it receives the joined path.
      layoutGraph.changeEdge(pathEdge, loopEdge.source(), pathEdge.target());
      layoutGraph.removeNode(sn);
      layoutGraph.setPath(pathEdge, le);
      if(Z) {
        return;
      }
    }
    selfLoopNodes = null;
  }

  /**
   * Like <code>routeByPriority()</code>, but only for the selected nodes.
   */
  void routeSelectedNodes()
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // Follows the queue rules of routeByPriority, but only nodes marked true by the selection
    // DataProvider, which doLayout checked, get EdgeSides and queue entries.
    BHeapIntNodePQ pq = new BHeapIntNodePQ(layoutGraph);
    nodeEdgeSets = layoutGraph.createNodeMap();
    DataProvider selectedNodes = layoutGraph.getDataProvider(selectedNodesKey);
    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();

      boolean isSelected = selectedNodes.getBool(v);
      if(isSelected) {
        EdgeSides es = new EdgeSides(v, null);
        nodeEdgeSets.set(v, es);

        //minus so that max connections = min priority
        int priority = es.currentEdges().size();
        if(priority > 0) {
          pq.add(v, -priority);
        }
      }
      if(Z) {
        break;
      }
    }

    while(!pq.isEmpty()) {
      Node v = pq.getMin();

      EdgeSides es = (EdgeSides)nodeEdgeSets.get(v);
      processNode(v, es.currentEdges());
      workGraph.clear();

      boolean hasNext = es.advance();

      if(!hasNext) { //there aren't any more sides to assign
        pq.removeMin();
        continue;
      }
      //process sides with remaining priority
      int priority = es.currentEdges().size();
      if(priority > 0) {
        pq.changePriority(v, -priority);
      } else {
        pq.removeMin();
      }
    }

    // The second pass sets the track flags of, and reprocesses, only the selected nodes; tracks of
    // unselected nodes keep their state.
    if(fixedTerminals) {
      //assign tracks for all selected nodes
      for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();

        boolean isSelected = selectedNodes.getBool(node);
        if(isSelected) {
          NodeTracks vnt = (NodeTracks)nodeTracks.get(node);

          for(YCursor yc = vnt.top.cursor(); yc.ok(); yc.next()) {
            ((RouteTrack)yc.current()).setReversed(false);
            if(Z) {
              break;
            }
          }
          for(YCursor yc = vnt.bottom.cursor(); yc.ok(); yc.next()) {
            ((RouteTrack)yc.current()).setReversed(true);
            if(Z) {
              break;
            }
          }
          for(YCursor yc = vnt.left.cursor(); yc.ok(); yc.next()) {
            ((RouteTrack)yc.current()).setReversed(false);
            if(Z) {
              break;
            }
          }
          for(YCursor yc = vnt.right.cursor(); yc.ok(); yc.next()) {
            ((RouteTrack)yc.current()).setReversed(true);
            if(Z) {
              break;
            }
          }
          EdgeSides es = (EdgeSides)nodeEdgeSets.get(node);
          //reset to start side
          es.reset();
          //minus so that max connections = min priority
          int priority = es.currentEdges().size();
          if(priority > 0) {
            pq.add(node, -priority);
          }
        }
        if(Z) {
          break;
        }
      }

      //now process nodes with adjusted priorities
      while(!pq.isEmpty()) {
        Node na = pq.getMin();
        EdgeSides es = (EdgeSides)nodeEdgeSets.get(na);
        processNode(na, es.currentEdges());
        workGraph.clear();

        if(Z) {
          return;
        }

        if(!es.advance()) {
          pq.removeMin();
          continue;
        }
        int priority = es.currentEdges().size();
        if(priority > 0) {
          pq.changePriority(na, -priority);
        } else {
          pq.removeMin();
        }
      }
    }

    layoutGraph.disposeNodeMap(nodeEdgeSets);
    pq.dispose();
  }

  /**
   * Like <code>routeByPriority()</code>, but only for the nodes at
   * selected edges that are not done yet.
   */
  void routeSelectedEdges()
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;

    // A node takes part when at least one incident edge is selected and not yet done; the map
    // keeps a node from being added twice.
    NodeList participatingNodes = new NodeList();

    DataProvider selectedEdges = layoutGraph.getDataProvider(selectedEdgesKey);

    NodeMap participatingNodesMap = layoutGraph.createNodeMap();

    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();

      // The inner loop stops at the first qualifying edge of the node.
      for(EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge thisEdge = ec.edge();
        boolean dabbled = edgeDone.getBool(thisEdge);
        if(!dabbled && selectedEdges.getBool(thisEdge)
            && !participatingNodesMap.getBool(v)) {
          participatingNodes.add(v);
          participatingNodesMap.setBool(v, true);
          break;
        }
        if(Z) {
          break;
        }
      }
      if(Z) {
        break;
      }
    }

    // The membership map is needed only while the list is collected.
    layoutGraph.disposeNodeMap(participatingNodesMap);

    BHeapIntNodePQ pq = new BHeapIntNodePQ(layoutGraph);
    nodeEdgeSets = layoutGraph.createNodeMap();

    for(NodeCursor nc = participatingNodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // EdgeSides built with the selection keep only the sides that hold a selected edge, so only
      // those sides are processed.
      EdgeSides sides = new EdgeSides(v, selectedEdges);
      nodeEdgeSets.set(v, sides);

      //minus so that max connections = min priority
      int priority = sides.currentEdges().size();
      if(priority > 0) {
        pq.add(v, -priority);
      }
      if(Z) {
        break;
      }
    }

    while(!pq.isEmpty()) {
      Node na = pq.getMin();
      EdgeSides sides = (EdgeSides)nodeEdgeSets.get(na);
      processNode(na, sides.currentEdges());
      workGraph.clear();
      boolean hasNext = sides.advance();

      if(!hasNext) {
        pq.removeMin();
        continue;
      }
      //process sides with remaining priority
      int priority = sides.currentEdges().size();
      if(priority > 0) {
        pq.changePriority(na, -priority);
      } else {
        pq.removeMin();
      }
    }


    // The second pass covers the same participating nodes as the first.
    if(fixedTerminals) {
      for(NodeCursor nc = participatingNodes.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        NodeTracks vnt = (NodeTracks)nodeTracks.get(node);
        for(YCursor yc = vnt.top.cursor(); yc.ok(); yc.next()) {
          ((RouteTrack)yc.current()).setReversed(false);
          if(Z) {
            break;
          }
        }
        for(YCursor yc = vnt.bottom.cursor(); yc.ok(); yc.next()) {
          ((RouteTrack)yc.current()).setReversed(true);
          if(Z) {
            break;
          }
        }
        for(YCursor yc = vnt.left.cursor(); yc.ok(); yc.next()) {
          ((RouteTrack)yc.current()).setReversed(false);
          if(Z) {
            break;
          }
        }
        for(YCursor yc = vnt.right.cursor(); yc.ok(); yc.next()) {
          ((RouteTrack)yc.current()).setReversed(true);
          if(Z) {
            break;
          }
        }
        EdgeSides sides = (EdgeSides)nodeEdgeSets.get(node);
        //reset to start side
        sides.reset();
        //minus so that max connections = min priority
        int priority = sides.currentEdges().size();
        if(priority > 0) {
          pq.add(node, -priority);
        }
        if(Z) {
          break;
        }
      }

      //now process nodes with adjusted priorities
      while(!pq.isEmpty()) {
        Node na = pq.getMin();
        EdgeSides sides = (EdgeSides)nodeEdgeSets.get(na);
        processNode(na, sides.currentEdges());
        workGraph.clear();
        if(Z) {
          return;
        }
        if(!sides.advance()) { //all edges assigned
          pq.removeMin();
          continue;
        }
        int priority = sides.currentEdges().size();
        if(priority > 0) {
          pq.changePriority(na, -priority);
        } else {
          pq.removeMin();
        }
      }
    }

    layoutGraph.disposeNodeMap(nodeEdgeSets);
    pq.dispose();
  }

  /**
   * Processes the current side of the given node: positions the tracks of
   * that side, builds the work graph of port nodes and edge nodes and
   * assigns the edges to the ports.
   */
  private void processNode(Node v, EdgeList edgeList) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // With fewer than two edges on a side there is nothing to distribute.
    if(edgeList.size() < 2) {
      return;
    }
    // Sorting fixes the order in which the edge nodes are created and chained below.
    edgeList.sort(new EdgeSideComparator(layoutGraph, v));

    EdgeSides sides = (EdgeSides)nodeEdgeSets.get(v);
    byte stupidMap[] = { SIDE_TOP, SIDE_BOTTOM, SIDE_LEFT, SIDE_RIGHT };

    NodeTracks currData = (NodeTracks)nodeTracks.get(v);
    YList tracks = null;
    boolean horiz = false;
    // horiz is true for the bottom and right sides. It decides whether the lower or the upper
    // position of a track counts as the node end in the span and port calculations.
    switch(stupidMap[sides.currentSide()]) {
    case SIDE_TOP:
      tracks = currData.top;
      horiz = false;
      break;
    case SIDE_BOTTOM:
      tracks = currData.bottom;
      horiz = true;
      break;
    case SIDE_RIGHT:
      tracks = currData.right;
      horiz = true;
      break;
    case SIDE_LEFT:
      tracks = currData.left;
      horiz = false;
      break;
    default:
      break;
    }
    //compute the positions for all tracks of the current side
    tracks.sort(new TrackLocationComparator(layoutGraph.getLocation(v)));

    // Every track of the side gets its ports before the work graph is built; the tracks were just
    // sorted by location relative to the node.
    assignTrackPositions(tracks, horiz);

    SegmentNodeMap segNodes = new SegmentNodeMap();

    NodeData2 nodeData;
    NodeData2 lastNodeData = null;
    //create a node for each port of the tracks of the current side
    int index = 0;
    // Port nodes are created first and chained through setTarget in track and port order.
    // processNodeChain relies on both this node order and the chain.
    for(YCursor yc = tracks.cursor(); yc.ok(); yc.next()) {
      RouteTrack rtrack = (RouteTrack)yc.current();
      YList entries = rtrack.getPorts(horiz);
      if(entries != null) {
        for(YCursor ec = entries.cursor(); ec.ok(); ec.next()) {
          RouteTrack.Port entry = (RouteTrack.Port)ec.current();
          // entry.node links the port to its work graph node, so that createEdgesAt and
          // createEdgesAtTrack can connect edge nodes to it.
          Node extNode = workGraph.createNode();
          entry.node = extNode;
          if(lastNodeData != null) {
            lastNodeData.setTarget(extNode);
          }

          nodeData = new NodeData2();
          nodeData.nodeVertex = true;
          // A port node carries its track and position, and its weight is the port width.
          nodeData.setPayload(new TrackPosition(rtrack, entry.position));
          nodeData.setWeight(entry.width);
          nodeInfo.set(extNode, nodeData);
          if(lastNodeData == null) {
            segNodes.setNode(rtrack, extNode);
          }
          lastNodeData = nodeData;
          if(Z) {
            break;
          }
        }
      }
      if(Z) {
        break;
      }
    }

    //create a node for each edge at the current side that is still free
    lastNodeData = null;

    // Edge nodes form a second chain after the ports. An edge gets a node only if its end here is
    // neither fixed nor done, and the edge is neither finished nor excluded.
    for(EdgeCursor I = edgeList.edges(); I.ok(); I.next()) {
      Edge e = I.edge();
      boolean isSource = e.source() == v;

      EdgeRouteState ers = (EdgeRouteState)edgeStates.get(e);
      if(!ers.isPortFixed(isSource) && !ers.isEndDone(isSource)
          && !ers.isFinished() && !edgeDone.getBool(e)) {
        Node extNode = workGraph.createNode();
        ers.setNode(extNode);
        if(lastNodeData != null) {
          lastNodeData.setTarget(extNode);
        }
        nodeData = new NodeData2();
        lastNodeData = nodeData;
        nodeData.nodeVertex = false;
        nodeData.setPayload(e);
        nodeInfo.set(extNode, nodeData);

        // The end segment at v is the first segment for a source end and the last one for a target
        // end.
        YCursor yc = ers.segments();
        if(isSource) {
          yc.toFirst();
          if(Z) {
            yc.toLast();
          }
        } else {
          yc.toLast();
        }

        LineSegment segment = (LineSegment)yc.current();
        RouteTrack rtrack = segmentTracks.get(segment);

        //determine the range of the segment
        double pos = horiz ? rtrack.getLowerPosition() : rtrack.getUpperPosition();
        double min;
        double max;
        double bend;

        // min and max give the segment's range along its track; bend is its coordinate across the
        // track.
        if(rtrack.isVertical()) {
          min = Math.min(segment.getFirstEndPoint().y,
              segment.getSecondEndPoint().y);
          max = Math.max(segment.getFirstEndPoint().y,
              segment.getSecondEndPoint().y);
          bend = segment.getFirstEndPoint().x;
          if(Z) {
            min = Math.min(segment.getFirstEndPoint().x,
                segment.getSecondEndPoint().x);
            max = Math.max(segment.getFirstEndPoint().x,
                segment.getSecondEndPoint().x);
            bend = segment.getFirstEndPoint().y;
          }
        } else {
          min = Math.min(segment.getFirstEndPoint().x,
              segment.getSecondEndPoint().x);
          max = Math.max(segment.getFirstEndPoint().x,
              segment.getSecondEndPoint().x);
          bend = segment.getFirstEndPoint().y;
        }

        // The bound at the node end is replaced by the track's lower or upper position, so the
        // weight measures the length the edge needs from that end. Example: horiz true, lower
        // position 50 and a segment from 50 to 90 give weight 40.
        if(horiz) {
          min = pos;
          if(Z) {
            max = pos;
          }
        } else {
          max = pos;
        }
        // An edge with a single segment needs the whole extent of its track.
        if(yc.size() == 1) {
          nodeData.weight = rtrack.getExtent();
          if(Z) {
            nodeData.weight = max - min;
          }
        } else {
          nodeData.weight = max - min;
        }
        // Ports on the edge's own track are connected here; ports on other tracks follow in the
        // loop below.
        createEdgesAt(extNode, rtrack, nodeData.weight, horiz, bend);
      }
      if(Z) {
        break;
      }
    }

    //connect the edge nodes with the ports of the tracks the edges may use
    for(NodeCursor nc = workGraph.nodes(); nc.ok(); nc.next()) {
      // Only edge nodes get extra connections, and the candidate tracks depend on the shape of the
      // path.
      Node extNode = nc.node();
      NodeData2 ndata = (NodeData2)nodeInfo.get(extNode);
      if(!ndata.nodeVertex) {
        Edge e = (Edge)ndata.getPayload();
        YList crossTracks;
        // A two-point path is a straight edge, so only parallel tracks between the same two nodes
        // can take it. Otherwise, tracks crossing the track of the neighboring segment can.
        if(layoutGraph.getPathList(e).size() == 2) {
          crossTracks = findParallelEdges(v, e, tracks);
          if(Z) {
            crossTracks = findCrossingEdges(v, e, tracks);
          }
        } else {
          crossTracks = findCrossingEdges(v, e, tracks);
        }

        for(YCursor ec2 = crossTracks.cursor(); ec2.ok(); ec2.next()) {
          RouteTrack t = (RouteTrack)ec2.current();
          createEdgesAtTrack(extNode, t, ndata.weight, horiz);
          if(Z) {
            break;
          }
        }
      }
      if(Z) {
        break;
      }
    }
    // processNodeChain runs only when at least one port node or edge node was created.
    if(!workGraph.isEmpty()) {
      processNodeChain(v, edgeList, horiz);
    }
  }


  /**
   * Assigns the edge nodes of the work graph to port nodes and moves the
   * affected edge segments to the positions of the assigned ports.
   */
  private void processNodeChain(Node v, EdgeList edgeList, boolean horiz) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // chain holds TrackSlot entries sorted by weight. Each slot counts the edge nodes needing that
    // weight (demand) and the free ports at least that wide (capacity).
    chain = new YList();

    NodeCursor nc = workGraph.nodes();
    // Work graph nodes come in creation order, ports first. If the first node is an edge node,
    // there are no ports at all.
    NodeData2 vd = (NodeData2)nodeInfo.get(nc.node());
    //without port nodes there is nothing to assign
    if(!vd.nodeVertex) {
      return;
    }

    // range starts at the first port's position and grows to the largest position among the ports
    // assigned so far.
    double range = ((TrackPosition)vd.getPayload()).position;

    //the port nodes come first, the edge nodes follow
    while(nc.ok() && ((NodeData2)nodeInfo.get(nc.current())).nodeVertex) {
      nc.next();
    }

    //register the demand of all edge nodes
    while(nc.ok()) {
      // Each edge node adds one demand at its weight; weights 40, 40 and 60 give slot 40 with
      // demand 2 and slot 60 with demand 1.
      NodeData2 ed = (NodeData2)nodeInfo.get(nc.node());
      addDemand(chain, ed.getWeight());
      nc.next();
      if(Z) {
        break;
      }
    }
    // The cursor returns to the first port node for the first pass.
    nc.toFirst();

    //first pass: port nodes with an edge node that has no other choice
    while(nc.ok()) {
      // The pass stops at the first edge node and leaves the cursor there for the second pass.
      Node vi = nc.node();
      vd = (NodeData2)nodeInfo.get(vi);
      if(!vd.nodeVertex) {
        break;
      }
      // A port of width W adds capacity to every slot at or below W, since it can serve any edge
      // that needs no more.
      addCapacityBelow(chain, vd.getWeight());
      boolean found = false;
      for(EdgeCursor ec = vi.edges(); ec.ok() && !found; ec.next()) {
        Edge chainEdge = ec.edge();
        Node w = chainEdge.opposite(vi);
        // An edge node connected to this port alone has no other choice and is assigned here.
        // releaseUnused removes the port's capacity and the node's demand from the slots.
        if(w.degree() == 1) {
          NodeData2 wd = (NodeData2)nodeInfo.get(w);
          releaseUnused(chain, vd.getWeight(), wd.getWeight());
          edgeKeep.setBool(chainEdge, true);
          nodeDone.setBool(w, true);
          found = true;
        }
      }
      if(found) {
        // The port is taken, so its other edges go. This may leave other edge nodes with a single
        // choice for the second pass.
        for(EdgeCursor ec = vi.edges(); ec.ok(); ec.next()) {
          Edge ep = ec.edge();
          if(!edgeKeep.getBool(ep)) {
            workGraph.removeEdge(ep);
          }
          if(Z) {
            break;
          }
        }
        nodeDone.setBool(vi, true);
      }
      nc.next();
      if(Z) {
        break;
      }
    }

    //second pass: assign the remaining edge nodes
    NodeList movedNodes = new NodeList();
    // opp and oppData keep the last port examined across iterations; they feed the range update
    // and releaseUnused.
    Node opp = null;
    NodeData2 oppData = null;
    for(; nc.ok(); nc.next()) {
      Node vi = nc.node();
      NodeData2 viData = (NodeData2)nodeInfo.get(vi);
      if(!nodeDone.getBool(vi)) {
        EdgeList pel = new EdgeList();
        // Candidate ports are tried in the order given by NodeEdgeComparator.
        EdgeList ecTmp = new EdgeList(vi.edges());
        ecTmp.sort(new NodeEdgeComparator(vi, nodeInfo));

        boolean insufficientLocation = false;
        boolean feasible = false;

        // The ChainBuilder receives the demands of the undone edge nodes that follow vi in the
        // edge chain.
        ChainBuilder cb = new ChainBuilder();
        cb.addDemands(vi);

        for(EdgeCursor ec = ecTmp.edges(); ec.ok() && !insufficientLocation; ec.next()) {
          Edge my = ec.edge();
          opp = my.opposite(vi);
          oppData = (NodeData2)nodeInfo.get(opp);
          double nodeRange = ((TrackPosition)oppData.getPayload()).position;
          // A port becomes a candidate when canPlace finds that taking it for vi still leaves the
          // slot demands satisfiable.
          if(!nodeDone.getBool(vi) && canPlace(chain, oppData.getWeight(), viData.getWeight())) {
            pel.add(my);
          }
          // The scan ends after the first port at or beyond range, provided at least one candidate
          // has been found by then.
          insufficientLocation = nodeRange >= range;
          if(insufficientLocation && pel.isEmpty()) {
            insufficientLocation = false;
          }
          if(Z) {
            break;
          }
        }

        Edge chosenEdge = null;
        // Candidates are tried from the last one added backwards. The loop ends at the first
        // candidate whose following ports can cover the remaining demands or, if none can, with
        // the last candidate tried, which is then used.
        while(!pel.isEmpty() && !feasible) {
          chosenEdge = (Edge)pel.popLast();
          opp = chosenEdge.opposite(vi);
          feasible = cb.checkCapacity(opp);
          oppData = (NodeData2)nodeInfo.get(opp);
          range = Math.max(range, ((TrackPosition)oppData.getPayload()).position);
        }
        // With no candidate at all, processing of this side ends here, and the third pass does not
        // run for it.
        if(chosenEdge == null) {
          return;
        }

        // The chosen port's capacity and vi's demand leave the slots, and both nodes are marked
        // done.
        releaseUnused(chain, oppData.getWeight(), viData.getWeight());
        edgeKeep.setBool(chosenEdge, true);
        nodeDone.setBool(vi, true);
        nodeDone.setBool(opp, true);

        // The chosen port's other edges are removed. An undone edge node left with one port is
        // assigned at once through collapseNodes, which may cascade.
        for(EdgeCursor ec = opp.edges(); ec.ok(); ec.next()) {
          Edge ep = ec.edge();
          if(ep != chosenEdge) {
            Node w = ep.opposite(opp);
            workGraph.removeEdge(ep);
            if(!nodeDone.getBool(w) && w.degree() == 1) {
              movedNodes.add(w);
              collapseNodes(movedNodes);
            }
          }
          if(Z) {
            break;
          }
        }
      } else {
        // An edge node finished in the first pass has only its kept edge left; its port still
        // widens range.
        opp = vi.edges().edge().opposite(vi);
        oppData = (NodeData2)nodeInfo.get(opp);
        range = Math.max(range, ((TrackPosition)oppData.getPayload()).position);
      }
      if(Z) {
        break;
      }
    }

    //third pass: move the edge segments to their assigned ports
    nc.toFirst();
    // Third pass: every port with a kept edge moves the end segment of that edge onto itself.
    for(; nc.ok(); nc.next()) {
      Node w = nc.node();
      NodeData2 nData = (NodeData2)nodeInfo.get(w);
      if(nData.nodeVertex) {
        TrackPosition tp = (TrackPosition)nData.getPayload();
        RouteTrack portTrack = tp.track;
        double portPos = tp.position;

        Edge keptEdge = null;
        for(EdgeCursor ecW = w.edges(); ecW.ok() && keptEdge == null; ecW.next()) {
          Edge weWEdge = ecW.edge();
          if(edgeKeep.getBool(weWEdge)) {
            keptEdge = weWEdge;
          }
          if(Z) {
            break;
          }
        }

        if(keptEdge != null) {
          Node vSource = keptEdge.opposite(w);
          Edge outEdge = (Edge)((NodeData2)nodeInfo.get(vSource)).getPayload();
          EdgeRouteState ers = (EdgeRouteState)edgeStates.get(outEdge);
          YCursor verCur = ers.segments();
          // isSource picks which end of the edge lies at v, and with it the first or the last
          // segment.
          boolean isSource = v == outEdge.source();

          if(isSource) {
            verCur.toFirst();
            if(Z) {
              verCur.toLast();
            }
          } else {
            verCur.toLast();
          }
          RouteTrack tmt = segmentTracks.get(verCur.current());
          RouteTrack.Span edgeSpan = tmt.findSpan(outEdge, horiz);

          // On another track, the span moves from the old track to the port track at the port
          // position, keeping its from and to. On the same track only the position changes, and
          // nothing happens if it is already there.
          if(portTrack != tmt && edgeSpan != null) {
            tmt.removeSpan(edgeSpan);
            portTrack.addSpan(outEdge, portPos, edgeSpan.from, edgeSpan.to);
            moveSegment(outEdge, isSource, portPos, portTrack);
          } else if(edgeSpan != null && portPos != edgeSpan.position) {
            portTrack.moveSpan(edgeSpan, portPos);
            moveSegment(outEdge, isSource, portPos, null);
          }
          // A single-segment edge is complete once moved. For longer edges, the neighboring
          // segment, whose end point moved with the bend, gets its span updated.
          if(verCur.size() == 1) {
            ers.setFinished(true);
          } else {
            // moveSegment rewrote path points, so the segment objects are rebuilt from the path
            // before the neighbor is looked up.
            updatePathSegments(outEdge);

            // The neighbor is the second segment at the source end, or the second-to-last one at
            // the target end.
            verCur = ers.segments();
            if(isSource) {
              verCur.toFirst();
              verCur.next();
              if(Z) {
                verCur.toLast();
                verCur.prev();
              }
            } else {
              verCur.toLast();
              verCur.prev();
            }
            LineSegment vSeg = (LineSegment)verCur.current();

            tmt = segmentTracks.get(vSeg);
            tmt.updateSpan(tmt.getSpan(outEdge), vSeg.getFirstEndPoint(),
                vSeg.getSecondEndPoint());
          }
        }
      }
      if(Z) {
        break;
      }
    }
  }

  /**
   * Maps the tracks of the old segments of the given edge to the segments
   * of its current path.
   */
  private void updatePathSegments(Edge e) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;

    EdgeRouteState ers = (EdgeRouteState)edgeStates.get(e);
    // Old and new segments are paired in order, which requires the path to keep its segment count;
    // moveSegment changes only coordinates.
    YLineSegmentCursor lsc = layoutGraph.getPath(e).lineSegments();
    YCursor yc = ers.segments();
    YList newSegments = new YList();
    for(; yc.ok(); yc.next(), lsc.next()) {
      LineSegment oldSeg = (LineSegment)yc.current();
      LineSegment newSeg = (LineSegment)lsc.current();
      RouteTrack rt = segmentTracks.get(oldSeg);
      segmentTracks.setTrack(oldSeg, null);
      segmentTracks.setTrack(newSeg, rt);
      newSegments.add(newSeg);
      if(Z) {
        return;
      }
    }
    // The edge state now lists the path's current segment objects, so later lookups through
    // segmentTracks find them.
    ers.setSegments(newSegments);
  }

  /**
   * Moves the first or last segment of the given edge to the given
   * position and assigns it to the given track, or to its old track
   * if <code>rt</code> is <code>null</code>.
   */
  private void moveSegment(Edge e, boolean source, double yPos,
      RouteTrack rt)
  {
    // yPos is the coordinate across the track: x for a vertical track, y for a horizontal one.
    EdgeRouteState ers = (EdgeRouteState)edgeStates.get(e);
    YCursor yc = ers.segments();
    if(source) {
      yc.toFirst();
      if(OrthogonalEdgeRouter.flowFlag) {
        yc.toLast();
      }
    } else {
      yc.toLast();
    }
    LineSegment oldSeg = (LineSegment)yc.current();
    RouteTrack currRT = segmentTracks.get(oldSeg);

    EdgeLayout el = layoutGraph.getLayout(e);
    YPoint end;
    YPoint next;
    // At the source end, the source point and the first bend get the new coordinate. Example: a
    // vertical segment from (10, 0) to (10, -30) with yPos 14 becomes (14, 0) to (14, -30).
    if(source) {
      if(currRT.isVertical()) {
        end = new YPoint(yPos, layoutGraph.getSourcePointAbs(e).y);
        layoutGraph.setSourcePointAbs(e, end);
        if(el.pointCount() > 0) {
          next = new YPoint(yPos, el.getPoint(0).y);
          el.setPoint(0, next.x, next.y);
        } else {
          // Without bends the segment is the whole edge, so the opposite end point moves too.
          next = new YPoint(yPos, layoutGraph.getTargetPointAbs(e).y);
          layoutGraph.setTargetPointAbs(e, next);
        }
      } else {
        end = new YPoint(layoutGraph.getSourcePointAbs(e).x, yPos);
        layoutGraph.setSourcePointAbs(e, end);
        if(el.pointCount() > 0) {
          next = new YPoint(el.getPoint(0).x, yPos);
          el.setPoint(0, next.x, next.y);
        } else {
          next = new YPoint(layoutGraph.getTargetPointAbs(e).x, yPos);
          layoutGraph.setTargetPointAbs(e, next);
        }
      }
    } else {
      if(currRT.isVertical()) {
        end = new YPoint(yPos, layoutGraph.getTargetPointAbs(e).y);
        layoutGraph.setTargetPointAbs(e, end);
        if(el.pointCount() > 0) {
          next = new YPoint(yPos, el.getPoint(el.pointCount() - 1).y);
          el.setPoint(el.pointCount() - 1, next.x, next.y);
        } else {
          next = new YPoint(yPos, layoutGraph.getSourcePointAbs(e).y);
          layoutGraph.setSourcePointAbs(e, next);
        }
      } else {
        end = new YPoint(layoutGraph.getTargetPointAbs(e).x, yPos);
        layoutGraph.setTargetPointAbs(e, end);
        if(el.pointCount() > 0) {
          next = new YPoint(el.getPoint(el.pointCount() - 1).x, yPos);
          el.setPoint(el.pointCount() - 1, next.x, next.y);
        } else {
          next = new YPoint(layoutGraph.getSourcePointAbs(e).x, yPos);
          layoutGraph.setSourcePointAbs(e, next);
        }
      }
    }
    // The new segment replaces the old one both in segmentTracks and as the end segment of the
    // edge state; rt decides whether it changes track.
    LineSegment ls = new LineSegment(end, next);
    segmentTracks.setTrack(oldSeg, null);
    segmentTracks.setTrack(ls, rt != null ? rt : currRT);
    ers.setEndSegment(source, ls);
  }

  /**
   * Returns the tracks of the given list that have the extent of the first
   * track of the given edge and lie between the same two nodes.
   */
  private YList findParallelEdges(Node v, Edge e, YList tracks)
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    YList result = new YList();
    // Uses the edge's first segment whichever end lies at v. processNode calls this only for
    // straight edges, which have one segment.
    YCursor ls = ((EdgeRouteState)edgeStates.get(e)).segments();
    ls.toFirst();
    RouteInterval node1Data = (RouteInterval)segmentTracks.get(ls.current());

    // A parallel track must have exactly the same extent. The comparison is exact, so extents that
    // differ only by rounding do not match.
    double loc0 = node1Data.getExtent();

    // trackData maps a track to the nodes at its ends, top and bottom for a vertical track and
    // left and right for a horizontal one; the first entry of each list is compared.
    NodeTracks currData = (NodeTracks)trackData.get(node1Data);
    YList el1 = node1Data.isVertical() ? currData.top : currData.left;
    YList el2 = node1Data.isVertical() ? currData.bottom : currData.right;
    // Without a node at both ends nothing can be parallel, and the list stays empty.
    if(!el1.isEmpty() && !el2.isEmpty()) {
      Node nd1 = (Node)el1.first();
      Node nd2 = (Node)el2.first();
      for(YCursor y2 = tracks.cursor(); y2.ok(); y2.next()) {
        RouteInterval node2Data = (RouteInterval)y2.current();
        if(node2Data != node1Data && node2Data.getExtent() == loc0) {
          NodeTracks otherData = (NodeTracks)trackData.get(node2Data);
          Node nd3;
          Node nd4;
          if(node1Data.isVertical()) {
            nd3 = (Node)otherData.top.first();
            nd4 = (Node)otherData.bottom.first();
            if(Z) {
              nd3 = (Node)otherData.left.first();
              nd4 = (Node)otherData.right.first();
            }
          } else {
            nd3 = (Node)otherData.left.first();
            nd4 = (Node)otherData.right.first();
          }
          // Only tracks bounded by the same two nodes are returned.
          if(nd1 == nd3 && nd2 == nd4) {
            result.add(node2Data);
          }
        }
        if(Z) {
          break;
        }
      }
      return result;
    }
    return result;
  }

  /**
   * Returns the tracks of the given list that cross the track of the
   * second segment of the given edge at node <code>v</code>.
   */
  private YList findCrossingEdges(Node v, Edge e, YList tracks)
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    YList result = new YList();
    // Requires at least two segments: the end segment at v and its neighbor. processNode calls
    // this only for paths with more than two points.
    YCursor ls = ((EdgeRouteState)edgeStates.get(e)).segments();
    RouteInterval node1Data;
    LineSegment seg2;
    if(v == e.source()) {
      ls.toFirst();
      node1Data = (RouteInterval)segmentTracks.get(ls.current());
      ls.next();
      seg2 = (LineSegment)ls.current();
    } else {
      ls.toLast();
      node1Data = (RouteInterval)segmentTracks.get(ls.current());
      ls.prev();
      seg2 = (LineSegment)ls.current();
    }
    // nd is the intersection-graph node of the neighbor segment's track. A track of this side
    // qualifies when its node is adjacent to nd.
    RouteInterval node2Data = (RouteInterval)segmentTracks.get(seg2);
    Node nd = (Node)trackNodes.get(node2Data);
    for(YCursor y2 = tracks.cursor(); y2.ok(); y2.next()) {
      RouteInterval node3Data = (RouteInterval)y2.current();
      if(node3Data != node1Data) {
        Node nd2 = (Node)trackNodes.get(node3Data);
        for(NodeCursor nc = nd2.neighbors(); nc.ok(); nc.next()) {
          Node nd3 = nc.node();
          if(nd3 == nd) {
            result.add(node3Data);
          }
          if(Z) {
            break;
          }
        }
      }
      if(Z) {
        return result;
      }
    }
    return result;
  }

  /**
   * Each track first gets its ports from its own spans, and then takes the overlapping spans of
   * crossing tracks as constraints.
   */
  private void assignTrackPositions(YList tracks, boolean horiz)
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    if(tracks.isEmpty()) {
      return;
    }
    for(YCursor yc = tracks.cursor(); yc.ok(); yc.next()) {
      RouteTrack rt = (RouteTrack)yc.current();
      placeSegments(rt, horiz);
      addNeighborConstraints(rt);
      if(Z) {
        break;
      }
    }
  }

  /**
   * Adds the spans of the crossing tracks that overlap the given track
   * as constraints to it.
   */
  private void addNeighborConstraints(RouteTrack tk) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // Constraints from an earlier side are dropped before the current crossing spans are added.
    tk.resetConstraints();
    NodeCursor nc = ((Node)trackNodes.get(tk)).neighbors();
    for(; nc.ok(); nc.next()) {
      RouteTrack at = (RouteTrack)trackOf.get(nc.node());
      if(at != null) {
        YCursor yc = at.spans();
        if(yc != null) {
          for(; yc.ok(); yc.next()) {
            RouteTrack.Span s = (RouteTrack.Span)yc.current();
            // A span counts when it overlaps the open range of the track. With the track at [10,
            // 20], a span from 5 to 10 only touches it and is skipped; one from 5 to 12 is added.
            if(!(s.to <= tk.getLower()) && !(s.from >= tk.getUpper())) {
              tk.addConstraint(s);
            }
            if(Z) {
              break;
            }
          }
        }
      }
      if(Z) {
        break;
      }
    }
  }

  /**
   * Creates the ports of the given track: one for each group of spans at
   * the same position that is not blocked, and, if spacers are enabled,
   * additional ports in the free space before and after them.
   */
  private void placeSegments(RouteTrack vt, boolean horiz)
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // The node list on the end chosen by horiz names the node at that end; a track without such a
    // node gets no ports.
    NodeTracks currData = (NodeTracks)trackData.get(vt);
    YList tracks;
    if(vt.isVertical()) {
      tracks = (horiz) ? currData.top : currData.bottom;
      if(Z) {
        tracks = (horiz) ? currData.left : currData.right;
      }
    } else {
      tracks = (horiz) ? currData.left : currData.right;
    }
    if(tracks.isEmpty()) {
      return;
    }

    // vn is the node whose edge ends are checked for a fixed or done state below.
    Node vn = (Node)tracks.first();
    YCursor yc = vt.spans();
    // The grouping below expects spans in increasing position order. The port positions are
    // rebuilt from scratch.
    if(yc != null && yc.size() > 0) {
      vt.clearPositions();
      vt.setOccupied(true);
      // The first span's position bounds the free space before the spans.
      double firstPos = ((RouteTrack.Span)yc.current()).position;
      if(addSpacers) {
        // With a fixed gap, the spacers are the grid positions from the lower bound to just below
        // the first span.
        if(useFixedGap) {
          YList positions = computeTrackPositions(vt.getLower(), firstPos - 1.0, vt.isVertical());
          if(positions != null) {
            for(YCursor yc2 = positions.cursor(); yc2.ok(); yc2.next()) {
              vt.addPort(((Double)yc2.current()).doubleValue(), vt.getExtent(), horiz);
              if(Z) {
                return;
              }
            }
          }
        } else {
          // fp lies one minDistance below the track. hf starts below fp and becomes max(fp, jx)
          // for each lower neighbor that has a position, so it ends with the value of the last
          // such neighbor.
          double fp = vt.getLower() - minDistance;
          double hf = fp - 1.0;
          for(YCursor yc2 = vt.lowerNeighbors.cursor(); yc2.ok(); yc2.next()) {
            double jx = ((RouteTrack)yc2.current()).getMaxPosition();
            if(!Double.isNaN(jx)) {
              hf = Math.max(fp, jx);
            }
            if(Z) {
              break;
            }
          }
          // If a neighbor reaches past fp, spacers start 2 * minDistance beyond it; otherwise they
          // start minDistance inside the track.
          double otherB = hf > fp ? hf + 2.0 * minDistance
              : vt.getLower() + minDistance;
          // Spacers step downwards from the first span, 2 * minDistance apart. Example:
          // minDistance 5, lower 0 and no neighbor put the start at 5. A first span at 32 then
          // gives floor(27 / 10) = 2 ports, at 22 and 12.
          int fitCount = (int)Math.floor((firstPos - otherB) / (2.0 * minDistance));
          if(fitCount > 0) {
            for(int fill = 1; fill <= fitCount; ++fill) {
              vt.addPort(firstPos - fill * 2 * minDistance, vt.getExtent(), horiz);
              if(Z) {
                return;
              }
            }
          }
        }
      }

      //one port for each position of the spans unless it is blocked
      RouteTrack.Span cur = null;
      // Spans at the same position form a group. Starting lastPos below the first position makes
      // the first span open a group.
      double lastPos = firstPos - 1.0;
      double low = 0.0;
      double high = 0.0;
      boolean used = false;
      boolean first = true;
      for(; yc.ok(); yc.next()) {
        cur = (RouteTrack.Span)yc.current();
        // A higher position closes the previous group, which gets a fixed port of width high - low
        // unless one of its spans marked it used.
        if(cur.position > lastPos) {
          if(!first && !used) {
            vt.addPort(lastPos, high - low, horiz).fixed = true;
          }
          lastPos = cur.position;
          low = vt.getLowerPosition();
          high = vt.getUpperPosition();
          used = false;
          first = false;
        }
        // Once a group is used, its remaining spans are ignored.
        if(!used) {
          // With horiz the node end is the lower position, otherwise the upper one. A span
          // reaching that end marks the group used only when its edge end at vn is fixed or done,
          // or when the span covers the whole track and its edge is finished. A span not reaching
          // it always marks the group used.
          if(horiz) {
            if(cur.from == vt.getLowerPosition()) {
              EdgeRouteState ers = (EdgeRouteState)edgeStates.get(cur.edge);
              boolean atSource = cur.edge.source() == vn;
              used = (ers.isPortFixed(atSource) || ers.isEndDone(atSource))
                  | (cur.to == vt.getUpperPosition() && ers.isFinished());
            } else {
              // The clearance is fixedGap with a fixed gap and 2 * minDistance otherwise.
              high = Math.min(high, cur.from - (useFixedGap ? fixedGap : 2.0 * minDistance));
              used = true;
            }
          } else if(cur.to == vt.getUpperPosition()) {
            EdgeRouteState ers = (EdgeRouteState)edgeStates.get(cur.edge);
            boolean atSource = cur.edge.source() == vn;
            used = (ers.isPortFixed(atSource) || ers.isEndDone(atSource))
                | (cur.from == vt.getLowerPosition() && ers.isFinished());
          } else {
            low = Math.max(low, cur.to + (useFixedGap ? fixedGap : 2.0 * minDistance));
            used = true;
          }
        }
        if(Z) {
          break;
        }
      }
      // After the loop, the last group is closed the same way.
      if(!used) {
        vt.addPort(lastPos, high - low, horiz).fixed = true;
      }

      // Spacers after the spans mirror those before them, using the upper neighbors and the last
      // span position.
      if(addSpacers) {
        if(useFixedGap) {
          YList positions = computeTrackPositions(cur.position + 1.0, vt.getUpper(), vt.isVertical());
          if(positions == null) {
            return;
          }
          for(YCursor yc2 = positions.cursor(); yc2.ok(); yc2.next()) {
            vt.addPort(((Double)yc2.current()).doubleValue(), vt.getExtent(), horiz);
            if(Z) {
              break;
            }
          }
          return;
        }
        double fp = vt.getUpper() + minDistance;
        double hf = fp + 1.0;
        for(YCursor yc3 = vt.upperNeighbors.cursor(); yc3.ok(); yc3.next()) {
          double jx = ((RouteTrack)yc3.current()).getMinPosition();
          if(!Double.isNaN(jx)) {
            hf = Math.min(fp, jx);
          }
          if(Z) {
            break;
          }
        }
        // Example: upper 100, minDistance 5 and no neighbor give a limit of 95. A last span at 72
        // then gives floor(23 / 10) = 2 ports, at 82 and 92.
        double jx = hf < fp ? hf - 2.0 * minDistance
            : vt.getUpper() - minDistance;
        int fitCount = (int)Math.floor((jx - cur.position) / (2.0 * minDistance));
        if(fitCount > 0) {
          for(int fill = 1; fill <= fitCount; ++fill) {
            vt.addPort(cur.position + fill * 2 * minDistance, vt.getExtent(), horiz);
            if(Z) {
              break;
            }
          }
        }
      }
      return;
    }

    //no spans on this track
    if(addSpacers) {
      // A track without spans gets spacer ports only; with a fixed gap, they are all the grid
      // positions of its range.
      if(useFixedGap) {
        YList positions = trackPositions(vt);
        if(positions == null) {
          return;
        }
        for(YCursor yc2 = positions.cursor(); yc2.ok(); yc2.next()) {
          vt.addPort(((Double)yc2.current()).doubleValue(), vt.getExtent(), horiz);
          if(Z) {
            break;
          }
        }
        return;
      }
      double fp = vt.getLower() - minDistance;
      double hf = fp - 1.0;
      for(YCursor yc2 = vt.lowerNeighbors.cursor(); yc2.ok(); yc2.next()) {
        double jx = ((RouteTrack)yc2.current()).getMaxPosition();
        if(!Double.isNaN(jx)) {
          hf = Math.max(fp, jx);
        }
        if(Z) {
          break;
        }
      }
      // The free range is bounded below like the space before spans, and above like the space
      // after them.
      double otherB = hf > fp ? hf + 2.0 * minDistance
          : vt.getLower() + minDistance;
      fp = vt.getUpper() + minDistance;
      hf = fp + 1.0;
      for(YCursor yc3 = vt.upperNeighbors.cursor(); yc3.ok(); yc3.next()) {
        double jx = ((RouteTrack)yc3.current()).getMinPosition();
        if(!Double.isNaN(jx)) {
          hf = Math.min(fp, jx);
        }
        if(Z) {
          break;
        }
      }
      double jx = hf < fp ? hf - 2.0 * minDistance
          : vt.getUpper() - minDistance;

      // Ports start at the lower bound and step upwards. Lower 0, upper 50, minDistance 5 and no
      // neighbors give bounds 5 and 45, and floor(40 / 10) = 4 ports, at 5, 15, 25 and 35.
      int fitCount = (int)Math.floor((jx - otherB) / (2.0 * minDistance));
      if(fitCount > 0) {
        for(int fill = 0; fill < fitCount; ++fill) {
          vt.addPort(otherB + fill * 2 * minDistance, vt.getExtent(), horiz);
          if(Z) {
            break;
          }
        }
      }
    }
  }

  /**
   * Returns the grid positions in [lower, upper) or <code>null</code>
   * if there is none.
   */
  private YList computeTrackPositions(double lower,
      double upper, boolean vertical)
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    YList positions = null;
    // Vertical tracks are placed by x, so the grid origin's x applies to them and its y to
    // horizontal tracks.
    double offset = vertical ? gridOrigin.x : gridOrigin.y;
    // Rounds down to a grid line, then steps up once if that line lies below lower. With origin 0
    // and step 10, lower 13 first gives 10, then 20.
    double position = (int)Math.floor((lower - offset) / gridStep) * gridStep + offset;
    if(position < lower) {
      position += (double)gridStep;
    }
    // The last position is the greatest grid line strictly below upper: upper 40 first gives 40,
    // then 30. So the range from 13 to 40 yields 20 and 30.
    double endPos = (int)Math.floor((upper - offset) / gridStep) * gridStep + offset;
    if(endPos >= upper) {
      endPos -= (double)gridStep;
    }
    if(position >= lower && endPos < upper) {
      positions = new YList();
      for(double pos = position; pos <= endPos; pos += (double)gridStep) {
        if(Z) {
          return positions;
        }
        positions.add(new Double(pos));
      }
    }
    return positions;
  }

  /**
   * The whole range of the track is used.
   */
  private YList trackPositions(RouteInterval ri)
  {
    return computeTrackPositions(ri.getLower(), ri.getUpper(), ri.isVertical());
  }

  /**
   * Connects the given edge node with the ports of the given track that
   * lie at the bend or are wide enough.
   */
  private void createEdgesAt(Node v, RouteTrack vt,
      double dist, boolean horiz, double bend)
  {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // A track with no port list for this side gives no connections.
    YList portList = vt.getPorts(horiz);
    if(portList == null) {
      return;
    }

    for(YCursor yc = portList.cursor(); yc.ok(); yc.next()) {
      RouteTrack.Port pt = (RouteTrack.Port)yc.current();
      // A port at exactly the bend coordinate is always accepted; other ports need a width of at
      // least dist. Both nodes must belong to the current work graph, which excludes port nodes
      // that no longer do.
      if(pt.position == bend
          && v.getGraph() == workGraph
          && pt.node.getGraph() == workGraph) {
        workGraph.createEdge(v, pt.node);
      } else if(pt.width >= dist) {
        double pos = horiz ? vt.getLowerPosition() + dist : vt.getUpperPosition() - dist;
        NodeData2 v2Data = (NodeData2)nodeInfo.get(v);
        if(v.getGraph() == workGraph
            && pt.node.getGraph() == workGraph) {
          workGraph.createEdge(v, pt.node);
        }
      }
      if(Z) {
        break;
      }
    }
  }


  /**
   * Connects the given edge node with the ports of the given track that
   * are wide enough and not blocked for the edge.
   */
  private void createEdgesAtTrack(Node v, RouteTrack vt,
      double dist, boolean horiz) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    YList portList = vt.getPorts(horiz);
    if(portList == null) {
      return;
    }

    for(YCursor yc = portList.cursor(); yc.ok(); yc.next()) {
      RouteTrack.Port pt = (RouteTrack.Port)yc.current();
      // Ports on another track also need enough width, and that track must not be blocked for this
      // edge between the port position and the point dist away from the node end.
      if(pt.width >= dist) {
        double pos = horiz ? vt.getLowerPosition() + dist : vt.getUpperPosition() - dist;
        NodeData2 v2Data = (NodeData2)nodeInfo.get(v);
        if(!vt.isBlocked(pt.position, pos, (Edge)v2Data.getPayload())
            && v.getGraph() == workGraph
            && pt.node.getGraph() == workGraph) {
          workGraph.createEdge(v, pt.node);
        }
      }
      if(Z) {
        break;
      }
    }
  }

  private void addDemand(YList slots, double pos) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    boolean found = false;
    // Slots stay sorted by position. The demand joins an equal slot; otherwise a new slot with
    // capacity 0 is inserted before the first larger one, or appended at the end. Example: slots
    // 10 and 30 plus 20 give 10, 20, 30.
    for(ListCell le = slots.firstCell(); !found && le != null; ) {
      TrackSlot ts = (TrackSlot)le.getInfo();
      double tsp = ts.position;
      if(tsp < pos) {
        le = slots.succCell(le);
        if(Z) {
          break;
        }
        continue;
      }
      if(tsp == pos) {
        ++ts.demand;
        found = true;
        break;
      }
      // new slot before le
      le = slots.insertBefore(new TrackSlot(pos, 0, 1), le);
      found = true;
      break;
    }
    if(!found) {
      slots.add(new TrackSlot(pos, 0, 1));
    }
  }

  private void addCapacityBelow(YList slots, double targetPosition) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    boolean done = false;
    for(ListCell le = slots.firstCell(); le != null && !done; ) {
      TrackSlot ts = (TrackSlot)le.getInfo();
      // Relies on the ascending order and stops at the first slot above the target.
      if(ts.position <= targetPosition) {
        ts.capacity++;
        le = slots.succCell(le);
        if(Z) {
          break;
        }
        continue;
      }
      done = true;
      if(Z) {
        break;
      }
    }
  }

  private void removeCapacityAt(YList slots, double position) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    boolean done = false;
    for(ListCell le = slots.firstCell(); le != null && !done; ) {
      TrackSlot ts = (TrackSlot)le.getInfo();
      double pos = ts.position;
      if(pos < position) {
        ts.capacity--;
        le = slots.succCell(le);
        if(Z) {
          break;
        }
        continue;
      }
      if(pos == position) {
        ts.capacity--;
        ts.demand--;
        done = true;
        if(Z) {
          break;
        }
        continue;
      }
      done = true;
      if(Z) {
        break;
      }
    }
  }

  private void releaseUnused(YList slots, double sourcePos,
      double targetPos) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    boolean done = false;

    for(YCursor c = slots.cursor(); c.ok() && !done; c.next()) {
      TrackSlot ts = (TrackSlot)c.current();
      // The assigned port no longer serves the slots up to its width, and the assigned node's slot
      // loses one demand.
      if(ts.position <= sourcePos) {
        ts.capacity--;
      }
      if(ts.position == targetPos) {
        ts.demand--;
      }
      // A slot without demand is removed, whatever its capacity.
      if(ts.demand == 0) {
        slots.removeAt(c);
      }
      // The scan ends after the first slot above sourcePos; higher slots never counted that port.
      done = ts.position > sourcePos;
      if(Z) {
        break;
      }
    }
  }

  /**
   * Checks from the last slot backwards whether the demands can still be
   * met after an assignment from <code>sourcePos</code> to
   * <code>targetPos</code>.
   */
  private boolean canPlace(YList slots, double sourcePos,
      double targetPos) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    boolean result = true;
    // A port counted at slot p can serve every weight up to its width, so all demand at or above p
    // competes for the capacity at p. Walking from the highest slot down, sequence sums that
    // demand, and the check fails when the sum exceeds the capacity of a slot with demand.
    // Example: slot 20 with capacity 1 and demand 2 fails at once.
    int sequence = 0;
    YCursor c = slots.cursor();
    c.toLast();
    while(c.ok()) {
      if(Z) {
        return result;
      }
      if(!result) {
        break;
      }
      TrackSlot ts = (TrackSlot)c.current();
      int remainingCapacity = ts.capacity;
      int remainingDemand = ts.demand;
      // The tentative assignment is simulated without changing the slots: one capacity less up to
      // sourcePos, and one demand less at targetPos.
      if(ts.position <= sourcePos) {
        --remainingCapacity;
      }
      if(ts.position == targetPos) {
        --remainingDemand;
      }
      sequence += remainingDemand;
      if(remainingDemand > 0
          && remainingCapacity < sequence) {
        result = false;
      }
      // A slot's own demand must also fit within its capacity.
      if(remainingCapacity < remainingDemand) {
        result = false;
      }
      c.prev();
    }
    return result;
  }

  /**
   * Assigns edge nodes that have only one port node left and repeats this
   * for the nodes that are left with a single choice afterwards.
   */
  private void collapseNodes(NodeList nodes) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    // Each listed node is an edge node with one port left. Newly created single-choice nodes are
    // appended and reached by the same cursor, so the cascade runs until none is left.
    for(NodeCursor nc = nodes.nodes(); nc.ok(); ) {
      Node vi = nc.node();
      NodeData2 vd = (NodeData2)nodeInfo.get(vi);
      Edge chainEdge = vi.edges().edge();
      Node vi2 = chainEdge.opposite(vi);
      NodeData2 vd2 = (NodeData2)nodeInfo.get(vi2);
      // Same bookkeeping as in the first pass of processNodeChain.
      releaseUnused(chain, vd2.getWeight(), vd.getWeight());
      edgeKeep.setBool(chainEdge, true);
      nodeDone.setBool(vi, true);
      nodeDone.setBool(vi2, true);

      nodes.removeAt(nc);
      for(EdgeCursor ec = vi2.edges(); ec.ok(); ec.next()) {
        Edge ep = ec.edge();
        if(!edgeKeep.getBool(ep)) {
          Node w = ep.opposite(vi2);
          workGraph.removeEdge(ep);

          if(!nodeDone.getBool(w)
              && w.degree() == 1) {
            nodes.add(w);
          }
        }
        if(Z) {
          break;
        }
      }
      nc.next();
      if(Z) {
        return;
      }
    }
  }

  EdgeSides newEdgeSets(Node v, DataProvider selectedEdges)
  {
    return new EdgeSides(v, selectedEdges);
  }

  NodeData2 newNodeData()
  {
    return new NodeData2();
  }

  TrackPosition newTrackPosition(RouteTrack track, double position)
  {
    return new TrackPosition(track, position);
  }

  ChainBuilder newChainBuilder()
  {
    return new ChainBuilder();
  }

  TrackSlot newTrackSlot(double position, int capacity, int demand)
  {
    return new TrackSlot(position, capacity, demand);
  }

  private void debugSightLines() {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    System.out.println("sightV");
    for(YCursor yc = horizontalTracks.cursor(); yc.ok(); yc.next()) {
      RouteTrack rt = (RouteTrack)yc.current();
      rt.printSightLine();
      if(Z) {
        break;
      }
    }
    System.out.println("sightH");
    for(YCursor yc2 = verticalTracks.cursor();
        yc2.ok(); yc2.next()) {
      RouteTrack rt = (RouteTrack)yc2.current();
      rt.printSightLine();
      if(Z) {
        break;
      }
    }
  }

  private void printGraph(Graph g, String s) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    System.out.print(s);
    System.out.println("" + g.N() +
        " nodes, " + g.E() + " edges");
    for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      System.out.println("  node:" + nc.node());
      if(Z) {
        break;
      }
    }

    for(EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      System.out.println("  edge:" + ec.edge());
      if(Z) {
        break;
      }
    }
  }

  private void printGraphWithKeep(Graph g, String s, boolean filter) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    System.out.print(s);
    System.out.println("" + g.N() +
        " nodes, " + g.E() + " edges");
    for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      System.out.println("  node:" + nc.node());
      if(Z) {
        break;
      }
    }
    for(EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      System.out.println("  edge:" + ec.edge()
          + " ; keep = " + edgeKeep.getBool(ec.edge()));
      if(Z) {
        break;
      }
    }
  }

  private void printCapacityAndDemand(YList slots) {
    boolean Z = OrthogonalEdgeRouter.flowFlag;
    System.out.println("____DEBUG_printCapacityAndDemand()");
    for(YCursor yc = slots.cursor(); yc.ok(); yc.next()) {
      TrackSlot s = (TrackSlot)yc.current();
      System.out.println("  " + s.position + "; " +
          s.capacity + " // " + s.demand);
      if(Z) {
        break;
      }
    }
  }

  /**
   * One entry of the slot lists built by processNodeChain and ChainBuilder.
   */
  static class TrackSlot {
    TrackSlot(double position, int capacity, int demand) {
      this.position = position;
      this.capacity = capacity;
      this.demand = demand;
    }
    /**
     * A weight value, not a coordinate: edge node weights give demand, port widths give capacity.
     */
    double position;
    /**
     * Number of free ports at least as wide as position.
     */
    int capacity;
    /**
     * Number of unassigned edge nodes whose weight equals position.
     */
    int demand;
  }

  /**
   * The edges at the four sides of a node and the order in which the
   * sides are processed.
   */
  class EdgeSides {
    /**
     * Indexed by side: 0 top, 1 bottom, 2 left, 3 right, as returned by sideOf.
     */
    private EdgeList sideEdges[];
    /**
     * Side indices in processing order, filled by computeOrder.
     */
    private int sideOrder[];
    /**
     * Position in sideOrder; advance moves it forward and reset returns it to 0.
     */
    private int index;
    private Node node;
    private LayoutGraph graph;

    public EdgeSides(Node v, DataProvider selectedEdges) {
      boolean Z = OrthogonalEdgeRouter.flowFlag;
      sideEdges = new EdgeList[4];
      sideOrder = new int[4];
      index = 0;
      for(int i = 0; i < 4; ++i) {
        sideEdges[i] = new EdgeList();
        if(Z) {
          break;
        }
      }
      node = v;
      graph = (LayoutGraph)node.getGraph();

      // With a selection, only edges not yet done are classified, and sides without a selected
      // edge are emptied. Without one, every incident edge is classified.
      if(selectedEdges != null) {
        classifySelected(selectedEdges);
        if(Z) {
          classifyAll();
        }
      } else {
        classifyAll();
      }
      // The order depends on the list sizes, so it is computed after classification.
      computeOrder();
    }

    /**
     * Sorts the edges that are not done by side and keeps only the sides
     * with at least one selected edge.
     */
    private void classifySelected(DataProvider selectedEdges) {
      boolean Z = OrthogonalEdgeRouter.flowFlag;
      boolean[] sides = new boolean[4];

      for(EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if(!edgeDone.getBool(edge)) {
          boolean isSource = node == edge.source();
          YList ilist = graph.getPathList(edge);
          int size = ilist.size();
          YPoint p;
          YPoint first;
          // The end point at this node and the next path point define the end segment. A self loop
          // is classified by its source end only.
          if(isSource) {
            p = (YPoint)ilist.elementAt(0);
            first = (YPoint)ilist.elementAt(1);
            if(Z) {
              p = (YPoint)ilist.elementAt(size - 1);
              first = (YPoint)ilist.elementAt(size - 2);
            }
          } else {
            p = (YPoint)ilist.elementAt(size - 1);
            first = (YPoint)ilist.elementAt(size - 2);
          }

          // Edges whose end segment is diagonal are assigned to no side.
          int side = sideOf(p, first);
          if(side != -9) {
            sideEdges[side].add(edge);
            if(selectedEdges.getBool(edge)) {
              sides[side] = true;
            }
          }
        }
        if(Z) {
          break;
        }
      }
      // Unselected edges on a side with a selected edge stay and are distributed together with it.
      for(int i = 0; i < 4; ++i) {
        if(!sides[i]) {
          sideEdges[i].clear();
        }
        if(Z) {
          break;
        }
      }
    }

    /**
     * Unlike classifySelected, this also counts edges already marked done.
     */
    private void classifyAll() {
      boolean Z = OrthogonalEdgeRouter.flowFlag;
      EdgeCursor ec = node.edges();
      while(ec.ok()) {
        Edge edge = ec.edge();
        int side;
        YList ilist = graph.getPathList(edge);
        int size = ilist.size();
        boolean isSource = node == edge.source();
        YPoint p;
        YPoint first;
        if(isSource) {
          p = (YPoint)ilist.elementAt(0);
          first = (YPoint)ilist.elementAt(1);
          if(Z) {
            p = (YPoint)ilist.elementAt(size - 1);
            first = (YPoint)ilist.elementAt(size - 2);
          }
        } else {
          p = (YPoint)ilist.elementAt(size - 1);
          first = (YPoint)ilist.elementAt(size - 2);
        }
        side = sideOf(p, first);
        if(side != -9) {
          sideEdges[side].add(edge);
        }
        ec.next();
        if(Z) {
          break;
        }
      }
    }


    /**
     * Same test as the outer sideOf, with the tolerance written out.
     */
    private int sideOf(YPoint p, YPoint q) {
      if(Math.abs(p.x - q.x) < 0.01) {
        // vertical segment
        double middleY = graph.getY(node) +
            graph.getHeight(node) / 2.0;
        return (q.y <= middleY) ? 0 : 1;
      }
      if(Math.abs(p.y - q.y) < 0.01) {
        // horizontal segment
        double middleX = graph.getX(node) +
            graph.getWidth(node) / 2.0;
        return (q.x <= middleX) ? 2 : 3;
      }
      return -9;
    }

    /**
     * Orders the sides: the one with the most edges first, the one with
     * the fewest last, the other two by their number of edges.
     */
    private void computeOrder() {
      boolean Z = OrthogonalEdgeRouter.flowFlag;
      // The largest side is the first one with the maximum count, and the smallest is the last one
      // with the minimum, so the two always differ: with four equal counts they are 0 and 3.
      int maxi = Integer.MIN_VALUE;
      int maxSide = -1;
      int mini = Integer.MAX_VALUE;
      int minSide = -1;
      for(int i = 0; i < 4; ++i) {
        if(sideEdges[i].size() > maxi) {
          maxSide = i;
          maxi = sideEdges[i].size();
        }
        if(sideEdges[i].size() <= mini) {
          minSide = i;
          mini = sideEdges[i].size();
        }
        if(Z) {
          break;
        }
      }
      sideOrder[0] = maxSide;
      sideOrder[3] = minSide;
      int[] remainingSides = new int[2];
      remainingSides[0] = 0;
      remainingSides[1] = 0;
      // Of the two other sides, remainingSides[0] gets the higher index. The one with the larger
      // count goes first, and on a tie the lower index does. Example: counts 3, 1, 3, 0 give the
      // order 0, 2, 1, 3.
      for(int i = 0; i < 4; ++i) {
        if(i != minSide && i != maxSide) {
          remainingSides[1] = remainingSides[0];
          remainingSides[0] = i;
        }
        if(Z) {
          break;
        }
      }
      int len0 = sideEdges[remainingSides[0]].size();
      int len1 = sideEdges[remainingSides[1]].size();
      if(len0 > len1) {
        sideOrder[1] = remainingSides[0];
        sideOrder[2] = remainingSides[1];
      } else {
        sideOrder[1] = remainingSides[1];
        sideOrder[2] = remainingSides[0];
      }
    }

    public void reset() {
      index = 0;
    }

    /**
     * Returns false once all four sides have been passed. currentEdges must not be called after
     * that, because index 4 lies outside sideOrder.
     */
    public boolean advance() {
      ++index;
      return index >= 0 && index < 4;
    }

    public EdgeList currentEdges() {
      return sideEdges[sideOrder[index]];
    }

    public int currentSide() {
      return sideOrder[index];
    }

    /**
     * Takes a side flag, not an index; other values give null.
     */
    public EdgeList edgesOnSide(byte side) {
      EdgeList result = null;
      switch(side) {
      case SIDE_TOP:
        result = sideEdges[0];
        break;
      case SIDE_BOTTOM:
        result = sideEdges[1];
        break;
      case SIDE_RIGHT:
        result = sideEdges[3];
        break;
      case SIDE_LEFT:
        result = sideEdges[2];
        break;
      default:
        break;
      }
      return result;
    }

    public String toString() {
      boolean Z = OrthogonalEdgeRouter.flowFlag;
      StringBuffer sb = new StringBuffer();
      sb.append("[n: ").append(node);
      sb.append("; sequence = (");
      for(int i = 0; i < 3; ++i) {
        sb.append(sideOrder[i]).append(", ");
        if(Z) {
          break;
        }
      }
      sb.append(sideOrder[3]).append(")");
      sb.append("; currIndex = ").append(index).append("]");
      return sb.toString();
    }
  }

  /**
   * Collects the track slots along the target chain of a work graph node
   * to check whether an assignment leaves enough room for the rest.
   */
  class ChainBuilder {
    /**
     * Slot list private to one check, separate from the shared chain.
     */
    private YList tracks = new YList();

    public ChainBuilder() {}

    /**
     * Adds the demand of all nodes on the target chain of the given edge
     * node that are not done yet.
     */
    public void addDemands(Node startVertex) {
      boolean Z = OrthogonalEdgeRouter.flowFlag;
      NodeData2 currData = (NodeData2)nodeInfo.get(startVertex);
      // Port nodes have no demand. For an edge node the walk starts at its successor, so the
      // node's own demand is not added.
      if(currData.nodeVertex) {
        return;
      }
      boolean end = false;
      while(!end) {
        Node v = (Node)currData.getTarget();
        if(v != null) {
          currData = (NodeData2)nodeInfo.get(v);
          // Done nodes are skipped, but the walk continues past them.
          if(nodeDone.getBool(v)) {
            continue;
          }
          addDemand(tracks, currData.weight);
          continue;
        }
        end = true;
        if(Z) {
          break;
        }
      }
    }

    /**
     * Adds the capacity of all nodes on the target chain of the given port
     * node that are not done yet and checks if the demand can be met.
     */
    public boolean checkCapacity(Node n) {
      boolean Z = OrthogonalEdgeRouter.flowFlag;
      NodeData2 currData = (NodeData2)nodeInfo.get(n);
      // Only port nodes supply capacity; the walk adds the ports that follow n, not n itself.
      if(!currData.nodeVertex) {
        return false;
      }
      boolean end = false;
      while(!end) {
        Node v = (Node)currData.getTarget();
        if(v != null) {
          currData = (NodeData2)nodeInfo.get(v);
          if(nodeDone.getBool(v)) {
            continue;
          }
          addCapacityBelow(tracks, currData.weight);
          continue;
        }
        end = true;
        if(Z) {
          break;
        }
      }
      return isFeasible();
    }

    /**
     * Same test as canPlace, without a tentative assignment.
     */
    private boolean isFeasible() {
      boolean Z = OrthogonalEdgeRouter.flowFlag;
      boolean result = true;
      int load = 0;
      YCursor yc = tracks.cursor();
      yc.toLast();
      while(yc.ok()) {
        if(Z) {
          return result;
        }
        if(!result) {
          break;
        }
        TrackSlot slot = (TrackSlot)yc.current();
        load += slot.demand;

        if(slot.demand > 0
            && slot.capacity < load) {
          result = false;
        }
        if(slot.capacity < slot.demand) {
          result = false;
        }
        yc.prev();
      }
      return result;
    }
  }

  /**
   * Data of a work graph node: either a port node of a track or an edge
   * node of the original graph.
   */
  static class NodeData2 {
    /**
     * True for a port node, whose payload is a TrackPosition; false for an edge node, whose
     * payload is the original Edge.
     */
    public boolean nodeVertex;
    private Object payload;
    private int pending;
    private int rank;
    /**
     * The next node of the same chain, with ports and edge nodes chained separately; null at the
     * end of a chain.
     */
    private Object target;
    private EdgeList edges;
    /**
     * The port width for a port node, or the length needed from the node end for an edge node.
     */
    private double weight;

    public void setPayload(Object payload) {
      this.payload = payload;
    }

    public Object getPayload() {
      return payload;
    }

    public void setPending(int pending) {
      this.pending = pending;
    }

    public int getPending() {
      return pending;
    }

    public void decrementPending() {
      pending--;
    }

    public void setRank(int rank) {
      this.rank = rank;
    }

    public int getRank() {
      return rank;
    }

    public void setTarget(Object target) {
      this.target = target;
    }

    public Object getTarget() {
      return target;
    }

    public void addEdge(Edge edge) {
      if(edges == null) {
        edges = new EdgeList();
      }
      edges.add(edge);
    }

    public EdgeCursor edges() {
      if(edges != null) {
        return edges.edges();
      }
      return null;
    }

    public void setWeight(double weight) {
      this.weight = weight;
    }

    public double getWeight() {
      return weight;
    }

    public void printEdges() {
      boolean Z = OrthogonalEdgeRouter.flowFlag;
      if(edges == null) {
        System.out.println("  no real edges here");
        return;
      }

      for(EdgeCursor dec = edges.edges(); dec.ok(); dec.next()) {
        System.out.println("  dec.edge() = " + dec.edge());
        if(Z) {
          break;
        }
      }
    }
  }


  /**
   * Payload of a port node: its track and its position across the track, which moveSegment uses as
   * the new coordinate.
   */
  static class TrackPosition {
    public final RouteTrack track;
    public final double position;

    TrackPosition(RouteTrack track, double position) {
      this.track = track;
      this.position = position;
    }
  }
}
