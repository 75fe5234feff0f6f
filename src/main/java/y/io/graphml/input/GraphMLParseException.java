package y.io.graphml.input;

/** Thrown when a GraphML document cannot be read. */
public class GraphMLParseException extends Exception {
  public GraphMLParseException(String message) {
    super(message);
  }

  public GraphMLParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
