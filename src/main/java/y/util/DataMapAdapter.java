package y.util;

import y.base.DataMap;

/**
 * A data map whose methods a subclass overrides as it needs; the others are not supported.
 */
abstract class DataMapAdapter extends DataProviderAdapter implements DataMap {

  public void set(Object dataHolder, Object value) {
    throw new UnsupportedOperationException();
  }

  public void setInt(Object dataHolder, int value) {
    throw new UnsupportedOperationException();
  }

  public void setDouble(Object dataHolder, double value) {
    throw new UnsupportedOperationException();
  }

  public void setBool(Object dataHolder, boolean value) {
    throw new UnsupportedOperationException();
  }
}
