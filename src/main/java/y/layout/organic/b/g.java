package y.layout.organic.b;

/**
 * The result of a force shape of the group engine: a force vector.
 * Implemented by {@link y.layout.organic.group.Vec2}.
 */
public interface g {
}
