package y.io.graphml.input;

/** Turns XML into objects: sets the event's result when it knows the XML node. */
public interface DeserializationHandler {
  void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException;
}
