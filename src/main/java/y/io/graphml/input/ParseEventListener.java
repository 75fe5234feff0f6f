/*
 * Receives a start call and an end call for each kind of element the parser reports: document,
 * graphml root, key, graph, node, edge, port and data. Each ParseEvent carries the DOM node and
 * the context at that point. An exception thrown from a callback leaves the dispatcher, so the
 * listeners after it do not receive that event.
 */
package y.io.graphml.input;

/** Told when the parser starts and finishes each kind of element. */
public interface ParseEventListener {
  void onDocumentParsing(ParseEvent event) throws GraphMLParseException;

  void onDocumentParsed(ParseEvent event) throws GraphMLParseException;

  void onGraphMLParsing(ParseEvent event) throws GraphMLParseException;

  void onGraphMLParsed(ParseEvent event) throws GraphMLParseException;

  void onKeyParsing(ParseEvent event) throws GraphMLParseException;

  void onKeyParsed(ParseEvent event) throws GraphMLParseException;

  void onGraphParsing(ParseEvent event) throws GraphMLParseException;

  void onGraphParsed(ParseEvent event) throws GraphMLParseException;

  void onNodeParsing(ParseEvent event) throws GraphMLParseException;

  void onNodeParsed(ParseEvent event) throws GraphMLParseException;

  void onEdgeParsing(ParseEvent event) throws GraphMLParseException;

  void onEdgeParsed(ParseEvent event) throws GraphMLParseException;

  void onPortParsing(ParseEvent event) throws GraphMLParseException;

  void onPortParsed(ParseEvent event) throws GraphMLParseException;

  void onDataParsing(ParseEvent event) throws GraphMLParseException;

  void onDataParsed(ParseEvent event) throws GraphMLParseException;
}
