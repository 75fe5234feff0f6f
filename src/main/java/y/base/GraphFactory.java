package y.base;

/**
 * Creates graphs and their elements.
 */
public interface GraphFactory {

  Graph createGraph(Object context);

  Node createNode(Graph graph, Object hint);

  Edge createEdge(Graph graph, Node source, Node target, Object hint);
}
