package y.layout;

import y.geom.OrientedRectangle;
import y.geom.PlaneObject;
import y.geom.YRectangle;

/**
 * A possible placement of a label: a box and the model parameter that gives it.
 */
public class LabelCandidate implements PlaneObject {

  private final OrientedRectangle box;
  private final Object modelParameter;
  private final LabelLayout owner;

  /**
   * @param internal whether the box lies inside the owner's node; the candidate does not keep it
   */
  public LabelCandidate(OrientedRectangle box, Object modelParameter, LabelLayout owner, boolean internal) {
    this.box = box;
    this.modelParameter = modelParameter;
    this.owner = owner;
  }

  public OrientedRectangle getBox() {
    return box;
  }

  public YRectangle getBoundingBox() {
    return box.getBoundingBox();
  }

  public Object getModelParameter() {
    return modelParameter;
  }

  /** Returns the label this candidate belongs to. */
  public LabelLayout getOwner() {
    return owner;
  }

  /**
   * Returns the amount by which this candidate's profit is lowered; overlaps
   * are rated by the profit model, so this is 0.
   */
  public double getOverlapPenalty() {
    return 0;
  }

  /** Gives the owner this candidate's model parameter. */
  public void propagate() {
    owner.setModelParameter(modelParameter);
  }
}
