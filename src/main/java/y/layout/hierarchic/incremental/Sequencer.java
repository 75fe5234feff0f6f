package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Orders the nodes within the layers of a layered graph.
 */
public interface Sequencer {
  void sequenceNodeLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory itemFactory);
}
