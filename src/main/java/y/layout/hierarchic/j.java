package y.layout.hierarchic;

import java.util.Collection;
import java.util.Collections;

import y.base.DataProvider;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.layout.LayoutGraph;

/**
 * Port group router of the {@link EdgeRouter}. Edges of one port group are not bundled:
 * no group layers are added, so every edge is routed on its own.
 */
class j {
  j(LayoutGraph graph, NodeMap layers, YList rows, NodeMap groupEdges,
    EdgeMap sourceGroups, EdgeMap targetGroups, EdgeMap sourceConstraints, EdgeMap targetConstraints) {
  }

  void b(NodeMap nodeData, DataProvider nodeDataProvider, EdgeMap edgeData, DataProvider edgeDataProvider) {
  }

  /** Would add the group layers to the rows. */
  void b(YList rows) {
  }

  /** Would insert the group nodes into the rows. */
  void c(YList rows) {
  }

  /** Whether groups were built. */
  boolean b() {
    return false;
  }

  /** The group id of a group node. */
  Object b(Node node) {
    return null;
  }

  /** The ids of the layers below which a source group layer lies. */
  Collection c() {
    return Collections.EMPTY_SET;
  }

  /** The ids of the layers above which a target group layer lies. */
  Collection d() {
    return Collections.EMPTY_SET;
  }

  void e() {
  }

  void f() {
  }
}
