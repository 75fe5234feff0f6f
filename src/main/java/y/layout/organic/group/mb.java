package y.layout.organic.group;

/**
 * A force of the group engine, {@link BoundForce} under its short name.
 */
public class mb extends BoundForce {
  /** The kind that pushes nodes out of the shape; as a mode: acting in the final phase only. */
  public static final int bc = OUTER_SHAPE;
  /** The kind that pulls nodes into the shape. */
  public static final int ic = INNER_SHAPE;
  /** The mode of a force that grows with the progress of the run. */
  public static final int vb = 3;
  /** The mode of a force whose move is limited apart from that of the other bound forces. */
  public static final int yb = ANCHOR;

  public mb(BoundsShape shape, int kind, double min, double max) {
    super(shape, kind, min, max);
  }

  public void q(double strength) {
    setStrength(strength);
  }

  public void b(int mode) {
    setMode(mode);
  }

  public BoundsShape jb() {
    return shape;
  }
}
