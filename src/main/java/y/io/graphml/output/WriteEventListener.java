/*
 * The callbacks come in Writing/Written pairs. b calls each one on every registered listener in
 * registration order, and an exception from one listener stops the others for that event and
 * propagates to the caller.
 */
package y.io.graphml.output;

/** Told when the writer starts and finishes each kind of element. */
public interface WriteEventListener {
  void onDocumentWriting(WriteEvent event) throws GraphMLWriteException;

  void onDocumentWritten(WriteEvent event) throws GraphMLWriteException;

  /**
   * GraphMLWriter writes the top-level namespace and schema location attributes before this call,
   * so the open element already carries them.
   */
  void onGraphMLWriting(WriteEvent event) throws GraphMLWriteException;

  void onGraphMLWritten(WriteEvent event) throws GraphMLWriteException;

  void onKeyWriting(WriteEvent event) throws GraphMLWriteException;

  void onKeyWritten(WriteEvent event) throws GraphMLWriteException;

  void onGraphWriting(WriteEvent event) throws GraphMLWriteException;

  void onGraphWritten(WriteEvent event) throws GraphMLWriteException;

  void onNodeWriting(WriteEvent event) throws GraphMLWriteException;

  void onNodeWritten(WriteEvent event) throws GraphMLWriteException;

  void onEdgeWriting(WriteEvent event) throws GraphMLWriteException;

  void onEdgeWritten(WriteEvent event) throws GraphMLWriteException;

  void onPortWriting(WriteEvent event) throws GraphMLWriteException;

  void onPortWritten(WriteEvent event) throws GraphMLWriteException;

  void onDataWriting(WriteEvent event) throws GraphMLWriteException;

  void onDataWritten(WriteEvent event) throws GraphMLWriteException;
}
