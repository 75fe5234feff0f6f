package y.layout.hierarchic;

import java.util.Arrays;

import y.base.DataProvider;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Layers the nodes by the layer ids that a node data provider under {@link #LAYER_ID_KEY}
 * gives them. Equal ids share a layer, and the ids are renumbered 0, 1, ... in their order.
 */
public class GivenLayersLayerer implements Layerer {
  /** Key of the node data provider that holds an int layer id per node. */
  public static final Object LAYER_ID_KEY = "y.layout.hierarchic.GivenLayersLayerer.LAYER_ID_KEY";

  public int assignNodeLayer(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges) {
    int count = normalize(graph, graph.getDataProvider(LAYER_ID_KEY), layer);
    reversedEdges.addAll(EdgeReverser.reverseUpwardEdges(graph, layer));
    return count;
  }

  /**
   * Renumbers arbitrary ranks to the layers 0..k-1, keeping their order.
   * <code>ranks</code> and <code>layers</code> may be the same map.
   * @return the number of layers k
   */
  public int normalize(LayoutGraph graph, DataProvider ranks, NodeMap layers) {
    Node[] nodes = graph.getNodeArray();
    int[] values = new int[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      values[i] = ranks.getInt(nodes[i]);
    }
    int[] sorted = values.clone();
    Arrays.sort(sorted);
    int count = 0;
    for (int i = 0; i < sorted.length; i++) {
      if (i == 0 || sorted[i] != sorted[i - 1]) {
        sorted[count++] = sorted[i];
      }
    }
    for (int i = 0; i < nodes.length; i++) {
      layers.setInt(nodes[i], Arrays.binarySearch(sorted, 0, count, values[i]));
    }
    return count;
  }
}
