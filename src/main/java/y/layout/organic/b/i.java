package y.layout.organic.b;

/**
 * A stop criterion of the group engine whose limit {@link #c(long)} counts
 * iterations instead of milliseconds.
 */
public class i extends y.layout.organic.group.i {

  protected double spent(y.layout.organic.group.gc ctx) {
    return ctx.i() >= getLimit() ? 1 : (double) ctx.i() / getLimit();
  }
}
