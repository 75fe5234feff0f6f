package y.layout.organic.group;

/**
 * A stage of the group engine: it runs with the context and the data of a run, before the
 * iterations or in each of them (see {@link zb}).
 */
public interface tb {

  void b(gc context, rb data);
}
