package y.layout.orthogonal.kandinsky;

import y.base.EdgeCursor;
import y.base.EdgeList;

/**
 * Consecutive darts at a node whose angles {@link KandinskyRouter} draws from a
 * network node of their own. The group brings <code>type - offset</code> units of
 * angle supply (a demand if negative), and each unit exchanged with the rest of
 * the node costs the capacity.
 */
public class BendGroup {
  private final EdgeList edges;
  private final int type;
  private final int offset;
  private final int capacity;

  public BendGroup(EdgeList edges, int type, int offset, int capacity) {
    this.edges = edges;
    this.type = type;
    this.offset = offset;
    this.capacity = capacity;
  }

  /** the darts of the group, in the order of the rotation at the node. */
  public EdgeCursor edges() {
    return edges.edges();
  }

  public int getType() {
    return type;
  }

  public int getOffset() {
    return offset;
  }

  public int getCapacity() {
    return capacity;
  }
}
