package y.layout.hierarchic;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Replaces edges that span more than one layer by chains of dummy nodes and back.
 */
public interface EdgeSplitter {
  /** Splits all long edges; <code>origins</code> maps each dummy to its original edge. */
  void splitLongEdges(LayoutGraph graph, NodeMap layers, NodeMap origins);

  /** Splits one edge and returns the last dummy of the chain, or null if it is short. */
  Node splitEdge(LayoutGraph graph, Edge e, NodeMap layers, NodeMap origins);

  /** Turns the dummy chains back into the bends of their original edges. */
  void restoreEdges(LayoutGraph graph, NodeMap layers, NodeMap origins);
}
