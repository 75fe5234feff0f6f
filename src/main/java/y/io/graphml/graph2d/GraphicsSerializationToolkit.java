package y.io.graphml.graph2d;

import org.w3c.dom.Node;

/** Static helpers shared by the GraphML readers and writers. */
public class GraphicsSerializationToolkit {
  private GraphicsSerializationToolkit() {
  }

  /** The text of the node and its descendants, CDATA sections included. */
  public static String getInnerText(Node node) {
    return node.getTextContent();
  }
}
