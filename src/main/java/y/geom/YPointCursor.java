package y.geom;

import y.base.YCursor;

/**
 * A cursor over YPoints.
 */
public interface YPointCursor extends YCursor
{
  /** Returns the point at the cursor position. */
  YPoint point();
}
