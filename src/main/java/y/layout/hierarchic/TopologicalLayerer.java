package y.layout.hierarchic;

import y.algo.GraphConnectivity;
import y.algo.NodeOrders;
import y.algo.RankAssignments;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.util.DataProviders;
import y.util.GraphPartitionManager;

/**
 * Layers the nodes along a topological order. Edges against the order are reversed.
 * With ranking policy {@link #NO_RERANKING} each node goes to the first layer below all its
 * predecessors; with {@link #TIGHT_TREE} the layers are re-ranked by network simplex so that
 * the total edge length is minimal.
 */
public class TopologicalLayerer implements Layerer {
  /** Ranking policy: longest path from the top. */
  public static final byte NO_RERANKING = 0;
  /** Ranking policy: minimal total edge length. */
  public static final byte TIGHT_TREE = 2;

  private byte rankingPolicy = NO_RERANKING;

  public void setRankingPolicy(byte rankingPolicy) {
    this.rankingPolicy = rankingPolicy;
  }

  public byte getRankingPolicy() {
    return rankingPolicy;
  }

  public int assignNodeLayer(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges) {
    NodeList order = order(graph);
    NodeOrders.toNodeMap(order, layer);
    reversedEdges.addAll(EdgeReverser.reverseUpwardEdges(graph, layer));

    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      int l = 0;
      for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
        l = Math.max(l, layer.getInt(e.source()) + 1);
      }
      layer.setInt(n, l);
    }

    if (rankingPolicy == TIGHT_TREE && graph.E() > 0) {
      DataProvider one = DataProviders.createConstantDataProvider(new Integer(1));
      // network simplex needs a connected graph, so each component is ranked on its own
      NodeMap component = graph.createNodeMap();
      int count = GraphConnectivity.connectedComponents(graph, component);
      GraphPartitionManager components = new GraphPartitionManager(graph, component);
      for (int i = 0; i < count; i++) {
        components.displayPartition(new Integer(i));
        RankAssignments.simplex(graph, layer, one, one);
      }
      components.unhideAll();
      graph.disposeNodeMap(component);
    }
    return new GivenLayersLayerer().normalize(graph, layer, layer);
  }

  /**
   * The order in which the nodes are layered: a topological order, or for a cyclic graph
   * the reversed completion order of a depth first search.
   */
  protected NodeList order(LayoutGraph graph) {
    return NodeOrders.topological(graph);
  }
}
