package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Assigns the nodes of a graph to the layers of a {@link Layers} structure.
 */
public interface Layerer {
  void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);
}
