package y.layout.tree;

import y.algo.Trees;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * The root and the leaves of a tree whose edges point away from its root.
 */
public class TreeInfo
{
  private final Node root;

  public TreeInfo( LayoutGraph graph )
  {
    root = Trees.getRoot( graph );
  }

  public Node getRoot()
  {
    return root;
  }

  public boolean isLeaf( Node node )
  {
    return node.outDegree() == 0;
  }
}
