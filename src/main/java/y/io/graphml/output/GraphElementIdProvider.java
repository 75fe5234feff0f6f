package y.io.graphml.output;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.Port;

/** Gives the ids that graphs, nodes, edges and ports get in a document; the same element always gets the same id. */
public interface GraphElementIdProvider {
  /** The id, or null for none. */
  String getGraphId(Graph graph, GraphMLWriteContext context);

  String getNodeId(Node node, GraphMLWriteContext context);

  /** The id, or null for none. */
  String getEdgeId(Edge edge, GraphMLWriteContext context);

  String getPortId(Port port, Node owner, GraphMLWriteContext context);
}
