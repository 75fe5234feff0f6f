package y.layout.hierarchic.incremental;

/**
 * This is the base interface for sequence constraint factories.
 */
public interface SequenceConstraintFactory 
{

    /**
     * The data provider key that identifies a memento that contains sequence constraints.
     */
    static Object SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY = "y.layout.hierarchic.incremental.SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY";


    /**
     * Gets the memento that is currently held by this factory.
     */
    Object getMemento();

    /**
     * Disposes the held memento of this instance.
     */
    void dispose();


    /**
     * Adds a constraint that instructs the algorithm to place the specified node before another node referred to as the reference node.
     * @param placedNode The node to place before the reference node.
     * @param referenceNode The node before which the placed node is put.
     */
    void addPlaceNodeBeforeConstraint(Object placedNode, Object referenceNode);

    /**
     * Adds a constraint that instructs the algorithm to place the specified node after another node referred to as the reference node.
     * @param placedNode The node to place after the reference node.
     * @param referenceNode The node after which the placed node is put.
     */
    void addPlaceNodeAfterConstraint(Object placedNode, Object referenceNode);

    /**
     * Adds a constraint that instructs the algorithm to place the specified node as first node on its layer, thus becoming the head of the layer.
     * @param placedNode The node to place.
     */
    void addPlaceNodeAtHeadConstraint(Object placedNode);

    /**
     * Adds a constraint that instructs the algorithm to place the specified node as last node on its layer, thus becoming the tail of the layer.
     * @param placedNode The node to place.
     */
    void addPlaceNodeAtTailConstraint(Object placedNode);
    
}
