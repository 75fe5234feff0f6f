package y.view;

import java.util.ArrayList;
import java.util.Collection;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;

/**
 * A node label model that attaches a label to a NodePort of its node: the
 * model parameter is the port, and the label is placed below the port.
 */
public class PortLabelModel implements NodeLabelModel
{
  private final double distance;

  /**
   * Creates a model that places labels the given distance below their port.
   */
  public PortLabelModel(double distance)
  {
    this.distance = distance;
  }

  /** Returns the labels of the port's realizer that are attached to the port. */
  public static Collection findLabels(NodePort port)
  {
    Collection labels = new ArrayList();
    NodeRealizer realizer = port.getRealizer();
    if (realizer != null) {
      for (int i = 0; i < realizer.labelCount(); i++) {
        NodeLabel label = realizer.getLabel(i);
        if (label.getLabelModel() instanceof PortLabelModel && label.getModelParameter() == port) {
          labels.add(label);
        }
      }
    }
    return labels;
  }

  /** Returns null: a label without a port is placed at the node center. */
  public Object getDefaultParameter()
  {
    return null;
  }

  /** Returns the port of the node closest to the center of the given box. */
  public Object createModelParameter(OrientedRectangle labelBounds, NodeLayout node)
  {
    YPoint center = labelBounds.getCenter();
    return node instanceof NodeRealizer
        ? NodePort.findClosestPort((NodeRealizer) node, center.x, center.y)
        : null;
  }

  public OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout node, Object parameter)
  {
    double x;
    double y;
    if (parameter instanceof NodePort) {
      YPoint location = ((NodePort) parameter).getLocation();
      x = location.x;
      y = location.y + distance;
    } else {
      x = node.getX() + node.getWidth() / 2;
      y = node.getY() + node.getHeight() / 2 - labelSize.height / 2;
    }
    return new OrientedRectangle(x - labelSize.width / 2, y + labelSize.height, labelSize.width, labelSize.height);
  }

  /** The only candidate is the current placement. */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout node)
  {
    YList candidates = new YList();
    Object parameter = label.getModelParameter();
    OrientedRectangle box = label.getOrientedBox();
    candidates.add(new NodeLabelCandidate(
        getLabelPlacement(new YDimension(box.getWidth(), box.getHeight()), node, parameter),
        parameter, label, parameter == null));
    return candidates;
  }
}
