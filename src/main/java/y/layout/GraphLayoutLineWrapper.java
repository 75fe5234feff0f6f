package y.layout;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.Geom;
import y.geom.YPoint;

public class GraphLayoutLineWrapper extends AbstractLayoutStage {

  private double spacing = 10.0;
  private boolean mirroringEnabled = true;
  private boolean fixedWidthLineBreaks = false;
  private double targetRatio = 1.0;
  private double fixedWidth = 500;
  private boolean columnMode = false;
  double edgeSpacing=5;

  /**
   * Convenience method for getting the spacing to use for drawing edges
   * around obstructing nodes.
   * The spacing is in the node layout coordinate.
   * @return The preferred spacing to use for drawing edges around nodes
   */
  public double getEdgeSpacing() {
    return edgeSpacing;
  }

  /**
   * Convenience method for setting the spacing to use for drawing edges
   * around obstructing nodes.
   * The spacing is in the node layout coordinate.
   * @param edgeSpacing New preferred spacing to use for drawing edges around nodes
   */
  public void setEdgeSpacing(double edgeSpacing) {
    this.edgeSpacing = edgeSpacing;
  }

  public boolean isColumnMode() {
    return columnMode;
  }

  /**
   * Enables mode arranging nodes in vertical columns. 
   * @param columnMode whether to perform layout in column mode
   */
  public void setColumnMode(boolean columnMode) {
    this.columnMode = columnMode;
  }

  /**
   * Returns the spacing between lanes;
   * @return the spacing between lanes;
   * 
   * @see GraphLayoutLineWrapper#setSpacing(double)
   */
  public double getSpacing() {
    return spacing;
  }

  /**
   * Sets the spacing between lanes.
   * @param spacing the spacing between lanes
   * 
   * @see GraphLayoutLineWrapper#setFixedWidthLineBreaks(boolean)
   */
  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /**
   * Returns whether mirroring is enabled
   * 
   * @return whether mirroring is enabled
   * 
   * @see GraphLayoutLineWrapper#setMirroringEnabled(boolean)
   */
  public boolean isMirroringEnabled() {
    return mirroringEnabled;
  }

  public boolean isFixedWidthLineBreaks() {
    return fixedWidthLineBreaks;
  }

  /**
   * Enables line wrapping using a fixed line width instead of using a target aspect ratio
   *  
   * @param fixedWidthLineBreaks whether to use fixed width for line wrapping
   * 
   * @see GraphLayoutLineWrapper#setFixedWidth(double)
   */
  public void setFixedWidthLineBreaks(boolean fixedWidthLineBreaks) {
    this.fixedWidthLineBreaks = fixedWidthLineBreaks;
  }

  public double getTargetRatio() {
    return targetRatio;
  }

  /**
   * Sets the target aspect ratio to use when setting {@link #setFixedWidthLineBreaks(boolean) fixedWidthLineBreaks} to false
   * @param targetRatio the target asepct ratio
   */
  public void setTargetRatio(double targetRatio) {
    this.targetRatio = targetRatio;
  }

  public double getFixedWidth() {
    return fixedWidth;
  }

  /**
   * Sets the width to use when setting {@link #setFixedWidthLineBreaks(boolean) fixedWidthLineBreaks} to true
   * @param fixedWidth the desired line width
   */
  public void setFixedWidth(double fixedWidth) {
    this.fixedWidth = fixedWidth;
  }

  /**
   * Sets mirroring.
   * <p/>
   * If mirroring is enabled, odd lanes are mirrored.
   * 
   * @param mirroringEnabled whether mirroring is enabled
   * 
   */
  public void setMirroringEnabled(boolean mirroringEnabled) {
    this.mirroringEnabled = mirroringEnabled;
  }

  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() == null || getCoreLayouter().canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    if (getCoreLayouter() != null) {
      getCoreLayouter().doLayout(graph);
    }

    if (graph == null || graph.nodeCount() <= 0) {
      return;
    }

    double aspectRatio = targetRatio;

    OrientationLayouter ori = null;
    OrientationLayouter ori2 = null;
    if (columnMode) {
      ori = new OrientationLayouter((byte) 2);
      ori2 = new OrientationLayouter((byte) 1);
      ori.prepareOrientationChange(graph);
      ori2.prepareOrientationChange(graph);
      aspectRatio = 1.0 / targetRatio;
    }

    Rectangle bbox = graph.getBoundingBox();
    double graphRatio = (double) bbox.width / bbox.height;
    // wrap only for a fixed width or if the graph is wider than the requested aspect ratio
    if (fixedWidthLineBreaks || aspectRatio < graphRatio) {

      // collect node events and mark blocks of horizontally overlapping nodes
      EdgeEvent[][] eventMap = new EdgeEvent[graph.E()][];
      YList events = collectEvents(graph, eventMap);
      events.sort();

      List segments = new ArrayList();
      int blocked = 0;
      double blockStart = ((SweepEvent) events.first()).position;
      BlockEvent lastBlockEvent = null;
      for (ListCell lc = events.firstCell(); lc != null; lc = lc.succ()) {
        NodeEvent evt = (NodeEvent) lc.getInfo();
        if (evt.type == 0) {
          if (blocked == 0) {
            lastBlockEvent = new BlockEvent(evt.position, true);
            events.insertBefore(lastBlockEvent, lc);
            blockStart = evt.position;
          }
          ++blocked;
        } else if (--blocked == 0) {
          lastBlockEvent.extent = evt.position;
          lastBlockEvent = null;
          lc = events.insertAfter(new BlockEvent(evt.position, false), lc);
          segments.add(new double[]{blockStart, evt.position});
        }
      }

      if (segments.size() > 1) {

        // collected edge events
        collectEvents(graph, eventMap, events);
        events.sort();

        Lane[] lanes;
        Lane[] nodeLanes = new Lane[graph.N()];

        if (fixedWidthLineBreaks) {
          lanes = buildLanes(events, eventMap, nodeLanes, fixedWidth);
        } else {
          lanes = packLanes(events, eventMap, nodeLanes, aspectRatio);
        }

        // setup lane allocation for nodes and those edges whose source or target nodes
        // reside in a different lane at their other endpoint. This also allows for
        // uniform port calculations since all port candidates are already connected to an
        // edge end.
        assignLanes(graph, nodeLanes, eventMap);

        // create bends for edge segments that span more than two lanes
        insertBends(graph, eventMap, lanes);

        // calculate edge order for each lane that accounts for connectivity
        // near the actual lane bends with the neighboring lanes.
        assignEdgeOrder(graph, eventMap);

        // compute bounding rectangle for each lane including the range
        // of the edges crossing to the neighboring lanes
        computeLaneBounds(lanes);

        // compute offsets for each lane and the necessary 
        // shift to accomodate the free space requested by each lane
        computeOffsets(lanes);

        // create connectors between lanes and actual edge routes within each lane
        routeEdges(graph, eventMap, lanes, nodeLanes);

        // shift nodes according to assigned lane offsets
        shiftLaneNodes(lanes, graph);

        new RemoveColinearBendsStage().doLayout(graph);
      }
    }

    if (columnMode) {
      ori2.completeOrientationChange(graph);
      ori.completeOrientationChange(graph);
    }

  }

  /**
   * Searches the line width whose wrapping comes closest to the given aspect ratio.
   *
   * @param events   edge events sorted based on their positions
   * @param eventMap the edge event map
   * @param lanes    map to store the assignment from node to line
   * @param aspectRatio the requested aspect ratio: width / height
   * @return the lanes of the best wrapping found
   */
  private Lane[] packLanes(YList events, EdgeEvent[][] eventMap, Lane[] lanes, double aspectRatio) {
    double minWidth = 50;
    Lane[] packLanes = buildLanes(events, eventMap, lanes, minWidth);
    Rectangle2D.Double packBounds = laneBounds(packLanes);
    double packRatio = packBounds.width / packBounds.height;

    if (aspectRatio < packRatio) {
      // minWidth already < aspectRatio
      return packLanes;
    } else {
      // increase until correct
      double maxWidth = ((SweepEvent) events.lastCell().getInfo()).position - ((SweepEvent) events.firstCell().getInfo()).position + 10 * 100;
      Lane[] maxLanes = buildLanes(events, eventMap, lanes, maxWidth);
      Rectangle2D.Double maxBounds = laneBounds(maxLanes);
      double maxRatio = maxBounds.width / maxBounds.height;

      if (aspectRatio > maxRatio) {
        // larger already > aspectRatio
        return maxLanes;
      } else {
        // binary search
        double bestRatio = maxRatio;
        double bestWidth = maxWidth;
        if (Math.abs((packRatio / aspectRatio) - 1) < Math.abs((bestRatio / aspectRatio) - 1)) {
          bestRatio = packRatio;
          bestWidth = minWidth;
        }
        for (int i = 0; i < 20; i++) {
          double width = maxWidth * 0.5 + minWidth * 0.5;

          Lane[] newLanes = buildLanes(events, eventMap, lanes, width);

          Rectangle2D.Double packBounds2 = laneBounds(newLanes);
          double packRatio2 = packBounds2.width / packBounds2.height;

          if (Math.abs((packRatio2 / aspectRatio) - 1) < Math.abs((bestRatio / aspectRatio) - 1)) {
            bestRatio = packRatio2;
            bestWidth = width;
          }

          if (packRatio2 > aspectRatio) {
            maxWidth = width;
          } else {
            minWidth = width;
          }

          if (maxWidth - minWidth < 10) {
            break;
          }
        }
        return buildLanes(events, eventMap, lanes, bestWidth);
      }
    }
  }

  /**
   * Computes the total bounds of a graph
   * wrapped according to the given lanes.
   * 
   * @param lanes the lanes of the wrapping
   * @return the bounds of the line wrapping
   */
  private Rectangle2D.Double laneBounds(Lane[] lanes) {
    Rectangle2D.Double retval = new Rectangle2D.Double(0, 0, -1, -1);
    computeOffsets(lanes);
    Lane lane = null;
    for (int i = 0; i < lanes.length; i++) {
      lane = lanes[i];
      Rectangle2D.Double bounds = (Rectangle2D.Double) lane.bounds.clone();
      bounds.x += lane.offsetX;
      bounds.y += lane.offsetY;
      if (lane.blocked != null && lane.blocked.size() > 0) {
        if (!mirroringEnabled) {
          bounds.width += edgeSpacing * lane.blocked.size() + spacing;
        } else {
          if ((i & 1) == 1) {
            bounds.x -= edgeSpacing * lane.blocked.size() + spacing;
            bounds.width += edgeSpacing * lane.blocked.size() + spacing;
          } else {
            bounds.width += edgeSpacing * lane.blocked.size() + spacing;
          }
        }
      }
      if (i > 0 && !mirroringEnabled) {
        Lane lastLane = lanes[i - 1];
        if (lastLane.blocked != null && lastLane.blocked.size() > 0) {
          if ((i & 1) == 0) {
            bounds.x -= edgeSpacing * lastLane.blocked.size() + spacing;
            bounds.width += edgeSpacing * lastLane.blocked.size() + spacing;
          } else {
            bounds.width += edgeSpacing * lastLane.blocked.size() + spacing;
          }
        }
      }
      Geom.calcUnion(retval, bounds, retval);
    }
    for (int i = 0; i < lanes.length; i++) {
      lane = lanes[i];
      lane.offsetY = 0;
      lane.offsetX = 0;
    }
    return retval;
  }

  /**
   * Collects the begin and end events of all nodes.
   *
   * @param graph the graph to wrap
   * @return a YList with the node events
   */
  private YList collectEvents(LayoutGraph graph, EdgeEvent[][] edgeEvents) {
    YList events = new YList();
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node node = nodes.node();
      NodeLayout myLayout = graph.getLayout(node);
      events.add(new NodeEvent(node, myLayout.getX(), 0));
      events.add(new NodeEvent(node, myLayout.getX() + myLayout.getWidth(), +1));
    }
    return events;
  }

  /**
   * Collects the events of the source point, the bends and the target point of each edge.
   *
   * @param graph  the graph to wrap
   * @param eventMap the edge event map to fill
   * @param events the already collected events to add the edge events to
   */
  private void collectEvents(LayoutGraph graph, EdgeEvent[][] eventMap, YList events) {
    for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
      Edge edge = edges.edge();
      EdgeEvent[] ea = new EdgeEvent[graph.getLayout(edge).pointCount() + 2];
      eventMap[edge.index()] = ea;
      // source point
      events.add(ea[0] = new EdgeEvent(edge, graph.getSourcePointAbs(edge), 0, 0));
      // bends
      YList points = graph.getPointList(edge);
      int l = 0;
      for (ListCell c = points.firstCell(); c != null; c = c.succ(), l++) {
        YPoint point = (YPoint) c.getInfo();
        events.add(ea[l + 1] = new EdgeEvent(edge, point, l, 1));
      }
      // target point
      events.add(ea[l + 1] = new EdgeEvent(edge, graph.getTargetPointAbs(edge), l, 2));
    }
  }

  private void shiftLaneNodes(Lane[] lanes, LayoutGraph graph) {
    for (int i = 1; i < lanes.length; i++) {
      Lane lane = lanes[i];
      double dx = lane.offsetX;
      double dy = lane.offsetY;
      if ((i & 1) == 1 && mirroringEnabled) {
        for (ListCell lc = lane.nodes.firstCell(); lc != null; lc = lc.succ()) {
          Node node = (Node) lc.getInfo();
          NodeLayout nl = graph.getLayout(node);
          nl.setLocation(lane.bounds.x + lane.offsetX + (lane.bounds.getMaxX() - (nl.getX() + nl.getWidth())), lane.offsetY + lane.bounds.y + (lane.bounds.y + lane.bounds.height) - (nl.getY() + nl.getHeight()));
          {
            YPoint point;
            for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
              point = graph.getTargetPointRel(edge);
              graph.setTargetPointRel(edge, new YPoint(-point.x, -point.y));
            }
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
              point = graph.getSourcePointRel(edge);
              graph.setSourcePointRel(edge, new YPoint(-point.x, -point.y));
            }
          }
        }
      } else {
        for (ListCell lc = lane.nodes.firstCell(); lc != null; lc = lc.succ()) {
          Node node = (Node) lc.getInfo();
          NodeLayout nl = graph.getLayout(node);
          nl.setLocation(nl.getX() + dx, nl.getY() + dy);
        }
      }
    }
  }


  /**
   * Iterates over the given edge path and computes edge bends that may route around nodes.
   */
  private void routeEdges(LayoutGraph graph, EdgeEvent[][] edgeEvents, Lane[] lanes, Lane[] nodeLanes) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      int l = 1;
      YList origBends = graph.getPointList(edge);
      YList bends = new YList();

      EdgeEvent[] events = edgeEvents[edge.index()];
      Lane sourceLane = events[0].lane;
      YPoint origSource = graph.getSourcePointAbs(edge);
      for (ListCell lc = origBends.firstCell(); lc != null; lc = lc.succ()) {
        YPoint bend = (YPoint) lc.getInfo();
        EdgeEvent event = events[l++];
        Lane bendLane = event.lane;
        addConnectorPoints(bendLane, sourceLane, lanes, origSource, bend, bends, event.order);
        sourceLane = bendLane;
        origSource = bend;
        if (mirroringEnabled) {
          // mirrored route around lane
          if ((bendLane.level & 1) == 0) {
            bends.add(new YPoint(bend.x + bendLane.offsetX, bend.y + bendLane.offsetY));
          } else {
            double ry = bendLane.offsetY + bendLane.bounds.y + (bendLane.bounds.y + bendLane.bounds.height - bend.y);
            double rx = bendLane.bounds.x + bendLane.offsetX + (bendLane.bounds.getMaxX() - bend.x);
            bends.add(new YPoint(rx, ry));
          }
        } else {
          bends.add(new YPoint(bend.x + bendLane.offsetX, bend.y + bendLane.offsetY));
        }
      }
      YPoint bend = graph.getTargetPointAbs(edge);
      EdgeEvent event = events[events.length - 1];
      Lane bendLane = event.lane;
      if (events[events.length - 1].lane != sourceLane) {
        addConnectorPoints(bendLane, sourceLane, lanes, origSource, bend, bends, event.order);
      }
      graph.setPoints(edge, bends);
    }
  }

  /**
   * Computes the offset by which the lanes have to be shifted.
   * Lanes start of as the minimum size needed to route the edges
   * within them. Now they get enlarged by the portion of the incoming 
   * and outgoing edges that may have to be routed around them.
   *   
   * finally lanes are shifted upwards according to their shift.
   * @param lanes The lanes array
   */
  private void computeOffsets(Lane[] lanes) {
    for (int i = 1; i < lanes.length; i++) {
      Lane lastLane = lanes[i - 1];
      Lane lane = lanes[i];
      lane.level = i;

      if (lane.bounds.width >= 0) {
        double x = lastLane.bounds.x + lastLane.offsetX - lane.bounds.x;
        double y;
        if (mirroringEnabled) {
          y = lastLane.bounds.getMaxY() + lastLane.offsetY - lane.bounds.y + spacing;
        } else {
          int exp = lastLane.blocked.size();
          if (exp > 0) {
            y = lastLane.offsetY + lastLane.bounds.getMaxY() - lane.bounds.y + exp * edgeSpacing - edgeSpacing + (2 * spacing);
          } else {
            y = lastLane.offsetY + lastLane.bounds.getMaxY() - lane.bounds.y + spacing;
          }
        }
        lane.offsetX = x;
        lane.offsetY = y;
      }
    }
    if (!mirroringEnabled) {
      for (int i = 1; i < lanes.length; i++) {
        Lane lastLane = lanes[i - 1];
        Lane lane = lanes[i];
        if (lastLane.blocked.size() > 0) {
          lane.offsetX += (lastLane.blocked.size() * edgeSpacing) - edgeSpacing + spacing;
        }
      }
    } else {
      for (int i = 1; i < lanes.length; i++) {
        Lane lastLane = lanes[((i & 1) == 1) ? i : i - 1];
        Lane lane = lanes[i];
        if (lastLane.blocked != null && lastLane.blocked.size() > 0) {
          lane.offsetX += (lastLane.blocked.size() * edgeSpacing) - edgeSpacing + spacing;
        }
      }
    }
  }

  /**
   * Sorts the bends of each lane by their y-position and assigns their order.
   * The y-range of the bends is added to the bounds of the lane
   * and of its following lane.
   * @param lanes the lane structure
   */
  private void computeLaneBounds(Lane[] lanes) {
    for (int i = 0; i < lanes.length; i++) {
      Lane lane = lanes[i];
      lane.bends.sort(new Comparator() {
        public int compare(Object o1, Object o2) {
          EdgeEvent a = (EdgeEvent) o1;
          EdgeEvent b = (EdgeEvent) o2;

          double retVal = a.sortKey - b.sortKey;
          return retVal > 0 ? 1 : retVal < 0 ? -1 : 0;
        }
      });
      double max = -Double.MAX_VALUE;
      double min = Double.MAX_VALUE;

      ListCell bendCell = lane.bends.firstCell();
      for (int l = 0; bendCell != null; bendCell = bendCell.succ(), l++) {
        EdgeEvent event = (EdgeEvent) bendCell.getInfo();
        event.order = l;

        max = Math.max(max, event.sortKey);
        min = Math.min(min, event.sortKey);
      }
      if (lane.bends.size() > 0) {
        if (i > 0) {
          Geom.calcUnion(lane.bounds, new Rectangle2D.Double(lanes[i - 1].pos, min, 0, max - min), lane.bounds);
          Geom.calcUnion(lane.bounds, new Rectangle2D.Double(lane.pos, min, 0, max - min), lane.bounds);
        } else {
          Geom.calcUnion(lane.bounds, new Rectangle2D.Double(lane.pos, min, 0, max - min), lane.bounds);

        }
        if (i < lanes.length - 1) {
          Geom.calcUnion(lanes[i + 1].bounds, new Rectangle2D.Double(lane.pos, min, 0, max - min), lanes[i + 1].bounds);
        }
      }
    }
  }

  /**
   * Sets the edge order for the lanes so that
   * near outgoing or incoming edges their y-order matches those in neighboring lanes.
   * @param graph The graph layout
   * @param eventMap map from Edgetto event list (one event mark's the node -> lane assigment at either end)
   */
  private void assignEdgeOrder(LayoutGraph graph, EdgeEvent[][] eventMap) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeEvent[] events = eventMap[ec.edge().index()];
      EdgeEvent lastEE = events[0];
      for (int l = 1; l < events.length; l++) {
        EdgeEvent lastLastEE = lastEE;
        int dir;
        if (((dir = (lastEE = events[l]).lane.level - lastLastEE.lane.level) != 0)) {
          YPoint from = lastLastEE.point;
          YPoint to = lastEE.point;
          Lane lane;
          if (dir > 0) {
            lane = lastLastEE.lane;
          } else {
            lane = lastEE.lane;
          }
          lastEE.sortKey = interpolateY(to, from, lane);
          lane.bends.add(lastEE);
        }
      }
    }
  }


  /**
   * Inserts additional bends into edge segments that span more than two lanes,
   * so that each segment only connects neighboring lanes.
   * @param graph The graph to layout
   * @param eventMap map from Edgetto event list (one event mark's the node -> lane assigment at either end)
   * @param lanes the ordered lane array
   */
  private void insertBends(LayoutGraph graph, EdgeEvent[][] eventMap, Lane[] lanes) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeEvent[] events = eventMap[e.index()];
      EdgeEvent lastEE = events[0];
      for (int l = 1; l < events.length; l++) {
        EdgeEvent lastLastEE = lastEE;
        int d = (lastEE = events[l]).lane.level - lastLastEE.lane.level;
        while (d > 1 || d < -1) {
          EdgeEvent newEE;
          List eventList = new ArrayList(Arrays.asList(events));
          Lane lane;
          YPoint from;
          YPoint to;
          if (d > 0) {
            // top to bottom
            lane = lanes[lastLastEE.lane.level + 1];
            from = lastLastEE.point;
            to = lastEE.point;
            Lane fromLane = lastLastEE.lane;
            double y = interpolateY(to, from, fromLane);
            YPoint point = new YPoint(fromLane.pos, y);
            newEE = lastLastEE = new EdgeEvent(e, point, l, EdgeEvent.BEND_EVENT);
            newEE.lane = lane;
            eventList.add(l, newEE);
            YList points = graph.getPointList(e);
            points.add(l - 1, point);
            graph.setPoints(e, points);
            for (int i = l + 1; i < eventList.size(); i++) {
              ((EdgeEvent) eventList.get(i)).index = i;
            }
            events = (EdgeEvent[]) eventList.toArray(new EdgeEvent[eventList.size()]);
            eventMap[e.index()] = events;
            l++;
            d--;
          } else {
            // bottom to top: multi lane gap ending
            lane = lanes[lastLastEE.lane.level - 1];
            from = lastLastEE.point;
            to = lastEE.point;
            double y = interpolateY(to, from, lane);
            YPoint point = new YPoint(lane.pos, y);
            newEE = lastLastEE = new EdgeEvent(e, point, l, EdgeEvent.BEND_EVENT);
            newEE.lane = lane;
            eventList.add(l, newEE);
            YList points = graph.getPointList(e);
            points.add(l - 1, point);
            graph.setPoints(e, points);
            for (int i = l + 1; i < eventList.size(); i++) {
              ((EdgeEvent) eventList.get(i)).index = i;
            }
            events = (EdgeEvent[]) eventList.toArray(new EdgeEvent[eventList.size()]);
            eventMap[e.index()] = events;
            l++;
            d++;
          }
        }
      }
    }
  }

  /**
   * Assigns the lane of each node to the first event of its outgoing
   * and the last event of its incoming edges.
   * @param graph The graph layout
   * @param nodeLanes A map from node index to lane index
   * @param eventMap map from Edgetto event list. There is one entry marking
   * the node - lane assigment at each end.
   */
  private void assignLanes(LayoutGraph graph, Lane[] nodeLanes, EdgeEvent[][] eventMap) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      Lane lane = nodeLanes[node.index()];
      {
        Edge edge;
        for (edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
          EdgeEvent[] events = eventMap[edge.index()];
          events[events.length - 1].lane = lane;
        }
        for (edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          EdgeEvent[] events = eventMap[edge.index()];
          events[0].lane = lane;
        }
      }
    }
  }

  /**
   * Splits the sorted events into lanes of about the given width.
   *
   * @param events   a YList with events sorted based on their positions
   * @param eventMap the edge event map
   * @param lanes    map to store the assignment from node to line
   * @param width the idealized width to try
   * @return the created lanes
   */
  private Lane[] buildLanes(YList events, EdgeEvent[][] eventMap, Lane[] lanes, double width) {
    ArrayList retList = new ArrayList();
    YList eventList = new YList();
    YList nodeList = new YList();
    double end = -Double.MAX_VALUE;

    double start = ((SweepEvent) events.first()).position;
    // initial lane
    Lane lane = new Lane(Double.MAX_VALUE);
    retList.add(lane);

    double x = start;
    double margin = 0;
    for (ListCell lc = events.firstCell(); lc != null; lc = lc.succ()) {
      SweepEvent evt = (SweepEvent) lc.getInfo();
      if (end < evt.position && evt.position > x) {
        int size = nodeList.size();
        double margin2 = size > 0 ? size * edgeSpacing - edgeSpacing + spacing : 0;

        double width2add = Math.max(width - margin - margin2, 100);
        // subdivide position ranges
        while (evt.position >= start + width2add) {
          YList oldNodeList = nodeList;
          nodeList = new YList(oldNodeList);
          end = Math.max(end, start + width2add);
          margin = margin2;
          start = end;

          width2add = Math.max(Math.max(width - margin - margin2, 100), start - evt.getEnd() + 1);
          lane.blocked = oldNodeList;

          lane.pos = end;
          lane = newLane(lane, retList, nodeList, end);
        }

        // split off a new lane at this event
        if (evt.position > start && evt.getEnd() > start + width2add) {
          YList oldNodeList = nodeList;
          nodeList = new YList(oldNodeList);
          margin = margin2;
          start = evt.position;
          if (lane.bounds.height >= 0) {
            width2add = Math.max(Math.max(width - margin - margin2, 100), start - evt.getEnd() + 1);
            lane.blocked = oldNodeList;

            lane.pos = start;
            lane = newLane(lane, retList, nodeList, start);
          }
        }
      }
      x = Math.max(x, evt.getEnd());
      end = evt.position;
      evt.process(eventList, nodeList, lane, eventMap, lanes);
    }
    lane.pos = end;
    Lane[] laneArray = (Lane[]) retList.toArray(new Lane[retList.size()]);
    return laneArray;
  }

  /**
   * Creates a new lane following the given one.
   * The y-range in which the pending edges cross the border of the old lane
   * is added to the old lane's bounds and becomes the initial bounds of the new lane.
   * @param oldLane the previous lane
   * @param lanes the completed lanes
   * @param nodeList the edge events of edges crossing the lane border
   * @param end the end of this lane
   * @return the new lane
   */
  private Lane newLane(
          Lane oldLane,
          ArrayList lanes,
          YList nodeList,
          double end) {
    Lane lane = new Lane(Double.MAX_VALUE);
    lane.level = lanes.size();
    lanes.add(lane);
    if (nodeList.size() > 0) {

      double y0 = Double.MAX_VALUE;
      double y1 = -Double.MAX_VALUE;
      for (ListCell c = nodeList.firstCell(); c != null; c = c.succ()) {
        EdgeEvent evt = (EdgeEvent) c.getInfo();
        Edge edge = evt.edge;
        LayoutGraph g = (LayoutGraph) edge.getGraph();
        YList path = g.getPathList(edge);
        double y;
        YPoint outer = evt.point;
        YPoint inner = (evt.kind == EdgeEvent.SOURCE_EVENT) ? (YPoint) path.get(evt.index + 1) : (YPoint) path.get(evt.index);
        y = interpolateY(outer, inner, oldLane);

        y0 = Math.min(y0, y);
        y1 = Math.max(y1, y);
      }
      Rectangle2D.Double lo = oldLane.bounds;
      Geom.calcUnion(lo, new Rectangle2D.Double(oldLane.pos, y0, 1, y1 - y0), lo);
      lane.bounds.setFrame(end, y0, 1, y1 - y0);
    }
    return lane;
  }

  /**
   * Calculates the correct y parameter that represent a segment of a line cutting at the given lane's line.
   * @param outer the one point
   * @param inner the other point
   * @param lane the lane describing the line to cut
   * @return a y parameter for cutting this with the lane's line
   */
  private double interpolateY(YPoint outer, YPoint inner, Lane lane) {
    if (outer.x != inner.x) {
      return inner.y + ((outer.y - inner.y) * (lane.pos - inner.x)) / (outer.x - inner.x);
    } else {
      return (inner.y + outer.y) * .5;
    }
  }


  /**
   * Adds a orientation corrected connector that bridges the gap between two lanes.
   * @param laneA first lane
   * @param laneB second lane
   * @param lanes array of lanes
   * @param punctA point of the edge lying on laneA
   * @param punctB point of the edge lying on laneB
   * @param bends list of bends already collected for the edge
   * @param order ordering orientation index automatically correcting effects of mirroring
   */
  private void addConnectorPoints(Lane laneA, Lane laneB, Lane[] lanes, YPoint punctA, YPoint punctB, YList bends, int order) {
    int dl = laneA.level - laneB.level;
    if (dl == 0) {
      // on the same level nothing needs to be added.
      return;
    }

    double dYOrientation = (order) * edgeSpacing;

    if (dl > 0) {
      for (int c = laneB.level; c < laneA.level; c++) {
        Lane contentLaneA = lanes[c];
        Lane contentLaneB = lanes[c + 1];
        double dXClearance = contentLaneA.bends.size() * edgeSpacing - edgeSpacing;
        double xClearance = dXClearance;
        double y = interpolateY(punctA, punctB, contentLaneA);
        Rectangle2D.Double bA = contentLaneA.bounds;
        if (mirroringEnabled) {
          if ((laneA.level & 1) == 1) {
            bends.add(new YPoint(contentLaneA.pos + contentLaneA.offsetX, y + contentLaneA.offsetY));
            double midX = Math.max(contentLaneA.bounds.getMaxX() + contentLaneA.offsetX + spacing, contentLaneB.bounds.getMaxX() + contentLaneB.offsetX + spacing);
            bends.add(new YPoint(midX + xClearance - dYOrientation, y + contentLaneA.offsetY));
            double vertShift = contentLaneB.offsetY + contentLaneB.bounds.y + (contentLaneB.bounds.y + contentLaneB.bounds.height - y);
            bends.add(new YPoint(midX + xClearance - dYOrientation, vertShift));
            bends.add(new YPoint(contentLaneB.offsetX + contentLaneB.bounds.x + (contentLaneB.bounds.getMaxX() - contentLaneA.pos), vertShift));
          } else {
            double vertShift = bA.y + contentLaneA.offsetY + (bA.y + bA.height - y);
            bends.add(new YPoint(contentLaneA.bounds.x + contentLaneA.offsetX + (bA.getMaxX() - contentLaneA.pos), vertShift));
            double midX = Math.min(contentLaneA.bounds.x + contentLaneA.offsetX - spacing, contentLaneB.bounds.x + contentLaneB.offsetX - spacing);
            bends.add(new YPoint(midX - dYOrientation, vertShift));
            y = y + contentLaneB.offsetY;
            bends.add(new YPoint(midX - dYOrientation, y));
            bends.add(new YPoint(contentLaneA.pos + contentLaneB.offsetX, y));
          }
        } else {
          bends.add(new YPoint(contentLaneA.pos + contentLaneA.offsetX, y + contentLaneA.offsetY)); // go to the lane corner
          double midX = bA.getMaxX() + contentLaneA.offsetX + spacing;
          bends.add(new YPoint(midX + xClearance - dYOrientation, y + contentLaneA.offsetY));
          double midY = contentLaneA.offsetY + bA.getMaxY() + spacing + xClearance - dYOrientation;
          bends.add(new YPoint(midX + xClearance - dYOrientation, midY));

          bends.add(new YPoint(contentLaneB.bounds.x + contentLaneB.offsetX - spacing - dYOrientation, midY));
          bends.add(new YPoint(contentLaneB.bounds.x + contentLaneB.offsetX - spacing - dYOrientation, y + contentLaneB.offsetY));
          // now move back to the other lane's edge corner
          bends.add(new YPoint(contentLaneA.pos + contentLaneB.offsetX, y + contentLaneB.offsetY));
        }
      }
    } else {
      for (int c = laneB.level; c > laneA.level; c--) {
        Lane contentLaneA = lanes[c];
        Lane contentLaneB = lanes[c - 1];

        double dXClearance = contentLaneB.bends.size() * edgeSpacing - edgeSpacing;
        double xClearance = dXClearance;
        double y = interpolateY(punctB, punctA, contentLaneB);
        if (mirroringEnabled) {
          Rectangle2D.Double bB;
          bB = contentLaneB.bounds;
          if ((laneA.level & 1) == 1) {
            double horzShift = bB.y + contentLaneB.offsetY + (bB.y + bB.height - y);
            bends.add(new YPoint(contentLaneB.pos + contentLaneA.offsetX, y + contentLaneA.offsetY)); // go to the lane corner
            double midX = Math.min(contentLaneB.bounds.x + contentLaneB.offsetX, contentLaneA.bounds.x + contentLaneA.offsetX);
            bends.add(new YPoint(midX - spacing - dYOrientation, y + contentLaneA.offsetY));
            bends.add(new YPoint(midX - spacing - dYOrientation, horzShift));
            bends.add(new YPoint(contentLaneB.offsetX + contentLaneB.bounds.x + (contentLaneB.bounds.getMaxX() - contentLaneB.pos), horzShift));
          } else {
            double y2 = y + contentLaneB.offsetY;
            double vertShift = contentLaneA.offsetY + contentLaneA.bounds.y + (contentLaneA.bounds.y + contentLaneA.bounds.height - y);
            double midX = Math.max(contentLaneA.bounds.getMaxX() + contentLaneA.offsetX, contentLaneB.bounds.getMaxX() + contentLaneB.offsetX);
            bends.add(new YPoint(contentLaneA.offsetX + contentLaneA.pos + contentLaneA.bounds.getMaxX() - contentLaneA.pos, vertShift));
            bends.add(new YPoint(midX + spacing + dXClearance - dYOrientation, vertShift));
            bends.add(new YPoint(midX + spacing + dXClearance - dYOrientation, y2));
            bends.add(new YPoint(contentLaneB.pos + contentLaneB.offsetX, y2));
          }
        } else {
          bends.add(new YPoint(contentLaneB.pos + contentLaneA.offsetX, y + contentLaneA.offsetY)); // go to the lane corner
          bends.add(new YPoint(contentLaneA.bounds.x + contentLaneA.offsetX - spacing - dYOrientation, y + contentLaneA.offsetY));
          double para = contentLaneB.offsetY + contentLaneB.bounds.getMaxY() + spacing + xClearance - dYOrientation;
          bends.add(new YPoint(contentLaneA.bounds.x + contentLaneA.offsetX - spacing - dYOrientation, para));

          bends.add(new YPoint(contentLaneB.bounds.getMaxX() + contentLaneB.offsetX + spacing + dXClearance - dYOrientation, para));
          bends.add(new YPoint(contentLaneB.bounds.getMaxX() + contentLaneB.offsetX + spacing + dXClearance - dYOrientation, y + contentLaneB.offsetY));
          // now move back to the other lane
          bends.add(new YPoint(contentLaneB.pos + contentLaneB.offsetX, y + contentLaneB.offsetY));
        }
      }
    }
  }

  /**
   * A helper class to encapsulate data for the line wrapper application.
   */
  private static abstract class SweepEvent
          implements Comparable {

    /**
     * Creates a new instance of SweepEvent
     */
    protected SweepEvent(double position) {
      this.position = position;
    }

    double position;
    Lane lane;

    /**
     * Comparison based on sort key x.
     */
    public int compareTo(Object o) {
      final SweepEvent e = (SweepEvent) o;
      final double diff = position - e.position;
      return diff > 0 ? 1 : ((diff < 0) ? -1 : 0);
    }

    abstract public double getEnd();

    abstract public void process(
            YList events,
            YList laneNodes,
            Lane lane,
            EdgeEvent[][] eventMap,
            Lane[] lanes);
  }

  /**
   * Class that stores all informat about a lane line and all nodes and edges that must be routed within it.
   */
  private final static class Lane {

    /**
     * The x-coordinate at which this lane ends.
     */
    double pos;
    double offsetX;
    double offsetY;
    int level;
    /**
     * The nodes, edge events and bends of this lane
     */
    final YList nodes = new YList();
    final YList events = new YList();
    final YList bends = new YList();
    YList blocked;
    /**
     * The computed bounding box of the edges and nodes the lane must encompass.
     */
    final Rectangle2D.Double bounds = new Rectangle2D.Double(0, 0, -1, -1);

    /**
     * Creates a new Lane. Note that during lane calculation the lane's bounding box
     * remains invalid ( i.e holds a negative width or height ) until the first node/edge was picked up.
     * @param pos The x-coordinate at which the lane ends
     */
    public Lane(double pos) {
      this.pos = pos;
    }
  }

  /**
   * Helper class to encapsulate node actions.
   */
  private static class NodeEvent
          extends SweepEvent {

    /**
     * Creates a new instance of a NodeEvent  
     */
    public NodeEvent(Node node, double position, int type) {
      super(position);
      this.node = node;
      this.type = type;
    }

    /**
     * Compares this event to the specified object, first by position, then by node index, then by type.
     */
    public int compareTo(Object o) {
      final int l = super.compareTo(o);
      if (l == 0) {
        if (o instanceof NodeEvent) {
          final NodeEvent e = (NodeEvent) o;
          final int diff = e.node.index() - node.index();
          return diff == 0 ? e.type - type : diff;
        } else if (o instanceof BlockEvent) {
          return ((BlockEvent) o).begin == (type == 0) ? -1 : 1;
        } else {
          return 1;
        }
      }
      return l;
    }

    public double getEnd() {
      if (type == 0) {
        LayoutGraph g = (LayoutGraph) node.getGraph();
        NodeLayout myLayout = g.getNodeLayout(node);
        return myLayout.getWidth() + position;
      } else {
        return position;
      }
    }

    /**
     * Returns a string representation
     */
    public String toString() {
      return "NodeEvent{" +
              "node=" + node +
              ", type=" + type +
              ", x=" + position +
              '}';
    }

    final Node node;
    /**
     * 0 for begin, 1 for end
     */
    final int type;

    public void process(YList events, YList laneNodes, Lane lane, EdgeEvent[][] eventMap, Lane[] lanes) {
      lanes[node.index()] = lane;
      this.lane = lane;
      for (ListCell c = events.firstCell(); c != null; c = c.succ()) {
        Node node2add = (Node) c.getInfo();
        if (node2add == node) {
          events.removeCell(c);
          lane.nodes.add(node2add);
          this.lane = lane;
          LayoutGraph g = (LayoutGraph) node2add.getGraph();
          NodeLayout myLayout = g.getLayout(node2add);
          Rectangle2D.Double lo = lane.bounds;
          Geom.calcUnion(lo, new Rectangle2D.Double(myLayout.getX(), myLayout.getY(), myLayout.getWidth(), myLayout.getHeight()), lo);
          return;
        }
      }

      events.add(node);
    }
  }

  /**
   * Helper class to encapsulate block actions.
   */
  private static class BlockEvent
          extends SweepEvent {

    boolean begin;
    double extent;

    /**
     * Creates a new instance of a BlockEvent  
     */
    protected BlockEvent(double position, boolean begin) {
      super(position);
      this.begin = begin;
      this.extent = position;
    }

    public double getEnd() {
      return extent;
    }

    public int compareTo(Object o) {
      final int cc = super.compareTo(o);
      if (cc == 0) {
        if (o instanceof BlockEvent && ((BlockEvent) o).begin == begin) {
          return 0;
        } else {
          return begin ? -1 : 1;
        }
      }
      return cc;
    }

    public void process(YList events, YList laneNodes, Lane lane, EdgeEvent[][] eventMap, Lane[] lanes) {
    }

    /**
     * @return Returns a string representation
     */
    public String toString() {
      return "BlockEvent{" +
              "x = " + position +
              ", begin=" + begin +
              ", extent=" + extent +
              '}';
    }
  }

  /**
   * Helper class for capsuling the necessary edgepoint processing.
   */
  private static class EdgeEvent
          extends SweepEvent {

    private final Edge edge;
    private final YPoint point;
    private int index;
    private final int kind;
    double sortKey;
    int order;

    public EdgeEvent(Edge edge, YPoint point, int index, int type) {
      super(point.x);
      this.edge = edge;
      this.point = point;
      this.index = index;
      this.kind = type;
    }

    /**
     * Compares this edge event to the specified object, first by position, then by edge index,
     * then by point index and finally by kind.
     */
    public int compareTo(Object o) {
      int l = super.compareTo(o);
      if (l == 0) {
        if (o instanceof EdgeEvent) {
          final EdgeEvent e = (EdgeEvent) o;
          final int diff = e.edge.index() - edge.index();
          if (diff == 0) {
            final int diff2 = e.index - index;
            return diff2 == 0 ? e.kind - kind : diff2;
          } else {
            return diff;
          }
        } else if (o instanceof BlockEvent) {
          return ((BlockEvent) o).begin ? -1 : 1;
        } else {
          return -1;
        }
      }
      return l;
    }

    public double getEnd() {
      if (kind == +1) {
        return position;
      } else if (kind == 0) {
        Node source = edge.source();
        LayoutGraph g = (LayoutGraph) source.getGraph();
        NodeLayout myLayout = g.getNodeLayout(source);
        return Math.max(position, myLayout.getX() + myLayout.getWidth());
      } else if (kind == 2) {
        Node target = edge.target();
        LayoutGraph g = (LayoutGraph) target.getGraph();
        NodeLayout myLayout = g.getNodeLayout(target);
        return Math.max(position, myLayout.getX() + myLayout.getWidth());
      } else {
        return position;
      }
    }

    public void process(YList events, YList laneNodes, Lane lane, EdgeEvent[][] eventMap, Lane[] lanes) {

      this.lane = lane;

      Rectangle2D.Double lo = this.lane.bounds;
      Geom.calcUnion(lo, new Rectangle2D.Double(point.x, point.y, 1, 1), lo);


      if (kind == 0 || kind == 2) {
        for (ListCell c = laneNodes.firstCell(); c != null; c = c.succ()) {
          EdgeEvent evt = (EdgeEvent) c.getInfo();
          if (evt.edge == this.edge && evt.index == this.index) {
            laneNodes.removeCell(c);
            lane.events.add(this);
            return;
          }
        }
        laneNodes.add(this);
      } else if (kind == 1) {
        boolean match1 = false;
        boolean match2 = false;
        EdgeEvent[] ea = eventMap[edge.index()];
        // mark the bend for all neighbouring lanes
        ea[index + 1].lane = lane;
        for (ListCell c = laneNodes.firstCell(); c != null; c = c.succ()) {
          EdgeEvent event = (EdgeEvent) c.getInfo();
          if (event.edge == this.edge) {
            if (event.index == this.index) {
              match1 = true;
              laneNodes.removeCell(c);
              lane.events.add(this);
              if (match2) {
                break;
              }
            }
            if (event.index == this.index + 1) {
              match2 = true;
              laneNodes.removeCell(c);
              lane.events.add(event);
              if (match1) {
                break;
              }
            }
          }
        }
        if (!match1) {
          laneNodes.add(this);
        }
        if (!match2) {
          laneNodes.add(new EdgeEvent(edge, point, this.index + 1, SOURCE_EVENT));
        }
      }

    }

    static final int SOURCE_EVENT = 0;
    static final int BEND_EVENT = 1;
    static final int TARGET_EVENT = 2;

    /**
     * Returns a string representation of this object
     */
    public String toString() {
      return "EdgeEvent{" +
              "edge=" + edge +
              ", point=" + point +
              ", index=" + index +
              ", type=" + kind +
              ", x=" + position +
              '}';
    }
  }
}
