package y.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.NodeLayout;

/**
 * A subtree shape seen in the model coordinates of a rotatable node placer, in which the
 * children lie below their parent. The {@link AbstractRotatableNodePlacer.Matrix} turns model
 * coordinates into real ones. Moves of this wrapper are collected and applied to the wrapped
 * shape by {@link #arrange()}, or before anything else changes the wrapped shape; the getters
 * include them.
 */
public class f
{
  private final AbstractRotatableNodePlacer.Matrix matrix;
  private final GenericTreeLayouter.SubtreeShape shape;
  /** The move in model coordinates that arrange has yet to apply. */
  private double dx, dy;

  public f( AbstractRotatableNodePlacer.Matrix matrix, GenericTreeLayouter.SubtreeShape shape )
  {
    this.matrix = matrix;
    this.shape = shape;
  }

  /** Applies the collected moves to the wrapped shape. */
  public void arrange()
  {
    if ( dx != 0 || dy != 0 )
    {
      YPoint d = toReal( dx, dy );
      shape.move( d.x, d.y );
      dx = 0;
      dy = 0;
    }
  }

  public GenericTreeLayouter.SubtreeShape getShape()
  {
    return shape;
  }

  public AbstractRotatableNodePlacer.Matrix getMatrix()
  {
    return matrix;
  }

  /** Returns the bounds of the root node in model coordinates. */
  public Rectangle2D getNodeBounds()
  {
    NodeLayout nl = shape.graph.getNodeLayout( shape.getRoot() );
    return toModel( nl.getX(), nl.getY(), nl.getX() + nl.getWidth(), nl.getY() + nl.getHeight() );
  }

  /** Returns the position of the subtree along the model x axis: that of its connector. */
  public double getOffset()
  {
    return toModel( shape.getConnectorX(), shape.getConnectorY() ).x;
  }

  /** Moves the subtree along the model x axis by the given offset. */
  public void setOffset( double offset )
  {
    dx += offset;
  }

  public double getMinX()
  {
    return getBounds().getMinX();
  }

  public double getMinY()
  {
    return getBounds().getMinY();
  }

  public double getMaxX()
  {
    return getBounds().getMaxX();
  }

  public double getMaxY()
  {
    return getBounds().getMaxY();
  }

  public double getWidth()
  {
    return getBounds().getWidth();
  }

  /** Returns the bounds of the subtree in model coordinates. */
  Rectangle2D getBounds()
  {
    return toModel( shape.getMinX(), shape.getMinY(), shape.getMaxX(), shape.getMaxY() );
  }

  /** Returns the model bounds of the real rectangle with the given corners. */
  private Rectangle2D toModel( double x1, double y1, double x2, double y2 )
  {
    Rectangle2D r = RotatedNodeBounds.transform( matrix.getInverse(), x1, y1, x2, y2 );
    r.setRect( r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight() );
    return r;
  }

  private YPoint toModel( double x, double y )
  {
    YPoint p = AbstractRotatableNodePlacer.translatePoint( matrix, new YPoint( x, y ) );
    return new YPoint( p.x + dx, p.y + dy );
  }

  /** Turns a point or vector in model coordinates into real ones. */
  YPoint toReal( double x, double y )
  {
    return AbstractRotatableNodePlacer.translatePoint( matrix.getInverse(), new YPoint( x, y ) );
  }

  /** Same as {@link #arrange()}. */
  public void g()
  {
    arrange();
  }

  /** Same as {@link #getShape()}. */
  public GenericTreeLayouter.SubtreeShape k()
  {
    return shape;
  }

  /** Adds the route from the connector into the root to the outline. */
  public void n()
  {
    arrange();
    shape.updateConnectorShape();
  }

  /** The connector's model x, as {@link #getOffset()} gives it. */
  public double i()
  {
    return getOffset();
  }

  /** The connector's model y. */
  public double r()
  {
    return toModel( shape.getConnectorX(), shape.getConnectorY() ).y;
  }

  /** The height of the subtree. */
  public double b()
  {
    return getBounds().getHeight();
  }

  /** Same as {@link #getMinX()}. */
  public double c()
  {
    return getMinX();
  }

  /** Same as {@link #getMaxX()}. */
  public double f()
  {
    return getMaxX();
  }

  /** Same as {@link #getMinY()}. */
  public double j()
  {
    return getMinY();
  }

  /** Same as {@link #getMaxY()}. */
  public double m()
  {
    return getMaxY();
  }

  /** The center x of the subtree's bounds. */
  public double h()
  {
    return getBounds().getCenterX();
  }

  /** The center y of the subtree's bounds. */
  public double q()
  {
    return getBounds().getCenterY();
  }

  /** Moves the subtree down by the given distance. */
  public void c( double d )
  {
    dy += d;
  }

  /** Moves the subtree down by the given distance, as c does. */
  public void d( double d )
  {
    c( d );
  }

  /** Moves the subtree up by the given distance. */
  public void e( double d )
  {
    dy -= d;
  }

  /** Moves the subtree to the left by the given distance. */
  public void f( double d )
  {
    dx -= d;
  }

  /** Moves the subtree to the right by the given distance, as {@link #setOffset(double)} does. */
  public void i( double d )
  {
    setOffset( d );
  }

  /**
   * Returns a copy of the border line of the given model side (0 top, 1 right, 2 bottom,
   * 3 left) in model coordinates.
   */
  public BorderLine b( int side )
  {
    BorderLine line = convert( shape.getBorderLine( realSide( side ) ), side );
    line.addOffset( side % 2 == 0 ? dx : dy );
    line.addValueOffset( side % 2 == 0 ? dy : dx );
    return line;
  }

  /** Returns the real side that the given model side becomes. */
  private int realSide( int side )
  {
    return AbstractRotatableNodePlacer.DirectionVector.fromDirectionIndex( side ).transform( matrix ).directionIndex();
  }

  /**
   * Turns a border line of the given model side into one of the real side, or back: the line
   * runs along model x for the top and bottom sides and along model y for the others, and in
   * real coordinates either axis may point the other way.
   */
  private BorderLine convert( BorderLine line, int side )
  {
    AbstractRotatableNodePlacer.DirectionVector x = AbstractRotatableNodePlacer.DirectionVector.EAST.transform( matrix );
    AbstractRotatableNodePlacer.DirectionVector y = AbstractRotatableNodePlacer.DirectionVector.SOUTH.transform( matrix );
    return side % 2 == 0 ? line.createCopy( x.length() < 0, y.length() < 0 ) : line.createCopy( y.length() < 0, x.length() < 0 );
  }

  /**
   * Returns the free distance between the given line and the subtree's border on the given
   * side, the subtree lying beyond the line on that side: below it for 0, to its left for 1,
   * above it for 2, to its right for 3.
   */
  public double b( int side, BorderLine line )
  {
    return side == 0 || side == 3 ? line.getDistanceTo( b( side ) ) : b( side ).getDistanceTo( line );
  }

  /** Moves the subtree so that its border on the given side keeps the gap to the line. */
  private void keepGap( int side, BorderLine line, double gap )
  {
    double distance = b( side, line );
    if ( distance == Double.MAX_VALUE )
    {
      return;
    }
    switch ( side )
    {
      case 0:
        c( gap - distance );
        break;
      case 1:
        f( gap - distance );
        break;
      case 2:
        e( gap - distance );
        break;
      default:
        i( gap - distance );
    }
  }

  /** Puts the subtree the given gap above the line. */
  public void b( BorderLine line, double gap )
  {
    keepGap( 2, line, gap );
  }

  /** Puts the subtree the given gap to the right of the line. */
  public void c( BorderLine line, double gap )
  {
    keepGap( 3, line, gap );
  }

  /** Puts the subtree the given gap below the line. */
  public void d( BorderLine line, double gap )
  {
    keepGap( 0, line, gap );
  }

  /** Puts the subtree the given gap to the left of the line. */
  public void e( BorderLine line, double gap )
  {
    keepGap( 1, line, gap );
  }

  /** Puts the subtree right below the line. */
  public void e( BorderLine line )
  {
    d( line, 0 );
  }

  /** Puts the subtree right above the line. */
  public void n( BorderLine line )
  {
    b( line, 0 );
  }

  /** Raises the line to the subtree's right border. */
  public void g( BorderLine line )
  {
    line.mergeWithMax( b( 1 ) );
  }

  /** Lowers the line to the subtree's left border. */
  public void k( BorderLine line )
  {
    line.mergeWithMin( b( 3 ) );
  }

  /** Raises the line to the subtree's bottom border. */
  public void m( BorderLine line )
  {
    line.mergeWithMax( b( 2 ) );
  }

  /**
   * Adds a horizontal bus, given as a line along the model x axis, to the top and bottom border
   * of the subtree; the bus lies between parts of the subtree, within its bounds.
   */
  public void f( BorderLine bus )
  {
    arrange();
    for ( int side = 0; side <= 2; side += 2 )
    {
      BorderLine border = shape.getBorderLine( realSide( side ) );
      if ( realSide( side ) == 0 || realSide( side ) == 3 )
      {
        border.mergeWithMin( convert( bus, side ) );
      }
      else
      {
        border.mergeWithMax( convert( bus, side ) );
      }
    }
  }

  /** Adds a horizontal bus to the outline, as f does. */
  public void l( BorderLine bus )
  {
    f( bus );
  }

  /** Merges the child's subtree into this one. */
  public void b( f child )
  {
    arrange();
    child.arrange();
    shape.mergeWith( child.shape );
  }

  /** Merges the subtrees of all given shapes into this one. */
  public void b( List children )
  {
    for ( Iterator it = children.iterator(); it.hasNext(); )
    {
      b( (f) it.next() );
    }
  }
}
