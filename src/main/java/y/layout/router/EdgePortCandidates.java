/*
 * Reads, copies and adjusts the port candidate collections that a graph stores for each edge end,
 * looked up under the source or target port candidate data provider key. getPortCandidates and
 * copyPortCandidates fetch the collection for one end. resolveSelfLoop cuts a self-loop's two
 * collections down to one candidate each, so that the two ends no longer share a direction bit.
 * collectConstraintCandidate appends a candidate built from the port constraint of one end.
 * Directions are handled as bit masks of 1, 2, 4 and 8, which are unpacked into four-entry boolean
 * arrays while they are edited.
 */
package y.layout.router;

import java.util.ArrayList;
import java.util.Collection;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Graph;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.layout.PortConstraint;

final class EdgePortCandidates
{
  /**
   * Only static helpers are offered, and the private constructor keeps the class from being
   * instantiated.
   */
  private EdgePortCandidates()
  {
  }

  /**
   * Returns the provider's value itself rather than a copy. It returns null when the graph has no
   * provider for that end or the provider holds no value for the edge.
   */
  public static Collection getPortCandidates(Graph g, Edge e, boolean isSource)
  {
    DataProvider dp = g.getDataProvider(isSource ? PortCandidate.SOURCE_PCLIST_DPKEY
                                                 : PortCandidate.TARGET_PCLIST_DPKEY);
    Collection candidates = null;
    if (dp != null)
    {
      candidates = (Collection) dp.get(e);
    }
    return candidates;
  }

  /**
   * Does the same lookup as getPortCandidates, but wraps a non-null result in a new ArrayList.
   * Clearing or adding to the result then leaves the provider's collection as it was, and a null
   * result is still returned as null.
   */
  public static Collection copyPortCandidates(Graph g, Edge e, boolean isSource)
  {
    DataProvider dp = g.getDataProvider(isSource ? PortCandidate.SOURCE_PCLIST_DPKEY
                                                 : PortCandidate.TARGET_PCLIST_DPKEY);
    Collection candidates = null;
    if (dp != null)
    {
      candidates = (Collection) dp.get(e);
      if (candidates != null)
      {
        candidates = new ArrayList(candidates);
      }
    }
    return candidates;
  }

  /**
   * For a self-loop, reduces the given source and target candidate collections
   * to one candidate each, resolving directions shared by both ends. Neither
   * collection may be null, since the result is left in them; an empty one
   * stands for all directions.
   */
  public static void resolveSelfLoop(
      LayoutGraph layoutGraph,
      Edge theEdge,
      Collection srcCandidates,
      Collection tgtCandidates
  )
  {
    // Edges that are not self-loops leave both collections untouched.
    if (!theEdge.isSelfLoop())
    {
      return;
    }
    PortCandidate src = null;
    // Only the first candidate of each collection is examined. An empty collection gets a new
    // candidate created from the value 255 instead.
    if ( srcCandidates.isEmpty() )
    {
      src = PortCandidate.createCandidate(255);
    } 
    else
    {
      src = (PortCandidate)srcCandidates.iterator().next();
    }
    PortCandidate tgt = null;
    if ( tgtCandidates.isEmpty() )
    {
      tgt = PortCandidate.createCandidate(255);
    } 
    else
    {
      tgt = (PortCandidate)tgtCandidates.iterator().next();
    }
    // Without a shared direction bit, the first candidates are kept unchanged, but the collections
    // are still cut down to them below.
    if (overlapsInDirection(src, tgt))
    {

      // decodeDirections puts bit 1 at index 0, bit 4 at index 1, bit 2 at index 2 and bit 8 at
      // index 3. Bits outside these four are dropped and are not restored by encodeDirections.
      final boolean[] sourceDirs = decodeDirections(src.getDirection());
      final boolean[] targetDirs = decodeDirections(tgt.getDirection());

      // check which candidate offers the most directions
      if (countTrue(sourceDirs) > countTrue(targetDirs))
      {
        // remove directions that overlap from source candidate
        for (int i = 0; i < targetDirs.length; i++)
        {
          // The end with more directions gives up the shared ones, and on a tie the target gives
          // them up instead. Example: source indices 0, 1, 2 and target index 1 give counts 3 and
          // 1, so the source loses index 1 and encodes to 1|2 = 3 while the target stays 4.
          if (sourceDirs[i] && targetDirs[i])
          {
            sourceDirs[i] = false;
          }
        }

        // if all directions are gone...
        if (countTrue(sourceDirs) == 0)
        {
          // ...move the direction preceding the first target direction to the source
          for (int i = 0; i < targetDirs.length; i++)
          {
            if (targetDirs[i])
            {
              // Adding the array length before subtracting keeps the index non-negative. A first
              // target direction at index 0 gives (4 + 0 - 1) % 4 = 3.
              int i1 = (targetDirs.length + i - 1) % targetDirs.length;
              sourceDirs[i1] = true;
              // Clearing the moved index on the target side keeps the ends disjoint; this matters
              // when the index wraps to 3, which the target may also hold.
              targetDirs[i1] = false;
              break;
            }
          }
        }
      }
      else
      {
        // remove directions that overlap from target candidate
        for (int i = 0; i < sourceDirs.length; i++)
        {
          if (sourceDirs[i] && targetDirs[i])
          {
            targetDirs[i] = false;
          }
        }

        // if all directions are gone...
        if (countTrue(targetDirs) == 0)
        {
          // ...move the direction following the first source direction to the target
          for (int i = 0; i < sourceDirs.length; i++)
          {
            if (sourceDirs[i])
            {
              // Example: if source and target both hold only index 1, the tie branch empties the
              // target. The first source direction is index 1, so index 2 (bit 2) moves to the
              // target, leaving source bit 4 and target bit 2.
              int i1 = (i + 1) % sourceDirs.length;
              targetDirs[i1] = true;
              sourceDirs[i1] = false;
              break;
            }
          }
        }
      }

      // Assign modified directions to copies of the candidates
      src = withDirection(src, encodeDirections(sourceDirs));
      // withDirection builds new candidates instead of editing the originals, which may still sit
      // in the provider's collections.
      tgt = withDirection(tgt, encodeDirections(targetDirs));
    }

    // Each collection ends with exactly one candidate, whether or not any directions were changed.
    srcCandidates.clear();
    srcCandidates.add(src);
    tgtCandidates.clear();
    tgtCandidates.add(tgt);
  }

  /**
   * Reverses decodeDirections for the four tracked bits, and an all-false array encodes to 0.
   */
  private static int encodeDirections(final boolean[] sourceDirs)
  {
    int sourceDirection = 0;

    if (sourceDirs[0])
    {
      sourceDirection |= 1;
    }
    if (sourceDirs[1])
    {
      sourceDirection |= 4;
    }
    if (sourceDirs[2])
    {
      sourceDirection |= 2;
    }
    if (sourceDirs[3])
    {
      sourceDirection |= 8;
    }
    return sourceDirection;
  }

  private static boolean[] decodeDirections(final int direction)
  {
    final boolean[] directions = new boolean[4];

    if ((direction & 1) != 0)
    {
      directions[0] = true;
    }
    if ((direction & 4) != 0)
    {
      directions[1] = true;
    }
    if ((direction & 2) != 0)
    {
      directions[2] = true;
    }
    if ((direction & 8) != 0)
    {
      directions[3] = true;
    }
    return directions;
  }

  private static int countTrue(final boolean[] b)
  {
    int count = 0;
    for (int i = 0; i < b.length; i++)
    {
      if (b[i])
      {
        count++;
      }
    }
    return count;
  }

  /**
   * True when at least one of the bits 1, 2, 4 and 8 is accepted by both candidates.
   */
  private static boolean overlapsInDirection(PortCandidate sourceCand, PortCandidate targetCand)
  {
    return (sourceCand.isInDirection(1) && targetCand.isInDirection(1)) ||
           (sourceCand.isInDirection(2) && targetCand.isInDirection(2)) ||
           (sourceCand.isInDirection(4) && targetCand.isInDirection(4)) ||
           (sourceCand.isInDirection(8) && targetCand.isInDirection(8));
  }

  /**
   * A fixed candidate keeps its offsets and cost with the new direction, while a free candidate
   * keeps only its cost.
   */
  private static PortCandidate withDirection(PortCandidate candidate, int direction)
  {
    if (candidate.isFixed())
    {
      return PortCandidate.createCandidate(
          candidate.getXOffset(),
          candidate.getYOffset(),
          direction,
          candidate.getCost());
    }
    else
    {
      return PortCandidate.createCandidate(direction, candidate.getCost());
    }
  }

  /**
   * Adds a port candidate created from the respective port constraint for the end of the given
   * edge which is specified by the <code>isSource</code> parameter.
   * @see y.layout.PortConstraint
   * @see y.layout.PortCandidate#createCandidate(y.layout.PortConstraint)
   */
  public static Collection collectConstraintCandidate(LayoutGraph graph, Edge e, Collection candidates, boolean isSource)
  {
    PortConstraint portConstraint;

   
    if (isSource) {

      portConstraint = PortConstraint.getSPC(graph, e);
      graph.getEdgeLayout(e).getSourcePoint();
    }else{
      portConstraint = PortConstraint.getTPC(graph, e);
      graph.getEdgeLayout(e).getTargetPoint();
    }
    // Without a constraint, the given collection is returned as it is, which may be null.
    if (portConstraint != null)
    {
      PortCandidate pc = PortCandidate.createCandidate(portConstraint);
      // A strong constraint becomes a candidate at the edge layout's current source or target
      // point, keeping the direction of the constraint-derived candidate. No cost argument is
      // passed for it.
      if(portConstraint.isStrong()){
        YPoint p = isSource ? graph.getEdgeLayout(e).getSourcePoint() : graph.getEdgeLayout(e).getTargetPoint();
        pc = PortCandidate.createCandidate(p.x, p.y, pc.getDirection());
      }
      // A null collection is replaced by a new list, so callers must use the returned collection.
      if (candidates == null)
      {
        candidates = new ArrayList(1);
      }
      candidates.add(pc);
    }

    return candidates;
  }
}
