/*
 * Holds an edge label's box, model, parameter and preferred placement as plain fields. Each setter
 * stores its argument as given, and getBox derives axis-parallel bounds from the oriented box on
 * every call.
 */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * A plain {@link EdgeLabelLayout} that holds its box, model, model parameter
 * and preferred placement.
 */
public class EdgeLabelLayoutImpl implements EdgeLabelLayout {

  /**
   * Starts as a zero-size box at the origin, so getBox works before any box is set.
   */
  private OrientedRectangle orientedBox = new OrientedRectangle(0, 0, 0, 0);
  /**
   * Stays null until setEdgeLabelModel is called; the translator's write-back calls this model.
   */
  private EdgeLabelModel model;
  private Object modelParameter;
  /**
   * Zero until set, so no placement bit holds.
   */
  private byte preferredPlacement;

  public EdgeLabelLayoutImpl() {
  }

  public OrientedRectangle getOrientedBox() {
    return orientedBox;
  }

  public void setOrientedBox(OrientedRectangle orientedBox) {
    this.orientedBox = orientedBox;
  }

  public YRectangle getBox() {
    return orientedBox.getBoundingBox();
  }

  public EdgeLabelModel getLabelModel() {
    return model;
  }

  public void setEdgeLabelModel(EdgeLabelModel model) {
    this.model = model;
  }

  public Object getModelParameter() {
    return modelParameter;
  }

  public void setModelParameter(Object parameter) {
    this.modelParameter = parameter;
  }

  public byte getPreferredPlacement() {
    return preferredPlacement;
  }

  public void setPreferredPlacement(byte placement) {
    this.preferredPlacement = placement;
  }
}
