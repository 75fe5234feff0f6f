package y.layout;

/**
 * The data provider keys by which a core layouter finds the labels it places;
 * the providers give a {@link LabelLayoutData} array per node or edge.
 */
public class LabelLayoutKeys {

  public static final Object NODE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";

  public static final Object EDGE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";
}
