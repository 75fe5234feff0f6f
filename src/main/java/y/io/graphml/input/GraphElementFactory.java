package y.io.graphml.input;

import y.base.Edge;
import y.base.Node;
import y.io.graphml.Port;

/** Creates the graph elements that a document describes. */
public interface GraphElementFactory {
  Node createNode(GraphMLParseContext context) throws GraphMLParseException;

  Edge createEdge(GraphMLParseContext context, Node source, Port sourcePort, Node target, Port targetPort)
      throws GraphMLParseException;

  /** Returns the port, or null when ports are not kept. */
  Port createPort(GraphMLParseContext context, Node node) throws GraphMLParseException;
}
