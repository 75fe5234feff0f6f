package y.view;

import java.util.HashSet;
import java.util.Iterator;

import y.base.Node;
import y.base.NodeList;

/**
 * The basic editing mode. A click on a node selects it, a click on the empty
 * paper clears the selection and creates a node there. Dragging a selected
 * node moves the selected nodes and bends, with the members of selected groups
 * and the bends of the edges inside them; dragging an unselected node starts
 * the edge creation mode, if {@link #doAllowEdgeCreation()} allows it.
 */
public class EditMode extends ViewMode
{
  private ViewMode createEdgeMode = new CreateEdgeMode();
  private Node pressNode;
  private double lastX;
  private double lastY;
  private boolean dragged;

  public EditMode()
  {
    setName("EDIT_MODE");
  }

  /** Returns the mode that creates edges, a child of this mode. */
  public ViewMode getCreateEdgeMode()
  {
    return createEdgeMode;
  }

  public void setCreateEdgeMode(ViewMode createEdgeMode)
  {
    this.createEdgeMode = createEdgeMode;
  }

  /** Returns whether dragging an unselected node creates an edge; subclasses may forbid it. */
  protected boolean doAllowEdgeCreation()
  {
    return true;
  }

  public void mousePressedLeft(double x, double y)
  {
    pressNode = getHitInfo(x, y).getHitNode();
    lastX = x;
    lastY = y;
    dragged = false;
  }

  public void mouseDraggedLeft(double x, double y)
  {
    Graph2D graph = view.getGraph2D();
    if (pressNode != null && !graph.isSelected(pressNode)) {
      if (!dragged && doAllowEdgeCreation() && createEdgeMode != null) {
        setChild(createEdgeMode, lastPressEvent, lastDragEvent, null);
        return;
      }
      graph.unselectAll();
      graph.setSelected(pressNode, true);
    }
    dragged = true;
    if (pressNode != null) {
      NodeList members = new NodeList();
      BendList innerBends = new BendList();
      Selections.findExtendedGroupingSelection(graph, members, new NodeList(), innerBends);
      graph.moveNodes(graph.selectedNodes(), x - lastX, y - lastY);
      graph.moveNodes(members.nodes(), x - lastX, y - lastY);
      graph.moveBends(graph.selectedBends(), x - lastX, y - lastY);
      // the extended selection may list a bend twice: for a group and for a selected member
      for (Iterator it = new HashSet(innerBends).iterator(); it.hasNext();) {
        ((Bend) it.next()).moveBy(x - lastX, y - lastY);
      }
      graph.updateViews();
    }
    lastX = x;
    lastY = y;
  }

  public void mouseReleasedLeft(double x, double y)
  {
    if (!dragged) {
      Graph2D graph = view.getGraph2D();
      graph.unselectAll();
      if (pressNode != null) {
        graph.setSelected(pressNode, true);
      } else {
        graph.createNode(x, y);
      }
      graph.updateViews();
    }
    pressNode = null;
  }
}
