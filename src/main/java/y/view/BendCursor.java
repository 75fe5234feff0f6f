package y.view;

import y.base.YCursor;

/**
 * A cursor over bends.
 */
public interface BendCursor extends YCursor
{
  /** Returns the bend at the cursor position. */
  public Bend bend();
}
