package y.view;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Mode that allows to zoom into a given area.
*/
public class AreaZoomMode extends AbstractSelectionBoxMode {
  private Cursor previousCursor;
  private Cursor zoomCursor;

  /**
   * Holds the current state of the animatedZoomEnabled property.
   */
  private boolean animatedZoomEnabled;

  /**
   * Creates a new AreaZoomMode instance.
   */
  public AreaZoomMode() {
    this.zoomCursor = Cursor.getDefaultCursor();
    this.animatedZoomEnabled = false;
    setName("NAVIGATION_AREAZOOM");
  }

  protected void selectionBoxAction(Rectangle rect, boolean addToSelection) {
    //empty body, we just override selectionBoxAction(Rectangle2D.Double, boolean)
  }

  /**
   * Notifies this mode that it is now activated or deactivated.
   */
  public void activate(boolean activate) {
    super.activate(activate);
    if (activate) {
      previousCursor = view.getViewCursor();
      view.setViewCursor(zoomCursor);
    } else {
      view.setViewCursor(previousCursor);
    }
  }

  /**
   * Processes the selection box.
   */
  protected void selectionBoxAction(Rectangle2D.Double rect, boolean addToSelection) {
    final double zoom = view.getZoom();
    final double newZoomWorldW = 20 / zoom;

    //ensure the area spans at least 20 pixels in each direction
    if (rect.width < newZoomWorldW) {
      rect.x = rect.x - (newZoomWorldW - rect.width) / 2.0;
      rect.width = newZoomWorldW;
    }
    if (rect.height < newZoomWorldW) {
      rect.y = rect.y - (newZoomWorldW - rect.height) / 2.0;
      rect.height = newZoomWorldW;
    }

    final Point2D originalCenter = view.getCenter();
    //perform a zoom to area to determine the optimal focus location
    view.zoomToArea(rect.x, rect.y, rect.width, rect.height);
    final double areaZoom = view.getZoom();
    final Point2D areaZoomCenter = view.getCenter();

    //now restore the center and zoom
    view.setZoom(zoom);
    view.setCenter(originalCenter.getX(), originalCenter.getY());
    //and perform the real zooming
    this.focusView(areaZoom, areaZoomCenter);
  }

  /**
   * Focuses the view on the given center point with the given zoom factor.
   * @param zoom the new zoom
   * @param center the new visual center of this view
   */
  protected void focusView(final double zoom, final Point2D center) {
    this.focusView(zoom, center, this.isAnimatedZoomEnabled());
  }

  /**
   * Focuses the view on the given center point with the given zoom factor.
   * @param zoom the new zoom
   * @param center the new visual center of this view
   * @param animated whether or not to animate this transition
   */
  protected void focusView(final double zoom, final Point2D center, final boolean animated) {
    view.focusView(zoom, center, animated);
    view.updateView();
  }

  /**
   * Returns the zooming cursor.
   * @return the zooming cursor.
   */
  public Cursor getCursor() {
    return zoomCursor;
  }

  /**
   * Sets the zooming cursor.
   * @param cursor the zooming cursor.
   */
  public void setCursor(Cursor cursor) {
    this.zoomCursor = cursor;
  }

  /**
   * Enables or disables animated zooming (the default is false).
   * @param value The new setting (defaults to false)
   *
   * @see #isAnimatedZoomEnabled()
   */
  public void setAnimatedZoomEnabled(final boolean value) {
    this.animatedZoomEnabled = value;
  }

  /**
   * Returns whether animated zooming is enabled.
   *
   * @return Whether animated zooming is enabled.
   *
   * @see #setAnimatedZoomEnabled(boolean)
   */
  public boolean isAnimatedZoomEnabled() {
    return this.animatedZoomEnabled;
  }
}
