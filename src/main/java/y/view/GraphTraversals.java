/*
 * GraphTraversals expands the nodes and edges of a Graph2D into their visual parts, such as
 * labels, ports and bends, choosing which parts by the flag bits, and it orders elements by
 * selection state. SelectionOrderTraversal asks a delegate traversal for plain nodes and edges and
 * splits them with filters into a selected stream and an unselected stream. AlternatingIterator
 * chains the two streams, and OrderedElementIterator expands each element into its items per the
 * requested flags. ElementBufferIterator keeps those items in a buffer that hasNext refills
 * lazily, one source element at a time. The remaining iterators are small helpers, and no iterator
 * here supports remove.
 */
package y.view;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import y.base.Edge;
import y.base.Node;
import y.util.Filter;
import y.util.FilterIterator;
import y.view.hierarchy.HierarchyManager;

/**
 * Iterators and a traversal over the elements of a Graph2D.
 * <p>
 * Element flag bits: 1 nodes, 2 edges, 4 edge source/target ports, 8 bends,
 * 16 node labels, 32 edge labels, 64 node ports.
 */
class GraphTraversals
{
  //= element flag combinations
  static final int DEFAULT_ORDER_CODE = 81;

  /**
   * 46 is 2 + 4 + 8 + 32, so it selects edges, their source and target ports, bends and edge
   * labels, and no node items.
   */
  static final int ANY_ORDER_CODE = 46;
  
  /**
   * 127 sets all seven flag bits, 1 through 64, so every item kind is returned.
   */
  static final int ALL_ORDER_CODE = 127;


  //=====================================
  // ElementBufferIterator
  //=====================================

  /**
   * Base class for iterators that buffer the items belonging to one graph
   * element at a time.
   */
  abstract static class ElementBufferIterator implements Iterator
  {
    final Graph2D graph;

    final int flags;
    /**
     * Created on the first hasNext call and then reused; it holds only the items of the source
     * elements added by the latest refill.
     */
    ArrayList buffer;
    /**
     * Index of the next buffered item to return.
     */
    int cursor;

    protected ElementBufferIterator(Graph2D graph, int flags)
    {
      this.graph = graph;
      this.flags = flags;
    }

    public boolean hasNext()
    {
      if (buffer == null) {
        createBuffer();
      }
      // Once every buffered item has been returned, the buffer is emptied and refilled. For an
      // empty buffer, size() - 1 is -1, so a cursor of 0 also triggers a refill.
      if (cursor > buffer.size() - 1) {
        cursor = 0;
        buffer.clear();
        refill();
      }
      // If refill added nothing, the source is exhausted, so this and later calls return false.
      return !buffer.isEmpty();
    }

    public Object next()
    {
      // Calls hasNext first so that a pending refill happens before the buffer is read.
      if (hasNext()) {
        return buffer.get(cursor++);
      }

      throw new NoSuchElementException();
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    void createBuffer()
    {
      buffer = new ArrayList();
    }

    /**
     * Subclasses add items to the emptied buffer here; leaving it empty ends the iteration.
     */
    abstract void refill();

    /**
     * Forward order is the edge, then its source port, target port, bends from first to last, and
     * labels by index. For example, flags 6 give the edge, its source port and its target port.
     */
    void addEdgeItems(final Edge edge)
    {
      if ((flags & 2) != 0) {
        buffer.add(edge);
      }

      final EdgeRealizer er = graph.getRealizer(edge);

      if ((flags & 4) != 0) {
        buffer.add(er.getSourcePort());
        buffer.add(er.getTargetPort());
      }

      if ((flags & 8) != 0) {
        for (BendCursor bc = er.bends(); bc.ok(); bc.next()) {
          buffer.add(bc.bend());
        }
      }

      if ((flags & 0x20) != 0) {
        for (int i = 0, lcnt = er.labelCount(); i < lcnt; ++i) {
          buffer.add(er.getLabel(i));
        }
      }

    }

    /**
     * Forward order is the node, then its ports by index, then its labels by index.
     */
    void addNodeItems(final Node node)
    {
      if ((flags & 1) != 0) {
        buffer.add(node);
      }

      final NodeRealizer nr = graph.getRealizer(node);

      if ((flags & 0x40) != 0) {
        for (int i = 0, pcnt = nr.portCount(); i < pcnt; ++i) {
          buffer.add(nr.getPort(i));
        }
      }

      if ((flags & 0x10) != 0) {
        for (int i = 0, lcnt = nr.labelCount(); i < lcnt; ++i) {
          buffer.add(nr.getLabel(i));
        }
      }

    }

    /**
     * Exact mirror of addEdgeItems, so a last-to-first walk returns each edge's items in reverse
     * of the forward order.
     */
    void addEdgeItemsReversed(final Edge edge)
    {
      final EdgeRealizer er = graph.getRealizer(edge);

      if ((flags & 0x20) != 0) {
        // The test decrements after comparing, so with three labels it visits 2, 1, 0; with zero
        // labels the body never runs.
        for (int i = er.labelCount(); i-- > 0; ) {
          buffer.add(er.getLabel(i));
        }
      }

      if ((flags & 8) != 0) {
        final BendCursor bc = er.bends();
        for (bc.toLast(); bc.ok(); bc.prev()) {
          buffer.add(bc.bend());
        }
      }

      if ((flags & 4) != 0) {
        buffer.add(er.getTargetPort());
        buffer.add(er.getSourcePort());
      }

      if ((flags & 2) != 0) {
        buffer.add(edge);
      }
    }

    /**
     * Mirror of addNodeItems: labels, then ports, both from the highest index down, then the node
     * itself.
     */
    void addNodeItemsReversed(final Node node)
    {
      final NodeRealizer nr = graph.getRealizer(node);

      if ((flags & 0x10) != 0) {
        for (int i = nr.labelCount(); i-- > 0; ) {
          buffer.add(nr.getLabel(i));
        }
      }

      if ((flags & 0x40) != 0) {
        for (int i = nr.portCount(); i-- > 0; ) {
          buffer.add(nr.getPort(i));
        }
      }

      if ((flags & 1) != 0) {
        buffer.add(node);
      }

    }
  }


  //=====================================
  // SelectionOrderTraversal
  //=====================================

  /**
   * Wrapper around an underlying traversal which returns unselected elements
   * before selected ones in first-to-last order, and selected elements before
   * unselected ones in last-to-first order.
   */
  static class SelectionOrderTraversal implements Graph2DTraversal
  {
    private Graph2DTraversal delegate;
    /**
     * When true, a node also counts as selected if any ancestor in the hierarchy is selected.
     */
    private boolean includeParents;

    public SelectionOrderTraversal(
        final Graph2DTraversal delegate, final boolean includeParents)
    {
      this.delegate = delegate;
      this.includeParents = includeParents;
    }

    public Iterator firstToLast(final Graph2D graph, final int order)
    {
      return orderedIterator(graph, order, true);
    }

    public Iterator lastToFirst(final Graph2D graph, final int order)
    {
      return orderedIterator(graph, order, false);
    }

    private Iterator orderedIterator(
        final Graph2D graph, final int order, final boolean forward)
    {
      // Each filtered stream wraps its own fresh delegate traversal, so the delegate is walked
      // twice per iterator.
      final FilterIterator firstIt =
          new FilterIterator(traversalOf(graph, forward), new Filter()
          {
            public boolean accept(final Object o)
            {
              return isSelectedElement(o, graph);
            }
          });

      final FilterIterator secondIt =
          new FilterIterator(traversalOf(graph, forward), new Filter()
          {
            public boolean accept(final Object o)
            {
              return !isSelectedElement(o, graph);
            }
          });

      // For a forward walk the unselected elements come first and the selected ones after; for a
      // backward walk the selected ones come first. The same flag also picks forward or reversed
      // item expansion, and order is passed through as the item flags.
      return new OrderedElementIterator(
          graph, new AlternatingIterator(secondIt, firstIt, forward),
          order, forward);
    }

    private Iterator traversalOf(final Graph2D graph, final boolean forward)
    {
      // 3: nodes and edges
      return forward ?
          delegate.firstToLast(graph, 3) :
          delegate.lastToFirst(graph, 3);
    }

    private boolean isSelectedElement(final Object o, final Graph2D graph)
    {
      // Objects that are neither Node nor Edge count as unselected.
      return (o instanceof Node && isNodeSelected(graph, (Node) o))
          || (o instanceof Edge && isEdgeSelected(graph, (Edge) o));
    }

    private boolean isNodeSelected(final Graph2D graph, final Node node)
    {
      // A node counts as selected through itself, any of its labels or any of its ports.
      if (graph.isSelected(node)
          || hasSelectedLabel(graph, node)
          || hasSelectedPort(graph, node)) {
        return true;
      }

      if (includeParents) {
        // if appropriate consider selection state of parents too.
        final HierarchyManager hm = graph.getHierarchyManager();
        if (hm != null) {
          final Node parent = hm.getParentNode(node);
          // Recurses up the parent chain and stops at a node with no parent; with three ancestors,
          // at most three levels are checked.
          return parent != null && isNodeSelected(graph, parent);
        }
      }
      return false;
    }

    private boolean isEdgeSelected(final Graph2D graph, final Edge edge)
    {
      // An edge also counts as selected when either end node does, including through that node's
      // parents, so it sorts with a selected node.
      return graph.isSelected(edge)
          || hasSelectedEdgeLabel(graph, edge)
          || isNodeSelected(graph, edge.source())
          || isNodeSelected(graph, edge.target());
    }

    private boolean hasSelectedPort(final Graph2D graph, final Node node)
    {
      final NodeRealizer nr = graph.getRealizer(node);
      // The count check skips creating a port iterator for nodes without ports.
      if (nr.portCount() > 0) {
        for (final Iterator pn = nr.ports(); pn.hasNext();) {
          if (((NodePort) pn.next()).isSelected()) {
            return true;
          }
        }
      }
      return false;
    }

    private boolean hasSelectedLabel(final Graph2D graph, final Node node)
    {
      final NodeRealizer nr = graph.getRealizer(node);
      for (int i = 0; i < nr.labelCount(); i++) {
        if (nr.getLabel(i).isSelected()) {
          return true;
        }
      }
      return false;
    }

    private boolean hasSelectedEdgeLabel(final Graph2D graph, final Edge edge)
    {
      final EdgeRealizer er = graph.getRealizer(edge);
      for (int i = 0; i < er.labelCount(); i++) {
        if (er.getLabel(i).isSelected()) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Walks a list from its last index down to 0; an empty list starts at -1 and is exhausted
   * immediately.
   */
  static final class ReverseListIterator implements Iterator
  {
    private final ArrayList list;
    private int index;

    ReverseListIterator(final ArrayList list)
    {
      this.list = list;
      index = list.size() - 1;
    }

    public boolean hasNext()
    {
      return index > -1;
    }

    public Object next()
    {
      try {
        // An index past either end is reported as NoSuchElementException, as the Iterator contract
        // requires.
        return list.get(index--);
      } catch (IndexOutOfBoundsException iox) {
        throw new NoSuchElementException();
      }
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Passes iteration through to the list's own iterator but refuses remove, so callers cannot
   * change the list through it.
   */
  static final class ListIteratorAdapter implements Iterator
  {
    private final Iterator delegate;

    ListIteratorAdapter(final ArrayList list)
    {
      this.delegate = list.iterator();
    }

    public boolean hasNext()
    {
      return delegate.hasNext();
    }

    public Object next()
    {
      return delegate.next();
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  static final class AlternatingIterator implements Iterator
  {
    /**
     * Fixed order of the two delegates, set once in the constructor.
     */
    private final Iterator[] iterators;
    private int currentIndex;

    /**
     * Iterates over its members by employing two given iterators.
     * Each of the delegate iterators will be iterated over before the resp.
     * next iterator will be queried.
     *
     * @param itOne     the fist iterator.
     * @param itTwo     the second iterator.
     * @param firstItOne if true, all items of the first iterator will be
     *                   returned before any item of the second iterator will be
     *                   returned.
     */
    AlternatingIterator(
        final Iterator itOne, final Iterator itTwo, final boolean firstItOne)
    {
      if (firstItOne) {
        this.iterators = new Iterator[] { itOne, itTwo };
      } else {
        this.iterators = new Iterator[] { itTwo, itOne };
      }
      currentIndex = 0;
    }

    public boolean hasNext()
    {
      // currentIndex moves past each exhausted delegate and never goes back, so later calls skip
      // it and next reads from the delegate found here.
      for (; currentIndex < iterators.length; ++currentIndex) {
        final boolean hasNext = iterators[currentIndex].hasNext();
        if (hasNext) {
          return true;
        }
      }
      return false;
    }

    public Object next()
    {
      if (hasNext()) {
        return iterators[currentIndex].next();
      }

      throw new NoSuchElementException();
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  static final class OrderedElementIterator extends ElementBufferIterator
  {
    private final Iterator sourceIterator;
    /**
     * Despite the name, this chooses forward item expansion when true and reversed expansion when
     * false; it does not order edges before nodes.
     */
    private final boolean edgesFirst;

    OrderedElementIterator(
        final Graph2D graph, final Iterator sourceIterator,
        final int flags, final boolean edgesFirst)
    {
      super(graph, flags);
      this.sourceIterator = sourceIterator;
      this.edgesFirst = edgesFirst;
    }

    void refill()
    {
      // Keeps pulling source elements until one adds at least one item, because an element may add
      // nothing under the flags, for example a node when the flags are 2. The loop ends with an
      // empty buffer when the source runs out.
      for (; buffer.isEmpty() && sourceIterator.hasNext();) {
        final Object obj = sourceIterator.next();
        if (obj instanceof Edge) {
          if (edgesFirst) {
            addEdgeItems((Edge) obj);
          } else {
            addEdgeItemsReversed((Edge) obj);
          }
        } else if (obj instanceof Node) {
          if (edgesFirst) {
            addNodeItems((Node) obj);
          } else {
            addNodeItemsReversed((Node) obj);
          }
        }
      }
    }
  }

  /**
   * Holds only constants and nested types, so it is never instantiated.
   */
  private GraphTraversals()
  {
  }

  /**
   * Yields its value exactly once, even when the value is null.
   */
  static class SingleObjectIterator implements Iterator 
  {
    private boolean hasPending;
    private final Object value;
    
    public SingleObjectIterator(Object value)
    {
      this.value = value;
      this.hasPending = true;
    }
    
    public boolean hasNext()
    {
      return hasPending;
    }

    public Object next()
    {
      if (!hasPending)
        throw new NoSuchElementException();
      // Clearing the flag before returning makes the next call to next throw.
      hasPending = false;
      return value;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
}
