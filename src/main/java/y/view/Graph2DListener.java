package y.view;

/**
 * Listens for property changes of a Graph2D and its elements.
 */
public interface Graph2DListener
{
  /** Called when a property has changed. */
  public void onGraph2DEvent(Graph2DEvent e);
}
