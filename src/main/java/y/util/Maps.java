package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.DataAcceptor;
import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;

/**
 * Factories of node, edge and data maps that live outside a graph.
 */
public class Maps {

  private Maps() {
  }

  /** a node map on an array indexed by the node index. */
  public static NodeMap createIndexNodeMap(int[] data) {
    return new IndexMap(data, null, null, null);
  }

  public static NodeMap createIndexNodeMap(double[] data) {
    return new IndexMap(null, data, null, null);
  }

  public static NodeMap createIndexNodeMap(boolean[] data) {
    return new IndexMap(null, null, data, null);
  }

  public static NodeMap createIndexNodeMap(Object[] data) {
    return new IndexMap(null, null, null, data);
  }

  /** an edge map on an array indexed by the edge index. */
  public static EdgeMap createIndexEdgeMap(int[] data) {
    return new IndexMap(data, null, null, null);
  }

  public static EdgeMap createIndexEdgeMap(double[] data) {
    return new IndexMap(null, data, null, null);
  }

  public static EdgeMap createIndexEdgeMap(boolean[] data) {
    return new IndexMap(null, null, data, null);
  }

  public static EdgeMap createIndexEdgeMap(Object[] data) {
    return new IndexMap(null, null, null, data);
  }

  /** a node map on a hash map. */
  public static NodeMap createHashedNodeMap() {
    return new HashedMap(new HashMap());
  }

  /** an edge map on a hash map. */
  public static EdgeMap createHashedEdgeMap() {
    return new HashedMap(new HashMap());
  }

  /** a data map for any keys on a hash map. */
  public static DataMap createHashedDataMap() {
    return new HashedMap(new HashMap());
  }

  /** a data map on the given map. */
  public static DataMap createDataMap(Map map) {
    return new HashedMap(map);
  }

  /** an edge map on the given map. */
  public static EdgeMap createEdgeMap(Map map) {
    return new HashedMap(map);
  }

  /**
   * A map on an array of ints, doubles, booleans or objects, indexed by the index of a node
   * or an edge. The typed accessors use the array of their type.
   */
  static final class IndexMap implements NodeMap, EdgeMap {
    private final int[] ints;
    private final double[] doubles;
    private final boolean[] bools;
    private final Object[] objects;

    IndexMap(int[] ints, double[] doubles, boolean[] bools, Object[] objects) {
      this.ints = ints;
      this.doubles = doubles;
      this.bools = bools;
      this.objects = objects;
    }

    private static int index(Object key) {
      return key instanceof Node ? ((Node) key).index() : ((Edge) key).index();
    }

    public Object get(Object key) {
      int i = index(key);
      if (ints != null) return new Integer(ints[i]);
      if (doubles != null) return new Double(doubles[i]);
      if (bools != null) return Boolean.valueOf(bools[i]);
      return objects[i];
    }

    public void set(Object key, Object value) {
      int i = index(key);
      if (ints != null) ints[i] = ((Number) value).intValue();
      else if (doubles != null) doubles[i] = ((Number) value).doubleValue();
      else if (bools != null) bools[i] = ((Boolean) value).booleanValue();
      else objects[i] = value;
    }

    public int getInt(Object key) {
      return ints[index(key)];
    }

    public void setInt(Object key, int value) {
      ints[index(key)] = value;
    }

    public double getDouble(Object key) {
      return doubles[index(key)];
    }

    public void setDouble(Object key, double value) {
      doubles[index(key)] = value;
    }

    public boolean getBool(Object key) {
      return bools[index(key)];
    }

    public void setBool(Object key, boolean value) {
      bools[index(key)] = value;
    }
  }

  /**
   * A map on a java.util.Map. Missing values read as null, 0 and false.
   */
  static final class HashedMap implements NodeMap, EdgeMap {
    private final Map map;

    HashedMap(Map map) {
      this.map = map;
    }

    public Object get(Object key) {
      return map.get(key);
    }

    public void set(Object key, Object value) {
      map.put(key, value);
    }

    public int getInt(Object key) {
      Object o = map.get(key);
      return o == null ? 0 : ((Number) o).intValue();
    }

    public void setInt(Object key, int value) {
      map.put(key, new Integer(value));
    }

    public double getDouble(Object key) {
      Object o = map.get(key);
      return o == null ? 0 : ((Number) o).doubleValue();
    }

    public void setDouble(Object key, double value) {
      map.put(key, new Double(value));
    }

    public boolean getBool(Object key) {
      Object o = map.get(key);
      return o != null && ((Boolean) o).booleanValue();
    }

    public void setBool(Object key, boolean value) {
      map.put(key, Boolean.valueOf(value));
    }
  }

  /**
   * An int map that keeps one mutable holder per key in the given provider and acceptor,
   * so that setting a value creates no object after the first time.
   */
  public static final class HighPerformanceIntMap {
    private final DataProvider provider;
    private final DataAcceptor acceptor;
    private final int defaultValue;

    public HighPerformanceIntMap(DataProvider provider, DataAcceptor acceptor, int defaultValue) {
      this.provider = provider;
      this.acceptor = acceptor;
      this.defaultValue = defaultValue;
    }

    public int getInt(Object key) {
      int[] holder = (int[]) provider.get(key);
      return holder == null ? defaultValue : holder[0];
    }

    public void setInt(Object key, int value) {
      int[] holder = (int[]) provider.get(key);
      if (holder == null) {
        acceptor.set(key, new int[] {value});
      } else {
        holder[0] = value;
      }
    }
  }
}
