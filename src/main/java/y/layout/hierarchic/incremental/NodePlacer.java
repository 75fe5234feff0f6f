package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Assigns the coordinates of the nodes of a layered and sequenced graph: the layer
 * (vertical) coordinates first, then the sequence (horizontal) coordinates.
 */
public interface NodePlacer {
  void assignLayerCoordinates(LayoutGraph graph, LayoutDataProvider ldp, Layers layers);

  void assignSequenceCoordinates(LayoutGraph graph, LayoutDataProvider ldp, Layers layers,
      DrawingDistanceCalculator distanceCalculator);
}
