/*
 * Builds a selected group node around two members joined by a thick edge with a bend, in the
 * shared 200x100 view centred on the origin. One test checks that painting the group does not hide
 * its members or the inner edge. The other drags the group with EditMode and checks that members
 * and bends move with it. World (x,y) maps to pixel (x+100, y+50).
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

/** A group node G holding c1 and c2 and the edge c1-c2, shown in a view. */
public class GroupNodesDisplayTest {

  private Graph2DView view;
  private Graph2D graph;
  private Node group;
  private Node c1;
  private Bend bend;

  @Before
  public void aGroupWithTwoMembersAndAnEdge() {
    // The tests are skipped without a display, since they paint and dispatch mouse events to Swing
    // components.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    view = ViewModesTest.view();
    graph = view.getGraph2D();
    HierarchyManager hm = new HierarchyManager(graph);
    c1 = graph.createNode(-40, 0, 30, 30, "");
    Node c2 = graph.createNode(40, 0, 30, 30, "");
    graph.getRealizer(c1).setFillColor(Color.red);
    Edge inner = graph.createEdge(c1, c2);
    graph.getRealizer(inner).setLineColor(Color.blue);
    // A 5-pixel line makes the edge pixel check below robust.
    graph.getRealizer(inner).setLineType(LineType.getLineType(5, LineType.LINE_STYLE));
    bend = graph.getRealizer(inner).appendBend(0, 20);
    // The "Group" configuration must be registered before a realizer can select it.
    GenericNodeRealizer.getFactory().addConfiguration("Group", GenericGroupNodeRealizer.createDefaultConfigurationMap());
    GenericGroupNodeRealizer r = new GenericGroupNodeRealizer();
    r.setConfiguration("Group");
    // the group comes after its members in the node list
    group = graph.createNode(r);
    // The node becomes a group only after it exists, and then the members are assigned to it.
    hm.convertToGroupNode(group);
    hm.setParentNode(c1, group);
    hm.setParentNode(c2, group);
    graph.setSelected(group, true);
  }

  @Test
  public void aSelectedGroupIsPaintedBelowItsMembersAndItsInnerEdge() {
    BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D gfx = image.createGraphics();
    view.paint(gfx);
    gfx.dispose();
    // Pixel (60,50) is c1's centre (-40,0), and (100,70) is the bend (0,20).
    assertEquals(Color.red.getRGB(), image.getRGB(60, 50));
    assertEquals(Color.blue.getRGB(), image.getRGB(100, 70));
  }

  @Test
  public void draggingASelectedGroupMovesItsMembersAndInnerBends() throws Exception {
    view.addViewMode(new EditMode());
    // pressed on the group between its members, below the edge
    ViewModesTest.drag(view, 100, 60, 160, 120);
    // The drag moves by (60,60) pixels, which at zoom 1 is 60 world units each way: c1 goes from
    // (-40,0) to (20,60) and the bend from (0,20) to (60,80).
    assertEquals(20, graph.getCenterX(c1), 1e-9);
    assertEquals(60, graph.getCenterY(c1), 1e-9);
    assertEquals(60, bend.getX(), 1e-9);
    assertEquals(80, bend.getY(), 1e-9);
    graph.getBoundingBox();
    // The group's bounds still enclose the member's new centre.
    assertTrue(graph.getRealizer(group).getBoundingBox().contains(20, 60));
  }
}
