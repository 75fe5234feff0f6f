package y.layout.orthogonal.common;

/**
 * Constants of the orthogonal layout classes.
 */
public interface OrthogonalConstants {
  /** the default mode: the bends of each dart are stored as they were computed */
  int DEFAULT = 0;
}
