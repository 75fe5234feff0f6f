package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Path calculations for edge realizers. Each fills the given path and sets
 * the given points to its start and end; it returns 1, or 0 if the edge has
 * no path because it is not in a graph.
 */
final class EdgePathUtil
{
  private EdgePathUtil()
  {
  }

  /** The poly-line from the source port through the bends to the target port, clipped at the nodes. */
  static byte calculatePolyLinePath(EdgeRealizer er, GeneralPath path, Point2D sp, Point2D tp)
  {
    List points = er.calculatePoints();
    if (points.size() < 2) {
      return 0;
    }
    for (int i = 0; i < points.size(); i++) {
      Point2D p = (Point2D) points.get(i);
      if (i == 0) {
        path.moveTo((float) p.getX(), (float) p.getY());
      } else {
        path.lineTo((float) p.getX(), (float) p.getY());
      }
    }
    sp.setLocation((Point2D) points.get(0));
    tp.setLocation((Point2D) points.get(points.size() - 1));
    return 1;
  }

  /**
   * A self-loop around its first bend: the path leaves the node on one side
   * of the bend and comes back on the other side.
   */
  static byte calculateSelfLoopPath(EdgeRealizer er, GeneralPath path, Point2D sp, Point2D tp)
  {
    NodeRealizer nr = er.getSourceRealizer();
    if (nr == null) {
      return 0;
    }
    double px = er.getSourcePort().getX(nr);
    double py = er.getSourcePort().getY(nr);
    Bend bend = er.bends().bend();
    // a third of the way to the bend, across the line to it
    double nx = (py - bend.getY()) / 3;
    double ny = (bend.getX() - px) / 3;
    double c1x = bend.getX() + nx;
    double c1y = bend.getY() + ny;
    double c2x = bend.getX() - nx;
    double c2y = bend.getY() - ny;
    sp.setLocation(px, py);
    nr.findIntersection(px, py, c1x, c1y, sp);
    tp.setLocation(px, py);
    nr.findIntersection(px, py, c2x, c2y, tp);
    path.moveTo((float) sp.getX(), (float) sp.getY());
    path.curveTo((float) c1x, (float) c1y, (float) c2x, (float) c2y, (float) tp.getX(), (float) tp.getY());
    return 1;
  }
}
