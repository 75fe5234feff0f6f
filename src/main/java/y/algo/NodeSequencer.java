package y.algo;

import y.base.Graph;
import y.base.NodeCursor;

/**
 * Puts the nodes of a graph into a sequence.
 */
public interface NodeSequencer
{
  /**
   * Returns the nodes of the given graph in the order of this sequencer.
   */
  NodeCursor nodes(Graph graph);
}
