package y.io.graphml.output;

import java.util.EventObject;

/**
 * Tells a WriteEventListener what is being written: nothing for the document and the graphml
 * element, else the output handler, graph, node, edge or port.
 */
public class WriteEvent extends EventObject {
  private final GraphMLWriteContext context;
  private final Object item;

  public WriteEvent(Object source, GraphMLWriteContext context, Object item) {
    super(source);
    this.context = context;
    this.item = item;
  }

  public GraphMLWriteContext getContext() {
    return context;
  }

  public Object getItem() {
    return item;
  }
}
