package y.layout.hierarchic.incremental;

import java.util.ArrayList;

import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.geom.YRectangle;
import y.layout.LayoutGraph;

/**
 * An item of the group tree of a {@link GroupingSupport}: a group node with its members,
 * the nodes and the items of the groups directly inside it. The root item
 * ({@link GroupHierarchy}) stands for the whole graph and has no group node.
 */
class s {
  /** The grouping support that owns the tree. */
  final GroupingSupport i;
  /** The group node, <code>null</code> for the root. */
  final Node f;
  /** The first and the last layer with a node of the group. */
  Layer db, d;
  /** The first and the last of those layers that are no edge group layers. */
  Layer l, c;
  /** The bounds of the group node before the layout. */
  YRectangle o;
  /** The members: nodes and items. */
  final YList members = new YList();
  /** The members per layer index. */
  private final ArrayList layerItems = new ArrayList();
  /**
   * The sort keys of {@link GroupingSupport}: the index of the item in the tree, the sum and
   * count of the keys of its nodes and their smallest lane.
   */
  int id;
  double rank;
  int count;
  int lane;

  s(GroupingSupport gs, Node groupNode) {
    i = gs;
    f = groupNode;
    if (groupNode != null) {
      o = ((LayoutGraph) groupNode.getGraph()).getRectangle(groupNode);
    }
  }

  /** Adds a member, a node or an item. */
  void b(Object item) {
    members.add(item);
  }

  /** The members of this item in the layer with the given index. */
  YList c(int layer) {
    while (layerItems.size() <= layer) {
      layerItems.add(new YList());
    }
    return (YList) layerItems.get(layer);
  }

  /** Clears the members per layer. */
  void d() {
    layerItems.clear();
  }

  /** Extends the layer range of this item and of its member items listed in the layer. */
  void b(Layers layers, int index, LayoutDataProvider ldp) {
    include(layers.getLayer(index));
    for (ListCell cell = c(index).firstCell(); cell != null; cell = cell.succ()) {
      if (cell.getInfo() instanceof s) {
        ((s) cell.getInfo()).b(layers, index, ldp);
      }
    }
  }

  /** Extends the layer range of this item by the layer. */
  void include(Layer layer) {
    if (db == null || db.getIndex() > layer.getIndex()) {
      db = layer;
    }
    if (d == null || d.getIndex() < layer.getIndex()) {
      d = layer;
    }
    if (layer.getType() != 2 && layer.getType() != 3) {
      if (l == null || l.getIndex() > layer.getIndex()) {
        l = layer;
      }
      if (c == null || c.getIndex() < layer.getIndex()) {
        c = layer;
      }
    }
  }

  /** Extends the layer ranges of the items of the subtree by those of their member items. */
  void c() {
    for (ListCell cell = members.firstCell(); cell != null; cell = cell.succ()) {
      if (cell.getInfo() instanceof s) {
        s item = (s) cell.getInfo();
        item.c();
        if (item.db != null) {
          include(item.db);
          include(item.d);
        }
        if (item.l != null) {
          include(item.l);
          include(item.c);
        }
      }
    }
  }

  /**
   * Appends the border nodes of the member groups that span the given layer to it, for the
   * whole subtree below this item. first is the first node of the layer and parent the item
   * above this one.
   */
  void b(Layer layer, ListCell first, ItemFactory factory, s parent) {
    int index = layer.getIndex();
    for (ListCell cell = members.firstCell(); cell != null; cell = cell.succ()) {
      if (cell.getInfo() instanceof s) {
        s item = (s) cell.getInfo();
        if (item.db != null && item.db.getIndex() <= index && index <= item.d.getIndex()) {
          factory.createGroupBorderNode(layer, item.f, (byte) 12);
          factory.createGroupBorderNode(layer, item.f, (byte) 13);
          item.b(layer, first, factory, this);
        }
      }
    }
  }
}
