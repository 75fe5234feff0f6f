package y.view;

import javax.swing.JComponent;

/**
 * A view that displays a Graph2D.
 */
public interface View
{
  /** Returns the component of this view, or null. */
  public JComponent getComponent();

  /** Returns the graph displayed by this view. */
  public Graph2D getGraph2D();

  /** Repaints the whole view. */
  public void updateView();

  /** Repaints the given area of the view, in world coordinates. */
  public void updateView(double x, double y, double w, double h);
}
