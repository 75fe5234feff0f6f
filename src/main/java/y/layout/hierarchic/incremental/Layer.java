package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.base.YList;

/**
 * One layer of a layering: its nodes from left to right.
 */
public interface Layer {
  /** Appends the node and updates the layer and position of its node data. */
  void add(Node node);

  void remove(Node node);

  /** Removes this layer from its layers. */
  void remove();

  int getIndex();

  /** 0 for a normal layer, 1 for a layer of edge labels, 2 and 3 for source and target edge group layers. */
  byte getType();

  NodeList getList();

  void setNodeOrder(YList nodes);

  YList getSameLayerEdges();

  void addSameLayerEdge(Edge edge);

  /** The partition grid row of this layer, <code>null</code> if there is no grid. */
  RowDescriptor getRow();

  void setRow(RowDescriptor row);
}
