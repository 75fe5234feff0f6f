package y.view;

import y.geom.YDimension;

/**
 * Provides the size constraints of a node realizer.
 */
public interface SizeConstraintProvider
{
  /** Returns the minimum size. */
  public YDimension getMinimumSize();
}
