package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Shows and hides the partitions of a graph: the nodes that have the same partition id,
 * with their edges.
 */
public class GraphPartitionManager {

  private final Graph graph;
  private final GraphHider hider;
  private Map partitions;

  /** partitionId gives the partition id of each node. */
  public GraphPartitionManager(Graph graph, DataProvider partitionId) {
    this.graph = graph;
    this.hider = new GraphHider(graph);
    initPartitions(partitionId);
  }

  /** Reads the partition ids of the nodes of the graph. */
  public void initPartitions(DataProvider partitionId) {
    partitions = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object id = partitionId.get(nc.node());
      NodeList nodes = (NodeList) partitions.get(id);
      if (nodes == null) {
        partitions.put(id, nodes = new NodeList());
      }
      nodes.add(nc.node());
    }
  }

  /** Hides everything but the partition id. */
  public void displayPartition(Object id) {
    hideAll();
    unhidePartition(id);
  }

  public void hidePartition(Object id) {
    NodeList nodes = partition(id);
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (v.getGraph() != null) {
        hider.hide(v);
      }
    }
  }

  /** Shows the nodes of partition id and their edges to shown nodes. */
  public void unhidePartition(Object id) {
    hider.unhideNodes(partition(id), true);
  }

  public void hideAll() {
    hider.hideAll();
  }

  public void unhideAll() {
    hider.unhideAll();
  }

  private NodeList partition(Object id) {
    NodeList nodes = (NodeList) partitions.get(id);
    return nodes != null ? nodes : new NodeList();
  }
}
