/*
 * Lays out a rooted tree in which each node's children sit either in a row below and to the right
 * of it (horizontal) or in a column to its right (vertical), chosen per node through the
 * SUBTREE_ORIENTATION data provider. doLayoutCore directs the edges away from the root, then makes
 * two recursive passes that share the graph, treeInfo and nodeBounds fields. computeSubtreeBounds
 * must run first, filling nodeBounds bottom-up with the size of every subtree. placeSubtrees then
 * works top-down from wherever the root already is, reading those sizes to space siblings. Finally
 * the edges that were redirected are turned back.
 */
package y.layout.tree;

import java.util.Comparator;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.grouping.GroupNodeHider;

public class HVTreeLayouter extends CanonicMultiStageLayouter {

  /**
   * Data provider key; a node whose value is VERTICAL_SUBTREE stacks its children vertically.
   * Values are compared by identity, and any other value, including none, gives a horizontal
   * subtree.
   */
  public static final Object SUBTREE_ORIENTATION = "y.layout.tree.HVTreeLayouter.SUBTREE_ORIENTATION";
  public static final Object HORIZONTAL_SUBTREE = "y.layout.tree.HVTreeLayouter.HORIZONTAL_SUBTREE";
  public static final Object VERTICAL_SUBTREE = "y.layout.tree.HVTreeLayouter.VERTICAL_SUBTREE";

  /**
   * Maps each node to its SubtreeBounds; it exists only for the duration of one doLayoutCore call.
   */
  private NodeMap nodeBounds;
  private TreeInfo treeInfo;
  private double horizontalSpace = 10;
  private double verticalSpace = 10;
  private Comparator comparator;
  protected LayoutGraph graph;

  /**
   * Creates a new instance of HVTreeLayouter
   */
  public HVTreeLayouter() {
    // Empty group nodes are kept rather than hidden, so they take part in the tree like ordinary
    // nodes.
    LayoutStage nodeLayouter = getGroupNodeHider();
    if (nodeLayouter instanceof GroupNodeHider) {
      ((GroupNodeHider) nodeLayouter).setHidingEmptyGroupNodes(false);
    }
  }

  public void setHorizontalSpace(double horizontalSpace) {
    this.horizontalSpace = horizontalSpace;
  }

  public double getHorizontalSpace() {
    return horizontalSpace;
  }

  public void setVerticalSpace(double verticalSpace) {
    this.verticalSpace = verticalSpace;
  }

  public double getVerticalSpace() {
    return verticalSpace;
  }

  /**
   * Lays out the tree given as <code>LayoutGraph</code>.
   */
  public void doLayoutCore(LayoutGraph graph) {
    boolean canSkip = AbstractRotatableNodePlacer.skipFlag;
    if (!Trees.isTree(graph)) {
      throw new WrongGraphStructure("Graph is not a tree");
    }
    LayoutTool.resetPaths(graph);
    this.graph = graph;
    // The returned list holds the edges whose direction was changed to point away from the root;
    // they are restored at the end.
    EdgeList treeEdges = Trees.directTree(graph);

    treeInfo = new TreeInfo(graph);
    Node root = treeInfo.getRoot();

    nodeBounds = graph.createNodeMap();
    // Bounds must be complete before placement, because placing a child advances the cursor by
    // that child's stored subtree size.
    computeSubtreeBounds(root);
    placeSubtrees(root);

    graph.disposeNodeMap(nodeBounds);

    while (!treeEdges.isEmpty()) {
      Edge edge = treeEdges.popEdge();
      // The edge is turned back to its original direction, and its layout is reversed as well so
      // the computed bend still joins the right ends.
      graph.reverseEdge(edge);
      LayoutTool.reverseEdgeLayout(graph.getLayout(edge));
      if (canSkip) {
        break;
      }
    }
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return Trees.isTree(graph);
  }

  /**
   * Determines whether the specified node is the root of a vertical subtree.
   */
  protected boolean isVerticalRoot(Node node) {
    DataProvider ssdp = graph.getDataProvider(SUBTREE_ORIENTATION);
    if (ssdp == null) {
      return false;
    }
    return (ssdp.get(node) == VERTICAL_SUBTREE);
  }

  /**
   * Determines whether the specified node is the root of a horizontal subtree.
   */
  protected boolean isHorizontalRoot(Node node) {
    DataProvider ssdp = graph.getDataProvider(SUBTREE_ORIENTATION);
    if (ssdp == null) {
      return true;
    }
    return (ssdp.get(node) != VERTICAL_SUBTREE);
  }

  /**
   * Vertical and horizontal roots exclude each other, so at most one placement branch does real
   * work for a given node.
   */
  void placeSubtrees(Node rootNode) {
    if (isVerticalRoot(rootNode)) {
      placeVerticalChildren(rootNode);
      if (!AbstractRotatableNodePlacer.skipFlag) {
        return;
      }
    }
    if (isHorizontalRoot(rootNode)) {
      placeHorizontalChildren(rootNode);
    }
  }

  void computeSubtreeBounds(Node rootNode) {
    if (isVerticalRoot(rootNode)) {
      computeVerticalBounds(rootNode);
      if (!AbstractRotatableNodePlacer.skipFlag) {
        return;
      }
    }
    if (isHorizontalRoot(rootNode)) {
      computeHorizontalBounds(rootNode);
    }
  }


  /**
   * For root 30x20 with child subtrees 40x50 and 20x10 and both spaces 10: h=50,
   * w=(40+10)+(20+10)=80, giving height 20+10+50=80 and width 30+80=110. These are exactly the
   * extents placeHorizontalChildren fills, because the first child starts one space right of the
   * root.
   */
  void computeHorizontalBounds(Node rootNode) {
    boolean canSkip = AbstractRotatableNodePlacer.skipFlag;
    SubtreeBounds rb = new SubtreeBounds();
    rb.width = graph.getWidth(rootNode);
    rb.height = graph.getHeight(rootNode);

    nodeBounds.set(rootNode, rb);

    if (treeInfo.isLeaf(rootNode)) {
      return;
    }

    double h = 0;
    double w = 0;
    for (NodeCursor nc = getSuccessors(rootNode); ; nc.next()) {
      if (!nc.ok()) {
        break;
      }
      Node targetNode = nc.node();
      computeSubtreeBounds(targetNode);
      SubtreeBounds b = (SubtreeBounds) nodeBounds.get(targetNode);

      h = Math.max(h, b.height);
      w += b.width + horizontalSpace;
      if (canSkip) {
        break;
      }
    }
    rb.height += verticalSpace + h;
    rb.width += w;
  }

  /**
   * Mirrors computeHorizontalBounds: the widest child plus one horizontal space is added to the
   * width, and every child's height plus a vertical space is added to the height.
   */
  void computeVerticalBounds(Node rootNode) {
    boolean canSkip = AbstractRotatableNodePlacer.skipFlag;
    SubtreeBounds rb = new SubtreeBounds();
    rb.width = graph.getWidth(rootNode);
    rb.height = graph.getHeight(rootNode);

    nodeBounds.set(rootNode, rb);

    if (treeInfo.isLeaf(rootNode)) {
      return;
    }

    double h = 0, w = 0;
    for (NodeCursor nc = getSuccessors(rootNode); ; nc.next()) {
      if (!nc.ok()) {
        break;
      }
      Node targetNode = nc.node();
      computeSubtreeBounds(targetNode);
      SubtreeBounds b = (SubtreeBounds) nodeBounds.get(targetNode);

      w = Math.max(w, b.width);
      h += b.height + verticalSpace;
      if (canSkip) {
        break;
      }
    }
    rb.width += horizontalSpace + w;
    rb.height += h;
  }

  /**
   * Returns the successors of this node. If the Comparator set by
   * <code>{@link #setComparator(Comparator)}</code> is not <code>null</code>
   * then this method also sorts the outgoing edges of this node so that the
   * successors can be queried with respect to the sort order in the resulting
   * {@link NodeCursor}.
   *
   * @return the successors of this node
   */
  protected NodeCursor getSuccessors(Node node) {
    if (comparator != null) {
      // Sorting changes the node's stored out-edge order, so the placement passes, which read
      // outEdges() directly, visit children in the same order their sizes were summed.
      node.sortOutEdges(comparator);
    }
    return node.successors();
  }

  /**
   * Returns the Comparator that is used to specify the order of outgoing edges with respect to the subtrees.
   *
   * @return the Comparator
   */
  public Comparator getComparator() {
    return comparator;
  }

  /**
   * Specifies the comparator that will define the order of outgoing edges from the rootNodes
   */
  public void setComparator(Comparator c) {
    comparator = c;
  }

  void placeVerticalChildren(Node rootNode) {
    boolean canSkip = AbstractRotatableNodePlacer.skipFlag;
    SubtreeBounds rb = (SubtreeBounds) nodeBounds.get(rootNode);
    // The first child starts diagonally below and right of the root, with both gaps applied; only
    // y advances from child to child.
    double y = graph.getY(rootNode) + graph.getHeight(rootNode) + verticalSpace;
    double x = graph.getX(rootNode) + graph.getWidth(rootNode) + horizontalSpace;
    EdgeLayout el;
    for (EdgeCursor ec = rootNode.outEdges(); ; ec.next()) {
      if (!ec.ok()) {
        break;
      }
      Edge edge = ec.edge();
      Node targetNode = edge.target();
      SubtreeBounds b = (SubtreeBounds) nodeBounds.get(targetNode);
      // The child must be positioned before recursing, because its own children are placed
      // relative to its new location.
      graph.setLocation(targetNode, x, y);
      y += b.height + verticalSpace;
      placeSubtrees(targetNode);
      el = graph.getLayout(edge);
      el.clearPoints();
      // A single bend below the root's center, level with the child, so the edge runs down and
      // then right into the child.
      el.addPoint(graph.getCenterX(rootNode), graph.getCenterY(targetNode));
      if (canSkip) {
        break;
      }
    }
  }

  void placeHorizontalChildren(Node rootNode) {
    boolean canSkip = AbstractRotatableNodePlacer.skipFlag;
    SubtreeBounds rb = (SubtreeBounds) nodeBounds.get(rootNode);
    // Same starting corner as the vertical case, but here only x advances, by each child's subtree
    // width plus the gap.
    double y = graph.getY(rootNode) + graph.getHeight(rootNode) + verticalSpace;
    double x = graph.getX(rootNode) + graph.getWidth(rootNode) + horizontalSpace;
    EdgeLayout el;
    for (EdgeCursor ec = rootNode.outEdges(); ; ec.next()) {
      if (!ec.ok()) {
        break;
      }
      Edge edge = ec.edge();
      Node targetNode = edge.target();
      SubtreeBounds b = (SubtreeBounds) nodeBounds.get(targetNode);
      graph.setLocation(targetNode, x, y);
      x += b.width + horizontalSpace;
      placeSubtrees(targetNode);
      el = graph.getLayout(edge);
      el.clearPoints();
      // The bend lies level with the root's center, above the child, so the edge runs right and
      // then down into the child.
      el.addPoint(graph.getCenterX(targetNode), graph.getCenterY(rootNode));
      if (canSkip) break;
    }
  }


  /**
   * Holds the width and height of a node's whole subtree, the node's own box included.
   */
  static class SubtreeBounds {
    double width;
    double height;
    double offsetX;
    double offsetY;
  }

}
