package y.layout.router;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;

/**
 * Routes each edge by the orthogonal pattern that crosses the fewest other
 * nodes: one bend (horizontal or vertical first) or two bends through the
 * middle between the nodes (horizontal or vertical middle segment). Fewer
 * bends win a tie. The path runs between the node centers and is clipped on
 * the end nodes; self-loops get a loop around a corner of their node.
 */
public class OrthogonalPatternEdgeRouter implements Layouter
{
  private Object affectedEdgesDPKey;

  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }

  public void doLayout(LayoutGraph graph)
  {
    for (EdgeCursor ec = ChannelEdgeRouter.affectedEdges(graph, affectedEdgesDPKey).edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop()) {
        LayoutTool.routeSelfLoop(graph, e);
        continue;
      }
      YPoint s = graph.getCenter(e.source());
      YPoint t = graph.getCenter(e.target());
      YPoint[][] patterns = {
          {new YPoint(t.x, s.y)},
          {new YPoint(s.x, t.y)},
          {new YPoint((s.x + t.x) / 2, s.y), new YPoint((s.x + t.x) / 2, t.y)},
          {new YPoint(s.x, (s.y + t.y) / 2), new YPoint(t.x, (s.y + t.y) / 2)}};
      YPoint[] best = null;
      int bestCost = Integer.MAX_VALUE;
      for (int i = 0; i < patterns.length; i++) {
        int cost = patterns[i].length;
        YPoint p = s;
        for (int k = 0; k <= patterns[i].length; k++) {
          YPoint q = k < patterns[i].length ? patterns[i][k] : t;
          cost += 100 * crossedNodes(graph, e, p, q);
          p = q;
        }
        if (cost < bestCost) {
          bestCost = cost;
          best = patterns[i];
        }
      }
      graph.setPoints(e, new YList(best));
      graph.setSourcePointAbs(e, s);
      graph.setTargetPointAbs(e, t);
      LayoutTool.clipEdgeOnBB(graph, e);
    }
  }

  // the nodes but the ends of the edge whose box the segment runs through
  private static int crossedNodes(LayoutGraph graph, Edge e, YPoint p, YPoint q)
  {
    int count = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (v != e.source() && v != e.target()
          && Math.min(p.x, q.x) < graph.getX(v) + graph.getWidth(v) && Math.max(p.x, q.x) > graph.getX(v)
          && Math.min(p.y, q.y) < graph.getY(v) + graph.getHeight(v) && Math.max(p.y, q.y) > graph.getY(v)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Sets the key of an edge DataProvider that marks the edges to route;
   * without it all edges are routed.
   */
  public void setAffectedEdgesDPKey(Object affectedEdgesDPKey)
  {
    this.affectedEdgesDPKey = affectedEdgesDPKey;
  }
}
