package y.layout.hierarchic;

import y.algo.RankAssignments;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.util.Maps;

/**
 * Drawer that assigns the x-coordinates of the nodes using a network
 * simplex algorithm.
 */

public class SimplexDrawer extends AbstractDrawer {

  private long maximalDuration = Long.MAX_VALUE;

  public int getStraighteningFactor() {
    return straighteningFactor;
  }

  public void setStraighteningFactor(int straighteningFactor) {
    this.straighteningFactor = straighteningFactor;
  }

  private int straighteningFactor = 32000;

  private int defaultEdgeCost = 40;
  private static final int positionScale = 2520;
  private boolean useDummyEdges = false;

  /**
   * Returns the maximal run time allowed for the simplex algorithm.
   * @return the maximal run time allowed for the simplex algorithm.
   */
  public long getMaximalDuration() {
    return maximalDuration;
  }

  /**
   * Sets the maximal run time allowed for the simplex algorithm.
   * @param maximalDuration the new maximal run time
   */
  public void setMaximalDuration(long maximalDuration) {
    this.maximalDuration = maximalDuration;
  }

  protected void assignCoordinates(NodeList[] layers,
                                   DataProvider selectedNodes) {
    assignYCoords(graph, layers);

    int[] yPositions = new int[graph.N()];
    for (int i = 0; i < layers.length; i++) {
      int yPos = 0;
      for (NodeCursor nodes = layers[i].nodes(); nodes.ok(); nodes.next()) {
        yPositions[nodes.node().index()] = yPos++;
      }
    }
    EdgeList addedEdges = new EdgeList();
    Edge[] inplaceEdge = new Edge[layers.length - 1];
    for (int i = 0; i < inplaceEdge.length; i++) {
      // the first out edge of the last node with outgoing edges is used
      for (NodeCursor nodes = layers[i].nodes(); nodes.ok();
          nodes.next()) {
        if (nodes.node().outDegree() > 0) {
          inplaceEdge[i] = nodes.node().firstOutEdge();
        }
      }
      if (inplaceEdge[i] == null) {
        inplaceEdge[i] = graph.createEdge(layers[i].firstNode(),
                                          layers[i + 1].firstNode());
        addedEdges.add(inplaceEdge[i]);
      }
    }

    EdgeMap conflictEdges = Maps.createIndexEdgeMap(
        new boolean[graph.E()]);
    MedianLinearSegmentDrawer.markConflicts(layers, conflictEdges,
                                            dummyMap, yPositions);

    // build a new graph and maps
    Graph g = new Graph();
    EdgeMap weights = g.createEdgeMap();
    EdgeMap minDists = g.createEdgeMap();
    EdgeMap tight = g.createEdgeMap();
    NodeMap ranks = g.createNodeMap();

    Node[] e2n = new Node[graph.E()];
    Node[] n2n = new Node[graph.N()];
    for (int i = 0; i < layers.length; i++) {
      Node old = null;
      Node predecessor = null;
      int coord = 0;
      for (NodeCursor nodes = layers[i].nodes(); nodes.ok();
          nodes.next()) {
        Node node = nodes.node();
        int index = node.index();
        // merge chains of dummy nodes into a single node of the new graph
        if (useDummyEdges && isDummy(graph, node) &&
            isDummy(graph, node.firstInEdge().source()) &&
            isDummy(graph, node.firstOutEdge().target()) &&
            !conflictEdges.getBool(node.firstInEdge()))
          n2n[index] = n2n[node.firstInEdge().source().index()];
        else
          n2n[index] = g.createNode();

        if (old != null) {
          Edge e = g.createEdge(old, n2n[index]);
          tight.setBool(e, true);
          weights.setInt(e, 0);
          int dist = (int)(positionScale * (getDistanceToNextNode(predecessor) +
                                            (graph.getWidth(predecessor) +
                                             graph.getWidth(node)) * 0.5));
          minDists.setInt(e, dist);
          coord += dist;
        }
        ranks.setInt(n2n[index], coord); // create coordinate
        old = n2n[index];
        predecessor = node;
      }
    }
    if (!useDummyEdges) {
      for (int l = 0; l < layers.length - 1; l++) { // check all but last
        Edge e = inplaceEdge[l];
        double deltaX = graph.getSourcePointRel(e).getX() -
                        graph.getTargetPointRel(e).getX();
        // shift the next layer so that the connecting edge keeps
        // the offset of its ports
        int minDist = ranks.getInt(n2n[e.source().index()]) -
                      ranks.getInt(n2n[e.target().index()]) +
                      (int)(positionScale * deltaX);
        // increase the new coords of the target layer
        for (NodeCursor tgts = layers[l + 1].nodes(); tgts.ok();
          tgts.next()) {
          addToNodeValue(n2n[tgts.node().index()], ranks, minDist);
        }
      }
    }

    int[] costs = new int[graph.E()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final boolean topNode = ((nc.node().outDegree() & 1) == 1);
      int i = -nc.node().outDegree() / 2;
      for (Edge e = nc.node().firstOutEdge(); e != null;
           e = e.nextOutEdge(), i++) {
        final int pos = e.index();
        final Node src = n2n[e.source().index()];
        final Node tgt = n2n[e.target().index()];
        if (src != tgt) {
          // edges between two dummy nodes get the straightening cost
          int cost = defaultEdgeCost;
          if (!conflictEdges.getBool(e)) {
            boolean sourceIsDummy = isDummy(graph, e.source());
            boolean targetIsDummy = isDummy(graph, e.target());

            if (sourceIsDummy && targetIsDummy)
              cost = straighteningFactor;
          }
          if (topNode && i == 0) {
            // the middle edge of a node with odd out-degree
            // is penalized more heavily
            cost += 4 * defaultEdgeCost;
          }
          costs[pos] = cost;
        }
      }
    }

    // the middle incoming edge of a node with odd in-degree
    // is penalized more heavily
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final boolean topNode = ((nc.node().inDegree() & 1) == 1);
      if (topNode) {
        int i = -nc.node().inDegree() / 2;
        for (Edge e = nc.node().firstInEdge(); e != null;
             e = e.nextInEdge(), i++) {
          final Node src = n2n[e.source().index()];
          final Node tgt = n2n[e.target().index()];
          if (src != tgt && i == 0) { // middle edge
            costs[e.index()] += 4 * defaultEdgeCost;
          }
        }
      }
    }

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int pos = e.index();
      costs[pos] *= 1d-(.1d*Math.min(8, e.source().outDegree() + e.target().inDegree() - 2));
      if (conflictEdges.getBool(e))
        costs[pos] *= 0.5;
    }

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Edge e = nc.node().firstOutEdge();
      int cost = 0;
      for(; e != null; e= e.nextOutEdge()) {
        final int pos = e.index();
        if ((cost = costs[pos]) > 0) {
          Node src = n2n[e.source().index()];
          Node tgt = n2n[e.target().index()];
          Node rootNode = g.createNode();
          e2n[pos] = rootNode;
          // replace the edge by a node connected to both end nodes
          Edge srcEdge = g.createEdge(rootNode, src);
          Edge tgtEdge = g.createEdge(rootNode, tgt);
          weights.setInt(srcEdge, cost);
          weights.setInt(tgtEdge, cost);
          // set desired positions
          double srcX = positionScale * graph.getSourcePointRel(e).getX();
          double tgtX = positionScale * graph.getTargetPointRel(e).getX();
          if (srcX > tgtX) { // edge starts to the right of the end node
            int diff = (int) Math.rint(srcX - tgtX);
            minDists.setInt(srcEdge, 0);
            minDists.setInt(tgtEdge, diff);
            ranks.setInt(rootNode, Math.min(ranks.getInt(src),
                ranks.getInt(tgt) - diff));
          }
          else { // edge starts to the left of the end node
            int diff = (int) Math.rint(tgtX - srcX);
            minDists.setInt(srcEdge, diff);
            minDists.setInt(tgtEdge, 0);
            ranks.setInt(rootNode, Math.min(ranks.getInt(src) - diff,
                                            ranks.getInt(tgt)));
          }
          // only one of the two edges is marked as tight
          if (ranks.getInt(src) - ranks.getInt(rootNode) ==
              minDists.getInt(srcEdge)) {
            tight.setBool(srcEdge, true);
          }
          else
            tight.setBool(tgtEdge, true);
        }
      }
    }

    if (!useDummyEdges) {
      // mark the edges of the connecting edges' nodes as tight
      for (int l = 0; l < layers.length - 1; l++) { // check all but last
        Edge e = inplaceEdge[l];
        for (EdgeCursor ec = e2n[e.index()].outEdges(); ec.ok();
             ec.next()) {
          tight.setBool(ec.edge(), true);
        }
      }
    }
    if (useDummyEdges)
      RankAssignments.simplex(g, ranks, weights, minDists,
                              maximalDuration);
    else
      RankAssignments.simplex(g, ranks, weights, minDists,
                              tight, null, true, maximalDuration);
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node node = nodes.node();
      double x = (double)ranks.getInt(n2n[node.index()]) /
                 (double)positionScale;
      graph.setCenter(node, x, graph.getCenterY(node));
    }

    for (EdgeCursor ac = addedEdges.edges(); ac.ok(); ac.next()) {
      graph.removeEdge(ac.edge());
    }
  }

  /**
   * Adds the given amount to the rank of the given node.
   * @param n the node in question
   * @param ranks the current ranking
   * @param diff the amount by which this value should be increased.
   */
  private static void addToNodeValue(Node n, NodeMap ranks, int diff) {
    ranks.setInt(n, ranks.getInt(n) + diff);
  }

  protected int getCost(Graph g, NodeMap ranks, EdgeMap weights,
                        EdgeMap dists) {
    int cost = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      cost += (ranks.getInt(e.target()) - ranks.getInt(e.source()) -
               dists.getInt(e)) * weights.getInt(e);
    }
    return cost;
  }


  protected static boolean isDummy(LayoutGraph graph, Node node) {
    if (graph.getWidth(node) > 1) {
      return false;
    }
    if (node.inDegree() == 1 && node.outDegree() == 1)
      return true;
    return false;
  }

}
