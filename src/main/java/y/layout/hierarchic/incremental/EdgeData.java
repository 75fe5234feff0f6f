package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.layout.PortConstraint;

/**
 * The layout data of an edge of a layered graph.
 */
public interface EdgeData {
  byte getType();

  Edge getAssociatedEdge();

  PortConstraint getSPC();

  PortConstraint getTPC();

  Object getSourceGroup();

  Object getTargetGroup();

  boolean isUpperSameLayerEdge();
}
