package y.layout.hierarchic.incremental;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupingKeys;
import y.util.GraphHider;

/**
 * The grouping of a hierarchic layout ({@link GroupingKeys}): the tree of group items
 * ({@link GroupHierarchy}), the hiding of the group nodes during the layout and the group
 * consistent order of the layers. A layer is group consistent if the nodes of each group
 * follow each other, between the border nodes of the group (types 12 and 13), and if the
 * groups of a parent have the same order in all layers.
 */
public class GroupingSupport {
  private final LayoutGraph graph;
  private final LayoutDataProvider ldp;
  /** The root of the group tree. */
  final GroupHierarchy hierarchy;
  private GraphHider hider;
  /** The layers and positions of the running sequencer, see {@link #b(YList[], int[], boolean)}. */
  private YList[] sequencedLayers;
  private int[] sequencedPositions;

  /** Builds the group tree; the nodes must have their node data in ldp. */
  public GroupingSupport(LayoutGraph graph, LayoutDataProvider ldp) {
    this.graph = graph;
    this.ldp = ldp;
    hierarchy = new GroupHierarchy(this, graph, ldp);
    for (int k = 0; k < hierarchy.items.size(); k++) {
      ((s) hierarchy.items.get(k)).id = k;
    }
  }

  /** Whether the graph has groups with members. */
  public boolean isActive() {
    return hierarchy.isGroupingEnabled();
  }

  /** Whether the node is a group node with members. */
  public boolean isGroupNode(Node node) {
    return isActive() && node != null && hierarchy.itemMap.get(node) != null;
  }

  /** Hides the group nodes and their edges. */
  public void hideGroupNodes() {
    hider = new GraphHider(graph);
    for (int k = 1; k < hierarchy.items.size(); k++) {
      hider.hide(((s) hierarchy.items.get(k)).f);
    }
  }

  /** Puts the group nodes and their edges back. */
  public void unhideGroupNodes() {
    if (hider != null) {
      hider.unhideAll();
      hider = null;
    }
  }

  /** The item of a group node; the root item for <code>null</code> or if there are no groups. */
  s g(Node groupNode) {
    return groupNode == null || hierarchy.itemMap == null ? hierarchy : (s) hierarchy.itemMap.get(groupNode);
  }

  /** Whether the nodes lie in swim lanes. */
  boolean g() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (ldp.getNodeData(nc.node()).getSwimLaneDescriptor() != null) {
        return true;
      }
    }
    return false;
  }

  /** The leftmost lane of the members of the group, <code>null</code> if they lie in none. */
  SwimLaneDescriptor i(Node group) {
    return lane(g(group), -1);
  }

  /** The rightmost lane of the members of the group, <code>null</code> if they lie in none. */
  SwimLaneDescriptor e(Node group) {
    return lane(g(group), 1);
  }

  /** The lane with the largest index times sign among the members of the item. */
  private SwimLaneDescriptor lane(s item, int sign) {
    SwimLaneDescriptor best = null;
    for (ListCell cell = item.members.firstCell(); cell != null; cell = cell.succ()) {
      SwimLaneDescriptor lane = cell.getInfo() instanceof s ? lane((s) cell.getInfo(), sign)
          : ldp.getNodeData((Node) cell.getInfo()).getSwimLaneDescriptor();
      if (lane != null && (best == null
          || sign * lane.getComputedLaneIndex() > sign * best.getComputedLaneIndex())) {
        best = lane;
      }
    }
    return best;
  }

  /** Whether node lies inside the group (at any depth). */
  public boolean isDescendant(Node node, Node group) {
    for (Node parent = groupNode(node); parent != null; parent = groupNode(parent)) {
      if (parent == group) {
        return true;
      }
    }
    return false;
  }

  private Node groupNode(Node node) {
    NodeData data = ldp.getNodeData(node);
    return data == null ? null : data.getGroupNode();
  }

  /** Puts the layers into a group consistent order that keeps the current order where it can. */
  public void e(Layers layers) {
    if (isActive()) {
      YList[] lists = new YList[layers.size()];
      for (int i = 0; i < lists.length; i++) {
        lists[i] = new YList(layers.getLayer(i).getList());
      }
      order(lists, relativePositions(lists, null));
      for (int i = 0; i < lists.length; i++) {
        layers.getLayer(i).setNodeOrder(lists[i]);
      }
    }
  }

  /**
   * Puts the layers of a sequencer into a group consistent order that keeps the order of the
   * given positions where it can, and writes the new positions if update is set. The layers
   * and positions are kept for {@link #b(int)}.
   */
  void b(YList[] layers, int[] positions, boolean update) {
    if (isActive()) {
      sequencedLayers = layers;
      sequencedPositions = positions;
      order(layers, relativePositions(layers, positions));
      if (update) {
        for (int i = 0; i < layers.length; i++) {
          writePositions(layers[i], positions);
        }
      }
    }
  }

  /** A sweep of the sequencer starts at the given layer: all layers are made group consistent. */
  void b(int startLayer) {
    if (sequencedLayers != null) {
      b(sequencedLayers, sequencedPositions, true);
    }
  }

  /**
   * Sorts one layer by the given coordinates, keeping the groups together, and writes the
   * new positions.
   */
  void b(YList layer, int layerIndex, float[] xCoords, int[] positions) {
    double[] keys = new double[graph.N()];
    for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
      Node node = (Node) cell.getInfo();
      keys[node.index()] = xCoords[node.index()];
    }
    order(new YList[]{layer}, keys);
    writePositions(layer, positions);
  }

  /**
   * Gives the nodes of groups without a lane of their own the lane of their group, the left
   * border the leftmost and the right border the rightmost lane of the group.
   */
  void b(YList[] layers, int[] swimLaneIndex, int[] laneCount) {
    for (int i = 0; i < layers.length; i++) {
      for (ListCell cell = layers[i].firstCell(); cell != null; cell = cell.succ()) {
        Node node = (Node) cell.getInfo();
        NodeData data = ldp.getNodeData(node);
        if (swimLaneIndex[node.index()] < 0 && data.getGroupNode() != null) {
          SwimLaneDescriptor lane = data.getType() == 13 ? e(data.getGroupNode()) : i(data.getGroupNode());
          if (lane != null) {
            swimLaneIndex[node.index()] = lane.getComputedLaneIndex();
          }
        }
      }
    }
  }

  private double[] relativePositions(YList[] layers, int[] positions) {
    double[] keys = new double[graph.N()];
    for (int i = 0; i < layers.length; i++) {
      int p = 0;
      for (ListCell cell = layers[i].firstCell(); cell != null; cell = cell.succ(), p++) {
        int index = ((Node) cell.getInfo()).index();
        keys[index] = ((positions != null ? positions[index] : p) + 0.5) / layers[i].size();
      }
    }
    return keys;
  }

  private static void writePositions(YList layer, int[] positions) {
    int p = 0;
    for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
      positions[((Node) cell.getInfo()).index()] = p++;
    }
  }

  /**
   * Sorts the layers group consistently. Within a group the border nodes come first and last;
   * the other members, nodes and groups, are sorted by lane and then by key, where the key of
   * a group is the mean key of its nodes in all given layers.
   */
  private void order(YList[] layers, final double[] keys) {
    final Map paths = new HashMap();
    final int[] lanes = new int[graph.N()];
    for (int k = 0; k < hierarchy.items.size(); k++) {
      s item = (s) hierarchy.items.get(k);
      item.rank = 0;
      item.count = 0;
      item.lane = Integer.MAX_VALUE;
    }
    // the lane of a group is the smallest lane of its nodes; nodes without a lane keep their
    // place among the nodes with one, and so do groups without such nodes
    Map placeLanes = new HashMap();
    for (int i = 0; i < layers.length; i++) {
      int lane = 0;
      for (ListCell cell = layers[i].firstCell(); cell != null; cell = cell.succ()) {
        Node node = (Node) cell.getInfo();
        SwimLaneDescriptor descriptor = ldp.getNodeData(node).getSwimLaneDescriptor();
        if (descriptor != null) {
          lane = descriptor.getComputedLaneIndex();
        }
        lanes[node.index()] = lane;
        s[] path = path(node);
        paths.put(node, path);
        for (int k = 0; k < path.length; k++) {
          path[k].rank += keys[node.index()];
          path[k].count++;
          if (descriptor != null) {
            path[k].lane = Math.min(path[k].lane, lane);
          } else if (!placeLanes.containsKey(path[k])) {
            placeLanes.put(path[k], new Integer(lane));
          }
        }
      }
    }
    for (int k = 0; k < hierarchy.items.size(); k++) {
      s item = (s) hierarchy.items.get(k);
      if (item.lane == Integer.MAX_VALUE && placeLanes.containsKey(item)) {
        item.lane = ((Integer) placeLanes.get(item)).intValue();
      }
    }
    Comparator comparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        Node n1 = (Node) o1;
        Node n2 = (Node) o2;
        s[] p1 = (s[]) paths.get(n1);
        s[] p2 = (s[]) paths.get(n2);
        int k = 0;
        while (k < p1.length && k < p2.length && p1[k] == p2[k]) {
          k++;
        }
        s item1 = k < p1.length ? p1[k] : null;
        s item2 = k < p2.length ? p2[k] : null;
        int cmp = border(item1, n1) - border(item2, n2);
        if (cmp == 0) {
          cmp = (item1 != null ? item1.lane : lanes[n1.index()]) - (item2 != null ? item2.lane : lanes[n2.index()]);
        }
        if (cmp == 0) {
          cmp = Double.compare(item1 != null ? item1.rank / item1.count : keys[n1.index()],
              item2 != null ? item2.rank / item2.count : keys[n2.index()]);
        }
        if (cmp == 0) {
          cmp = (item1 != null ? -1 - item1.id : n1.index()) - (item2 != null ? -1 - item2.id : n2.index());
        }
        return cmp;
      }
    };
    for (int i = 0; i < layers.length; i++) {
      layers[i].sort(comparator);
    }
  }

  /** -1 for a left, 1 for a right border node that stands for itself among its siblings, else 0. */
  private int border(s item, Node node) {
    if (item == null) {
      byte type = ldp.getNodeData(node).getType();
      return type == 12 ? -1 : type == 13 ? 1 : 0;
    }
    return 0;
  }

  /** The items that contain the node, from the topmost group down to its own group. */
  private s[] path(Node node) {
    int depth = 0;
    for (s item = g(groupNode(node)); item != hierarchy; item = g(groupNode(item.f))) {
      depth++;
    }
    s[] path = new s[depth];
    for (s item = g(groupNode(node)); item != hierarchy; item = g(groupNode(item.f))) {
      path[--depth] = item;
    }
    return path;
  }
}
