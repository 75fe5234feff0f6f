package y.util;

/**
 * Measures the time that passed since it was started or reset.
 */
public class Timer {

  private long startTime;

  public Timer() {
    reset();
  }

  public void start() {
    reset();
  }

  public void reset() {
    startTime = System.currentTimeMillis();
  }

  /** the milliseconds since the last start or reset. */
  public long getElapsedTime() {
    return System.currentTimeMillis() - startTime;
  }

  public String toString() {
    return getElapsedTime() + " ms";
  }
}
