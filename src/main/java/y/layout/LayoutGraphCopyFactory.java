package y.layout;

import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.layout.grouping.GroupingKeys;
import y.util.GraphCopier;

/**
 * Copies the nodes and edges of a {@link LayoutGraph} together with their
 * layouts. The labels are copied into a {@link DefaultLayoutGraph}: edge labels
 * as {@link EdgeLabelLayoutImpl} copies, while node labels are shared. New
 * graphs are DefaultLayoutGraphs.
 */
public class LayoutGraphCopyFactory implements GraphCopier.CopyFactory {

  public LayoutGraphCopyFactory() {
  }

  public Node copyNode(Graph targetGraph, Node originalNode) {
    Node copy = targetGraph.createNode();
    if (originalNode.getGraph() instanceof LayoutGraph && targetGraph instanceof LayoutGraph) {
      LayoutGraph source = (LayoutGraph) originalNode.getGraph();
      LayoutGraph target = (LayoutGraph) targetGraph;
      NodeLayout from = source.getLayout(originalNode);
      NodeLayout to = target.getLayout(copy);
      to.setSize(from.getWidth(), from.getHeight());
      to.setLocation(from.getX(), from.getY());
      if (target instanceof DefaultLayoutGraph) {
        ((DefaultLayoutGraph) target).setLabelLayout(copy, source.getLabelLayout(originalNode).clone());
      }
    }
    return copy;
  }

  public Edge copyEdge(Graph targetGraph, Node newSource, Node newTarget, Edge originalEdge) {
    Edge copy = targetGraph.createEdge(newSource, newTarget);
    if (originalEdge.getGraph() instanceof LayoutGraph && targetGraph instanceof LayoutGraph) {
      LayoutGraph source = (LayoutGraph) originalEdge.getGraph();
      LayoutGraph target = (LayoutGraph) targetGraph;
      EdgeLayout from = source.getLayout(originalEdge);
      EdgeLayout to = target.getLayout(copy);
      to.clearPoints();
      for (int i = 0; i < from.pointCount(); i++) {
        to.addPoint(from.getPoint(i).x, from.getPoint(i).y);
      }
      to.setSourcePoint(from.getSourcePoint());
      to.setTargetPoint(from.getTargetPoint());
      if (target instanceof DefaultLayoutGraph) {
        EdgeLabelLayout[] labels = source.getLabelLayout(originalEdge);
        EdgeLabelLayout[] copies = new EdgeLabelLayout[labels.length];
        for (int i = 0; i < labels.length; i++) {
          EdgeLabelLayoutImpl l = new EdgeLabelLayoutImpl();
          l.setOrientedBox(labels[i].getOrientedBox());
          l.setModelParameter(labels[i].getModelParameter());
          l.setEdgeLabelModel(labels[i].getLabelModel());
          l.setPreferredPlacement(labels[i].getPreferredPlacement());
          copies[i] = l;
        }
        ((DefaultLayoutGraph) target).setLabelLayout(copy, copies);
      }
    }
    return copy;
  }

  public Graph createGraph() {
    return new DefaultLayoutGraph();
  }

  public void preCopyGraphData(Graph original, Graph copy) {
  }

  public void postCopyGraphData(Graph original, Graph copy, Map oldToNewNodes, Map oldToNewEdges) {
  }

  /**
   * A copy factory that also carries the grouping of the graph: the values of
   * the {@link GroupingKeys} data providers that the original graph has are
   * stored under the same keys into the copy's node maps, which are created
   * where the copy has none.
   */
  public static class HierarchicGraphCopyFactory extends GraphCopier.GraphDataCopyFactory {

    private static final Object[] KEYS = {
        GroupingKeys.GROUP_DPKEY, GroupingKeys.NODE_ID_DPKEY, GroupingKeys.PARENT_NODE_ID_DPKEY};

    private final DataProvider[] from = new DataProvider[KEYS.length];
    private final NodeMap[] to = new NodeMap[KEYS.length];

    /** Copies with a {@link LayoutGraphCopyFactory}. */
    public HierarchicGraphCopyFactory() {
      this(new LayoutGraphCopyFactory());
    }

    public HierarchicGraphCopyFactory(GraphCopier.CopyFactory delegate) {
      super(delegate);
    }

    protected void preCopyData(Graph source, Graph target) {
      for (int i = 0; i < KEYS.length; i++) {
        from[i] = source.getDataProvider(KEYS[i]);
        to[i] = null;
        if (from[i] != null) {
          if (target.getDataProvider(KEYS[i]) instanceof NodeMap) {
            to[i] = (NodeMap) target.getDataProvider(KEYS[i]);
          } else {
            to[i] = target.createNodeMap();
            target.addDataProvider(KEYS[i], to[i]);
          }
        }
      }
    }

    protected void copyData(Node fromNode, Node toNode) {
      for (int i = 0; i < KEYS.length; i++) {
        if (from[i] != null) {
          to[i].set(toNode, from[i].get(fromNode));
        }
      }
    }
  }
}
