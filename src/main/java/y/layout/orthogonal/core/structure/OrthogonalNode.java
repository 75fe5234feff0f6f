package y.layout.orthogonal.core.structure;

import y.base.Node;

/**
 * The cell of one node.
 */
public class OrthogonalNode extends OrthogonalCell {

  OrthogonalNode(OrthogonalCell parent, Node node) {
    super(parent, node);
  }

  /**
   * true if the cell holds child cells: its node is a cluster whose size the
   * layout may choose.
   */
  public boolean isResizable() {
    return hasChildren();
  }

  /** the partner cell that stands in for this one; cells of this structure have none. */
  public OrthogonalNode getPartner() {
    return null;
  }
}
