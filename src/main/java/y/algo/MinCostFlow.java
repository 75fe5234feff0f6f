package y.algo;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.util.Timer;
import y.util.pq.IntNodePQ;
import y.util.pq.TreeIntNodePQ;

/**
 * Minimum cost flow algorithm. This algorithm solves the min-cost flow problem with lower and
 * upper capacity bounds, and node supplies. The implementation is based on capacity scaling.
 * Augmenting paths are searched with a Dijkstra-like algorithm on the reduced costs given by the
 * node potentials.
 */
public class MinCostFlow {

  private Graph graph;

  private int[] lowerBounds; // lCap(a)

  private int[] upperBounds; // uCap(a)

  private int[] costs; // cost(a)

  private int[] supplies; // supply(v)

  private int[] distances;

  private int[] potentials;

  private int[] flows; // flow(a)

  private int edgeCount;

  private int nodeCount;

  private int infinity; // replacement for "infinite" upper bounds: 1 + sum of positive supplies

  private Statistics statistics;

  private boolean checkCycles;

  private IntNodePQ queue;

  private boolean useOwnQueue;

  /**
   * Creates a new instance of MinCostFlow
   */
  public MinCostFlow() {
    statistics = new Statistics();
    checkCycles = false;
    useOwnQueue = true;
  }


  public String toString2() {
    return statistics.toString();
  }


  /**
   * If <CODE>b</CODE> is set to true, then the algorithm checks the result for negative cost
   * cycles and throws a RuntimeException if there are any.
   */
  public void setCheckCycles(boolean b) {
    checkCycles = b;
  }


  /**
   * Sets the priority queue that is used for all following calls of <code>solve(...)</code>. If
   * no priority queue has been set, a new <code>TreeIntNodePQ</code> will be allocated on each
   * call. By default, no queue is set.
   * 
   * @param q the priority queue
   */
  public void setQueue(IntNodePQ q) {
    useOwnQueue = false;
    queue = q;
  }


  /**
   * Solves the min-cost flow problem.
   * 
   * @param G the graph this algorithm works on
   * @param lowerBound edge lower bound map, may be null
   * @param upperBound edge capacity map
   * @param edgeCost edge cost map
   * @param supply node supply map
   * @param flow receives the flow of each edge
   * @param potential receives the potential of each node, may be null
   * @return the minimal costs
   */
  public int solve(Graph G, DataProvider lowerBound, DataProvider upperBound, DataProvider edgeCost,
      DataProvider supply, EdgeMap flow, NodeMap potential) {

    int maxCap = 0, maxPathCost = 0;

    // initialize statistics
    statistics.reset();

    // set arrays: lowerbounds, upperbounds, costs and supplies
    this.init(G, lowerBound, upperBound, edgeCost, supply);
    if (nodeCount == 0) {
      statistics.stop();
      return 0;
    }

    // get maximum capacity and maximum cost
    int i;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      i = ec.edge().index();
      if (Math.abs(costs[i]) > maxPathCost) {
        maxPathCost = Math.abs(costs[i]);
      }
      if (upperBounds[i] > maxCap) {
        maxCap = upperBounds[i];
      }
    }

    // set the maximum path cost in order to create dummy arcs
    if (maxPathCost == 0) {
      maxPathCost = 1;
    }
    if (Integer.MAX_VALUE / nodeCount < maxPathCost) {
      throw new RuntimeException("MinCostFlow Error: maxPathCost overflow!");
    }
    maxPathCost *= nodeCount;


    // artificial arcs in both directions between the first node and
    // every other node

    EdgeList dummyEdges = new EdgeList();

    Node n0 = graph.firstNode();
    Node n;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      n = nc.node();
      if (n != n0) {
        dummyEdges.add(graph.createEdge(n, n0));
        dummyEdges.add(graph.createEdge(n0, n));
      }
    }


    // the edge count has changed because of the new arcs;
    // hence, create new arrays
    edgeCount = graph.edgeCount();
    potentials = new int[nodeCount];
    flows = new int[edgeCount];

    int[] excess = new int[nodeCount];
    Edge[] pred = new Edge[nodeCount];
    int[] cap = new int[edgeCount];
    int[] residual = new int[edgeCount];
    int[] cost = new int[edgeCount];

    // pass through the nodes: add supplies
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      n = nc.node();
      i = n.index();
      int s = supplies[i];
      if (Math.abs(s) > maxCap) {
        maxCap = Math.abs(s);
      }
      excess[i] = supplies[i];

    }


    // pass through dummy arc list: set cap for artificial arcs;

    for (EdgeCursor dc = dummyEdges.edges(); dc.ok(); dc.next()) {
      Edge e = dc.edge();
      i = e.index();
      cap[i] = Integer.MAX_VALUE;
      cost[i] = maxPathCost;
      residual[i] = Integer.MAX_VALUE;
    }

    // now modify the capacities and costs of all data edges

    EdgeList edgesWithNegativeCosts = new EdgeList();

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      i = e.index();
      if (cap[i] != Integer.MAX_VALUE) { // not artificial edge

        cap[i] = upperBounds[i];
        cost[i] = costs[i];

        // lower bounds are moved into the excesses
        if (lowerBounds[i] != 0) {
          excess[e.source().index()] -= lowerBounds[i];
          excess[e.target().index()] += lowerBounds[i];
          cap[i] -= lowerBounds[i];
        }

        residual[i] = cap[i];

        // edges with negative costs are saturated and reversed
        if (cost[i] < 0) {
          edgesWithNegativeCosts.add(e);
          excess[e.source().index()] -= cap[i];
          excess[e.target().index()] += cap[i];
          cost[i] = -cost[i];
          graph.reverseEdge(e);
        }
      }
    }

    boolean feasible = true;
    Node s, t;

    int th = 1;

    // term initial threshold
    int mu = (maxCap * edgeCount) / (nodeCount * nodeCount);

    // determine threshold, fixed starting phase
    while (mu >= th) {
      th = 2 * th;
    }

    // scaling loop
    while (th > 0) {

      statistics.scalings++;

      // saturate arcs with negative reduced costs and empty arcs with
      // positive reduced costs
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        i = e.index();
        s = e.source();
        t = e.target();
        int ln = cost[i] + potentials[s.index()] - potentials[t.index()];
        if ((residual[i] >= th) && ln < 0) {
          excess[t.index()] += residual[i];
          excess[s.index()] -= residual[i];
          flows[i] = cap[i];
          residual[i] = 0;
        }
        if ((flows[i] >= th) && ln > 0) {
          excess[s.index()] += flows[i];
          excess[t.index()] -= flows[i];
          flows[i] = 0;
          residual[i] = cap[i];
        }

      } // end for

      // augment from every node whose excess is at least th
      Node nxt, pre;

      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        n = nc.node();
        i = n.index();

        while (excess[i] >= th) {

          statistics.augmentations++;
          nxt = searchPath(n, th, cost, residual, flows, excess, pred);

          if (nxt == null) {
            break;
          }

          int nxtIndex = nxt.index();
          // get the bottleneck of the path
          int rc = excess[i];

          pre = nxt;
          while (pre != n) {
            Edge e = pred[pre.index()];
            int k = e.index();
            int r;
            if (pre == e.target()) {
              r = residual[k];
              pre = e.source();
            } else {
              r = flows[k];
              pre = e.target();
            }
            if (r < rc) {
              rc = r;
            }
          }

          if (rc > -excess[nxtIndex]) {
            rc = -excess[nxtIndex];
          }


          // now update the flow in the specified path
          pre = nxt;
          while (pre != n) {
            Edge e = pred[pre.index()];
            if (pre == e.target()) {
              flows[e.index()] += rc;
              residual[e.index()] -= rc;
              pre = e.source();
            } else {
              flows[e.index()] -= rc;
              residual[e.index()] += rc;
              pre = e.target();
            }
          }

          excess[i] -= rc;
          excess[nxtIndex] += rc; // destination node

        } // end inner while loop

      } // end for

      th /= 2;

    } // end scaling-Loop

    for (EdgeCursor ec = edgesWithNegativeCosts.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      i = e.index();
      flows[i] = cap[i] - flows[i];
      graph.reverseEdge(e);
    }


    // the flow is feasible only if no artificial arc carries flow
    for (EdgeCursor dc = dummyEdges.edges(); dc.ok(); dc.next()) {
      Edge e = dc.edge();

      if (flows[e.index()] != 0) {
        feasible = false;
        break;
      }
    }

    EdgeCursor ec;
    int minPot = Integer.MAX_VALUE;

    // remove artificial arcs
    for (ec = dummyEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      graph.removeEdge(e);
    }

    if (!feasible) {
      throw new RuntimeException("MinCostFlow Error: no feasible flow found!");
    }

    int minCost = 0;

    // set the flow without the reduction of lower bounds
    for (ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int ii = e.index();
      flows[ii] += lowerBounds[ii];
      minCost += flows[ii] * costs[ii];

      flow.setInt(e, flows[ii]);
    }


    // now set potentials for all nodes
    for (i = 0; i < nodeCount; i++) {
      if (potentials[i] < minPot) {
        minPot = potentials[i];
      }
    }

    if (potential != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        n = nc.node();
        int index = n.index();
        int p = potentials[index] - minPot;
        potential.setInt(n, p);
      }
    }


    // finally perform consistency check, if desired.
    if (checkCycles) {
      int[] prev = new int[nodeCount];
      for (i = 0; i < nodeCount; i++) {
        if (prev[i] != 0) {
          continue;
        }
        if (!isCycleFree(i, prev)) {
          throw new RuntimeException(
              "MinCostFlow check Error: found negative cost cycle!");
        }
      }
    }

    // stop statistics
    statistics.stop();

    return minCost;
  }


  /**
   * Solves the min-cost flow problem with lower bounds of zero.
   * 
   * @param G the graph this algorithm works on
   * @param upperBound edge capacity map
   * @param cost edge cost map
   * @param supply node supply map
   * @param flow receives the flow of each edge
   * @param potential receives the potential of each node, may be null
   * @return the minimal costs
   */
  public int solve(Graph G, DataProvider upperBound, DataProvider cost, DataProvider supply,
      EdgeMap flow, NodeMap potential) {
    return solve(G, null, upperBound, cost, supply, flow, potential);
  }


  public int solveSTFlow(Graph G, Node source, Node sink, DataProvider capacity,
      DataProvider cost,
      EdgeMap flow, NodeMap potential) {

    // get max flow first
    MaxFlow mf = new MaxFlow();
    int maxflow = mf.maxFlow(G, source, sink, capacity, flow);


    NodeMap supply = G.createNodeMap();
    supply.setInt(source, maxflow);
    supply.setInt(sink, -maxflow);

    try {
      return solve(G, capacity, cost, supply, flow, potential);
    } finally {
      G.disposeNodeMap(supply);
    }
  }


  /**
   * Initializes the arrays of bounds, costs and supplies and calculates infinity, the value that
   * replaces infinite upper bounds.
   */
  private void init(Graph graph, DataProvider lowerBounds_, DataProvider upperBounds_,
      DataProvider costs_, DataProvider supplies_) {

    this.graph = graph;

    edgeCount = this.graph.edgeCount();
    nodeCount = this.graph.nodeCount();

    lowerBounds = new int[edgeCount];
    upperBounds = new int[edgeCount];
    costs = new int[edgeCount];
    supplies = new int[nodeCount];
    distances = new int[nodeCount];

    if (useOwnQueue) {
      queue = new TreeIntNodePQ(this.graph);
    }

    int totSupp = 0;
    infinity = 1;
    NodeCursor nc = this.graph.nodes();
    for (; nc.ok(); nc.next()) {
      Node n = nc.node();
      int a = n.index();
      supplies[a] = supplies_.getInt(n);
      totSupp += supplies[a];
      if (supplies[a] > 0) {
        infinity += supplies[a];
      }
    }
    if (totSupp != 0) {
      System.err.println("Warning: supply constraint broken!");
    }


    EdgeCursor ec = this.graph.edges();
    for (; ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int a = e.index();
      costs[a] = costs_.getInt(e);
      if (lowerBounds_ != null) { // if lowerBounds_ is null, the member array lowerbounds will be
                                  // 0
        lowerBounds[a] = lowerBounds_.getInt(e);
      }
      upperBounds[a] = upperBounds_.getInt(e);


      if (lowerBounds[a] < 0 || upperBounds[a] < 0) {
        throw new WrongGraphStructure("found negative capacity");
      }
      if (lowerBounds[a] > upperBounds[a]) {
        throw new WrongGraphStructure("found lCap > uCap");
      }
      if (upperBounds[a] == Integer.MAX_VALUE) {
        upperBounds[a] = infinity;
        if (lowerBounds[a] == Integer.MAX_VALUE) {
          throw new WrongGraphStructure("found infinite lCap");
        }
      }
    }
  }


  /**
   * Searches a shortest path with respect to the reduced costs from the given node to a node with
   * an excess of at most -threshold, using only arcs with a residual capacity of at least
   * threshold. The potentials of all finished nodes are updated.
   * 
   * @param n the start node
   * @param threshold the threshold of the current scaling phase
   * @param cost the edge costs
   * @param residual the residual capacity (edge array)
   * @param flows the flow (edge array)
   * @param excess the excess (node array)
   * @param previousEdges receives the previous edge of each reached node (node array)
   * @return the end node of the path, or null if there is none
   */
  private Node searchPath(Node n, int threshold, int[] cost, int[] residual, int[] flows,
      int[] excess, Edge[] previousEdges) {
    Node n0 = null;

    queue.clear();
    int i = 0;
    for (int j = 0; j < nodeCount; ++j) {
      distances[j] = Integer.MAX_VALUE;
    }
    ArrayList finishedNodes = new ArrayList(200);

    distances[n.index()] = 0;

    queue.add(n, 0);
    while (!queue.isEmpty()) {
      statistics.extractMins++;
      Node nn = queue.removeMin();
      i = nn.index();
      finishedNodes.add(nn);
      if (excess[i] <= -threshold) {
        n0 = nn;
        break;
      }

      int dn = distances[i] + potentials[i];

      int w;
      for (Edge e = nn.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        w = e.index();
        if (residual[w] < threshold) {
          continue;
        }
        n = e.target();
        i = n.index();

        int dw = dn - potentials[i] + cost[w];
        if (dw < distances[i]) {
          if (distances[i] == Integer.MAX_VALUE) {
            queue.add(n, dw);
          } else {
            queue.decreasePriority(n, dw);
          }
          distances[i] = dw;
          previousEdges[i] = e;
        }
      }
      for (Edge e = nn.firstInEdge(); e != null; e = e.nextInEdge()) {
        w = e.index();
        if (flows[w] < threshold) {
          continue;
        }
        n = e.source();
        i = n.index();

        int dw = dn - potentials[i] - cost[w]; // remember this is a residual backward edge
        if (dw < distances[i]) {
          if (distances[i] == Integer.MAX_VALUE) {
            queue.add(n, dw);
          } else {
            queue.decreasePriority(n, dw);
          }
          distances[i] = dw;
          previousEdges[i] = e;
        }
      }
    }
    if (n0 != null) {
      int pathDist = distances[n0.index()];
      for (int j = 0; j < finishedNodes.size(); ++j) {
        Node nn = (Node) finishedNodes.get(j);
        i = nn.index();
        potentials[i] += distances[i] - pathDist;
      }
    }

    return n0;
  } // searchPath


  /**
   * Checks with Bellman-Ford whether the residual graph contains a negative cost cycle reachable
   * from the given node.
   * 
   * @param idx the index of the starting node
   * @param visitedNodes marks the nodes that have been reached
   * @return true if no negative cost cycle has been found
   */
  private boolean isCycleFree(int idx, int[] visitedNodes) {
    // array for distances
    for (int i = 0; i < nodeCount; i++) {
      distances[i] = Integer.MAX_VALUE;
    }
    distances[idx] = 0;
    visitedNodes[idx] = 1;

    // bellman ford check with scanning of edges
    boolean cycleFree = true;
    Node n, m;
    for (int i = 0; i <= graph.nodeCount() - 1; i++) {

      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {

        Edge e = ec.edge();
        int a = e.index();
        n = e.source();
        int i1 = n.index();
        m = e.target();
        int i2 = m.index();

        // residual forward edge (i1,i2)
        if (flows[a] < upperBounds[a] && distances[i1] != Integer.MAX_VALUE) {
          int newdist = distances[i1] + this.costs[a];
          if (distances[i2] > newdist) {
            distances[i2] = newdist;
            visitedNodes[i2] = 1;
          }
        }


        // residual backward edge
        if (flows[a] > 0 && distances[i2] != Integer.MAX_VALUE) {
          int newdist = distances[i2] - this.costs[a];

          if (distances[i1] > newdist) {
            distances[i1] = newdist;
            visitedNodes[i1] = 1;
          }
        }
      }
    }

    // detect a cycle
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int a = e.index();
      n = e.source();
      int i1 = n.index();
      m = e.target();
      int i2 = m.index();

      if (distances[i1] != Integer.MAX_VALUE &&
          flows[a] < upperBounds[a] && // residual forward
          distances[i2] > distances[i1] + this.costs[a]) {
        cycleFree = false;
        break;
      }

      if (distances[i2] != Integer.MAX_VALUE &&
          flows[a] > 0 && // residual backward
          distances[i1] > distances[i2] - this.costs[a]) {
        cycleFree = false;
        break;
      }
    }
    return cycleFree;
  } // method isCycleFree


  /**
   * This class has some statistics information as for example the number of iterations of this
   * scaling algorithm.
   */
  private static class Statistics {

    int scalings; // number of scalings

    int augmentations; // number of augmentation phases in total

    int extractMins; // value for a complexity measurement

    private Timer timer;

    private String elapsed;

    /** Creates a new instance of Statistics */
    Statistics() {
      timer = new Timer();
    }


    public void reset() {
      scalings = augmentations = extractMins = 0;
      elapsed = "0";
      timer.start();
      timer.reset();
    }


    public void stop() {
      elapsed = timer.toString();
    }


    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("\nMinCostFlow-Statistics:");
      sb.append("\n   Time: ").append(elapsed);
      sb.append("\n   Scalings: ").append(scalings);
      sb.append("\n   Augmentations : ").append(augmentations);
      sb.append("\n   ExtractMins: ").append(extractMins);
      return sb.toString();
    }
  }

}
