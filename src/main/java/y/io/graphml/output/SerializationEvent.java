/*
 * Carries one item through a chain of serialization handlers. handled starts false, and the first
 * handler to set it ends the chain, which GraphMLWriter's default handler and
 * ComplexDataProviderOutputHandler both check.
 */
package y.io.graphml.output;

/** Asks the serialization handlers to write an item. */
public class SerializationEvent {
  private final GraphMLWriteContext context;
  private final Object item;
  private boolean handled;

  public SerializationEvent(GraphMLWriteContext context, Object item) {
    this.context = context;
    this.item = item;
  }

  public GraphMLWriteContext getContext() {
    return context;
  }

  public Object getItem() {
    return item;
  }

  public XmlWriter getWriter() {
    return context.getWriter();
  }

  public boolean isHandled() {
    return handled;
  }

  public void setHandled(boolean handled) {
    this.handled = handled;
  }
}
