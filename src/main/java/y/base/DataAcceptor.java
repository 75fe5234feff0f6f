package y.base;

/**
 * Takes values for data holders, e.g. nodes or edges.
 */
public interface DataAcceptor {

  void set(Object dataHolder, Object value);

  void setInt(Object dataHolder, int value);

  void setDouble(Object dataHolder, double value);

  void setBool(Object dataHolder, boolean value);
}
