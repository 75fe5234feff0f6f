/*
 * Drives the copy, cut and paste actions of a Graph2DClipboard against a graph shown in a view.
 * Each clipboard reaches its graph only through a ViewContainer that returns a fixed view. The
 * tests check when the actions are enabled, how many elements a paste adds, the offset of pasted
 * copies, and where a paste goes under the selection group policy. They run once with a group node
 * present and once without any groups.
 */
package y.view;

import static org.junit.Assert.*;

import javax.swing.JComponent;

import org.junit.Test;

import y.base.Node;
import y.view.hierarchy.HierarchyManager;

public class Graph2DClipboardTest {

  @Test
  public void cutsCopiesAndPastesTheSelectionAlsoIntoAGroup() {
    // The shared view is 200x100 pixels and centred on the origin.
    final Graph2DView view = ViewModesTest.view();
    Graph2D graph = view.getGraph2D();
    Node a = graph.createNode(0, 0);
    Node b = graph.createNode(100, 0);
    graph.createEdge(a, b);
    Node c = graph.createNode(200, 0);
    HierarchyManager hm = new HierarchyManager(graph);
    Node group = hm.createGroupNode(graph);
    graph.getRealizer(group).setFrame(-50, 100, 300, 200);
    // The container only hands out the single view. Listener registration is ignored because the
    // current view never changes.
    Graph2DClipboard clipboard = new Graph2DClipboard(new ViewContainer() {
      public View getCurrentView() {
        return view;
      }

      public void addViewChangeListener(ViewChangeListener listener) {
      }
    });
    // With nothing selected and nothing copied, both actions start disabled.
    assertFalse(clipboard.getCopyAction().isEnabled());
    assertFalse(clipboard.getPasteAction().isEnabled());

    graph.setSelected(a, true);
    graph.setSelected(b, true);
    assertTrue(clipboard.getCopyAction().isEnabled());
    clipboard.getCopyAction().actionPerformed(null);
    assertTrue(clipboard.getPasteAction().isEnabled());
    clipboard.getPasteAction().actionPerformed(null);
    // Four original nodes (a, b, c and the group) plus two copies make six; the edge a-b is copied
    // because both its ends were selected.
    assertEquals(6, graph.nodeCount());
    assertEquals(2, graph.edgeCount());
    // The pasted elements take over the selection from the originals.
    assertFalse(graph.isSelected(a));
    Node[] nodes = graph.getNodeArray();
    // The new nodes follow the four originals in the node array, so index 4 is the copy of a and
    // index 5 the copy of b.
    Node copyOfA = nodes[4];
    assertTrue(graph.isSelected(copyOfA));
    // pasted one grid step below and right of the original
    assertEquals(graph.getX(a) + 10, graph.getX(copyOfA), 1e-9);
    assertEquals(graph.getY(a) + 10, graph.getY(copyOfA), 1e-9);
    assertSame(nodes[5], copyOfA.firstOutEdge().target());

    graph.unselectAll();
    graph.setSelected(c, true);
    // Cut removes c from the graph, and c stays on the clipboard for the next paste.
    clipboard.getCutAction().actionPerformed(null);
    assertEquals(5, graph.nodeCount());
    assertFalse(graph.contains(c));

    graph.setSelected(group, true);
    clipboard.setPasteTargetGroupPolicy(Graph2DClipboard.PASTE_TARGET_GROUP_POLICY_SELECTION);
    clipboard.getPasteAction().actionPerformed(null);
    // After c is gone the array holds a, b, group and the two copies, so the node pasted next
    // lands at index 5.
    Node copyOfC = graph.getNodeArray()[5];
    assertSame(group, hm.getParentNode(copyOfC));
    // The pasted node's x is compared with the copy of a and lies 10 further right.
    assertEquals(graph.getX(copyOfA) + 10, graph.getX(copyOfC), 1e-9);
  }

  @Test
  public void pastesBySelectionIntoAGraphWithoutGroupsOfAnotherView() {
    final Graph2D graph = new Graph2D();
    Node a = graph.createNode(0, 0);
    // This view has no component and its updates do nothing; the test only needs its graph, which
    // has no hierarchy manager.
    final View view = new View() {
      public JComponent getComponent() {
        return null;
      }

      public Graph2D getGraph2D() {
        return graph;
      }

      public void updateView() {
      }

      public void updateView(double x, double y, double w, double h) {
      }
    };
    Graph2DClipboard clipboard = new Graph2DClipboard(new ViewContainer() {
      public View getCurrentView() {
        return view;
      }

      public void addViewChangeListener(ViewChangeListener listener) {
      }
    });
    graph.setSelected(a, true);
    clipboard.getCopyAction().actionPerformed(null);
    clipboard.setPasteTargetGroupPolicy(Graph2DClipboard.PASTE_TARGET_GROUP_POLICY_SELECTION);
    // With no groups to choose from, the selection policy still pastes into the graph itself: one
    // node is added at the usual offset.
    clipboard.getPasteAction().actionPerformed(null);
    assertEquals(2, graph.nodeCount());
    assertEquals(graph.getX(a) + 10, graph.getX(graph.getNodeArray()[1]), 1e-9);
  }
}
