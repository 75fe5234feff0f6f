package y.layout.orthogonal.core;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;
import y.layout.orthogonal.core.structure.NodeMapping;
import y.layout.orthogonal.core.structure.OrthogonalNode;
import y.layout.orthogonal.planarization.EmbeddingManager;

/**
 * Removes the special nodes, the crossings that the embedding made, with their
 * cells once the edges through them have their routes.
 */
public class SpecialNodeHandler {
  private NodeMapping nodeInfo;
  private EmbeddingManager embeddingManager;

  public void setNodeInfo(NodeMapping nodeInfo) {
    this.nodeInfo = nodeInfo;
  }

  public void setEmbeddingManager(EmbeddingManager embeddingManager) {
    this.embeddingManager = embeddingManager;
  }

  public void removeSpecialNodes(LayoutGraph graph) {
    for (NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (embeddingManager.isSpecial(v)) {
        OrthogonalNode cell = nodeInfo.getCell(v);
        if (cell != null) {
          nodeInfo.remove(cell);
        }
        graph.removeNode(v);
      }
    }
  }
}
