package y.view;

/**
 * A container that holds views, one of which is the current one.
 */
public interface ViewContainer
{
  /** Returns the current view. */
  public View getCurrentView();

  /** Adds a listener that is notified when the current view changes. */
  public void addViewChangeListener(ViewChangeListener listener);
}
