package y.view;

import y.base.Edge;
import y.base.Graph;
import y.base.GraphFactory;
import y.base.Node;

/**
 * Creates Graph2Ds and their elements. A realizer given as the hint is
 * copied for the new element; otherwise the graph's default realizer is used.
 */
public class DefaultGraph2DFactory implements GraphFactory
{
  public DefaultGraph2DFactory()
  {
  }

  public Graph createGraph(Object context)
  {
    return new Graph2D();
  }

  public Node createNode(Graph graph, Object hint)
  {
    NodeRealizer r = createNodeRealizer(hint);
    return r != null ? ((Graph2D) graph).createNode(r) : graph.createNode();
  }

  public Edge createEdge(Graph graph, Node source, Node target, Object hint)
  {
    return hint instanceof EdgeRealizer
        ? ((Graph2D) graph).createEdge(source, target, ((EdgeRealizer) hint).createCopy())
        : graph.createEdge(source, target);
  }

  /** Returns the realizer for a new node: a copy of the hint if it is a realizer, otherwise null. */
  public NodeRealizer createNodeRealizer(Object hint)
  {
    return hint instanceof NodeRealizer ? ((NodeRealizer) hint).createCopy() : null;
  }
}
