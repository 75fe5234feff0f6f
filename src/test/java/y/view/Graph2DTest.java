/*
 * Exercises Graph2D directly: creating nodes and edges with realizers, labels, bends and bounds,
 * and reporting changes to listeners. It also covers selecting through Selections, hit testing,
 * box selection and removal. The last test copies a grouped graph. Positions are checked with
 * worked coordinates, for example where an edge leaves a node outline, and events are collected in
 * lists to check their order.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.view.hierarchy.HierarchyManager;

public class Graph2DTest {

  @Test
  public void createElementsWithLabelsBendsAndBounds() {
    Graph2D g = new Graph2D();
    // The default node is a shape realizer centred at (50,50); getX returns its left edge, 35, so
    // its width is 30.
    Node a = g.createNode(50, 50, "a");
    ShapeNodeRealizer ellipse = new ShapeNodeRealizer();
    ellipse.setShapeType(ShapeNodeRealizer.ELLIPSE);
    ellipse.setFrame(200, 30, 40, 40);
    // A node created from a realizer uses that very instance, as the assertSame below shows.
    Node b = g.createNode(ellipse);
    Edge e = g.createEdge(a, b);
    assertTrue(g.getRealizer(a) instanceof ShapeNodeRealizer);
    assertSame(ellipse, g.getRealizer(b));
    assertTrue(g.getRealizer(e) instanceof PolyLineEdgeRealizer);
    assertEquals("a", g.getLabelText(a));
    assertEquals(35, g.getX(a), 0);
    g.setLabelText(e, "ab");
    assertEquals("ab", g.getRealizer(e).getLabel().getText());

    // the bend below the nodes widens the bounding box; the edge ends on the node outlines
    g.getRealizer(e).appendBend(125, 150);
    // The box starts at a's left edge, 35, and reaches the ellipse's right edge at 200 + 40 = 240.
    Rectangle box = g.getBoundingBox();
    assertEquals(35, box.x);
    assertTrue(box.getMaxY() >= 150);
    assertEquals(240, box.getMaxX(), 1);
    double[] start = new double[6];
    // The path's first segment is its start point. The line from a's centre (50,50) toward the
    // bend, direction (75,100), meets a's bottom edge y 65 at t 0.15, where x = 50 + 11.25 =
    // 61.25.
    g.getRealizer(e).getPath().getPathIterator(null).currentSegment(start);
    assertEquals(61.25, start[0], 0.01);
    assertEquals(65, start[1], 0.01);

    // moving the graph moves nodes and bends alike
    g.setLocation(0, 0);
    assertEquals(0, g.getX(a), 0);
    assertEquals(90, g.bends().bend().getX(), 0);

    // a replaced realizer is reported to the Graph2D listeners
    final List events = new ArrayList();
    g.addGraph2DListener(new Graph2DListener() {
      public void onGraph2DEvent(Graph2DEvent ev) {
        events.add(ev.getPropertyName());
      }
    });
    g.setRealizer(b, new ShapeNodeRealizer());
    g.setLabelText(a, "A");
    // setRealizer reports "realizer" before setLabelText reports "text", one event each.
    assertEquals("[realizer, text]", events.toString());
  }

  @Test
  public void selectHitAndRemove() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(0, 0), b = g.createNode(100, 0), c = g.createNode(100, 100);
    Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c);
    Bend bend = g.getRealizer(bc).appendBend(150, 50);
    // Collects the subject of each selection event in order.
    final List subjects = new ArrayList();
    g.addGraph2DSelectionListener(new Graph2DSelectionListener() {
      public void onGraph2DSelectionEvent(Graph2DSelectionEvent e) {
        subjects.add(e.getSubject());
      }
    });
    Selections.setSelected(g, a, true);
    Selections.setSelected(g, bend, true);
    Selections.setSelected(g, g.getRealizer(ab).getLabel(), true);
    assertTrue(Selections.isSelected(g, a) && Selections.isSelected(g, bend));
    // Each of the three calls fires exactly one event; only the first two subjects are checked.
    assertEquals(3, subjects.size());
    assertSame(a, subjects.get(0));
    assertSame(bend, subjects.get(1));
    assertEquals(1, g.selectedNodes().size());
    assertEquals(1, g.selectedBends().size());
    assertEquals(1, g.selectedLabels().size());

    // the hit test finds the top-most element of the first hit kind
    assertSame(b, g.getHitInfo(100, 0).getHitNode());
    assertSame(bend, g.getHitInfo(150, 50).getHitBend());
    HitInfo onEdge = g.getHitInfo(30, 1);
    assertSame(ab, onEdge.getHitEdge());
    assertNull(onEdge.getHitNode());

    g.unselectAll();
    assertTrue(g.isSelectionEmpty());
    // The box spans x 80..170 and y -20..120: it holds b at (100,0), c at (100,100) and the bend
    // at (150,50), but not a.
    g.selectBoxContent(80, -20, 90, 140);
    assertEquals(2, g.selectedNodes().size());
    assertTrue(bend.isSelected());
    // Removing b and c takes both edges with them, so only a remains.
    g.removeSelection();
    assertEquals(1, g.N());
    assertEquals(0, g.E());
  }

  @Test
  public void copyKeepsRealizersAndGroups() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node group = hm.createGroupNode(g);
    Node child = g.createNode(10, 20, "child");
    hm.setParentNode(child, group);
    // The edge from the group to its child gets a bend, so the copy must also bring bends along.
    g.getRealizer(g.createEdge(group, child)).appendBend(70, 80);

    Graph2D copy = (Graph2D) g.createCopy();
    assertEquals(2, copy.N());
    assertEquals(1, copy.bends().size());
    Node copiedGroup = null, copiedChild = null;
    // Nodes are told apart by label: only the child has the text "child".
    for (NodeCursor nc = copy.nodes(); nc.ok(); nc.next()) {
      if ("child".equals(copy.getLabelText(nc.node()))) {
        copiedChild = nc.node();
      } else {
        copiedGroup = nc.node();
      }
    }
    // The copy gets its own realizers, not the ones of the original.
    assertNotSame(g.getRealizer(child), copy.getRealizer(copiedChild));
    assertEquals(10, copy.getCenterX(copiedChild), 0);
    HierarchyManager copiedHm = copy.getHierarchyManager();
    // The copy carries its own hierarchy manager, which is also the one registered for it.
    assertSame(copiedHm, HierarchyManager.getInstance(copy));
    assertTrue(copiedHm.isGroupNode(copiedGroup));
    assertSame(copiedGroup, copiedHm.getParentNode(copiedChild));
  }
}
