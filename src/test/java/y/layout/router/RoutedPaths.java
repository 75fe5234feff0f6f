package y.layout.router;

import static org.junit.Assert.assertTrue;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/** The check that the router tests share. */
public class RoutedPaths {

  /**
   * Fails unless the path of the edge is orthogonal, starts and ends on the border of its
   * nodes and runs through no node box.
   */
  public static void assertRouted(LayoutGraph graph, Edge e) {
    YList path = graph.getPathList(e);
    assertTrue("source port " + path, onBorder(graph, e.source(), (YPoint) path.first()));
    assertTrue("target port " + path, onBorder(graph, e.target(), (YPoint) path.last()));
    YPoint p = null;
    for (YCursor yc = path.cursor(); yc.ok(); yc.next()) {
      YPoint q = (YPoint) yc.current();
      if (p != null) {
        assertTrue("orthogonal " + path, p.x == q.x || p.y == q.y);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          Node v = nc.node();
          assertTrue("clear of " + graph.getRectangle(v) + ": " + path,
              Math.min(p.x, q.x) >= graph.getX(v) + graph.getWidth(v) || Math.max(p.x, q.x) <= graph.getX(v)
              || Math.min(p.y, q.y) >= graph.getY(v) + graph.getHeight(v) || Math.max(p.y, q.y) <= graph.getY(v));
        }
      }
      p = q;
    }
  }

  static boolean onBorder(LayoutGraph graph, Node v, YPoint p) {
    double x = graph.getX(v);
    double y = graph.getY(v);
    double w = graph.getWidth(v);
    double h = graph.getHeight(v);
    return p.x >= x && p.x <= x + w && p.y >= y && p.y <= y + h
        && (p.x == x || p.x == x + w || p.y == y || p.y == y + h);
  }
}
