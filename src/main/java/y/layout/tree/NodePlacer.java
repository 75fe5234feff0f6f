package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Arranges the subtree shapes of the children of a node around that node for the
 * {@link GenericTreeLayouter}.
 */
public interface NodePlacer
{
  /**
   * Stores for each child of the given root the side (0 north, 1 east, 2 south, 3 west; -1 or -2
   * for none) at which the edge from the root enters the child's subtree.
   */
  void determineChildConnectors( Node root, DataMap childConnectors );

  /**
   * Returns the comparator that orders the out-edges of a node before its children are placed,
   * or <code>null</code> to keep their order.
   */
  Comparator createComparator();

  /**
   * Places the subtree shapes of the children of the given root next to the root's own shape
   * and routes the edges to them.
   * @param nodeShapes gives the shape of the root node
   * @param subtreeShapes gives the shapes of the children's subtrees
   * @param direction the side at which the edge from the root's parent enters the subtree
   * @return the shape of the whole subtree
   */
  GenericTreeLayouter.SubtreeShape placeSubtree( DataProvider nodeShapes, DataProvider subtreeShapes,
                                                 LayoutGraph graph, Node root, byte direction );

  /**
   * Returns a processor that prepares the subtree of the given root before the layout and
   * restores it afterwards, or <code>null</code> if none is needed.
   */
  Processor createProcessor( GenericTreeLayouter layouter, LayoutGraph graph, Node root );
}
