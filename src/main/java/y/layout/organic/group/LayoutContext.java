package y.layout.organic.group;

/**
 * The context of one run of the group engine: the data, the iterations and the progress (short
 * name {@link gc}).
 */
class LayoutContext {
  LayoutData data;
  long iterations;
  double progress;
  /** Set once the moves fall below the final threshold of the stop criterion. */
  boolean finalPhase;

  /** Returns the progress of the run, from 0 at the start to 1 at its end. */
  public double j() {
    return progress;
  }

  /** Returns the number of iterations run so far. */
  public long i() {
    return iterations;
  }
}
