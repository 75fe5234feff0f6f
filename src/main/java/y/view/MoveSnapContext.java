package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import y.base.DataProvider;
import y.base.Node;
import y.geom.YPoint;

/**
 * Snaps moved nodes to the fixed nodes of the view: a moved node whose left
 * side, center or right side comes within the snap distance of the same line
 * of a fixed node is aligned with it, and so is its top, center or bottom.
 * With orthogonal movement constraints, the move keeps to the horizontal or
 * the vertical through its start, whichever is nearer.
 */
public class MoveSnapContext extends AbstractSnapContext
{
  private boolean usingOrthogonalMovementConstraints;
  private YPoint start;
  // bounds of the moved nodes at the start of the move
  private final List movedBounds = new ArrayList();
  private final List fixedRealizers = new ArrayList();

  public MoveSnapContext(Graph2DView view)
  {
    super(view);
  }

  public boolean isUsingOrthogonalMovementConstraints()
  {
    return usingOrthogonalMovementConstraints;
  }

  public void setUsingOrthogonalMovementConstraints(boolean using)
  {
    usingOrthogonalMovementConstraints = using;
  }

  /**
   * Starts a move at the given point. The moved bends and edges move along
   * and are no snap targets; the moved nodes have the bounds that the given
   * provider holds for them, or their realizers' bounds if it is null. All
   * other nodes of the view's graph are the fixed nodes.
   */
  public void initializeMove(YPoint start, Collection movedNodes, Collection movedBends,
                             Collection movedEdges, DataProvider nodeBounds)
  {
    this.start = start;
    setInitialCoordinates(start);
    movedBounds.clear();
    for (Iterator it = movedNodes.iterator(); it.hasNext();) {
      Node n = (Node) it.next();
      movedBounds.add(nodeBounds != null ? (Rectangle2D) nodeBounds.get(n)
          : ((Graph2D) n.getGraph()).getRealizer(n).getBoundingBox());
    }
    List fixed = new ArrayList();
    collectFixedNodes(movedNodes, fixed);
    fixedRealizers.clear();
    for (Iterator it = fixed.iterator(); it.hasNext();) {
      fixedRealizers.add(getView().getGraph2D().getRealizer((Node) it.next()));
    }
    initialize();
  }

  /** Returns the mouse location snapped for the current move. */
  public YPoint adjustMouseCoordinates(YPoint mouse)
  {
    List results = new ArrayList();
    double dx = mouse.x - start.x;
    double dy = mouse.y - start.y;
    if (usingOrthogonalMovementConstraints) {
      byte axis = Math.abs(dx) >= Math.abs(dy) ? AxisSnapResult.Y : AxisSnapResult.X;
      double delta = axis == AxisSnapResult.Y ? -dy : -dx;
      results.add(new AxisSnapResult(axis, delta, -1, start.x, start.y, start.x, start.y));
    }
    double distance = getSnapDistance() / getView().getZoom();
    for (Iterator mi = movedBounds.iterator(); mi.hasNext();) {
      Rectangle2D m = (Rectangle2D) mi.next();
      for (Iterator fi = fixedRealizers.iterator(); fi.hasNext();) {
        NodeRealizer f = (NodeRealizer) fi.next();
        if (!intersectsView(f)) {
          continue;
        }
        for (int k = 0; k < 3; k++) {
          double d = f.getX() + k * f.getWidth() / 2 - (m.getX() + dx + k * m.getWidth() / 2);
          if (Math.abs(d) <= distance) {
            results.add(new AxisSnapResult(AxisSnapResult.X, d, Math.abs(d), f.getX() + k * f.getWidth() / 2,
                f.getCenterY(), m.getX() + k * m.getWidth() / 2, m.getCenterY()));
          }
          d = f.getY() + k * f.getHeight() / 2 - (m.getY() + dy + k * m.getHeight() / 2);
          if (Math.abs(d) <= distance) {
            results.add(new AxisSnapResult(AxisSnapResult.Y, d, Math.abs(d), f.getCenterX(),
                f.getY() + k * f.getHeight() / 2, m.getCenterX(), m.getY() + k * m.getHeight() / 2));
          }
        }
      }
    }
    return processSnapResults(results, mouse);
  }

  /**
   * Snaps one coordinate of the moved point by a fixed amount. It is shown as
   * a line from a fixed point to a point of the moved node.
   */
  static final class AxisSnapResult extends SnapResult
  {
    static final byte X = 1;
    static final byte Y = 2;

    private final byte axis;
    private final double delta;
    private final double fixedX;
    private final double fixedY;
    private final double movedX;
    private final double movedY;

    AxisSnapResult(byte axis, double delta, double weight, double fixedX, double fixedY, double movedX, double movedY)
    {
      super(weight, null);
      this.axis = axis;
      this.delta = delta;
      this.fixedX = fixedX;
      this.fixedY = fixedY;
      this.movedX = movedX;
      this.movedY = movedY;
    }

    public byte snap(YPoint original, Point2D.Double out, byte location)
    {
      if ((location & axis) != 0) {
        return location;
      }
      if (axis == X) {
        out.x = original.x + delta;
      } else {
        out.y = original.y + delta;
      }
      return (byte) (location | axis);
    }

    public boolean isSnapped(YPoint original, YPoint snapped, byte location)
    {
      double d = axis == X ? snapped.x - original.x : snapped.y - original.y;
      return (location & axis) != 0 && Math.abs(d - delta) < 1e-9;
    }

    public Drawable getDrawable(AbstractSnapContext context, YPoint snapped)
    {
      YPoint initial = context.getInitialCoordinates();
      final Line2D.Double line = new Line2D.Double(fixedX, fixedY,
          movedX + snapped.x - initial.x, movedY + snapped.y - initial.y);
      return new Drawable()
      {
        public void paint(Graphics2D gfx)
        {
          gfx.draw(line);
        }

        public Rectangle getBounds()
        {
          return line.getBounds();
        }
      };
    }
  }
}
