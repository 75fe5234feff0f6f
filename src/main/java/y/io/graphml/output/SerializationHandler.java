package y.io.graphml.output;

/** Writes objects as XML: writes the event's item and marks the event handled when it knows the item. */
public interface SerializationHandler {
  void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException;
}
