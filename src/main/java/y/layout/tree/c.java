package y.layout.tree;

import java.awt.geom.Rectangle2D;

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
   * The route of an edge from its source, the root of a subtree, to the connector of a child's
   * subtree. Each leg adds the bend after which the route enters the connector from the leg's
   * side; the bend becomes a target point of the child's shape, and so its new connector, and
   * later legs add nothing. A leg with reference 1 first runs from the source onto the bus
   * through the anchor; that bend belongs to the source's side of the route. {@link #f()} writes
   * the route into the edge's layout.
   */
  static final class _b
  {
    private final AbstractRotatableNodePlacer.Matrix matrix;
    private final LayoutGraph graph;
    private final Edge edge;
    private final f child;
    private _d anchor;
    /** The bend from the source onto the bus, in model coordinates. */
    private YPoint busBend;
    /** Whether a leg has added a bend to the child's side, which leads straight to the connector. */
    private boolean childBends;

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
      leg( 0, reference );
    }

    /** Adds a leg that enters the connector from the east. */
    void b( int reference )
    {
      leg( 1, reference );
    }

    /** Adds a leg that enters the connector from the south. */
    void d( int reference )
    {
      leg( 2, reference );
    }

    /** Adds a leg that enters the connector from the west. */
    void g( int reference )
    {
      leg( 3, reference );
    }

    private void leg( int side, int reference )
    {
      if ( childBends )
      {
        // the route already leads straight to the connector
        return;
      }
      child.arrange();
      double cx = child.i();
      double cy = child.r();
      boolean vertical = side % 2 == 0;
      YPoint last = busBend != null ? busBend : h();
      if ( reference == 1 && anchor != null && busBend == null )
      {
        YPoint p = vertical ? new YPoint( last.x, anchor.point.y ) : new YPoint( anchor.point.x, last.y );
        if ( p.x != last.x || p.y != last.y )
        {
          busBend = last = p;
        }
      }
      double x = vertical ? cx : last.x;
      double y = vertical ? last.y : cy;
      if ( x != cx || y != cy )
      {
        YPoint real = child.toReal( x, y );
        child.k().addTargetPoint( real.x, real.y );
        childBends = true;
      }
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
     * Writes the route into the edge's layout: the bend onto the bus followed by the child's
     * target points, which the child's outline takes in.
     */
    void f()
    {
      child.n();
      EdgeLayout el = graph.getEdgeLayout( edge );
      el.clearPoints();
      if ( busBend != null )
      {
        YPoint real = child.toReal( busBend.x, busBend.y );
        el.addPoint( real.x, real.y );
      }
      child.k().appendTargetPoints( el );
    }

    /** Writes the route, as f does. */
    void g()
    {
      f();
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
      Rectangle2D bounds = scope == 0 ? node.getNodeBounds() : subtree.getBounds();
      double gap = keepDistance ? DISTANCE : 0;
      double x = subtree.i();
      double y = subtree.r();
      switch ( side )
      {
        case 0:
          y = bounds.getMinY() - gap;
          break;
        case 1:
          x = bounds.getMaxX() + gap;
          break;
        case 2:
          y = bounds.getMaxY() + gap;
          break;
        default:
          x = bounds.getMinX() - gap;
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
