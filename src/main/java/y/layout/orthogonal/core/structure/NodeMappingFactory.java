package y.layout.orthogonal.core.structure;

import y.base.NodeCursor;
import y.layout.LayoutGraph;

/**
 * Creates node mappings.
 */
public class NodeMappingFactory {

  /** a mapping with one cell for each node of the graph, each a child of the root. */
  public static NodeMapping createDefaultMapping(LayoutGraph graph) {
    NodeMapping mapping = new NodeMapping();
    OrthogonalCell root = mapping.getRoot();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      root.addChild(mapping.createCell(root, nc.node()));
    }
    return mapping;
  }
}
