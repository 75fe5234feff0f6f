package y.view;

import y.base.YList;

/**
 * A list of bends.
 */
public class BendList extends YList
{
  public BendList()
  {
  }

  /** Returns a cursor over the bends of this list. */
  public BendCursor bends()
  {
    return new BendCursorImpl();
  }

  private class BendCursorImpl extends ListCursorImpl implements BendCursor
  {
    public Bend bend()
    {
      return (Bend) current();
    }
  }
}
