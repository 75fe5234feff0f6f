package y.layout;

/**
 * The layout of a node label.
 */
public interface NodeLabelLayout extends LabelLayout {

  public NodeLabelModel getLabelModel();
}
