package y.layout;

import java.util.ArrayList;
import java.util.List;

import y.geom.YPoint;

/**
 * A plain {@link EdgeLayout}: a list of bends and the two end points, which
 * are relative to the node centers.
 */
public class DefaultEdgeLayout implements EdgeLayout {

  private final List points = new ArrayList();
  private YPoint sourcePoint = YPoint.ORIGIN;
  private YPoint targetPoint = YPoint.ORIGIN;

  public DefaultEdgeLayout() {
  }

  /** Creates a copy of the given layout: its bends and both end points. */
  public DefaultEdgeLayout(EdgeLayout layout) {
    for (int i = 0; i < layout.pointCount(); i++) {
      points.add(layout.getPoint(i));
    }
    sourcePoint = layout.getSourcePoint();
    targetPoint = layout.getTargetPoint();
  }

  public int pointCount() {
    return points.size();
  }

  public YPoint getPoint(int index) {
    return (YPoint) points.get(index);
  }

  public void addPoint(double x, double y) {
    points.add(new YPoint(x, y));
  }

  public void setPoint(int index, double x, double y) {
    points.set(index, new YPoint(x, y));
  }

  public void clearPoints() {
    points.clear();
  }

  public YPoint getSourcePoint() {
    return sourcePoint;
  }

  public YPoint getTargetPoint() {
    return targetPoint;
  }

  public void setSourcePoint(YPoint point) {
    sourcePoint = point;
  }

  public void setTargetPoint(YPoint point) {
    targetPoint = point;
  }
}
