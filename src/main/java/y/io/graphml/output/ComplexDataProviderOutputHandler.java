/*
 * Writes a data value by offering it first to the handler's own optional serializer, and falling
 * back to the context's serialization when there is no serializer or it leaves the event
 * unhandled.
 */
package y.io.graphml.output;

import y.io.graphml.KeyScope;
import y.io.graphml.KeyType;

/** Writes values as XML, through its own SerializationHandler or else the context's. */
public class ComplexDataProviderOutputHandler extends AbstractDataProviderOutputHandler {
  /**
   * Null until setSerializer is called.
   */
  private SerializationHandler serializer;

  public ComplexDataProviderOutputHandler(String keyName, KeyScope keyScope, KeyType keyType) {
    super(keyName, keyScope, keyType);
  }

  public void setSerializer(SerializationHandler serializer) {
    this.serializer = serializer;
  }

  protected void writeValueCore(GraphMLWriteContext context, Object value) throws GraphMLWriteException {
    if (serializer != null) {
      SerializationEvent event = new SerializationEvent(context, value);
      serializer.onHandleSerialization(event);
      if (event.isHandled()) {
        return;
      }
    }
    // With GraphMLWriter's root context this throws a GraphMLWriteException when no registered
    // handler takes the value.
    context.serialize(value);
  }
}
