package y.io.graphml.input;

import org.w3c.dom.Node;

/** Asks the deserialization handlers for the object that an XML node describes. */
public class DeserializationEvent {
  private final GraphMLParseContext context;
  private final Node xmlNode;
  private Object result;
  private boolean handled;

  public DeserializationEvent(GraphMLParseContext context, Node xmlNode) {
    this.context = context;
    this.xmlNode = xmlNode;
  }

  public GraphMLParseContext getContext() {
    return context;
  }

  public Node getXmlNode() {
    return xmlNode;
  }

  /** Sets the object and marks the event handled. */
  public void setResult(Object result) {
    this.result = result;
    this.handled = true;
  }

  public Object getResult() {
    return result;
  }

  public boolean isHandled() {
    return handled;
  }
}
