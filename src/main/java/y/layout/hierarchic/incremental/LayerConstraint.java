package y.layout.hierarchic.incremental;

/**
 * A constraint on the layer of a node, created by a {@link LayerConstraintFactory}.
 */
public interface LayerConstraint {
}
