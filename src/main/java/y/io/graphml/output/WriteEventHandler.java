package y.io.graphml.output;

/** Keeps the listeners that are told about the steps of a write. */
public interface WriteEventHandler {
  void addWriteEventListener(WriteEventListener listener);

  void removeWriteEventListener(WriteEventListener listener);
}
