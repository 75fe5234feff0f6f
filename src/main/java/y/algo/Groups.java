package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.util.Maps;

/**
 * Partitions the nodes of graphs into groups.
 */
public class Groups
{
  private Groups()
  {
  }

  /**
   * Groups the nodes by the edge betweenness clustering of Girvan and Newman: the edge that lies
   * on the most shortest paths is removed until the graph falls into
   * <code>maxGroupCount</code> connected components; of the partitions passed on the way with at
   * least <code>minGroupCount</code> groups, the one that {@link EdgeMeasure#defaultMeasure()}
   * rates best is stored in <code>groupIDs</code> as group indices from 0.
   * Shortest paths are counted in edges, with edge directions ignored; <code>directed</code> and
   * <code>edgeCosts</code> are not read.
   * @return the number of groups
   */
  public static int edgeBetweennessClustering(Graph graph, NodeMap groupIDs, boolean directed,
      int minGroupCount, int maxGroupCount, DataProvider edgeCosts)
  {
    return edgeBetweennessClustering(graph, groupIDs, minGroupCount, maxGroupCount, 0);
  }

  /**
   * Like {@link #edgeBetweennessClustering(Graph, NodeMap, boolean, int, int, DataProvider)}.
   * With a <code>qualityTimeRatio</code> below 0.5 the betweenness is estimated from a sample of
   * start nodes, which is faster. <code>refine</code> is not read.
   */
  public static int edgeBetweennessClustering(Graph graph, NodeMap groupIDs, double qualityTimeRatio,
      int minGroupCount, int maxGroupCount, boolean refine)
  {
    return edgeBetweennessClustering(graph, groupIDs, minGroupCount, maxGroupCount,
        qualityTimeRatio < 0.5 ? 1 : 0);
  }

  private static int edgeBetweennessClustering(Graph graph, NodeMap groupIDs, int minGroupCount,
      int maxGroupCount, int betweennessMode)
  {
    final Edge[] edges = graph.getEdgeArray();
    final EdgeMeasure measure = EdgeMeasure.defaultMeasure();
    final BetweennessCentrality centrality = new BetweennessCentrality();
    centrality.setMode(betweennessMode);
    final NodeMap components = Maps.createIndexNodeMap(new int[graph.N()]);
    final EdgeMap betweenness = graph.createEdgeMap();
    final EdgeList removed = new EdgeList();
    int bestCount = -1;
    double bestQuality = 0;
    while (true) {
      final int count = GraphConnectivity.connectedComponents(graph, components);
      if (count >= minGroupCount || graph.E() == 0) {
        final double quality = measure.measure(edges, components, count);
        if (bestCount < 0 || quality > bestQuality) {
          bestCount = count;
          bestQuality = quality;
          for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            groupIDs.setInt(nc.node(), components.getInt(nc.node()));
          }
        }
      }
      if (count >= maxGroupCount || graph.E() == 0) {
        break;
      }
      centrality.compute(graph, betweenness);
      Edge max = graph.firstEdge();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (betweenness.getDouble(ec.edge()) > betweenness.getDouble(max)) {
          max = ec.edge();
        }
      }
      graph.hide(max);
      removed.push(max);
    }
    while (!removed.isEmpty()) {
      graph.unhide(removed.popEdge());
    }
    graph.disposeEdgeMap(betweenness);
    return bestCount;
  }

  /**
   * Groups the nodes by biconnected components: each node gets the index of a biconnected
   * component that it belongs to, and each node without edges an index of its own.
   */
  public static void biconnectedComponentGrouping(Graph graph, NodeMap groupIDs)
  {
    final EdgeList[] components = GraphConnectivity.biconnectedComponents(graph);
    final boolean[] grouped = new boolean[graph.N()];
    for (int i = 0; i < components.length; i++) {
      for (EdgeCursor ec = components[i].edges(); ec.ok(); ec.next()) {
        group(ec.edge().source(), i, groupIDs, grouped);
        group(ec.edge().target(), i, groupIDs, grouped);
      }
    }
    int next = components.length;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!grouped[nc.node().index()]) {
        group(nc.node(), next++, groupIDs, grouped);
      }
    }
  }

  private static void group(Node node, int id, NodeMap groupIDs, boolean[] grouped)
  {
    if (!grouped[node.index()]) {
      grouped[node.index()] = true;
      groupIDs.setInt(node, id);
    }
  }
}
