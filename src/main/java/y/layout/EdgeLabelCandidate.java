/*
 * Pairs an edge label's candidate box with the model parameter that yields it, storing both
 * through the base candidate.
 */
package y.layout;

import y.geom.OrientedRectangle;

/**
 * A possible placement of an edge label.
 */
public class EdgeLabelCandidate extends LabelCandidate {

  public EdgeLabelCandidate(OrientedRectangle box, Object modelParameter, EdgeLabelLayout owner, boolean internal) {
    super(box, modelParameter, owner, internal);
  }

  /**
   * Passes false for the internal flag.
   */
  public EdgeLabelCandidate(OrientedRectangle box, Object modelParameter, EdgeLabelLayout owner) {
    this(box, modelParameter, owner, false);
  }
}
