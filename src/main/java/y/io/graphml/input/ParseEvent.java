package y.io.graphml.input;

import java.util.EventObject;

import org.w3c.dom.Node;

/** Tells a ParseEventListener which element is being read, and in which context. */
public class ParseEvent extends EventObject {
  private final GraphMLParseContext context;
  private final Node element;

  public ParseEvent(Object source, GraphMLParseContext context, Node element) {
    super(source);
    this.context = context;
    this.element = element;
  }

  public GraphMLParseContext getContext() {
    return context;
  }

  public Node getElement() {
    return element;
  }
}
