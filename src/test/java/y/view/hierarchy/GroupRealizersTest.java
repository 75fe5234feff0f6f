/*
 * Checks the group node realizers of a hierarchy. A generic group realizer's bounds track its
 * child while it is open and stop tracking once it is closed. A hierarchy graph factory produces
 * open groups and closed folders and, when enabled, proxy realizers that swap their delegate on
 * conversion. Both tests build a Graph2D with a HierarchyManager and read realizer bounds after
 * moving or re-parenting children.
 */
package y.view.hierarchy;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Node;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;

public class GroupRealizersTest {

  /**
   * Registers the default group configuration under the name Group on the shared realizer factory
   * before the new realizer selects it. setConfiguration needs that name to be registered, and
   * each call registers it again, so either test can run first.
   */
  private static GenericGroupNodeRealizer genericGroup() {
    GenericNodeRealizer.getFactory().addConfiguration("Group", GenericGroupNodeRealizer.createDefaultConfigurationMap());
    GenericGroupNodeRealizer r = new GenericGroupNodeRealizer();
    r.setConfiguration("Group");
    return r;
  }

  @Test
  public void genericGroupBoundsFollowTheChildren() {
    Graph2D graph = new Graph2D();
    HierarchyManager hm = new HierarchyManager(graph);
    GenericGroupNodeRealizer r = genericGroup();
    Node group = graph.createNode(r);
    hm.convertToGroupNode(group);
    Node child = graph.createNode(100, 100);
    hm.setParentNode(child, group);
    graph.getBoundingBox();
    // the minimal insets of 15 around the child; at the top also the label
    assertEquals(70, r.getX(), 1e-9);
    // Worked numbers: a width of 60 minus 15 on each side leaves a 30-wide child centred at 100,
    // spanning 85 to 115. The group therefore spans 70 to 130 in x and ends at 130 in y, while its
    // top edge sits one label height higher.
    assertEquals(60, r.getWidth(), 1e-9);
    assertEquals(130, r.getY() + r.getHeight(), 1e-9);
    assertEquals(70 - r.getLabel().getHeight(), r.getY(), 1e-9);

    // Moving the child 50 to the right shifts the open group's left edge by the same amount, from
    // 70 to 120.
    graph.getRealizer(child).moveBy(50, 0);
    graph.getBoundingBox();
    assertEquals(120, r.getX(), 1e-9);

    // a closed group has its closed size and no auto bounds
    assertEquals("-", new GroupNodePainter(null).getStateLabel(r).getText());
    // Closing turns auto bounds off and applies the closed width of 100. A further move of the
    // child leaves x at 120, and the painter's state label flips from minus to plus.
    r.setGroupClosed(true);
    assertFalse(r.getAutoBoundsFeature().isAutoBoundsEnabled());
    assertEquals(100, r.getWidth(), 1e-9);
    graph.getRealizer(child).moveBy(50, 0);
    graph.getBoundingBox();
    assertEquals(120, r.getX(), 1e-9);
    assertEquals("+", new GroupNodePainter(null).getStateLabel(r).getText());
  }

  @Test
  public void hierarchyGraphFactoryCreatesGroupFolderAndProxyRealizers() {
    Graph2D graph = new Graph2D();
    HierarchyManager hm = new HierarchyManager(graph);
    DefaultHierarchyGraphFactory factory = new DefaultHierarchyGraphFactory();
    hm.setGraphFactory(factory);
    // Collects the data of every NODE_ADDED event the manager reports, including events for nodes
    // created in inner graphs.
    final List added = new ArrayList();
    hm.addHierarchyListener(new HierarchyListener() {
      public void hierarchyChange(HierarchyEvent e) {
        if (e.getType() == HierarchyEvent.NODE_ADDED) {
          added.add(e.getData());
        }
      }
    });
    Node group = hm.createGroupNode(graph);
    Node folder = hm.createFolderNode(graph);
    // createGroupNode yields an open group realizer and createFolderNode a closed one; a fresh
    // group is 60 high.
    assertFalse(((GroupNodeRealizer) graph.getRealizer(group)).isGroupClosed());
    assertTrue(((GroupNodeRealizer) graph.getRealizer(folder)).isGroupClosed());
    assertEquals(60, graph.getHeight(group), 1e-9);

    // the inner graph takes the listeners and the default realizers of its outer graph
    Graph2D inner = (Graph2D) hm.getInnerGraph(folder);
    assertSame(graph.getDefaultNodeRealizer().getClass(), inner.getDefaultNodeRealizer().getClass());
    // Cleared so that only the event for the node created in the inner graph is counted, not those
    // from creating the group and the folder.
    added.clear();
    Node c = inner.createNode();
    assertEquals(1, added.size());
    assertSame(folder, hm.getParentNode(c));

    // proxies switch to the closed realizer when they become folders and follow auto bounds
    factory.setProxyNodeRealizerEnabled(true);
    factory.setDefaultGroupNodeRealizer(genericGroup());
    hm.addHierarchyListener(GenericGroupNodeRealizer.getStateChangeListener());
    Node proxied = hm.createGroupNode(graph);
    ProxyShapeNodeRealizer proxy = (ProxyShapeNodeRealizer) graph.getRealizer(proxied);
    assertEquals(2, proxy.realizerCount());
    Node child = graph.createNode(300, 300);
    hm.setParentNode(child, proxied);
    graph.getBoundingBox();
    // Same inset arithmetic as for the generic group: the 30-wide child centred at 300 spans 285
    // to 315, and 15 on each side gives 270 to 330.
    assertEquals(270, graph.getX(proxied), 1e-9);
    assertEquals(330, graph.getX(proxied) + graph.getWidth(proxied), 1e-9);

    NodeRealizer open = proxy.getRealizerDelegate();
    // Converting to a folder replaces the active delegate with a different realizer that reports
    // itself closed.
    hm.convertToFolderNode(proxied);
    assertNotSame(open, proxy.getRealizerDelegate());
    assertTrue(((GroupFeature) proxy.getRealizerDelegate()).isGroupClosed());
  }
}
