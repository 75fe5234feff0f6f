package y.layout.grouping;

import java.util.ArrayList;
import java.util.Collection;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Graph;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.layout.PortConstraint;

/**
 * Helper methods for maintaining port candidate and port constraint data
 * for edge grouping.
 * Methods on port candidates handle source and target versions in the same way.
 */
final class PortCandidateHelper
{

  /**
   * Hides default constructor.
   */
  private PortCandidateHelper()
  {
  }

  /**
   * Retrieves the (original port) candidates of the given edge.
   * @param graph the graph the edge is contained in
   * @param e the edge the port candidates are retrieved for
   * @param source whether to retrieve source or target candidates
   */
  public static Collection getPortCandidates(final Graph graph, final Edge e, final boolean source)
  {
    final DataProvider dp = graph.getDataProvider(source ? PortCandidate.SOURCE_PCLIST_DPKEY : PortCandidate.TARGET_PCLIST_DPKEY);
    Collection candidates = null;
    if (dp != null) {
      candidates = (Collection) dp.get(e);
    }
    return candidates;
  }

  /**
   * Retrieves a copy of the (original port) candidates of the given edge.
   * @param graph the graph the edge is contained in
   * @param e the edge the port candidates are retrieved for
   * @param source whether to retrieve source or target candidates
   */
  public static Collection getPortCandidatesCopy(final Graph graph, final Edge e, final boolean source)
  {
    final DataProvider dp = graph.getDataProvider(source ? PortCandidate.SOURCE_PCLIST_DPKEY : PortCandidate.TARGET_PCLIST_DPKEY);
    Collection candidates = null;
    if (dp != null) {
      candidates = (Collection) dp.get(e);
      if (candidates != null) {
        candidates = new ArrayList(candidates);
      }
    }
    return candidates;
  }

  /**
   * Adjusts the port candidates of a self-loop so that its source and target
   * do not share a common side.
   * @return the source and the target candidates, in new lists where the given ones are null
   */
  public static Collection[] resolveSelfLoopPorts(final LayoutGraph graph, final Edge e, Collection sourceCandidates, Collection targetCandidates)
  {
    if (!e.isSelfLoop()) {
      return new Collection[] {sourceCandidates, targetCandidates};
    }
    // handle source candidates
    if (sourceCandidates == null) {
      sourceCandidates = new ArrayList(1);
    }
    PortCandidate sPC;
    if (sourceCandidates.isEmpty()) {
      sPC = PortCandidate.createCandidate(255);
    } else {
      sPC = (PortCandidate) sourceCandidates.iterator().next();
    }

    // handle target candidates
    if (targetCandidates == null) {
      targetCandidates = new ArrayList(1);
    }
    PortCandidate tPC;
    if (targetCandidates.isEmpty()) {
      tPC = PortCandidate.createCandidate(255);
    } else {
      tPC = (PortCandidate) targetCandidates.iterator().next();
    }

    if (sharesDirection(sPC, tPC)) {
      boolean[] sourceDirection = decodeDirections(sPC.getDirection());
      boolean[] targetDirection = decodeDirections(tPC.getDirection());
      if (countDirections(sourceDirection) > countDirections(targetDirection)) {
        // mark common source candidates for removal from source direction set
        for (int i = 0; i < targetDirection.length; ++i) {
          if (sourceDirection[i] && targetDirection[i]) {
            sourceDirection[i] = false;
          }
        }
        // make sure source direction is not empty
        if (countDirections(sourceDirection) == 0) {
          for (int i = 0; i < targetDirection.length; ++i) {
            if (targetDirection[i]) {
              final int neighbor = (i + targetDirection.length - 1) % targetDirection.length;
              sourceDirection[neighbor] = true;
              targetDirection[neighbor] = false;
              break;
            }
          }
        }
      } else {
        // mark common target candidates for removal from target direction set
        for (int i = 0; i < sourceDirection.length; ++i) {
          if (sourceDirection[i] && targetDirection[i]) {
            targetDirection[i] = false;
          }
        }
        // make sure target direction is not empty
        if (countDirections(targetDirection) == 0) {
          for (int i = 0; i < sourceDirection.length; ++i) {
            if (sourceDirection[i]) {
              final int neighbor = (i + 1) % sourceDirection.length;
              targetDirection[neighbor] = true;
              sourceDirection[neighbor] = false;
              break;
            }
          }
        }
      }
      sPC = withDirection(sPC, encodeDirections(sourceDirection));
      tPC = withDirection(tPC, encodeDirections(targetDirection));
    }
    sourceCandidates.clear();
    sourceCandidates.add(sPC);
    targetCandidates.clear();
    targetCandidates.add(tPC);
    return new Collection[] {sourceCandidates, targetCandidates};
  }

  /**
   * Encodes the boolean entries of the given array into the binary format used by
   * class <code>PortCandidate</code>.
   */
  private static int encodeDirections(boolean[] dirs)
  {
    int direction = 0;
    if (dirs[0]) {
      direction |= 1;
    }
    if (dirs[1]) {
      direction |= 4;
    }
    if (dirs[2]) {
      direction |= 2;
    }
    if (dirs[3]) {
      direction |= 8;
    }
    return direction;
  }

  /**
   * Converts the binary format used by class <code>PortCandidate</code> to a
   * boolean array.
   */
  private static boolean[] decodeDirections(int direction)
  {
    boolean[] dirs = new boolean[4];
    if ((direction & 1) != 0) {
      dirs[0] = true;
    }
    if ((direction & 4) != 0) {
      dirs[1] = true;
    }
    if ((direction & 2) != 0) {
      dirs[2] = true;
    }
    if ((direction & 8) != 0) {
      dirs[3] = true;
    }
    return dirs;
  }

  /**
   * Counts the set entries of the given direction array.
   */
  private static int countDirections(boolean[] dirs)
  {
    int count = 0;
    for (int i = 0; i < dirs.length; ++i) {
      if (dirs[i]) {
        ++count;
      }
    }
    return count;
  }

  /**
   * Determines whether the given source and target candidates have a common side.
   */
  private static boolean sharesDirection(PortCandidate sourceCandidate, PortCandidate targetCandidate)
  {
    return (sourceCandidate.isInDirection(1) &&
            targetCandidate.isInDirection(1)) ||
            (sourceCandidate.isInDirection(2) &&
                    targetCandidate.isInDirection(2)) ||
            (sourceCandidate.isInDirection(4) &&
                    targetCandidate.isInDirection(4)) ||
            (sourceCandidate.isInDirection(8) &&
                    targetCandidate.isInDirection(8));
  }

  /**
   * Creates a version of the given candidate that uses the given direction set.
   */
  private static PortCandidate withDirection(PortCandidate c, int direction)
  {
    if (c.isFixed()) {
      return PortCandidate.createCandidate(c.getXOffset(), c.getYOffset(), direction, c.getCost());
    } else {
      return PortCandidate.createCandidate(direction, c.getCost());
    }
  }

  /**
   * Adds the given port constraint to the collection of candidates
   */
  public static Collection addPortConstraintCandidate(final LayoutGraph graph, final Edge e, Collection candidates, boolean source)
  {
    // add port constraint (if any)
    PortConstraint pc;
    if (source) {
      pc = PortConstraint.getSPC(graph, e);
      graph.getEdgeLayout(e).getSourcePoint();
    } else {
      pc = PortConstraint.getTPC(graph, e);
      graph.getEdgeLayout(e).getTargetPoint();
    }
    if (pc != null) {
      PortCandidate pcCandidate = PortCandidate.createCandidate(pc);
      if (pc.isStrong()) {
        // take the current port location as fixed port candidate
        final YPoint center = source ? graph.getEdgeLayout(e).getSourcePoint() : graph.getEdgeLayout(e).getTargetPoint();
        pcCandidate = PortCandidate.createCandidate(center.x, center.y, pcCandidate.getDirection());
      }
      if (candidates == null) {
        candidates = new ArrayList(1);
      }
      candidates.add(pcCandidate);
    }
    return candidates;
  }

}
