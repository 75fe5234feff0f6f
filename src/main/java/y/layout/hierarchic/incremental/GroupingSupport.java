package y.layout.hierarchic.incremental;

import y.base.DataProvider;
import y.base.Node;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupingKeys;

/**
 * Tells which nodes of a graph are group nodes (by {@link GroupingKeys#GROUP_DPKEY}).
 */
public class GroupingSupport {
  private DataProvider groups;

  public GroupingSupport(LayoutGraph graph) {
    groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
  }

  public boolean isActive() {
    return groups != null;
  }

  public boolean isGroupNode(Node node) {
    return groups != null && groups.getBool(node);
  }
}
