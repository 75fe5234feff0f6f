package y.layout.orthogonal.planarization;

import y.base.EdgeList;
import y.layout.planar.GT;

/**
 * Takes the planar subgraph that {@link GT} finds along a chain of the nodes,
 * embedded with twins for its edges, as the subgraph.
 */
public class ChainSubgraphStrategy implements SubgraphStrategy {
  private EmbeddingManager context;

  public void init(EmbeddingManager context) {
    this.context = context;
  }

  public EdgeList getSubgraphEdges() {
    GT gt = new GT();
    gt.createPlanarization(context.getPlanarInformation());
    return gt.getHiddenEdges();
  }
}
