package y.view.hierarchy;

/**
 * Listens for changes of the hierarchy kept by a HierarchyManager.
 */
public interface HierarchyListener
{
  /** Called when the hierarchy has changed. */
  public void hierarchyChange(HierarchyEvent e);
}
