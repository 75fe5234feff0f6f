package y.io.graphml.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.io.graphml.KeyScope;

/** Asks the output handler providers for the handlers of a write, per key scope. */
public class QueryOutputHandlersEvent {
  private final GraphMLWriteContext context;
  private final Map handlers = new HashMap();

  public QueryOutputHandlersEvent(GraphMLWriteContext context) {
    this.context = context;
    for (Iterator it = KeyScope.getValues().iterator(); it.hasNext();) {
      handlers.put(it.next(), new ArrayList());
    }
  }

  public GraphMLWriteContext getContext() {
    return context;
  }

  public void addOutputHandler(OutputHandler handler, KeyScope scope) {
    ((List) handlers.get(scope)).add(handler);
  }

  /** The handlers by KeyScope, with a list for every scope. */
  Map getOutputHandlers() {
    return handlers;
  }
}
