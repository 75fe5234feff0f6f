package y.io.graphml.graph2d;

import org.w3c.dom.Node;

import y.io.gml.EdgeGraphicsParser;
import y.io.gml.EdgeRealizerObjectEncoder;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;
import y.view.LineType;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * The base of the serializers of node realizers. A realizer is written as the element
 * {@link #getName()} in {@link #getNamespaceURI()}, holding its geometry, fill, border and labels
 * and what a subclass adds. As a SerializationHandler it writes the realizers it can handle, and as
 * a DeserializationHandler it reads its elements, so that it serves complex GraphML data once it
 * is added to a GraphMLHandler.
 */
public abstract class AbstractNodeRealizerSerializer implements SerializationHandler, DeserializationHandler {
  public static boolean z;

  protected AbstractNodeRealizerSerializer() {
  }

  /** The local name of the realizer element. */
  public abstract String getName();

  public String getNamespaceURI() {
    return GraphicsSerializationToolkit.NS;
  }

  /** The class of the realizers this serializer handles. */
  public abstract Class getRealizerClass();

  /** Whether the realizer is of the class of this serializer. */
  public boolean canHandle(NodeRealizer r, GraphMLWriteContext context) {
    return r.getClass() == getRealizerClass();
  }

  /** A new realizer of the class of this serializer. */
  public NodeRealizer createRealizerInstance(Node element, GraphMLParseContext context) throws GraphMLParseException {
    try {
      return (NodeRealizer) getRealizerClass().newInstance();
    } catch (Exception e) {
      throw new GraphMLParseException("Cannot create a realizer of " + getRealizerClass(), e);
    }
  }

  /** Writes the content of the realizer element. */
  public void write(NodeRealizer r, XmlWriter writer, GraphMLWriteContext context) throws GraphMLWriteException {
    writer.writeStartElement("Geometry", GraphicsSerializationToolkit.NS)
        .writeAttribute("x", r.getX())
        .writeAttribute("y", r.getY())
        .writeAttribute("width", r.getWidth())
        .writeAttribute("height", r.getHeight())
        .writeEndElement();
    writer.writeStartElement("Fill", GraphicsSerializationToolkit.NS);
    GraphicsSerializationToolkit.writeColor(writer, "color", r.getFillColor());
    writer.writeEndElement();
    writer.writeStartElement("BorderStyle", GraphicsSerializationToolkit.NS);
    GraphicsSerializationToolkit.writeColor(writer, "color", r.getLineColor());
    writer.writeAttribute("type", EdgeRealizerObjectEncoder.encodeLineStyle(r.getLineType().getLineStyle()))
        .writeAttribute("width", r.getLineType().getLineWidth())
        .writeEndElement();
    for (int i = 0; i < r.labelCount(); i++) {
      writeNodeLabel(r.getLabel(i), writer, context);
    }
  }

  /** Reads the content of the realizer element; the labels read replace those of the realizer. */
  public void parse(NodeRealizer r, Node element, GraphMLParseContext context) throws GraphMLParseException {
    while (r.labelCount() > 0) {
      r.removeLabel(r.getLabel(0));
    }
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE || !GraphicsSerializationToolkit.NS.equals(n.getNamespaceURI())) {
        continue;
      }
      String name = n.getLocalName();
      if ("Geometry".equals(name)) {
        r.setFrame(GraphicsSerializationToolkit.doubleAttribute(n, "x", 0), GraphicsSerializationToolkit.doubleAttribute(n, "y", 0),
            GraphicsSerializationToolkit.doubleAttribute(n, "width", r.getWidth()),
            GraphicsSerializationToolkit.doubleAttribute(n, "height", r.getHeight()));
      } else if ("Fill".equals(name)) {
        r.setFillColor(GraphicsSerializationToolkit.parseColor(n, "color"));
      } else if ("BorderStyle".equals(name)) {
        r.setLineColor(GraphicsSerializationToolkit.parseColor(n, "color"));
        r.setLineType(LineType.getLineType((float) GraphicsSerializationToolkit.doubleAttribute(n, "width", 1),
            EdgeGraphicsParser.decodeLineStyle(GraphicsSerializationToolkit.attribute(n, "type"))));
      } else if ("NodeLabel".equals(name)) {
        parseLabel(r, n, context);
      }
    }
  }

  /** Writes the label as a NodeLabel element. */
  protected void writeNodeLabel(NodeLabel label, XmlWriter writer, GraphMLWriteContext context) throws GraphMLWriteException {
    writer.writeStartElement("NodeLabel", GraphicsSerializationToolkit.NS);
    new NodeLabelSerializer().serializeContent(label, writer, context);
    writer.writeEndElement();
  }

  /** Reads a NodeLabel element into a new label of the realizer. */
  protected void parseLabel(NodeRealizer r, Node element, GraphMLParseContext context) throws GraphMLParseException {
    NodeLabel label = r.createNodeLabel();
    new NodeLabelDeserializer().parseNodeLabel(context, element, label);
    r.addLabel(label);
  }

  /** Writes a realizer that this serializer can handle as its element. */
  public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
    if (event.getItem() instanceof NodeRealizer && canHandle((NodeRealizer) event.getItem(), event.getContext())) {
      XmlWriter writer = event.getWriter();
      writer.writeStartElement(getName(), getNamespaceURI());
      write((NodeRealizer) event.getItem(), writer, event.getContext());
      writer.writeEndElement();
      event.setHandled(true);
    }
  }

  /** Reads an element of this serializer into a new realizer. */
  public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
    Node element = event.getXmlNode();
    if (element != null && getName().equals(element.getLocalName()) && getNamespaceURI().equals(element.getNamespaceURI())) {
      NodeRealizer r = createRealizerInstance(element, event.getContext());
      parse(r, element, event.getContext());
      event.setResult(r);
    }
  }
}
