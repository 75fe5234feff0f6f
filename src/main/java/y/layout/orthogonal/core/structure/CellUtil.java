package y.layout.orthogonal.core.structure;

import java.util.HashSet;
import java.util.Set;

/**
 * Queries on the cell hierarchy.
 */
public class CellUtil {

  /**
   * the lowest cell that holds both cells; a cell holds itself. null if they
   * belong to different hierarchies.
   */
  public static Object findCommonCell(OrthogonalCell first, OrthogonalCell second) {
    Set ancestors = new HashSet();
    for (OrthogonalCell c = first; c != null; c = c.getParent()) {
      ancestors.add(c);
    }
    for (OrthogonalCell c = second; c != null; c = c.getParent()) {
      if (ancestors.contains(c)) {
        return c;
      }
    }
    return null;
  }

  /** the partner cell that stands in for the given one, null if there is none. */
  public static Object getPartnerCell(OrthogonalCell cell) {
    return cell instanceof OrthogonalNode ? ((OrthogonalNode) cell).getPartner() : null;
  }
}
