package y.io.graphml.output;

/** Thrown when a graph cannot be written as GraphML. */
public class GraphMLWriteException extends Exception {
  public static int z;

  public GraphMLWriteException(String message) {
    super(message);
  }

  public GraphMLWriteException(String message, Throwable cause) {
    super(message, cause);
  }
}
