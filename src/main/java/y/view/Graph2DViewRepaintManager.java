package y.view;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Repaints a Graph2DView where registered drawables have changed: on
 * {@link #update()}, the union of the old and the new bounds of each drawable.
 */
public class Graph2DViewRepaintManager
{
  private final Graph2DView view;
  // drawable -> its bounds at the last update
  private final Map bounds = new HashMap();

  public Graph2DViewRepaintManager(Graph2DView view)
  {
    this.view = view;
  }

  /** Registers a drawable whose changes are repainted. */
  public void add(Drawable drawable)
  {
    bounds.put(drawable, drawable.getBounds());
  }

  /** Repaints the area that the drawables covered before and cover now. */
  public void update()
  {
    Rectangle dirty = new Rectangle(0, 0, -1, -1);
    for (Iterator it = bounds.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      Rectangle now = ((Drawable) entry.getKey()).getBounds();
      add(dirty, (Rectangle) entry.getValue());
      add(dirty, now);
      entry.setValue(now);
    }
    if (dirty.width >= 0) {
      view.updateView(dirty.x, dirty.y, dirty.width, dirty.height);
    }
  }

  /** Adds a box to the dirty area; a box with a negative width is empty. */
  private static void add(Rectangle dirty, Rectangle box)
  {
    if (box.width >= 0) {
      NodeRealizer.addToRect(dirty, box.x, box.y, box.width, box.height);
    }
  }
}
