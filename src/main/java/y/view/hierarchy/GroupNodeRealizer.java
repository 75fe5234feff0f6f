package y.view.hierarchy;

import y.base.Node;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;
import y.view.ShapeNodeRealizer;

/**
 * A shape node realizer for group and folder nodes, shown open or closed.
 */
public class GroupNodeRealizer extends ShapeNodeRealizer implements GroupFeature
{
  private boolean groupClosed;

  public GroupNodeRealizer()
  {
  }

  public GroupNodeRealizer(NodeRealizer r)
  {
    super(r);
    if (r instanceof GroupFeature) {
      groupClosed = ((GroupFeature) r).isGroupClosed();
    }
  }

  public NodeRealizer createCopy(NodeRealizer r)
  {
    return new GroupNodeRealizer(r);
  }

  public boolean isGroupClosed()
  {
    return groupClosed;
  }

  public void setGroupClosed(boolean closed)
  {
    groupClosed = closed;
  }

  /**
   * Shows nodes closed when they become folder nodes and open when they
   * become group nodes: a proxy realizer switches to its delegate of that
   * state, another group realizer changes its state.
   */
  public static class StateChangeListener implements HierarchyListener
  {
    public StateChangeListener()
    {
    }

    public void hierarchyChange(HierarchyEvent e)
    {
      if (e.getType() != HierarchyEvent.NODE_CHANGED) {
        return;
      }
      Node node = (Node) e.getData();
      boolean closed = ((HierarchyManager) e.getSource()).isFolderNode(node);
      NodeRealizer r = ((Graph2D) node.getGraph()).getRealizer(node);
      if (r instanceof ProxyShapeNodeRealizer) {
        ProxyShapeNodeRealizer proxy = (ProxyShapeNodeRealizer) r;
        for (int i = 0; i < proxy.realizerCount(); i++) {
          NodeRealizer d = proxy.getRealizer(i);
          if (d instanceof GroupFeature && ((GroupFeature) d).isGroupClosed() == closed) {
            proxy.setRealizerDelegate(d);
            return;
          }
        }
      } else if (r instanceof GroupFeature) {
        ((GroupFeature) r).setGroupClosed(closed);
      }
    }
  }
}
