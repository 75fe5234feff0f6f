package y.util;

import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;

/**
 * Factories of comparators on data provider values.
 */
public class Comparators {

  private Comparators() {
  }

  /** orders data holders by their int values in dp. */
  public static Comparator createIntDataComparator(final DataProvider dp) {
    return new Comparator() {
      public int compare(Object a, Object b) {
        return compareInts(dp.getInt(a), dp.getInt(b));
      }
    };
  }

  /** orders data holders by their double values in dp. */
  public static Comparator createDoubleDataComparator(final DataProvider dp) {
    return new Comparator() {
      public int compare(Object a, Object b) {
        return Double.compare(dp.getDouble(a), dp.getDouble(b));
      }
    };
  }

  /** orders edges by the int values of their targets in dp. */
  public static Comparator createIntDataTargetComparator(final DataProvider dp) {
    return new Comparator() {
      public int compare(Object a, Object b) {
        return compareInts(dp.getInt(((Edge) a).target()), dp.getInt(((Edge) b).target()));
      }
    };
  }

  static int compareInts(int a, int b) {
    return a < b ? -1 : (a == b ? 0 : 1);
  }
}
