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
    AbstractRotatableNodePlacer.DirectionVector p = AbstractRotatableNodePlacer.DirectionVector.create(
        layout.getX(), layout.getY() ).transform( matrix );
    AbstractRotatableNodePlacer.DirectionVector q = AbstractRotatableNodePlacer.DirectionVector.create(
        layout.getX() + layout.getWidth(), layout.getY() + layout.getHeight() ).transform( matrix );
    bounds = new Rectangle2D.Double( Math.min( p.component( 0 ), q.component( 0 ) ),
        Math.min( p.component( 1 ), q.component( 1 ) ),
        Math.abs( p.component( 0 ) - q.component( 0 ) ), Math.abs( p.component( 1 ) - q.component( 1 ) ) );
  }

  /** Returns the transformed bounds. */
  Rectangle2D getBounds()
  {
    return bounds;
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
