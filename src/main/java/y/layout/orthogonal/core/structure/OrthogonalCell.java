package y.layout.orthogonal.core.structure;

import y.base.Node;
import y.base.YList;

/**
 * A cell of the hierarchy that a {@link NodeMapping} builds over the nodes of a
 * graph. The root cell stands for no node; every other cell stands for one node
 * and may hold child cells.
 */
public class OrthogonalCell {
  private final OrthogonalCell parent;
  private final Node node;
  private final YList children = new YList();

  OrthogonalCell(OrthogonalCell parent, Node node) {
    this.parent = parent;
    this.node = node;
  }

  /** the cell that holds this one, null for the root. */
  public OrthogonalCell getParent() {
    return parent;
  }

  public void addChild(OrthogonalCell child) {
    children.add(child);
  }

  void removeChild(OrthogonalCell child) {
    children.remove(child);
  }

  boolean hasChildren() {
    return !children.isEmpty();
  }

  /**
   * true if the cell is drawn by its own node. The cells of this structure have
   * no partner cells that stand in for them, so each is attached.
   */
  public boolean isAttached() {
    return true;
  }

  /** the node of the cell, null for the root. */
  public Node getNode() {
    return node;
  }
}
