package y.layout.router;

import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;

/**
 * Orders the edges of a node of the port assignment graph by the track
 * position of the port node at their other end.
 */
class NodeEdgeComparator implements Comparator
{
  private final Node node;
  private final NodeMap nodeInfo;

  NodeEdgeComparator(Node node, NodeMap nodeInfo)
  {
    this.node = node;
    this.nodeInfo = nodeInfo;
  }

  public int compare(Object o1, Object o2)
  {
    return Double.compare(position((Edge) o1), position((Edge) o2));
  }

  private double position(Edge e)
  {
    OrthogonalRouterStage.NodeData2 data = (OrthogonalRouterStage.NodeData2) nodeInfo.get(e.opposite(node));
    return ((OrthogonalRouterStage.TrackPosition) data.getPayload()).position;
  }
}
