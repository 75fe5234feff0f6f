package y.util;

import y.base.EdgeMap;

/**
 * An edge map whose methods a subclass overrides as it needs; the others are not supported.
 */
public class EdgeMapAdapter extends DataMapAdapter implements EdgeMap {

  public EdgeMapAdapter() {
  }
}
