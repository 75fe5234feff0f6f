package y.layout.hierarchic.incremental;

/**
 * Layout options of a single node in a hierarchic layout.
 */
public class NodeLayoutDescriptor {
  private double layerAlignment = 0.5;
  private double minimumLayerHeight;

  /**
   * Where the node lies within the height of its layer: 0 at the top, 1 at the bottom.
   * Default is 0.5.
   */
  public double getLayerAlignment() {
    return layerAlignment;
  }

  public void setLayerAlignment(double layerAlignment) {
    this.layerAlignment = layerAlignment;
  }

  /** The minimum height of the layer of the node. Default is 0. */
  public double getMinimumLayerHeight() {
    return minimumLayerHeight;
  }

  public void setMinimumLayerHeight(double minimumLayerHeight) {
    this.minimumLayerHeight = minimumLayerHeight;
  }
}
