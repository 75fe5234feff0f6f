package y.view;

/**
 * Listens for selection changes in a Graph2D.
 */
public interface Graph2DSelectionListener
{
  /** Called when the selection state of an element has changed. */
  public void onGraph2DSelectionEvent(Graph2DSelectionEvent e);
}
