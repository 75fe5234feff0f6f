package y.io.graphml.input;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.Port;

/** Finds the elements of the document being read by their ids. */
public interface GraphElementResolver {
  Node resolveNode(GraphMLParseContext context, String id);

  Graph resolveGraph(GraphMLParseContext context, String id);

  Port resolvePort(GraphMLParseContext context, String nodeId, String portName);

  Edge resolveEdge(GraphMLParseContext context, String id);
}
