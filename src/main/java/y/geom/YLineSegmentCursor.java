package y.geom;

import y.base.YCursor;

/**
 * A cursor over LineSegments.
 */
public interface YLineSegmentCursor extends YCursor
{
  /** Returns the segment at the cursor position. */
  LineSegment lineSegment();
}
