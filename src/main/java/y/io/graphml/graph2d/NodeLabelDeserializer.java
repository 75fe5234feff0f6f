/*
 * Fills a node label from a NodeLabel element. It reads the font, visibility and colour first,
 * then either a custom label model through the parse context or a named model and position. The
 * distance comes next, and the label text last, taken from the element's own text. Named models
 * and positions are turned back into byte codes by a reverse search of the NodeLabel name maps.
 */
package y.io.graphml.graph2d;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;
import y.layout.NodeLabelModel;
import y.view.NodeLabel;

/**
 * Reads a NodeLabel element, as {@link NodeLabelSerializer} writes it, into a node label.
 */
public class NodeLabelDeserializer {

  public void parseNodeLabel(GraphMLParseContext context, Node element, NodeLabel label) throws GraphMLParseException {
    // An absent textColor attribute sets the text colour to null rather than keeping the old one.
    GraphicsSerializationToolkit.parseLabelGraphics(element, label);
    String model = GraphicsSerializationToolkit.attribute(element, "modelName");
    // "custom" is checked before the name maps; with no modelName at all, the label's model and
    // position are left unchanged.
    if ("custom".equals(model)) {
      parseLabelModel(context, element, label);
    } else if (model != null) {
      label.setModel(keyOf(NodeLabel.modelToStringMap(), model));
      String position = GraphicsSerializationToolkit.attribute(element, "modelPosition");
      if (position != null) {
        label.setPosition(keyOf(NodeLabel.positionToStringMap(), position));
      }
    }
    // A missing distance keeps the label's current distance.
    label.setDistance(GraphicsSerializationToolkit.doubleAttribute(element, "distance", label.getDistance()));
    StringBuffer text = new StringBuffer();
    // Only direct text and CDATA children are joined, so text inside child elements such as
    // LabelModel is left out. An element without text gives the label the text "".
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(n.getNodeValue());
      }
    }
    label.setText(text.toString());
  }

  /** Reads the model and parameter of a custom label model, through the context. */
  protected void parseLabelModel(GraphMLParseContext context, Node element, NodeLabel label) throws GraphMLParseException {
    Node model = XPathUtils.selectFirstChildElement(element, "LabelModel", GraphicsSerializationToolkit.NS);
    Node parameter = XPathUtils.selectFirstChildElement(element, "ModelParameter", GraphicsSerializationToolkit.NS);
    // Each of the model and the parameter is taken from the first significant child of its wrapper
    // element and deserialized by the context.
    label.setLabelModel((NodeLabelModel) context.deserialize(context, XPathUtils.selectFirstSignificantChild(model), null));
    label.setModelParameter(context.deserialize(context, XPathUtils.selectFirstSignificantChild(parameter), null));
  }

  /**
   * This searches the entries linearly for the first value equal to the name and returns its Byte
   * key. Since the search compares values, a name that is missing from the map throws instead of
   * returning a default.
   */
  private static byte keyOf(Map names, String name) throws GraphMLParseException {
    for (Iterator it = names.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      if (name.equals(entry.getValue())) {
        return ((Byte) entry.getKey()).byteValue();
      }
    }
    throw new GraphMLParseException("Unknown label model or position " + name);
  }
}
