package y.layout.organic.group;

/**
 * The force accumulator of the group engine, {@link ForceAccumulator} under its short name.
 */
public class ab extends ForceAccumulator {
}
