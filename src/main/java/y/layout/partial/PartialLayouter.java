package y.layout.partial;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.grouping.Grouping;

/**
 * Places the nodes marked by {@link #PARTIAL_NODES_DPKEY} into the drawing of the other
 * nodes, which keep their coordinates. Each partial node goes into the band between the
 * layers of the fixed nodes that the hierarchic layering of the whole graph gives it, near
 * its neighbours and clear of the other nodes; its edges get straight routes.
 */
public class PartialLayouter implements Layouter {
  /** Key of a data provider that marks the nodes to place (node to boolean). */
  public static final Object PARTIAL_NODES_DPKEY = "y.layout.partial.PartialLayouter.PARTIAL_NODES_DPKEY";

  private double minimalNodeDistance = 10;

  public double getMinimalNodeDistance() {
    return minimalNodeDistance;
  }

  /** Sets the distance that a placed node keeps to the other nodes and to the layers above and below. */
  public void setMinimalNodeDistance(double minimalNodeDistance) {
    this.minimalNodeDistance = minimalNodeDistance;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    DataProvider partial = graph.getDataProvider(PARTIAL_NODES_DPKEY);
    if (partial == null) {
      return;
    }
    Grouping grouping = new Grouping(graph);
    EdgeMap sources = graph.createEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      sources.set(ec.edge(), ec.edge().source());
    }
    PartialLayerCalculator calculator = new PartialLayerCalculator(minimalNodeDistance);
    calculator.computeLayerBounds(graph, grouping);
    // the layerers turn the edges that run against the layers; they get their direction back
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().source() != sources.get(ec.edge())) {
        graph.reverseEdge(ec.edge());
      }
    }
    graph.disposeEdgeMap(sources);
    // the bands above and below the fixed layers reach to the bounding box of the fixed nodes
    NodeMap fixedNodes = graph.createNodeMap();
    NodeMap placed = graph.createNodeMap();
    NodeList nodes = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      fixedNodes.setBool(v, !partial.getBool(v));
      if (partial.getBool(v)) {
        nodes.add(v);
      } else {
        placed.setBool(v, !grouping.isGroupNode(v));
      }
    }
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      YRectangle band = calculator.getLayerRectangle(v, graph, fixedNodes);
      if (band == null) {
        continue;
      }
      double sum = 0;
      int count = 0;
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(v);
        if (placed.getBool(w)) {
          sum += graph.getCenterX(w);
          count++;
        }
      }
      double y = band.y + (band.height - graph.getHeight(v)) / 2;
      double x = (count > 0 ? sum / count : band.x + band.width / 2) - graph.getWidth(v) / 2;
      graph.setLocation(v, freeX(graph, v, x, y, placed), y);
      placed.setBool(v, true);
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        LayoutTool.resetPath(graph, ec.edge());
      }
    }
    graph.disposeNodeMap(placed);
    graph.disposeNodeMap(fixedNodes);
    grouping.dispose();
  }

  /**
   * Returns the x coordinate nearest to x at which the node, at the height y, keeps the node
   * distance to all placed nodes.
   */
  private double freeX(LayoutGraph graph, Node v, double x, double y, NodeMap placed) {
    double w = graph.getWidth(v);
    double d = minimalNodeDistance;
    double best = x;
    double bestDistance = Double.MAX_VALUE;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // the candidates: x itself and the places right beside each placed node
      Node o = nc.node();
      double[] candidates = {x, graph.getX(o) + graph.getWidth(o) + d, graph.getX(o) - d - w};
      for (int k = 0; k < candidates.length; k++) {
        if (Math.abs(candidates[k] - x) < bestDistance && isFree(graph, v, candidates[k], y, placed)) {
          best = candidates[k];
          bestDistance = Math.abs(candidates[k] - x);
        }
      }
    }
    return best;
  }

  private boolean isFree(LayoutGraph graph, Node v, double x, double y, NodeMap placed) {
    double d = minimalNodeDistance;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node o = nc.node();
      if (o != v && placed.getBool(o)
          && x < graph.getX(o) + graph.getWidth(o) + d && graph.getX(o) < x + graph.getWidth(v) + d
          && y < graph.getY(o) + graph.getHeight(o) + d && graph.getY(o) < y + graph.getHeight(v) + d) {
        return false;
      }
    }
    return true;
  }
}
