package y.layout.tree;

import java.awt.geom.Rectangle2D;

import y.layout.NodeLayout;

/**
 * The bounds of a node transformed by a matrix, such as from the real coordinates into the
 * model coordinates of a rotated node placer.
 */
public class RotatedNodeBounds
{
  private final Rectangle2D bounds;

  public RotatedNodeBounds( AbstractRotatableNodePlacer.Matrix matrix, NodeLayout layout )
  {
    bounds = transform( matrix, layout.getX(), layout.getY(), layout.getX() + layout.getWidth(), layout.getY() + layout.getHeight() );
  }

  /** Returns the bounds of the rectangle with the given corners transformed by the matrix. */
  static Rectangle2D transform( AbstractRotatableNodePlacer.Matrix matrix, double x1, double y1, double x2, double y2 )
  {
    AbstractRotatableNodePlacer.DirectionVector p = AbstractRotatableNodePlacer.DirectionVector.create( x1, y1 ).transform( matrix );
    AbstractRotatableNodePlacer.DirectionVector q = AbstractRotatableNodePlacer.DirectionVector.create( x2, y2 ).transform( matrix );
    return new Rectangle2D.Double( Math.min( p.component( 0 ), q.component( 0 ) ), Math.min( p.component( 1 ), q.component( 1 ) ),
        Math.abs( p.component( 0 ) - q.component( 0 ) ), Math.abs( p.component( 1 ) - q.component( 1 ) ) );
  }

  public double getLeft()
  {
    return bounds.getMinX();
  }

  public double getWidth()
  {
    return bounds.getWidth();
  }

  public double getCenter()
  {
    return bounds.getCenterX();
  }
}
