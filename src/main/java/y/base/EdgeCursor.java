package y.base;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends YCursor {

  /** the edge the cursor points to. */
  Edge edge();

  /** moves to the next edge, from the last one to the first. */
  void cyclicNext();

  /** moves to the previous edge, from the first one to the last. */
  void cyclicPrev();
}
