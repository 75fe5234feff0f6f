package y.view;

import java.util.ArrayList;
import java.util.Iterator;

import y.base.EdgeCursor;
import y.base.NodeCursor;

/**
 * Traverses a Graph2D in painting order: edges before nodes, each in graph
 * order, and every element followed by its items of the mask.
 */
public class DefaultGraph2DTraversal implements Graph2DTraversal
{
  public DefaultGraph2DTraversal()
  {
  }

  public Iterator firstToLast(Graph2D graph, int mask)
  {
    return new GraphTraversals.OrderedElementIterator(
        graph, new GraphTraversals.ListIteratorAdapter(elements(graph)), mask, true);
  }

  public Iterator lastToFirst(Graph2D graph, int mask)
  {
    return new GraphTraversals.OrderedElementIterator(
        graph, new GraphTraversals.ReverseListIterator(elements(graph)), mask, false);
  }

  private static ArrayList elements(Graph2D graph)
  {
    ArrayList elements = new ArrayList(graph.nodeCount() + graph.edgeCount());
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      elements.add(ec.edge());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      elements.add(nc.node());
    }
    return elements;
  }
}
