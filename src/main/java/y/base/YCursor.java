package y.base;

/**
 * A cursor walks over a sequence of objects in both directions.
 */
public interface YCursor {

  /** returns true if the cursor points to an element. */
  boolean ok();

  /** moves the cursor to the next element. */
  void next();

  /** moves the cursor to the previous element. */
  void prev();

  /** moves the cursor to the first element. */
  void toFirst();

  /** moves the cursor to the last element. */
  void toLast();

  /** the number of elements of the sequence. */
  int size();

  /** the element the cursor points to. */
  Object current();
}
