package y.layout;

import y.geom.OrientedRectangle;

/**
 * The size and place of a label while a core layouter runs; (x, y) is the
 * upper left corner in absolute coordinates.
 * @see LabelLayoutKeys
 */
public class LabelLayoutData {

  private double x;
  private double y;
  private final double width;
  private final double height;
  private byte preferredPlacement;

  public LabelLayoutData(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Returns the preferred placement, with the bits of {@link EdgeLabelLayout#getPreferredPlacement()}. */
  public byte getPreferredPlacement() {
    return preferredPlacement;
  }

  public void setPreferredPlacement(byte preferredPlacement) {
    this.preferredPlacement = preferredPlacement;
  }

  /** Returns the box of the label. */
  public OrientedRectangle getBounds() {
    return new OrientedRectangle(x, y + height, width, height);
  }
}
