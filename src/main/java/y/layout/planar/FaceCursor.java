package y.layout.planar;

/**
 * A cursor over the faces of a planar embedding.
 */
public interface FaceCursor {
  /** returns true if the cursor points to a face. */
  boolean ok();

  /** moves the cursor to the next face. */
  void next();

  /** the face the cursor points to, null past the last face. */
  Face face();
}
