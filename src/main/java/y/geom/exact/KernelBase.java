package y.geom.exact;

import java.util.Comparator;

/**
 * The base of the geometry kernels. Segment and PointSequence work on the kernel's points
 * through it.
 */
public abstract class KernelBase
{
  public static boolean traceFlag;

  /** Returns 1 if p3 lies left of the line from p1 to p2, -1 if right and 0 if on it. */
  public abstract int orientation( Object p1, Object p2, Object p3 );

  /** Returns the comparator of the kernel's points in sweep order. */
  public abstract Comparator getXComparator();
}
