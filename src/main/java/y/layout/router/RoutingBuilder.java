package y.layout.router;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeSet;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.util.Maps;

/**
 * Computes the routing tracks of a graph: the free space between the node
 * boxes, cut into vertical tracks along every x at which a node box begins or
 * ends, and into horizontal tracks along every such y. A track reaches from
 * one node box, or the border of the routing area, to the next one. The area
 * holds the nodes and the paths of the given edges, with a margin of twice the
 * minimum distance.
 */
class RoutingBuilder
{
  private final LayoutGraph graph;
  private final EdgeList edges;
  private int gridSpacing;
  private double minDistance;
  private boolean computeCrossings;

  private YList horizontalTracks;
  private YList verticalTracks;
  private DataMap trackData;
  private DataMap nodeTracks;
  private DataMap crossingTracks;

  // the vertical tracks of each x range between two cuts
  private YList[] verticalSlabs;
  private double[] verticalCuts;

  RoutingBuilder(LayoutGraph graph, EdgeList edges)
  {
    this.graph = graph;
    this.edges = edges;
  }

  /**
   * Sets the grid to whose lines the border of the routing area is moved out;
   * 0 for none.
   */
  public void setGridSpacing(int gridSpacing)
  {
    this.gridSpacing = gridSpacing;
  }

  public void setMinDistance(double minDistance)
  {
    this.minDistance = minDistance;
  }

  /**
   * Sets whether the vertical tracks that cross each horizontal one are
   * collected.
   */
  public void setComputeCrossings(boolean computeCrossings)
  {
    this.computeCrossings = computeCrossings;
  }

  /**
   * Sets the kind of tracks to build. Tracks are always built around all node
   * boxes, so every type gives the same tracks.
   */
  public void setRoutingType(byte routingType)
  {
  }

  public void build()
  {
    Rectangle2D box = LayoutTool.getBoundingBox(graph, graph.nodes(), edges.edges());
    double margin = Math.max(1.0, 2.0 * minDistance);
    double[] area = {box.getMinX() - margin, box.getMinY() - margin,
        box.getMaxX() + margin, box.getMaxY() + margin};
    if (gridSpacing > 0) {
      for (int i = 0; i < 4; i++) {
        area[i] = (i < 2 ? Math.floor(area[i] / gridSpacing) : Math.ceil(area[i] / gridSpacing)) * gridSpacing;
      }
    }
    trackData = Maps.createHashedDataMap();
    nodeTracks = Maps.createHashedDataMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      nodeTracks.set(nc.node(), new NodeTracks());
    }
    Node[] nodes = graph.getNodeArray();
    verticalTracks = buildTracks(nodes, true, area);
    horizontalTracks = buildTracks(nodes, false, area);
    crossingTracks = null;
    if (computeCrossings) {
      crossingTracks = Maps.createHashedDataMap();
      for (YCursor yc = horizontalTracks.cursor(); yc.ok(); yc.next()) {
        crossingTracks.set(yc.current(), findCrossingTracks((RouteTrack) yc.current()));
      }
    }
  }

  /**
   * Builds the tracks of one orientation. The cross axis (x for vertical
   * tracks) is cut at every node border; in each slab between two cuts the
   * nodes that cover the whole slab split it into tracks along the other axis.
   */
  private YList buildTracks(Node[] nodes, boolean vertical, double[] area)
  {
    final double[][] along = new double[nodes.length][];
    double[][] cross = new double[nodes.length][];
    TreeSet cutSet = new TreeSet();
    int c = vertical ? 0 : 1;
    int a = 1 - c;
    cutSet.add(new Double(area[c]));
    cutSet.add(new Double(area[c + 2]));
    for (int i = 0; i < nodes.length; i++) {
      double[] r = {graph.getX(nodes[i]), graph.getY(nodes[i]),
          graph.getX(nodes[i]) + graph.getWidth(nodes[i]), graph.getY(nodes[i]) + graph.getHeight(nodes[i])};
      cross[i] = new double[]{r[c], r[c + 2]};
      along[i] = new double[]{r[a], r[a + 2], i};
      cutSet.add(new Double(r[c]));
      cutSet.add(new Double(r[c + 2]));
    }
    double[] cuts = new double[cutSet.size()];
    int k = 0;
    for (java.util.Iterator it = cutSet.iterator(); it.hasNext(); ) {
      cuts[k++] = ((Double) it.next()).doubleValue();
    }
    YList[] slabs = new YList[cuts.length - 1];
    YList tracks = new YList();
    for (int s = 0; s + 1 < cuts.length; s++) {
      YList covering = new YList();
      for (int i = 0; i < nodes.length; i++) {
        if (cross[i][0] <= cuts[s] && cross[i][1] >= cuts[s + 1]) {
          covering.add(along[i]);
        }
      }
      double[][] blocks = (double[][]) covering.toArray(new double[covering.size()][]);
      Arrays.sort(blocks, new Comparator() {
        public int compare(Object o1, Object o2) {
          return Double.compare(((double[]) o1)[0], ((double[]) o2)[0]);
        }
      });
      slabs[s] = new YList();
      double start = area[a];
      YList startNodes = new YList();
      int b = 0;
      while (true) {
        double end = b < blocks.length ? blocks[b][0] : area[a + 2];
        if (end > start) {
          YList endNodes = new YList();
          for (int j = b; j < blocks.length && blocks[j][0] == end; j++) {
            endNodes.add(nodes[(int) blocks[j][2]]);
          }
          slabs[s].add(createTrack(vertical, cuts[s], cuts[s + 1], start, end, startNodes, endNodes));
        }
        if (b >= blocks.length) {
          break;
        }
        // skip the run of overlapping node boxes that begins here
        int first = b;
        double blockEnd = blocks[b][1];
        while (b < blocks.length && blocks[b][0] <= blockEnd) {
          blockEnd = Math.max(blockEnd, blocks[b][1]);
          b++;
        }
        start = Math.max(start, blockEnd);
        startNodes = new YList();
        for (int j = first; j < b; j++) {
          if (blocks[j][1] == blockEnd) {
            startNodes.add(nodes[(int) blocks[j][2]]);
          }
        }
      }
      if (s > 0) {
        linkNeighbors(slabs[s - 1], slabs[s]);
      }
      tracks.addAll(slabs[s]);
    }
    if (vertical) {
      verticalSlabs = slabs;
      verticalCuts = cuts;
    }
    return tracks;
  }

  /**
   * Creates a track and registers it with the nodes at its two ends.
   */
  private RouteTrack createTrack(boolean vertical, double crossLow, double crossHigh,
      double start, double end, YList startNodes, YList endNodes)
  {
    RouteTrack track = vertical
        ? new RouteTrack(new YPoint(crossLow, start), new YPoint(crossHigh, end), true)
        : new RouteTrack(new YPoint(start, crossLow), new YPoint(end, crossHigh), false);
    NodeTracks ends = new NodeTracks();
    if (vertical) {
      ends.top = startNodes;
      ends.bottom = endNodes;
    } else {
      ends.left = startNodes;
      ends.right = endNodes;
    }
    trackData.set(track, ends);
    for (YCursor yc = startNodes.cursor(); yc.ok(); yc.next()) {
      NodeTracks sides = (NodeTracks) nodeTracks.get(yc.current());
      (vertical ? sides.bottom : sides.right).add(track);
    }
    for (YCursor yc = endNodes.cursor(); yc.ok(); yc.next()) {
      NodeTracks sides = (NodeTracks) nodeTracks.get(yc.current());
      (vertical ? sides.top : sides.left).add(track);
    }
    return track;
  }

  // links the tracks of two neighboring slabs that overlap along the tracks
  private static void linkNeighbors(YList lowerSlab, YList upperSlab)
  {
    for (YCursor lc = lowerSlab.cursor(); lc.ok(); lc.next()) {
      RouteTrack lower = (RouteTrack) lc.current();
      for (YCursor uc = upperSlab.cursor(); uc.ok(); uc.next()) {
        RouteTrack upper = (RouteTrack) uc.current();
        if (lower.getLowerPosition() < upper.getUpperPosition()
            && upper.getLowerPosition() < lower.getUpperPosition()) {
          lower.upperNeighbors.add(upper);
          upper.lowerNeighbors.add(lower);
        }
      }
    }
  }

  // the vertical tracks whose rectangle overlaps that of the horizontal track
  private YList findCrossingTracks(RouteTrack horizontal)
  {
    YList result = new YList();
    int s = Arrays.binarySearch(verticalCuts, horizontal.minCorner.x);
    for (s = s < 0 ? Math.max(0, -s - 2) : s; s < verticalSlabs.length && verticalCuts[s] < horizontal.maxCorner.x; s++) {
      for (YCursor yc = verticalSlabs[s].cursor(); yc.ok(); yc.next()) {
        RouteTrack vertical = (RouteTrack) yc.current();
        if (vertical.minCorner.y < horizontal.maxCorner.y && horizontal.minCorner.y < vertical.maxCorner.y) {
          result.add(vertical);
        }
      }
    }
    return result;
  }

  public YList getHorizontalTracks()
  {
    return horizontalTracks;
  }

  public YList getVerticalTracks()
  {
    return verticalTracks;
  }

  /**
   * Returns the NodeTracks of each track: the nodes at its ends.
   */
  public DataProvider getTrackData()
  {
    return trackData;
  }

  /**
   * Returns the NodeTracks of each node: the tracks at its sides.
   */
  public DataProvider getNodeTracks()
  {
    return nodeTracks;
  }

  /**
   * Returns the YList of crossing vertical tracks of each horizontal track,
   * or null if crossings are not computed.
   */
  public DataProvider getCrossingTracks()
  {
    return crossingTracks;
  }
}
