package y.layout.planar;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;

/**
 * Inserts a hidden edge into a planar embedding along a route through its faces, subdividing
 * the edges that the route crosses.
 */
public class EdgeInserter {
  private PlanarInformation planarInfo;

  public EdgeInserter(PlanarInformation planarInfo) {
    this.planarInfo = planarInfo;
  }

  /**
   * Inserts the hidden edge e. The route leaves e's source at the corner after the reverse of
   * firstDart (a dart that enters the source), crosses the given darts in order, each from its
   * face into the face of its twin, and reaches e's target at the corner after the reverse of
   * lastDart. Without crossings e itself is inserted; else e stays hidden and a chain of new
   * edges through the crossing nodes stands for it.
   *
   * @return the edges that stand for e, source side first
   */
  public EdgeList insertEdge(EdgeList crossedEdges, Edge firstDart, Edge lastDart, Edge e) {
    Graph graph = planarInfo.getGraph();
    EdgeList chain = new EdgeList();
    if (crossedEdges.isEmpty()) {
      graph.unhide(e);
      planarInfo.insert(e, firstDart, lastDart);
      chain.add(e);
      return chain;
    }
    Edge at = firstDart;
    for (EdgeCursor ec = crossedEdges.edges(); ec.ok(); ec.next()) {
      Edge crossed = ec.edge();
      Edge crossedReverse = planarInfo.getReverse(crossed);
      Edge[] halves = planarInfo.subdivide(crossed);
      at = moved(at, crossed, crossedReverse, halves);
      lastDart = moved(lastDart, crossed, crossedReverse, halves);
      Edge part = graph.createEdge(at.target(), halves[0].target());
      planarInfo.insert(part, at, halves[0]);
      chain.add(part);
      at = halves[2];
    }
    Edge part = graph.createEdge(at.target(), e.target());
    planarInfo.insert(part, at, lastDart);
    chain.add(part);
    planarInfo.setPath(e, chain);
    return chain;
  }

  /** the dart that enters the target of d once the edge of crossed has been split in halves. */
  private static Edge moved(Edge d, Edge crossed, Edge crossedReverse, Edge[] halves) {
    if (d == crossed) {
      return halves[1];
    }
    return d == crossedReverse ? halves[3] : d;
  }
}
