package y.io.graphml.output;

/** Supplies the output handlers of a write. */
public interface OutputHandlerProvider {
  void onQueryOutputHandler(QueryOutputHandlersEvent event) throws GraphMLWriteException;
}
