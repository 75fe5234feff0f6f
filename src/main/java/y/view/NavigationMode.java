/*
 * Lets the user pan the view by dragging with the left button and scroll it continuously by
 * dragging with the right button. A left press records the screen press point and the view's world
 * center. Each left drag then sets a new center from the screen offset divided by zoom. Without a
 * popup mode, a right press starts a repeating 20 ms Swing timer driving the Scroller; right drags
 * steer it and a right release stops it. With a popup mode set, the right press goes to that child
 * mode instead.
 */
package y.view;

import java.awt.Cursor;
import java.awt.geom.Point2D;

import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;

import y.util.D;

/**
 * This class provides a basic 2D mouse navigation handler. It allows to pan the
 * view with left press. The right button is used to activate the automatic
 * scrolling functionality.
 * 
 * @see Scroller
 */
public class NavigationMode extends ViewMode
{

  /**
   * Screen coordinates of the latest left or right press, copied from originalX/originalY; drag
   * offsets are measured from here.
   */
  private int pressX;
  private int pressY;
  /**
   * World center of the view at the left press. Each drag offsets from this fixed value rather
   * than the current center, so moves don't accumulate.
   */
  private double centerX;
  private double centerY;

  private Timer scrollTimer;
  private Scroller scroller;
  private PopupMode popupMode;

  private int savedVerticalScrollPolicy;
  private int savedHorizontalScrollPolicy;
  private Cursor savedViewCursor;

  private Cursor defaultCursor;
  private Cursor navigationCursor;

  private boolean adjustScrollBarPolicy = true;

  /**
   * Creates a new instance of NavigationMode.
   * 
   */
  public NavigationMode(ViewContainer container)
  {
    super( container );
    initialize();
  }

  public NavigationMode()
  {
    super();
    initialize();
  }

  private void initialize()
  {
    setName( "NAVIGATION_MODE" );
    setDefaultCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
    setNavigationCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
    scroller = new Scroller( null, 0, 0 );
  }

  /**
   * Overwritten to provide custom behaviour on activate/deactivate.
   * 
   */
  public void activate( boolean activate )
  {
    super.activate( activate );
    if ( activate )
    {
      // Captured before any change so that deactivation can put the view back as it was.
      savedVerticalScrollPolicy = view.getVerticalScrollBarPolicy();
      savedHorizontalScrollPolicy = view.getHorizontalScrollBarPolicy();
      savedViewCursor = view.getViewCursor();

      if ( adjustScrollBarPolicy )
      {
        view.setScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
      }
      view.setViewCursor( defaultCursor );
      view.updateView();
    } else
    {
      // Restores the captured policies even when adjustScrollBarPolicy is false; the view then
      // keeps the same values.
      view.setScrollBarPolicy( savedVerticalScrollPolicy,
          savedHorizontalScrollPolicy );
      view.setViewCursor( savedViewCursor );
      view.updateView();
    }
  }

  public boolean isAdjustScrollBarPolicy()
  {
    return adjustScrollBarPolicy;
  }

  /**
   * Specifies whether or not the mode should change the scrollbar policy of the
   * view. If true, the mode hides the scrollbars while it is active.
   */
  public void setAdjustScrollBarPolicy( boolean adjustScrollBarPolicy )
  {
    this.adjustScrollBarPolicy = adjustScrollBarPolicy;
  }

  /**
   * Returns the popup Mode used for this mode.
   * 
   */
  public PopupMode getPopupMode()
  {
    return popupMode;
  }

  /**
   * Specify a custom popupMode for this mode.
   */
  public void setPopupMode( PopupMode popupMode )
  {
    D.bug( this, "setting the popup" );
    this.popupMode = popupMode;
  }

  public void mousePressedLeft( double x, double y )
  {
    pressX = originalX;
    pressY = originalY;

    Point2D center = view.getCenter();
    centerX = center.getX();
    centerY = center.getY();
    view.setViewCursor( navigationCursor );
  }

  public void mousePressedRight( double x, double y )
  {
    if ( getPopupMode() == null )
    {
      pressX = originalX;
      pressY = originalY;

      scroller.reinitializeValues( view, x, y );
      // Fires every 20 ms and repeats until the right release stops it. Coalescing merges late
      // ticks into one event instead of queuing them.
      scrollTimer = new Timer( 20, scroller );
      scrollTimer.setCoalesce( true );
      scrollTimer.setDelay( 20 );
      scrollTimer.setInitialDelay( 20 );
      scrollTimer.setRepeats( true );
      scroller.init();
      scrollTimer.start();
    } else
    {
      setChild( getPopupMode(), lastPressEvent, null, null );
    }
  }

  public void mouseReleasedRight( double x, double y )
  {
    if ( getPopupMode() == null )
    {
      // A right release with no running timer does nothing. Clearing the field lets the next right
      // press build a fresh timer.
      if ( scrollTimer != null )
      {
        scrollTimer.stop();
        scroller.dispose();
        scrollTimer = null;
      }
    }
  }

  public void mouseReleasedLeft( double x, double y )
  {
    view.setViewCursor( defaultCursor );
  }

  public void mouseDraggedLeft( double x, double y )
  {
    // Example: press at screen (100,50), drag to (140,50), zoom 2. Then distx is 40 and the new
    // center x is centerX - 20, so the content follows the mouse.
    double distx = originalX - pressX;
    double disty = originalY - pressY;

    view.setCenter( centerX - distx / view.getZoom(), centerY - disty
        / view.getZoom() );
    view.updateView();
  }

  public void mouseDraggedRight( double x, double y )
  {
    if ( scroller != null )
    {
      // Re-anchors the scroller at the press point converted to world coordinates on every drag.
      // The direction is the screen offset divided by zoom, in world units.
      scroller.reinitializeValues( view, view.toWorldCoordX( pressX ), view
          .toWorldCoordY( pressY ) );
      scroller.init();
      scroller.setDirection( ( originalX - pressX ) / view.getZoom(),
          ( originalY - pressY ) / view.getZoom() );
    }
  }

  public Cursor getDefaultCursor()
  {
    return defaultCursor;
  }

  public void setDefaultCursor( Cursor defaultCursor )
  {
    this.defaultCursor = defaultCursor;
  }

  public Cursor getNavigationCursor()
  {
    return navigationCursor;
  }

  public void setNavigationCursor( Cursor navigationCursor )
  {
    this.navigationCursor = navigationCursor;
  }

  public Scroller getScroller()
  {
    return scroller;
  }
}
