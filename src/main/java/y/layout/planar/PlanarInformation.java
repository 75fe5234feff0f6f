package y.layout.planar;

import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;

/**
 * A planar embedding that changes: edges are inserted into faces, and crossed edges are
 * subdivided at new crossing nodes. A subdivided edge is hidden while the chain of its parts
 * stands for it; {@link #doEdgeRecovery()} merges the chains back. Each change is told to the
 * registered {@link SubdivisionHandler}s.
 */
public class PlanarInformation extends SimplePlanarInformation {
  private final ArrayList handlers = new ArrayList();
  /** subdivided edge to the chain of its parts */
  private EdgeMap paths;
  /** chain part to the edge it stands for */
  private EdgeMap owners;
  /** the crossing nodes */
  private NodeMap dummies;

  public PlanarInformation(Graph graph) {
    super(graph);
    paths = graph.createEdgeMap();
    owners = graph.createEdgeMap();
    dummies = graph.createNodeMap();
  }

  /** Removes the twins from the graph and frees the maps. */
  public void dispose() {
    for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); ec.ok(); ec.next()) {
      if (isInsertedEdge(ec.edge())) {
        graph.removeEdge(ec.edge());
      }
    }
    graph.disposeEdgeMap(paths);
    graph.disposeEdgeMap(owners);
    graph.disposeNodeMap(dummies);
    super.dispose();
  }

  public void addSubdivisionHandler(SubdivisionHandler handler) {
    if (!handlers.contains(handler)) {
      handlers.add(handler);
    }
  }

  public void removeSubdivisionHandler(SubdivisionHandler handler) {
    handlers.remove(handler);
  }

  /** Marks e as an edge of its own, not a twin. */
  public void markAsOriginalEdge(Edge e) {
    setIsInsertedEdge(e, false);
  }

  /** Marks v as a node of its own, not a crossing, so that chains are not merged at it. */
  public void markAsVertex(Node v) {
    dummies.setBool(v, false);
  }

  /** the chain that stands for the edge original, source side first: original itself if whole. */
  public EdgeCursor getCurrentPath(Edge original) {
    EdgeList path = (EdgeList) paths.get(original);
    return path != null ? path.edges() : new EdgeList(original).edges();
  }

  /** Brings the rotation of every node in line with the faces. */
  public void calcOrdering() {
    EdgeMap next = graph.createEdgeMap();
    for (FaceCursor fc = faces(); fc.ok(); fc.next()) {
      EdgeCursor ec = fc.face().edges();
      for (int i = ec.size(); i > 0; i--) {
        Edge reverse = getReverse(ec.edge());
        ec.cyclicNext();
        if (reverse != null) {
          next.set(reverse, ec.edge());
        }
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      EdgeList order = new EdgeList();
      for (Edge d = nc.node().firstOutEdge(); d != null && !order.contains(d); d = (Edge) next.get(d)) {
        order.add(d);
      }
      GT.EdgeListComparator comparator = new GT.EdgeListComparator();
      comparator.setEdgeList(order);
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        if (!order.contains(ec.edge())) {
          order.add(ec.edge());
        }
      }
      nc.node().sortOutEdges(comparator);
    }
    graph.disposeEdgeMap(next);
  }

  /**
   * Inserts newEdge, an edge of the graph without twin, into a face: at each end after the
   * reverse of the given dart that enters that end in the face, and creates its twin.
   * Returns the two faces that the face splits into, the face of newEdge first.
   */
  public Face[] splitFace(Face face, Edge newEdge, Edge dartAtOneEnd, Edge dartAtOtherEnd) {
    if (dartAtOneEnd.target() != newEdge.source()) {
      return insert(newEdge, dartAtOtherEnd, dartAtOneEnd);
    }
    return insert(newEdge, dartAtOneEnd, dartAtOtherEnd);
  }

  /**
   * Subdivides the edge e, not a twin, into a chain of the given number of parts through new
   * nodes of their own, which the chain recovery keeps. The handlers are told once, with the whole
   * chain; e stays hidden while the chain stands for it, unless it is a part of a chain itself.
   *
   * @return the chain, source side first
   */
  public EdgeList subdivide(Edge e, int parts) {
    Edge twin = getReverse(e);
    EdgeList chain = new EdgeList();
    EdgeList twins = new EdgeList();
    Node from = e.source();
    for (int i = 1; i <= parts; i++) {
      Node to = i < parts ? graph.createNode() : e.target();
      Edge part = i == 1 ? graph.createEdge(from, e, to, null, 0, 0) : graph.createEdge(from, to);
      Edge back = i == parts ? graph.createEdge(to, twin, from, null, 0, 0) : graph.createEdge(to, from);
      setReverse(part, back);
      markAsInsertedEdge(back);
      chain.add(part);
      twins.addFirst(back);
      from = to;
    }
    replace(e, chain);
    replace(twin, twins);
    Edge original = owners.get(e) != null ? (Edge) owners.get(e) : e;
    EdgeList path = (EdgeList) paths.get(original);
    if (path == null) {
      path = new EdgeList(e);
      paths.set(original, path);
    }
    ListCell cell = path.findCell(e);
    for (EdgeCursor ec = chain.edges(); ec.ok(); ec.next()) {
      path.insertBefore(ec.edge(), cell);
      owners.set(ec.edge(), original);
    }
    path.removeCell(cell);
    for (int i = 0; i < handlers.size(); i++) {
      ((SubdivisionHandler) handlers.get(i)).subdivide(e, chain.toEdgeArray());
    }
    graph.removeEdge(twin);
    setReverse(e, null);
    if (e == original) {
      graph.hide(e);
    } else {
      graph.removeEdge(e);
    }
    return chain;
  }

  /** Puts the darts of the list in the place of the dart d in its face. */
  private void replace(Edge d, EdgeList by) {
    Face face = faceOf(d);
    ListCell cell = face.darts.findCell(d);
    for (EdgeCursor ec = by.edges(); ec.ok(); ec.next()) {
      face.darts.insertBefore(ec.edge(), cell);
      setFaceOf(ec.edge(), face);
    }
    face.darts.removeCell(cell);
  }

  /** Merges the chains of all subdivided edges back into the edges at their crossing nodes. */
  public void doEdgeRecovery() {
    YList originals = new YList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Object original = owners.get(ec.edge());
      if (original != null && !originals.contains(original)) {
        originals.add(original);
      }
    }
    for (EdgeCursor ec = new EdgeList(originals.iterator()).edges(); ec.ok(); ec.next()) {
      EdgeList path;
      int i = 0;
      while ((path = (EdgeList) paths.get(ec.edge())) != null && i < path.size() - 1) {
        Edge part = (Edge) path.elementAt(i);
        if (dummies.getBool(part.target())) {
          unsubdivide(part, (Edge) path.elementAt(i + 1));
        } else {
          i++;
        }
      }
    }
    calcFaces();
  }

  /** Takes the given edges with their chains and twins out of the embedding and the graph. */
  public void doRemoveOriginalEdges(EdgeList edges) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      takeOut(ec.edge());
      graph.unhide(ec.edge());
      graph.removeEdge(ec.edge());
    }
  }

  /**
   * Puts e, an edge of the graph without twin, into the rotation after the reverse of atSource
   * at its source, creates its twin after the reverse of atTarget at its target (null: a node
   * without edges) and builds the faces anew that this touches.
   */
  Face[] insert(Edge e, Edge atSource, Edge atTarget) {
    Face[] oldFaces = distinct(atSource, atTarget);
    graph.changeEdge(e, e.source(), atSource == null ? null : getReverse(atSource), 0, e.target(), null, 0);
    Edge reverse = graph.createEdge(e.target(), atTarget == null ? null : getReverse(atTarget), e.source(), null, 0, 0);
    setReverse(e, reverse);
    markAsInsertedEdge(reverse);
    YList darts = new YList();
    darts.add(e);
    darts.add(reverse);
    Face[] newFaces = rebuild(oldFaces, darts);
    for (int i = 0; i < handlers.size(); i++) {
      ((SubdivisionHandler) handlers.get(i)).splitFace(e, oldFaces, newFaces);
    }
    return newFaces;
  }

  /**
   * Subdivides the edge of dart c at a new crossing node x and returns the darts of the halves
   * as seen from c: c's source to x, x to c's target, c's target to x, x to c's source.
   */
  Edge[] subdivide(Edge c) {
    Edge primary = isInsertedEdge(c) ? getReverse(c) : c;
    Edge twin = getReverse(primary);
    Node x = graph.createNode();
    dummies.setBool(x, true);
    Edge p1 = graph.createEdge(primary.source(), primary, x, null, 0, 0);
    Edge p2 = graph.createEdge(x, primary.target());
    Edge t2 = graph.createEdge(primary.target(), twin, x, null, 0, 0);
    Edge t1 = graph.createEdge(x, primary.source());
    setReverse(p1, t1);
    setReverse(p2, t2);
    markAsInsertedEdge(t1);
    markAsInsertedEdge(t2);
    Face face = faceOf(primary);
    face.replaceEdge(primary, p1, p2);
    setFaceOf(p1, face);
    setFaceOf(p2, face);
    face = faceOf(twin);
    face.replaceEdge(twin, t2, t1);
    setFaceOf(t2, face);
    setFaceOf(t1, face);

    Edge original = owners.get(primary) != null ? (Edge) owners.get(primary) : primary;
    EdgeList path = (EdgeList) paths.get(original);
    if (path == null) {
      path = new EdgeList(primary);
      paths.set(original, path);
    }
    ListCell cell = path.findCell(primary);
    path.insertAfter(p2, cell);
    path.insertAfter(p1, cell);
    path.removeCell(cell);
    owners.set(p1, original);
    owners.set(p2, original);
    for (int i = 0; i < handlers.size(); i++) {
      ((SubdivisionHandler) handlers.get(i)).subdivide(primary, new Edge[]{p1, p2});
    }
    graph.removeEdge(twin);
    setReverse(primary, null);
    if (primary == original) {
      graph.hide(primary);
    } else {
      graph.removeEdge(primary);
    }
    return c == primary ? new Edge[]{p1, p2, t2, t1} : new Edge[]{t2, t1, p1, p2};
  }

  /** Lets the chain stand for the hidden edge e and tells the handlers. */
  void setPath(Edge e, EdgeList chain) {
    paths.set(e, new EdgeList(chain.edges()));
    for (EdgeCursor ec = chain.edges(); ec.ok(); ec.next()) {
      owners.set(ec.edge(), e);
    }
    for (int i = 0; i < handlers.size(); i++) {
      ((SubdivisionHandler) handlers.get(i)).subdivide(e, chain.toEdgeArray());
    }
  }

  /**
   * Takes the edge original, or its chain, with the twins out of the embedding; original stays
   * hidden. The chains it crossed are merged at the crossing nodes.
   */
  void takeOut(Edge original) {
    EdgeList path = (EdgeList) paths.get(original);
    EdgeList parts = path == null ? new EdgeList(original) : path;
    paths.set(original, null);
    NodeList crossings = new NodeList();
    for (EdgeCursor ec = parts.edges(); ec.ok(); ec.next()) {
      Edge part = ec.edge();
      if (part != parts.firstEdge()) {
        crossings.add(part.source());
      }
      Face[] oldFaces = distinct(part, getReverse(part));
      graph.removeEdge(getReverse(part));
      setReverse(part, null);
      if (part == original) {
        graph.hide(part);
      } else {
        graph.removeEdge(part);
      }
      Face[] newFaces = rebuild(oldFaces, new YList());
      for (int i = 0; i < handlers.size(); i++) {
        ((SubdivisionHandler) handlers.get(i)).unsplitFace(part, oldFaces, newFaces);
      }
    }
    for (NodeCursor nc = crossings.nodes(); nc.ok(); nc.next()) {
      Node x = nc.node();
      if (x.degree() == 0) {
        graph.removeNode(x);
      } else if (dummies.getBool(x)) {
        EdgeCursor ec = x.inEdges();
        while (isInsertedEdge(ec.edge())) {
          ec.next();
        }
        unsubdivide(ec.edge(), nextPart(ec.edge()));
      }
    }
  }

  /** the chain part that follows the part in. */
  private Edge nextPart(Edge in) {
    EdgeList path = (EdgeList) paths.get(owners.get(in));
    return (Edge) path.succCell(path.findCell(in)).getInfo();
  }

  /**
   * Merges the consecutive chain parts a and b into one edge, the subdivided edge itself when
   * they are its last two parts, and removes their crossing node once it has no edges.
   */
  private void unsubdivide(Edge a, Edge b) {
    Edge original = (Edge) owners.get(a);
    EdgeList path = (EdgeList) paths.get(original);
    Edge merged;
    if (path.size() == 2) {
      merged = original;
      graph.unhide(merged);
      graph.changeEdge(merged, a.source(), a, 0, b.target(), null, 0);
      paths.set(original, null);
    } else {
      merged = graph.createEdge(a.source(), a, b.target(), null, 0, 0);
      owners.set(merged, original);
      path.insertBefore(merged, path.findCell(a));
      path.remove(a);
      path.remove(b);
    }
    Edge reverse = graph.createEdge(b.target(), getReverse(b), a.source(), null, 0, 0);
    setReverse(merged, reverse);
    markAsInsertedEdge(reverse);
    replace(a, merged);
    replace(getReverse(b), reverse);
    faceOf(b).darts.remove(b);
    faceOf(getReverse(a)).darts.remove(getReverse(a));
    for (int i = 0; i < handlers.size(); i++) {
      ((SubdivisionHandler) handlers.get(i)).unsubdivide(new Edge[]{a, b}, merged);
    }
    Node x = a.target();
    graph.removeEdge(getReverse(a));
    graph.removeEdge(getReverse(b));
    graph.removeEdge(a);
    graph.removeEdge(b);
    if (x.degree() == 0) {
      graph.removeNode(x);
    }
  }

  /** Puts the dart by in the place of the dart d in its face. */
  private void replace(Edge d, Edge by) {
    Face face = faceOf(d);
    face.darts.setInfo(face.darts.findCell(d), by);
    setFaceOf(by, face);
  }

  /** the distinct faces of the given darts, null darts left out. */
  private Face[] distinct(Edge d1, Edge d2) {
    Face f1 = d1 == null ? null : faceOf(d1);
    Face f2 = d2 == null ? null : faceOf(d2);
    if (f1 == null || f1 == f2) {
      return f2 == null ? new Face[0] : new Face[]{f2};
    }
    return f2 == null ? new Face[]{f1} : new Face[]{f1, f2};
  }

  /**
   * Replaces the old faces by the faces of the rotation through their darts that are still in
   * the graph and through the given darts. The outer face follows its first such dart.
   */
  private Face[] rebuild(Face[] oldFaces, YList darts) {
    Edge outerDart = null;
    for (int i = 0; i < oldFaces.length; i++) {
      faceList.remove(oldFaces[i]);
      for (EdgeCursor ec = oldFaces[i].edges(); ec.ok(); ec.next()) {
        if (graph.contains(ec.edge())) {
          darts.add(ec.edge());
          if (oldFaces[i] == outerFace && outerDart == null) {
            outerDart = ec.edge();
          }
        }
      }
    }
    Face[] faces = createFaces(darts);
    if (outerDart != null) {
      outerFace = faceOf(outerDart);
    }
    return faces;
  }
}
