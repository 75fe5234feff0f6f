/*
 * Assigns hierarchic layers from the current drawing. Nodes are sorted by their top and swept
 * downward, and a new layer opens whenever a node starts at or below the bottom reached so far in
 * the current layer. Edges that then point upward are reversed and added to the reversed list. The
 * incremental interface reuses this method through a wrapper.
 */
package y.layout.hierarchic;

import java.util.Arrays;
import java.util.Comparator;

import y.base.EdgeList;
import y.base.Node;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.hierarchic.incremental.Layers;
import y.layout.hierarchic.incremental.LayoutDataProvider;
import y.layout.hierarchic.incremental.OldLayererWrapper;

/**
 * Layers the nodes by their current vertical position: nodes whose vertical extents overlap
 * share a layer. Node heights above the maximum node size count as that size.
 */
public class AsIsLayerer implements Layerer, y.layout.hierarchic.incremental.Layerer {
  private double maximumNodeSize = Double.MAX_VALUE;

  public void setMaximumNodeSize(double maximumNodeSize) {
    this.maximumNodeSize = maximumNodeSize;
  }

  public int assignNodeLayer(final LayoutGraph graph, NodeMap layer, EdgeList reversedEdges) {
    Node[] nodes = graph.getNodeArray();
    Arrays.sort(nodes, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(top(graph, (Node) o1), top(graph, (Node) o2));
      }
    });
    int count = 0;
    double bottom = 0;
    for (int i = 0; i < nodes.length; i++) {
      double top = top(graph, nodes[i]);
      double h = Math.min(graph.getHeight(nodes[i]), maximumNodeSize);
      // A node touching the current bottom opens a new layer. Example: tops 0, 10, 40 with heights
      // 30, 10, 20 give bottoms 30 and 30, then a new layer, so the layers are 0, 0, 1.
      if (count == 0 || top >= bottom) {
        count++;
        bottom = top + h;
      } else {
        bottom = Math.max(bottom, top + h);
      }
      layer.setInt(nodes[i], count - 1);
    }
    reversedEdges.addAll(EdgeReverser.reverseUpwardEdges(graph, layer));
    return count;
  }

  private double top(LayoutGraph graph, Node n) {
    // The capped height keeps the top centred on the node, matching the height used in the sweep.
    return graph.getCenterY(n) - Math.min(graph.getHeight(n), maximumNodeSize) / 2;
  }

  public void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    new OldLayererWrapper(this).assignLayers(graph, layers, ldp);
  }
}
