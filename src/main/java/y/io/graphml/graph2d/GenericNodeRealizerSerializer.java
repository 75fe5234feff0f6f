/*
 * Reads and writes GenericNodeRealizers by wrapping the base serializer's geometry, fill, border
 * and label handling. Writing adds the configuration name as an attribute and the style properties
 * after the base content. Parsing restores the configuration before the base data, then copies
 * each style property back onto the realizer.
 */
package y.io.graphml.graph2d;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.GenericNodeRealizer;
import y.view.NodeRealizer;

/**
 * A serializer that reads and writes {@link GenericNodeRealizer}s: the configuration name and the
 * style properties besides the base data.
 */
public class GenericNodeRealizerSerializer extends AbstractNodeRealizerSerializer {

  public String getName() {
    return "GenericNode";
  }

  public Class getRealizerClass() {
    return GenericNodeRealizer.class;
  }

  public void write(NodeRealizer r, XmlWriter writer, GraphMLWriteContext context) throws GraphMLWriteException {
    GenericNodeRealizer gr = (GenericNodeRealizer) r;
    // A null configuration writes no attribute, so parse leaves the configuration of the new
    // instance as it is.
    if (gr.getConfiguration() != null) {
      // This must come before super.write, while the realizer element's start tag is still open
      // and before any child element has been written.
      writer.writeAttribute("configuration", gr.getConfiguration());
    }
    super.write(r, writer, context);
    StylePropertiesSupport.writeStyleProperties(gr.getStyleProperties(), writer, context);
  }

  public void parse(NodeRealizer r, Node element, GraphMLParseContext context) throws GraphMLParseException {
    GenericNodeRealizer gr = (GenericNodeRealizer) r;
    String configuration = GraphicsSerializationToolkit.attribute(element, "configuration");
    if (configuration != null) {
      gr.setConfiguration(configuration);
    }
    super.parse(r, element, context);
    // Only the first StyleProperties child in the graphics namespace is read. Each entry is set
    // one by one, so properties the realizer already has under other keys stay in place.
    Node properties = XPathUtils.selectFirstChildElement(element, "StyleProperties", GraphicsSerializationToolkit.NS);
    if (properties != null) {
      Map map = StylePropertiesSupport.parseStyleProperties(properties, context);
      for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        gr.setStyleProperty((String) entry.getKey(), entry.getValue());
      }
    }
  }
}
