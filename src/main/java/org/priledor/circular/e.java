package org.priledor.circular;

import y.geom.YRectangle;

/**
 * Rectangle helpers of the circular layouters.
 */
class e {
  /**
   * Returns the smallest rectangle that holds both rectangles; either may be <code>null</code>.
   */
  static YRectangle b(YRectangle r1, YRectangle r2) {
    if (r1 == null || r2 == null) {
      return r1 == null ? r2 : r1;
    }
    double x = Math.min(r1.x, r2.x);
    double y = Math.min(r1.y, r2.y);
    return new YRectangle(x, y, Math.max(r1.x + r1.width, r2.x + r2.width) - x,
        Math.max(r1.y + r1.height, r2.y + r2.height) - y);
  }

  /**
   * Returns the distance between the two rectangles, 0 when they overlap.
   */
  static double c(YRectangle r1, YRectangle r2) {
    double dx = Math.max(0, Math.max(r1.x - r2.x - r2.width, r2.x - r1.x - r1.width));
    double dy = Math.max(0, Math.max(r1.y - r2.y - r2.height, r2.y - r1.y - r1.height));
    return Math.sqrt(dx * dx + dy * dy);
  }
}
