package y.view;

import y.base.Edge;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.layout.RotatedSliderEdgeLabelModel;

/**
 * A text label of an edge, placed by an edge label model along the path of
 * its edge. Its offset is the absolute label box.
 */
public class EdgeLabel extends YLabel implements EdgeLabelLayout
{
  /** Model types: discrete positions (0 to 3) and sliders (4, 5). */
  public static final byte TWO_POS = 0;
  public static final byte CENTERED = 1;
  public static final byte SIX_POS = 2;
  public static final byte THREE_CENTER = 3;
  public static final byte CENTER_SLIDER = 4;
  public static final byte SIDE_SLIDER = 5;
  public static final byte CUSTOM_LABEL_MODEL = 127;

  /**
   * Positions of the discrete models; each is the bit index of the position
   * in {@link RotatedDiscreteEdgeLabelModel}.
   */
  public static final byte SHEAD = 0;
  public static final byte HEAD = 1;
  public static final byte THEAD = 2;
  public static final byte STAIL = 3;
  public static final byte TAIL = 4;
  public static final byte TTAIL = 5;
  public static final byte SCENTER = 6;
  public static final byte CENTER = 7;
  public static final byte TCENTER = 8;
  /** The position of a label whose model has no discrete positions. */
  public static final byte ANYWHERE = 9;

  private static final int[] DISCRETE_MASKS = {
      RotatedDiscreteEdgeLabelModel.TWO_POS,
      RotatedDiscreteEdgeLabelModel.CENTERED,
      RotatedDiscreteEdgeLabelModel.SIX_POS,
      RotatedDiscreteEdgeLabelModel.THREE_CENTER
  };

  private EdgeRealizer owner;
  private EdgeLabelModel labelModel;
  private Object modelParameter;
  private double distance = 2;
  private byte preferredPlacement;

  public EdgeLabel(String text)
  {
    setModel(CENTERED);
    setText(text);
  }

  public EdgeLabel()
  {
    this("");
  }

  public Object clone()
  {
    EdgeLabel label = new EdgeLabel();
    label.adoptValues(this);
    return label;
  }

  public void adoptValues(YLabel label)
  {
    super.adoptValues(label);
    if (label instanceof EdgeLabel) {
      EdgeLabel edgeLabel = (EdgeLabel) label;
      setDistance(edgeLabel.distance);
      if (edgeLabel.model == CUSTOM_LABEL_MODEL) {
        setLabelModel(edgeLabel.labelModel);
      }
      setModelParameter(edgeLabel.modelParameter);
      preferredPlacement = edgeLabel.preferredPlacement;
    }
  }

  void bindRealizer(EdgeRealizer owner)
  {
    this.owner = owner;
    setOffsetDirty();
  }

  public EdgeRealizer getOwner()
  {
    return owner;
  }

  public Edge getEdge()
  {
    return owner == null ? null : owner.getEdge();
  }

  void fireSelectionEvent()
  {
    Graph2D graph = owner == null ? null : owner.getGraph();
    if (graph != null) {
      graph.fireGraph2DSelectionEvent(this);
    }
  }

  public void repaint()
  {
    Graph2D graph = owner == null ? null : owner.getGraph();
    if (graph != null) {
      YRectangle box = getBox();
      graph.updateViews(box.x, box.y, box.width, box.height);
    }
  }

  /**
   * Sets the model type; a built-in type creates its model, other values
   * keep the current model.
   */
  public void setModel(byte modelType)
  {
    if (modelType >= TWO_POS && modelType <= THREE_CENTER) {
      RotatedDiscreteEdgeLabelModel discrete = new RotatedDiscreteEdgeLabelModel(DISCRETE_MASKS[modelType]);
      discrete.setDistance(distance);
      labelModel = discrete;
    } else if (modelType == CENTER_SLIDER || modelType == SIDE_SLIDER) {
      RotatedSliderEdgeLabelModel slider = new RotatedSliderEdgeLabelModel(
          modelType == CENTER_SLIDER ? RotatedSliderEdgeLabelModel.CENTER_SLIDER : RotatedSliderEdgeLabelModel.SIDE_SLIDER);
      slider.setDistance(distance);
      labelModel = slider;
    } else {
      return;
    }
    model = modelType;
    modelParameter = labelModel.getDefaultParameter();
    setOffsetDirty();
  }

  public EdgeLabelModel getLabelModel()
  {
    return labelModel;
  }

  /** Sets the label model; the model type becomes CUSTOM_LABEL_MODEL. */
  public void setLabelModel(EdgeLabelModel labelModel)
  {
    this.labelModel = labelModel;
    model = CUSTOM_LABEL_MODEL;
    modelParameter = labelModel.getDefaultParameter();
    setOffsetDirty();
  }

  public Object getModelParameter()
  {
    return modelParameter;
  }

  public void setModelParameter(Object parameter)
  {
    modelParameter = parameter;
    setOffsetDirty();
  }

  public byte getPosition()
  {
    if (modelParameter instanceof RotatedDiscreteEdgeLabelModel.ModelParameter) {
      int bit = RotatedDiscreteEdgeLabelModel.getPosition(modelParameter);
      return (byte) Integer.numberOfTrailingZeros(bit);
    }
    return ANYWHERE;
  }

  /** Sets the position of a label under a discrete model, if the model has it. */
  public void setPosition(byte position)
  {
    if (labelModel instanceof RotatedDiscreteEdgeLabelModel && position >= SHEAD && position <= TCENTER) {
      Object parameter = RotatedDiscreteEdgeLabelModel.createPositionParameter(1 << position);
      if (((RotatedDiscreteEdgeLabelModel) labelModel).isParameterValid(parameter)) {
        setModelParameter(parameter);
      }
    }
  }

  public double getDistance()
  {
    return distance;
  }

  /** Sets the distance of the label from the edge, for the built-in models. */
  public void setDistance(double distance)
  {
    this.distance = distance;
    if (labelModel instanceof RotatedDiscreteEdgeLabelModel) {
      ((RotatedDiscreteEdgeLabelModel) labelModel).setDistance(distance);
    } else if (labelModel instanceof RotatedSliderEdgeLabelModel) {
      ((RotatedSliderEdgeLabelModel) labelModel).setDistance(distance);
    }
    setOffsetDirty();
  }

  /** Returns the ratio along the segment of a slider parameter, otherwise 0.5. */
  public double getRatio()
  {
    if (modelParameter instanceof RotatedSliderEdgeLabelModel.ModelParameter) {
      return ((RotatedSliderEdgeLabelModel.ModelParameter) modelParameter).getRatio();
    }
    if (modelParameter instanceof AutoRotationSliderEdgeLabelModel.SegmentParameter) {
      return ((AutoRotationSliderEdgeLabelModel.SegmentParameter) modelParameter).getRatio();
    }
    return 0.5;
  }

  /**
   * Returns the preferred placement for automatic labeling: along the edge
   * 1 source, 2 target, 4 center; beside it 8 on the edge, 16 and 32 on a side.
   */
  public byte getPreferredPlacement()
  {
    return preferredPlacement;
  }

  public void setPreferredPlacement(byte placement)
  {
    preferredPlacement = placement;
  }

  public void calculateOffset()
  {
    NodeRealizer source = owner == null ? null : owner.getSourceRealizer();
    if (source == null) {
      setOffset(new OrientedRectangle(0, getHeight(), getWidth(), getHeight()));
      return;
    }
    setOffset(labelModel.getLabelPlacement(new YDimension(getWidth(), getHeight()),
        owner, source, owner.getTargetRealizer(), modelParameter));
  }

  public OrientedRectangle getOrientedBox()
  {
    return new OrientedRectangle(getOffset());
  }
}
