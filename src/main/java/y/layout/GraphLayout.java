package y.layout;

import java.awt.Rectangle;

/**
 * The layout data of a graph, keyed by the ids of its elements.
 */
public interface GraphLayout {

  public NodeLayout getNodeLayout(Object node);

  public EdgeLayout getEdgeLayout(Object edge);

  public NodeLabelLayout[] getNodeLabelLayout(Object node);

  public EdgeLabelLayout[] getEdgeLabelLayout(Object edge);

  /** Returns the box that holds every node and every bend. */
  public Rectangle getBoundingBox();
}
