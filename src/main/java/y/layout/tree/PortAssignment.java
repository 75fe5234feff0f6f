package y.layout.tree;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Sets the ports of the edges at a node for the {@link GenericTreeLayouter}.
 */
public interface PortAssignment
{
  /**
   * Sets the target port of the node's incoming edge and the source ports of its outgoing
   * edges.
   */
  void assignPorts( LayoutGraph graph, Node node );
}
