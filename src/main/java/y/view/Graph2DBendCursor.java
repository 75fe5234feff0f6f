/*
 * Copies the bends of every edge of a Graph2D into one BendList when the cursor is built, edge by
 * edge in the order of graph.edges(), and passes every cursor call to a cursor over that list, so
 * bends added to realizers later are not seen.
 */
package y.view;

import y.base.EdgeCursor;

/**
 * A cursor over the bends of all edges of a Graph2D, edge by edge.
 */
class Graph2DBendCursor implements BendCursor
{
  private final BendList bends = new BendList();
  private final BendCursor cursor;

  Graph2DBendCursor(Graph2D graph)
  {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      for (BendCursor bc = graph.getRealizer(ec.edge()).bends(); bc.ok(); bc.next()) {
        bends.addLast(bc.bend());
      }
    }
    // The cursor is taken only after the list is filled, so it starts over every collected bend.
    cursor = bends.bends();
  }

  public Bend bend()
  {
    return cursor.bend();
  }

  public boolean ok()
  {
    return cursor.ok();
  }

  public void next()
  {
    cursor.next();
  }

  public void prev()
  {
    cursor.prev();
  }

  public void toFirst()
  {
    cursor.toFirst();
  }

  public void toLast()
  {
    cursor.toLast();
  }

  public int size()
  {
    return cursor.size();
  }

  public Object current()
  {
    return cursor.current();
  }
}
