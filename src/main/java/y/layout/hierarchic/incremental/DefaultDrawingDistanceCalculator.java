package y.layout.hierarchic.incremental;

import y.base.DataProvider;
import y.base.Node;
import y.geom.YInsets;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupingKeys;

/**
 * Keeps nodes apart by the node distance and edges (dummy nodes) by the edge distance.
 * The border nodes of a group keep the insets of the group
 * ({@link GroupingKeys#GROUP_NODE_INSETS_DPKEY}, 15 on each side by default) to its members.
 */
public class DefaultDrawingDistanceCalculator implements DrawingDistanceCalculator {
  static final YInsets DEFAULT_GROUP_INSETS = new YInsets(15, 15, 15, 15);

  private double nodeToNodeDistance = 30;
  private double edgeToEdgeDistance = 10;

  public double getNodeToNodeDistance() {
    return nodeToNodeDistance;
  }

  public void setNodeToNodeDistance(double nodeToNodeDistance) {
    this.nodeToNodeDistance = nodeToNodeDistance;
  }

  public double getEdgeToEdgeDistance() {
    return edgeToEdgeDistance;
  }

  public void setEdgeToEdgeDistance(double edgeToEdgeDistance) {
    this.edgeToEdgeDistance = edgeToEdgeDistance;
  }

  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node from, Node to) {
    if (from == null || to == null) {
      return 0;
    }
    byte fromType = ldp.getNodeData(from).getType();
    byte toType = ldp.getNodeData(to).getType();
    if (fromType == 12) {
      return getGroupInsets(graph, ldp.getNodeData(from).getAssociatedNode()).left;
    }
    if (toType == 13) {
      return getGroupInsets(graph, ldp.getNodeData(to).getAssociatedNode()).right;
    }
    return isNode(fromType) && isNode(toType) ? nodeToNodeDistance : edgeToEdgeDistance;
  }

  /** Whether the type is that of a real node or a group border. */
  private static boolean isNode(byte type) {
    return type == 0 || type == 12 || type == 13;
  }

  /** The insets of a group node. */
  static YInsets getGroupInsets(LayoutGraph graph, Node group) {
    DataProvider dp = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    YInsets insets = dp == null ? null : YInsets.asYInsets(dp.get(group));
    return insets != null ? insets : DEFAULT_GROUP_INSETS;
  }
}
