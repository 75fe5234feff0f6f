package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * The geometry of a label: its box, and the parameter of its label model that
 * gives the box.
 */
public interface LabelLayout {

  /** Returns the box of the label, which may be rotated. */
  public OrientedRectangle getOrientedBox();

  /** Returns the axis-parallel bounds of the label. */
  public YRectangle getBox();

  public Object getModelParameter();

  public void setModelParameter(Object parameter);
}
