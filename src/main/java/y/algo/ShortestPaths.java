package y.algo;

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
import y.base.YCursor;
import y.base.YList;
import y.util.BoundedQueue;
import y.util.DataProviders;
import y.util.Maps;
import y.util.pq.BHeapDoubleNodePQ;
import y.util.pq.DoubleNodePQ;

/**
 * Methods which implement specially tuned algorithms for
 * shortest paths computations.
 */
public class ShortestPaths
{

  private ShortestPaths() {}

  /**
   *  Finds shortest paths from a single source node to all other nodes of a graph
   *  whose edges all have the same cost.
   *  @param graph the graph to traverse.
   *  @param source the source node of shortest paths.
   *  @param directed <code>true</code> when links must be treated as directed edges.
   *  @param distances [an OUT-parameter] distances[i] will hold the number of edges of the
   *  path from <code>source</code> to the node having index i, indexed by the indexes of the nodes.
   */
  public static void uniform(final Graph graph, final Node source, final boolean directed, final double[] distances) {
    uniform(graph, source, directed, distances, new Edge[graph.N()]);
  }

  /**
   *  Finds shortest paths from a single source node to all other nodes of a graph
   *  whose edges all have the same cost. The reachable nodes are generated
   *  layer by layer by a breadth first search starting at the source node.
   *  Nodes that cannot be reached keep the distance <code>Double.POSITIVE_INFINITY</code>.
   *  @param graph the graph to traverse.
   *  @param source the source node of shortest paths.
   *  @param directed <code>true</code> when links must be treated as directed edges.
   *  @param distances [an OUT-parameter] distances[i] will hold the number of edges of the
   *  path from <code>source</code> to the node having index i, indexed by the indexes of the nodes.
   *  @param spanningForest [an OUT-parameter] spanningForest[node.index()] will
   *  hold the edge which led to node from another node on the path.
   *  indexed by the indexes of the nodes.
   */
  public static void uniform(final Graph graph, final Node source, final boolean directed, final double[] distances, final Edge[] spanningForest) {
    final int abortFlag = GraphConnectivity.abortFlag;
    final int nodeCount = graph.N();
    // nodes which have been reached but not yet treated, in the order of their distance.
    final BoundedQueue reachableNodes = new BoundedQueue(nodeCount + 1);
    // initially only the distance of the source is known, distances to other nodes are +Infinity.
    for (int i = 0; i < nodeCount; ++i) {
      spanningForest[i] = null;
      distances[i] = Double.POSITIVE_INFINITY;
      if (abortFlag != 0) {
        break;
      }
    }
    distances[source.index()] = 0.0d;
    spanningForest[source.index()] = graph.firstEdge(); // a dummy edge
    reachableNodes.append(source);
    // handling layers one after one
    while (!reachableNodes.isEmpty()) {
      // filtering next node on the current layer..
      final Node currentNode = (Node) reachableNodes.pop();
      final double nextNodeDistance = distances[currentNode.index()] + 1.0d;
      // scanning each associated outgoing link.
      Edge currentLink = currentNode.firstOutEdge();
      while (true) {
        while (currentLink != null) {
          final int adjacentNodeIndex = currentLink.target().index();
          final Edge shortestPathEdge = spanningForest[adjacentNodeIndex];
          if (abortFlag != 0) {
            break;
          }
          // did we already treat this node?
          if (shortestPathEdge == null) {
            // no, mark it as being generated and put it in the list for its treatment.
            spanningForest[adjacentNodeIndex] = currentLink;
            distances[adjacentNodeIndex] = nextNodeDistance;
            reachableNodes.append(currentLink.target());
          }
          currentLink = currentLink.nextOutEdge();
        }
        if (directed) {
          // when the graph is directed, we only consider links
          // starting at the current node
          break;
        }
        currentLink = currentNode.firstInEdge();
        // check in each link of the current.
        while (currentLink != null) {
          final int adjacentNodesIndex = currentLink.source().index();
          final Edge shortestPathEdge = spanningForest[adjacentNodesIndex];
          if (abortFlag != 0) {
            break;
          }
          // did we already treat this node?
          if (shortestPathEdge == null) {
            // no, mark it as being generated and put it in the list for its treatment.
            spanningForest[adjacentNodesIndex] = currentLink;
            distances[adjacentNodesIndex] = nextNodeDistance;
            reachableNodes.append(currentLink.source());
          }
          currentLink = currentLink.nextInEdge();
        }
        break;
      }
    }
    spanningForest[source.index()] = null;
  }


  /**
   *  Like {@link #uniform(Graph,Node,boolean,double[],Edge[])}, but stores the results in node maps.
   *  @param g              the graph to traverse
   *  @param src            the source node of shortest paths
   *  @param dir            <code>true</code> when links must be treated as directed edges.
   *  @param distance       NodeMap holding mapping from node to distance from source.
   *                        It is an out-parameter.
   *  @param predecessor    NodeMap holding mapping from node to its predecessor edge on a shortest path from the source.
   *                        It is an out-parameter.
   */
  public static void uniform(final Graph g, final Node src, final boolean dir, final NodeMap distance, final NodeMap predecessor) {
    final double[] dists = newNodeDoubles(g);
    final Edge[] preds = newNodeEdges(g);
    uniform(g,src,dir, dists, preds);
    storeNodeDoubles(g,dists,distance);
    storeNodeEdges(g,preds,predecessor);
  }


  /**
  *  This algorithm finds shortest paths from a single source node to all other
  *  nodes of a directed acyclic graph. It permits negative edge costs.
  *  @param g the graph to traverse.
  *  @param src the source of the shortest paths.
  *  @param costs an array of edge costs. The values may be positive, negative, or mixed.
  *  @param distance [an OUT-parameter] indicates the shortest distance from the source node
  *  to all other nodes of the graph; +Infinity if a node cannot be reached.
  *  @return false iff the graph has directed cycles, which prevents us from correctly applying
  *  the algorithm.
  */
  public static boolean acyclic(final Graph g, final Node src, final double[] costs, final double[] distance) {
    return acyclic(g, src, costs, distance, new Edge[g.N()]);
  }


  /**
  *  This algorithm finds shortest paths from a single source node to all other
  *  nodes of a directed acyclic graph. The nodes are handled in topological order,
  *  so it works in time linear to the graph size. It permits negative edge costs.
  *  <p>
  *  The individual shortest paths from the source node form a common spanning tree,
  *  encoded by the <code>pred</code> parameter which maps a node <code>n</code> to an
  *  edge <code>e</code> such that the other end of <code>e</code> is the predecessor of
  *  <code>n</code> in a shortest path originating from the source node.
  *  </p>
  *  @param g the graph to traverse.
  *  @param src the source of the shortest paths.
  *  @param costs an array of edge costs. The values may be positive, negative, or mixed.
  *  @param distance [an OUT-parameter] indicates the shortest distance from the source node
  *  to all other nodes of the graph; +Infinity if a node cannot be reached.
  *  @param pred [an OUT-parameter] spanning tree of the graph; indexed by the indexes of
  *  the nodes; pred[n.index()] is the edge going towards the source node
  *  @return false iff the graph has directed cycles, which prevents us from correctly applying
  *  the algorithm.
  */
  public static boolean acyclic(final Graph g, final Node src, final double[] costs, final double[] distance, final Edge[] pred) {
    final int abortFlag = GraphConnectivity.abortFlag;
    final int nodeCount = g.N();
    // store the relative order of each node in the hierarchy
    final int[] sequence = new int[nodeCount];
    // we simply appeal to NodeOrders for determining the hierarchical position.
    if (!NodeOrders.topological(g,sequence)) {
      return false;
    }
    // ..now find out an array indexed by the appropriate positions which yields
    // hierarchically ordered nodes
    final Node[] nodeSequence = new Node[nodeCount];
    {
      NodeCursor nodes = g.nodes();
      while (nodes.ok()) {
        final Node n = nodes.node();
        nodeSequence[sequence[n.index()]] = n;
        nodes.next();
        if (abortFlag != 0) {
          break;
        }
      }
    }
    // initialize all distances to +Infinity and the source distance to 0.
    for (int i = 0; i < nodeCount; ++i) {
      distance[i] = Double.POSITIVE_INFINITY;
      pred[i] = null;
      if (abortFlag != 0) {
        break;
      }
    }
    distance[src.index()] = 0.0d;
    pred[src.index()] = (g.E() == 0) ? null : g.firstEdge(); // a dummy edge..
    for (int i = 0; i < nodeCount; ++i) {
      final Node currentNode = nodeSequence[i];
      final int currentIndex = currentNode.index();
      // due to the topological order the distance of the currentNode has already its final value.
      if (pred[currentIndex] == null) {
        continue; // the current node has not been reached from the source, we leave it
      }
      final double currentDistance = distance[currentIndex];
      for (Edge e = currentNode.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        final int outEdgesIndex = e.index();
        final Node target = e.target();
        final int targetIndex = target.index();
        // a new shortest path has been found if either its target node is not yet reached
        // or the current path is better than a previously leading path
        if (pred[targetIndex] == null || currentDistance+costs[outEdgesIndex] < distance[targetIndex]) {
          distance[targetIndex] = currentDistance+costs[outEdgesIndex];
          pred[targetIndex] = e;
        }
        if (abortFlag != 0) {
          break;
        }
      }
    }
    pred[src.index()] = null;
    return true;
  }

  /**
   * Like {@link #acyclic(Graph,Node,double[],double[],Edge[])}, but uses a data provider
   * for the edge costs and stores the results in node maps.
   * @param g the graph to traverse.
   * @param src the source of the shortest paths.
   * @param costs a DataProvider mapping edges to cost values. The values may be positive, negative, or mixed.
   * @param distance [an OUT-parameter] indicates the shortest distance from the source node
   * to all other nodes of the graph.
   * @param pred [an OUT-parameter] maps each node to the edge going towards the source node.
   * @return false iff the graph has directed cycles, which prevents us from correctly applying
   * the algorithm.
   */
  public static boolean acyclic(final Graph g, final Node src, final DataProvider costs, final NodeMap distance, final NodeMap pred) {
    final double[] c = edgeValues(g, costs);
    final double[] dists = newNodeDoubles(g);
    final Edge[] preds = newNodeEdges(g);
    final boolean res = acyclic(g, src, c, dists, preds);
    storeNodeDoubles(g, dists, distance);
    storeNodeEdges(g, preds, pred);
    return res;
  }

  /**
   *  Using Dijkstra's algorithm, this method computes the shortest distances from
   *  a designated source node to each other reachable node of the graph.
   *  Edge costs must be non-negative.
   * @param g the graph to traverse.
   * @param src the source node of shortest paths.
   * @param directed <code>true</code> when links must be treated as directed edges.
   * @param costs array of edge weights, must be non-negative.
   * @param distance [an OUT-parameter] indicates the shortest distance from the source node
   *  to all other nodes in the graph; +Infinity if a node cannot be reached.
   */
  public static void dijkstra(final Graph g, final Node src, final boolean directed, final double[] costs, final double[] distance) {
    dijkstra(g, src, directed, costs,distance,new Edge[g.N()]);
  }


  /**
  *  Using Dijkstra's algorithm, this method builds a shortest path tree from
  *  a designated source node to each other reachable node of the graph.
  *  <code>pred[node.index()]</code> is the predecessor edge of <code>node</code>
  *  on a shortest path from the source <code>src</code>.
  *  Edge costs must be non-negative.
  * @param g the graph to traverse.
  * @param src the source node of shortest paths.
  * @param directed <code>true</code> when links must be treated as directed edges.
  * @param costs array of edge weights, must be non-negative.
  * @param distance [an OUT-parameter] indicates the shortest distance from the source node
  *  to all other nodes in the graph; +Infinity if a node cannot be reached.
  * @param pred [an OUT-parameter] spanning tree of the graph; indexed by the indexes of
  * the nodes; pred[n.index()] is the edge going towards the source node
  */
  public static void dijkstra(final Graph g, final Node src, final boolean directed, final double[]costs, final double[] distance, final Edge[] pred) {
    final int abortFlag = GraphConnectivity.abortFlag;
    // for extracting the minimum distance node from the list, we use a binary heap
    final DoubleNodePQ nodeOrder = new BHeapDoubleNodePQ(g);
    final int nodeCount = g.N();
    // initially, we know that we reach at most the src
    for (int i = 0; i < nodeCount; ++i) {
      pred[i] = null;
      distance[i] = Double.POSITIVE_INFINITY;
      if (abortFlag != 0) {
        break;
      }
    }
    distance[src.index()] = 0.0d;

    nodeOrder.add(src, 0.0d);

    // handling next closest node..
    while (!nodeOrder.isEmpty()) {
      final Node currentNode = nodeOrder.removeMin();
      final double currentDistance = distance[currentNode.index()];
      for (Edge outEdge = currentNode.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
        final int outEdgeIndex = outEdge.index();
        final Node target = outEdge.target();
        final int targetIndex = target.index();
        final double newDistance = currentDistance+costs[outEdgeIndex];
        final Edge nodePred = pred[targetIndex];
        if (abortFlag != 0) {
          break;
        }
        if (nodePred == null && target != src) {
          // the node is reached for the first time
          distance[targetIndex] = newDistance;
          nodeOrder.add(target,newDistance);
          pred[targetIndex] = outEdge;
        } else if (newDistance < distance[targetIndex]) {
          // a better path has been found
          distance[targetIndex] = newDistance;
          nodeOrder.decreasePriority(target, newDistance);
          pred[targetIndex] = outEdge;
        }
      }
      if (!directed) {
        for (Edge inEdge = currentNode.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
          final int inEdgeIndex = inEdge.index();
          final Node source = inEdge.source();
          final int sourceIndex = source.index();
          final double newDistance = currentDistance+costs[inEdgeIndex];
          final Edge nodePred = pred[sourceIndex];
          if (abortFlag != 0) {
            break;
          }
          if (nodePred == null && source != src) {
            // the node is reached for the first time
            distance[sourceIndex] = newDistance;
            nodeOrder.add(source,newDistance);
            pred[sourceIndex] = inEdge;
          } else if (newDistance < distance[sourceIndex]) {
            // a better path has been found
            distance[sourceIndex] = newDistance;
            nodeOrder.decreasePriority(source, newDistance);
            pred[sourceIndex] = inEdge;
          }
        }
      }
    }
  }

  /**
   * Like {@link #dijkstra(Graph,Node,boolean,double[],double[],Edge[])}, but uses a data provider
   * for the edge costs and stores the results in node maps.
   * @param g the graph to traverse.
   * @param src the source node of shortest paths.
   * @param directed <code>true</code> when links must be treated as directed edges.
   * @param costs a DataProvider mapping edges to non-negative cost values.
   * @param distance [an OUT-parameter] the shortest distance from the source node to each node.
   * @param pred [an OUT-parameter] maps each node to the edge going towards the source node.
   */
  public static void dijkstra(final Graph g, final Node src, final boolean directed, final DataProvider costs, final NodeMap distance, final NodeMap pred) {
    final double[] c = edgeValues(g, costs);
    final double[] dists = newNodeDoubles(g);
    final Edge[] preds = newNodeEdges(g);
    dijkstra(g, src, directed, c, dists, preds);
    storeNodeDoubles(g, dists, distance);
    storeNodeEdges(g, preds, pred);
  }


  /**
   *  This algorithm finds a shortest path from a single source node to a single
   *  destination node of a graph when each edge has a non negative weight.
   *  It runs like a bidirectional dijkstra.
   *  @param g the graph to traverse.
   *  @param src the source node of shortest paths.
   *  @param dst the destination node of shortest paths.
   *  @param directed if false a shortest path between src and dst may go against
   *          edge direction.
   * @param weight edge weights.
   * @param pred [an OUT-parameter] a set of edges describing the computed shortest path.
   * @return the shortest distance cost between src and dst, +Infinity if no path exists.
   */
  public static double singleSourceSingleSink(final Graph g, final Node src, final Node dst, final boolean directed, final double[] weight, final Edge[] pred) {
    return bidirectionalSearch(g, src, dst, directed, weight, pred);
  }


  /**
   *  This algorithm finds a shortest path from a single source node to a single
   *  destination node of a graph when each edge is associated with a non negative weight value.
   *  @param g the graph to traverse.
   *  @param src the source node of shortest paths.
   *  @param dst the destination node of shortest paths.
   *  @param directed if false a shortest path between src and dst may go against
   *          edge direction.
   * @param weight edge weights.
   * @return an edge path between <code>src</code> and
   *  <code>dst</code> if any, an empty list otherwise.
   */
  public static EdgeList singleSourceSingleSink(final Graph g, final Node src, final Node dst, final boolean directed, final double[] weight) {
    final Edge[] pred = new Edge[g.N()];
    return (singleSourceSingleSink(g, src, dst, directed, weight, pred) == Double.POSITIVE_INFINITY) ? new EdgeList() : constructEdgePath(src, dst, pred);
  }



  /**
   *  This algorithm finds a shortest path from a single source node to a single
   *  destination node of a graph when each edge has a non negative weight.
   *  @param g the graph to traverse.
   *  @param src the source node of shortest paths.
   *  @param dst the destination node of shortest paths.
   *  @param directed if false a shortest path between src and dst may go against
   *          edge direction.
   * @param weight edge weights.
   * @return an edge path between <code>src</code> and
   *  <code>dst</code> if any, an empty list otherwise.
   */
public static EdgeList singleSourceSingleSink(final Graph g, final Node src, final Node dst, final boolean directed, final DataProvider weight) {
    final double[] c = edgeValues(g,weight);
    return singleSourceSingleSink(g, src, dst, directed, c);
  }

  /**
   * This algorithm finds a shortest path from a single source node to a single
   * destination node of a graph when each edge has a non negative weight.
   *
   * @param g the graph to traverse.
   * @param src the source node of shortest paths.
   * @param dst the destination node of shortest paths.
   * @param directed if false a shortest path between src and dst may go against
   *          edge direction.
   * @param cost edge weights.
   * @param pred [an OUT-parameter] a set of edges describing the computed shortest path.
   * @return the shortest distance cost between src and dst, +Infinity if no path exists.
   */
  public static double singleSourceSingleSink(final Graph g, final Node src, final Node dst, final boolean directed, final DataProvider cost, final NodeMap pred) {
    final double[] c = edgeValues(g,cost);
    final Edge[] predEdges = newNodeEdges(g);
    final double dist = bidirectionalSearch(g,src,dst,directed,c,predEdges);
    storeNodeEdges(g,predEdges,pred);
    return dist;
  }


  /**
   *  Bidirectional dijkstra search: one tree grows from the source node and one
   *  from the destination node, alternately, until both meet on a shortest path.
   *  @param g the graph to traverse.
   *  @param src the source node of shortest paths.
   *  @param dst the destination node of shortest paths.
   *  @param directed if false a shortest path between src and dst may go against
   *          edge direction.
   * @param weight edge weights.
   * @param pred [an OUT-parameter] a set of edges describing the computed shortest path.
   * @return the shortest distance cost between src and dst, +Infinity if no path exists.
   */
 private static double bidirectionalSearch(final Graph g, final Node src, final Node dst, final boolean directed, final double[] weight, final Edge[] pred) {
    final int abortFlag = GraphConnectivity.abortFlag;
    final Node[] endPoint = new Node[2];
    endPoint[0] = src;
    endPoint[1] = dst;
    final double[][] dist = new double[2][g.N()];
    final Edge[][] spanningForest = new Edge[2][g.N()];
    final DoubleNodePQ[] treeQueue = new DoubleNodePQ[2];
    treeQueue[0] = new BHeapDoubleNodePQ(g);
    treeQueue[1] = new BHeapDoubleNodePQ(g);
    treeQueue[0].add(endPoint[0], 0.0d);
    treeQueue[1].add(endPoint[1], 0.0d);
    // true as long as no node reached by both trees has been found
    boolean firstFound = (src != dst);
    double minDist = 0.0d;

    while (!treeQueue[0].isEmpty() || !treeQueue[1].isEmpty()) {
      for (int i = 0; i < 2; ++i) {
        if (!treeQueue[i].isEmpty()) {
          final Node currentNode = treeQueue[i].removeMin();
          final int currentIndex = currentNode.index();
          // if the node is reached by the other tree too and lies on a path of
          // minimal length, both trees together yield the shortest path.
          if (currentNode == endPoint[1-i] || spanningForest[1-i][currentIndex] != null) {
            if (!treeQueue[1-i].contains(currentNode)) {
              if (dist[0][currentIndex]+dist[1][currentIndex] == minDist) {
                // follow the source tree back to the source node
                Node cursor = currentNode;
                int cursorIndex = cursor.index();
                while (cursor != endPoint[0]) {
                  pred[cursorIndex] = spanningForest[0][cursorIndex];
                  cursor = pred[cursorIndex].opposite(cursor);
                  cursorIndex = cursor.index();
                  if (abortFlag != 0) {
                    break;
                  }
                }
                // follow the destination tree towards the destination node
                cursor = currentNode;
                while (true) {
                  cursorIndex = cursor.index();
                  final Edge nextEdge = spanningForest[1][cursorIndex];
                  if (nextEdge == null) {
                    break;
                  }
                  cursor = nextEdge.opposite(cursor);
                  pred[cursor.index()] = nextEdge;
                  if (abortFlag != 0) {
                    break;
                  }
                }
                return minDist;
              }
            }
          }
          Edge adjacentEdge;
          boolean incoming;
          if (!directed) {
            adjacentEdge = currentNode.firstOutEdge();
            incoming = false;
            if (adjacentEdge == null) {
              adjacentEdge = currentNode.firstInEdge();
              incoming = true;
            }
          } else {
            if (i == 0) {
              adjacentEdge = currentNode.firstOutEdge();
              incoming = false;
            } else {
              adjacentEdge = currentNode.firstInEdge();
              incoming = true;
            }
          }
          while (adjacentEdge != null) {
            final int adjacentEdgeIndex = adjacentEdge.index();
            final Node adjacentNode = adjacentEdge.opposite(currentNode);
            final int adjacentIndex = adjacentNode.index();
            final double currentDistance = dist[i][currentIndex]+weight[adjacentEdgeIndex];
            final Edge currentPred = spanningForest[i][adjacentIndex];
            if (abortFlag != 0) {
              break;
            }
            boolean improved = false;
            if (currentPred == null && adjacentNode != endPoint[i]) {
              // no spanning tree reaches yet this node
              dist[i][adjacentIndex] = currentDistance;
              treeQueue[i].add(adjacentNode,currentDistance);
              improved = true;
            } else if (currentDistance < dist[i][adjacentIndex]) {
              // a better path has been found
              treeQueue[i].decreasePriority(adjacentNode, currentDistance);
              dist[i][adjacentIndex] = currentDistance;
              improved = true;
            }

            if (improved) {
              spanningForest[i][adjacentIndex] = adjacentEdge;
              // case where a shorter path via this node may be found..
              if (adjacentNode == endPoint[1-i] || spanningForest[1-i][adjacentIndex] != null) {
                if (firstFound || dist[0][adjacentIndex]+dist[1][adjacentIndex] < minDist) {
                  firstFound = false; // first path found..
                  minDist = dist[0][adjacentIndex]+dist[1][adjacentIndex];
                }
              }
            }

            adjacentEdge = incoming ? adjacentEdge.nextInEdge() : adjacentEdge.nextOutEdge();
            if (adjacentEdge == null && !directed && !incoming) {
              adjacentEdge = currentNode.firstInEdge();
              incoming = true;
            }
          }
        }
      }
    }
    pred[dst.index()] = null;
    return Double.POSITIVE_INFINITY;
  }


  /**
   *  This algorithm finds shortest paths from a single source node to all other
   *  nodes of a graph with arbitrary edge costs, which may be negative.
   *  It is slower than the other methods; its worst case execution is <code>O(mn)</code>.
   *  @param g the graph to traverse.
   *  @param src the source of the shortest paths.
   *  @param directed if false a shortest path may go against edge direction.
   *  @param costs edge weights.
   *  @param distance [an OUT-parameter] indicates the shortest distance from the source node
   *  to all other nodes of the graph.
   *  @return false iff a negative cycle is reachable from the source node.
   */
public static boolean bellmanFord(final Graph g, final Node src, final boolean directed, final double[] costs, final double[] distance) {
    return (bellmanFord(g, src, directed,costs,distance,new Edge[g.N()]));
  }



  /**
   *  This algorithm finds shortest paths from a single source node to all other
   *  nodes of a graph with arbitrary edge costs, which may be negative.
   *  It is slower than the other methods; its worst case execution is <code>O(mn)</code>.
   *  If the distances still change after <code>n</code> rounds, a negative cycle is
   *  reachable from the source node.
   *  @param g the graph to traverse.
   *  @param src the source of the shortest paths.
   *  @param directed if false a shortest path may go against edge direction.
   *  @param costs edge weights.
   *  @param distance [an OUT-parameter] indicates the shortest distance from the source node
   *  to all other nodes of the graph.
   *  @param predecessorEdge [an OUT-parameter] spanning tree of the graph; indexed by the indexes of
   *  the nodes; predecessorEdge[n.index()] is the edge going towards the source node
   *  @return false iff a negative cycle is reachable from the source node.
   */
  public static boolean bellmanFord(final Graph g, final Node src, final boolean directed, final double[] costs, final double[] distance, final Edge[] predecessorEdge) {
    final int abortFlag = GraphConnectivity.abortFlag;
    final int nodeCount = g.N();
    // number of completed rounds.
    int iterationCount = 0;
    // This queue registers the nodes whose adjacent edges need revision..
    final BoundedQueue currentNodes = new BoundedQueue(nodeCount+1);
    // A helping array for keeping the information of existence of a node in the queue.
    final boolean[] alreadyInQueue = new boolean[nodeCount];

    // Initially only the source node needs revision..
    for (int i = 0; i < nodeCount; ++i) {
      predecessorEdge[i] = null;
      distance[i] = Double.POSITIVE_INFINITY;
      if (abortFlag != 0) {
        break;
      }
    }
    distance[src.index()] = 0.0d;
    currentNodes.append(src);
    alreadyInQueue[src.index()] = true;

    // null separates the rounds within the queue.
    currentNodes.append(null);

    while (iterationCount < nodeCount) {
      final Node currentNode = (Node) currentNodes.pop();
      if (currentNode == null) { // a round has just been done..
        iterationCount += 1;
        if (currentNodes.isEmpty()) {
          return true; // no more distance changes
        } else {
          // putting a next terminator
          currentNodes.append(null);
        }
        if (abortFlag != 0) {
          break;
        }
      } else {
        final int currentIndex = currentNode.index();
        final double currentDistance = distance[currentIndex];
        alreadyInQueue[currentIndex] = false;
        // re-scanning the edges of this node so that the distance changes are further propagated.
        for (Edge outEdge = currentNode.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
          final int outEdgeIndex = outEdge.index();
          final Node target = outEdge.target();
          final int targetIndex = target.index();
          final double newDistance = currentDistance+costs[outEdgeIndex];
          final Edge nodePred = predecessorEdge[targetIndex];
          if (abortFlag != 0) {
            break;
          }
          if (nodePred == null && target != src || newDistance < distance[targetIndex]) {
            distance[targetIndex] = newDistance;
            predecessorEdge[targetIndex] = outEdge;
            if (!alreadyInQueue[targetIndex]) {
              currentNodes.append(target);
              alreadyInQueue[targetIndex] = true;
            }
          }
        }
        if (!directed) {
          for (Edge inEdge = currentNode.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
            final int inEdgeIndex = inEdge.index();
            final Node source = inEdge.source();
            final int sourceIndex = source.index();
            final double newDistance = currentDistance+costs[inEdgeIndex];
            final Edge nodePred = predecessorEdge[sourceIndex];
            if (abortFlag != 0) {
              break;
            }
            if (nodePred == null && source != src || newDistance < distance[sourceIndex]) {
              distance[sourceIndex] = newDistance;
              predecessorEdge[sourceIndex] = inEdge;
              if (!alreadyInQueue[sourceIndex]) {
                currentNodes.append(source);
                alreadyInQueue[sourceIndex] = true;
              }
            }
          }
        }
      }
    }
    // a predecessor of the source node means that the source lies on a negative cycle.
    if (predecessorEdge[src.index()] != null) {
      return false;
    }

    final boolean[] goodPreds = new boolean[g.N()];
    // 1. mark the edges which are not the predecessor edge of their target
    //    (or, for undirected search, of their source).
    final boolean[] badEdges = new boolean[g.E()];
    {
      EdgeCursor tempEdges = g.edges();
      while (tempEdges.ok()) {
        final Edge currentEdge = tempEdges.edge();
        if (currentEdge != predecessorEdge[currentEdge.target().index()]) {
          badEdges[currentEdge.index()] = true;
        }
        tempEdges.next();
        if (abortFlag != 0) {
          break;
        }
      }
    }

    if (!directed) {
      EdgeCursor tempEdges = g.edges();
      while (tempEdges.ok()) {
        final Edge currentEdge = tempEdges.edge();
        if (currentEdge != predecessorEdge[currentEdge.source().index()]) {
          badEdges[currentEdge.index()] = true;
        }
        tempEdges.next();
        if (abortFlag != 0) {
          break;
        }
      }
    }
    GraphConnectivity.reachable(g, src, directed, badEdges, goodPreds);
    // 2. nodes already explored by markPathEdges.
    final boolean[] containingNodes = new boolean[g.N()];

    // 3. update the predecessor edges starting at each node still waiting in the queue.
    {
      NodeCursor nodes = g.nodes();
      while (nodes.ok()) {
        final Node n = nodes.node();
        final int nodeIndex = n.index();
        final boolean mustCheckPred = alreadyInQueue[nodeIndex];
        if (abortFlag != 0) {
          break;
        }
        if (mustCheckPred && !containingNodes[nodeIndex]) {
          markPathEdges(g, n, directed, goodPreds, containingNodes,predecessorEdge);
        }
        nodes.next();
        if (abortFlag != 0) {
          break;
        }
      }
    }
    // a negative cycle is reachable from the source node.
    return false;
  }

  /**
   *  Like {@link #bellmanFord(Graph,Node,boolean,double[],double[],Edge[])}, but uses a data provider
   *  for the edge costs and stores the results in node maps.
   *  @param g the graph to traverse.
   *  @param src the source of the shortest paths.
   *  @param directed if false a shortest path may go against edge direction.
   *  @param costs edge weights.
   *  @param distance [an OUT-parameter] indicates the shortest distance from the source node
   *  to all other nodes of the graph.
   *  @param predecessorEdge [an OUT-parameter] maps each node to the edge going towards the source node.
   *  @return false iff a negative cycle is reachable from the source node.
   */
  public static boolean bellmanFord(final Graph g, final Node src, final boolean directed, final DataProvider costs, final NodeMap distance, final NodeMap predecessorEdge) {
    final double[] c = edgeValues(g,costs);
    final double[] dists = newNodeDoubles(g);
    final Edge[] preds = newNodeEdges(g);
    final boolean r = bellmanFord(g, src, directed, c,dists,preds);
    storeNodeDoubles(g,dists,distance);
    storeNodeEdges(g,preds,predecessorEdge);
    return r;
  }



  /**
   * Depth first search from <code>src</code> over unexplored nodes; each newly reached
   * node that is marked in <code>goodPreds</code> gets the traversed edge as predecessor edge.
   */
  private static void markPathEdges(final Graph g, final Node src, final boolean directed, final boolean[] goodPreds, final boolean[] exploredNodes, final Edge[] predecessorEdge) {
    final int abortFlag = GraphConnectivity.abortFlag;
    exploredNodes[src.index()] = true;
    for (Edge currentFilteredEdge = src.firstOutEdge(); currentFilteredEdge != null; currentFilteredEdge = currentFilteredEdge.nextOutEdge()) {
      final Node distantNode = currentFilteredEdge.target();
      final int distantIndex = distantNode.index();
      if (abortFlag != 0) {
        break;
      }
      if (!exploredNodes[distantIndex]) {
        if (goodPreds[distantIndex]) {
          predecessorEdge[distantIndex] = currentFilteredEdge;
        }
        markPathEdges(g, distantNode, directed, goodPreds, exploredNodes, predecessorEdge);
      }
    }
    if (!directed) {
      for (Edge currentFilteredEdge = src.firstInEdge(); currentFilteredEdge != null; currentFilteredEdge = currentFilteredEdge.nextInEdge()) {
        final Node distantNode = currentFilteredEdge.source();
        final int distantIndex = distantNode.index();
        if (!exploredNodes[distantIndex]) {
          if (goodPreds[distantIndex]) {
            predecessorEdge[distantIndex] = currentFilteredEdge;
          }
          markPathEdges(g, distantNode, directed, goodPreds, exploredNodes, predecessorEdge);
        }
        if (abortFlag != 0) {
          break;
        }
      }
    }
  }

  /**
   *  This algorithm finds shortest paths from a single source node to all other
   *  nodes of a graph whose edges hold weights.
   *  Depending on the graph and the weights, it applies <code>acyclic</code>,
   *  <code>dijkstra</code> or <code>bellmanFord</code>.
   * @param g the graph to traverse.
   * @param src the source of the shortest paths.
   * @param directed if false a shortest path may go against edge direction.
   * @param costs edge weights.
   * @param distance [an OUT-parameter] indicates the shortest distance from the source node
   * to all other nodes of the graph.
   * @return <code>false</code> iff a negative cycle is reachable from the source node.
   * @see #uniformCost
   * @see #acyclic
   */
  public static boolean singleSource(final Graph g, final Node src, final boolean directed, final double[] costs, final double[] distance) {
    return singleSource(g,src,directed,costs,distance,new Edge[g.N()]);
  }

  /**
   *  This algorithm finds shortest paths from a single source node to all other
   *  nodes of a graph whose edges hold weights.
   *  <ul>
   *  <li> When the graph is directed and acyclic, <code>acyclic</code> is applied.</li>
   *  <li> Otherwise, when no edge cost is negative, dijkstra's algorithm is applied.</li>
   *  <li> Otherwise it relies on a Bellman-Ford algorithm.</li>
   *  </ul>
   *  @param g the graph to traverse.
   *  @param src the source of the shortest paths.
   *  @param directed if false a shortest path may go against edge direction.
   *  @param costs edge weights.
   *  @param distance [an OUT-parameter] indicates the shortest distance from the source node
   *  to all other nodes of the graph.
   *  @param preds [an OUT-parameter] spanning tree of the graph; indexed by the indexes of
   *  the nodes; preds[n.index()] is the edge going towards the source node.
   *  @return <code>false</code> iff a negative cycle is reachable from the source node.
   */
  public static boolean singleSource(final Graph g, final Node src, final boolean directed, final double[] costs, final double[] distance, final Edge[] preds) {
    final int abortFlag = GraphConnectivity.abortFlag;
    if (directed && acyclic(g,src,costs,distance,preds)) {
      return true; // acyclic
    }
    // scanning the edges to find out whether negative costs exist.
    boolean nonNegative = true;
    {
      EdgeCursor edges = g.edges();
      while (edges.ok()) {
        if (costs[edges.edge().index()] < 0.0d) {
          nonNegative = false;
          break;
        }
        edges.next();
        if (abortFlag != 0) {
          break;
        }
      }
    }
    if (nonNegative) {
      dijkstra(g, src, directed, costs,distance,preds);
      return true;
    } else {
      return bellmanFord(g, src, directed,costs, distance,preds);
    }
  }


  /**
   *  Like {@link #singleSource(Graph,Node,boolean,double[],double[],Edge[])}, but uses a data provider
   *  for the edge costs and stores the results in node maps.
   * @param g the graph to traverse.
   * @param src the source of the shortest paths.
   * @param directed if false a shortest path may go against edge direction.
   * @param costs edge weights.
   * @param distance [an OUT-parameter] indicates the shortest distance from the source node
   * to all other nodes of the graph.
   * @param predecessorEdge [an OUT-parameter] maps each node to the edge going towards the source node.
   * @return <code>false</code> iff a negative cycle is reachable from the source node
   * @see #acyclic
   */
public static boolean singleSource(final Graph g, final Node src, final boolean directed, final DataProvider costs, final NodeMap distance, final NodeMap predecessorEdge) {
    final double[] c = edgeValues(g,costs);
    final double[] dists = newNodeDoubles(g);
    final Edge[] preds = newNodeEdges(g);
    final boolean r = singleSource(g,src,directed,c,dists,preds);
    storeNodeDoubles(g,dists,distance);
    storeNodeEdges(g,preds,predecessorEdge);
    return r;
  }


  /**
  *  This algorithm computes the shortest distances between each pair of nodes of a graph.
  *  A temporary node connected to every node is added, Bellman-Ford computes node
  *  potentials from it, the edge costs are reweighted with these potentials so that
  *  they are non-negative, and then Dijkstra's algorithm is run from each node.
  *  The paths themselves are not computed.
  *  @param g the graph.
  *  @param directed false iff edges must be treated as undirected.
  *  @param weight edge weights.
  *  @param distance [an OUT-parameter] field<code> [node_i][node_j] </code> holds the
  *  shortest distance from <code> node_i </code> to <code> node_j </code>.
  *  @return false iff the graph has negative cycles. The <code> distance </code> array isn't
  *  set then.
  */

public static boolean allPairs(final Graph g, final boolean directed, final double[] weight, final double[][] distance) {
    final int abortFlag = GraphConnectivity.abortFlag;
    final int matchedEdgesCount = g.E(); // the edge count of the original graph.
    final Node pivot = g.createNode(); // temporary node connected to every node
    final EdgeList commodityEdges = new EdgeList();
    // ..connect the pivot to each node of graph:
    {
      NodeCursor nodes = g.nodes();
      while (nodes.ok()) {
        final Node n = nodes.node();
        if (n != pivot) {
          final Edge e = g.createEdge(pivot,n);
          commodityEdges.push(e);
        }
        nodes.next();
        if (abortFlag != 0) {
          break;
        }
      }
    }
    final double[] augmentedWeight = new double[g.E()];
    final double[] h = new double[g.N()];
    final Edge[] preTreeEdges = new Edge[g.N()];
    // the pivot edges get cost 0.
    System.arraycopy(weight,0,augmentedWeight,0,matchedEdgesCount);
    boolean hasCycles = false;

    if (!bellmanFord(g,pivot,directed,augmentedWeight,h,preTreeEdges)) {
      hasCycles = true;
    }

    // ...now we remove the just built edges..
    while (!commodityEdges.isEmpty()) {
      final Edge e = commodityEdges.popEdge();
      g.removeEdge(e);
      if (abortFlag != 0) {
        break;
      }
    }
    // .. and the just built pivot.
    g.removeNode(pivot);
    if (hasCycles) {
      return false;
    }
    // reweighting the edges with the node potentials h.
    {
      EdgeCursor edges = g.edges();
      while (edges.ok()) {
        final Edge e = edges.edge();
        final int eIndex = e.index();
        augmentedWeight[eIndex] = h[e.source().index()]+weight[eIndex]-h[e.target().index()];
        edges.next();
        if (abortFlag != 0) {
          break;
        }
      }
    }
    // applying now Dijkstra's algorithm for each node.
    {
      NodeCursor nodes = g.nodes();
      while (nodes.ok()) {
        dijkstra(g, nodes.node(), directed, augmentedWeight, distance[nodes.node().index()],preTreeEdges);
        nodes.next();
        if (abortFlag != 0) {
          break;
        }
      }
    }
    // get back to the real distances by undoing the reweighting.
    final int firstCount = Math.min(g.N(),distance.length);

    for (int i = 0; i < firstCount; ++i) {
      final double start = h[i];
      final int secondCount = Math.min(g.N(),h.length);
      for (int j = 0; j < secondCount; ++j) {
        distance[i][j] += h[j]-start;
        if (abortFlag != 0) {
         break;
        }
      }
      if (abortFlag != 0) {
        break;
      }
    }
    return (true);
  }


  /**
   *  Returns an array of edge costs which holds the cost 1.0 for each edge.
   *  @return an array indexed by edge indices holding the uniform cost value.
   */
public static double[] uniformCost(final Graph graph) {
    final int abortFlag = GraphConnectivity.abortFlag;
    final double[] cost = new double[graph.E()];
    for (int i = 0; i < graph.E(); ++i) {
      cost[i] = 1.0d;
      if (abortFlag != 0) {
        break;
      }
    }
    return (cost);
  }

  /**
   *  Returns the node path ending at a target node according to a
   *  parent-pointer representation. The predecessor edges are followed from
   *  <code>target</code> until a node without predecessor edge is reached.
   *  If <code>target</code> has no predecessor edge, the path is empty.
   * @param source The source from which the path is rooted.
   * @param target The target at which the path ends.
   * @param predecessorEdge The parent-tree predecessor relation.
   * @see #constructEdgePath(Node,Node,DataProvider)
   */
  public static NodeList constructNodePath(final Node source, final Node target, final Edge[] predecessorEdge) {
    return constructNodePath(source, target, DataProviders.createNodeDataProvider(predecessorEdge));
  }

  /**
   * Returns the node path ending at a target node according to a
   * parent-pointer representation. The predecessor edges are followed from
   * <code>target</code> until a node without predecessor edge is reached.
   * If <code>target</code> has no predecessor edge, the path is empty.
   *
   * @param source       The source from which the path is rooted.
   * @param target       The target at which the path ends.
   * @param predecessor  The parent-tree predecessor relation.
   * @see #constructEdgePath(Node,Node,DataProvider)
   */
  public static NodeList constructNodePath(final Node source, Node target, final DataProvider predecessor) {
    final int abortFlag = GraphConnectivity.abortFlag;

    final NodeList path = new NodeList();
    {
      Edge e;
      if ((e = (Edge) predecessor.get(target)) != null) {
        path.push(target);
        // the recording of the path's points, from the target backwards..
        do {
          target = e.opposite(target);
          path.push(target);
          if (abortFlag != 0) {
            break;
          }
          e = (Edge) predecessor.get(target);
        } while (e != null);
      }
    }
    return path;
  }

  /**
   * Returns the edge path ending at a target node according to a
   * parent-pointer representation.
   *
   * @param source The source from which the path is rooted.
   * @param target The target at which the path ends.
   * @param predecessorEdge The parent-tree predecessor relation.
   * @see #constructNodePath(Node,Node,DataProvider)
   */
  public static EdgeList constructEdgePath(final Node source, final Node target, final Edge[] predecessorEdge) {
    return constructEdgePath(source, target, DataProviders.createNodeDataProvider(predecessorEdge));
  }

  /**
   *  Returns the edge path ending at a target node according to a
   *  parent-pointer representation. The predecessor edges are followed from
   *  <code>target</code> until a node without predecessor edge is reached.
   *  @param source the source for which the path has been computed.
   *  @param target the target at which the path ends.
   *  @param predecessor maps each node to its predecessor edge.
   *  @return an ordered path ending at <code>target</code>; an empty list if
   *   <code>target</code> has no predecessor edge.
   */
  public static EdgeList constructEdgePath(final Node source, Node target, final DataProvider predecessor) {
    final int abortFlag = GraphConnectivity.abortFlag;

    final EdgeList result = new EdgeList();
    // adding performed at front when reconstructing the path from target to source..
    for (Edge e = (Edge) predecessor.get(target); e != null; e = (Edge) predecessor.get(target)) {
      result.push(e);
      target = e.opposite(target);
      if (abortFlag != 0) {
        break;
      }
    }
    return result;
  }


  /**
   *  Copies the edge values of a data provider into an array indexed by edge indices.
   *  @param g the graph.
   *  @param cost the provider holding the edge weights.
   * @return the array of edge values.
   */
  private static double[] edgeValues(final Graph g, final DataProvider cost) {
    final int abortFlag = GraphConnectivity.abortFlag;
    final double[] res = new double[g.E()];
    EdgeCursor edges = g.edges();
    while (edges.ok()) {
      final Edge e = edges.edge();
      res[e.index()] = cost.getDouble(e);
      edges.next();
      if (abortFlag != 0) {
        break;
      }
    }
    return res;
  }

  /**
   *  Copies the node values of a data provider into an array indexed by node indices.
   * @param g the graph.
   * @param p the provider holding the node values.
   * @return the array of node values.
   */
  private static double[] nodeValues(final Graph g, final DataProvider p) {
    final int abortFlag = GraphConnectivity.abortFlag;
    final double[] res = new double[g.N()];
    final NodeCursor nodes = g.nodes();
    while (nodes.ok()) {
      final Node node = nodes.node();
      res[node.index()] = p.getDouble(node);
      nodes.next();
      if (abortFlag != 0) {
        break;
      }
    }
    return res;
  }


  /**
   *  Instantiates a double[] to hold one slot per node.
   * @param g the graph to equip.
   * @return the array instance.
   */
  private static double[] newNodeDoubles(final Graph g) {
    return new double[g.N()];
  }

  /**
   *  Instantiates an Edge[] to hold one slot per node.
   * @param g the graph to equip.
   * @return the array instance.
   */
  private static Edge[] newNodeEdges(final Graph g) {
    return new Edge[g.N()];
  }

  /**
   * Stores double values indexed per node index in a node map.
   * @param g the underlying graph.
   * @param doubles double values indexed per node index.
   * @param map the map to fill.
   */
  private static void storeNodeDoubles(final Graph g, final double[] doubles, final NodeMap map) {
    final int abortFlag = GraphConnectivity.abortFlag;
    final NodeCursor nodes = g.nodes();
    while (nodes.ok()) {
      final Node node = nodes.node();
      map.setDouble(node,doubles[node.index()]);
      nodes.next();
      if (abortFlag != 0) {
        break;
      }
    }
  }


  /**
   * Stores edges indexed per node index in a node map.
   * @param g the underlying graph.
   * @param edges Edge values indexed per node index.
   * @param map the map to fill.
   */
  private static void storeNodeEdges(final Graph g, final Edge[] edges, final NodeMap map) {
    final int abortFlag = GraphConnectivity.abortFlag;
    final NodeCursor nodes = g.nodes();
    while (nodes.ok()) {
      final Node node = nodes.node();
      map.set(node,edges[node.index()]);
      nodes.next();
      if (abortFlag != 0) {
        break;
      }
    }
  }

  /**
   *  Marks all edges which lie on some shortest uniform path from <code>source</code>
   *  to <code>target</code>. The nodes are first partitioned into breadth first search
   *  layers; then, starting at the target, the edges leading from one layer to the
   *  next are marked going backwards layer by layer.
   *
   *  @param graph    the graph to process.
   *  @param source   the source node of the paths.
   *  @param target   the target node of the paths.
   *  @param directed <code>true</code> when edges must be treated as directed.
   *  @param predecessor [an OUT-parameter] gets <code>true</code> for each edge
   *  on a shortest path.
   */
  public static void findShortestUniformPaths(final Graph graph, final Node source, final Node target, final boolean directed, final EdgeMap predecessor) {
    final int abortFlag = GraphConnectivity.abortFlag;

    // the layer index of each node
    final NodeMap levels = Maps.createIndexNodeMap(new int[graph.N()]);
    // marks whether or not a node belongs to a shortest path.
    final NodeMap isOnPath = Maps.createIndexNodeMap(new boolean[graph.N()]);

    final NodeList[] layers = Bfs.getLayers(graph, new NodeList(source), directed, levels);

    // marking the edges that reach the target on a shortest path..
    final int targetLevel = levels.getInt(target);
    {
      Edge inward = target.firstInEdge();
      while (inward != null) {
       final  int sourceLevel = levels.getInt(inward.source())+1;
        final int targetLevel2 = levels.getInt(inward.target());

        if (abortFlag != 0) {
          break;
        }

        if (sourceLevel == targetLevel2) {
          // the edge lies on a shortest path, we must mark it.
          predecessor.setBool(inward,true);
          isOnPath.setBool(inward.source(),true);
        }

        inward = inward.nextInEdge();
      }
    }
    if (!directed) {
      Edge onward = target.firstOutEdge();

      while (onward != null) {
       final int sourceLevel = levels.getInt(onward.target())+1;
        final int targetLevel2 = levels.getInt(onward.source());

        if (abortFlag != 0) {
          break;
        }

        if (sourceLevel == targetLevel2) {
          // the edge lies on a shortest path, we must mark it.
          predecessor.setBool(onward,true);
          isOnPath.setBool(onward.target(),true);
        }

        onward = onward.nextOutEdge();
      }
    }
    for (int i = targetLevel-1; i > 0;  --i) {
      NodeCursor nodes = layers[i].nodes();
      while (nodes.ok()) {
        if ((isOnPath.getBool(nodes.node()))) {
          // the node belongs to a path to target, so mark the edges leading to it
          // from the previous layer.
          for (Edge candidateEntering = nodes.node().firstInEdge(); candidateEntering != null; candidateEntering = candidateEntering.nextInEdge()) {
            if (levels.getInt(candidateEntering.source())+1 == levels.getInt(candidateEntering.target())) {
              predecessor.setBool(candidateEntering,true);
              isOnPath.setBool(candidateEntering.source(),true);
            }
          }
          if (!directed) {
            for (Edge candidateOutward = nodes.node().firstOutEdge(); candidateOutward != null; candidateOutward = candidateOutward.nextOutEdge()) {
              if (levels.getInt(candidateOutward.target())+1 == levels.getInt(candidateOutward.source())) {
                predecessor.setBool(candidateOutward,true);
                isOnPath.setBool(candidateOutward.target(),true);
              }
            }
          }
        }
        if (abortFlag != 0) {
          break;
        }
        nodes.next();
      }
    }
  }

  /**
   *  Collects the nodes reachable from <code>source</code> by a breadth first search
   *  of limited depth, together with the edges on shortest uniform paths to them.
   *  If <code>targetMarker</code> is given, the result is then restricted to the
   *  nodes and edges on shortest paths from <code>source</code> to the nodes for
   *  which <code>targetMarker</code> yields <code>true</code>.
   *
   *  @param graph        the graph to process.
   *  @param source       the source node of the paths.
   *  @param targetMarker if not <code>null</code>, marks the target nodes.
   *  @param directed     <code>true</code> when edges must be treated as directed.
   *  @param maxLength    limits the length of the explored paths.
   *  @param pathEdges    [an OUT-parameter] the edges on the shortest paths.
   *  @param pathNodes    [an OUT-parameter] the nodes on the shortest paths.
   */
  public static void findShortestUniformPaths(final Graph graph, final Node source, final DataProvider targetMarker, final boolean directed, final int maxLength, final EdgeList pathEdges, final NodeList pathNodes) {
    final int abortFlag = GraphConnectivity.abortFlag;
    // the level of each node; 0 while unvisited, the source has level 1
    final NodeMap levels = Maps.createIndexNodeMap(new int[graph.N()]);
    final BoundedQueue queue = new BoundedQueue(graph.N() + 1);
    // separates the layers within the queue
    final Object layerEnd = new Object();
    queue.enqueue(source);
    queue.enqueue(layerEnd);
    levels.setInt(source, 1);
    pathNodes.add(source);
    int nextLevel = 2;
    // breadth first search, layer by layer
    while (queue.size() > 1) {
      if (queue.top() == layerEnd) {
        queue.enqueue(queue.dequeue());
        if (nextLevel > maxLength) {
          break;
        }
        nextLevel++;
      }
      final Node currentNode = (Node) queue.dequeue();
      for (Edge e = currentNode.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        final Node adjacentNode = e.target();
        final int level = levels.getInt(adjacentNode);
        if (abortFlag != 0) {
          break;
        }
        if (level == 0) {
          queue.enqueue(adjacentNode);
          levels.setInt(adjacentNode, nextLevel);
          if (pathEdges != null) {
            pathEdges.add(e);
          }
          if (pathNodes != null) {
            pathNodes.add(adjacentNode);
          }
        } else if (level == nextLevel && pathEdges != null) {
          pathEdges.add(e);
        }
      }
      if (!directed) {
        for (Edge e = currentNode.firstInEdge(); e != null; e = e.nextInEdge()) {
          final Node adjacentNode = e.source();
          final int level = levels.getInt(adjacentNode);
          if (abortFlag != 0) {
            break;
          }
          if (level == 0) {
            queue.enqueue(adjacentNode);
            levels.setInt(adjacentNode, nextLevel);
            if (pathEdges != null) {
              pathEdges.add(e);
            }
            if (pathNodes != null) {
              pathNodes.add(adjacentNode);
            }
          } else if (level == nextLevel && pathEdges != null) {
            pathEdges.add(e);
          }
        }
      }
    }
    if (targetMarker == null) {
      return;
    }
    // walk back from the marked nodes: queued nodes get their level negated,
    // handled nodes get Integer.MAX_VALUE
    queue.clear();
    {
      NodeCursor nodes = pathNodes.nodes();
      while (nodes.ok()) {
        final Node n = nodes.node();
        if (targetMarker.getBool(n)) {
          levels.setInt(n, -levels.getInt(n));
          queue.enqueue(n);
        }
        nodes.next();
        if (abortFlag != 0) {
          break;
        }
      }
    }
    pathNodes.clear();
    if (pathEdges != null) {
      pathEdges.clear();
    }
    while (!queue.isEmpty()) {
      final Node currentNode = (Node) queue.dequeue();
      final int level = -levels.getInt(currentNode);
      levels.setInt(currentNode, Integer.MAX_VALUE);
      pathNodes.add(currentNode);
      for (Edge e = currentNode.firstInEdge(); e != null; e = e.nextInEdge()) {
        final Node adjacentNode = e.source();
        final int adjacentLevel = levels.getInt(adjacentNode);
        if (adjacentLevel + 1 == level) {
          if (pathEdges != null) { pathEdges.add(e); }
          queue.enqueue(adjacentNode);
          levels.setInt(adjacentNode, -adjacentLevel);
        } else if (adjacentLevel < 0 && 1 - adjacentLevel == level) {
          if (pathEdges != null) { pathEdges.add(e); }
        } else if (adjacentLevel == Integer.MAX_VALUE) {
          if (pathEdges != null) { pathEdges.add(e); }
        }
      }
      if (!directed) {
        for (Edge e = currentNode.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          final Node adjacentNode = e.target();
          final int adjacentLevel = levels.getInt(adjacentNode);
          if (adjacentLevel + 1 == level) {
            if (pathEdges != null) { pathEdges.add(e); }
            queue.enqueue(adjacentNode);
            levels.setInt(adjacentNode, -adjacentLevel);
          } else if (adjacentLevel < 0 && 1 - adjacentLevel == level) {
            if (pathEdges != null) { pathEdges.add(e); }
          } else if (adjacentLevel == Integer.MAX_VALUE) {
            if (pathEdges != null) { pathEdges.add(e); }
          }
        }
      }
    }
  }

  /**
   * Finds a list of up to <code>maxSolutions</code> shortest paths from a source to a target node.
   */
public static YList kShortestPaths(final Graph graph, final DataProvider weight, final Node source, final Node target, final int maxSolutions) {
    return new KShortestPaths().pathList(graph, weight, source, target, maxSolutions);
  }

  /**
   * Finds a list of shortest paths from a source to a target node.
   * @see #kShortestPaths(Graph, DataProvider, Node, Node, int)
   */
  public static YCursor kShortestPathsCursor(final Graph graph, final DataProvider weight, final Node source, final Node target, final int maxSolutions) {
    return new KShortestPaths().pathCursor(graph, weight, source, target, maxSolutions);
  }
}
