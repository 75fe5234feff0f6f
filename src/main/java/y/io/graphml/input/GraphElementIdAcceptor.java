package y.io.graphml.input;

/** Receives the id that a document gives a graph, node, edge or port (the port's name). */
public interface GraphElementIdAcceptor {
  void storeId(Object item, String id, GraphMLParseContext context);
}
