package y.io.graphml.graph2d;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

import y.geom.YInsets;
import y.io.GMLIOHandler;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.XmlWriter;
import y.view.YLabel;

/** Static helpers shared by the GraphML readers and writers. */
public class GraphicsSerializationToolkit {
  /** The namespace of the graphics elements. */
  static final String NS = "http://www.yworks.com/xml/graphml";

  private static final List fontStyles = Arrays.asList(new String[]{"plain", "bold", "italic", "bolditalic"});

  private GraphicsSerializationToolkit() {
  }

  /** The text of the node and its descendants, CDATA sections included. */
  public static String getInnerText(Node node) {
    return node.getTextContent();
  }

  /** Whether the serialization property is TRUE. */
  public static boolean getBooleanSerializationProperty(GraphMLWriteContext context, String key) {
    return Boolean.TRUE.equals(context.getSerializationProperty(key));
  }

  /** Whether the deserialization property is TRUE. */
  public static boolean getBooleanDeserializationProperty(GraphMLParseContext context, String key) {
    return Boolean.TRUE.equals(context.getDeserializationProperty(key));
  }

  /** Writes the font, text colour and visibility of the label as attributes of the open element. */
  static void b(XmlWriter writer, YLabel label, GraphMLWriteContext context) {
    Font font = label.getFont();
    writer.writeAttribute("fontFamily", font.getFamily())
        .writeAttribute("fontSize", font.getSize())
        .writeAttribute("fontStyle", (String) fontStyles.get(font.getStyle()))
        .writeAttribute("visible", label.isVisible());
    writeColor(writer, "textColor", label.getTextColor());
  }

  /** Reads what {@link #b(XmlWriter, YLabel, GraphMLWriteContext)} writes. */
  static void parseLabelGraphics(Node element, YLabel label) {
    Font font = label.getFont();
    String family = attribute(element, "fontFamily");
    String style = attribute(element, "fontStyle");
    label.setFont(new Font(family != null ? family : font.getFamily(),
        style != null ? fontStyles.indexOf(style) : font.getStyle(),
        (int) doubleAttribute(element, "fontSize", font.getSize())));
    label.setVisible(!"false".equals(attribute(element, "visible")));
    label.setTextColor(parseColor(element, "textColor"));
  }

  /** Writes the insets as the element <code>&lt;tag top left bottom right/&gt;</code>. */
  static void b(XmlWriter writer, String tag, YInsets insets) {
    writer.writeStartElement(tag, NS)
        .writeAttribute("top", insets.top)
        .writeAttribute("left", insets.left)
        .writeAttribute("bottom", insets.bottom)
        .writeAttribute("right", insets.right)
        .writeEndElement();
  }

  /** Reads the insets of an element written by {@link #b(XmlWriter, String, YInsets)}. */
  static YInsets d(Node element) {
    return new YInsets(doubleAttribute(element, "top", 0), doubleAttribute(element, "left", 0),
        doubleAttribute(element, "bottom", 0), doubleAttribute(element, "right", 0));
  }

  /** Writes the colour as the named attribute; null writes nothing. */
  static void writeColor(XmlWriter writer, String name, Color color) {
    if (color != null) {
      writer.writeAttribute(name, GMLIOHandler.convertColor(color));
    }
  }

  /** The colour of the named attribute, or null if there is none. */
  static Color parseColor(Node element, String name) {
    String value = attribute(element, name);
    return value == null ? null : GMLIOHandler.decodeColor(value);
  }

  /** The value of the attribute, or null. */
  static String attribute(Node element, String name) {
    Node attribute = element.getAttributes().getNamedItem(name);
    return attribute == null ? null : attribute.getNodeValue();
  }

  static double doubleAttribute(Node element, String name, double defaultValue) {
    String value = attribute(element, name);
    return value == null ? defaultValue : Double.parseDouble(value);
  }
}
