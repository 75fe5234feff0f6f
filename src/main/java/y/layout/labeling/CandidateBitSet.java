/*
 * Reimplements BitSet's scanning and range methods as loops of single-bit get, set and clear
 * calls, bounded by size(), the allocated capacity.
 */
package y.layout.labeling;

import java.util.BitSet;

class CandidateBitSet extends BitSet {

  public CandidateBitSet() {
  }

  public CandidateBitSet(int bits) {
    super(bits);
  }

  /**
   * Returns -1 when no set bit lies in [from, size()).
   */
  public int nextSetBit(int from) {
    for (int i = from; i < size(); i++) {
      if (get(i)) {
        return i;
      }
    }
    return -1;
  }

  public int cardinality() {
    int cardinality = 0;
    for (int i = 0; i < size(); i++) {
      if (get(i)) {
        cardinality++;
      }
    }
    return cardinality;
  }

  public void clear(int from, int to) {
    for (int i = from; i < to; i++) {
      clear(i);
    }
  }

  public void set(int from, int to) {
    for (int i = from; i < to; i++) {
      set(i);
    }
  }
}
