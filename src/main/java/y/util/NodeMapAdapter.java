package y.util;

import y.base.NodeMap;

/**
 * A node map whose methods a subclass overrides as it needs; the others are not supported.
 */
public class NodeMapAdapter extends DataMapAdapter implements NodeMap {

  public NodeMapAdapter() {
  }
}
