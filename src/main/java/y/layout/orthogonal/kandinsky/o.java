package y.layout.orthogonal.kandinsky;

import y.base.Node;
import y.base.YList;
import y.layout.LayoutGraph;

/**
 * Gives the boxes that a node takes up in a drawing.
 */
public interface o {
  /** the boxes (YRectangle) of the node. */
  YList b(LayoutGraph graph, Node node);
}
