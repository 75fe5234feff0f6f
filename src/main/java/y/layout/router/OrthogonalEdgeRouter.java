package y.layout.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.TreeSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.PortConstraint;
import y.util.GraphHider;

/**
 * Routes the edges of a laid-out graph orthogonally around the node boxes.
 * Each edge gets the cheapest path on a grid of lines that run at the minimum
 * distance beside the node boxes and through its possible ports; the cost of a
 * path is its length plus a cost for each bend and each crossing with another
 * edge, while running along another edge costs twice the length and running
 * through a node box or its margin a thousand times. The ports come from the edge's port candidates and port
 * constraints; an end without them may use the middle of any side. Then the
 * segments are spread over the free space next to each node side.
 * <p>
 * The sphere of action chooses the edges: 0 all edges, 2 the edges that the
 * DataProvider under the selected edges key marks, 4 the edges at the nodes
 * that the DataProvider under the selected nodes key marks.
 */
public class OrthogonalEdgeRouter extends AbstractLayoutStage
{
  public static boolean flowFlag;
  public static boolean stateFlag;
  public static boolean z;

  /**
   * The key of an edge DataProvider that gives a {@link BusDescriptor} for
   * the edges of a bus. Edges with equal descriptors may share their segments
   * and do not count as crossing each other; the edges of a fixed bus keep
   * their paths. The segments of a bus are not spread.
   */
  public static final Object BUS_DESCRIPTOR_DPKEY = "y.layout.router.OrthogonalEdgeRouter.BUS_DESCRIPTOR_DPKEY";

  // the cost factor of a path's length inside a node box or its margin
  private static final double BLOCKED_FACTOR = 1000.0;

  // the width of the channel around the outside of all nodes, for the lines
  // of a center to space ratio
  private static final double CHANNEL_OUTSIDE = 20.0;

  private static final int EAST = 0;
  private static final int SOUTH = 1;
  private static final int WEST = 2;
  private static final int NORTH = 3;
  private static final int NO_DIRECTION = 4;

  private byte sphereOfAction;
  private Object selectedEdgesDpKey = Layouter.SELECTED_EDGES;
  private Object selectedNodesDpKey = Layouter.SELECTED_NODES;
  private double minimumDistance = 4.0;
  private double crossingCost = 1.0;

  // the cost of a bend, in units of length
  double bendCost = 20.0;

  // where lines run in the gaps between node borders: 1 in the middle, 0 at
  // the borders; negative for lines at the minimum distance beside the nodes
  double centerToSpaceRatio = -1.0;

  public OrthogonalEdgeRouter()
  {
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  /**
   * Runs the core layouter, if any, then routes the edges of the sphere of
   * action and spreads their segments.
   */
  public void doLayout(LayoutGraph graph)
  {
    doLayoutCore(graph);
    OrthogonalRouterStage stage = new OrthogonalRouterStage();
    stage.routingMode = sphereOfAction;
    stage.selectedEdgesKey = selectedEdgesDpKey;
    stage.selectedNodesKey = selectedNodesDpKey;
    stage.minDistance = minimumDistance;
    // spare tracks lie twice the minimum distance apart: without a distance there are none
    stage.setOption("addS", Boolean.valueOf(minimumDistance > 0));
    final GraphHider busHider = new GraphHider(graph);
    // the stage checks the selection before it runs the routing as its core
    stage.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        return true;
      }

      public void doLayout(LayoutGraph g) {
        route(g, selectEdges(g));
        DataProvider buses = g.getDataProvider(BUS_DESCRIPTOR_DPKEY);
        EdgeList busEdges = new EdgeList();
        for (EdgeCursor ec = g.edges(); buses != null && ec.ok(); ec.next()) {
          if (buses.get(ec.edge()) != null) {
            busEdges.add(ec.edge());
          }
        }
        busHider.hide(busEdges);
      }
    });
    stage.doLayout(graph);
    busHider.unhideAll();
  }

  // the edges of the sphere of action, but those of fixed buses
  private EdgeList selectEdges(LayoutGraph graph)
  {
    DataProvider edgeSelection = sphereOfAction == 2 ? graph.getDataProvider(selectedEdgesDpKey) : null;
    DataProvider nodeSelection = sphereOfAction == 4 ? graph.getDataProvider(selectedNodesDpKey) : null;
    DataProvider buses = graph.getDataProvider(BUS_DESCRIPTOR_DPKEY);
    EdgeList result = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Object bus = buses != null ? buses.get(e) : null;
      if ((edgeSelection == null || edgeSelection.getBool(e))
          && (nodeSelection == null || nodeSelection.getBool(e.source()) || nodeSelection.getBool(e.target()))
          && (bus == null || !((BusDescriptor) bus).isFixed())) {
        result.add(e);
      }
    }
    return result;
  }

  /**
   * Gives each of the edges the cheapest orthogonal path, shorter edges first.
   * The paths of the other edges count for crossings.
   */
  void route(final LayoutGraph graph, EdgeList edges)
  {
    DataProvider buses = graph.getDataProvider(BUS_DESCRIPTOR_DPKEY);
    Node[] nodes = graph.getNodeArray();
    double[][] lines = gridLines(graph, nodes);
    SegmentIndex index = new SegmentIndex();
    EdgeMap routed = graph.createEdgeMap();
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      routed.setBool(ec.edge(), true);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!routed.getBool(ec.edge())) {
        index.add(graph.getPathList(ec.edge()), buses != null ? buses.get(ec.edge()) : null);
      }
    }
    graph.disposeEdgeMap(routed);
    Edge[] order = edges.toEdgeArray();
    Arrays.sort(order, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(span(graph, (Edge) o1), span(graph, (Edge) o2));
      }
    });
    for (int i = 0; i < order.length; i++) {
      Object bus = buses != null ? buses.get(order[i]) : null;
      YList path = findPath(graph, order[i], nodes, lines, index, bus);
      graph.setPath(order[i], path);
      index.add(path, bus);
    }
  }

  private static double span(LayoutGraph graph, Edge e)
  {
    return Math.abs(graph.getCenterX(e.source()) - graph.getCenterX(e.target()))
        + Math.abs(graph.getCenterY(e.source()) - graph.getCenterY(e.target()));
  }

  /**
   * Returns the x lines and the y lines of the grid that all edges share:
   * beside each node box at the minimum distance, or, with a center to space
   * ratio, in each gap between two successive node borders.
   */
  private double[][] gridLines(LayoutGraph graph, Node[] nodes)
  {
    TreeSet[] borders = {new TreeSet(), new TreeSet()};
    for (int i = 0; i < nodes.length; i++) {
      double[] box = {graph.getX(nodes[i]), graph.getY(nodes[i]), graph.getWidth(nodes[i]), graph.getHeight(nodes[i])};
      for (int k = 0; k < 2; k++) {
        borders[k].add(new Double(box[k] - minimumDistance));
        borders[k].add(new Double(box[k] + box[k + 2] + minimumDistance));
      }
    }
    double[][] lines = new double[2][];
    for (int k = 0; k < 2; k++) {
      double[] b = toArray(borders[k]);
      if (centerToSpaceRatio >= 0 && b.length > 0) {
        TreeSet channel = new TreeSet();
        double outer = minimumDistance + CHANNEL_OUTSIDE;
        double[] cuts = new double[b.length + 2];
        System.arraycopy(b, 0, cuts, 1, b.length);
        cuts[0] = b[0] - outer;
        cuts[cuts.length - 1] = b[b.length - 1] + outer;
        for (int i = 0; i + 1 < cuts.length; i++) {
          double inset = (cuts[i + 1] - cuts[i]) * centerToSpaceRatio / 2;
          channel.add(new Double(cuts[i] + inset));
          channel.add(new Double(cuts[i + 1] - inset));
        }
        b = toArray(channel);
      }
      lines[k] = b;
    }
    return lines;
  }

  private static double[] toArray(Collection values)
  {
    double[] result = new double[values.size()];
    int i = 0;
    for (Iterator it = values.iterator(); it.hasNext(); ) {
      result[i++] = ((Double) it.next()).doubleValue();
    }
    return result;
  }

  /**
   * Returns the cheapest path of the edge, from a source port to a target
   * port, on the shared grid lines and the lines through the edge's ports.
   */
  private YList findPath(LayoutGraph graph, Edge e, Node[] nodes, double[][] lines, SegmentIndex index, Object bus)
  {
    Collection sourceCandidates = EdgePortCandidates.collectConstraintCandidate(graph, e,
        EdgePortCandidates.copyPortCandidates(graph, e, true), true);
    Collection targetCandidates = EdgePortCandidates.collectConstraintCandidate(graph, e,
        EdgePortCandidates.copyPortCandidates(graph, e, false), false);
    if (e.isSelfLoop()) {
      sourceCandidates = sourceCandidates != null ? sourceCandidates : new ArrayList();
      targetCandidates = targetCandidates != null ? targetCandidates : new ArrayList();
      EdgePortCandidates.resolveSelfLoop(graph, e, sourceCandidates, targetCandidates);
    }
    double[][] sources = ports(graph, e.source(), sourceCandidates);
    double[][] targets = ports(graph, e.target(), targetCandidates);
    double[] xs = withPorts(lines[0], sources, targets, 0);
    double[] ys = withPorts(lines[1], sources, targets, 1);
    int nx = xs.length;
    int ny = ys.length;

    // blocked[0]: the move from (i, j) to (i + 1, j); blocked[1]: to (i, j + 1)
    boolean[][] blocked = {new boolean[nx * ny], new boolean[nx * ny]};
    for (int n = 0; n < nodes.length; n++) {
      boolean end = nodes[n] == e.source() || nodes[n] == e.target();
      double d = end ? 0 : minimumDistance;
      double x0 = graph.getX(nodes[n]) - d;
      double y0 = graph.getY(nodes[n]) - d;
      double x1 = graph.getX(nodes[n]) + graph.getWidth(nodes[n]) + d;
      double y1 = graph.getY(nodes[n]) + graph.getHeight(nodes[n]) + d;
      // the box of an end node is closed, so that no path runs along its border
      for (int j = first(ys, y0, !end); j < ny && (end ? ys[j] <= y1 : ys[j] < y1); j++) {
        for (int i = Math.max(0, first(xs, x0, true) - 1); i + 1 < nx && xs[i] < x1; i++) {
          blocked[0][j * nx + i] = true;
        }
      }
      for (int i = first(xs, x0, !end); i < nx && (end ? xs[i] <= x1 : xs[i] < x1); i++) {
        for (int j = Math.max(0, first(ys, y0, true) - 1); j + 1 < ny && ys[j] < y1; j++) {
          blocked[1][j * nx + i] = true;
        }
      }
    }

    double[] targetCost = new double[nx * ny];
    Arrays.fill(targetCost, Double.POSITIVE_INFINITY);
    for (int t = 0; t < targets.length; t++) {
      int p = point(xs, ys, targets[t]);
      targetCost[p] = Math.min(targetCost[p], targets[t][2]);
    }
    int sink = nx * ny * 5;
    double[] cost = new double[sink + 1];
    Arrays.fill(cost, Double.POSITIVE_INFINITY);
    int[] pred = new int[sink + 1];
    PriorityQueue queue = new PriorityQueue(64, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(((double[]) o1)[0], ((double[]) o2)[0]);
      }
    });
    for (int s = 0; s < sources.length; s++) {
      int state = point(xs, ys, sources[s]) * 5 + NO_DIRECTION;
      if (sources[s][2] < cost[state]) {
        cost[state] = sources[s][2];
        pred[state] = -1;
        queue.add(new double[]{cost[state] + estimate(xs, ys, state / 5, targets, bus), state, cost[state]});
      }
    }
    while (!queue.isEmpty()) {
      double[] entry = (double[]) queue.poll();
      int state = (int) entry[1];
      if (entry[2] > cost[state]) {
        continue;
      }
      if (state == sink) {
        break;
      }
      int p = state / 5;
      int dir = state % 5;
      if (cost[state] + targetCost[p] < cost[sink]) {
        cost[sink] = cost[state] + targetCost[p];
        pred[sink] = state;
        queue.add(new double[]{cost[sink], sink, cost[sink]});
      }
      int i = p % nx;
      int j = p / nx;
      for (int nd = 0; nd < 4; nd++) {
        int ni = nd == EAST ? i + 1 : nd == WEST ? i - 1 : i;
        int nj = nd == SOUTH ? j + 1 : nd == NORTH ? j - 1 : j;
        if (dir != NO_DIRECTION && nd == (dir + 2) % 4 || ni < 0 || nj < 0 || ni >= nx || nj >= ny) {
          continue;
        }
        boolean horizontal = nd == EAST || nd == WEST;
        double from = horizontal ? xs[i] : ys[j];
        double to = horizontal ? xs[ni] : ys[nj];
        double line = horizontal ? ys[j] : xs[i];
        double length = Math.abs(to - from);
        double c = cost[state] + (dir != NO_DIRECTION && nd != dir ? bendCost : 0)
            + index.crossings(horizontal, line, from, to, bus) * crossingCost * bendCost;
        if (blocked[horizontal ? 0 : 1][Math.min(j, nj) * nx + Math.min(i, ni)]) {
          c += length * BLOCKED_FACTOR;
        }
        double shared = index.overlap(horizontal, line, from, to, bus, true);
        c += length - shared + index.overlap(horizontal, line, from, to, bus, false);
        int next = (nj * nx + ni) * 5 + nd;
        if (c < cost[next]) {
          cost[next] = c;
          pred[next] = state;
          queue.add(new double[]{c + estimate(xs, ys, next / 5, targets, bus), next, c});
        }
      }
    }

    // the points where the direction changes, from the target back to the source
    YList path = new YList();
    int last = pred[sink];
    path.addFirst(new YPoint(xs[last / 5 % nx], ys[last / 5 / nx]));
    for (int state = last; pred[state] >= 0; state = pred[state]) {
      int previous = pred[state];
      if (pred[previous] < 0 || previous % 5 != state % 5) {
        path.addFirst(new YPoint(xs[previous / 5 % nx], ys[previous / 5 / nx]));
      }
    }
    if (path.size() == 1) {
      path.add(path.first());
    }
    return path;
  }

  // the index of the first value larger than v, or not smaller than v
  private static int first(double[] values, double v, boolean larger)
  {
    int i = 0;
    while (i < values.length && (larger ? values[i] <= v : values[i] < v)) {
      i++;
    }
    return i;
  }

  private static int point(double[] xs, double[] ys, double[] port)
  {
    return Arrays.binarySearch(ys, port[1]) * xs.length + Arrays.binarySearch(xs, port[0]);
  }

  // a lower bound of the cost to the nearest target; 0 for a bus, whose
  // shared segments cost nothing
  private static double estimate(double[] xs, double[] ys, int p, double[][] targets, Object bus)
  {
    double result = bus != null ? 0 : Double.POSITIVE_INFINITY;
    for (int t = 0; t < targets.length; t++) {
      result = Math.min(result, Math.abs(xs[p % xs.length] - targets[t][0]) + Math.abs(ys[p / xs.length] - targets[t][1]));
    }
    return result;
  }

  private static double[] withPorts(double[] lines, double[][] sources, double[][] targets, int k)
  {
    TreeSet values = new TreeSet();
    for (int i = 0; i < lines.length; i++) {
      values.add(new Double(lines[i]));
    }
    for (int i = 0; i < sources.length; i++) {
      values.add(new Double(sources[i][k]));
    }
    for (int i = 0; i < targets.length; i++) {
      values.add(new Double(targets[i][k]));
    }
    return toArray(values);
  }

  /**
   * Returns the possible ports of an edge end as {x, y, cost}: for each
   * candidate and each of its directions a point on that side of the node, at
   * the candidate's offset if it is fixed and else in the middle of the side.
   * Without candidates, the middles of all four sides.
   */
  private static double[][] ports(LayoutGraph graph, Node v, Collection candidates)
  {
    if (candidates == null || candidates.isEmpty()) {
      candidates = new ArrayList();
      candidates.add(PortCandidate.createCandidate(255));
    }
    double x = graph.getX(v);
    double y = graph.getY(v);
    double w = graph.getWidth(v);
    double h = graph.getHeight(v);
    YList result = new YList();
    for (Iterator it = candidates.iterator(); it.hasNext(); ) {
      PortCandidate pc = (PortCandidate) it.next();
      int directions = (pc.getDirection() & 15) != 0 ? pc.getDirection() & 15 : 15;
      double px = pc.isFixed() ? Math.max(x, Math.min(x + w, x + w / 2 + pc.getXOffset())) : x + w / 2;
      double py = pc.isFixed() ? Math.max(y, Math.min(y + h, y + h / 2 + pc.getYOffset())) : y + h / 2;
      if ((directions & PortConstraint.NORTH) != 0) {
        result.add(new double[]{px, y, pc.getCost()});
      }
      if ((directions & PortConstraint.SOUTH) != 0) {
        result.add(new double[]{px, y + h, pc.getCost()});
      }
      if ((directions & PortConstraint.EAST) != 0) {
        result.add(new double[]{x + w, py, pc.getCost()});
      }
      if ((directions & PortConstraint.WEST) != 0) {
        result.add(new double[]{x, py, pc.getCost()});
      }
    }
    return (double[][]) result.toArray(new double[result.size()][]);
  }

  public byte getSphereOfAction()
  {
    return sphereOfAction;
  }

  /**
   * Sets which edges are routed: 0 all, 2 the selected edges, 4 the edges at
   * selected nodes.
   */
  public void setSphereOfAction(byte sphereOfAction)
  {
    this.sphereOfAction = sphereOfAction;
  }

  public Object getSelectedEdgesDpKey()
  {
    return selectedEdgesDpKey;
  }

  public void setSelectedEdgesDpKey(Object selectedEdgesDpKey)
  {
    this.selectedEdgesDpKey = selectedEdgesDpKey;
  }

  public Object getSelectedNodesDpKey()
  {
    return selectedNodesDpKey;
  }

  /**
   * Returns the distance that paths keep from the nodes that they do not end
   * at, and that spread segments keep from each other (twice as much).
   */
  public double getMinimumDistance()
  {
    return minimumDistance;
  }

  public void setMinimumDistance(double minimumDistance)
  {
    this.minimumDistance = minimumDistance;
  }

  /**
   * Sets the cost of a crossing of two edges, in bends.
   */
  public void setCrossingCost(double crossingCost)
  {
    this.crossingCost = crossingCost;
  }

  /**
   * The orthogonal segments of the paths, by their line, for counting the
   * crossings of a move and finding the segments a bus shares.
   */
  private static class SegmentIndex
  {
    // x of a vertical segment, y of a horizontal one -> YList of Entry
    private final TreeMap vertical = new TreeMap();
    private final TreeMap horizontal = new TreeMap();

    void add(YList path, Object bus)
    {
      YPoint p = null;
      for (YCursor yc = path.cursor(); yc.ok(); yc.next()) {
        YPoint q = (YPoint) yc.current();
        if (p != null && (p.x == q.x) != (p.y == q.y)) {
          boolean isVertical = p.x == q.x;
          TreeMap map = isVertical ? vertical : horizontal;
          Double line = new Double(isVertical ? p.x : p.y);
          YList entries = (YList) map.get(line);
          if (entries == null) {
            entries = new YList();
            map.put(line, entries);
          }
          entries.add(new Entry(isVertical ? Math.min(p.y, q.y) : Math.min(p.x, q.x),
              isVertical ? Math.max(p.y, q.y) : Math.max(p.x, q.x), bus));
        }
        p = q;
      }
    }

    /**
     * Counts the segments of other buses that cross a move along the line
     * from one coordinate to the other; a crossing at the end of the move
     * counts, one at its start does not.
     */
    int crossings(boolean horizontalMove, double line, double from, double to, Object bus)
    {
      TreeMap across = horizontalMove ? vertical : horizontal;
      int count = 0;
      Collection crossed = (from < to
          ? across.subMap(new Double(from), false, new Double(to), true)
          : across.subMap(new Double(to), true, new Double(from), false)).values();
      for (Iterator it = crossed.iterator(); it.hasNext(); ) {
        for (YCursor yc = ((YList) it.next()).cursor(); yc.ok(); yc.next()) {
          Entry entry = (Entry) yc.current();
          if (entry.low < line && line < entry.high && (bus == null || !bus.equals(entry.bus))) {
            count++;
          }
        }
      }
      return count;
    }

    /**
     * Returns the length of the move that segments on its line cover: those
     * of the same bus, or those of other edges. Overlapping segments count
     * each.
     */
    double overlap(boolean horizontalMove, double line, double from, double to, Object bus, boolean sameBus)
    {
      YList entries = (YList) (horizontalMove ? horizontal : vertical).get(new Double(line));
      double length = 0;
      for (YCursor yc = entries != null ? entries.cursor() : null; yc != null && yc.ok(); yc.next()) {
        Entry entry = (Entry) yc.current();
        if (bus != null && bus.equals(entry.bus) == sameBus || bus == null && !sameBus) {
          length += Math.max(0, Math.min(entry.high, Math.max(from, to)) - Math.max(entry.low, Math.min(from, to)));
        }
      }
      return sameBus ? Math.min(length, Math.abs(to - from)) : length;
    }
  }

  private static class Entry
  {
    final double low;
    final double high;
    final Object bus;

    Entry(double low, double high, Object bus)
    {
      this.low = low;
      this.high = high;
      this.bus = bus;
    }
  }
}
