package y.layout.orthogonal.kandinsky;

import java.util.ArrayList;

import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.layout.orthogonal.c.g;

/**
 * The base of the orthogonalization in the Kandinsky model: the angles at the
 * nodes and the bends of the edges of a planar embedding come from a minimum
 * cost flow. Network nodes stand for the nodes and the faces of the embedding;
 * a unit that flows from a node into a face widens an angle by 90 degrees, a
 * unit that flows from face to face across an edge is a bend of the edge. Nodes
 * with more than four edges let faces send units back into the node, which gives
 * angles of 0 degrees, each paid with a bend next to the node.
 * <p>
 * Subclasses build the network and read the angles and bends from the flow.
 */
public abstract class KandinskyBase {
  /** the graph of the embedding */
  protected Graph orthoGraph;
  /** the representation that receives the angles and bends */
  protected g planar;
  /** dart to the arc that widens its angle */
  protected EdgeMap firstEdges;
  /** dart to the arc that narrows its angle to 0 degrees */
  protected EdgeMap secondEdges;
  /** dart to the arc across it from its face into the face of its twin */
  protected EdgeMap faceEdges;
  /** dart to the arc of a bend next to its source into the face on its left */
  protected EdgeMap leftFaceEdges;
  /** dart to the arc of a bend next to its source into the face on its right */
  protected EdgeMap rightFaceEdges;
  /** hub arc to the next one around its node */
  protected EdgeMap nextEdges;
  /** hub arc to the previous one around its node */
  protected EdgeMap prevEdges;
  /** the cost of the arcs that cost nothing */
  protected Object dummyInfo = new Integer(0);
  /** solves the network */
  protected PathSearch pathSearch = new PathSearch();
  /** if set, nodes with at most four edges get no arcs for angles of 0 degrees */
  protected boolean skipSmallNodes;
  /** the number of bends of the last runs */
  protected int totalLength;

  private boolean initialized;

  /** Sets the representation to fill; its graph is the graph of the embedding. */
  public void setRepresentation(g planar) {
    this.planar = planar;
    this.orthoGraph = planar.getGraph();
  }

  public void setSkipSmallNodes(boolean skipSmallNodes) {
    this.skipSmallNodes = skipSmallNodes;
  }

  /** Marks whether the bend count of earlier runs is kept; if not, the next run starts it at 0. */
  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  /**
   * Computes the angles and bends of the representation; the bends of each
   * dart go to the given map as a string of '&lt;' (left turn) and '&gt;' (right turn).
   */
  protected void orthogonalize(EdgeMap bends) {
    if (!initialized) {
      totalLength = 0;
      initialized = true;
    }
    Graph network = new Graph();
    EdgeMap costs = network.createEdgeMap();
    ArrayList netEdges = new ArrayList();
    Node[] endnodes = new Node[2];
    NodeMap nodeNames = network.createNodeMap();
    ArrayList groups = new ArrayList();
    int flow = buildNetwork(network, costs, netEdges, endnodes, nodeNames, groups);
    computeCost(network, flow, costs, endnodes, groups, netEdges, bends, nodeNames);
  }

  protected void appendRepeated(StringBuffer sb, int count, char c) {
    for (int i = 0; i < count; i++) {
      sb.append(c);
    }
  }

  /**
   * Builds the network into the graph: the costs of its arcs, the capacity of
   * each arc or group of arcs as {@link EdgeBend}s, the source and the sink,
   * names of its nodes and the groups of shared capacities around the nodes.
   *
   * @return the flow that leaves the source
   */
  protected abstract int buildNetwork(Graph graph, EdgeMap capacities, ArrayList netEdges, Node[] endnodes,
      NodeMap nodeNames, ArrayList groups);

  /**
   * Solves the network and writes the angles into the representation and the
   * bends of each dart into the map names.
   *
   * @return the cost of the flow
   */
  protected abstract double computeCost(Graph graph, int flow, EdgeMap costs, Node[] endnodes,
      ArrayList groups, ArrayList netEdges, EdgeMap names, NodeMap nodeNames);
}
