package y.layout.planar;

import y.algo.GraphConnectivity;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Runs another initial planar subgraph strategy on each part of the graph in turn, by default on
 * each biconnected component, and joins the embeddings of the parts. Since the parts meet only
 * at cut nodes, the rotation that lists the darts of each part one after the other at every
 * node is planar.
 */
public class BCCSubgraph implements InitialPlanarSubgraph {
  private InitialPlanarSubgraph subgraph;
  private EdgeList hiddenEdges;

  public BCCSubgraph(InitialPlanarSubgraph subgraph) {
    this.subgraph = subgraph;
  }

  public void createPlanarization(PlanarInformation planar) {
    Graph graph = planar.getGraph();
    hiddenEdges = new EdgeList();
    EdgeList[] parts = b(planar);
    for (int i = 0; i < parts.length; i++) {
      for (EdgeCursor ec = parts[i].edges(); ec.ok(); ec.next()) {
        graph.hide(ec.edge());
      }
    }
    // each node's darts, part after part
    NodeMap rotations = graph.createNodeMap();
    EdgeList embedded = new EdgeList();
    for (int i = 0; i < parts.length; i++) {
      for (EdgeCursor ec = parts[i].edges(); ec.ok(); ec.next()) {
        graph.unhide(ec.edge());
      }
      subgraph.createPlanarization(planar);
      hiddenEdges.addAll(subgraph.getHiddenEdges());
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (rotations.get(nc.node()) == null) {
          rotations.set(nc.node(), new EdgeList());
        }
        ((EdgeList) rotations.get(nc.node())).addAll(nc.node().outEdges());
      }
      EdgeList darts = new EdgeList(graph.edges());
      for (EdgeCursor ec = darts.edges(); ec.ok(); ec.next()) {
        graph.hide(ec.edge());
      }
      embedded.addAll(darts);
    }
    for (EdgeCursor ec = embedded.edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
    }
    GT.EdgeListComparator comparator = new GT.EdgeListComparator();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      comparator.setEdgeList((EdgeList) rotations.get(nc.node()));
      nc.node().sortOutEdges(comparator);
    }
    graph.disposeNodeMap(rotations);
    planar.calcFaces();
    planar.setOuterFace(graph.edgeCount() == 0 ? null : planar.faceOf(graph.firstEdge()));
  }

  /** the edges hidden by the strategy in all parts. */
  public EdgeList getHiddenEdges() {
    return hiddenEdges;
  }

  public void dispose() {
    subgraph.dispose();
  }

  /**
   * the parts that are embedded one at a time; each must be a union of biconnected components.
   * These are the biconnected components.
   */
  protected EdgeList[] b(PlanarInformation planar) {
    return GraphConnectivity.biconnectedComponents(planar.getGraph());
  }
}
