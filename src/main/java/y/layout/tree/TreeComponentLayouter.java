package y.layout.tree;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import y.algo.GraphChecker;
import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.SelfLoopLayouter;
import y.util.GraphHider;

/**
 * Layout stage that lays out each tree component of a
 * {@link y.layout.LayoutGraph graph} with the tree component core layouter
 * and arranges the components with the core layouter, which sees each
 * larger tree component as a single dummy node.
 */
public class TreeComponentLayouter implements LayoutStage
{
  public static final Object DUMMY_NODE_DPKEY = "y.layout.tree.TreeComponentLayouter.DUMMY_NODE_DPKEY";
  
  private Layouter coreLayouter;
  private Layouter treeComponentCoreLayouter;
  private boolean orientationOptimizationActive;

  /**
   * Creates a new instance that uses the given layouter for the tree components.
   */
  public TreeComponentLayouter( Layouter treeComponentCoreLayouter )
  {
    this.treeComponentCoreLayouter = treeComponentCoreLayouter;
  }

  /**
   * Returns <code>true</code> if all core layouters have been set.
   */
  public boolean canLayout( LayoutGraph graph )
  {
    return coreLayouter != null && treeComponentCoreLayouter != null;
  }

  /**
   * Computes edge and node layouts for the specified graph according to the
   * current parameters. Depending on the input graph the
   * following will take place:
   * <ul>
   * <li>
   * If the input graph is a tree, the treeComponentCoreLayouter is called.
   * </li>
   * <li>
   * Otherwise each tree component is laid out according to the
   * treeComponentCoreLayouter and the components are placed
   * using the coreLayouter.
   * </li>
   * </ul>
   */
  public void doLayout( LayoutGraph graph )
  {
    NodeList[] treeNodes = Trees.getTreeNodes( graph );
    if ( treeNodes.length == 1 && treeNodes[0].size() == graph.nodeCount() )
    {
      if ( GraphChecker.isSelfLoopFree(graph) )
      {
        treeComponentCoreLayouter.doLayout( graph );
      }
      else
      {
        SelfLoopLayouter slp = new SelfLoopLayouter( treeComponentCoreLayouter );
        slp.doLayout( graph );
      }
      return;
    }

    if ( GraphChecker.isTree( graph ) )
    {
      treeComponentCoreLayouter.doLayout( graph );
      return;
    }

    //check whether the graph forms a single tree when all edges are reversed
    EdgeCursor ec = graph.edges();
    while ( ec.ok() )
    {
      graph.reverseEdge( ec.edge() );
      ec.next();
    }
    NodeList[] treeNodes2 = Trees.getTreeNodes( graph );

    ec = graph.edges();
    while ( ec.ok() )
    {
      graph.reverseEdge( ec.edge() );
      ec.next();
    }
    if ( treeNodes2.length == 1 && treeNodes2[0].size() == graph.nodeCount() )
    {
      if ( GraphChecker.isSelfLoopFree(graph) )
      {
        treeComponentCoreLayouter.doLayout( graph );
      }
      else
      {
        SelfLoopLayouter slp = new SelfLoopLayouter( treeComponentCoreLayouter );
        slp.doLayout( graph );
      }
      return;
    }

    GraphHider hider = new GraphHider( graph );
    Set dummyNodes = new HashSet();
    EdgeList[] treeEdges = Trees.getTreeEdges( graph, treeNodes );
    List components = new ArrayList();
    hider.hideAll();

    //for every tree component layout its nodes and create a dummy node.
    for ( int i = 0; i < treeNodes.length; ++i )
    {
      NodeList tn = treeNodes[i];
      EdgeList te = treeEdges[i];
      Node act = tn.firstNode();
      // If there only a few number of nodes, placing a dummy node does not seem usefull.
      final int minimumNodesNumber = 2;
      if ( tn.size() > minimumNodesNumber )
      {
        //unhide current tree component
        GraphHider.unhideSubgraph( graph, te.edges() );

        //compute new node layout for tree component
        Rectangle bb = graph.getBoundingBox();
        treeComponentCoreLayouter.doLayout( graph );

        //compute its bounding box, leaving out the first node
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        NodeCursor nc = tn.nodes();
        for ( nc.next(); nc.ok(); )
        {
          NodeLayout nl = graph.getNodeLayout( nc.node() );
          minX = Math.min( minX, nl.getX() );
          minY = Math.min( minY, nl.getY() );
          maxX = Math.max( maxX, nl.getX() + nl.getWidth() );
          maxY = Math.max( maxY, nl.getY() + nl.getHeight() );
          nc.next();
        }

        //consider edge bends as well
        for ( ec = te.edges(); ec.ok(); ec.next() )
        {
          EdgeLayout el = graph.getEdgeLayout( ec.edge() );
          for ( int j = 0; j < el.pointCount(); ++j )
          {
            YPoint p = el.getPoint( j );
            minX = Math.min( minX, p.x );
            minY = Math.min( minY, p.y );
            maxX = Math.max( maxX, p.x );
            maxY = Math.max( maxY, p.y );
          }
        }

        //create node, set size and location
        tn.nodes().next();
        Node dummy = graph.createNode();
        dummyNodes.add( dummy );
        NodeLayout nl = graph.getNodeLayout( dummy );
        nl.setSize( maxX - minX, maxY - minY );
        nl.setLocation( bb.x , bb.y );

        //add an edge from the first component node to the
        //dummy node
        Node arb = tn.firstNode();
        Edge dummyEdge = graph.createEdge( arb, dummy );

        //hide the current component and prepare next run
        hider.hide( tn );
        hider.hideAll();

        //keep necessary data for later usage
        ComponentLayout cl = new ComponentLayout();
        cl.dummyEdge = dummyEdge;
        cl.dummyNode = dummy;
        cl.bounds = new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
        cl.nodes = tn;
        cl.edges = treeEdges[i];
        components.add( cl );
      }
    }

    //restore all nodes and edges
    hider.unhideAll();

    //hide all nodes of each laid out component except its first node
    for ( int i = 0; i < components.size(); ++i )
    {
      NodeList tn = ( (ComponentLayout) components.get(
          i ) ).nodes;

      NodeCursor nc = tn.nodes();
      for ( nc.next(); nc.ok(); nc.next() )
      {
        hider.hide( nc.node() );
      }
    }

    //layout the graph consisting of the dummy nodes & node-source-edges
    int dx = 0;
    int dy = 0;

    doLayoutUsingDummies( graph, new NodeSetDataProvider( dummyNodes ) );

    hider.unhideAll();

    //set the tree component drawings according to the dummy placing.
    for ( int idx = 0; idx < components.size(); ++idx )
    {
      ComponentLayout cl = (ComponentLayout) components.get(
          idx );
      YPoint sp = graph.getEdgeLayout( cl.dummyEdge ).getSourcePoint();

      //determine whether the edge to the dummy node leaves its source
      //mainly horizontally.
      EdgeLayout el = graph.getEdgeLayout( cl.dummyEdge );
      int num = el.pointCount();

      boolean horizontal;
      if ( num > 0 )
      {
        YPoint first = graph.getSourcePointAbs( cl.dummyEdge );

        YPoint p = el.getPoint( 0 );
        horizontal = Math.abs( first.x - p.x ) >
            Math.abs( first.y - p.y );
      }
      else
      {
        YPoint first = graph.getSourcePointAbs( cl.dummyEdge );
        YPoint last = graph.getTargetPointAbs( cl.dummyEdge );
        horizontal = Math.abs( first.x - last.x ) >
            Math.abs( first.y - last.y );
      }

      //create mirrored layout for the component
      //we still need position and dimensions of the area the current component was
      //layed out in, see above.

      NodeLayout dummyDL = graph.getNodeLayout( cl.dummyNode );
      double cx = cl.bounds.getCenterX();
      double cy = cl.bounds.getCenterY();
      double dcx = dummyDL.getX() + dummyDL.getWidth() / 2;
      double dcy = dummyDL.getY() + dummyDL.getHeight() / 2;

      NodeCursor nc = cl.nodes.nodes();
      NodeLayout nl = graph.getNodeLayout( nc.node() );
      boolean mirrorX = ( graph.getTargetPointAbs( cl.dummyEdge ).x <
                          graph.getSourcePointAbs( cl.dummyEdge ).x);
      boolean mirrorY = ( graph.getTargetPointAbs( cl.dummyEdge ).y <
                          graph.getSourcePointAbs( cl.dummyEdge ).y);

      //delete the dummy edge

      graph.removeEdge( cl.dummyEdge );
      int ddx = mirrorX ? -cl.nodes.size() : cl.nodes.size();
      int ddy = mirrorY ? -cl.nodes.size() : cl.nodes.size();
      dx += ddx;
      dy += ddy;

      for ( nc.next(); nc.ok(); nc.next() )
      {

        nl = graph.getNodeLayout( nc.node() );
        double x = nl.getX() + nl.getWidth() / 2;
        double y = nl.getY() + nl.getHeight() / 2;

        if ( mirrorX )
        {
          x = dcx - ( x - cx );
        }
        else
        {
          x = dcx + ( x - cx );
        }
        if ( mirrorY )
        {
          y = dcy - ( y - cy );
        }
        else
        {
          y = dcy + ( y - cy );
        }

        nl.setLocation( x - nl.getWidth()/2, y - nl.getHeight()/2 );
      }

      {
        List newPath = new ArrayList( 6 );
        for ( ec = cl.edges.edges(); ec.ok(); ec.next() )
        {
          newPath.clear();
          el = graph.getEdgeLayout( ec.edge() );
          Edge edge = ec.edge();

          newPath.clear();
          for ( int i = 0; i < el.pointCount(); ++i )
          {
            YPoint p = el.getPoint( i );
            double x = p.x;
            double y = p.y;
            if ( mirrorX )
            {
              x = dcx - ( x - cx );
            }
            else
            {
              x = dcx + ( x - cx );
            }
            if ( mirrorY )
            {
              y = dcy - ( y - cy );
            }
            else
            {
              y = dcy + ( y - cy );
            }

            newPath.add( new YPoint( x, y ) );
          }
          el.clearPoints();
          for ( int i = 0; i < newPath.size(); ++i )
          {
            YPoint point = (YPoint) newPath.get( i );
            el.addPoint( point.x, point.y );
          }
          if ( edge.source() == cl.nodes.firstNode() )
          {
            YPoint p = el.getTargetPoint();
            double x = mirrorX ? -p.x : p.x;
            double y = mirrorY ? -p.y : p.y;
            el.setTargetPoint( new YPoint( x, y ) );
            el.setSourcePoint( sp );

            YPoint sourcePoint = graph.getSourcePointAbs( edge );
            YPoint gapPoint = el.pointCount() > 0 ? el.getPoint( 0 ) : graph.getTargetPointAbs( edge );
            final YList points = graph.getPointList( edge );
            if( horizontal )
            {
              points.addFirst( new YPoint(gapPoint.x,sourcePoint.y) );
            }
            else
            {
              points.addFirst( new YPoint(sourcePoint.x,gapPoint.y) );
            }
            graph.setPoints( edge, points );

          }
          else
          {
            YPoint p = el.getSourcePoint();
            double x = mirrorX ? -p.x : p.x;
            double y = mirrorY ? -p.y : p.y;
            el.setSourcePoint( new YPoint( x, y ) );
            YPoint tp = el.getTargetPoint();
            el.setTargetPoint( new YPoint( mirrorX ? -tp.x : tp.x, mirrorY ? -tp.y : tp.y ) );
          }
        }
      }
      //delete the dummy node
      graph.removeNode( cl.dummyNode );
    }

    if (isOrientationOptimizationActive() && (dx < 0 || dy < 0))
    {
      //mirror all coordinates horizontally and/or vertically
      for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
      {
        Node n = nc.node();
        NodeLayout nl = graph.getNodeLayout( n );

        if (dx < 0)
        {
          final double newX = -nl.getX() - nl.getWidth();
          nl.setLocation( newX, nl.getY() );
        }
        if (dy < 0)
        {
          final double newY = -nl.getY() - nl.getHeight();
          nl.setLocation( nl.getX(), newY );
        }

        for ( ec = n.outEdges(); ec.ok(); ec.next() )
        {
          Edge e = ec.edge();
          EdgeLayout el = graph.getEdgeLayout( e );
          YPoint sp = el.getSourcePoint();
          el.setSourcePoint(
              new YPoint(
                  dx < 0 ? -sp.x : sp.x,
                  dy < 0 ? -sp.y : sp.y ) );
          YPoint tp = el.getTargetPoint();
          el.setTargetPoint(
              new YPoint(
                  dx < 0 ? -tp.x : tp.x,
                  dy < 0 ? -tp.y : tp.y ) );

          YList newPoints = graph.getPointList( e );
          for ( ListCell cell = newPoints.firstCell(); cell != null; cell = cell.succ() )
          {
            final YPoint point = (YPoint) cell.getInfo();
            cell.setInfo( new YPoint(
                dx < 0 ? -point.x : point.x,
                dy < 0 ? -point.y : point.y ) );
          }
          graph.setPoints( e, newPoints );
        }
      }
    }

    components.clear();
  }

  protected void doLayoutUsingDummies( LayoutGraph graph,
                                       DataProvider treeNodes )
  {
    Layouter l = getCoreLayouter();
    graph.addDataProvider( DUMMY_NODE_DPKEY, treeNodes );
    l.doLayout( graph );
    graph.removeDataProvider( DUMMY_NODE_DPKEY );
  }

  public Layouter getCoreLayouter()
  {
    return coreLayouter;
  }

  public void setCoreLayouter( Layouter dummyLayouter )
  {
    this.coreLayouter = dummyLayouter;
  }

  public Layouter getTreeComponentCoreLayouter()
  {
    return treeComponentCoreLayouter;
  }

  public void setTreeComponentCoreLayouter( Layouter treeComponentCoreLayouter )
  {
    this.treeComponentCoreLayouter = treeComponentCoreLayouter;
  }

  public boolean isOrientationOptimizationActive()
  {
    return orientationOptimizationActive;
  }

  public void setOrientationOptimizationActive( boolean orientationOptimizationActive )
  {
    this.orientationOptimizationActive = orientationOptimizationActive;
  }

  static final class NodeSetDataProvider implements DataProvider
  {
    private Set nodeSet;

    NodeSetDataProvider( Set nodeSet )
    {
      this.nodeSet = nodeSet;
    }

    public Object get( Object dataHolder )
    {
      throw new UnsupportedOperationException( "Objects not supported!" );
    }

    public boolean getBool( Object dataHolder )
    {
      return nodeSet.contains( dataHolder );
    }

    public double getDouble( Object dataHolder )
    {
      throw new UnsupportedOperationException( "doubles not supported!" );
    }

    public int getInt( Object dataHolder )
    {
      throw new UnsupportedOperationException( "ints not supported!" );
    }
  }

  static final class ComponentLayout
  {
    public Node dummyNode;
    public Edge dummyEdge;
    public Rectangle2D bounds;
    public NodeList nodes;
    public EdgeList edges;
  }
}
