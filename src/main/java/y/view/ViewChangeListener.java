package y.view;

/**
 * Listens for changes of the current view of a ViewContainer.
 */
public interface ViewChangeListener
{
  /** Called when the current view has changed. */
  public void currentViewChanged(View view);
}
