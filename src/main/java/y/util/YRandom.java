package y.util;

import java.util.Random;

/**
 * A random number generator with a few extras.
 */
public class YRandom extends Random {

  public YRandom() {
  }

  public YRandom(long seed) {
    super(seed);
  }

  /** a random double between min (inclusive) and max (exclusive). */
  public double nextDouble(double min, double max) {
    return min + nextDouble() * (max - min);
  }

  /** count distinct random ints between min (inclusive) and max (exclusive). */
  public int[] getUniqueArray(int count, int min, int max) {
    int[] values = new int[max - min];
    for (int i = 0; i < values.length; i++) {
      values[i] = min + i;
    }
    int[] result = new int[count];
    for (int i = 0; i < count; i++) {
      int j = i + nextInt(values.length - i);
      result[i] = values[j];
      values[j] = values[i];
    }
    return result;
  }

  /** Shuffles the array. */
  public void permutate(Object[] a) {
    for (int i = a.length - 1; i > 0; i--) {
      int j = nextInt(i + 1);
      Object o = a[i];
      a[i] = a[j];
      a[j] = o;
    }
  }
}
