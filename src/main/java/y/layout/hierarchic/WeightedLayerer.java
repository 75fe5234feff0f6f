package y.layout.hierarchic;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;
import y.layout.hierarchic.incremental.Layers;
import y.layout.hierarchic.incremental.LayoutDataProvider;
import y.layout.hierarchic.incremental.OldLayererWrapper;

/**
 * Layers a graph so that few edges must be reversed and the total edge length is minimal.
 * The order is built greedily: sinks go last, sources first, and otherwise the node with the
 * largest surplus of out-edges over in-edges comes next, so that few edges point backwards.
 * The layers are then ranked by network simplex.
 */
public class WeightedLayerer extends TopologicalLayerer
    implements y.layout.hierarchic.incremental.Layerer {

  public WeightedLayerer() {
    setRankingPolicy(TIGHT_TREE);
  }

  protected NodeList order(LayoutGraph graph) {
    int n = graph.N();
    boolean[] done = new boolean[n];
    int[] in = new int[n];
    int[] out = new int[n];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      in[v.index()] = v.inDegree();
      out[v.index()] = v.outDegree();
    }
    NodeList head = new NodeList();
    NodeList tail = new NodeList();
    for (int left = n; left > 0; left--) {
      Node next = null;
      boolean sink = false;
      int best = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok() && !sink; nc.next()) {
        Node v = nc.node();
        int i = v.index();
        if (done[i]) {
          continue;
        }
        sink = out[i] == 0;
        int score = in[i] == 0 ? Integer.MAX_VALUE : out[i] - in[i];
        if (next == null || sink || score > best) {
          next = v;
          best = score;
        }
      }
      done[next.index()] = true;
      if (sink) {
        tail.addFirst(next);
      } else {
        head.addLast(next);
      }
      for (Edge e = next.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        in[e.target().index()]--;
      }
      for (Edge e = next.firstInEdge(); e != null; e = e.nextInEdge()) {
        out[e.source().index()]--;
      }
    }
    head.splice(tail);
    return head;
  }

  public void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    new OldLayererWrapper(this).assignLayers(graph, layers, ldp);
  }
}
