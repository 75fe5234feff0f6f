package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;

/**
 * The layout data of a node of a layered graph.
 */
public interface NodeData {
  /** 0 for a normal node, other values for the kinds of dummy nodes. */
  byte getType();

  int getLayer();

  int getPosition();

  Node getAssociatedNode();

  Edge getAssociatedEdge();

  Node getGroupNode();

  Object getGroupId();

  /** The first cell of the list of same-layer edges at this node (cells hold edges). */
  ListCell getFirstSameLayerEdgeCell();

  int sameLayerEdgeCount();

  /** The swim lane of the node, <code>null</code> if it lies in none. */
  SwimLaneDescriptor getSwimLaneDescriptor();

  /** The layout options of the node, <code>null</code> for the defaults. */
  NodeLayoutDescriptor getNodeLayoutDescriptor();

  /** How the node is treated in an incremental layout; never <code>null</code>. */
  HierarchicLayouter.IncrementalHint getIncrementalHint();
}
