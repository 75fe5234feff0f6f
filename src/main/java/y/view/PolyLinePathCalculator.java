package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Automatic path calculation for <code>GenericEdgeRealizer</code> objects.
 * A self-loop without bends first gets a bend placed above its source node;
 * a self-loop with exactly one bend is routed as a self-loop path, every
 * other edge as a poly-line path.
 */
public class PolyLinePathCalculator implements GenericEdgeRealizer.PathCalculator {

  public byte calculatePath(final EdgeRealizer realizer,
                            final BendList bendList, final GeneralPath path,
                            final Point2D sp,
                            final Point2D tp) {
    boolean normalization = false;
    if (realizer.getEdge().isSelfLoop()) {
      if (bendList.isEmpty()) {
        // give the self-loop a bend above the source node
        final NodeRealizer sourceRealizer = realizer.getSourceRealizer();
        realizer.appendBend(realizer.getSourcePort().getX(sourceRealizer),
            realizer.getSourcePort().getY(sourceRealizer) - 10.0 - sourceRealizer.getHeight());
      }
      normalization = bendList.size() == 1;
    }

    if (normalization) {
      return EdgePathUtil.calculateSelfLoopPath(realizer, path, sp, tp);
    } else {
      return EdgePathUtil.calculatePolyLinePath(realizer, path, sp, tp);
    }
  }
}
