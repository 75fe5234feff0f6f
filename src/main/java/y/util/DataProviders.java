package y.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Graph;
import y.base.Node;

/**
 * Factories of data providers.
 */
public class DataProviders {

  private DataProviders() {
  }

  /**
   * a provider that gives value for every data holder; the typed getters unwrap it from
   * a Number or Boolean.
   */
  public static DataProvider createConstantDataProvider(final Object value) {
    return new DataProvider() {
      public Object get(Object dataHolder) {
        return value;
      }

      public int getInt(Object dataHolder) {
        return ((Number) value).intValue();
      }

      public double getDouble(Object dataHolder) {
        return ((Number) value).doubleValue();
      }

      public boolean getBool(Object dataHolder) {
        return ((Boolean) value).booleanValue();
      }
    };
  }

  /** a provider whose boolean values are the negated ones of dp. */
  public static DataProvider createNegatedDataProvider(final DataProvider dp) {
    return new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        return Boolean.valueOf(getBool(dataHolder));
      }

      public boolean getBool(Object dataHolder) {
        return !dp.getBool(dataHolder);
      }
    };
  }

  /** a provider that gives data[node.index()] for a node. */
  public static DataProvider createNodeDataProvider(final Object[] data) {
    return new DataProviderAdapter() {
      public Object get(Object node) {
        return data[((Node) node).index()];
      }
    };
  }

  /** a provider that gives an edge the value of its source in dp. */
  public static DataProvider createSourceDataProvider(DataProvider dp) {
    return new EndDataProvider(dp, true);
  }

  /** a provider that gives an edge the value of its target in dp. */
  public static DataProvider createTargetDataProvider(DataProvider dp) {
    return new EndDataProvider(dp, false);
  }

  static final class EndDataProvider implements DataProvider {
    private final DataProvider dp;
    private final boolean source;

    EndDataProvider(DataProvider dp, boolean source) {
      this.dp = dp;
      this.source = source;
    }

    private Node end(Object edge) {
      return source ? ((Edge) edge).source() : ((Edge) edge).target();
    }

    public Object get(Object edge) {
      return dp.get(end(edge));
    }

    public int getInt(Object edge) {
      return dp.getInt(end(edge));
    }

    public double getDouble(Object edge) {
      return dp.getDouble(end(edge));
    }

    public boolean getBool(Object edge) {
      return dp.getBool(end(edge));
    }
  }

  /**
   * Registers data providers on a graph for a while: restoreOriginalDataProviders puts
   * back those that were registered before, or removes the key where there was none.
   */
  public static class DataProviderOverlayManager {
    private final Graph graph;
    private final Map originals = new HashMap();

    public DataProviderOverlayManager(Graph graph) {
      this.graph = graph;
    }

    public void addDataProvider(Object key, DataProvider dp) {
      if (!originals.containsKey(key)) {
        originals.put(key, graph.getDataProvider(key));
      }
      graph.addDataProvider(key, dp);
    }

    public void restoreOriginalDataProviders() {
      for (Iterator it = originals.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        restore(graph, entry.getKey(), (DataProvider) entry.getValue());
      }
      originals.clear();
    }
  }

  /** Registers original under key again, or removes the key if original is null. */
  static void restore(Graph graph, Object key, DataProvider original) {
    if (original != null) {
      graph.addDataProvider(key, original);
    } else {
      graph.removeDataProvider(key);
    }
  }
}
