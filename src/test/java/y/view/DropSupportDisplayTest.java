/*
 * Tests drop support by feeding hand-built AWT drag events to the drop target of a view's canvas.
 * dragAndDrop sends enter, over and drop in that order. The Drag and Drop subclasses return the
 * given Transferable themselves, and Drop records what dropComplete reports. Covered cases: a node
 * realizer dropped on empty space and in grid mode onto a group, an edge realizer dropped on a
 * node, which starts edge creation, and one dropped on empty space, which fails. Every test is
 * skipped where there is no display.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.view.hierarchy.HierarchyManager;

/** Drag events sent to the drop target of a view; AWT drag and drop needs a display. */
public class DropSupportDisplayTest {

  @Before
  public void needsADisplay() {
    // Assume marks the test skipped instead of failed on a headless machine.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
  }

  /** A drag over the target at a point, carrying the given data. */
  public static class Drag extends DropTargetDragEvent {
    private final Transferable data;

    public Drag(DropTarget target, int x, int y, Transferable data) {
      // The point, a copy drop action and copy-or-move as the source actions.
      super(target.getDropTargetContext(), new Point(x, y), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE);
      this.data = data;
    }

    public Transferable getTransferable() {
      return data;
    }

    public DataFlavor[] getCurrentDataFlavors() {
      return data.getTransferDataFlavors();
    }
  }

  /** A drop on the target at a point; it records whether the drop succeeded. */
  public static class Drop extends DropTargetDropEvent {
    private final Transferable data;
    /**
     * Stays null until dropComplete is called, so a drop that never completes can be told apart
     * from one that reports false.
     */
    public Boolean success;

    public Drop(DropTarget target, int x, int y, Transferable data) {
      super(target.getDropTargetContext(), new Point(x, y), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE);
      this.data = data;
    }

    public Transferable getTransferable() {
      return data;
    }

    public DataFlavor[] getCurrentDataFlavors() {
      return data.getTransferDataFlavors();
    }

    public void dropComplete(boolean success) {
      // The outcome is recorded here instead of being passed on to the event's context.
      this.success = Boolean.valueOf(success);
    }
  }

  /** Drags the data from one point of the view to another and drops it there. */
  public static Drop dragAndDrop(Graph2DView view, Transferable data, int x1, int y1, int x2, int y2) {
    // The events go straight to the canvas component's drop target, so no real drag gesture is
    // needed.
    DropTarget target = view.getCanvasComponent().getDropTarget();
    target.dragEnter(new Drag(target, x1, y1, data));
    target.dragOver(new Drag(target, x2, y2, data));
    // The drop lands where the last dragOver was, as in a real drag.
    Drop drop = new Drop(target, x2, y2, data);
    target.drop(drop);
    return drop;
  }

  @Test
  public void aDroppedNodeRealizerCreatesANodeAlsoInAGroup() {
    Graph2DView view = ViewModesTest.view();
    Graph2D graph = view.getGraph2D();
    DropSupport support = new DropSupport(view);
    ShapeNodeRealizer dragged = new ShapeNodeRealizer();
    dragged.setSize(40, 20);

    // The asserts expect view point (160,60) to become world center (60,10), a shift of
    // (-100,-50).
    Drop drop = dragAndDrop(view, support.createTransferable(dragged), 150, 50, 160, 60);
    assertEquals(Boolean.TRUE, drop.success);
    Node node = graph.firstNode();
    // The node gets its own realizer instance, but the 40 width of the dragged one.
    assertNotSame(dragged, graph.getRealizer(node));
    assertEquals(60, graph.getCenterX(node), 1e-9);
    assertEquals(10, graph.getCenterY(node), 1e-9);
    assertEquals(40, graph.getWidth(node), 1e-9);

    // in grid mode the node is centered on the grid; dropped on a group it joins the group
    HierarchyManager hm = new HierarchyManager(graph);
    Node group = hm.createGroupNode(graph);
    graph.getRealizer(group).setFrame(-100, -50, 80, 80);
    view.setGridMode(true);
    // By the same shift, view (43,37) becomes world (-57,-13). Grid mode moves the center to
    // (-60,-10), inside the group frame from -100 to -20 in x and -50 to 30 in y, so the node
    // joins the group.
    dragAndDrop(view, support.createTransferable(dragged), 40, 40, 43, 37);
    Node[] nodes = graph.getNodeArray();
    // The node just dropped is the last in the array.
    Node inGroup = nodes[nodes.length - 1];
    assertSame(group, hm.getParentNode(inGroup));
    assertEquals(-60, graph.getCenterX(inGroup), 1e-9);
    assertEquals(-10, graph.getCenterY(inGroup), 1e-9);
  }

  @Test
  public void aDroppedEdgeRealizerStartsAnEdgeAtTheNodeBelow() throws Exception {
    Graph2DView view = ViewModesTest.view();
    Graph2D graph = view.getGraph2D();
    EditMode editMode = new EditMode();
    view.addViewMode(editMode);
    Node source = graph.createNode(0, 0);
    Node target = graph.createNode(80, 0);
    DropSupport support = new DropSupport(view);

    // View (100,50) becomes world (0,0), where the source node sits. The edit mode gets a
    // CreateEdgeMode child, and the graph's default edge realizer stays a polyline one.
    Drop drop = dragAndDrop(view, support.createTransferable(new ArcEdgeRealizer()), 90, 40, 100, 50);
    assertEquals(Boolean.TRUE, drop.success);
    assertTrue(editMode.getChild() instanceof CreateEdgeMode);
    assertTrue(graph.getDefaultEdgeRealizer() instanceof PolyLineEdgeRealizer);
    ViewModesTest.send(view, MouseEvent.MOUSE_MOVED, 150, 50, 1);
    // The move and click at view (180,50), world (80,0), reach the target node and finish the
    // edge. It gets the dropped arc realizer, and the child mode ends.
    ViewModesTest.click(view, 180, 50);
    Edge edge = graph.firstEdge();
    assertSame(source, edge.source());
    assertSame(target, edge.target());
    assertTrue(graph.getRealizer(edge) instanceof ArcEdgeRealizer);
    assertNull(editMode.getChild());
  }

  @Test
  public void anEdgeRealizerDroppedOnEmptySpaceLeavesTheDefaultEdgeRealizer() {
    Graph2DView view = ViewModesTest.view();
    view.addViewMode(new EditMode());
    DropSupport support = new DropSupport(view);

    // No node lies at world (0,0) here, so the drop reports false and the default realizer is
    // unchanged.
    Drop drop = dragAndDrop(view, support.createTransferable(new ArcEdgeRealizer()), 90, 40, 100, 50);
    assertEquals(Boolean.FALSE, drop.success);
    assertTrue(view.getGraph2D().getDefaultEdgeRealizer() instanceof PolyLineEdgeRealizer);
  }
}
