package y.layout.planar;

import y.algo.GraphConnectivity;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;

/**
 * A combinatorial embedding of a graph. Each edge stands as two darts, the edge and its reverse
 * twin, and the cyclic order of the out-edges of each node gives the rotation. A face is a cycle
 * of darts: the dart after d is the out-edge that follows the reverse of d at the target of d.
 * One face is the outer face.
 */
public class SimplePlanarInformation {
  protected Graph graph;
  /** dart to its SimpleEdgeInfo */
  protected EdgeMap edgeInfo;
  /** the faces */
  public YList faceList = new YList();
  protected Face outerFace;

  /** the face rule of the rotation */
  private final EdgeOrder rotation = new EdgeOrder() {
    public Edge followingEdge(Edge anchor) {
      EdgeCursor ec = anchor.target().outEdges(getReverse(anchor));
      ec.cyclicNext();
      return ec.edge();
    }
  };

  public SimplePlanarInformation(Graph graph) {
    this.graph = graph;
    edgeInfo = graph.createEdgeMap();
  }

  public Graph getGraph() {
    return graph;
  }

  public void dispose() {
    graph.disposeEdgeMap(edgeInfo);
  }

  private SimpleEdgeInfo info(Edge e) {
    SimpleEdgeInfo info = (SimpleEdgeInfo) edgeInfo.get(e);
    if (info == null) {
      info = new SimpleEdgeInfo();
      edgeInfo.set(e, info);
    }
    return info;
  }

  // darts

  /** the twin of e, null if it has none. */
  public Edge getReverse(Edge e) {
    SimpleEdgeInfo info = (SimpleEdgeInfo) edgeInfo.get(e);
    return info == null ? null : info.reverse;
  }

  /** Makes e and reverse twins of each other; a null reverse takes the twin of e away. */
  public void setReverse(Edge e, Edge reverse) {
    info(e).reverse = reverse;
    if (reverse != null) {
      info(reverse).reverse = e;
    }
  }

  /** Creates the twin of e, marked as inserted, at the end of the out-edges of e's target. */
  public Edge createReverse(Edge e) {
    Edge reverse = graph.createEdge(e.target(), e.source());
    setReverse(e, reverse);
    markAsInsertedEdge(reverse);
    return reverse;
  }

  /** true if e is a twin made for the embedding, not an edge of its own. */
  public boolean isInsertedEdge(Edge e) {
    SimpleEdgeInfo info = (SimpleEdgeInfo) edgeInfo.get(e);
    return info != null && info.inserted;
  }

  public void setIsInsertedEdge(Edge e, boolean inserted) {
    info(e).inserted = inserted;
  }

  public void markAsInsertedEdge(Edge e) {
    setIsInsertedEdge(e, true);
  }

  // faces

  /** Builds the faces from the rotation. */
  public void calcFaces() {
    calcFaces(rotation);
  }

  /**
   * Builds the faces anew with the given face rule. The outer face becomes the new face of a
   * dart of the old one.
   */
  public void calcFaces(EdgeOrder order) {
    Edge outerDart = outerFace == null ? null : outerFace.darts.firstEdge();
    faceList.clear();
    outerFace = null;
    boolean[] visited = new boolean[graph.E()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!visited[ec.edge().index()]) {
        createFace(ec.edge(), order, visited);
      }
    }
    if (outerDart != null && graph.contains(outerDart)) {
      outerFace = faceOf(outerDart);
    }
  }

  /**
   * Creates and lists the face that the rule walks from startDart, up to a dart visited before.
   */
  public Face createFace(Edge startDart, EdgeOrder order, boolean[] visitedByEdgeIndex) {
    Face face = new Face();
    for (Edge d = startDart; !visitedByEdgeIndex[d.index()]; d = order.followingEdge(d)) {
      visitedByEdgeIndex[d.index()] = true;
      face.darts.add(d);
      setFaceOf(d, face);
    }
    faceList.add(face);
    return face;
  }

  /** Creates the faces of the rotation that hold the given darts, unless they have one. */
  Face[] createFaces(YList startDarts) {
    boolean[] visited = new boolean[graph.E()];
    YList faces = new YList();
    for (YCursor c = startDarts.cursor(); c.ok(); c.next()) {
      Edge d = (Edge) c.current();
      if (graph.contains(d) && !visited[d.index()]) {
        faces.add(createFace(d, rotation, visited));
      }
    }
    return (Face[]) faces.toArray(new Face[faces.size()]);
  }

  public FaceCursor faces() {
    final YCursor c = faceList.cursor();
    return new FaceCursor() {
      public boolean ok() {
        return c.ok();
      }

      public void next() {
        c.next();
      }

      public Face face() {
        return c.ok() ? (Face) c.current() : null;
      }
    };
  }

  /** the face to the left of the dart e. */
  public Face faceOf(Edge e) {
    SimpleEdgeInfo info = (SimpleEdgeInfo) edgeInfo.get(e);
    return info == null ? null : info.face;
  }

  public void setFaceOf(Edge e, Face face) {
    info(e).face = face;
  }

  public Face getOuterFace() {
    return outerFace;
  }

  public void setOuterFace(Face face) {
    outerFace = face;
  }

  public boolean isOuterFaceSetCorrectly() {
    return outerFace != null && faceList.contains(outerFace);
  }

  /**
   * true if every edge has a twin and the faces of the rotation meet Euler's formula in every
   * connected component.
   */
  public boolean isPlanar() {
    boolean[] visited = new boolean[graph.E()];
    int faces = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (getReverse(ec.edge()) == null) {
        return false;
      }
      if (!visited[ec.edge().index()]) {
        faces++;
        for (Edge d = ec.edge(); !visited[d.index()]; d = rotation.followingEdge(d)) {
          visited[d.index()] = true;
        }
      }
    }
    int isolated = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().degree() == 0) {
        isolated++;
      }
    }
    int components = GraphConnectivity.connectedComponents(graph).length;
    return graph.N() - graph.E() / 2 + faces == 2 * components - isolated;
  }

  public FaceMap createFaceMap() {
    return new FaceMap();
  }

  public void disposeFaceMap(FaceMap map) {
    map.clear();
  }

  /**
   * What the embedding keeps for each dart.
   */
  public static class SimpleEdgeInfo {
    Edge reverse;
    Face face;
    boolean inserted;
  }
}
