package y.layout.planar;

import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.util.YRandom;

/**
 * Orders the nodes of a graph for the overlap-graph planarizer: it takes a node of least
 * remaining degree next to the node placed last, or of the remaining nodes if it has no free
 * neighbour.
 */
public class VertexOrder {
  protected Graph graph;
  /** the degree of each node among the nodes not yet placed */
  protected int[] degree;
  protected boolean[] selected;
  protected boolean allowRandomization;
  /** the free neighbours of the node placed last */
  protected ArrayList neighbors;
  protected ArrayList candidateList;
  protected YRandom random = new YRandom();

  public void setGraph(Graph graph) {
    this.graph = graph;
    neighbors = new ArrayList();
    candidateList = new ArrayList();
  }

  /** If set, a node is drawn at random among the candidates of least degree. */
  public void setAllowRandomization(boolean allowRandomization) {
    this.allowRandomization = allowRandomization;
  }

  /** Clears the given list and fills it with all nodes of the graph in order. */
  public void computeVertexOrder(NodeList order) {
    order.clear();
    initDegrees();
    ArrayList remaining = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      remaining.add(nc.node());
    }
    neighbors.clear();
    while (!remaining.isEmpty()) {
      getMinDegreeNodes(neighbors, candidateList);
      if (candidateList.isEmpty()) {
        getMinDegreeNodes(remaining, candidateList);
      }
      if (candidateList.isEmpty()) {
        throw new RuntimeException("VertexOrder: no node can be placed");
      }
      selectNode(remaining, candidateList, neighbors, order);
    }
  }

  protected void initDegrees() {
    degree = new int[graph.N()];
    selected = new boolean[graph.N()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      degree[nc.node().index()] = nc.node().degree();
    }
  }

  /** Puts the unplaced nodes of least degree among the given nodes into result. */
  protected void getMinDegreeNodes(ArrayList nodes, ArrayList result) {
    result.clear();
    int min = Integer.MAX_VALUE;
    for (int i = 0; i < nodes.size(); i++) {
      Node n = (Node) nodes.get(i);
      if (!selected[n.index()]) {
        if (degree[n.index()] < min) {
          min = degree[n.index()];
          result.clear();
        }
        if (degree[n.index()] == min) {
          result.add(n);
        }
      }
    }
  }

  /**
   * Appends a node of the candidates to the order and removes it from the remaining nodes; its
   * free neighbours become the new neighbour list.
   */
  protected void selectNode(ArrayList remaining, ArrayList candidates, ArrayList modifiedNodes, NodeList order) {
    Node n = allowRandomization ? randomSelectNode(candidates) : (Node) candidates.get(0);
    remaining.remove(n);
    order.add(n);
    selected[n.index()] = true;
    modifiedNodes.clear();
    for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node opposite = e.opposite(n);
      if (!selected[opposite.index()]) {
        degree[opposite.index()]--;
        modifiedNodes.add(opposite);
      }
    }
  }

  protected Node randomSelectNode(ArrayList nodes) {
    return (Node) nodes.get(random.nextInt(nodes.size()));
  }
}
