package y.layout.router;

import java.util.IdentityHashMap;
import java.util.Map;

import y.base.Node;

/**
 * Maps routing intervals to nodes of a graph that stands for them.
 */
class SegmentNodeMap
{
  private final Map nodes = new IdentityHashMap();

  public void setNode(RouteInterval interval, Node node)
  {
    nodes.put(interval, node);
  }

  public Object get(RouteInterval interval)
  {
    return nodes.get(interval);
  }
}
