package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import y.geom.YPoint;
import y.geom.YVector;

public class Scroller implements ActionListener {
  //y offset of the point where scrolling was started, relative to the view center
  private double startY;
  //x offset of the point where scrolling was started, relative to the view center
  private double startX;
  private double scrollSpeedFactor = 1.0d;
  private double scrollSpeed;
  //x distance of visualizable scroll direction vector
  private double directionX;
  //y distance of visualizable scroll direction vector
  private double directionY;
  private Graph2DView view;
  //true once this scroller has been initialized for a view
  private boolean valid;
  //drawable responsible for painting scroll direction vector
  private Drawable drawable = new ScrollIndicator();
  //x coord. of the normalized vector corresponding to the scrolling direction
  private double unitX;
  //y coord. of the normalized vector corresponding to the scrolling direction
  private double unitY;
  //true if the drawable is currently added to the view
  private boolean drawableAdded;

  /**
   * initialize this scroll object for the given view
   */
  public Scroller(Graph2DView view, double startX, double startY) {
    reinitializeValues(view, startX, startY);
  }

  public void reinitializeValues(Graph2DView view, double startX, double startY) {
    if (view != null) {
      if (drawableAdded) {
        if (this.view != null && drawable != null) {
          this.view.removeDrawable(drawable);
          drawableAdded = false;
        }
      }
      this.view = view;
      setDirection(0, 0);
      //forthcomingly, this is the active mode
      valid = true;
      this.startY = startY - view.getCenter().getY();
      this.startX = startX - view.getCenter().getX();
      directionX = 0;
      directionY = 0;
      unitX = 0;
      unitY = 0;
    }
  }

  /**
   * Sets the scroll speed factor. This factor is initialized to 1.0d.
   * Hence, if this factor is not changed, then the step size is the
   * square root of the length of the direction vector.
   * This factor can be used to modify the step length of scrolling.
   * For instance, if this factor is set to 2.0, the scroll step will have
   * twice the length of standard scrolling.
   */
  public void setScrollSpeedFactor(double speedFactor) {
    scrollSpeedFactor = speedFactor;
  }

  /**
   * returns the scroll speed factor being used for scrolling step size
   * calculations.
   * @return the scroller speed factor
   */
  public double getScrollSpeedFactor() {
    return scrollSpeedFactor;
  }

  /**
   * sets the drawable to be used for visualizing the scrolling center and
   * direction
   * @param drawable
   */
  public void setDrawable(Drawable drawable) {
    if (drawableAdded) {
      if (view != null && this.drawable != null) {
        view.removeDrawable(this.drawable);
        drawableAdded = false;
      }
    }
    this.drawable = drawable;
  }

  /**
   * retrieve the drawable that is used for visualizing the scrolling
   * center and direction.
   * @return the drawable
   */
  public Drawable getDrawable() {
    return drawable;
  }

  /**
   * add the necessary Drawables to the view for scroll visualization
   */
  public void init() {
    if (view != null) {
      if (!drawableAdded) {
        if (drawable != null) {
          view.addDrawable(drawable);
          drawableAdded = true;
        }
      }
      view.updateView();
    }
  }

  /**
   * Undoes the effect of init(), cleans up all resources.
   */
  public void dispose() {
    if (view != null) {
      if (drawableAdded) {
        view.removeDrawable(drawable);
        drawableAdded = false;
      }
      view.updateView();
    }
  }

  /**
   * set the direction of the scrolling and a visualizable vector accordingly.
   */
  public void setDirection(double dx, double dy) {
    final double l = Math.sqrt(dx * dx + dy * dy);
    directionX = dx;
    directionY = dy;
    if (l == 0) {
      unitX = unitY = 0;
      if (NodeRealizer.z) {
        unitX = directionX / l;
        unitY = directionY / l;
      }
    } else {//normalize direction vector
      unitX = directionX / l;
      unitY = directionY / l;
    }
    //set step size for scrolling
    scrollSpeed = scrollSpeedFactor * Math.sqrt(l);
    //update visual vector
    view.updateView();
  }

  /**
   * scroll the view, and update the visualizable scroll direction vector
   * accordingly.
   */
  public void actionPerformed(ActionEvent actionEvent) {
    scrollView();
    view.updateView();
  }


  //moves the center of this.view along the scroll direction by the
  //current step size, without updating the view.
  private void scrollView() {
    Point2D point = view.getCenter();
    view.setCenter(point.getX() + unitX * scrollSpeed,
                   point.getY() + unitY * scrollSpeed);
  }

  public YVector getScrollDirection() {
    return new YVector( unitX, unitY);
  }

  public YPoint getScrollStart() {
    double x = view.getCenter().getX()+startX;
    double y = view.getCenter().getY()+startY;
    return new YPoint(x, y);
  }
  /**
   * Draws a straight line with an Arrow from the point where the view transition
   * was started.
   */
  class ScrollIndicator implements Drawable {
    private double x1;
    private double y1;

    private Line2D line = new Line2D.Double();

    private Arrow arrow = Arrow.STANDARD;

    /**
     * Paints the scroll direction line and its arrow.
     */
    public void paint(final Graphics2D gr) {
      x1 = view.getCenter().getX()+startX;
      y1 = view.getCenter().getY()+startY;
      line.setLine(x1, y1, x1 + directionX, y1 + directionY);
      gr.draw(line);
      arrow.paint(gr, x1 + directionX, y1 + directionY, unitX, unitY);
    }

    public Rectangle getBounds() {
      Rectangle r = line.getBounds();
      r.x -= 5;
      r.y -= 5;
      r.width += 10;
      r.height += 10;
      return r;
    }
  }

}
