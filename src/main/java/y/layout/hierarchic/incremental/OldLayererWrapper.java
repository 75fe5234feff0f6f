package y.layout.hierarchic.incremental;

import y.base.EdgeList;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Runs a classic {@link y.layout.hierarchic.Layerer} and stores its layering in
 * {@link Layers}. The edges the classic layerer reverses stay reversed.
 */
public class OldLayererWrapper implements Layerer {
  private y.layout.hierarchic.Layerer layerer;

  public OldLayererWrapper(y.layout.hierarchic.Layerer layerer) {
    this.layerer = layerer;
  }

  public void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    NodeMap layer = graph.createNodeMap();
    int count = layerer.assignNodeLayer(graph, layer, new EdgeList());
    for (int i = 0; i < count; i++) {
      layers.insert((byte) 0, i);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layers.getLayer(layer.getInt(nc.node())).add(nc.node());
    }
    graph.disposeNodeMap(layer);
  }
}
