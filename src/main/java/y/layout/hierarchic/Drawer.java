package y.layout.hierarchic;

import y.base.DataProvider;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Assigns the coordinates of the nodes of a layered and ordered graph.
 */
public interface Drawer {
  /** Key of a node data provider that holds the space to keep left of a node. */
  Object NODE_BORDER_LEFT = "y.layout.hierarchic.Drawer.NODE_BORDER_LEFT";
  /** Key of a node data provider that holds the space to keep right of a node. */
  Object NODE_BORDER_RIGHT = "y.layout.hierarchic.Drawer.NODE_BORDER_RIGHT";
  /** Key of a node data provider that holds the space to keep above a node. */
  Object NODE_BORDER_TOP = "y.layout.hierarchic.Drawer.NODE_BORDER_TOP";
  /** Key of a node data provider that holds the space to keep below a node. */
  Object NODE_BORDER_BOTTOM = "y.layout.hierarchic.Drawer.NODE_BORDER_BOTTOM";
  /** Key of a node data provider that holds the distance of a node to its right neighbour. */
  Object NODE_DISTANCE = "y.layout.hierarchic.Drawer.NODE_DISTANCE";

  void setMinimalNodeDistance(double d);

  void setMinimalLayerDistance(double d);

  void setMinimalEdgeDistance(double d);

  void setMinimalMultiEdgeDistance(double d);

  /** Sets the map from dummy nodes to their original edges (null for real nodes). */
  void setDummyMap(NodeMap dummyMap);

  /** Places the nodes of the given layers, top to bottom and left to right. */
  void assignCoordinates(LayoutGraph graph, NodeList[] layers, DataProvider selected);
}
