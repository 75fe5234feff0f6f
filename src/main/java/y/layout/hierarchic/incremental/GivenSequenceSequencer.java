/*
 * Orders the nodes of every layer on its own by sorting a list built from the layer's nodes with
 * the set comparator, then making that sorted list the layer's node order.
 */
package y.layout.hierarchic.incremental;

import java.util.Comparator;

import y.base.YList;
import y.layout.LayoutGraph;

/**
 * Orders the nodes of each layer by a given comparator.
 */
public class GivenSequenceSequencer implements Sequencer {
  /**
   * Only ever compares nodes of one layer with each other.
   */
  private Comparator sequenceComparator;

  public void setSequenceComparator(Comparator sequenceComparator) {
    this.sequenceComparator = sequenceComparator;
  }

  public Comparator getSequenceComparator() {
    return sequenceComparator;
  }

  public void sequenceNodeLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory itemFactory) {
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      YList order = new YList(layer.getList());
      order.sort(sequenceComparator);
      layer.setNodeOrder(order);
    }
  }
}
