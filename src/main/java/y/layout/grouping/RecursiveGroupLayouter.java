package y.layout.grouping;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;

/**
 * Lays out a grouped graph level by level, bottom up: the core layouter runs
 * on the children of each group node, with everything else hidden, and then
 * the group node gets the bounds that the {@link GroupBoundsCalculator} gives
 * for its children. When the core moves a group node at the next level up, the
 * group's contents move with it. Edges between different levels get straight
 * paths. Without a core, only the group bounds are fitted.
 */
public class RecursiveGroupLayouter extends AbstractLayoutStage {

  private GroupBoundsCalculator groupBoundsCalculator;

  public RecursiveGroupLayouter() {
    this(null);
  }

  public RecursiveGroupLayouter(Layouter coreLayouter) {
    this(coreLayouter, new InsetsGroupBoundsCalculator());
  }

  public RecursiveGroupLayouter(Layouter coreLayouter, GroupBoundsCalculator groupBoundsCalculator) {
    super(coreLayouter);
    this.groupBoundsCalculator = groupBoundsCalculator;
  }

  public GroupBoundsCalculator getGroupBoundsCalculator() {
    return groupBoundsCalculator;
  }

  public void setGroupBoundsCalculator(GroupBoundsCalculator groupBoundsCalculator) {
    this.groupBoundsCalculator = groupBoundsCalculator;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    if (!Grouping.isGrouped(graph)) {
      doLayoutCore(graph);
      return;
    }
    Grouping grouping = new Grouping(graph);
    layoutChildren(graph, grouping, grouping.getRoot());
    if (getCoreLayouter() != null) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (!grouping.isNormalEdge(ec.edge())) {
          LayoutTool.resetPath(graph, ec.edge());
        }
      }
    }
    grouping.dispose();
  }

  /**
   * Lays out the contents of the child groups, then the children, and fits the
   * group around them.
   */
  private void layoutChildren(LayoutGraph graph, Grouping grouping, Node group) {
    NodeList children = grouping.getChildren(group);
    for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
      if (!grouping.getChildren(nc.node()).isEmpty()) {
        layoutChildren(graph, grouping, nc.node());
      }
    }
    if (getCoreLayouter() != null) {
      double[] x = new double[children.size()];
      double[] y = new double[children.size()];
      int i = 0;
      for (NodeCursor nc = children.nodes(); nc.ok(); nc.next(), i++) {
        x[i] = graph.getX(nc.node());
        y[i] = graph.getY(nc.node());
      }
      layoutAlone(graph, children);
      i = 0;
      for (NodeCursor nc = children.nodes(); nc.ok(); nc.next(), i++) {
        Node child = nc.node();
        double dx = graph.getX(child) - x[i];
        double dy = graph.getY(child) - y[i];
        if (dx != 0 || dy != 0) {
          LayoutTool.moveSubgraph(graph, grouping.getDescendants(child).nodes(), dx, dy);
        }
      }
    }
    if (group != null) {
      Rectangle2D bounds = groupBoundsCalculator.calculateBounds(graph, group, children);
      graph.setLocation(group, bounds.getX(), bounds.getY());
      graph.setSize(group, bounds.getWidth(), bounds.getHeight());
    }
  }

  /** Runs the core on the given nodes with all other nodes hidden. */
  private void layoutAlone(LayoutGraph graph, NodeList nodes) {
    Set kept = new HashSet(nodes);
    NodeList hiddenNodes = new NodeList();
    EdgeList hiddenEdges = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!kept.contains(e.source()) || !kept.contains(e.target())) {
        hiddenEdges.add(e);
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!kept.contains(nc.node())) {
        hiddenNodes.add(nc.node());
      }
    }
    for (EdgeCursor ec = hiddenEdges.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
    for (NodeCursor nc = hiddenNodes.nodes(); nc.ok(); nc.next()) {
      graph.hide(nc.node());
    }
    doLayoutCore(graph);
    for (NodeCursor nc = hiddenNodes.nodes(); nc.ok(); nc.next()) {
      graph.unhide(nc.node());
    }
    for (EdgeCursor ec = hiddenEdges.edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
    }
  }
}
