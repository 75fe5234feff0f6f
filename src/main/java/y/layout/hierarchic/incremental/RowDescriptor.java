package y.layout.hierarchic.incremental;

/**
 * A row of a {@link PartitionGrid}: a horizontal strip whose nodes lie below those of the
 * rows before it. The original values describe the row before a layout, the computed
 * values are set by it.
 */
public class RowDescriptor {
  private double minimumHeight;
  private double topInset;
  private double bottomInset;
  private double originalPosition;
  private double originalHeight;
  private double computedPosition;
  private double computedHeight;
  private boolean indexFixed;

  public double getMinimumHeight() {
    return minimumHeight;
  }

  public void setMinimumHeight(double minimumHeight) {
    this.minimumHeight = minimumHeight;
  }

  public double getTopInset() {
    return topInset;
  }

  public void setTopInset(double topInset) {
    this.topInset = topInset;
  }

  public double getBottomInset() {
    return bottomInset;
  }

  public void setBottomInset(double bottomInset) {
    this.bottomInset = bottomInset;
  }

  public double getOriginalPosition() {
    return originalPosition;
  }

  public void setOriginalPosition(double originalPosition) {
    this.originalPosition = originalPosition;
  }

  public double getOriginalHeight() {
    return originalHeight;
  }

  public void setOriginalHeight(double originalHeight) {
    this.originalHeight = originalHeight;
  }

  public double getComputedPosition() {
    return computedPosition;
  }

  public void setComputedPosition(double computedPosition) {
    this.computedPosition = computedPosition;
  }

  public double getComputedHeight() {
    return computedHeight;
  }

  public void setComputedHeight(double computedHeight) {
    this.computedHeight = computedHeight;
  }

  /** Whether the row keeps its place in the grid; rows are never moved, so this is a mark only. */
  public boolean isIndexFixed() {
    return indexFixed;
  }

  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }
}
