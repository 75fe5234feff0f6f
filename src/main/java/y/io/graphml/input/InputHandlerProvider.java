package y.io.graphml.input;

/** Supplies the input handlers for the keys of a document. */
public interface InputHandlerProvider {
  void onQueryInputHandler(QueryInputHandlersEvent event) throws GraphMLParseException;
}
