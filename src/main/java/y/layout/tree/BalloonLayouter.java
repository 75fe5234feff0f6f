package y.layout.tree;

import java.util.Comparator;
import java.util.ListIterator;

import y.algo.Trees;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Radial tree layouter: the children of each node lie around it, each child's subtree in a
 * wedge of its own, so that every subtree fits into a disk around its root. The children of
 * the root may take the whole circle, those of other nodes a wedge that opens away from the
 * node's parent. Edges are straight lines. Angles are in degrees, counted from the negative x axis
 * toward the positive y axis (the direction of angle a is (-cos a, sin a)), as the circular
 * layouter counts the preferred angles and sort keys that it hands in.
 */
public class BalloonLayouter extends CanonicMultiStageLayouter
{
  private boolean fromSketchModeEnabled;
  private final int minimalEdgeLength = 40;
  private final double minimalNodeDistance = 10;
  private final double compactnessFactor = 0.5;
  private final int preferredChildWedge = 340;
  private final int preferredRootWedge = 360;

  private LayoutGraph graph;
  private NodeMap infos;

  protected boolean canLayoutCore( LayoutGraph graph )
  {
    return Trees.isTree( graph );
  }

  /**
   * Lays out the tree. The root is the first node without incoming edges; it keeps its place.
   */
  public void doLayoutCore( LayoutGraph graph )
  {
    if ( !Trees.isTree( graph ) )
    {
      throw new WrongGraphStructure( "Graph is not a tree" );
    }
    if ( graph.isEmpty() )
    {
      return;
    }
    this.graph = graph;
    EdgeList reversed = Trees.directTree( graph );
    LayoutTool.resetPaths( graph );
    infos = graph.createNodeMap();

    // parents before their children
    NodeList topDown = new NodeList();
    NodeList stack = new NodeList( Trees.getRoot( graph ) );
    while ( !stack.isEmpty() )
    {
      Node v = stack.popNode();
      topDown.add( v );
      infos.set( v, new NodeInfo() );
      for ( Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge() )
      {
        stack.push( e.target() );
      }
    }

    for ( ListIterator it = topDown.listIterator( topDown.size() ); it.hasPrevious(); )
    {
      Node v = (Node) it.previous();
      sortChildNodes( v );
      for ( Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge() )
      {
        NodeInfo child = getInfo( e.target() );
        child.dist = Math.max( minimalEdgeLength, getRadius( v ) + child.radius + minimalNodeDistance );
      }
      calcChildArrangement( v );
      NodeInfo info = getInfo( v );
      info.radius = getRadius( v );
      for ( Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge() )
      {
        NodeInfo child = getInfo( e.target() );
        info.radius = Math.max( info.radius, child.dist + child.radius );
      }
    }

    // the direction from the parent of the root is taken to be 180 degrees, so that the
    // root's children start at 0 degrees
    getInfo( topDown.firstNode() ).angle = 180;
    for ( NodeCursor nc = topDown.nodes(); nc.ok(); nc.next() )
    {
      Node v = nc.node();
      YPoint center = graph.getCenter( v );
      double wedge = getPreferredChildWedge( v );
      double toParent = getInfo( v ).angle + 180;
      double pos = ( 360 - wedge ) / 2;
      for ( Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge() )
      {
        NodeInfo child = getInfo( e.target() );
        child.angle = toParent + pos + child.gapAngle + child.lowerAngle;
        pos += child.getAngleSum();
        double a = Math.toRadians( child.angle );
        graph.setCenter( e.target(), center.x - child.dist * Math.cos( a ), center.y + child.dist * Math.sin( a ) );
      }
    }

    graph.disposeNodeMap( infos );
    for ( EdgeCursor ec = reversed.edges(); ec.ok(); ec.next() )
    {
      graph.reverseEdge( ec.edge() );
    }
  }

  /** Returns the radius of the disk around the node's center that holds the node. */
  private double getRadius( Node v )
  {
    return Math.sqrt( graph.getWidth( v ) * graph.getWidth( v ) + graph.getHeight( v ) * graph.getHeight( v ) ) / 2;
  }

  /**
   * Orders the children of the node. In from sketch mode they are ordered by their angle around
   * the node in the given drawing, counted from the direction to the node's parent; otherwise
   * their order is kept.
   */
  protected void sortChildNodes( Node v )
  {
    if ( !fromSketchModeEnabled )
    {
      return;
    }
    final YPoint center = graph.getCenter( v );
    final double zero = v.inDegree() == 0 ? 0 : angle( center, graph.getCenter( v.firstInEdge().source() ) );
    v.sortOutEdges( new Comparator()
    {
      public int compare( Object o1, Object o2 )
      {
        return Double.compare( relativeAngle( (Edge) o1 ), relativeAngle( (Edge) o2 ) );
      }

      private double relativeAngle( Edge e )
      {
        double a = angle( center, graph.getCenter( e.target() ) ) - zero;
        return a < 0 ? a + 360 : a;
      }
    } );
  }

  private static double angle( YPoint from, YPoint to )
  {
    return Math.toDegrees( Math.atan2( to.y - from.y, from.x - to.x ) );
  }

  /**
   * Sets the distances and angles of the node's children: the distances grow by the compactness
   * factor until the children's subtrees fit into the node's preferred wedge, and the angle
   * left over is spread evenly between them.
   */
  protected void calcChildArrangement( Node v )
  {
    double wedge = getPreferredChildWedge( v );
    double sum;
    while ( true )
    {
      calcAngles( v );
      sum = 0;
      for ( Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge() )
      {
        sum += getInfo( e.target() ).getAngleSum();
      }
      if ( sum <= wedge )
      {
        break;
      }
      for ( Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge() )
      {
        getInfo( e.target() ).dist *= 1 + getCompactnessFactor();
      }
    }
    double gap = v.outDegree() == 0 ? 0 : ( wedge - sum ) / v.outDegree();
    for ( Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge() )
    {
      getInfo( e.target() ).gapAngle = e == v.firstOutEdge() ? gap / 2 : gap;
    }
  }

  /**
   * Sets the angles that the subtree of each child of the node covers at its current distance,
   * on either side of the child and keeping half the minimal node distance, and clears the gap
   * angles.
   */
  protected void calcAngles( Node v )
  {
    for ( Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge() )
    {
      NodeInfo child = getInfo( e.target() );
      double half = Math.toDegrees( Math.asin( Math.min( 1, ( child.radius + minimalNodeDistance / 2 ) / child.dist ) ) );
      child.lowerAngle = half;
      child.upperAngle = half;
      child.gapAngle = 0;
    }
  }

  /** Returns the wedge (in degrees) that the children of the node may take. */
  protected double getPreferredChildWedge( Node v )
  {
    return v.inDegree() == 0 ? getPreferredRootWedge() : getPreferredChildWedge();
  }

  protected NodeInfo getInfo( Node v )
  {
    return (NodeInfo) infos.get( v );
  }

  /** Returns the factor by which the distances of children grow while they don't fit. */
  protected double getCompactnessFactor()
  {
    return compactnessFactor;
  }

  /** Returns the wedge (in degrees) that the children of a node other than the root may take. */
  protected int getPreferredChildWedge()
  {
    return preferredChildWedge;
  }

  /** Returns the wedge (in degrees) that the children of the root may take. */
  protected int getPreferredRootWedge()
  {
    return preferredRootWedge;
  }

  public int getMinimalEdgeLength()
  {
    return minimalEdgeLength;
  }

  public double getMinimalNodeDistance()
  {
    return minimalNodeDistance;
  }

  public boolean isFromSketchModeEnabled()
  {
    return fromSketchModeEnabled;
  }

  public void setFromSketchModeEnabled( boolean fromSketchModeEnabled )
  {
    this.fromSketchModeEnabled = fromSketchModeEnabled;
  }

  /**
   * The placement of a node's subtree relative to the node's parent.
   */
  public static class NodeInfo
  {
    /** The angles in degrees that the subtree covers, seen from the parent, on either side of the node. */
    public double lowerAngle, upperAngle;
    /** The free angle in front of the subtree. */
    public double gapAngle;
    /** The distance of the node's center from its parent's. */
    public double dist;
    /** The radius of the disk around the node's center that holds the subtree. */
    private double radius;
    /** The direction in degrees from the parent to the node. */
    private double angle;

    /** Returns the angle that the subtree takes, its gap included. */
    public double getAngleSum()
    {
      return lowerAngle + upperAngle + gapAngle;
    }
  }
}
