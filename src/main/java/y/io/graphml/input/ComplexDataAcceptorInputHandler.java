/*
 * Turns the first child element of a data or default element into a value, which the inherited
 * setValue stores in the data acceptor. The handler given at construction gets the first chance.
 * The context's deserialize takes over when there is no such handler, when it leaves the event
 * unhandled, or when the element has no child element.
 */
package y.io.graphml.input;

import org.w3c.dom.Node;

/** Reads data that holds an XML element, through a DeserializationHandler or the context. */
public class ComplexDataAcceptorInputHandler extends AbstractDataAcceptorInputHandler {
  private final DeserializationHandler deserializer;

  public ComplexDataAcceptorInputHandler() {
    this(null);
  }

  public ComplexDataAcceptorInputHandler(DeserializationHandler deserializer) {
    this.deserializer = deserializer;
  }

  protected Object parseDataCore(GraphMLParseContext context, Node node) throws GraphMLParseException {
    Node content = XPathUtils.selectFirstSignificantChild(node);
    if (deserializer != null && content != null) {
      DeserializationEvent event = new DeserializationEvent(context, content);
      deserializer.onHandleDeserialization(event);
      if (event.isHandled()) {
        return event.getResult();
      }
    }
    // With no child element, content is null; a root context returns null for a null node, so an
    // empty data element stores null.
    return context.deserialize(context, content, null);
  }
}
