package y.layout.router;

import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * Orders the edges at one side of a node by the position of their end at the
 * node. The ends on one side share one coordinate, so comparing x before y
 * orders them along the side.
 */
class EdgeSideComparator implements Comparator
{
  private final LayoutGraph graph;
  private final Node node;

  EdgeSideComparator(LayoutGraph graph, Node node)
  {
    this.graph = graph;
    this.node = node;
  }

  public int compare(Object o1, Object o2)
  {
    YPoint p1 = end((Edge) o1);
    YPoint p2 = end((Edge) o2);
    int result = Double.compare(p1.x, p2.x);
    return result != 0 ? result : Double.compare(p1.y, p2.y);
  }

  private YPoint end(Edge e)
  {
    return e.source() == node ? graph.getSourcePointAbs(e) : graph.getTargetPointAbs(e);
  }
}
