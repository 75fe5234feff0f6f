package y.io.graphml.output;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;

/** Describes nested graphs to the writer; without it a graph is written flat. */
public interface HierarchySupport {
  Node getRoot(GraphMLWriteContext context);

  NodeList getChildren(GraphMLWriteContext context, Node parent);

  EdgeList getSubgraphEdges(GraphMLWriteContext context, Graph graph);

  Node getSourceNode(GraphMLWriteContext context, Edge edge);

  Node getTargetNode(GraphMLWriteContext context, Edge edge);

  boolean isLeafNode(GraphMLWriteContext context, Node node);

  /** The graph inside the node. */
  Object getSubgraph(GraphMLWriteContext context, Node node);
}
