/*
 * Holds a node label's placement as plain mutable state: an oriented box, a label model and a
 * model parameter, each read back as last set. getBox derives the label's bounding rectangle from
 * the current oriented box on every call.
 */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * A plain {@link NodeLabelLayout} that holds its box, model and model parameter.
 */
public class NodeLabelLayoutImpl implements NodeLabelLayout {

  /**
   * Starts as a zero-sized box, so getBox works before any box is set.
   */
  private OrientedRectangle orientedBox = new OrientedRectangle(0, 0, 0, 0);
  private NodeLabelModel model;
  private Object modelParameter;

  public OrientedRectangle getOrientedBox() {
    return orientedBox;
  }

  /**
   * Keeps the given object itself, so later changes to it move this label.
   */
  public void setOrientedBox(OrientedRectangle orientedBox) {
    this.orientedBox = orientedBox;
  }

  public YRectangle getBox() {
    return orientedBox.getBoundingBox();
  }

  public NodeLabelModel getLabelModel() {
    return model;
  }

  public void setNodeLabelModel(NodeLabelModel model) {
    this.model = model;
  }

  public Object getModelParameter() {
    return modelParameter;
  }

  public void setModelParameter(Object parameter) {
    this.modelParameter = parameter;
  }
}
