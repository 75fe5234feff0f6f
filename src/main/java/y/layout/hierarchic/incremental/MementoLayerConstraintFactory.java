/*
 * Creates layer constraints of type eb and files them in a hashed data map that is returned as the
 * memento. The map is keyed by the id of the node the constraint refers to. Each add method builds
 * an eb from a byte code, the node id to constrain (null for top and bottom) and a gap, sometimes
 * with a priority, and appends it to the YList kept under the reference id. When the factory is
 * built with a graph, the map is also published on that graph until dispose clears it, so dispose
 * must come last.
 */
package y.layout.hierarchic.incremental;

import y.base.DataMap;
import y.base.Graph;
import y.base.YList;
import y.util.DataProviders;
import y.util.Maps;

/**
 * A factory for layer constraints that stores the created constraints in a memento data map.
 */
class MementoLayerConstraintFactory implements LayerConstraintFactory {
  /**
   * Graph carrying the memento provider; it is null when none was given or after dispose.
   */
  private Graph graph;
  /**
   * Maps a reference node id to the YList of eb constraints filed under it.
   */
  private DataMap mementoMap;
  
  /**
   * Creates a new factory.
   * 
   * <p>
   * If a graph is given, the memento data map is registered on it and removed again by
   * {@link #dispose()}.
   * </p>
   * 
   * @param graph the graph the memento is registered on, may be <code>null</code>.
   */
  public MementoLayerConstraintFactory(Graph graph) {
    this.graph = graph;
    this.mementoMap = Maps.createHashedDataMap();
    if (this.graph != null) {
      // The constant provider hands out this same map, so readers of the graph see every
      // constraint through one key.
      this.graph.addDataProvider(LAYER_CONSTRAINTS_MEMENTO_DPKEY, DataProviders.createConstantDataProvider(mementoMap));
    }
  }
  
  @Override
  public Object getMemento() {
    return mementoMap;
  }
  
  @Override
  public void dispose() {
    // Only a factory built with a graph removes the provider; clearing graph makes a second
    // dispose skip the removal.
    if (graph != null) {
      graph.removeDataProvider(LAYER_CONSTRAINTS_MEMENTO_DPKEY);
      graph = null;
    }
    mementoMap = null;
  }

  @Override
  public LayerConstraint addPlaceNodeBelowConstraint(final Object nodeId,
      final Object nodeIdToPlaceBelow) {
    // Without an explicit gap, below constraints use code 1 and gap 1.
    final eb ret =
        new eb((byte) 1, nodeId, 1);
    // Filed under the reference node, not under nodeId, which travels inside the eb.
    registerConstraint(nodeIdToPlaceBelow, ret);
    return ret;
  }
  
  @Override
  public LayerConstraint addPlaceNodeBelowConstraint(final Object nodeId,
      final Object nodeIdToPlaceBelow, final int layerGap) {
    final eb ret =
        new eb((byte) 1, nodeId, layerGap);
    registerConstraint(nodeIdToPlaceBelow, ret);
    return ret;
  }
  
  @Override
  public LayerConstraint addPlaceNodeBelowConstraint(final Object nodeId,
      final Object nodeIdToPlaceBelow, final int layerGap, final int priority) {
    final eb ret = new eb(
        (byte) 1, nodeId, layerGap, priority);
    registerConstraint(nodeIdToPlaceBelow, ret);
    return ret;
  }
  
  @Override
  public LayerConstraint addPlaceNodeAboveConstraint(final Object nodeId,
      final Object nodeIdToPlaceAbove) {
    // Above constraints mirror the below ones with code -1.
    final eb ret =
        new eb((byte) -1, nodeId, 1);
    registerConstraint(nodeIdToPlaceAbove, ret);
    return ret;
  }
  
  @Override
  public LayerConstraint addPlaceNodeAboveConstraint(final Object nodeId,
      final Object nodeIdToPlaceAbove, final int layerGap) {
    final eb ret =
        new eb((byte) -1, nodeId, layerGap);
    registerConstraint(nodeIdToPlaceAbove, ret);
    return ret;
  }
  
  @Override
  public LayerConstraint addPlaceNodeAboveConstraint(final Object nodeId,
      final Object nodeIdToPlaceAbove, final int layerGap, final int priority) {
    final eb ret = new eb(
        (byte) -1, nodeId, layerGap, priority);
    registerConstraint(nodeIdToPlaceAbove, ret);
    return ret;
  }
  
  @Override
  public LayerConstraint addPlaceNodeInSameLayerConstraint(final Object nodeId,
      final Object nodeIdToPlaceInSameLayer) {
    // Same-layer constraints use code 0 and gap 0.
    final eb ret = new eb(
        (byte) 0, nodeId, 0);
    registerConstraint(nodeIdToPlaceInSameLayer, ret);
    return ret;
  }
  
  @Override
  public LayerConstraint addPlaceNodeAtTopConstraint(final Object nodeId) {
    // Top and bottom constraints have no reference node, so they are filed under nodeId itself
    // with a null node argument.
    final eb ret = new eb((byte) 2, null, 0);
    registerConstraint(nodeId, ret);
    return ret;
  }
  
  @Override
  public LayerConstraint addPlaceNodeAtBottomConstraint(final Object nodeId) {
    final eb ret = new eb(
        (byte) -2, null, 0);
    registerConstraint(nodeId, ret);
    return ret;
  }
  
  @Override
  public void removeConstraints(final Object nodeId) {
    // Drops only the list filed under nodeId; constraints filed under other ids that name nodeId
    // inside their eb remain.
    mementoMap.set(nodeId, null);
  }
  
  /**
   * Adds the given constraint for the given <code>nodeId</code> to
   * the {@link #mementoMap data map}.
   */
  private void registerConstraint(final Object nodeId, final eb pnc) {
    // A list is created on first use; a repeated constraint is appended again, not merged.
    YList constraints = (YList) mementoMap.get(nodeId);
    if (constraints == null) {
      constraints = new YList();
      mementoMap.set(nodeId, constraints);
    }
    constraints.add(pnc);
  }
}
