package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.NodeCursor;
import y.base.NodeList;

public class SubgraphLayouter extends AbstractLayoutStage
{
  Object nodesDpKey;
  EdgeList hiddenEdges;
  NodeList hiddenNodes;

  /** 
   * Creates a new instance of SubgraphLayouter. 
   * @param coreLayouter the core layouter that will be applied to 
   * the subgraph
   */
  public SubgraphLayouter( Layouter coreLayouter )
  {
    this();
    setCoreLayouter( coreLayouter );
  }
  
  /** 
   * Creates a new instance of SubgraphLayouter. 
   */
  public SubgraphLayouter()
  {
    nodesDpKey = Layouter.SELECTED_NODES;
    hiddenEdges = new EdgeList();
    hiddenNodes = new NodeList();
  }

  
  /**
   * Returns the <code>{@link y.base.DataProvider}</code> key that marks which
   * nodes belong to the subgraph.
   * @return the <code>{@link y.base.DataProvider}</code> key that marks which
   * nodes belong to the subgraph
   */
  public Object getSubgraphNodesDpKey()
  {
    return nodesDpKey;
  }

  /**
   * Sets the <code>{@link y.base.DataProvider}</code> key that will mark which
   * nodes belong to the subgraph, i.e. a node belongs to the subgraph if
   * <code>newDpKey</code> under this node's key returns a <code>true</code>
   * value of type {@link Boolean}.
   * @param newDpKey the <code>{@link y.base.DataProvider}</code> key that will mark which
   * nodes belong to the subgraph
   */
  public void setSubgraphNodesDpKey( Object newDpKey )
  {
    if( newDpKey == null )
    {
      throw new IllegalArgumentException( "null" );
    }
    nodesDpKey = newDpKey;
  }

  /**
   * Hides all nodes not belonging to the subgraph in order to apply a layout
   * core on the resulting subgraph. 
   */
  public void doLayout( LayoutGraph graph )
  {
    if( getCoreLayouter() != null )
    {
      hideUnselectedElements( graph );
      doLayoutCore( graph );
      unhideHiddenElements( graph );
    }
  }

   /**
   * Hides all nodes not belonging to the subgraph in order to check whether
   * the layout core can handle the resulting subgraph. 
   */
  public boolean canLayout( LayoutGraph graph )
  {
    if( getCoreLayouter() != null )
    {
      hideUnselectedElements( graph );
      boolean result = getCoreLayouter().canLayout( graph );
      unhideHiddenElements( graph );
      return result;
    }
    return true;
  }
  
  private void hideUnselectedElements( Graph graph )
  {
    DataProvider selectedNodes = graph.getDataProvider( getSubgraphNodesDpKey() );
    if( selectedNodes != null )
    {
      for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
      {
        Edge edge = ec.edge();
        if( !selectedNodes.getBool( edge.source() ) || !selectedNodes.getBool( edge.target() ) )
        {
          hiddenEdges.push( edge );
          graph.hide( edge );
        }
      }
      for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
      {
        if( !selectedNodes.getBool( nc.node() ) )
        {
          hiddenNodes.push( nc.node() );
          graph.hide( nc.node() );
        }
      }
    }
  }

  private void unhideHiddenElements( Graph graph )
  {
    while( !hiddenNodes.isEmpty() )
    {
      graph.unhide( hiddenNodes.popNode() );
    }
    while( !hiddenEdges.isEmpty() )
    {
      graph.unhide( hiddenEdges.popEdge() );
    }
  }
}
