package y.view;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * A mode of interaction with a Graph2DView. The view hands its mouse events
 * to its view modes; a mode turns them into hooks in world coordinates, such
 * as {@link #mousePressedLeft(double, double)}. While a mode has an active
 * child mode, the events go to the child instead.
 */
public class ViewMode extends MouseInputAdapter
{
  /** The mask of all element types in a hit test. */
  static final int ALL_TYPES = 0x7f;

  /** The view this mode works on. */
  protected Graph2DView view;
  /** The view coordinates of the current mouse event. */
  protected int originalX;
  protected int originalY;
  protected MouseEvent lastPressEvent;
  protected MouseEvent lastDragEvent;
  protected MouseEvent lastReleaseEvent;

  private ViewContainer container;
  private ViewMode child;
  private ViewMode parent;
  private String name;

  public ViewMode()
  {
  }

  /** Creates a mode that works on the current view of the given container. */
  public ViewMode(ViewContainer container)
  {
    this.container = container;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Activates or deactivates this mode. A mode of a view container works on
   * the container's current view once it is active.
   */
  public void activate(boolean active)
  {
    if (active && container != null && container.getCurrentView() instanceof Graph2DView) {
      view = (Graph2DView) container.getCurrentView();
    }
  }

  /** Returns the active child mode, or null. */
  public ViewMode getChild()
  {
    return child;
  }

  /**
   * Makes the given mode the active child of this mode and hands it the given
   * events, each of which may be null.
   */
  public void setChild(ViewMode child, MouseEvent press, MouseEvent drag, MouseEvent release)
  {
    this.child = child;
    child.parent = this;
    child.view = view;
    child.activate(true);
    if (press != null) {
      child.mousePressed(press);
    }
    if (drag != null) {
      child.mouseDragged(drag);
    }
    if (release != null) {
      child.mouseReleased(release);
    }
  }

  /** Ends this mode as the child of its parent, which gets the events again. */
  protected void reactivateParent()
  {
    if (parent != null) {
      activate(false);
      parent.child = null;
      parent = null;
    }
  }

  /** Returns the elements at the given world point, top-most first. */
  protected HitInfo getHitInfo(double x, double y)
  {
    HitInfoFactory factory = view.getHitInfoFactory();
    return factory != null ? factory.createHitInfo(x, y, ALL_TYPES, false) : new HitInfo(view, x, y, false);
  }

  public void mousePressed(MouseEvent e)
  {
    if (child != null) {
      child.mousePressed(e);
    } else {
      lastPressEvent = e;
      dispatch(e, 0);
    }
  }

  public void mouseDragged(MouseEvent e)
  {
    if (child != null) {
      child.mouseDragged(e);
    } else {
      lastDragEvent = e;
      dispatch(e, 1);
    }
  }

  public void mouseReleased(MouseEvent e)
  {
    if (child != null) {
      child.mouseReleased(e);
    } else {
      lastReleaseEvent = e;
      dispatch(e, 2);
    }
  }

  public void mouseMoved(MouseEvent e)
  {
    if (child != null) {
      child.mouseMoved(e);
    } else {
      dispatch(e, 3);
    }
  }

  /** Calls the hook of the given kind (press, drag, release, move) in world coordinates. */
  private void dispatch(MouseEvent e, int kind)
  {
    originalX = e.getX();
    originalY = e.getY();
    double x = view.toWorldCoordX(originalX);
    double y = view.toWorldCoordY(originalY);
    boolean left = SwingUtilities.isLeftMouseButton(e);
    if (kind == 3) {
      mouseMoved(x, y);
    } else if (left || SwingUtilities.isRightMouseButton(e)) {
      switch (kind) {
        case 0:
          if (left) {
            mousePressedLeft(x, y);
          } else {
            mousePressedRight(x, y);
          }
          break;
        case 1:
          if (left) {
            mouseDraggedLeft(x, y);
          } else {
            mouseDraggedRight(x, y);
          }
          break;
        default:
          if (left) {
            mouseReleasedLeft(x, y);
          } else {
            mouseReleasedRight(x, y);
          }
      }
    }
  }

  /** Called when the mouse moves with no button down. */
  public void mouseMoved(double x, double y)
  {
  }

  public void mousePressedLeft(double x, double y)
  {
  }

  public void mousePressedRight(double x, double y)
  {
  }

  public void mouseDraggedLeft(double x, double y)
  {
  }

  public void mouseDraggedRight(double x, double y)
  {
  }

  public void mouseReleasedLeft(double x, double y)
  {
  }

  public void mouseReleasedRight(double x, double y)
  {
  }
}
