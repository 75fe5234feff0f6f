package y.view.hierarchy;

/**
 * The feature of a node realizer that shows a group, open or closed.
 */
public interface GroupFeature
{
  /** Returns whether the group is shown closed. */
  public boolean isGroupClosed();

  /** Specifies whether the group is shown closed. */
  public void setGroupClosed(boolean closed);
}
