package y.layout.hierarchic.incremental;

/**
 * Collects constraints on the layers of nodes for a hierarchic layout. The nodes are given
 * by their ids ({@link y.layout.Layouter#NODE_ID_DPKEY}, or the nodes themselves if the
 * graph has no ids). The constraints are kept in a memento that the layout reads under
 * {@link #LAYER_CONSTRAINTS_MEMENTO_DPKEY}.
 */
public interface LayerConstraintFactory {
  /** Key of the data provider that holds the memento of the constraints (for any key). */
  Object LAYER_CONSTRAINTS_MEMENTO_DPKEY = "y.layout.hierarchic.incremental.LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY";

  Object getMemento();

  /** Drops the memento and unregisters it from the graph. */
  void dispose();

  /** Places the second node at least one layer below the first (the reference) node. */
  LayerConstraint addPlaceNodeBelowConstraint(Object referenceId, Object belowId);

  /** Places the second node at least layerGap layers below the reference node. */
  LayerConstraint addPlaceNodeBelowConstraint(Object referenceId, Object belowId, int layerGap);

  /** Like the other forms; constraints of higher priority win over conflicting ones. */
  LayerConstraint addPlaceNodeBelowConstraint(Object referenceId, Object belowId, int layerGap, int priority);

  LayerConstraint addPlaceNodeAboveConstraint(Object referenceId, Object aboveId);

  LayerConstraint addPlaceNodeAboveConstraint(Object referenceId, Object aboveId, int layerGap);

  LayerConstraint addPlaceNodeAboveConstraint(Object referenceId, Object aboveId, int layerGap, int priority);

  LayerConstraint addPlaceNodeInSameLayerConstraint(Object referenceId, Object sameLayerId);

  /** Places the node in the topmost layer. */
  LayerConstraint addPlaceNodeAtTopConstraint(Object nodeId);

  /** Places the node in the lowest layer. */
  LayerConstraint addPlaceNodeAtBottomConstraint(Object nodeId);

  /** Drops all constraints that place the given node. */
  void removeConstraints(Object nodeId);
}
