package y.layout.organic.group;

/**
 * The stop criterion of the group engine. The run ends when the mean move of the nodes falls
 * below the stop threshold {@link #f(double)} times the preferred edge length, or when the
 * limit {@link #c(long)}, in milliseconds, is spent. Below the final threshold
 * {@link #g(double)} the run enters its final phase.
 */
public class i {
  private long limit = Long.MAX_VALUE;
  double finalThreshold = 0.2;
  double stopThreshold = 0.01;
  private long startTime;

  public void c(long limit) {
    this.limit = limit;
  }

  public void g(double finalThreshold) {
    this.finalThreshold = finalThreshold;
  }

  public void f(double stopThreshold) {
    this.stopThreshold = stopThreshold;
  }

  protected long getLimit() {
    return limit;
  }

  void start() {
    startTime = System.currentTimeMillis();
  }

  /** Returns the part of the limit spent so far; 1 or more when it is spent. */
  protected double spent(gc context) {
    final long time = System.currentTimeMillis() - startTime;
    return time >= limit ? 1 : (double) time / limit;
  }
}
