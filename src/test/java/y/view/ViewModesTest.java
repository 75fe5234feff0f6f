/*
 * Tests the view modes NavigationMode, AreaZoomMode, InteractiveViewMode and EditMode by sending
 * synthetic mouse events to the canvas of a 200x100 view centred on the origin. Other view tests
 * reuse the shared helpers view, send, drag and click. Each event is dispatched on the Swing event
 * thread and waited for, so the state can be checked right after a call. At zoom 1, pixel (x,y)
 * maps to world (x-100, y-50).
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;

public class ViewModesTest {

  static Graph2DView view() {
    Graph2DView view = new Graph2DView();
    view.setSize(200, 100);
    // doLayout sizes the canvas; without it, mouse coordinates would not map onto the view.
    view.doLayout();
    view.setCenter(0, 0);
    return view;
  }

  /** Sends a mouse event of the left (1) or right (3) button to the canvas, on the event thread. */
  static void send(final Graph2DView view, final int id, final int x, final int y, final int button) throws Exception {
    // invokeAndWait returns only after the mode has handled the event.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        JComponent c = view.getCanvasComponent();
        // A release carries no button-down mask because the button is up by then; press and drag
        // carry the mask of the button used.
        int mask = id == MouseEvent.MOUSE_RELEASED ? 0
            : button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, 1, false,
            button == 1 ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3));
      }
    });
  }

  /**
   * The midpoint drag gives the mode an intermediate move before the final position.
   */
  static void drag(Graph2DView view, int x1, int y1, int x2, int y2) throws Exception {
    send(view, MouseEvent.MOUSE_PRESSED, x1, y1, 1);
    send(view, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, 1);
    send(view, MouseEvent.MOUSE_DRAGGED, x2, y2, 1);
    send(view, MouseEvent.MOUSE_RELEASED, x2, y2, 1);
  }

  static void click(Graph2DView view, int x, int y) throws Exception {
    send(view, MouseEvent.MOUSE_PRESSED, x, y, 1);
    send(view, MouseEvent.MOUSE_RELEASED, x, y, 1);
  }

  @Test
  public void navigationModePansAndScrollsWhileTheRightButtonIsDown() throws Exception {
    Graph2DView view = view();
    NavigationMode mode = new NavigationMode();
    view.addViewMode(mode);
    assertEquals(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, view.getVerticalScrollBarPolicy());

    // The view moves with the mouse: a drag of (+30,+20) pixels shifts the centre by (-30,-20).
    drag(view, 100, 50, 130, 70);
    assertEquals(-30, view.getCenter().getX(), 1e-9);
    assertEquals(-20, view.getCenter().getY(), 1e-9);

    // While the right button is held below the press point, the view keeps scrolling downward.
    send(view, MouseEvent.MOUSE_PRESSED, 100, 50, 3);
    send(view, MouseEvent.MOUSE_DRAGGED, 100, 90, 3);
    Thread.sleep(300);
    send(view, MouseEvent.MOUSE_RELEASED, 100, 90, 3);
    double y = view.getCenter().getY();
    assertTrue(y > 0);
    assertEquals(-30, view.getCenter().getX(), 1e-9);
    // Once the button is released the scrolling stops, and the centre no longer changes.
    Thread.sleep(100);
    assertEquals(y, view.getCenter().getY(), 0);

    view.removeViewMode(mode);
    // Removing the mode restores the vertical scroll bar policy.
    assertEquals(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, view.getVerticalScrollBarPolicy());
  }

  @Test
  public void areaZoomModeZoomsToTheDraggedBoxOfAtLeastTwentyPixels() throws Exception {
    Graph2DView view = view();
    view.addViewMode(new AreaZoomMode());
    // The 40x20-pixel box covers world (0,0)..(40,20); the 200x100 view shows it at zoom 200/40 =
    // 100/20 = 5, centred on (20,10).
    drag(view, 100, 50, 140, 70);
    assertEquals(5, view.getZoom(), 1e-9);
    assertEquals(20, view.getCenter().getX(), 1e-9);
    assertEquals(10, view.getCenter().getY(), 1e-9);

    // a click zooms to the 20 pixels around it
    view.setZoom(2);
    click(view, 100, 50);
    // The click at the view centre keeps x 20, and zoom 10 means the 200-pixel width now shows 20
    // world units.
    assertEquals(10, view.getZoom(), 1e-9);
    assertEquals(20, view.getCenter().getX(), 1e-9);
  }

  @Test
  public void interactiveViewModeWaitsForAClickOnANode() throws Exception {
    Graph2DView view = view();
    final Node node = view.getGraph2D().createNode(0, 0);
    final InteractiveViewMode mode = new InteractiveViewMode();
    view.addViewMode(mode);
    final Node[] clicked = new Node[1];
    Thread worker = new Thread() {
      public void run() {
        // getClickedNode blocks this worker until a node is clicked.
        clicked[0] = mode.getClickedNode();
      }
    };
    worker.start();
    Thread.sleep(100);
    // Pixel (10,10) is world (-90,-40), where there is no node, so the worker keeps waiting.
    click(view, 10, 10);
    // The joins have timeouts so the test cannot hang.
    worker.join(200);
    assertTrue(worker.isAlive());
    // Pixel (100,50) is the world origin, where the node sits.
    click(view, 100, 50);
    worker.join(2000);
    assertSame(node, clicked[0]);
  }

  @Test
  public void editModeCreatesSelectsAndMovesNodesAndDrawsEdges() throws Exception {
    Graph2DView view = view();
    Graph2D graph = view.getGraph2D();
    EditMode mode = new EditMode();
    view.addViewMode(mode);

    // A click on empty paper at pixel (40,50) creates a node at world (-60,0), left unselected.
    click(view, 40, 50);
    assertEquals(1, graph.nodeCount());
    Node first = graph.firstNode();
    assertEquals(-60, graph.getCenterX(first), 1e-9);
    assertFalse(graph.isSelected(first));
    click(view, 40, 50);
    assertTrue(graph.isSelected(first));
    // A 20-pixel drag on the selected node moves it 20 units right.
    drag(view, 40, 50, 60, 50);
    assertEquals(-40, graph.getCenterX(first), 1e-9);

    Node second = graph.createNode(50, 0);
    graph.unselectAll();
    // The first node is now centred at pixel 60, and the second at pixel 150. Pressing on the
    // unselected first node and dragging starts edge creation.
    send(view, MouseEvent.MOUSE_PRESSED, 60, 50, 1);
    send(view, MouseEvent.MOUSE_DRAGGED, 100, 50, 1);
    assertTrue(mode.getChild() instanceof CreateEdgeMode);
    // the edge gets the default realizer as it was when the drag started
    graph.setDefaultEdgeRealizer(new ArcEdgeRealizer());
    send(view, MouseEvent.MOUSE_DRAGGED, 150, 50, 1);
    send(view, MouseEvent.MOUSE_RELEASED, 150, 50, 1);
    assertNull(mode.getChild());
    assertEquals(1, graph.edgeCount());
    Edge edge = graph.firstEdge();
    assertSame(first, edge.source());
    assertSame(second, edge.target());
    assertTrue(graph.getRealizer(edge) instanceof PolyLineEdgeRealizer);
    // Drawing the edge did not move the source node.
    assertEquals(-40, graph.getCenterX(first), 1e-9);

    // released on the empty paper, no edge
    drag(view, 60, 50, 100, 90);
    assertEquals(1, graph.edgeCount());
    assertEquals(2, graph.nodeCount());
  }
}
