package y.layout.hierarchic.incremental;

/**
 * A column of a {@link PartitionGrid}: a vertical strip whose nodes lie right of those of the
 * columns before it. The original values describe the column before a layout, the computed
 * values are set by it.
 */
public class ColumnDescriptor {
  private double minimumWidth;
  private double leftInset;
  private double rightInset;
  private double originalPosition;
  private double originalWidth;
  private double computedPosition;
  private double computedWidth;
  private boolean indexFixed;

  public double getMinimumWidth() {
    return minimumWidth;
  }

  public void setMinimumWidth(double minimumWidth) {
    this.minimumWidth = minimumWidth;
  }

  public double getLeftInset() {
    return leftInset;
  }

  public void setLeftInset(double leftInset) {
    this.leftInset = leftInset;
  }

  public double getRightInset() {
    return rightInset;
  }

  public void setRightInset(double rightInset) {
    this.rightInset = rightInset;
  }

  public double getOriginalPosition() {
    return originalPosition;
  }

  public void setOriginalPosition(double originalPosition) {
    this.originalPosition = originalPosition;
  }

  public double getOriginalWidth() {
    return originalWidth;
  }

  public void setOriginalWidth(double originalWidth) {
    this.originalWidth = originalWidth;
  }

  public double getComputedPosition() {
    return computedPosition;
  }

  public void setComputedPosition(double computedPosition) {
    this.computedPosition = computedPosition;
  }

  public double getComputedWidth() {
    return computedWidth;
  }

  public void setComputedWidth(double computedWidth) {
    this.computedWidth = computedWidth;
  }

  /** Whether the column keeps its place in the grid; columns are never moved, so this is a mark only. */
  public boolean isIndexFixed() {
    return indexFixed;
  }

  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }
}
