package y.io.graphml.output;

import java.util.Collection;

import y.base.Edge;
import y.base.Node;
import y.io.graphml.Port;

/** Gives the writer the ports of nodes and edges; without it no ports are written. */
public interface PortProvider {
  Collection getPorts(Node node, GraphMLWriteContext context);

  Port getSourcePort(Edge edge, GraphMLWriteContext context);

  Port getTargetPort(Edge edge, GraphMLWriteContext context);
}
