package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Places a node label from a model parameter.
 */
public interface NodeLabelModel {

  public Object getDefaultParameter();

  /** Returns the parameter that best gives the given label box. */
  public Object createModelParameter(OrientedRectangle labelBounds, NodeLayout nodeLayout);

  /** Returns the absolute label box for the given parameter. */
  public OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object param);

  /** Returns the candidate placements of the label, a list of {@link NodeLabelCandidate}. */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout);
}
