package y.layout.planar;

import y.algo.ShortestPaths;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;

/**
 * Inserts hidden edges into a planar embedding, each along a route of least crossing cost
 * through the dual graph of the faces.
 */
public class SimpleEdgeRouter {
  private PlanarInformation planarInfo;
  /** the cost of crossing a dart, 1 for each if not set */
  private DataProvider edgeWeight;
  private EdgeList insertedEdges = new EdgeList();

  public SimpleEdgeRouter(PlanarInformation planarInfo) {
    this.planarInfo = planarInfo;
  }

  /** Sets the int cost of crossing each dart. */
  public void setEdgeWeight(DataProvider edgeWeight) {
    this.edgeWeight = edgeWeight;
  }

  /** Inserts each of the given hidden edges into the embedding. */
  public void insertEdges(EdgeList edges) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      insertEdge(ec.edge());
      insertedEdges.add(ec.edge());
    }
  }

  /**
   * Takes the edges inserted by this router out, one at a time, and inserts them again, until a
   * round lowers no edge's crossings or maxRounds rounds are done (-1: no bound).
   *
   * @param skip edges that keep their route
   */
  public void rerouteEdges(int maxRounds, EdgeList skip) {
    boolean improved = true;
    for (int round = 0; improved && round != maxRounds; round++) {
      improved = false;
      for (EdgeCursor ec = insertedEdges.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (!skip.contains(e)) {
          int crossings = planarInfo.getCurrentPath(e).size();
          planarInfo.takeOut(e);
          improved |= insertEdge(e).size() < crossings;
        }
      }
    }
  }

  private EdgeList insertEdge(Edge e) {
    Graph dual = new Graph();
    FaceMap faceNodes = planarInfo.createFaceMap();
    for (FaceCursor fc = planarInfo.faces(); fc.ok(); fc.next()) {
      faceNodes.set(fc.face(), dual.createNode());
    }
    EdgeMap cost = dual.createEdgeMap();
    EdgeMap darts = dual.createEdgeMap();
    for (EdgeCursor ec = planarInfo.getGraph().edges(); ec.ok(); ec.next()) {
      Edge d = ec.edge();
      Edge crossing = dual.createEdge((Node) faceNodes.get(planarInfo.faceOf(d)),
          (Node) faceNodes.get(planarInfo.faceOf(planarInfo.getReverse(d))));
      cost.setDouble(crossing, edgeWeight == null ? 1 : edgeWeight.getInt(d));
      darts.set(crossing, d);
    }
    Node start = dual.createNode();
    for (EdgeCursor ec = e.source().outEdges(); ec.ok(); ec.next()) {
      darts.set(dual.createEdge(start, (Node) faceNodes.get(planarInfo.faceOf(ec.edge()))), ec.edge());
    }
    Node end = dual.createNode();
    for (EdgeCursor ec = e.target().outEdges(); ec.ok(); ec.next()) {
      darts.set(dual.createEdge((Node) faceNodes.get(planarInfo.faceOf(ec.edge())), end), ec.edge());
    }
    EdgeList route = ShortestPaths.singleSourceSingleSink(dual, start, end, true, cost);
    EdgeList crossed = new EdgeList();
    Edge firstDart = corner(e.source().firstOutEdge());
    Edge lastDart = corner(e.target().firstOutEdge());
    if (!route.isEmpty()) {
      firstDart = corner((Edge) darts.get(route.popEdge()));
      lastDart = corner((Edge) darts.get(route.popLast()));
      for (EdgeCursor ec = route.edges(); ec.ok(); ec.next()) {
        crossed.add(darts.get(ec.edge()));
      }
    }
    planarInfo.disposeFaceMap(faceNodes);
    return new EdgeInserter(planarInfo).insertEdge(crossed, firstDart, lastDart, e);
  }

  /** the dart that enters the source of the dart out in the face of out, null for null. */
  private Edge corner(Edge out) {
    if (out == null) {
      return null;
    }
    EdgeCursor ec = out.source().outEdges(out);
    ec.cyclicPrev();
    return planarInfo.getReverse(ec.edge());
  }
}
