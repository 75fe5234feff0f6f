/*
 * Routes self-loops as orthogonal paths around their node, apart from the other edges. The
 * constructor collects the loops, hideSelfLoops takes them out while other steps run, assignPorts
 * registers each loop with its node's port groups and sorts them, advanceRanks advances the groups
 * a node's loops use, and routeSelfLoops places end points and bends. The two end sides select a
 * pattern, (targetSide - sourceSide) mod 4: 0 for the same side, 1 or 3 for adjacent sides, 2 for
 * opposite sides, and every method switches on it. Bends are only appended, so unhideSelfLoops,
 * which clears them, must run before routeSelfLoops.
 */
package y.layout.hierarchic;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;

/**
 * Simple routing strategy for self-loops.
 */
class SelfLoopRouter {
  private LayoutGraph graph;
  private EdgeList selfLoops;
  /**
   * Cache from each node to its port bookkeeping, filled on demand; a node's presence here decides
   * whether routeSelfLoops handles it.
   */
  private Map portsByNode;
  private EdgeRouter router;
  private double spacing = 20;
  private Comparator comparator = new PortComparator();
  private double offset;

  /**
   * Constructs a self-loop router that works on the given data. 
   */
  public SelfLoopRouter(LayoutGraph graph, EdgeRouter router) {
    this.router = router;
    this.graph = graph;
    selfLoops = new EdgeList();
    portsByNode = new HashMap();
    // Loops are gathered once here, so edges added to the graph later are never routed.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        selfLoops.push(ec.edge());
      }
    }
  }

  /**
   * Sets the spacing value.
   */
  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /**
   * Sets the offset value.
   */
  public void setOffset(double offset) {
    this.offset = offset;
  }

  /**
   * Tells whether there are self-loops to be routed.
   */
  public boolean hasSelfLoops() {
    return selfLoops.size() > 0;
  }

  /**
   * Hides the self-loop edges.
   */
  public void hideSelfLoops() {
    for (ListCell lc = selfLoops.firstCell(); lc != null; lc = lc.succ()) {
      graph.hide((Edge) lc.getInfo());
    }
  }

  /**
   * Unhides the self-loop edges.
   */
  public void unhideSelfLoops() {
    for (ListCell lc = selfLoops.firstCell(); lc != null; lc = lc.succ()) {
      graph.unhide((Edge) lc.getInfo());
      // Clears existing bends because routeSelfLoops only appends points.
      graph.getEdgeLayout(lc.getInfo()).clearPoints();
    }
  }

  /**
   * Every later call that touches the graph or the loop list fails after this, so it must come
   * last.
   */
  public void release() {
    graph = null;
    selfLoops = null;
    portsByNode = null;
    router = null;
  }

  /**
   * Retrieves the {@link EdgeRouter.NodePorts} of the specified node.
   */
  public EdgeRouter.NodePorts getNodePorts(Node node) {
    // The entry is created on first request, so even a plain lookup makes hasNodePorts true for
    // that node from then on.
    EdgeRouter.NodePorts np = (EdgeRouter.NodePorts) portsByNode.get(node);
    if (np == null) {
      np = new EdgeRouter.NodePorts(graph.getNodeLayout(node));
      portsByNode.put(node, np);
    }
    return np;
  }

  /**
   * Tells whether self-loop routing has claimed ports at the specified node.
   */
  public boolean hasNodePorts(Node node) {
    return portsByNode.containsKey(node);
  }

  /**
   * Assigns ports to the self-loops.
   * Assurance is made that the implications for the preferred port
   * constraints of the respectively other end of the edge is considered.
   */
  public void assignPorts() {
    for (ListCell lc = selfLoops.firstCell(); lc != null; lc = lc.succ()) {
      Edge edge = (Edge) lc.getInfo();
      // A self-loop's source and target are the same node, so one NodePorts holds both of its
      // ends.
      EdgeRouter.NodePorts sourceNodePorts = getNodePorts(edge.source());
      sourceNodePorts.edges.add(edge);
      PortConstraint sc = getSourcePortConstraint(edge);
      PortConstraint tc = getTargetPortConstraint(edge);
      // Despite their names, these are true when the constraint is not strong; only such free ends
      // get a slot in a port group, while strong ends keep their given point.
      boolean strongSource = !sc.isStrong();
      boolean strongTarget = !tc.isStrong();
      int sourceSide = EdgeRouter.sideToIndex(sc.getSide(), 2);
      int targetSide = EdgeRouter.sideToIndex(tc.getSide(), 0);
      // Example: source side 1 and target side 0 give (4+0-1)&3 = 3; source 1 and target 3 give 2,
      // for opposite sides; equal sides give 0.
      int pattern = (4 + targetSide - sourceSide) & 3;
      // The same side uses the center group. For pattern 3 the source goes to the first group and
      // the target to the second; for 1 and 2 it is the other way round, matching the groups that
      // routeSelfLoops reads.
      if (strongSource || strongTarget) {
        if (strongSource) {
          switch (pattern) {
            case 0:
              sourceNodePorts.getCenterPorts(sourceSide).edges.add(edge);
              break;
            case 3:
              sourceNodePorts.getFirstPorts(sourceSide).edges.add(edge);
              break;
            case 1:
            case 2:
              sourceNodePorts.getSecondPorts(sourceSide).edges.add(edge);
              break;
          }
        }
  
        if (strongTarget) {
          switch (pattern) {
            case 0:
              sourceNodePorts.getCenterPorts(targetSide).edges.add(edge);
              break;
            case 3:
              sourceNodePorts.getSecondPorts(targetSide).edges.add(edge);
              break;
            case 1:
            case 2:
              sourceNodePorts.getFirstPorts(targetSide).edges.add(edge);
              break;
          }
        }
      }
      // Sorting after each insertion keeps the node's list in comparator order, which is the order
      // its loops are drawn in.
      sourceNodePorts.edges.sort(comparator);
    }
  }

  /**
   * Advances the ranks based on the self-loops at a specific node.
   */
  public void advanceRanks(Node node) {
    EdgeRouter.NodePorts np = getNodePorts(node);
    for (ListCell lc = np.edges.firstCell(); lc != null; lc = lc.succ()) {
      Edge edge = (Edge) lc.getInfo();
      PortConstraint sc = getSourcePortConstraint(edge);
      PortConstraint tc = getTargetPortConstraint(edge);
      int sourceSide = EdgeRouter.sideToIndex(sc.getSide(), 2);
      int targetSide = EdgeRouter.sideToIndex(tc.getSide(), 0);
      // Follows the ranks routeSelfLoops takes: one for pattern 0, one per end for 1 and 3, and
      // for 2 one more on side (sourceSide + 1) & 3, which the loop goes around.
      switch ((4 + targetSide - sourceSide) & 3) {
        case 0:
          np.getCenterPorts(sourceSide).nextRank();
          break;
        case 3:
          np.getFirstPorts(sourceSide).nextRank();
          np.getSecondPorts(targetSide).nextRank();
          break;
        case 2:
          np.getSecondPorts(sourceSide).nextRank();
          np.nextSideRank((sourceSide + 1) & 3);
          np.getFirstPorts(targetSide).nextRank();
          break;
        case 1:
          np.getSecondPorts(sourceSide).nextRank();
          np.getFirstPorts(targetSide).nextRank();
          break;
      }
    }
  }

  /**
   * Draws the self-loop edges.
   */
  public void routeSelfLoops() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      // Nodes never passed to getNodePorts have no loops to draw.
      if (!hasNodePorts(node)) {
        continue;
      }
      EdgeRouter.NodePorts np = getNodePorts(node);
      // The groups are refreshed from the node's current layout before any position is handed out.
      np.update(graph.getNodeLayout(node));
      np.reset();
      YList points = new YList();
      for (
              ListCell lc = np.edges.firstCell();
              lc != null;
              lc = lc.succ()
              ) {
        Edge edge = (Edge) lc.getInfo();
        points.clear();
        PortConstraint sc = getSourcePortConstraint(edge);
        PortConstraint tc = getTargetPortConstraint(edge);
        int sourceSide = EdgeRouter.sideToIndex(sc.getSide(), 2);
        int targetSide = EdgeRouter.sideToIndex(tc.getSide(), 0);
        YPoint start = null;
        YPoint end = null;
        YPoint first = null;
        YPoint second = null;
        int pattern = (4 + targetSide - sourceSide) & 3;
        // A free source end takes the next position from its group and becomes the source point. A
        // strong one keeps its point but is moved onto the side's origin line, replacing x for odd
        // sides and y for even ones, since dx and dy show that odd sides point along x.
        if (!sc.isStrong()) {
          switch (pattern) {
            case 0:
              EdgeRouter.PortsInfo pi = np.getCenterPorts(sourceSide);
              start = pi.calcPoint(pi.nextPosition(), 0);
              break;
            case 3:
              pi = np.getFirstPorts(sourceSide);
              start = pi.calcPoint(pi.nextPosition(), 0);
              break;
            case 1:
            case 2:
              pi = np.getSecondPorts(sourceSide);
              start = pi.calcPoint(pi.nextPosition(), 0);
              break;
          }
          graph.setSourcePointAbs(edge, start);
        } else {
          start = graph.getSourcePointAbs(edge);
          if ((sourceSide & 1) == 1) {
            start = new YPoint(np.getCenterPorts(sourceSide).originX, start.y);
          } else {
            start = new YPoint(start.x, np.getCenterPorts(sourceSide).originY);
          }
        }

        // The target end follows the same rule, with first and second groups swapped relative to
        // the source for patterns 1 to 3.
        if (!tc.isStrong()) {
          switch (pattern) {
            case 0:
              EdgeRouter.PortsInfo pi = np.getCenterPorts(targetSide);
              end = pi.calcPoint(pi.nextPosition(), 0);
              break;
            case 3:
              pi = np.getSecondPorts(targetSide);
              end = pi.calcPoint(pi.nextPosition(), 0);
              break;
            case 1:
            case 2:
              pi = np.getFirstPorts(targetSide);
              end = pi.calcPoint(pi.nextPosition(), 0);
              break;
          }
          graph.setTargetPointAbs(edge, end);
        } else {
          end = graph.getTargetPointAbs(edge);
          if ((targetSide & 1) == 1) {
            end = new YPoint(np.getCenterPorts(targetSide).originX, end.y);
          } else {
            end = new YPoint(end.x, np.getCenterPorts(targetSide).originY);
          }
        }
        EdgeRouter.PortsInfo pi;
        double a;
        YPoint aux1;
        YPoint aux2;
        // first and second are pushed out from start and end along their side's direction by a
        // rank distance, and they open and close the bend path.
        switch (pattern) {
          // On one side both legs use a single shared rank, so they stand out equally far and form
          // a U.
          case 0:
            pi = np.getCenterPorts(sourceSide);
            a = pi.nextRank();
            pi.setRank(a);
            first = new YPoint(start.x + dx[sourceSide] * a, start.y + dy[sourceSide] * a);
            second = new YPoint(end.x + dx[targetSide] * a, end.y + dy[targetSide] * a);
            break;
          case 3:
            double ex = np.getFirstPorts(sourceSide).nextRank();
            first = new YPoint(start.x + dx[sourceSide] * ex, start.y + dy[sourceSide] * ex);
            ex = np.getSecondPorts(targetSide).nextRank();
            second = new YPoint(end.x + dx[targetSide] * ex, end.y + dy[targetSide] * ex);
            // Adjacent sides need one corner. Example: source side 0 and target side 1 give
            // pattern 1, first is (start.x, start.y - ex), second lies to the right of end, and
            // the corner (second.x, first.y) joins them.
            if ((sourceSide & 1) == 0) {
              points.add(new YPoint(second.x, first.y));
            } else {
              points.add(new YPoint(first.x, second.y));
            }
            break;
          case 1:
            ex = np.getSecondPorts(sourceSide).nextRank();
            first = new YPoint(start.x + dx[sourceSide] * ex, start.y + dy[sourceSide] * ex);
            ex = np.getFirstPorts(targetSide).nextRank();
            second = new YPoint(end.x + dx[targetSide] * ex, end.y + dy[targetSide] * ex);
            if ((sourceSide & 1) == 0) {
              points.add(new YPoint(second.x, first.y));
            } else {
              points.add(new YPoint(first.x, second.y));
            }
            break;
          case 2:
            // Opposite sides go around the next side index; that side's first group, at its next
            // side rank, gives the line's coordinate, and two points cross it at first's and
            // second's positions.
            int auxSide = (sourceSide + 1) & 3;
            ex = np.getSecondPorts(sourceSide).nextRank();
            first = new YPoint(start.x + dx[sourceSide] * ex, start.y + dy[sourceSide] * ex);
            ex = np.getFirstPorts(targetSide).nextRank();
            second = new YPoint(end.x + dx[targetSide] * ex, end.y + dy[targetSide] * ex);
            pi = np.getFirstPorts(auxSide);
            ex = np.nextSideRank(auxSide);
            if ((auxSide & 1) == 0) {
              a = pi.calcY(0, ex);
              aux1 = new YPoint(first.x, a);
              points.add(aux1);
              aux2 = new YPoint(second.x, a);
              points.add(aux2);
            } else {
              a = pi.calcX(0, ex);
              aux1 = new YPoint(a, first.y);
              points.add(aux1);
              aux2 = new YPoint(a, second.y);
              points.add(aux2);
            }
            break;
        }
        // Bend order is first, any corner or aux points, then second; start and end are not added
        // as bends.
        points.addFirst(first);
        points.addLast(second);
        EdgeLayout el = graph.getEdgeLayout(edge);
        for (ListCell plc = points.firstCell(); plc != null; plc = plc.succ()) {
          YPoint som = (YPoint) plc.getInfo();
          el.addPoint(som.x, som.y);
        }
      }
    }
  }

  /**
   * Loops with pattern 2 sort after all others, and the others sort by ascending source side.
   * Pattern-2 loops put the larger of their smaller side indices first, so a loop on sides 1 and 3
   * (minimum 1) comes before one on 0 and 2 (minimum 0).
   */
  final class PortComparator implements Comparator {
    int[] sideOrder = {0, 0, 1, 0};

    public int compare(Object a, Object b) {
      Edge ea = (Edge) a;
      Edge eb = (Edge) b;
      PortConstraint sca = getSourcePortConstraint(ea);
      PortConstraint scb = getSourcePortConstraint(eb);
      PortConstraint tca = getTargetPortConstraint(ea);
      PortConstraint tcb = getTargetPortConstraint(eb);
      int asrc = EdgeRouter.sideToIndex(sca.getSide(), 2);
      int bsrc = EdgeRouter.sideToIndex(scb.getSide(), 2);
      int atrg = EdgeRouter.sideToIndex(tca.getSide(), 0);
      int btrg = EdgeRouter.sideToIndex(tcb.getSide(), 0);
      int siA = (4 + atrg - asrc) & 3;
      int siB = (4 + btrg - bsrc) & 3;
      if (siA == 2 && siB == 2) {
        asrc = Math.min(asrc, atrg);
        bsrc = Math.min(bsrc, btrg);
        return -asrc + bsrc;
      } else {
        int soA = sideOrder[siA];
        int soB = sideOrder[siB];
        if (soA == soB) {
          return asrc - bsrc;
        } else {
          return soA - soB;
        }
      }
    }
  }

  /**
   * An explicit source constraint that names a side wins; otherwise the side is derived from the
   * target constraint, and no target information gives the same value as a west target. A target
   * constraint that passes none of the four side tests returns the source constraint as fetched.
   */
  PortConstraint getSourcePortConstraint(Edge e) {
    DataProvider dp = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    PortConstraint pc = null;
    if (dp != null) {
      pc = (PortConstraint) dp.get(e);
    }
    if (pc != null && !pc.isAtAnySide()) {
      return pc;
    }
    dp = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    if (dp == null) {
      return PortConstraint.create((byte) 1);
    }
    PortConstraint tpc = (PortConstraint) dp.get(e);
    if (tpc == null || tpc.isAtAnySide()) {
      return PortConstraint.create((byte) 1);
    } else if (tpc.isAtNorth()) {
      return PortConstraint.create((byte) 8);
    } else if (tpc.isAtWest()) {
      return PortConstraint.create((byte) 1);
    } else if (tpc.isAtSouth()) {
      return PortConstraint.create((byte) 4);
    } else if (tpc.isAtEast()) {
      return PortConstraint.create((byte) 2);
    } else {
      return pc;
    }
  }

  /**
   * Mirrors the source variant: an explicit target side wins, otherwise it follows the source
   * side, and a missing or side-less source constraint gives the same value as a north one.
   */
  PortConstraint getTargetPortConstraint(Edge e) {
    DataProvider dp = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    PortConstraint tpc = null;
    if (dp != null) {
      tpc = (PortConstraint) dp.get(e);
    }
    if (tpc != null && !tpc.isAtAnySide()) {
      return tpc;
    }
    dp = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    if (dp == null) {
      return PortConstraint.create((byte) 8);
    }
    PortConstraint pc = (PortConstraint) dp.get(e);
    if (pc == null || pc.isAtAnySide()) {
      return PortConstraint.create((byte) 8);
    } else if (pc.isAtNorth()) {
      return PortConstraint.create((byte) 8);
    } else if (pc.isAtWest()) {
      return PortConstraint.create((byte) 1);
    } else if (pc.isAtSouth()) {
      return PortConstraint.create((byte) 4);
    } else if (pc.isAtEast()) {
      return PortConstraint.create((byte) 2);
    } else {
      return tpc;
    }
  }

  /**
   * Unit step for each side index: 0 moves toward negative y, 1 toward positive x, 2 toward
   * positive y, 3 toward negative x. Ranks are multiplied by these to push points out from a side.
   */
  private static final double[] dx = {0, 1, 0, -1};
  private static final double[] dy = {-1, 0, 1, 0};
}
