package y.view.hierarchy;

import java.awt.geom.Rectangle2D;

import y.geom.YInsets;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;

/**
 * A proxy realizer whose bounds follow its delegate when the delegate
 * changes them by itself, as a group realizer does whose bounds follow its
 * children.
 */
public class ProxyAutoBoundsNodeRealizer extends ProxyShapeNodeRealizer
{
  public ProxyAutoBoundsNodeRealizer()
  {
  }

  public ProxyAutoBoundsNodeRealizer(NodeRealizer r)
  {
    super(r);
  }

  public NodeRealizer createCopy(NodeRealizer r)
  {
    return new ProxyAutoBoundsNodeRealizer(r);
  }

  /** Takes the bounds of the delegate, if they differ. */
  private void takeDelegateBounds()
  {
    NodeRealizer d = getRealizerDelegate();
    if (d.getX() != x || d.getY() != y || d.getWidth() != width || d.getHeight() != height) {
      x = d.getX();
      y = d.getY();
      width = d.getWidth();
      height = d.getHeight();
      boundsChanged();
    }
  }

  public void calcUnionRect(Rectangle2D r)
  {
    super.calcUnionRect(r);
    takeDelegateBounds();
  }

  public Rectangle2D.Double getBoundingBox()
  {
    Rectangle2D.Double box = getRealizerDelegate().getBoundingBox();
    takeDelegateBounds();
    return box;
  }

  /** Returns the auto-bounds feature of the delegate; the proxy takes the bounds it gives. */
  public AutoBoundsFeature getAutoBoundsFeature()
  {
    final AutoBoundsFeature feature = super.getAutoBoundsFeature();
    if (feature == null) {
      return null;
    }
    return new AutoBoundsFeature()
    {
      public boolean isAutoBoundsEnabled()
      {
        return feature.isAutoBoundsEnabled();
      }

      public void setAutoBoundsEnabled(boolean enabled)
      {
        feature.setAutoBoundsEnabled(enabled);
        takeDelegateBounds();
      }

      public YInsets getAutoBoundsInsets()
      {
        return feature.getAutoBoundsInsets();
      }
    };
  }
}
