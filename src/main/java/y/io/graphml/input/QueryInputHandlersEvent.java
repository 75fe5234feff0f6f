package y.io.graphml.input;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** Asks the input handler providers for the handlers of one key element. */
public class QueryInputHandlersEvent {
  private final GraphMLParseContext context;
  private final Element keyDefinition;
  private final List handlers = new ArrayList();
  private boolean handled;

  public QueryInputHandlersEvent(GraphMLParseContext context, Element keyDefinition) {
    this.context = context;
    this.keyDefinition = keyDefinition;
  }

  public GraphMLParseContext getContext() {
    return context;
  }

  public Element getKeyDefinition() {
    return keyDefinition;
  }

  /** Adds a handler for the key and marks the event handled. */
  public void addInputHandler(InputHandler handler) {
    handlers.add(handler);
    handled = true;
  }

  public boolean isHandled() {
    return handled;
  }

  public void setHandled(boolean handled) {
    this.handled = handled;
  }

  List getInputHandlers() {
    return handlers;
  }
}
