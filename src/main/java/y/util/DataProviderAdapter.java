package y.util;

import y.base.DataProvider;

/**
 * A data provider whose getters a subclass overrides as it needs; the others are not
 * supported.
 */
public class DataProviderAdapter implements DataProvider {

  public DataProviderAdapter() {
  }

  public Object get(Object dataHolder) {
    throw new UnsupportedOperationException();
  }

  public int getInt(Object dataHolder) {
    throw new UnsupportedOperationException();
  }

  public double getDouble(Object dataHolder) {
    throw new UnsupportedOperationException();
  }

  public boolean getBool(Object dataHolder) {
    throw new UnsupportedOperationException();
  }
}
