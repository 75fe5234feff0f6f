package y.layout;

/**
 * The layout of an edge label.
 */
public interface EdgeLabelLayout extends LabelLayout {

  public EdgeLabelModel getLabelModel();

  /**
   * Returns the preferred placement, a bit set: along the edge (mask 7) 1 near the
   * source, 2 near the target, 4 at the center; beside the edge (mask 0x38) 8 on the
   * edge, 16 and 32 on either side.
   */
  public byte getPreferredPlacement();
}
