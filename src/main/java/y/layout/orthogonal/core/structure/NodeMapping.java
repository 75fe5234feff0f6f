package y.layout.orthogonal.core.structure;

import java.util.HashMap;
import java.util.Map;

import y.base.Node;

/**
 * Binds each node of a graph to its cell in a hierarchy of cells below one root.
 */
public class NodeMapping {
  private final OrthogonalCell root = new OrthogonalCell(null, null);
  private final Map cells = new HashMap();

  /** the root of the hierarchy; it stands for no node. */
  public OrthogonalCell getRoot() {
    return root;
  }

  /** the cell of the node, null if it has none. */
  public OrthogonalNode getCell(Node node) {
    return (OrthogonalNode) cells.get(node);
  }

  /** the cell of the node, null if it has none. */
  public OrthogonalNode get(Node node) {
    return getCell(node);
  }

  /** the cell of the node, null if it has none. */
  public OrthogonalNode getOrthogonalNode(Node node) {
    return getCell(node);
  }

  /**
   * Creates the cell of the node below the given parent and binds the node to
   * it. The parent takes it as a child through {@link OrthogonalCell#addChild}.
   */
  public OrthogonalNode createCell(OrthogonalCell parent, Node node) {
    OrthogonalNode cell = new OrthogonalNode(parent, node);
    cells.put(node, cell);
    return cell;
  }

  /** Takes the cell out of the hierarchy and unbinds its node. */
  public void remove(OrthogonalNode cell) {
    if (cell.getParent() != null) {
      cell.getParent().removeChild(cell);
    }
    cells.remove(cell.getNode());
  }
}
