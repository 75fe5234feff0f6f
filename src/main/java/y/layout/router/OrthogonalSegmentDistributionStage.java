package y.layout.router;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;

/**
 * Spreads the inner segments of orthogonal edge paths over the channels they
 * run in. The channel of a horizontal segment is the free strip between the
 * nearest node boxes above and below it; the segments of one channel are
 * stacked by a {@link ChannelRouter} in the middle half of the strip, so that
 * segments that overlap get lines of their own. Vertical segments are spread
 * the same way after the horizontal ones. The first and last segment of a
 * path stay, so the ports do not move.
 */
public class OrthogonalSegmentDistributionStage extends AbstractLayoutStage
{
  private Object affectedEdgesDPKey;

  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph)
  {
    doLayoutCore(graph);
    Map paths = new HashMap();
    for (EdgeCursor ec = ChannelEdgeRouter.affectedEdges(graph, affectedEdgesDPKey).edges(); ec.ok(); ec.next()) {
      YList points = graph.getPathList(ec.edge());
      paths.put(ec.edge(), (YPoint[]) points.toArray(new YPoint[points.size()]));
    }
    distribute(graph, paths, true);
    distribute(graph, paths, false);
    for (Iterator it = paths.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      graph.setPath((Edge) entry.getKey(), new YList((YPoint[]) entry.getValue()));
    }
  }

  /**
   * Sets the key of an edge DataProvider that marks the edges whose segments
   * are spread; without it those of all edges are.
   */
  public void setAffectedEdgesDPKey(Object affectedEdgesDPKey)
  {
    this.affectedEdgesDPKey = affectedEdgesDPKey;
  }

  private void distribute(LayoutGraph graph, Map paths, boolean horizontal)
  {
    Map routers = new HashMap();
    YList segments = new YList();
    for (Iterator it = paths.values().iterator(); it.hasNext(); ) {
      YPoint[] points = (YPoint[]) it.next();
      for (int k = 1; k + 2 < points.length; k++) {
        YPoint p = points[k];
        YPoint q = points[k + 1];
        double line = horizontal ? p.y : p.x;
        if ((horizontal ? q.y : q.x) != line || p.equals(q)) {
          continue;
        }
        double[] channel = channel(graph, horizontal, line, horizontal ? Math.min(p.x, q.x) : Math.min(p.y, q.y),
            horizontal ? Math.max(p.x, q.x) : Math.max(p.y, q.y));
        if (channel == null) {
          continue;
        }
        YPoint key = new YPoint(channel[0], channel[1]);
        ChannelRouter router = (ChannelRouter) routers.get(key);
        if (router == null) {
          double quarter = (channel[1] - channel[0]) / 4;
          router = new ChannelRouter(channel[0] + quarter, channel[1] - quarter,
              horizontal ? ChannelRouter.ROUTE_HORIZONTAL : ChannelRouter.ROUTE_VERTICAL);
          routers.put(key, router);
        }
        Object[] segment = {points, new Integer(k), router};
        router.addSegment(segment, border(points[k - 1], p, horizontal, channel), border(points[k + 2], q, horizontal, channel));
        segments.add(segment);
      }
    }
    for (Iterator it = routers.values().iterator(); it.hasNext(); ) {
      ((ChannelRouter) it.next()).route();
    }
    for (YCursor yc = segments.cursor(); yc.ok(); yc.next()) {
      Object[] segment = (Object[]) yc.current();
      YPoint[] points = (YPoint[]) segment[0];
      int k = ((Integer) segment[1]).intValue();
      double coord = ((ChannelRouter) segment[2]).getCoord(segment);
      for (int i = k; i <= k + 1; i++) {
        points[i] = horizontal ? new YPoint(points[i].x, coord) : new YPoint(coord, points[i].y);
      }
    }
  }

  // the end of a segment on the channel border that its neighbor comes from
  private static YPoint border(YPoint neighbor, YPoint end, boolean horizontal, double[] channel)
  {
    return horizontal
        ? new YPoint(end.x, neighbor.y < end.y ? channel[0] : channel[1])
        : new YPoint(neighbor.x < end.x ? channel[0] : channel[1], end.y);
  }

  /**
   * Returns the free strip around the line over the range from low to high:
   * from the nearest node border before the line to the nearest one after it,
   * or null if no node bounds it on either side. Without a bound on one side
   * the strip is as wide there as on the other.
   */
  private static double[] channel(LayoutGraph graph, boolean horizontal, double line, double low, double high)
  {
    double before = Double.NEGATIVE_INFINITY;
    double after = Double.POSITIVE_INFINITY;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double crossLow = horizontal ? graph.getY(v) : graph.getX(v);
      double crossHigh = crossLow + (horizontal ? graph.getHeight(v) : graph.getWidth(v));
      double alongLow = horizontal ? graph.getX(v) : graph.getY(v);
      double alongHigh = alongLow + (horizontal ? graph.getWidth(v) : graph.getHeight(v));
      if (alongLow <= high && alongHigh >= low) {
        if (crossHigh <= line) {
          before = Math.max(before, crossHigh);
        } else if (crossLow >= line) {
          after = Math.min(after, crossLow);
        }
      }
    }
    if (before == Double.NEGATIVE_INFINITY && after == Double.POSITIVE_INFINITY) {
      return null;
    }
    if (before == Double.NEGATIVE_INFINITY) {
      before = 2 * line - after;
    } else if (after == Double.POSITIVE_INFINITY) {
      after = 2 * line - before;
    }
    return new double[]{before, after};
  }
}
