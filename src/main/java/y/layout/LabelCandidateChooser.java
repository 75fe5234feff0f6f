package y.layout;

import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;

/**
 * Picks the label candidate that lies closest to a point.
 */
class LabelCandidateChooser {

  private LabelCandidateChooser() {
  }

  /**
   * Returns the candidate whose box center is nearest to the given point, or
   * null if the list is empty.
   */
  static LabelCandidate choose(YList candidates, YPoint center) {
    LabelCandidate best = null;
    double bestDistance = Double.MAX_VALUE;
    for (YCursor c = candidates.cursor(); c.ok(); c.next()) {
      LabelCandidate candidate = (LabelCandidate) c.current();
      double distance = YPoint.distance(candidate.getBox().getCenter(), center);
      if (distance < bestDistance) {
        bestDistance = distance;
        best = candidate;
      }
    }
    return best;
  }
}
