package y.util;

/**
 * Stores the state of an object in the global properties and restores it from them.
 */
public interface ObjectStore {

  void store(Object o, GlobalProperties properties, ObjectStringConversion conversion);

  void restore(Object o, GlobalProperties properties, ObjectStringConversion conversion);
}
