package y.base;

/**
 * Receives the events of a graph.
 */
public interface GraphListener {

  void onGraphEvent(GraphEvent e);
}
