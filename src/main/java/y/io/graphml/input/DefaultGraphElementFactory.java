/*
 * Creates nodes and edges directly in the graph that the given context returns, and creates no
 * ports.
 */
package y.io.graphml.input;

import y.base.Edge;
import y.base.Node;
import y.io.graphml.Port;

/** Creates nodes and edges in the context's graph, and no ports. */
public class DefaultGraphElementFactory implements GraphElementFactory {
  public Node createNode(GraphMLParseContext context) {
    return context.getGraph().createNode();
  }

  public Edge createEdge(GraphMLParseContext context, Node source, Port sourcePort, Node target,
      Port targetPort) {
    // Both ports are ignored, so the edge only joins the two nodes.
    return context.getGraph().createEdge(source, target);
  }

  public Port createPort(GraphMLParseContext context, Node node) {
    // Null tells the caller that ports are not kept.
    return null;
  }
}
