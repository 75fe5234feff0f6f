package y.view;

import y.base.Node;

/**
 * The basic editing mode. A click on a node selects it, a click on the empty
 * paper clears the selection and creates a node there. Dragging a selected
 * node moves the selected nodes and bends; dragging an unselected node starts
 * the edge creation mode, if edge creation is allowed.
 */
public class EditMode extends ViewMode
{
  private ViewMode createEdgeMode = new CreateEdgeMode();
  private boolean edgeCreationAllowed = true;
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

  /** Specifies whether dragging an unselected node creates an edge. */
  public void allowEdgeCreation(boolean allowed)
  {
    edgeCreationAllowed = allowed;
  }

  /** Returns whether dragging an unselected node creates an edge. */
  protected boolean doAllowEdgeCreation()
  {
    return edgeCreationAllowed;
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
      graph.moveNodes(graph.selectedNodes(), x - lastX, y - lastY);
      graph.moveBends(graph.selectedBends(), x - lastX, y - lastY);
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
