package y.layout.organic.group;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * The data of a run of the group engine, {@link LayoutData} under its short name.
 */
public class rb extends LayoutData {

  rb(LayoutGraph graph, double length) {
    super(graph, length);
  }

  public LayoutGraph h() {
    return graph;
  }

  public _b c(Node node) {
    return (_b) getNodeData(node);
  }

  /** Returns the state of the node. */
  public y.layout.organic.b.h b(Node node) {
    return getNodeData(node);
  }

  /** Returns the length scale of the run, the preferred edge length. */
  public double f() {
    return length;
  }

  /**
   * The data of a node, {@link LayoutData.NodeData} under its short name.
   */
  public static class _b extends LayoutData.NodeData {

    _b(Node node) {
      super(node);
    }

    /** Sets the weight: 1 keeps the node where it is. */
    public void c(double weight) {
      setWeight(weight);
    }

    /** Sets the size of the node. */
    public void e(double size) {
      this.size = size;
    }

    public double e() {
      return position.x;
    }

    public double j() {
      return position.y;
    }

    public void b(double x, double y, double z) {
      position.x = x;
      position.y = y;
      this.z = z;
    }
  }
}
