package y.layout.hierarchic.incremental;

/**
 * The ordered layers of a layering.
 */
public interface Layers {
  int size();

  Layer getLayer(int index);

  /** Inserts a new empty layer of the given type before the given index and returns it. */
  Layer insert(byte type, int beforeIndex);

  void remove(int index);

  /** Returns a new empty instance that shares the layout data of this one. */
  Layers createInstance();
}
