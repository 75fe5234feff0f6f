package y.io.graphml.input;

import org.w3c.dom.Element;

/** Reads the data elements of one key. */
public interface InputHandler {
  ParsePrecedence getPrecedence();

  void parseData(GraphMLParseContext context, Element data) throws GraphMLParseException;

  /** Called for each element of the key's scope that holds no data for the key. */
  void applyDefault(GraphMLParseContext context) throws GraphMLParseException;
}
