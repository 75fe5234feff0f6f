package y.layout.hierarchic;

import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Orders the nodes within their layers.
 */
public interface LayerSequencer {
  /**
   * Returns one list per layer, each holding the nodes of the layer from left to right.
   */
  NodeList[] getLayers(LayoutGraph graph, NodeMap layer, int layerCount);
}
