package y.algo;

/**
 * Thrown when an algorithm stops early because its thread was asked to stop.
 */
public class AlgorithmAbortedException extends RuntimeException
{
  public AlgorithmAbortedException()
  {
    super("Algorithm aborted");
  }

  /**
   * Throws an AlgorithmAbortedException if the current thread has been interrupted.
   * The interrupted state is cleared.
   */
  public static void check()
  {
    if (Thread.interrupted()) {
      throw new AlgorithmAbortedException();
    }
  }
}
