package y.layout.planar;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;

/**
 * Hides the self-loops of a graph before it is embedded and puts them into the embedding later.
 */
public class SelfLoopTool {
  private PlanarInformation planarInfo;
  private EdgeList selfLoops = new EdgeList();

  public SelfLoopTool(PlanarInformation planarInfo) {
    this.planarInfo = planarInfo;
  }

  public void hideSelfLoops() {
    Graph graph = planarInfo.getGraph();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        selfLoops.add(ec.edge());
      }
    }
    for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
  }

  /** Puts each hidden self-loop into a face at its node, next to the first out-edge there. */
  public void reinsertSelfLoops() {
    Graph graph = planarInfo.getGraph();
    while (!selfLoops.isEmpty()) {
      Edge loop = selfLoops.popEdge();
      Node v = loop.source();
      Edge at = v.firstOutEdge() == null ? null : planarInfo.getReverse(v.firstOutEdge());
      graph.unhide(loop);
      planarInfo.insert(loop, at, at);
    }
  }
}
