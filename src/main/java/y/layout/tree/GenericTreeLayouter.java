package y.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.base.YList;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;

/**
 * Tree layouter in which the {@link NodePlacer} of each node arranges the subtrees of the node's
 * children around it. The subtrees are placed from the leaves up: each placer moves the finished
 * shapes of the children's subtrees next to the node's own shape and merges them into the shape
 * of the node's subtree. Before a node is placed, its {@link PortAssignment} sets the ports of
 * its edges.
 */
public class GenericTreeLayouter extends CanonicMultiStageLayouter
{
  /**
   * Key of a data provider that gives the NodePlacer of each node. Nodes without one are placed
   * by a {@link DefaultNodePlacer}.
   */
  public static final Object NODE_PLACER_DPKEY = "y.layout.tree.GenericTreeLayouter.NODE_PLACER_DPKEY";
  /**
   * Key of a data provider that gives the PortAssignment of each node. Nodes without one get a
   * {@link DefaultPortAssignment}.
   */
  public static final Object PORT_ASSIGNMENT_DPKEY = "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY";

  private final NodePlacer defaultNodePlacer = new DefaultNodePlacer();
  private final PortAssignment defaultPortAssignment = new DefaultPortAssignment();

  protected boolean canLayoutCore( LayoutGraph graph )
  {
    return Trees.isTree( graph );
  }

  protected void doLayoutCore( LayoutGraph graph )
  {
    if ( !Trees.isTree( graph ) )
    {
      throw new WrongGraphStructure( "Graph is not a tree" );
    }
    if ( graph.isEmpty() )
    {
      return;
    }
    EdgeList reversed = Trees.directTree( graph );
    NodeMap placers = graph.createNodeMap();
    NodeMap connectors = graph.createNodeMap();
    NodeMap nodeShapes = graph.createNodeMap();
    NodeMap subtreeShapes = graph.createNodeMap();
    DataProvider placerDP = graph.getDataProvider( NODE_PLACER_DPKEY );
    DataProvider portDP = graph.getDataProvider( PORT_ASSIGNMENT_DPKEY );
    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
    {
      Object placer = placerDP == null ? null : placerDP.get( nc.node() );
      placers.set( nc.node(), placer != null ? placer : defaultNodePlacer );
    }

    // from the root down: the child order, the processors and the child connectors; the
    // processors may add nodes and change placers below the node they belong to
    List processors = new ArrayList();
    NodeList bottomUp = new NodeList();
    NodeList stack = new NodeList( Trees.getRoot( graph ) );
    while ( !stack.isEmpty() )
    {
      Node n = stack.popNode();
      bottomUp.addFirst( n );
      NodePlacer placer = (NodePlacer) placers.get( n );
      Comparator order = placer.createComparator();
      if ( order != null )
      {
        n.sortOutEdges( order );
      }
      Processor processor = placer.createProcessor( this, graph, n );
      if ( processor != null )
      {
        processor.preProcess( placers, connectors, subtreeShapes );
        processors.add( processor );
      }
      placer.determineChildConnectors( n, connectors );
      for ( Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge() )
      {
        stack.push( e.target() );
      }
    }

    // from the leaves up: each node after all nodes of its subtree
    for ( NodeCursor nc = bottomUp.nodes(); nc.ok(); nc.next() )
    {
      Node n = nc.node();
      Object ports = portDP == null ? null : portDP.get( n );
      ( (PortAssignment) ( ports != null ? ports : defaultPortAssignment ) ).assignPorts( graph, n );
      nodeShapes.set( n, new SubtreeShape( graph, n ) );
      subtreeShapes.set( n, ( (NodePlacer) placers.get( n ) ).placeSubtree(
          nodeShapes, subtreeShapes, graph, n, (byte) connectors.getInt( n ) ) );
      // the placer may have merged the node's shape into the subtree's
      nodeShapes.set( n, new SubtreeShape( graph, n ) );
    }

    for ( int i = processors.size() - 1; i >= 0; i-- )
    {
      ( (Processor) processors.get( i ) ).postProcess();
    }
    graph.disposeNodeMap( placers );
    graph.disposeNodeMap( connectors );
    graph.disposeNodeMap( nodeShapes );
    graph.disposeNodeMap( subtreeShapes );
    for ( EdgeCursor ec = reversed.edges(); ec.ok(); ec.next() )
    {
      graph.reverseEdge( ec.edge() );
      LayoutTool.reverseEdgeLayout( graph.getLayout( ec.edge() ) );
    }
  }

  /**
   * The outline of a subtree that node placers move and merge. It holds the subtree's bounds,
   * its four border lines (0 top, 1 right, 2 bottom, 3 left; the top and bottom lines run along
   * the x axis, the others along the y axis) and the connector, the point at which the edge from
   * the parent of the subtree's root enters the subtree. The target points lead from the
   * connector to the target port of that edge. Moving the shape moves its nodes and the bends
   * of the edges between them.
   */
  public static class SubtreeShape
  {
    final LayoutGraph graph;
    private final Node root;
    private final BorderLine[] borderLines = new BorderLine[4];
    private double minX, minY, maxX, maxY;
    private double connectorX, connectorY;
    /** The route from the connector to the target port of the root's incoming edge. */
    private final YList targetPoints = new YList();
    private final NodeList nodes = new NodeList();
    /** The edges between nodes of this shape. */
    private final EdgeList edges = new EdgeList();
    /** The incoming edges of merged roots whose sources are outside this shape. */
    private final EdgeList openEdges = new EdgeList();
    /** The shape this one was merged into. */
    private SubtreeShape owner;

    SubtreeShape( LayoutGraph graph, Node root )
    {
      this.graph = graph;
      this.root = root;
      NodeLayout nl = graph.getNodeLayout( root );
      minX = nl.getX();
      minY = nl.getY();
      maxX = minX + nl.getWidth();
      maxY = minY + nl.getHeight();
      borderLines[0] = new BorderLine( minX, maxX, minY );
      borderLines[1] = new BorderLine( minY, maxY, maxX );
      borderLines[2] = new BorderLine( minX, maxX, maxY );
      borderLines[3] = new BorderLine( minY, maxY, minX );
      YPoint c = root.firstInEdge() != null ? graph.getTargetPointAbs( root.firstInEdge() ) : graph.getCenter( root );
      connectorX = c.x;
      connectorY = c.y;
      nodes.add( root );
    }

    public Node getRoot()
    {
      return root;
    }

    public Rectangle2D getBounds()
    {
      return new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
    }

    public double getMinX()
    {
      return minX;
    }

    public double getMinY()
    {
      return minY;
    }

    public double getMaxX()
    {
      return maxX;
    }

    public double getMaxY()
    {
      return maxY;
    }

    public double getConnectorX()
    {
      return connectorX;
    }

    public double getConnectorY()
    {
      return connectorY;
    }

    /**
     * Returns the border line of the given side (0 top, 1 right, 2 bottom, 3 left) itself, not a
     * copy.
     */
    public BorderLine getBorderLine( int side )
    {
      return borderLines[side];
    }

    public void move( double dx, double dy )
    {
      minX += dx;
      maxX += dx;
      minY += dy;
      maxY += dy;
      connectorX += dx;
      connectorY += dy;
      for ( int side = 0; side < 4; side++ )
      {
        borderLines[side].addOffset( side % 2 == 0 ? dx : dy );
        borderLines[side].addValueOffset( side % 2 == 0 ? dy : dx );
      }
      for ( ListCell cell = targetPoints.firstCell(); cell != null; cell = cell.succ() )
      {
        YPoint p = (YPoint) cell.getInfo();
        cell.setInfo( new YPoint( p.x + dx, p.y + dy ) );
      }
      LayoutTool.moveNodes( graph, nodes.nodes(), dx, dy );
      LayoutTool.moveEdges( graph, edges.edges(), dx, dy );
    }

    /**
     * Adds the segment between the two points to the outline.
     */
    public void addLineSegment( double x1, double y1, double x2, double y2 )
    {
      double lx = Math.min( x1, x2 );
      double hx = Math.max( x1, x2 );
      double ly = Math.min( y1, y2 );
      double hy = Math.max( y1, y2 );
      if ( hx > lx )
      {
        borderLines[0].setMinValue( lx, hx, ly );
        borderLines[2].setMaxValue( lx, hx, hy );
      }
      if ( hy > ly )
      {
        borderLines[1].setMaxValue( ly, hy, hx );
        borderLines[3].setMinValue( ly, hy, lx );
      }
      minX = Math.min( minX, lx );
      maxX = Math.max( maxX, hx );
      minY = Math.min( minY, ly );
      maxY = Math.max( maxY, hy );
    }

    /**
     * Adds the path of the given edge to the outline.
     */
    public void addEdgeSegments( LayoutGraph graph, Edge edge )
    {
      YPoint p = graph.getSourcePointAbs( edge );
      EdgeLayout el = graph.getEdgeLayout( edge );
      for ( int i = 0; i <= el.pointCount(); i++ )
      {
        YPoint q = i < el.pointCount() ? el.getPoint( i ) : graph.getTargetPointAbs( edge );
        addLineSegment( p.x, p.y, q.x, q.y );
        p = q;
      }
    }

    /**
     * Puts the given point in front of the route into the root; it becomes the connector.
     */
    public void addTargetPoint( double x, double y )
    {
      targetPoints.addFirst( new YPoint( x, y ) );
      connectorX = x;
      connectorY = y;
    }

    /**
     * Adds the route from the connector to the root's target port to the outline.
     */
    public void updateConnectorShape()
    {
      YPoint p = null;
      for ( ListCell cell = targetPoints.firstCell(); cell != null; cell = cell.succ() )
      {
        YPoint q = (YPoint) cell.getInfo();
        if ( p != null )
        {
          addLineSegment( p.x, p.y, q.x, q.y );
        }
        p = q;
      }
      if ( p != null && root.firstInEdge() != null )
      {
        YPoint port = graph.getTargetPointAbs( root.firstInEdge() );
        addLineSegment( p.x, p.y, port.x, port.y );
      }
    }

    /**
     * Appends the target points, from the connector on, to the bends of the given edge layout.
     */
    public void appendTargetPoints( EdgeLayout el )
    {
      for ( ListCell cell = targetPoints.firstCell(); cell != null; cell = cell.succ() )
      {
        YPoint p = (YPoint) cell.getInfo();
        el.addPoint( p.x, p.y );
      }
    }

    /**
     * Adds the other shape's outline, nodes and edges to this one; from then on they move with
     * this shape. The connector stays this shape's own. A shape that is already part of this one
     * adds nothing.
     */
    public void mergeWith( SubtreeShape other )
    {
      for ( SubtreeShape s = other; s != null; s = s.owner )
      {
        if ( s == this )
        {
          return;
        }
      }
      other.owner = this;
      borderLines[0].mergeWithMin( other.borderLines[0] );
      borderLines[1].mergeWithMax( other.borderLines[1] );
      borderLines[2].mergeWithMax( other.borderLines[2] );
      borderLines[3].mergeWithMin( other.borderLines[3] );
      minX = Math.min( minX, other.minX );
      minY = Math.min( minY, other.minY );
      maxX = Math.max( maxX, other.maxX );
      maxY = Math.max( maxY, other.maxY );
      nodes.addAll( other.nodes );
      edges.addAll( other.edges );
      EdgeList joined = new EdgeList( other.openEdges.edges() );
      if ( other.root.firstInEdge() != null )
      {
        joined.add( other.root.firstInEdge() );
      }
      for ( EdgeCursor ec = joined.edges(); ec.ok(); ec.next() )
      {
        ( ec.edge().source() == root ? edges : openEdges ).add( ec.edge() );
      }
    }
  }
}
