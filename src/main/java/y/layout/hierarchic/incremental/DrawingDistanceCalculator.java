package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Tells the minimum horizontal distance between two neighbours of a layer.
 */
public interface DrawingDistanceCalculator {
  /**
   * Returns the minimum distance between the borders of from and to, which follow each
   * other in the layer. A <code>null</code> node stands for the border of the drawing;
   * a negative result means no distance.
   */
  double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node from, Node to);
}
