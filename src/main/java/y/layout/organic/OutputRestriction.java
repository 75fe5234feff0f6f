package y.layout.organic;

import y.layout.LayoutGraph;
import y.layout.organic.group.zb;

/**
 * Restricts the area of the result of {@link SmartOrganicLayouter}: a subclass installs its
 * forces on the group engine that lays out the graph. {@link #NONE} restricts nothing.
 */
public abstract class OutputRestriction {
  public static int z = 0;

  /** The restriction that restricts nothing. */
  public static final OutputRestriction NONE = new OutputRestriction() {
  };

  /** Configures the engine when it is created. */
  protected void c(zb placer) {
  }

  /** Prepares the engine before it lays out the graph. */
  protected void c(zb placer, LayoutGraph graph) {
  }

  /** Cleans up after the engine has laid out the graph. */
  protected void b(zb placer, LayoutGraph graph) {
  }
}
