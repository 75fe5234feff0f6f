package y.view;

import java.awt.geom.Point2D;

import y.anim.AnimationListener;
import y.anim.AnimationObject;

/**
 * This class can be used to animate a change of zoom factor
 * and center position.
 * The constructor takes the Graph2DView for which the animation is
 * executed, the target zoom factor and the target center.
 * This object animates the Graph2DView with a preferred animation
 * duration of 500 milliseconds.
 */
class ViewAnimation implements AnimationObject
{
  double startZoom;
  double targetZoom;
  Point2D startCenter;
  Point2D targetCenter;
  Graph2DView view;

  public ViewAnimation(Graph2DView view, double targetZoom,
                       Point2D targetCenter)
  {
    this.targetZoom   = targetZoom;
    this.targetCenter = targetCenter;
    this.view         = view;
  }

  /**
   * Returns the Graph2DView as the AnimationListener for the animation
   * caused by this object.
   */
  public AnimationListener getAnimationListener()
  {
    return view;
  }

  /**
   * Returns the preferred duration in milliseconds for the animation
   * caused by this object.
   */
  public long preferredDuration()
  {
    return 500;
  }

  /**
   * Notifies this ViewAnimation to initialize the animation caused by
   * this object. The Graph2DView's current zoom factor and center
   * will be stored.
   */
  public void initAnimation()
  {
    startZoom   = view.getZoom();
    startCenter = view.getCenter();
  }

  /**
   * Notifies this ViewAnimation that a frame of the animation caused by
   * this object is to be calculated. A new zoom factor and center
   * will be calculated by linear interpolation between the zoom
   * factor/center before this animation and the target zoom
   * factor/center specified to the constructor.
   * @param frameParameter A parameter in the range [0..1]. If this parameter
   *        is equal to 0, then the Graph2DView's zoom factor/center
   *        before this animation will be set; if it is 1, then the target
   *        zoom factor/center will be set; for other values a
   *        linear interpolation will be used.
   */
  public void calcFrame(double frameParameter)
  {
    double d = 1 - frameParameter;
    view.setZoom(d * startZoom + frameParameter * targetZoom);
    view.setCenter(d * startCenter.getX() + frameParameter * targetCenter.getX(),
                   d * startCenter.getY() + frameParameter * targetCenter.getY());
  }

  /**
   * Notifies this AnimationObject that the animation caused by this
   * object is finished. Does nothing.
   */
  public void disposeAnimation()
  {
  }
}
