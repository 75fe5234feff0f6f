package y.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.Maps;

/**
 * Betweenness centrality computation for the edges of a graph.
 */
class BetweennessCentrality {
  //The seed value for the PRNG.
  private static final long SEED = 1234;
  private NodeMap nodeFilter;

  //The mode in which the algorithm runs.
  private int mode;

  //The maximum path length to consider.
  private int maxLength;

  //Tells whether or not an intermediate dependency sum should be tracked per node.
  private boolean enabled;

  /**
   * Creates a new betweenness algorithm instance.
   */
  BetweennessCentrality() {
    setMode(0);
    setMaxLength(10);
    setEnabled(false);
  }

  /**
   * Assigns random values to all edges between the given nodes.
   */
  private void randomizeEdges(Graph graph, NodeList nodes, EdgeMap edgeValues) {
    Random rnd = new Random(SEED);

    //Mark all given nodes.
    final NodeMap filter;
    filter = Maps.createIndexNodeMap(new boolean[graph.N()]);
    for(NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      filter.setBool(node, true);
    }

    for(NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node current = nc.node();
      boolean isFiltered;

      for(Edge inEdge = current.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
        isFiltered = filter.getBool(inEdge.source());
        if(isFiltered) {
          edgeValues.setDouble(inEdge, rnd.nextDouble());
        }
      }

      for(Edge outEdge = current.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
        isFiltered = filter.getBool(outEdge.target());
        if(isFiltered) {
          edgeValues.setDouble(outEdge, rnd.nextDouble());
        }
      }
    }
  }

  /**
   * Accumulates shortest path distance statistics in order to compute betweenness centrality.
   */
  private void accumulateBetweenness(Graph graph, NodeList nodes, EdgeMap edgeValues) {
    NodeState[] ns = new NodeState[graph.N()];
    initEdgeValues(nodes, edgeValues, 0.0);

    //For each node -> consider that as a shortest path start node.
    for(NodeCursor nc = sampleNodes(nodes).nodes(); nc.ok(); nc.next()) {
      Node s = nc.node();
      if(isNodeEligible(s)) {
        NodeList stack = new NodeList();
        //Prepare stack and list values.
        for(NodeCursor nc1 = nodes.nodes(); nc1.ok(); nc1.next()) {
          Node current = nc1.node();
          ns[current.index()] = new NodeState(current);
        }
        //Use as FIFO queue to hold nodes with known shortest-path distances.
        NodeList queue = new NodeList();
        queue.add(s);
        //Store the count & distance values of the start node.
        NodeState nsS = ns[s.index()];
        nsS.count = 1d;
        nsS.distance = 0;
        for(Node current; !queue.isEmpty(); ) {
          //Dequeue next adjacent node and place it on the stack:
          current = queue.popNode();
          stack.addFirst(current);

          NodeState nsCurrent = ns[current.index()];
          //For all adjacent neighbour nodes:
          for(EdgeCursor ec = current.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            Node neighbour = edge.opposite(current);
            if(isNodeEligible(neighbour) && ns[neighbour.index()] != null) {
              NodeState nsNeighbour = ns[neighbour.index()];
              //Found a shortest path via 'current' to the 'neighbour' node:
              if(nsNeighbour.distance < 0) {
                nsNeighbour.distance = nsCurrent.distance + 1;
                if(getMode() != 2 || nsNeighbour.distance <= getMaxLength()) {
                  //Enqueue 'neighbour' into the FIFO queue:
                  queue.add(nsNeighbour.getNode());
                }
              }
              //Retrieved another distinct shortest path count via 'current' to 'neighbour':
              if(nsNeighbour.distance == nsCurrent.distance + 1) {
                nsNeighbour.count = nsNeighbour.count + nsCurrent.count;
                nsNeighbour.edges.add(edge);
              }
            }
          }
        }
        double sum;
        //Unless 'stack' is empty:
        while(!stack.isEmpty()) {
          Node current = stack.popNode();
          NodeState nsCurrent = ns[current.index()];
          //Get all edges of the current node:
          for(EdgeCursor ec = nsCurrent.edges.edges(); ec.ok(); ec.next()) {
            Edge nodeEdge = ec.edge();
            NodeState nsNeighbour = ns[nodeEdge.opposite(current).index()];
            //If enabled -> track the intermediate node dependency sum:
            if(isEnabled()) {
              sum = nsCurrent.dependency + 1.0;
              nsNeighbour.dependency += sum;
              //Adjust the edge value that corresponds to 'nodeEdge':
              edgeValues.setDouble(nodeEdge,
                                   edgeValues.getDouble(nodeEdge) + sum * nsNeighbour.count);
            }
            else {
              //Dependency share of 'nsNeighbour' via 'nodeEdge':
              if(nsCurrent.count > 0.0) {
                sum = ((1.0 + nsCurrent.dependency) * nsNeighbour.count) / nsCurrent.count;
              }
              else {
                sum = 0.0;
              }
              //Adjust the node value that corresponds to 'nsNeighbour':
              nsNeighbour.dependency += sum;
              //Adjust the edge value that corresponds to 'nodeEdge':
              edgeValues.setDouble(nodeEdge, edgeValues.getDouble(nodeEdge) + sum);
            }
          }
        }
      }
    }
  }

  /**
   * Tells whether or not the specified node is eligible for betweenness analysis.
   */
  protected boolean isNodeEligible(Node node) {
    return nodeFilter == null || nodeFilter.getInt(node) > 0;
  }

  /**
   * Returns the list of nodes to use as start node of a shortest path.
   */
  protected NodeList sampleNodes(NodeList nodes) {
    if(getMode() == 1) {
      Random rnd = new Random(SEED);
      NodeList subset = new NodeList();

      //Use List and add/remove functions for fast random access.
      List pool = new ArrayList(nodes);

      //Calculate sample size using the formula:
      //[Math.round(log2(nodeCount) * 10)]
      int targetSize = Math.min(nodes.size(),
                                (int)Math.round(10 * (Math.log(nodes.size()) / Math.log(2))));

      for(int i = 0; i < targetSize; ++i) {
        int index = rnd.nextInt(pool.size());
        subset.add(pool.get(index));

        //Remove the chosen element to prevent selecting it again.
        if(index == pool.size() - 1) {
          pool.remove(pool.size() - 1); //Removal has O(1) complexity in this case.
        }
        else {
          pool.set(index, pool.remove(pool.size() - 1));
        }
      }
      return subset;
    }
    else {
      return nodes;
    }
  }

  /**
   * Computes the edge betweenness values for all nodes of the graph.
   */
  void compute(Graph graph, EdgeMap edgeValues) {
    //Copy all nodes of the graph.
    NodeList nodes = new NodeList(graph.nodes());
    computeForNodes(graph, nodes, edgeValues);
  }

  /**
   * Computes the edge betweenness values for the given nodes.
   */
  void computeForNodes(Graph graph, NodeList nodes, EdgeMap edgeValues) {
    if(graph.edgeCount() == 0 || nodes.isEmpty()) {
      return;
    }
    if(getMode() == 3) {
      randomizeEdges(graph, nodes, edgeValues);
    }
    else {
      accumulateBetweenness(graph, nodes, edgeValues);
    }
  }

  /**
   * Computes the edge betweenness values for the given nodes, considering only nodes
   * with a positive value in the given filter map.
   */
  void computeFiltered(Graph graph, NodeList nodes, NodeMap filteredNodes, EdgeMap edgeValues) {
    if(graph.E() == 0 || nodes.isEmpty()) {
      return;
    }

    this.nodeFilter = filteredNodes;
    computeForNodes(graph, nodes, edgeValues);
    this.nodeFilter = null;
  }

  /**
   * Sets the betweenness algorithm mode.
   */
  void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * Returns the betweenness algorithm mode.
   */
  int getMode() {
    return mode;
  }

  /**
   * Returns the maximum path length to consider.
   * @see #setMaxLength
   */
  int getMaxLength() {
    return maxLength;
  }

  /**
   * Sets the maximum path length to consider.
   * Only used in mode 2.
   * Must be greater than 1.
   * @see #getMaxLength()
   */
  void setMaxLength(int maxLength) {
    if(maxLength <= 1) {
      throw new IllegalArgumentException("Maximum path length must be greater than 1.");
    }
    this.maxLength = maxLength;
  }

  /**
   * Tells whether or not an intermediate dependency sum should be tracked per node.
   * @see #setEnabled(boolean)
   */
  boolean isEnabled() {
    return enabled;
  }

  /**
   * Specifies whether or not an intermediate dependency sum should be tracked per node.
   * @see #isEnabled()
   */
  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Sets the value of all eligible edges.
   */
  protected void initEdgeValues(NodeList nodes, EdgeMap edgeValues, double val) {
    for(NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node current = nc.node();
      if(isNodeEligible(current)) {
        for(Edge oe = current.firstOutEdge(); oe != null; oe = oe.nextOutEdge()) {
          Node neighbour = oe.opposite(current);
          if(isNodeEligible(neighbour)) {
            edgeValues.setDouble(oe, val);
          }
        }
        for(Edge ie = current.firstInEdge(); ie != null; ie = ie.nextInEdge()) {
          Node neighbour = ie.opposite(current);
          if(isNodeEligible(neighbour)) {
            edgeValues.setDouble(ie, val);
          }
        }
      }
    }
  }

  //Per-node state of the shortest path search.
  private static class NodeState {
    private final Node node;

    //Accumulated dependency of the node.
    private double dependency;

    //Node path counter of the node.
    private double count;

    //Current distance of the node.
    private int distance;

    //Edges that are part of a shortest path to the node.
    private final EdgeList edges;

    NodeState(Node n) {
      this.node = n;
      this.dependency = 0;
      this.count = 0;
      this.distance = Integer.MIN_VALUE;
      this.edges = new EdgeList();
    }

    Node getNode() {
      return node;
    }
  }
}
