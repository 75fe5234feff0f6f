package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Places an edge label from a model parameter.
 */
public interface EdgeLabelModel {

  public Object getDefaultParameter();

  /** Returns the parameter that best gives the given label box. */
  public Object createModelParameter(OrientedRectangle labelBounds, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout);

  /** Returns the absolute label box for the given parameter. */
  public OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout, Object param);

  /** Returns the candidate placements of the label, a list of {@link EdgeLabelCandidate}. */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout);
}
