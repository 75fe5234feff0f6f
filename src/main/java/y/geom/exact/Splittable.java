package y.geom.exact;

/**
 * A geometric object that a point can be compared with and that can be split at a point.
 */
public interface Splittable
{
  /**
   * Returns a positive value if this object passes above the point in sweep order, that is
   * the point lies right of it, a negative value if below and 0 if the point lies on it.
   */
  int comparePosition( Object point );

  /** Returns the two parts of this object before and after the point. */
  Object[] split( Object point );
}
