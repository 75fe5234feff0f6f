package y.util;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Graph;

/**
 * Takes the place of the data provider registered on a graph under a key: it gives the
 * values set in its own map and, where that has none, those of the original provider.
 * unwrap registers the original again.
 */
public class WrappedObjectDataProvider extends DataProviderAdapter {

  private final DataMap overrides;
  private final Graph graph;
  private final Object key;
  private final DataProvider original;

  public WrappedObjectDataProvider(DataMap overrides, Graph graph, Object key) {
    this.overrides = overrides;
    this.graph = graph;
    this.key = key;
    this.original = graph.getDataProvider(key);
    graph.addDataProvider(key, this);
  }

  public Object get(Object dataHolder) {
    Object value = overrides.get(dataHolder);
    if (value == null && original != null) {
      value = original.get(dataHolder);
    }
    return value;
  }

  public void unwrap() {
    DataProviders.restore(graph, key, original);
  }
}
