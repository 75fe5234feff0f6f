package y.layout.organic;

import java.util.Arrays;

import y.algo.Sorting;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.util.BoundedQueue;
import y.util.YRandom;

/**
 * A multilevel spring embedder layout algorithm.
 */

public class GRIP extends CanonicMultiStageLayouter {
  public boolean canLayoutCore(LayoutGraph graph) {
    return graph != null;
  }

  /**
   * Sets the number of layout iterations that will be performed <i>for each
   * graph element</i> on the coarser levels of the algorithm.<br>
   * Default: rounds = 10; finalRounds = 25;
   *
   * @param rounds number of iterations per node
   * @see #getRounds()
   */
  public void setRounds(int rounds) {
    this.rounds = rounds;
  }

  /**
   * Sets the number of iterations that the algorithm will perform <i>for each
   * graph element</i> to reach its final result, when the graph has already
   * assumed its final topology.<br>
   * Default: rounds = 10; finalRounds = 25;
   *
   * @param finalRounds number of iterations per node
   * @see #getFinalRounds()
   */
  public void setFinalRounds(int finalRounds) {
    this.finalRounds = finalRounds;
  }

  /**
   * Sets the length of an edge in the final result of the layout process.
   * It is the user's duty to adjust this to a value suitable for the input
   * graph in order to reach the best possible results.<br>
   * Default: preferredEdgeLength = 40
   *
   * @param length desired final edge length for the target graph
   * @see #getPreferredEdgeLength()
   */
  public void setPreferredEdgeLength(int length) {
    this.preferredEdgeLength = length;
  }

  /**
   * Sets the initial annealing temperature for drawing nodes.
   * This determines the maximum displacement of a node during the
   * annealing process.<br>
   * Default: initialTemperature = 15
   *
   * @param temp initial temperature for nodes
   * @see #getInitialTemperature()
   */
  public void setInitialTemperature(int temp) {
    this.initialTemperature = temp;
  }

  /**
   * Gets the number of rounds that the algorithm will execute <i>for each
   * graph element</i> on the coarser levels of the layout process.
   *
   * @return number of iterations per node
   * @see #setRounds(int)
   */
  public int getRounds() {
    return this.rounds;
  }

  /**
   * Returns the number of iterations that the algorithm will perform <i>for each
   * graph element</i> to reach its final result.
   *
   * @return number of iterations per node
   * @see #setFinalRounds(int)
   */
  public int getFinalRounds() {
    return this.finalRounds;
  }

  /**
   * Retrieves the length of an edge in the final result of the layout process.
   *
   * @return current desired final edge length for the target graph
   * @see #setPreferredEdgeLength(int)
   */
  public int getPreferredEdgeLength() {
    return this.preferredEdgeLength;
  }

  /**
   * Retrieves the initial annealing temperature for drawing nodes.
   * This determines the initial maximum displacement of a node during the
   * annealing process.
   *
   * @return initial temperature for nodes
   * @see #setInitialTemperature(int)
   */
  public int getInitialTemperature() {
    return this.initialTemperature;
  }

  /**
   * Applies the spring embedder style algorithm to the provided graph.
   *
   * @param graph graph to be layouted
   */
  public void doLayoutCore(LayoutGraph graph) {
    if (graph == null || graph.N() < 2) {
      if (graph != null) {
        LayoutTool.resetPaths(graph, true);
      }
      return;
    }

    if (graph.N() == 2) {
      LayoutTool.resetPaths(graph, true);
      NodeCursor nc = graph.nodes();
      Node node1 = nc.node();
      graph.setCenter(node1, 0, 0);
      nc.next();
      double d;
      if (nodeSizeAware) {
	d = preferredEdgeLength + graph.getHeight(nc.node()) / 2.0 + graph.getHeight(node1) / 2.0;
	graph.setCenter(nc.node(), 0, d);
      } else {
	graph.setCenter(nc.node(), 0, preferredEdgeLength);
      }
      return;
    }
    nodes = graph.getNodeArray();

    final int savedEdgeLength = preferredEdgeLength;
    if (nodeSizeAware) {
      averageNodeSize = 0.0;
      for (int i = nodes.length - 1; i >= 0; i--) {
	Node v = nodes[i];
	averageNodeSize += (graph.getWidth(v) + graph.getHeight(v)) / 4.0;
      }
      averageNodeSize /= nodes.length;
      preferredEdgeLength += 2.0 * averageNodeSize;
    }

    initialize(graph);
    // place a circle of suitable size around the center
    int level = levelCount - 1;
    placeInitialCircle();

    // perform (rounds - 1) iterations with neighbor forces only on the coarsest level
    for (int iter = rounds - 1; iter > 0; iter--) {
      applyForces(level, false);
    }

    for (level = levelCount - 2; level >= 0; level--) {
      double temperature;
      if (level > 0) {
        temperature = initialTemperature * (1 << (level - 1) * 2) * (1 + preferredEdgeLength / 80);
      } else {
        temperature = initialTemperature * 0.5F * (1 + preferredEdgeLength / 80);
      }
      for (int i = 0; i < levelSizes[level]; i++) {
        nodeTemperature[levelNodes[i].index()] = temperature;
      }

      // initialize the newly added nodes
      for (int i = levelSizes[level + 1]; i < levelSizes[level]; i++) {
        Node v = levelNodes[i];
        int idx = v.index();
        collectNearest(v);
        // indices of the three nearest nodes of higher levels
        int idx0 = nearestNodes[0].index();
        int idx1 = nearestNodes[1].index();
        int idx2 = nearestNodes[2].index();

        if (smartInitialPlacement) {
          // compute initial position by intersecting circles
          intersectCircles(0, 1, 0);
          intersectCircles(0, 2, 2);
          intersectCircles(1, 2, 4);

          // use the centroid of the smallest triangle of the intersections
          computeAnchors(idx);
        } else {
          // compute the arithmetic mean of the initial positions
          posX[idx] = (posX[idx0] + posX[idx1] + posX[idx2]) / 3;
          posY[idx] = (posY[idx0] + posY[idx1] + posY[idx2]) / 3;
        }

        for (int iter = 2; iter > 0; iter--) {
          computeAnchorForce(v, 3);
          updateTemperature(v);

          prevForceX[idx] = forceX[idx];
          prevForceY[idx] = forceY[idx];
          lastForceMagnitude[idx] = forceMagnitude[idx];

          forceX[idx] *= nodeTemperature[idx];
          forceY[idx] *= nodeTemperature[idx];

          if (forceMagnitude[idx] != 0) {
            forceX[idx] /= forceMagnitude[idx];
            forceY[idx] /= forceMagnitude[idx];
          }

          posX[idx] += forceX[idx];
          posY[idx] += forceY[idx];
        }
      }

      if (level >= 1) {
        for (int iter = (rounds - 1) * (1 + level * level); iter > 0; iter--) {
          applyForces(level, false);
        }
      } else {
        for (int iter = finalRounds - 1; iter > 0; iter--) {
          applyForces(level, true);
        }
      }
    }

    // restore the preferred edge length
    this.preferredEdgeLength = savedEdgeLength;

    for (int i = nodeCount - 1; i >= 0; i--) {
      graph.setCenter(nodes[i], posX[i], posY[i]);
    }

    clearWorkArrays();
  } // end of doLayoutCore(LayoutGraph)

  /**
   * Clears the internal references to working arrays. Used to free the allocated
   * memory.
   */
  private void clearWorkArrays() {
    nodes = null;
    bfsQueue = null;
    visitStamp = null;
    bfsDepth = null;
    forceX = null;
    forceY = null;
    nodeTemperature = null;
    lastForceMagnitude = null;
    forceMagnitude = null;
    prevForceX = null;
    prevForceY = null;
    lastCosine = null;
    posX = null;
    posY = null;
    maxNeighborCounts = null;
    neighborLists = null;
    nearestNodes = null;
    nearestLevels = null;
    levelSizes = null;
    levelNodes = null;
    nodeLevel = null;
  }

  /**
   * Computes the initial position of a node v as the centroid of the smallest
   * triangle spanned by three of the six anchor points.
   *
   * @param index array index of v
   */
  private void computeAnchors(int index) {
    int i, j, p0, p1, p2;

    // create a distance matrix of all anchors
    for (i = 0; i < 6; i++) {
      for (j = i + 1; j < 6; j++)
        anchorDistances[i][j] = anchorDistances[j][i] =
                Math.sqrt((anchorX[i] - anchorX[j]) * (anchorX[i] - anchorX[j]) +
                (anchorY[i] - anchorY[j]) * (anchorY[i] - anchorY[j]));
    }

    // find the smallest spanning triangle
    double minDist = Double.MAX_VALUE;
    for (p0 = 0; p0 < 6; p0++) {
      for (p1 = p0 + 1; p1 < 6; p1++) {
        for (p2 = p1 + 1; p2 < 6; p2++) {
          double tmp = anchorDistances[p0][p1] + anchorDistances[p0][p2] + anchorDistances[p1][p2];
          if (tmp < minDist) {
            minDist = tmp;
            anchorTriangle[0] = p0;
            anchorTriangle[1] = p1;
            anchorTriangle[2] = p2;
          }
        }
      }
    }

    // compute the midpoint of the triangle's corner nodes
    posX[index] =
            (anchorX[anchorTriangle[0]] + anchorX[anchorTriangle[1]] + anchorX[anchorTriangle[2]]) / 3;
    posY[index] =
            (anchorY[anchorTriangle[0]] + anchorY[anchorTriangle[1]] + anchorY[anchorTriangle[2]]) / 3;
  }

  /**
   * Marks the intersections of two circles around the two given arguments as anchors.
   * The radius of each circle is the BFS distance of its node times half the preferred edge length.
   */
  private void intersectCircles(int n1, int n2, int anchor) {
    int idx1, idx2;
    double sx, sy, cx, cy, len, alpha, beta, r1, r2;

    idx1 = nearestNodes[n1].index();
    idx2 = nearestNodes[n2].index();

    // compute vector c from n1 to n2
    cx = posX[idx2] - posX[idx1];
    cy = posY[idx2] - posY[idx1];
    r1 = nearestLevels[n1] * preferredEdgeLength * 0.5F;
    r2 = nearestLevels[n2] * preferredEdgeLength * 0.5F;
    len = Math.sqrt(cx * cx + cy * cy);
    if (len > 0) {
      alpha = (r2 * r2 - r1 * r1 - len * len) / (-2 * len);
      beta = r1 * r1 - alpha * alpha;

      if (beta > 0) {
        beta = Math.sqrt(beta);
        // compute intersections of both circles
        sx = (cx * alpha + cy * beta) / len;
        sy = (cy * alpha - cx * beta) / len;
        anchorX[anchor] = posX[idx1] + sx;
        anchorY[anchor++] = posY[idx1] + sy;
        sx = (cx * alpha - cy * beta) / len;
        sy = (cy * alpha + cx * beta) / len;
        anchorX[anchor] = posX[idx1] + sx;
        anchorY[anchor] = posY[idx1] + sy;
        return;
      }

      // the circles do not intersect, use a point on the line through both centers
      if (r1 > r2 + len) {
        alpha = (r1 + r2 + len) / (2 * len);
      } else if (r2 > r1 + len) {
        alpha = (-r1 + (len - r2)) / (2 * len);
      } else {
        alpha = (r1 + (len - r2)) / (2 * len);
      }

      anchorX[anchor + 1] = anchorX[anchor] = posX[idx1] + alpha * cx;
      anchorY[anchor + 1] = anchorY[anchor] = posY[idx1] + alpha * cy;
      return;
    }

    // both centers coincide
    anchorX[anchor + 1] = anchorX[anchor] = posX[idx1];
    anchorY[anchor + 1] = anchorY[anchor] = posY[idx1];
  }

  /**
   * Computes the selected forces for all nodes and updates their positions.
   *
   * @param level       selected level
   * @param full        if = true, compute attractive edge forces and repulsive forces,
   *                    if = false, compute only the spring forces of the cached neighbors
   */
  private void applyForces(int level, boolean full) {
    int i, idx, lev;
    lev = levelSizes[level];

    if (full) {
      for (i = 0; i < lev; i++) {
        // compute attractive and repulsive forces
        computeFullForce(levelNodes[i], level);
        updateTemperature(levelNodes[i]);

        idx = levelNodes[i].index();
        prevForceX[idx] = forceX[idx];
        prevForceY[idx] = forceY[idx];
        lastForceMagnitude[idx] = forceMagnitude[idx];

        forceX[idx] *= nodeTemperature[idx];
        forceY[idx] *= nodeTemperature[idx];

        if (forceMagnitude[idx] != 0) {
          forceX[idx] /= forceMagnitude[idx];
          forceY[idx] /= forceMagnitude[idx];
        }

      }
    } else {
      for (i = 0; i < lev; i++) {
        computeNeighborForce(levelNodes[i], level);
        updateTemperature(levelNodes[i]);

        idx = levelNodes[i].index();
        prevForceX[idx] = forceX[idx];
        prevForceY[idx] = forceY[idx];
        lastForceMagnitude[idx] = forceMagnitude[idx];

        forceX[idx] *= nodeTemperature[idx];
        forceY[idx] *= nodeTemperature[idx];

        if (forceMagnitude[idx] != 0) {
          forceX[idx] /= forceMagnitude[idx];
          forceY[idx] /= forceMagnitude[idx];
        }
      }
    }

    for (i = 0; i < lev; i++) {
      idx = levelNodes[i].index();
      posX[idx] += forceX[idx];
      posY[idx] += forceY[idx];
    }
  }

  /**
   * Give some initial coordinates for positioning the relevant graph elements.
   * The initial nodes are placed evenly on a circle, then the coarsest level is
   * centered at the origin.
   */
  private void placeInitialCircle() {
    int i, idx, lev = levelCount - 1;
    int items = levelSizes[lev];
    double averageX = 0, averageY = 0;
    double radius = (1 << levelCount) * (preferredEdgeLength / 4);

    for (i = 0; i < initialNodeCount; i++) {
      Node v = levelNodes[i];

      posX[v.index()] = Math.sin(3.141592653589793 * 2 * i / initialNodeCount) * radius;
      posY[v.index()] = Math.cos(3.141592653589793 * 2 * i / initialNodeCount) * radius;

      collectNearest(v);
    }

    // calculate the center of gravity
    for (i = 0; i < items; i++) {
      averageX += posX[levelNodes[i].index()];
      averageY += posY[levelNodes[i].index()];
    }
    averageX /= items;
    averageY /= items;

    // put center of gravity in the origin
    for (i = 0; i < items; i++) {
      posX[levelNodes[i].index()] -= averageX;
      posY[levelNodes[i].index()] -= averageY;
    }
  }

  /**
   * Initializes internal lists and queues and converts the provided graph to the internal
   * representation used within the algorithm. Must be called before the layout is computed.
   * @param graph the graph to be layouted
   */
  private void initialize(LayoutGraph graph) {
    layoutGraph = graph;
    random = deterministic ? new YRandom(42L) : new YRandom();

    LayoutTool.resetPaths(graph, true);

    nodeCount = graph.nodeCount();

    currentStamp = 0;
    bfsQueue = new BoundedQueue(nodeCount + 1);
    visitStamp = new int[nodeCount];
    bfsDepth = new int[nodeCount];
    nearestNodes = new Node[3];
    nearestLevels = new int[3];

    idealLengthSquared = preferredEdgeLength * preferredEdgeLength;
    repulsionConstant = idealLengthSquared * preferredEdgeLength / (2.0 * laxity);
    attractionFactor = 1.0 / (2.0 * laxity * preferredEdgeLength);

    // make sure the number of initial nodes is smaller than or equal to the graph size
    initialNodeCount = Math.min(nodeCount, initialNodeCount);
    // build all levels
    levels = buildLevels(graph, initialNodeCount);

    levelCount = levels.levelCount;
    levelSizes = levels.levelSizes;
    levelNodes = levels.levelNodes;
    nodeLevel = levels.nodeLevel;

    int i;

    nodeTemperature = new double[nodeCount];
    lastForceMagnitude = new double[nodeCount];
    forceMagnitude = new double[nodeCount];
    forceX = new double[nodeCount];
    forceY = new double[nodeCount];
    prevForceX = new double[nodeCount];
    prevForceY = new double[nodeCount];
    lastCosine = new double[nodeCount];
    posX = new double[nodeCount];
    posY = new double[nodeCount];

    // determine the number of neighbors that will be cached for each node
    computeNeighborCounts();
    // each node keeps a list of neighbor nodes for each of its levels
    neighborLists = new NeighborList[nodeCount][levelCount];

    for (i = 0; i < nodeCount; i++) {
      nodeTemperature[i] = initialTemperature;
      lastCosine[i] = 1.0;
      prevForceX[i] = 0.0;
      prevForceY[i] = 0.0;
      forceX[i] = 0.0;
      forceY[i] = 0.0;

      posX[i] = graph.getCenterX(nodes[i]);
      posY[i] = graph.getCenterY(nodes[i]);
    }
  }

  /**
   * Computes the spring forces <tt>forceX[v], forceY[v]</tt> acting on a node <tt>v</tt>
   * due to its nearest nodes of higher levels.
   *
   * @param m number of nearest nodes to consider
   */
  private void computeAnchorForce(Node v, int m) {
    int idx, k, lev;

    idx = v.index();
    double vx = posX[idx];
    double vy = posY[idx];
    double fx = 0;
    double fy = 0;
    for (k = m - 1; k >= 0; k--) {
      int i = nearestNodes[k].index();

      double dx = posX[i] - vx;
      double dy = posY[i] - vy;
      double r2 = dx * dx + dy * dy;

      if (r2 > 0) {
        double factor;
        lev = nearestLevels[k];
        factor = Math.sqrt(r2) * lev;
        factor = (r2 / (lev * lev * idealLengthSquared) - 1) / factor;
        fx += factor * dx;
        fy += factor * dy;
      }
    }

    forceX[idx] = fx;
    forceY[idx] = fy;
    forceMagnitude[idx] = Math.sqrt(fx * fx + fy * fy);
  }

  /**
   * Determine the forces due to the cached neighbors of the given level,
   * i.e., compute the vector <tt>(forceX[v], forceY[v])</tt>.
   */
  private void computeNeighborForce(Node v, int lev) {
    int idx = v.index();
    Node[] nodes = neighborLists[idx][lev].nodes;
    int[] levels = neighborLists[idx][lev].levels;

    double fx = 0;
    double fy = 0;

    for (int k = maxNeighborCounts[lev] - 1; k >= 0; k--) {
      int i = nodes[k].index();
      int level = levels[k];
      if (level != 0) {
        double dx = posX[i] - posX[idx];
        double dy = posY[i] - posY[idx];
        double r2 = dx * dx + dy * dy;

        if (r2 == 0.0) {
          dx = random.nextDouble(-0.5, 0.5);
          dy = random.nextDouble(-0.5, 0.5);
          r2 = 0.01;
        }

        double factor = (r2 / (level * level * idealLengthSquared) - 1) / (Math.sqrt(r2) * level);
        fx += dx * factor;
        fy += dy * factor;
      }
    }

    forceX[idx] = fx;
    forceY[idx] = fy;
    forceMagnitude[idx] = Math.sqrt(fx * fx + fy * fy);
  }

  /**
   * Compute the attractive forces of all edge-incident nodes and the repulsive
   * forces of all cached neighbors for a node <tt>v</tt>.
   */
  private void computeFullForce(Node v, int lev) {
    int idx = v.index();
    Node[] nodes = neighborLists[idx][lev].nodes;

    double fx = 0;
    double fy = 0;

    // add attractive forces
    for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
      int i = e.source().index();
      double dx = posX[i] - posX[idx];
      double dy = posY[i] - posY[idx];
      double length = attractionFactor * Math.sqrt(dx * dx + dy * dy);

      fx += dx * length;
      fy += dy * length;
    }
    for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      int i = e.target().index();
      double dx = posX[i] - posX[idx];
      double dy = posY[i] - posY[idx];
      double length = attractionFactor * Math.sqrt(dx * dx + dy * dy);

      fx += dx * length;
      fy += dy * length;
    }

    for (int k = maxNeighborCounts[lev] - 1; k >= 0; k--) {
      int i = nodes[k].index();

      double dx = posX[idx] - posX[i];
      double dy = posY[idx] - posY[i];
      double r2 = dx * dx + dy * dy;

      if (r2 == 0.0) {
        dx = random.nextDouble(-0.5, 0.5);
        dy = random.nextDouble(-0.5, 0.5);
        r2 = 0.01;
      }

      double factor = repulsionConstant / (Math.sqrt(r2) * r2);
      fx += dx * factor;
      fy += dy * factor;
    }

    forceX[idx] = fx;
    forceY[idx] = fy;
    forceMagnitude[idx] = Math.sqrt(fx * fx + fy * fy);
  }

  /**
   * Update the temperature of this node. The temperature is adjusted by the
   * cosine of the angle between the current and the previous force of the node.
   */
  private void updateTemperature(Node v) {
    int idx = v.index();
    double t = nodeTemperature[idx];
    double lastMagnitude = lastForceMagnitude[idx];
    double magnitude = forceMagnitude[idx];

    if (magnitude != 0 && lastMagnitude != 0) {
      double total = forceX[idx] * prevForceX[idx] + forceY[idx] * prevForceY[idx];
      double cosine = total / (magnitude * lastMagnitude);

      if (lastCosine[idx] * cosine > 0) {
        t += cosine * 0.45;
      } else {
        t += cosine * 0.15;
      }

      lastCosine[idx] = cosine;
      nodeTemperature[idx] = t;
    }
  }

  /**
   * Determines the maximum number of neighbors that will be stored by each node.
   */
  private void computeNeighborCounts() {
    int i, k;

    int count = 10000;
    int bestK = 0;
    int density = layoutGraph.E() * 2;
    int maxCount = density < count ? count : density;

    for (i = 0; i < levelCount; i++) {
      if ((double) levelSizes[i] * (double) levelSizes[i] - count <= 0) {
        bestK = i;
        break;
      }
    }

    maxNeighborCounts = new int[levelCount];
    for (i = 0; i < levelCount; i++) {
      if (i < bestK) {
        maxNeighborCounts[i] = Math.max(initialNodeCount - 1, Math.min((int) (interpolate(i, 0, 2, count, 1) * maxCount / levelSizes[i]), levelSizes[i] - 1));
      } else {
        maxNeighborCounts[i] = Math.max(levelSizes[i] - 1, initialNodeCount - 1);
      }
    }

    maxNeighborCounts[0] = Math.min(2 * maxNeighborCounts[0], nodeCount - 1);
  }

  private static final double interpolate(int x, int x1, int y1, int x2, int y2) {
    if (x <= x1) {
      return y1;
    } else if (x1 <= x && x <= x2) {
      return (double) (y2 - y1) / (double) (x2 - x1) * (x - x1) + y1;
    } else {
      return y2;
    }
  }

  /**
   * Locates the <tt>k</tt> nearest nodes of <tt>v</tt> in the next higher level and
   * all vertices appropriate as neighbors from the current level
   */
  private void collectNearest(Node v) {
    int kNearest = 0;
    int depth, nearestSize, cursor, neighborOnLevel[];
    Node currentNode, neighbor;

    ++currentStamp;
    int idx = v.index();
    nearestSize = 3;
    bfsQueue.clear();
    cursor = 0;
    boolean reachedMaxNeighbors = false;

    int mark;
    neighborOnLevel = new int[nodeLevel[idx] + 1];
    // initialize neighbor lists
    for (int lv = nodeLevel[idx]; lv >= 0; lv--) {
      neighborLists[idx][lv] = new NeighborList();
      neighborLists[idx][lv].nodes = new Node[maxNeighborCounts[lv]];
      neighborLists[idx][lv].levels = new int[maxNeighborCounts[lv]];
    }

    currentNode = v;
    depth = 1;

    do {
      visitStamp[currentNode.index()] = currentStamp;
      Edge currentEdge = null;
      boolean useIn = true;
      currentEdge = currentNode.firstInEdge();

      if (currentEdge == null) {
        currentEdge = currentNode.firstOutEdge();
        useIn = false;
      }

      // iterate incident edges to get neighbors
      while (currentEdge != null) {
        neighbor = useIn ? currentEdge.source() : currentEdge.target();
        mark = neighbor.index();

        if (visitStamp[mark] != currentStamp) {
          visitStamp[mark] = currentStamp;
          // add to BFS queue
          bfsQueue.append(neighbor);
          bfsDepth[mark] = depth;
          int maxLevel = Math.min(nodeLevel[mark], nodeLevel[idx]);

          for (int a = cursor; a <= maxLevel; a++) {
            if (neighborOnLevel[a] < maxNeighborCounts[a]) {
              neighborLists[idx][a].nodes[neighborOnLevel[a]] = neighbor;
              neighborLists[idx][a].levels[neighborOnLevel[a]++] = depth;
            } else if (a == cursor) {
              cursor++;
            }
          }

          // locate the k nearest nodes from higher levels
          if (!reachedMaxNeighbors && kNearest < nearestSize && nodeLevel[mark] > nodeLevel[idx]) {
            nearestLevels[kNearest] = depth;
            nearestNodes[kNearest++] = neighbor;

            if (kNearest == nearestSize) {
              reachedMaxNeighbors = true;
            }
          }
        }

        if (useIn) {
          currentEdge = currentEdge.nextInEdge();

          if (currentEdge == null) {
            useIn = false;
            currentEdge = currentNode.firstOutEdge();
          }
        } else {
          currentEdge = currentEdge.nextOutEdge();
        }
      }

      if (bfsQueue.isEmpty()) {
        break;
      }

      currentNode = (Node) bfsQueue.dequeue();
      // increase depth
      depth = bfsDepth[currentNode.index()] + 1;

      // stop once the nearest nodes are known and all neighbor lists are complete
      if (reachedMaxNeighbors && cursor > nodeLevel[idx]) {
        break;
      } else if (bfsQueue.size() < 0) {
        break;
      }
    } while (true);
  }

  /**
   * If <code>smartInitialPlacement</code> is true, when a node at a particular level is
   * added to the graph, its initial position is set at the position intersecting
   * the circles with suitable radii around the three "most important neighbor nodes"
   * (i.e., its neighbors in the adjacency graph that enter the graph at the next lower
   * level). Otherwise, the arithmetic mean of the positions of the three neighbors
   * is used instead.
   * @see #setSmartInitialPlacement(boolean)
   */
  public boolean isSmartInitialPlacement() {
    return smartInitialPlacement;
  }

  /**
   * If <code>smartInitialPlacement</code> is true, when a node at a particular level is
   * added to the graph, its initial position is set at the position intersecting
   * the circles with suitable radii around the three "most important neighbor nodes"
   * (i.e., its neighbors in the adjacency graph that enter the graph at the next lower
   * level). Otherwise, the arithmetic mean of the positions of the three neighbors
   * is used instead, which is faster.
   * Default is true.
   * @param smartInitialPlacement boolean
   */
  public void setSmartInitialPlacement(boolean smartInitialPlacement) {
    this.smartInitialPlacement = smartInitialPlacement;
  }

  /**
   * Show whether the layouter runs in deterministic mode.
   * The default setting is <code>false</code>.
   * @see #setDeterministic(boolean)
   */
  public boolean isDeterministic() {
    return deterministic;
  }

  /**
   * Set whether the layouter runs in deterministic mode.
   * When <code>false</code>, the result of the layout of the same graph 
   * with the same settings is not guaranteed to be the same.
   * The default setting is <code>false</code>.
   * @see #isDeterministic()
   * @param deterministic Specifies whether the layouter runs in deterministic mode.
   */
  public void setDeterministic(boolean deterministic) {
    this.deterministic = deterministic;
  }

  /**
   * Returns the laxity. Larger values weaken both the attractive and the
   * repulsive forces.
   * Default laxity is 2.
   */
  public double getLaxity() {
    return laxity;
  }

  /**
   * Sets the laxity. Larger values weaken both the attractive and the
   * repulsive forces.
   * Default laxity is 2.
   *
   * @param laxity double
   */
  public void setLaxity(double laxity) {
    this.laxity = laxity;
  }

  /**
   * Shows whether node sizes are considered during the layout calculation.
   * @return boolean
   * @see #setNodeSizeAware(boolean)
   */
  public boolean isNodeSizeAware() {
    return nodeSizeAware;
  }

  /**
   * Sets whether node sizes are considered during the layout calculation.
   * By default node sizes are not considered.
   * @param nodeSizeAware boolean
   * @see #isNodeSizeAware()
   */
  public void setNodeSizeAware(boolean nodeSizeAware) {
    this.nodeSizeAware = nodeSizeAware;
  }

  /**
   * Selects the nodes of the next level among the first <tt>levelSize</tt> nodes:
   * each node not yet covered starts a depth-bounded BFS that covers its surrounding.
   * Index 0 of the result holds the number of selected nodes, index i + 1 is 1
   * if the i-th node was selected.
   */
  static int[] computeLevelSizes(LayoutGraph graph, Node[] levelNodes, int levelSize, int level) {
    // BFS depth limit
    int remaining = 1 << level;
    int nrLevelNodes = 0;
    int[] sizes = new int[levelSize + 1];
    Arrays.fill(sizes, -1);

    BoundedQueue bfsQueue = new BoundedQueue(graph.N());
    BoundedQueue markStack = new BoundedQueue(graph.N() + remaining + 1);
    int[] index = new int[graph.N()];

    for (int i = 0; i < levelNodes.length; i++) {
      index[levelNodes[i].index()] = i;
    }

    int n = graph.N();
    int[] marked = new int[n];

    for (int i = 0; i < levelSize; i++) {
      if (sizes[i + 1] == -1) {
        markReachable(graph, levelNodes[i], remaining, i + 1, markStack, marked, bfsQueue);
        nrLevelNodes++;
        sizes[i + 1] = 1;
        bfsQueue.dequeue();
        while (!bfsQueue.isEmpty()) {
          int idx = ((Node) bfsQueue.dequeue()).index();
          int reference = index[idx];
          if (reference < levelSize) {
            sizes[reference + 1] = 0;
          }
        }
      }
    }

    sizes[0] = nrLevelNodes;

    return sizes;
  }

  // Marks all nodes within <tt>markedReplies</tt> BFS layers around <tt>start</tt>
  // with <tt>level</tt> and appends them to <tt>queue</tt>.
  static void markReachable(LayoutGraph graph, Node start, int markedReplies, int level,
          BoundedQueue bfsQueue, int[] marked, BoundedQueue queue) {
    int idx;
    Node v, w = null, separator = null;

    bfsQueue.clear();
    bfsQueue.enqueue(start);
    bfsQueue.enqueue(separator);

    while (!bfsQueue.isEmpty()) {
      v = (Node) bfsQueue.dequeue();
      if (v == separator) {
        markedReplies--;
        if (markedReplies == 0 || bfsQueue.isEmpty()) {
          return;
        }
        if (!bfsQueue.isEmpty()) {
          bfsQueue.enqueue(separator);
          v = (Node) bfsQueue.dequeue();
          if (v == separator) {
            return;
          }
        }
      }
      queue.enqueue(v);
      marked[v.index()] = level;

      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        w = e.target();
        idx = w.index();
        if (marked[idx] != level && marked[idx] != -level) {
          bfsQueue.enqueue(w);
          marked[idx] = -level;
        }
      }

      for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
        w = e.source();
        idx = w.index();
        if (marked[idx] != level && marked[idx] != -level) {
          bfsQueue.enqueue(w);
          marked[idx] = -level;
        }
      }
    }
  }

  static Levels buildLevels(LayoutGraph graph, int bestSize) {
    int n = graph.nodeCount();
    int nrLevels = (int) (Math.log(n) / Math.log(10.0)) + 2;
    int bestSizes[] = new int[nrLevels];
    int levels[] = new int[n];

    Levels levelsData = new Levels();
    Node allNodes[] = Sorting.sortNodesByDegree(graph);

    for (int i = 0; i < n; i++) {
      levels[i] = 0;
    }
    bestSizes[0] = n;

    // create the levels
    for (int lev = 1; lev < nrLevels; lev++) {
      int currentIndex = 0;
      int[] bfsSizes = computeLevelSizes(graph, allNodes, bestSizes[lev - 1], lev);
      bestSizes[lev] = bfsSizes[0];

      for (int i = 1; i <= bestSizes[lev - 1]; i++) {
        if (bfsSizes[i] == 1) {
          levels[allNodes[i - 1].index()] = lev;
          swapNodes(allNodes, currentIndex++, i - 1);
        }
      }

      // fill the level
      if (bestSizes[lev] < bestSize + 1) {
        for (int i = bestSizes[lev]; i < bestSize; i++) {
          levels[allNodes[i].index()] = lev;
        }

        bestSizes[lev] = bestSize;
        nrLevels = lev + 1;
        break;
      }
    }

    if (bestSizes[nrLevels - 1] > bestSize) {
      for (int i = bestSize; i < bestSizes[nrLevels - 1]; i++) {
        levels[allNodes[i].index()] = nrLevels - 2;
      }

      bestSizes[nrLevels - 1] = bestSize;
    }

    levelsData.levelCount = nrLevels;
    levelsData.levelSizes = bestSizes;
    levelsData.levelNodes = allNodes;
    levelsData.nodeLevel = levels;
    return levelsData;
  }

  
  static final class Levels {
    int levelCount;
    int[] levelSizes;
    Node[] levelNodes;
    int[] nodeLevel;
  }

  static final class NeighborList {
    Node[] nodes;
    int[] levels;
  }
    
  private static void swapNodes(Node[] nodes, int i, int j)
  {
    Node h = nodes[i];
    nodes[i] = nodes[j];
    nodes[j] = h;
  }

  // layout parameters
  private int preferredEdgeLength = 40;
  // length of an edge in the final result, in pixels
  private double idealLengthSquared = preferredEdgeLength * preferredEdgeLength;
  private int initialTemperature = 15;

  private int initialNodeCount = 3; // number of initial nodes for the triangle
  
  private int rounds = 10;
  // number of iterations to apply on the coarser levels
  private int finalRounds = 25;
  // number of iterations to apply on the finest level

  private int levelCount;
  // number of levels for this graph
  private int[] levelSizes;
  // number of nodes in each level
  private Node[] levelNodes;
  // all nodes ordered by their levels (starting at the coarsest level)
  private Levels levels; // level information
  private int[] nodeLevel;
  private Node[] nearestNodes;
  // the nearest k nodes in the next higher level
  private int nearestLevels[];
  // BFS distances of the nearest nodes of the next higher level

  private LayoutGraph layoutGraph;
  // graph we are currently working on
  private int nodeCount;
  private Node[] nodes; // nodes of the current subgraph
  private double averageNodeSize;
  private int[] maxNeighborCounts; // for each level this stores the max number of neighbors held per node

  private NeighborList[][] neighborLists; // for each level each node contains a list of closest neighbors

  private YRandom random;
  private double laxity = 2.0;
  private double repulsionConstant;
  private double attractionFactor;

  // work data
  private int[] visitStamp;
  private int[] bfsDepth;
  private double[][] anchorDistances = new double[6][6];
  private int[] anchorTriangle = new int[3];
  private double[] anchorX = new double[6];
  private double[] anchorY = new double[6];
  private BoundedQueue bfsQueue;
  private int currentStamp;

  private double[] nodeTemperature;
  private double[] lastForceMagnitude;
  private double[] forceMagnitude;
  private double[] forceX;
  private double[] forceY;
  private double[] prevForceX;
  private double[] prevForceY;
  private double[] lastCosine;

  private double[] posX;
  private double[] posY;

  // configuration
  private boolean smartInitialPlacement = true;
  private boolean deterministic = false;
  private boolean nodeSizeAware = false;

}
