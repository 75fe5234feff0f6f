package y.algo;

import java.util.ArrayList;
import java.util.List;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Breadth first search.
 */
public class Bfs
{
  private Bfs()
  {
  }

  /**
   * Returns the layers of an undirected breadth first search from the nodes for which
   * <code>isStart</code> yields <code>true</code>.
   * @see #getLayers(Graph, NodeList, boolean, NodeMap)
   */
  public static NodeList[] getLayers(Graph graph, DataProvider isStart, NodeMap layerIdMap)
  {
    final NodeList start = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (isStart.getBool(nc.node())) {
        start.add(nc.node());
      }
    }
    return getLayers(graph, start, false, layerIdMap);
  }

  /**
   * Returns the layers of an undirected breadth first search from the given nodes.
   * @see #getLayers(Graph, NodeList, boolean, NodeMap)
   */
  public static NodeList[] getLayers(Graph graph, NodeList startNodes, NodeMap layerIdMap)
  {
    return getLayers(graph, startNodes, false, layerIdMap);
  }

  /**
   * Returns the layers of a breadth first search: layer 0 holds the start nodes, layer i the
   * nodes whose shortest path from a start node has i edges. The layer of each node is stored
   * in <code>layerIdMap</code>; nodes that are not reached get -1.
   * @param directed whether edges are only followed from source to target
   */
  public static NodeList[] getLayers(Graph graph, NodeList startNodes, boolean directed, NodeMap layerIdMap)
  {
    final int[] layerIds = new int[graph.N()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layerIds[nc.node().index()] = -1;
    }
    final List layers = new ArrayList();
    NodeList layer = new NodeList();
    for (NodeCursor nc = startNodes.nodes(); nc.ok(); nc.next()) {
      if (layerIds[nc.node().index()] < 0) {
        layerIds[nc.node().index()] = 0;
        layer.add(nc.node());
      }
    }
    while (!layer.isEmpty()) {
      layers.add(layer);
      final NodeList next = new NodeList();
      for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
        final Node v = nc.node();
        for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
          final Node w = ec.edge().opposite(v);
          if (layerIds[w.index()] < 0) {
            layerIds[w.index()] = layers.size();
            next.add(w);
          }
        }
      }
      layer = next;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layerIdMap.setInt(nc.node(), layerIds[nc.node().index()]);
    }
    return (NodeList[]) layers.toArray(new NodeList[layers.size()]);
  }
}
