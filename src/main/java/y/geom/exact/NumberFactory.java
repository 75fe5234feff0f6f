package y.geom.exact;

/**
 * Creates a kernel's points from coordinates and reads their coordinates as Numbers.
 */
public interface NumberFactory
{
  Object newPoint( double x, double y );

  Object newPointFromNumbers( Number x, Number y );

  /** Returns the point (x / w, y / w). */
  Object divideToPoint( Number x, Number y, Number w );

  Number xCoordinate( Object point );

  Number yCoordinate( Object point );
}
