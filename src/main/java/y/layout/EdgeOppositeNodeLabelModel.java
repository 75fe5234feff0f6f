package y.layout;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * A node label model that puts the label outside the node, at the one of the
 * eight outer positions that lies farthest from the directions in which the
 * node's edges leave it. The place depends on the edges, not on the model
 * parameter.
 */
public class EdgeOppositeNodeLabelModel implements NodeLabelModel {

  /** The outer positions of {@link DiscreteNodeLabelModel} with their directions from the node center. */
  private static final int[] POSITIONS = {1, 2, 4, 8, 16, 32, 64, 128};
  private static final double[][] DIRECTIONS = {
      {0, -1}, {-1, -1}, {1, -1}, {1, 0}, {-1, 0}, {0, 1}, {-1, 1}, {1, 1}};

  private final LayoutGraph graph;
  private final Node node;
  private final DiscreteNodeLabelModel outside = new DiscreteNodeLabelModel(255, 0);

  /**
   * @param graph the graph of the node, or null
   * @param node the node whose edges decide the place, or null
   */
  public EdgeOppositeNodeLabelModel(LayoutGraph graph, Node node) {
    this.graph = graph;
    this.node = node;
  }

  public Object getDefaultParameter() {
    return outside.getDefaultParameter();
  }

  public Object createModelParameter(OrientedRectangle labelBounds, NodeLayout nodeLayout) {
    return getDefaultParameter();
  }

  public OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object param) {
    return outside.getLabelPlacement(labelSize, nodeLayout, new Integer(findPosition(nodeLayout)));
  }

  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout) {
    Object param = getDefaultParameter();
    YList list = new YList();
    list.add(new NodeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(), nodeLayout, param),
        param, label, false));
    return list;
  }

  /**
   * Returns the outer position whose direction is closest to the opposite of
   * the sum of the unit vectors from the node center to the next point on each
   * edge path; the north position if the node has no edges.
   */
  private int findPosition(NodeLayout nodeLayout) {
    double cx = nodeLayout.getX() + nodeLayout.getWidth() / 2;
    double cy = nodeLayout.getY() + nodeLayout.getHeight() / 2;
    double sumX = 0;
    double sumY = 0;
    if (graph != null && node != null && node.getGraph() == graph) {
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        YList path = graph.getPathList(e);
        YPoint p = (YPoint) (e.source() == node ? path.get(1) : path.get(path.size() - 2));
        double dx = p.x - cx;
        double dy = p.y - cy;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length > 0) {
          sumX += dx / length;
          sumY += dy / length;
        }
      }
    }
    int best = 0;
    double bestScore = -Double.MAX_VALUE;
    for (int i = 0; i < POSITIONS.length; i++) {
      double[] d = DIRECTIONS[i];
      double score = -(d[0] * sumX + d[1] * sumY) / Math.sqrt(d[0] * d[0] + d[1] * d[1]);
      if (score > bestScore + 1e-9) {
        bestScore = score;
        best = i;
      }
    }
    return POSITIONS[best];
  }
}
