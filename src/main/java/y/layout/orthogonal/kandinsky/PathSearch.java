package y.layout.orthogonal.kandinsky;

import java.util.ArrayList;

import y.algo.MinCostFlow;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

/**
 * Solves the network of {@link KandinskyBase}: a minimum cost flow of the given
 * value from the source to the sink. Arcs that share a capacity in a group
 * start with the whole capacity each; while a group carries more than it
 * allows, its arcs after the first one that carries flow are closed and the
 * flow is computed again.
 */
public class PathSearch {

  /**
   * @param costs the cost of each arc
   * @param flowOut receives the flow on each arc
   * @param groups lists of the {@link EdgeBend}s whose arcs share their capacity
   * @param netEdges the {@link EdgeBend}s of all arcs
   * @param prev the previous hub arc of each hub arc, not needed here
   * @param next the next hub arc of each hub arc, not needed here
   * @return the cost of the flow
   */
  public double solve(Graph graph, Node s, Node t, EdgeMap costs, EdgeMap flowOut, int flow,
      ArrayList groups, ArrayList netEdges, EdgeMap prev, EdgeMap next) {
    EdgeMap capacities = graph.createEdgeMap();
    NodeMap supply = graph.createNodeMap();
    supply.setInt(s, flow);
    supply.setInt(t, -flow);
    for (int i = 0; i < netEdges.size(); i++) {
      EdgeBend b = (EdgeBend) netEdges.get(i);
      for (EdgeCursor ec = b.edges.edges(); ec.ok(); ec.next()) {
        capacities.setInt(ec.edge(), Math.min(b.value, flow));
      }
    }
    int cost;
    boolean closed;
    do {
      cost = new MinCostFlow().solve(graph, null, capacities, costs, supply, flowOut, null);
      closed = false;
      for (int i = 0; i < groups.size(); i++) {
        ArrayList group = (ArrayList) groups.get(i);
        for (int j = 0; j < group.size(); j++) {
          EdgeBend b = (EdgeBend) group.get(j);
          int used = 0;
          for (EdgeCursor ec = b.edges.edges(); ec.ok(); ec.next()) {
            used += flowOut.getInt(ec.edge());
            if (used > b.value && flowOut.getInt(ec.edge()) > 0) {
              capacities.setInt(ec.edge(), 0);
              closed = true;
            }
          }
        }
      }
    } while (closed);
    graph.disposeEdgeMap(capacities);
    graph.disposeNodeMap(supply);
    return cost;
  }
}
