package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

import y.base.Node;

/**
 * Creates an edge: a press on a node picks the source, a line follows the
 * mouse, and a release on a node creates the edge there; a release elsewhere
 * cancels. The edge gets a copy of the graph's default edge realizer as it
 * was when the source was picked.
 */
public class CreateEdgeMode extends ViewMode
{
  private Node source;
  private EdgeRealizer realizer;
  private final Line2D.Double line = new Line2D.Double();
  private final Drawable lineDrawable = new Drawable()
  {
    public void paint(Graphics2D gfx)
    {
      gfx.setColor(Color.black);
      gfx.draw(line);
    }

    public Rectangle getBounds()
    {
      return line.getBounds();
    }
  };

  public CreateEdgeMode()
  {
    setName("CREATE_EDGE_MODE");
  }

  /** Returns whether an edge may start at the given node, pressed at (x,y). */
  protected boolean acceptSourceNode(Node source, double x, double y)
  {
    return true;
  }

  /** Returns whether an edge may end at the given node, released at (x,y). */
  protected boolean acceptTargetNode(Node target, double x, double y)
  {
    return true;
  }

  public void mousePressedLeft(double x, double y)
  {
    if (source != null) {
      return;
    }
    Node node = getHitInfo(x, y).getHitNode();
    if (node != null && acceptSourceNode(node, x, y)) {
      source = node;
      Graph2D graph = view.getGraph2D();
      realizer = graph.getDefaultEdgeRealizer().createCopy();
      line.setLine(graph.getCenterX(node), graph.getCenterY(node), x, y);
      view.addDrawable(lineDrawable);
    } else {
      reactivateParent();
    }
  }

  public void mouseDraggedLeft(double x, double y)
  {
    mouseMoved(x, y);
  }

  public void mouseMoved(double x, double y)
  {
    if (source != null) {
      line.x2 = x;
      line.y2 = y;
      view.updateView();
    }
  }

  public void mouseReleasedLeft(double x, double y)
  {
    if (source == null) {
      return;
    }
    Node target = getHitInfo(x, y).getHitNode();
    Graph2D graph = view.getGraph2D();
    if (target != null && acceptTargetNode(target, x, y)) {
      graph.createEdge(source, target, realizer);
    }
    view.removeDrawable(lineDrawable);
    source = null;
    realizer = null;
    graph.updateViews();
    reactivateParent();
  }
}
