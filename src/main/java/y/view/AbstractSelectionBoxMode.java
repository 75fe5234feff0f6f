package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * A mode in which the user drags a box with the left mouse button. On
 * release, the box in world coordinates is handed to
 * {@link #selectionBoxAction(Rectangle2D.Double, boolean)}, together with
 * whether shift was down.
 */
public abstract class AbstractSelectionBoxMode extends ViewMode
{
  private final Rectangle2D.Double box = new Rectangle2D.Double();
  private double pressX;
  private double pressY;
  private final Drawable boxDrawable = new Drawable()
  {
    public void paint(Graphics2D gfx)
    {
      gfx.setColor(Color.darkGray);
      gfx.draw(box);
    }

    public Rectangle getBounds()
    {
      return box.getBounds();
    }
  };

  public void mousePressedLeft(double x, double y)
  {
    pressX = x;
    pressY = y;
    box.setFrameFromDiagonal(x, y, x, y);
    view.addDrawable(boxDrawable);
  }

  public void mouseDraggedLeft(double x, double y)
  {
    box.setFrameFromDiagonal(pressX, pressY, x, y);
    view.updateView();
  }

  public void mouseReleasedLeft(double x, double y)
  {
    box.setFrameFromDiagonal(pressX, pressY, x, y);
    view.removeDrawable(boxDrawable);
    selectionBoxAction((Rectangle2D.Double) box.clone(), lastReleaseEvent.isShiftDown());
    view.updateView();
    reactivateParent();
  }

  /** Acts on the dragged box, given in world coordinates. */
  protected abstract void selectionBoxAction(Rectangle box, boolean shiftDown);

  /** Acts on the dragged box; by default the box is rounded to integers. */
  protected void selectionBoxAction(Rectangle2D.Double box, boolean shiftDown)
  {
    selectionBoxAction(box.getBounds(), shiftDown);
  }
}
