package y.view;

/**
 * Creates the HitInfo for a point of a view.
 */
public interface HitInfoFactory
{
  /**
   * Returns the elements of the given types at the given world point.
   * The types are a mask of the bits of {@link Graph2DTraversal}.
   */
  public HitInfo createHitInfo(double x, double y, int types, boolean firstHitOnly);
}
