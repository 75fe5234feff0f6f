package y.geom;

/**
 * An object in the plane that can report its bounding box, for example to
 * {@link IntersectionAlgorithm}.
 */
public interface PlaneObject
{
  YRectangle getBoundingBox();
}
