package y.io.graphml.input;

/** Keeps the listeners that are told about the steps of a parse. */
public interface ParseEventHandler {
  void addParseEventListener(ParseEventListener listener);

  void removeParseEventListener(ParseEventListener listener);
}
