package y.io.graphml.input;

/** The edgedefault of a graph element. */
public enum Directedness {
  DIRECTED, UNDIRECTED
}
