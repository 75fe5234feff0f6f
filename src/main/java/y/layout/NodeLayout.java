package y.layout;

/**
 * The geometry of a node: a box given by its upper left corner and its size.
 */
public interface NodeLayout {

  /** Returns the x coordinate of the upper left corner. */
  public double getX();

  /** Returns the y coordinate of the upper left corner. */
  public double getY();

  public double getWidth();

  public double getHeight();

  /** Sets the upper left corner. */
  public void setLocation(double x, double y);

  public void setSize(double width, double height);
}
