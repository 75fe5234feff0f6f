package y.geom;

/**
 * An immutable axis-parallel rectangle given by its upper left corner and its size.
 */
public class YRectangle extends YDimension implements PlaneObject
{
  public final double x;
  public final double y;

  public YRectangle( double x, double y, double width, double height )
  {
    super( width, height );
    this.x = x;
    this.y = y;
  }

  public double getX() { return x; }

  public double getY() { return y; }

  /** Returns the upper left corner. */
  public YPoint getLocation()
  {
    return new YPoint( x, y );
  }

  /** Returns whether p lies inside this rectangle or on its border. */
  public boolean contains( YPoint p )
  {
    return p.x >= x && p.x <= x + width && p.y >= y && p.y <= y + height;
  }

  /** Returns whether r lies inside this rectangle or on its border. */
  public boolean contains( YRectangle r )
  {
    return r.x >= x && r.x + r.width <= x + width && r.y >= y && r.y + r.height <= y + height;
  }

  /** Returns whether the interiors of the two rectangles overlap. */
  public static boolean intersects( YRectangle r1, YRectangle r2 )
  {
    return r1.x < r2.x + r2.width && r2.x < r1.x + r1.width
        && r1.y < r2.y + r2.height && r2.y < r1.y + r1.height;
  }

  public YRectangle getBoundingBox()
  {
    return this;
  }

  public String toString()
  {
    return "X: " + x + " Y: " + y + " W: " + width + " H: " + height;
  }
}
