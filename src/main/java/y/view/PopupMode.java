package y.view;

import javax.swing.JPopupMenu;

import y.base.Node;

/**
 * Shows a popup menu on a right press: the menu of the node under the mouse,
 * or the menu of the empty paper. Subclasses provide the menus; a null menu
 * shows nothing.
 */
public class PopupMode extends ViewMode
{
  public PopupMode()
  {
    setName("POPUP_MODE");
  }

  public void mousePressedRight(double x, double y)
  {
    Node node = getHitInfo(x, y).getHitNode();
    JPopupMenu menu = node != null ? getNodePopup(node) : getPaperPopup(x, y);
    if (menu != null) {
      menu.show(view.getCanvasComponent(), originalX, originalY);
    }
    reactivateParent();
  }

  /** Returns the menu for the given node, or null. */
  protected JPopupMenu getNodePopup(Node node)
  {
    return null;
  }

  /** Returns the menu for the empty paper at the given world point, or null. */
  protected JPopupMenu getPaperPopup(double x, double y)
  {
    return null;
  }
}
