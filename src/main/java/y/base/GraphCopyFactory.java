package y.base;

import java.util.Map;

import y.util.GraphCopier;

/**
 * The default copy factory: it copies the structure of a graph into a plain {@link Graph}.
 */
public class GraphCopyFactory implements GraphCopier.CopyFactory {

  public void preCopyGraphData(Graph source, Graph target) {
  }

  public void postCopyGraphData(Graph source, Graph target, Map nodeMap, Map edgeMap) {
  }

  public Node copyNode(Graph target, Node n) {
    return target.createNode();
  }

  public Edge copyEdge(Graph target, Node s, Node t, Edge e) {
    return target.createEdge(s, t);
  }

  public Graph createGraph() {
    return new Graph();
  }
}
