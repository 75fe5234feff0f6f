package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * A node label model that places the label anywhere: the model parameter is
 * the offset of the label's upper left corner from the node's upper left corner.
 */
public class FreeNodeLabelModel implements NodeLabelModel {

  public FreeNodeLabelModel() {
  }

  /** Returns a zero offset. */
  public Object getDefaultParameter() {
    return new ModelParameter(0, 0);
  }

  public Object createModelParameter(OrientedRectangle labelBounds, NodeLayout nodeLayout) {
    return new ModelParameter(labelBounds.getAnchorX() + labelBounds.getUpX() * labelBounds.getHeight() - nodeLayout.getX(),
        labelBounds.getAnchorY() + labelBounds.getUpY() * labelBounds.getHeight() - nodeLayout.getY());
  }

  public OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object param) {
    ModelParameter p = (ModelParameter) (param instanceof ModelParameter ? param : getDefaultParameter());
    return new OrientedRectangle(nodeLayout.getX() + p.dx, nodeLayout.getY() + p.dy + labelSize.getHeight(),
        labelSize.getWidth(), labelSize.getHeight());
  }

  /** Returns the label's current place as the only candidate. */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout) {
    OrientedRectangle box = label.getOrientedBox();
    Object param = createModelParameter(box, nodeLayout);
    YList list = new YList();
    list.add(new NodeLabelCandidate(getLabelPlacement(box.getSize(), nodeLayout, param), param, label, false));
    return list;
  }

  /**
   * The offset of the label's upper left corner from the node's upper left corner.
   */
  public static class ModelParameter {
    private double dx;
    private double dy;

    public ModelParameter(double dx, double dy) {
      setPoint(dx, dy);
    }

    public void setPoint(double dx, double dy) {
      this.dx = dx;
      this.dy = dy;
    }
  }
}
