package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * An edge label model that places the label anywhere: the model parameter is
 * a YPoint, the offset of the label's upper left corner from the absolute
 * source end point of the edge.
 */
public class FreeEdgeLabelModel implements EdgeLabelModel {

  public FreeEdgeLabelModel() {
  }

  /** Returns a zero offset. */
  public Object getDefaultParameter() {
    return YPoint.ORIGIN;
  }

  public Object createModelParameter(OrientedRectangle labelBounds, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout) {
    YPoint source = sourcePoint(edgeLayout, sourceLayout);
    return new YPoint(labelBounds.getAnchorX() + labelBounds.getUpX() * labelBounds.getHeight() - source.x,
        labelBounds.getAnchorY() + labelBounds.getUpY() * labelBounds.getHeight() - source.y);
  }

  public OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout, Object param) {
    YPoint offset = (YPoint) (param instanceof YPoint ? param : getDefaultParameter());
    YPoint source = sourcePoint(edgeLayout, sourceLayout);
    return new OrientedRectangle(source.x + offset.x, source.y + offset.y + labelSize.getHeight(),
        labelSize.getWidth(), labelSize.getHeight());
  }

  /** Returns the label's current place as the only candidate. */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout) {
    OrientedRectangle box = label.getOrientedBox();
    Object param = createModelParameter(box, edgeLayout, sourceLayout, targetLayout);
    YList list = new YList();
    list.add(new EdgeLabelCandidate(getLabelPlacement(box.getSize(), edgeLayout, sourceLayout, targetLayout, param),
        param, label));
    return list;
  }

  private static YPoint sourcePoint(EdgeLayout edgeLayout, NodeLayout sourceLayout) {
    YPoint p = edgeLayout.getSourcePoint();
    return new YPoint(sourceLayout.getX() + sourceLayout.getWidth() / 2 + p.x,
        sourceLayout.getY() + sourceLayout.getHeight() / 2 + p.y);
  }
}
