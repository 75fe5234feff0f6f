package y.layout.orthogonal.planarization;

import java.util.Comparator;

import y.algo.GraphConnectivity;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Compacts the rotation of a spanning forest before the other edges come in:
 * the out-edges of each node follow the order in which a depth first search
 * reaches their targets, as in a drawing of the search tree from left to right.
 * Any rotation of a forest is planar; other embeddings keep theirs.
 */
public class Compactor {

  public static void compact(EmbeddingManager context) {
    final Graph graph = context.getGraph();
    int primaries = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!context.isInsertedEdge(ec.edge())) {
        primaries++;
      }
    }
    if (primaries != graph.N() - GraphConnectivity.connectedComponents(graph).length) {
      return;
    }
    final NodeMap number = graph.createNodeMap();
    int count = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (number.getInt(nc.node()) == 0) {
        number.setInt(nc.node(), ++count);
        NodeList stack = new NodeList(nc.node());
        while (!stack.isEmpty()) {
          Node v = stack.popNode();
          for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
            Node w = ec.edge().target();
            if (number.getInt(w) == 0) {
              number.setInt(w, ++count);
              stack.push(v);
              stack.push(w);
              break;
            }
          }
        }
      }
    }
    Comparator byNumber = new Comparator() {
      public int compare(Object o1, Object o2) {
        return number.getInt(((Edge) o1).target()) - number.getInt(((Edge) o2).target());
      }
    };
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      nc.node().sortOutEdges(byNumber);
    }
    graph.disposeNodeMap(number);
  }
}
