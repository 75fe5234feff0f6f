package y.layout.orthogonal.c;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.orthogonal.common.OrthogonalConstants;
import y.layout.orthogonal.grid.Direction;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.layout.planar.FaceMap;
import y.layout.planar.PlanarInformation;

/**
 * The orthogonal representation of a planar embedding: the angle of each dart
 * and the bends of each dart, and from them the direction in which each dart
 * leaves its source. The out-edges of a node are read clockwise; the angle of a
 * dart, in units of 90 degrees, is the one in its face at its source, between
 * the dart before it and the dart. Its bends are a string of '&lt;' (left turn)
 * and '&gt;' (right turn), read from its source.
 * <p>
 * The nodes that the graph has when the representation is made are its
 * vertices; label nodes made by {@link #e(Edge, int)} are small nodes, which an
 * edge passes straight; every other node made later, such as a crossing, is a
 * dummy node.
 * <p>
 * It also places edge labels for an {@link EdgeLabelSubdivisionHandler}.
 */
public class g {
  /** stays 0 */
  public static int h = 0;

  private static final int DUMMY = 0;
  private static final int VERTEX = 1;
  private static final int SMALL = 2;

  private final PlanarInformation planarInfo;
  private final LayoutGraph graph;
  private final NodeMap kinds;
  private final EdgeMap angles;
  private final EdgeMap bends;
  private final EdgeMap directions;

  public g(PlanarInformation planarInfo) {
    this.planarInfo = planarInfo;
    this.graph = (LayoutGraph) planarInfo.getGraph();
    kinds = graph.createNodeMap();
    angles = graph.createEdgeMap();
    bends = graph.createEdgeMap();
    directions = graph.createEdgeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      kinds.setInt(nc.node(), VERTEX);
    }
  }

  public void dispose() {
    graph.disposeNodeMap(kinds);
    graph.disposeEdgeMap(angles);
    graph.disposeEdgeMap(bends);
    graph.disposeEdgeMap(directions);
  }

  public Graph getGraph() {
    return graph;
  }

  // the embedding

  public FaceCursor faces() {
    return planarInfo.faces();
  }

  public Face getOuterFace() {
    return planarInfo.getOuterFace();
  }

  public FaceMap createFaceMap() {
    return planarInfo.createFaceMap();
  }

  /** the face of the dart, on its left. */
  public Face getFace(Edge e) {
    return planarInfo.faceOf(e);
  }

  public Edge getReverseEdge(Edge e) {
    return planarInfo.getReverse(e);
  }

  public boolean isSmallNode(Node v) {
    return kinds.getInt(v) == SMALL;
  }

  public boolean isDummyNode(Node v) {
    return kinds.getInt(v) == DUMMY;
  }

  /** the rotation of the embedding. */
  public g getEmbedding() {
    return this;
  }

  /** the out-edge after e at the source of e, clockwise. */
  public Edge cyclicNextEdge(Edge e) {
    EdgeCursor ec = e.source().outEdges(e);
    ec.cyclicNext();
    return ec.edge();
  }

  // the representation

  public void setAngle(Edge e, int angle) {
    angles.setInt(e, angle);
  }

  public int getAngle(Edge e) {
    return angles.getInt(e);
  }

  /** the bends of the dart, read from its source. */
  public String getBends(Edge e) {
    String s = (String) bends.get(e);
    return s == null ? "" : s;
  }

  /**
   * Takes the bends of all darts from the map and gives each dart its
   * direction: in the mode {@link OrthogonalConstants#DEFAULT} the dart start
   * leaves its source upwards, and the angles and bends turn the others.
   */
  public void assignBends(EdgeMap bendMap, Edge start, int mode) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      bends.set(ec.edge(), bendMap.get(ec.edge()));
    }
    EdgeList queue = new EdgeList(start);
    directions.setInt(start, 0);
    while (!queue.isEmpty()) {
      Edge e = queue.popEdge();
      int d = directions.getInt(e);
      orient(queue, cyclicNextEdge(e), d + getAngle(cyclicNextEdge(e)));
      String s = getBends(e);
      int turns = 0;
      for (int i = 0; i < s.length(); i++) {
        turns += s.charAt(i) == '>' ? 1 : -1;
      }
      orient(queue, getReverseEdge(e), d + turns + 2);
    }
  }

  private void orient(EdgeList queue, Edge e, int direction) {
    if (directions.get(e) == null) {
      directions.setInt(e, ((direction % 4) + 4) % 4);
      queue.add(e);
    }
  }

  /** the direction in which the dart leaves its source: 0 up, 1 right, 2 down, 3 left. */
  public int getDirection(Edge e) {
    return directions.getInt(e);
  }

  // the label placer

  /** the direction of the first segment of the edge in the drawing, as a string. */
  public String e(Edge edge) {
    return g(edge).toString();
  }

  /** Splits the edge into labelCount + 1 parts through new small nodes, one for each label. */
  public void e(Edge edge, int labelCount) {
    EdgeList chain = planarInfo.subdivide(edge, labelCount + 1);
    for (EdgeCursor ec = chain.edges(); ec.ok(); ec.next()) {
      if (ec.edge() != chain.lastEdge()) {
        kinds.setInt(ec.edge().target(), SMALL);
      }
    }
  }

  /** true if the edge is a twin, which runs back along its edge. */
  public boolean q(Edge edge) {
    return planarInfo.isInsertedEdge(edge);
  }

  /** the direction of the first segment of the edge in the drawing. */
  public Direction g(Edge edge) {
    YList path = graph.getPathList(edge);
    YPoint p = (YPoint) path.pop();
    YPoint q = (YPoint) path.pop();
    if (p.x == q.x) {
      return q.y < p.y ? Direction.TOP : Direction.BOTTOM;
    }
    return q.x < p.x ? Direction.LEFT : Direction.RIGHT;
  }

  /** Lets the label node, whose label is placed, shrink to a point at its center. */
  public void f(Node v) {
    YPoint center = graph.getCenter(v);
    graph.setSize(v, 0, 0);
    graph.setCenter(v, center);
  }
}
