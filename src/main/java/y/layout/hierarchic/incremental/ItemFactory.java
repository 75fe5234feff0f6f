package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;

/**
 * Creates the dummy items of a layered graph and keeps their layout data in step.
 * The ends flags of the edge methods tell whether the source and the target of the new
 * edge stand for an end of the original edge, so that they carry its port constraint.
 */
public interface ItemFactory {
  /** Creates an edge from src to tgt that stands for a part of orig. */
  Edge createDummyEdge(Node src, Node tgt, Edge orig, boolean atSource, boolean atTarget);

  /** Like {@link #createDummyEdge}, for a part that runs against the direction of orig. */
  Edge createReverseDummyEdge(Node src, Node tgt, Edge orig, boolean atSource, boolean atTarget);

  /** Appends a node for the edge group groupId to the given edge group layer. */
  Node createEdgeGroupNode(Layer layer, Object groupId);

  /** Creates the edge that connects two edge group nodes; orig may be <code>null</code>. */
  Edge createGroupNodeConnectorEdge(Node src, Node tgt, Edge orig);

  /**
   * Puts the edge into the layered graph: a long edge is replaced by a chain through
   * new dummy nodes, one in each layer it crosses, an edge within a layer becomes a
   * same-layer edge. Returns the chain from the upper to the lower end, or
   * <code>null</code> for a same-layer edge.
   */
  EdgeList insertEdge(Edge edge);

  /** Appends a border node of type 12 (left) or 13 (right) of the group to the layer. */
  Node createGroupBorderNode(Layer layer, Node group, byte type);
}
