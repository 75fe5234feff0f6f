package y.layout;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.YList;
import y.geom.Geom;
import y.geom.YPoint;

/**
 * Layout stage that removes unnecessary bends, that is bends which are collinear
 * to their neighbours. This stage is useful for post-processing
 * layout results from other layout algorithms.
 * <br>
 * After the core layout algorithm has run, this stage walks along the path of
 * every edge that has at least one bend and removes the <i>middle</i> point of
 * three consecutive points <tt>...source-middle-target...</tt>, if the three
 * points are collinear according to
 * {@link Geom#collinear(y.geom.YPoint, y.geom.YPoint, y.geom.YPoint) Geom.collinear(YPoint, YPoint, YPoint)}.
 * <br>
 * Application programmers have the option of deciding whether this layout stage
 * should remove only those bends that form completely <i>straight</i> line
 * segments through the middle point from its source to its target, ({@link #setRemoveStraightOnly(boolean) setRemoveStraightOnly} to <i>true</i>)
 * or whether it should remove all bends of colinear segments ({@link #setRemoveStraightOnly(boolean) setRemoveStraightOnly} to <i>false</i>).
 * <br>
 * If three points are not collinear with their exact coordinates, the check is
 * repeated with coordinates rounded to the number of fractional digits given
 * by the {@link #setScale(double) scale parameter}.
 * @see AbstractLayoutStage
 */
public class RemoveColinearBendsStage extends AbstractLayoutStage {
  private double scale = 2;
  private boolean removeStraightOnly = false;

  /**
   * This layout stage can handle every graph.
   * @return true
   */
  public boolean canLayout(final LayoutGraph graph) {
    return true;
  }

  /**
   * Gets the scale parameter.
   */
  public double getScale() {
    return scale;
  }

  /**
   * Sets the scale parameter.
   * It is the number of fractional digits coordinates are rounded to for the
   * second collinearity check.
   * @param value the scale parameter
   */
  public void setScale(final double value) {
    this.scale = value;
  }

  /**
   * Checks whether this stage removes only places where the middle point
   * is on a direct line between source and target.
   */
  public boolean isRemoveStraightOnly() {
    return removeStraightOnly;
  }

  /**
   * Sets whether this stage removes only places where the middle point
   * is on a direct line between source and target.
   * @param value whether or not to consider the segments directions
   */
  public void setRemoveStraightOnly(final boolean value) {
    this.removeStraightOnly = value;
  }

  /**
   * Applies the layout algorithm to the specified graph.
   * @param graph the graph to be layouted
   */
  public void doLayout(final LayoutGraph graph) {
    // first run the core
    doLayoutCore(graph);

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      final EdgeLayout el = graph.getLayout(e);

      if (el.pointCount() >= 1) {
        final YList pointList = new YList();
        pointList.add(graph.getSourcePointAbs(e));
        for (int i = 0; i < el.pointCount(); ++i) {
          pointList.add(el.getPoint(i));
        }
        pointList.add(graph.getTargetPointAbs(e));
        final int size = pointList.size();

        final ListCell c1 = pointList.firstCell();
        YPoint p1 = (YPoint) c1.getInfo();
        ListCell c2 = c1.succ();
        YPoint p2 = (YPoint) c2.getInfo();
        ListCell c3 = c2.succ();
        while (c3 != null) {
          final YPoint p3 = (YPoint) c3.getInfo();
          final ListCell next = c3.succ();
          boolean removeIt = isColinear(p1, p2, p3);
          if (!removeIt) {
            removeIt = isColinear(roundPoint(p1), roundPoint(p2), roundPoint(p3));
          }
          if (removeIt) {
            pointList.removeCell(c2);
            // do not change p1
          } else {
            p1 = p2;
          }
          p2 = p3;
          c2 = c3;
          c3 = next;
        }
        if (size != pointList.size()) {
          // remove source and target points
          pointList.pop();
          pointList.popLast();
          graph.setPoints(e, pointList);
        }
      }
    }
  }

  private boolean isColinear(final YPoint p1, final YPoint p2, final YPoint p3) {
    return Geom.collinear(p1, p2, p3) && (!removeStraightOnly || isSameDirection(p1, p2, p3));
  }

  private boolean isSameDirection(final YPoint yp1, final YPoint yp2, final YPoint yp3) {
    return (yp1.x > yp2.x) == (yp2.x > yp3.x) && (yp1.y > yp2.y) == (yp2.y > yp3.y);
  }

  private YPoint roundPoint(final YPoint point) {
    final double factor = Math.pow(10, scale);
    final double x = Math.rint(point.getX() * factor) / factor;
    final double y = Math.rint(point.getY() * factor) / factor;
    return new YPoint(x, y);
  }
}
