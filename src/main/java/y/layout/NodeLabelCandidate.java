package y.layout;

import y.geom.OrientedRectangle;

/**
 * A possible placement of a node label.
 */
public class NodeLabelCandidate extends LabelCandidate {

  public NodeLabelCandidate(OrientedRectangle box, Object modelParameter, NodeLabelLayout owner, boolean internal) {
    super(box, modelParameter, owner, internal);
  }
}
