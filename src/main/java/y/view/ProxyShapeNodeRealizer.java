/*
 * Keeps a list of node realizers and forwards painting, hit tests, union bounds, selection,
 * labels, ports, auto-bounds and size constraints to one of them, the delegate, so the node's look
 * changes by choosing another realizer. The proxy's own frame mirrors the delegate: setFrame
 * writes both, and setRealizerDelegate copies the new delegate's bounds into the proxy. Each held
 * realizer is bound to the proxy's node when added and again in bindNode.
 */
package y.view;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import y.base.Node;
import y.view.hierarchy.AutoBoundsFeature;

/**
 * A node realizer that holds several realizers and forwards painting, hit
 * tests, labels, ports and selection to the active one, its delegate.
 * The bounds of the proxy and its delegate are kept equal.
 */
public class ProxyShapeNodeRealizer extends ShapeNodeRealizer
{
  private final ArrayList realizers = new ArrayList();
  private NodeRealizer delegate;

  public ProxyShapeNodeRealizer()
  {
  }

  /**
   * Creates a proxy with copies of the realizers of the given proxy, or with
   * a copy of the given realizer as its delegate.
   */
  public ProxyShapeNodeRealizer(NodeRealizer r)
  {
    // A proxy source is copied realizer by realizer, keeping their order, and the copy of its
    // delegate, found by identity, becomes the new delegate; since delegate is still null at that
    // call, the copy keeps its own bounds.
    if (r instanceof ProxyShapeNodeRealizer) {
      ProxyShapeNodeRealizer proxy = (ProxyShapeNodeRealizer) r;
      for (int i = 0; i < proxy.realizerCount(); i++) {
        NodeRealizer copy = proxy.getRealizer(i).createCopy();
        addRealizer(copy);
        if (proxy.getRealizer(i) == proxy.delegate) {
          setRealizerDelegate(copy);
        }
      }
    } else {
      NodeRealizer copy = r.createCopy();
      addRealizer(copy);
      setRealizerDelegate(copy);
    }
  }

  public NodeRealizer createCopy(NodeRealizer r)
  {
    return new ProxyShapeNodeRealizer(r);
  }

  public void addRealizer(NodeRealizer r)
  {
    realizers.add(r);
    r.bindNode(getNode());
  }

  public int realizerCount()
  {
    return realizers.size();
  }

  public NodeRealizer getRealizer(int i)
  {
    return (NodeRealizer) realizers.get(i);
  }

  public NodeRealizer getRealizerDelegate()
  {
    return delegate;
  }

  /**
   * Makes the given realizer the active one. A replaced delegate hands its
   * center to the new one.
   */
  public void setRealizerDelegate(NodeRealizer r)
  {
    if (delegate != null) {
      // Only a replacement is centered: with the proxy centered at (50,50) and a new 20x10
      // realizer, the new one moves to x=40, y=45 so the node stays in place; the first delegate
      // keeps its own position.
      r.setCenter(getCenterX(), getCenterY());
    }
    delegate = r;
    // super.setFrame updates the proxy alone, as the delegate already has these bounds.
    super.setFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  public void bindNode(Node node)
  {
    super.bindNode(node);
    // Every realizer follows the node, not only the delegate, so any of them can become the
    // delegate later.
    for (int i = 0; i < realizers.size(); i++) {
      getRealizer(i).bindNode(node);
    }
  }

  public void setFrame(double x, double y, double w, double h)
  {
    // The proxy and delegate get the same bounds, which needs a delegate to be set.
    super.setFrame(x, y, w, h);
    delegate.setFrame(x, y, w, h);
  }

  public void paint(Graphics2D gfx)
  {
    delegate.paint(gfx);
  }

  public boolean contains(double px, double py)
  {
    return delegate.contains(px, py);
  }

  public boolean findIntersection(double x1, double y1, double x2, double y2, Point2D result)
  {
    return delegate.findIntersection(x1, y1, x2, y2, result);
  }

  public void calcUnionRect(Rectangle2D r)
  {
    delegate.calcUnionRect(r);
  }

  public boolean isSelected()
  {
    return delegate.isSelected();
  }

  public void setSelected(boolean selected)
  {
    delegate.setSelected(selected);
  }

  public AutoBoundsFeature getAutoBoundsFeature()
  {
    return delegate.getAutoBoundsFeature();
  }

  public SizeConstraintProvider getSizeConstraintProvider()
  {
    return delegate.getSizeConstraintProvider();
  }

  public NodeLabel createNodeLabel()
  {
    return delegate.createNodeLabel();
  }

  public int labelCount()
  {
    // Labels and ports live in the delegate, so after a switch these methods see the new
    // delegate's labels and ports, not the old one's.
    return delegate.labelCount();
  }

  public NodeLabel getLabel(int i)
  {
    return delegate.getLabel(i);
  }

  public void addLabel(NodeLabel label)
  {
    delegate.addLabel(label);
  }

  public void removeLabel(NodeLabel label)
  {
    delegate.removeLabel(label);
  }

  public int portCount()
  {
    return delegate.portCount();
  }

  public NodePort getPort(int i)
  {
    return delegate.getPort(i);
  }

  public Iterator ports()
  {
    return delegate.ports();
  }

  public void addPort(NodePort port)
  {
    delegate.addPort(port);
  }

  public void removePort(NodePort port)
  {
    delegate.removePort(port);
  }

  Object c(NodePort port)
  {
    return delegate.c(port);
  }

  NodePort b(Object token)
  {
    return delegate.b(token);
  }
}
