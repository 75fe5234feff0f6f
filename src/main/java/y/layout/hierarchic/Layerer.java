package y.layout.hierarchic;

import y.base.EdgeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Assigns the nodes of a graph to layers.
 */
public interface Layerer {
  /**
   * Stores a layer index 0..count-1 for each node in <code>layer</code>. Edges that would
   * point upwards are reversed in the graph and appended to <code>reversedEdges</code>.
   * @return the number of layers
   */
  int assignNodeLayer(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges);
}
