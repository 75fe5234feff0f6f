package y.view;

import java.util.Iterator;

/**
 * Iterates over the elements of a Graph2D in painting order.
 * The mask selects the elements: 1 nodes, 2 edges, 4 edge ports, 8 bends,
 * 16 node labels, 32 edge labels, 64 node ports.
 */
public interface Graph2DTraversal
{
  /** Iterates from the bottom-most to the top-most element. */
  public Iterator firstToLast(Graph2D graph, int mask);

  /** Iterates from the top-most to the bottom-most element. */
  public Iterator lastToFirst(Graph2D graph, int mask);
}
