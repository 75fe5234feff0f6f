package y.base;

/**
 * Gives values for data holders, e.g. nodes or edges.
 */
public interface DataProvider {

  Object get(Object dataHolder);

  int getInt(Object dataHolder);

  double getDouble(Object dataHolder);

  boolean getBool(Object dataHolder);
}
