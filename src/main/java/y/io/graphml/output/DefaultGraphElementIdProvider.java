package y.io.graphml.output;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.Port;

/**
 * Ids from indices: "n3" for node 3, "e0" for edge 0, "p1" for the second port of a node, "G" for
 * the top-level graph and "n3:" for the graph inside node 3.
 */
public class DefaultGraphElementIdProvider implements GraphElementIdProvider {
  public String getGraphId(Graph graph, GraphMLWriteContext context) {
    List stack = context.getObjectStack();
    return stack.size() > 2 ? getNodeId((Node) stack.get(1), context) + ":" : "G";
  }

  public String getNodeId(Node node, GraphMLWriteContext context) {
    return "n" + node.index();
  }

  public String getEdgeId(Edge edge, GraphMLWriteContext context) {
    return "e" + edge.index();
  }

  public String getPortId(Port port, Node owner, GraphMLWriteContext context) {
    PortProvider ports = (PortProvider) context.lookup(PortProvider.class);
    return "p" + new ArrayList(ports.getPorts(owner, context)).indexOf(port);
  }
}
