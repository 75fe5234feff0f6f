package y.layout.hierarchic.incremental;

import y.base.DataMap;
import y.base.Graph;
import y.base.YList;
import y.util.DataProviders;
import y.util.Maps;

/**
 * A factory for sequence constraints that stores the created constraints in a memento data
 * map, by the id of the placed node.
 */
class MementoSequenceConstraintFactory implements SequenceConstraintFactory {
  static final byte BEFORE = 0;
  static final byte AFTER = 1;
  static final byte HEAD = 2;
  static final byte TAIL = 3;

  private Graph graph;
  private DataMap mementoMap;

  /**
   * Creates a new factory. If a graph is given, the memento data map is registered on it and
   * removed again by {@link #dispose()}.
   */
  MementoSequenceConstraintFactory(Graph graph) {
    this.graph = graph;
    this.mementoMap = Maps.createHashedDataMap();
    if (graph != null) {
      graph.addDataProvider(SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY, DataProviders.createConstantDataProvider(mementoMap));
    }
  }

  public Object getMemento() {
    return mementoMap;
  }

  public void dispose() {
    if (graph != null) {
      graph.removeDataProvider(SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY);
      graph = null;
    }
    mementoMap = null;
  }

  public void addPlaceNodeBeforeConstraint(Object placedNode, Object referenceNode) {
    register(placedNode, new Constraint(BEFORE, referenceNode));
  }

  public void addPlaceNodeAfterConstraint(Object placedNode, Object referenceNode) {
    register(placedNode, new Constraint(AFTER, referenceNode));
  }

  public void addPlaceNodeAtHeadConstraint(Object placedNode) {
    register(placedNode, new Constraint(HEAD, null));
  }

  public void addPlaceNodeAtTailConstraint(Object placedNode) {
    register(placedNode, new Constraint(TAIL, null));
  }

  private void register(Object nodeId, Constraint constraint) {
    YList constraints = (YList) mementoMap.get(nodeId);
    if (constraints == null) {
      constraints = new YList();
      mementoMap.set(nodeId, constraints);
    }
    constraints.add(constraint);
  }

  /** A constraint on the place of a node in its layer. */
  static final class Constraint {
    final byte type;
    /** The id of the reference node, <code>null</code> for head and tail. */
    final Object reference;

    Constraint(byte type, Object reference) {
      this.type = type;
      this.reference = reference;
    }
  }
}
