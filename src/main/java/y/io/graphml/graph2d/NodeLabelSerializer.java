package y.io.graphml.graph2d;

import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeLabel;

/**
 * Writes the content of the NodeLabel element of a node label: the model name and position (model
 * name "custom" for a label model of its own), distance, graphics and text, then the custom model.
 */
public class NodeLabelSerializer {

  protected void serializeContent(NodeLabel label, XmlWriter writer, GraphMLWriteContext context) throws GraphMLWriteException {
    if (label.getModel() == NodeLabel.CUSTOM_LABEL_MODEL) {
      writer.writeAttribute("modelName", "custom");
    } else {
      writer.writeAttribute("modelName", (String) NodeLabel.modelToStringMap().get(new Byte(label.getModel())))
          .writeAttribute("modelPosition", (String) NodeLabel.positionToStringMap().get(new Byte(label.getPosition())));
    }
    writer.writeAttribute("distance", label.getDistance());
    GraphicsSerializationToolkit.b(writer, label, context);
    if (label.getText().length() > 0) {
      writer.writeText(label.getText());
    }
    writeCustomModelElements(label, writer, context);
  }

  /** Writes the model and parameter of a custom label model, through the context. */
  protected void writeCustomModelElements(NodeLabel label, XmlWriter writer, GraphMLWriteContext context) throws GraphMLWriteException {
    if (label.getModel() == NodeLabel.CUSTOM_LABEL_MODEL) {
      writer.writeStartElement("LabelModel", GraphicsSerializationToolkit.NS);
      context.serialize(label.getLabelModel());
      writer.writeEndElement();
      writer.writeStartElement("ModelParameter", GraphicsSerializationToolkit.NS);
      context.serialize(label.getModelParameter());
      writer.writeEndElement();
    }
  }
}
