package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Base class for node placers that decide the connector of each child on its own and place a
 * subtree given only its root.
 */
public abstract class AbstractNodePlacer implements NodePlacer
{
  /** The graph that is laid out, set while placeSubtree runs. */
  protected LayoutGraph graph;
  private DataProvider nodeShapes;
  private DataProvider subtreeShapes;

  /**
   * Returns the side at which the edge from its parent enters the subtree of the given child.
   */
  protected abstract byte determineChildConnector( Node child );

  /**
   * Places the subtree of the given root; the shapes come from {@link #getNodeShape} and
   * {@link #getSubtreeShape}.
   */
  protected abstract GenericTreeLayouter.SubtreeShape placeSubtree( Node root, byte direction );

  public void determineChildConnectors( Node root, DataMap childConnectors )
  {
    for ( Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge() )
    {
      childConnectors.setInt( e.target(), determineChildConnector( e.target() ) );
    }
  }

  public GenericTreeLayouter.SubtreeShape placeSubtree( DataProvider nodeShapes, DataProvider subtreeShapes,
                                                        LayoutGraph graph, Node root, byte direction )
  {
    this.nodeShapes = nodeShapes;
    this.subtreeShapes = subtreeShapes;
    this.graph = graph;
    return placeSubtree( root, direction );
  }

  /** Returns the shape of the given node alone. */
  protected GenericTreeLayouter.SubtreeShape getNodeShape( Node node )
  {
    return (GenericTreeLayouter.SubtreeShape) nodeShapes.get( node );
  }

  /** Returns the shape of the subtree of the given child. */
  protected GenericTreeLayouter.SubtreeShape getSubtreeShape( Node node )
  {
    return (GenericTreeLayouter.SubtreeShape) subtreeShapes.get( node );
  }

  /** Keeps the order of the children. */
  public Comparator createComparator()
  {
    return null;
  }

  public Processor createProcessor( GenericTreeLayouter layouter, LayoutGraph graph, Node root )
  {
    return null;
  }
}
