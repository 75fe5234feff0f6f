package y.view.hierarchy;

import y.geom.YInsets;

/**
 * The feature of a node realizer whose bounds follow its children,
 * such as the realizer of a group node.
 */
public interface AutoBoundsFeature
{
  /** Returns whether the bounds follow the children. */
  public boolean isAutoBoundsEnabled();

  /** Specifies whether the bounds follow the children. */
  public void setAutoBoundsEnabled(boolean enabled);

  /** Returns the insets between the bounds and the children. */
  public YInsets getAutoBoundsInsets();
}
