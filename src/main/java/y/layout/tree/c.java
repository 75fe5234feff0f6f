package y.layout.tree;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;

/**
 * The connectors of the rotatable node placers, in model coordinates: {@link _b} routes an edge
 * from a node to a child's subtree, {@link _c} routes the edge from a node's parent into the
 * node, and {@link _d} is a point on a bus. Sides are numbered 0 north, 1 east, 2 south,
 * 3 west.
 */
final class c
{
  /** The distance that a route keeps from the node or subtree it leads around. */
  static final double DISTANCE = 10;

  private c()
  {
  }

  /**
   * The route of an edge from its source, the root of a subtree, to the connector of the
   * child's subtree. Each leg ends with the bend after which the route enters the connector from
   * the leg's side; a leg given reference 1 first runs from the last point onto the bus of the
   * anchor. The route is written when {@link #f()} is called.
   */
  static final class _b
  {
    private final AbstractRotatableNodePlacer.Matrix matrix;
    private final LayoutGraph graph;
    private final Edge edge;
    private final f child;
    private _d anchor;
    /** int[]{side, reference} of each leg. */
    private final List legs = new ArrayList();

    _b( AbstractRotatableNodePlacer.Matrix matrix, LayoutGraph graph, Edge edge, f child )
    {
      this.matrix = matrix;
      this.graph = graph;
      this.edge = edge;
      this.child = child;
    }

    /** Sets the point on the bus that legs with reference 1 run through. */
    void f( _d anchor )
    {
      this.anchor = anchor;
    }

    /** Adds a leg that enters the connector from the north. */
    void h( int reference )
    {
      legs.add( new int[]{ 0, reference } );
    }

    /** Adds a leg that enters the connector from the east. */
    void b( int reference )
    {
      legs.add( new int[]{ 1, reference } );
    }

    /** Adds a leg that enters the connector from the south. */
    void d( int reference )
    {
      legs.add( new int[]{ 2, reference } );
    }

    /** Adds a leg that enters the connector from the west. */
    void g( int reference )
    {
      legs.add( new int[]{ 3, reference } );
    }

    /** Returns the start of the route, the source port. */
    YPoint h()
    {
      return AbstractRotatableNodePlacer.translatePoint( matrix, graph.getSourcePointAbs( edge ) );
    }

    private YPoint reference( int reference )
    {
      return reference == 1 && anchor != null ? anchor.point : h();
    }

    /**
     * Returns how far the child has to move down so that its connector lies not below the
     * reference (1 the anchor, 0 the source); zero or less.
     */
    double f( int reference )
    {
      return Math.min( 0, reference( reference ).y - child.r() );
    }

    /**
     * Returns how far the child has to move down so that its connector lies not above the
     * reference (1 the anchor, 0 the source); zero or more.
     */
    double e( int reference )
    {
      return Math.max( 0, reference( reference ).y - child.r() );
    }

    /**
     * Writes the route into the edge's layout: the bends of the legs followed by the child's
     * target points.
     */
    void f()
    {
      child.arrange();
      double cx = child.i();
      double cy = child.r();
      EdgeLayout el = graph.getEdgeLayout( edge );
      el.clearPoints();
      YPoint last = h();
      for ( int i = 0; i < legs.size(); i++ )
      {
        int[] leg = (int[]) legs.get( i );
        boolean vertical = leg[0] % 2 == 0;
        if ( leg[1] == 1 && anchor != null )
        {
          last = addBend( el, last, vertical ? last.x : anchor.point.x, vertical ? anchor.point.y : last.y, cx, cy );
        }
        last = addBend( el, last, vertical ? cx : last.x, vertical ? last.y : cy, cx, cy );
      }
      child.k().appendTargetPoints( el );
    }

    /** Writes the route, as f does. */
    void g()
    {
      f();
    }

    private YPoint addBend( EdgeLayout el, YPoint last, double x, double y, double cx, double cy )
    {
      if ( ( x == last.x && y == last.y ) || ( x == cx && y == cy ) )
      {
        return last;
      }
      YPoint real = child.toReal( x, y );
      el.addPoint( real.x, real.y );
      return new YPoint( x, y );
    }
  }

  /**
   * The route of the edge from a node's parent into the node: each step adds a target point to
   * the subtree's shape beside the node (scope 0) or beside the whole subtree (scope 1), on
   * the step's side of the last point, which becomes the new connector.
   */
  static final class _c
  {
    private final f node;
    private final f subtree;

    _c( f node, f subtree )
    {
      this.node = node;
      this.subtree = subtree;
    }

    /** Steps west, keeping {@link c#DISTANCE} if keepDistance is set. */
    void b( int scope, boolean keepDistance )
    {
      step( 3, scope, keepDistance );
    }

    /** Steps east. */
    void d( int scope, boolean keepDistance )
    {
      step( 1, scope, keepDistance );
    }

    /** Steps north. */
    void e( int scope, boolean keepDistance )
    {
      step( 0, scope, keepDistance );
    }

    /** Steps south. */
    void f( int scope, boolean keepDistance )
    {
      step( 2, scope, keepDistance );
    }

    /** Ends the route north of the node or subtree, where an edge from the north enters. */
    void h( int scope )
    {
      e( scope, true );
    }

    /** Ends the route east of the node or subtree. */
    void b( int scope )
    {
      d( scope, true );
    }

    /** Ends the route south of the node or subtree. */
    void d( int scope )
    {
      f( scope, true );
    }

    /** Ends the route west of the node or subtree. */
    void g( int scope )
    {
      b( scope, true );
    }

    private void step( int side, int scope, boolean keepDistance )
    {
      subtree.arrange();
      double gap = keepDistance ? DISTANCE : 0;
      double x = subtree.i();
      double y = subtree.r();
      switch ( side )
      {
        case 0:
          y = ( scope == 0 ? node.j() : subtree.getMinY() ) - gap;
          break;
        case 1:
          x = ( scope == 0 ? node.f() : subtree.getMaxX() ) + gap;
          break;
        case 2:
          y = ( scope == 0 ? node.m() : subtree.getMaxY() ) + gap;
          break;
        default:
          x = ( scope == 0 ? node.c() : subtree.getMinX() ) - gap;
      }
      YPoint real = subtree.toReal( x, y );
      subtree.k().addTargetPoint( real.x, real.y );
    }
  }

  /** A point on a bus. */
  static final class _d
  {
    private final YPoint point;

    _d( YPoint point )
    {
      this.point = point;
    }
  }
}
