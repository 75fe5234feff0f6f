/*
 * Gives every ParseEventListener callback an empty body that throws nothing, so a subclass
 * overrides only the events it needs. A callback added to the interface needs a matching empty
 * method here, or this class no longer compiles. The class holds no fields, so one instance can be
 * registered with several parsers.
 */
package y.io.graphml.input;

/** A ParseEventListener that ignores every event; subclasses override what they need. */
public class ParseEventListenerAdapter implements ParseEventListener {
  /**
   * Empty bodies mean an override loses nothing by not calling super.
   */
  public void onDocumentParsing(ParseEvent event) throws GraphMLParseException {
  }

  public void onDocumentParsed(ParseEvent event) throws GraphMLParseException {
  }

  public void onGraphMLParsing(ParseEvent event) throws GraphMLParseException {
  }

  public void onGraphMLParsed(ParseEvent event) throws GraphMLParseException {
  }

  public void onKeyParsing(ParseEvent event) throws GraphMLParseException {
  }

  public void onKeyParsed(ParseEvent event) throws GraphMLParseException {
  }

  public void onGraphParsing(ParseEvent event) throws GraphMLParseException {
  }

  public void onGraphParsed(ParseEvent event) throws GraphMLParseException {
  }

  /**
   * Like the other callbacks, the node and edge callbacks ignore their event, so registering this
   * class as it stands has no effect on a parse.
   */
  public void onNodeParsing(ParseEvent event) throws GraphMLParseException {
  }

  public void onNodeParsed(ParseEvent event) throws GraphMLParseException {
  }

  public void onEdgeParsing(ParseEvent event) throws GraphMLParseException {
  }

  public void onEdgeParsed(ParseEvent event) throws GraphMLParseException {
  }

  public void onPortParsing(ParseEvent event) throws GraphMLParseException {
  }

  public void onPortParsed(ParseEvent event) throws GraphMLParseException {
  }

  public void onDataParsing(ParseEvent event) throws GraphMLParseException {
  }

  public void onDataParsed(ParseEvent event) throws GraphMLParseException {
  }
}
