package y.layout.orthogonal.g;

/**
 * The style of one end of an edge for {@link g}. Edges whose ends share one
 * instance form a group at that node.
 */
public class e {
  /** the key of the edge data provider of the styles at the sources */
  public static final Object h = "y.layout.orthogonal.g.e.h";
  /** the key of the edge data provider of the styles at the targets */
  public static final Object g = "y.layout.orthogonal.g.e.g";

  private final short a;
  private final short b;
  private final short c;
  private final boolean flag;

  /**
   * @param a 1 if the edge was marked as directed
   * @param b 1 for an end that belongs to a group, 2 for one of its own
   * @param c 2 if the end is directed, 1 if not
   * @param flag true for the shared style of a group at the targets
   * @param k the weight of the end; each end weighs the same here
   */
  public e(short a, short b, short c, boolean flag, short k) {
    this.a = a;
    this.b = b;
    this.c = c;
    this.flag = flag;
  }

  /** 1 if the edge was marked as directed. */
  public short e() {
    return a;
  }

  /** 1 for an end that belongs to a group, 2 for one of its own. */
  public short d() {
    return b;
  }

  /** 2 if the end is directed, 1 if not. */
  public short i() {
    return c;
  }

  /** true for the shared style of a group at the targets. */
  public boolean h() {
    return flag;
  }

  /** true if the end is directed. */
  public boolean f() {
    return c == 2;
  }
}
