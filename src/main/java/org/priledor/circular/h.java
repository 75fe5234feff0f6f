package org.priledor.circular;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Pulls each child of a tree of groups toward its parent, with its whole subtree, as far as the
 * shapes of the groups, their label boxes and the minimal length of the edges between the two
 * allow. The tree is directed away from its roots; parents are handled before their children.
 * The graph's data providers describe the groups: <code>"NODE_SHAPE_DP"</code> gives 1 for a
 * group drawn as a circle (the disk around its box, as the balloon layouter takes it) and 0 for
 * a single node (its box); <code>"NODE_TO_LABEL_BOXES"</code> gives each node a YList of label
 * boxes relative to its center; <code>"EDGE_TO_MULTI_EDGES"</code> gives an edge that stands
 * for several edges a YList of {@link _c} with their other end points.
 */
class h implements Layouter {
  /** The number of halvings in the search for the farthest pull. */
  private static final int STEPS = 16;

  private double minimalEdgeLength;
  private double minimalNodeDistance;
  private LayoutGraph graph;
  private DataProvider shapes;
  private DataProvider labels;
  private DataProvider multiEdges;

  /** Sets the minimal length of the edges between two groups. */
  void u(double length) {
    minimalEdgeLength = length;
  }

  /** Sets the minimal distance between the shapes and label boxes of two groups. */
  void t(double distance) {
    minimalNodeDistance = distance;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    this.graph = graph;
    shapes = graph.getDataProvider("NODE_SHAPE_DP");
    labels = graph.getDataProvider("NODE_TO_LABEL_BOXES");
    multiEdges = graph.getDataProvider("EDGE_TO_MULTI_EDGES");
    NodeList order = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        order.add(nc.node());
      }
    }
    for (int k = 0; k < order.size(); k++) {
      Node parent = (Node) order.get(k);
      for (Edge edge = parent.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        order.add(edge.target());
        pull(edge);
      }
    }
  }

  /** Moves the subtree of the edge's target the farthest part of the way to the edge's source. */
  private void pull(Edge edge) {
    NodeList subtree = new NodeList(edge.target());
    boolean[] inSubtree = new boolean[graph.N()];
    for (int k = 0; k < subtree.size(); k++) {
      Node n = (Node) subtree.get(k);
      inSubtree[n.index()] = true;
      for (NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
        subtree.add(nc.node());
      }
    }
    double dx = graph.getCenterX(edge.source()) - graph.getCenterX(edge.target());
    double dy = graph.getCenterY(edge.source()) - graph.getCenterY(edge.target());
    double lo = 0;
    double hi = 1;
    for (int k = 0; k < STEPS; k++) {
      double mid = (lo + hi) / 2;
      moveBy(subtree, mid * dx, mid * dy);
      if (fits(edge, subtree, inSubtree)) {
        lo = mid;
      } else {
        hi = mid;
      }
      moveBy(subtree, -mid * dx, -mid * dy);
    }
    moveBy(subtree, lo * dx, lo * dy);
  }

  private void moveBy(NodeList nodes, double dx, double dy) {
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      graph.moveBy(nc.node(), dx, dy);
    }
  }

  /**
   * Returns whether the edges that the edge stands for keep the minimal length and the subtree
   * keeps the minimal distance from all other groups.
   */
  private boolean fits(Edge edge, NodeList subtree, boolean[] inSubtree) {
    if (graph.getSourcePointAbs(edge).distanceTo(graph.getTargetPointAbs(edge)) < minimalEdgeLength) {
      return false;
    }
    YList segments = multiEdges == null ? null : (YList) multiEdges.get(edge);
    for (YCursor c = segments == null ? new YList().cursor() : segments.cursor(); c.ok(); c.next()) {
      _c segment = (_c) c.current();
      YPoint s = graph.getCenter(segment.edge.source());
      YPoint t = graph.getCenter(segment.edge.target());
      if (YPoint.distance(s.x + segment.source.x, s.y + segment.source.y,
          t.x + segment.target.x, t.y + segment.target.y) < minimalEdgeLength) {
        return false;
      }
    }
    for (NodeCursor nc = subtree.nodes(); nc.ok(); nc.next()) {
      for (NodeCursor other = graph.nodes(); other.ok(); other.next()) {
        if (!inSubtree[other.node().index()] && distance(nc.node(), other.node()) < minimalNodeDistance) {
          return false;
        }
      }
    }
    return true;
  }

  /** Returns the distance between the shapes and label boxes of the two nodes. */
  private double distance(Node a, Node b) {
    double d = e.c(core(a), core(b)) - radius(a) - radius(b);
    YList boxesA = labelBoxes(a);
    YList boxesB = labelBoxes(b);
    for (YCursor ca = boxesA.cursor(); ca.ok(); ca.next()) {
      YRectangle boxA = (YRectangle) ca.current();
      d = Math.min(d, e.c(boxA, core(b)) - radius(b));
      for (YCursor cb = boxesB.cursor(); cb.ok(); cb.next()) {
        d = Math.min(d, e.c(boxA, (YRectangle) cb.current()));
      }
    }
    for (YCursor cb = boxesB.cursor(); cb.ok(); cb.next()) {
      d = Math.min(d, e.c(core(a), (YRectangle) cb.current()) - radius(a));
    }
    return d;
  }

  private boolean isCircle(Node n) {
    return shapes != null && shapes.getInt(n) == 1;
  }

  /** Returns the box of a single node, or the center point of a circle. */
  private YRectangle core(Node n) {
    return isCircle(n) ? new YRectangle(graph.getCenterX(n), graph.getCenterY(n), 0, 0) : graph.getRectangle(n);
  }

  private double radius(Node n) {
    return isCircle(n) ? Math.sqrt(graph.getWidth(n) * graph.getWidth(n) + graph.getHeight(n) * graph.getHeight(n)) / 2 : 0;
  }

  /** Returns the node's label boxes, moved with its center. */
  private YList labelBoxes(Node n) {
    YList boxes = new YList();
    YList relative = labels == null ? null : (YList) labels.get(n);
    for (YCursor c = relative == null ? boxes.cursor() : relative.cursor(); c.ok(); c.next()) {
      YRectangle r = (YRectangle) c.current();
      boxes.add(new YRectangle(r.x + graph.getCenterX(n), r.y + graph.getCenterY(n), r.width, r.height));
    }
    return boxes;
  }

  /**
   * One of several edges between two groups that a single edge of the group graph stands for:
   * its end points relative to the centers of that edge's source and target.
   */
  static class _c {
    final Edge edge;
    final YPoint source;
    final YPoint target;

    _c(Edge edge, YPoint source, YPoint target) {
      this.edge = edge;
      this.source = source;
      this.target = target;
    }
  }
}
