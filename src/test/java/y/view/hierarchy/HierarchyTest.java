/*
 * Exercises a HierarchyManager together with the views and layout hooks built on it. These include
 * the Swing tree model and tree selection model that mirror the nesting of groups and folders.
 * They also include the GroupLayoutConfigurator, which exposes the hierarchy to layouters through
 * data providers and removes them again afterwards. Each test starts from build(), which fills the
 * fields with a root graph, an open group holding a, a top-level node b, and a folder whose inner
 * graph holds c. Tests then change the hierarchy or run a layout and check that parents, inner
 * graphs, inter-edges, events and group bounds follow.
 */
package y.view.hierarchy;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.layout.grouping.GroupingKeys;
import y.layout.grouping.RecursiveGroupLayouter;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.view.Graph2D;

public class HierarchyTest {

  /**
   * Rebuilt by build() at the start of each test; the nodes keep the roles described there unless
   * a test re-parents them.
   */
  private Graph2D graph;
  private HierarchyManager hm;
  private Node group, a, b, folder, c;
  private Graph2D inner;

  /** A root graph with a group {a}, a node b and a folder whose inner graph holds c. */
  private void build() {
    graph = new Graph2D();
    hm = new HierarchyManager(graph);
    group = hm.createGroupNode(graph);
    a = graph.createNode(0, 0);
    b = graph.createNode(100, 50);
    hm.setParentNode(a, group);
    folder = hm.createFolderNode(graph);
    inner = (Graph2D) hm.getInnerGraph(folder);
    c = inner.createNode();
  }

  /**
   * Renders a tree event as the kind sign followed by the names of those path elements that are
   * identical to one of the given objects, in path order. Elements not among the objects are
   * skipped, so a path of root then folder with kind + becomes +/root/folder.
   */
  private static String path(TreeModelEvent e, String kind, Object[] names, Object[] objects) {
    StringBuffer sb = new StringBuffer(kind);
    Object[] p = e.getPath();
    for (int i = 0; i < p.length; i++) {
      for (int j = 0; j < objects.length; j++) {
        if (p[i] == objects[j]) {
          sb.append('/').append(names[j]);
        }
      }
    }
    return sb.toString();
  }

  @Test
  public void treeModelFollowsTheHierarchy() {
    build();
    // The manager is reachable from the folder's inner graph, and c, created there, has the folder
    // as its parent.
    assertSame(hm, HierarchyManager.getInstance(inner));
    assertSame(folder, hm.getParentNode(c));
    HierarchyTreeModel model = new HierarchyTreeModel(hm);
    assertSame(graph, model.getRoot());
    // The root lists three children: group, b and folder. a and c sit one level lower, under group
    // and folder.
    assertEquals(3, model.getChildCount(graph));
    assertSame(a, model.getChild(group, 0));
    assertSame(c, model.getChild(folder, 0));
    assertTrue(model.isLeaf(a));
    assertFalse(model.isLeaf(group) || model.isLeaf(folder));

    final List events = new ArrayList();
    final Object[] names = {"root", "group", "folder"};
    final Object[] objects = {graph, group, folder};
    model.addTreeModelListener(new TreeModelListener() {
      public void treeNodesChanged(TreeModelEvent e) {
      }
      public void treeNodesInserted(TreeModelEvent e) {
        events.add(path(e, "+", names, objects));
      }
      public void treeNodesRemoved(TreeModelEvent e) {
        events.add(path(e, "-", names, objects));
      }
      public void treeStructureChanged(TreeModelEvent e) {
      }
    });
    // Each change yields its events in order. The new inner node is inserted under the folder.
    // Moving b removes it from the root and inserts it into the group. Deleting a removes it from
    // the group, leaving the group with b alone and the folder with two nodes.
    inner.createNode();
    hm.setParentNode(b, group);
    graph.removeNode(a);
    assertEquals("[+/root/folder, -/root, +/root/group, -/root/group]", events.toString());
    assertEquals(1, model.getChildCount(group));
    assertEquals(2, model.getChildCount(folder));
  }

  @Test
  public void treeSelectionAndGraphSelectionAgree() {
    build();
    HierarchyTreeSelectionModel selection = new HierarchyTreeSelectionModel(hm);
    // Selection runs both ways: selecting c in the inner graph selects its tree path, and adding a
    // tree path selects a in the graph.
    inner.setSelected(c, true);
    assertTrue(selection.isPathSelected(new TreePath(new Object[]{graph, folder, c})));
    selection.addSelectionPath(new TreePath(new Object[]{graph, group, a}));
    assertTrue(graph.isSelected(a));
    // Deselecting in the graph removes the path again, so only c's path remains selected.
    graph.setSelected(a, false);
    assertFalse(selection.isPathSelected(new TreePath(new Object[]{graph, group, a})));
    assertEquals(1, selection.getSelectionCount());
  }

  @Test
  public void groupLayoutConfiguratorFeedsALayoutRun() {
    build();
    GroupLayoutConfigurator configurator = new GroupLayoutConfigurator(graph);
    // b joins the group before prepareAll, and the parent-id provider then maps b to group.
    hm.setParentNode(b, group);
    configurator.prepareAll();
    assertTrue(graph.getDataProvider(GroupingKeys.GROUP_DPKEY).getBool(group));
    assertSame(group, graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY).get(b));
    // The layout runs between prepareAll and restoreAll; restoreAll removes the group, insets and
    // minimum-size providers again, as the null checks below show.
    new RecursiveGroupLayouter().doLayout(graph);
    configurator.restoreAll();
    // the group encloses a and b with the default insets of 15
    assertEquals(-30, graph.getX(group), 1e-9);
    assertEquals(-30, graph.getY(group), 1e-9);
    assertEquals(160, graph.getWidth(group), 1e-9);
    assertEquals(110, graph.getHeight(group), 1e-9);
    assertNull(graph.getDataProvider(GroupingKeys.GROUP_DPKEY));
    assertNull(graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY));
    assertNull(graph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY));
  }

  @Test
  public void aLayoutThatHidesNodesKeepsTheHierarchyWhileARemovalMovesChildrenUp() {
    build();
    hm.setParentNode(b, group);
    graph.createEdge(a, b);
    Edge e = graph.createEdge(group, folder);
    // The edge drawn from group to folder is recorded as an inter-edge whose real target is c
    // inside the folder's inner graph.
    hm.convertToInterEdge(e, group, c);
    GroupLayoutConfigurator configurator = new GroupLayoutConfigurator(graph);
    configurator.prepareAll();
    new IncrementalHierarchicLayouter().doLayout(graph);
    configurator.restoreAll();
    // After the layout and restoreAll, every parent link, the folder's inner graph and the
    // inter-edge's real target are as before.
    assertSame(group, hm.getParentNode(a));
    assertSame(group, hm.getParentNode(b));
    assertTrue(hm.isGroupNode(group));
    assertSame(inner, hm.getInnerGraph(folder));
    assertSame(folder, hm.getParentNode(c));
    assertSame(c, hm.getRealTarget(e));
    // the group encloses its children after the layout
    assertTrue(graph.getRealizer(group).getBoundingBox().contains(graph.getRealizer(a).getBoundingBox()));

    // Removing the group leaves a and b without a parent node, and the edge stops being an
    // inter-edge. Removing the folder drops its inner graph and that graph's anchor node.
    graph.removeNode(group);
    assertNull(hm.getParentNode(a));
    assertNull(hm.getParentNode(b));
    assertFalse(hm.isInterEdge(e));
    graph.removeNode(folder);
    assertNull(hm.getInnerGraph(folder));
    assertNull(hm.getAnchorNode(inner));
  }
}
