package y.algo;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Tests for trees and operations on trees.
 */
public class Trees
{
  private Trees()
  {
  }

  /**
   * Returns whether the graph, with edge directions ignored, is a tree: connected and without
   * cycles. The empty graph counts as a tree.
   */
  public static boolean isTree(Graph graph)
  {
    return graph.isEmpty() || graph.E() == graph.N() - 1 && GraphConnectivity.isConnected(graph);
  }

  /**
   * Returns whether the graph is a tree whose edges all point away from one root.
   */
  public static boolean isRootedTree(Graph graph)
  {
    if (!isTree(graph)) {
      return false;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() > 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the first node without incoming edges, which is the root of a rooted tree,
   * or the first node if there is none; <code>null</code> for the empty graph.
   */
  public static Node getRoot(Graph graph)
  {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        return nc.node();
      }
    }
    return graph.firstNode();
  }

  /**
   * Reverses edges of the tree so that all edges point away from the root given by
   * {@link #getRoot(Graph)}.
   * @return the reversed edges
   */
  public static EdgeList directTree(Graph tree)
  {
    final EdgeList reversed = new EdgeList();
    if (!tree.isEmpty()) {
      directTree(tree, getRoot(tree), reversed);
    }
    return reversed;
  }

  /**
   * Reverses edges of the tree so that all edges point away from the given root.
   */
  public static void directTree(Graph tree, Node root)
  {
    directTree(tree, root, new EdgeList());
  }

  private static void directTree(Graph tree, Node root, final EdgeList reversed)
  {
    final Dfs dfs = new Dfs()
    {
      protected void preTraverse(Edge edge, Node node, boolean treeEdge)
      {
        if (treeEdge && edge.target() != node) {
          reversed.add(edge);
        }
      }
    };
    dfs.setLookFurtherMode(false);
    dfs.start(tree, root);
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      tree.reverseEdge(ec.edge());
    }
  }

  /**
   * Returns the maximal directed subtrees of the graph. A node belongs to a subtree if it has
   * exactly one incoming edge and all its successors belong to subtrees; self-loops are ignored.
   * Each list starts with the node that the subtree hangs from, followed by the subtree's nodes.
   * If the whole graph is a rooted tree, the result is one list of all nodes, starting with
   * the root.
   */
  public static NodeList[] getTreeNodes(Graph graph)
  {
    return collectTrees(graph, true);
  }

  /**
   * Returns the maximal subtrees of the graph with edge directions ignored: the parts that
   * remain when nodes of degree one are removed repeatedly. Each list starts with the node that
   * the subtree hangs from, followed by the subtree's nodes; for a graph that is a tree, that
   * first node is the last node left.
   */
  public static NodeList[] getUndirectedTreeNodes(Graph graph)
  {
    return collectTrees(graph, false);
  }

  /**
   * Returns the edges of each subtree given by {@link #getTreeNodes(Graph)}: the incoming edge
   * of each node but the first.
   */
  public static EdgeList[] getTreeEdges(Graph graph, NodeList[] treeNodes)
  {
    final EdgeList[] result = new EdgeList[treeNodes.length];
    for (int i = 0; i < treeNodes.length; i++) {
      result[i] = new EdgeList();
      NodeCursor nc = treeNodes[i].nodes();
      for (nc.next(); nc.ok(); nc.next()) {
        result[i].add(parentEdge(nc.node(), true, null));
      }
    }
    return result;
  }

  /**
   * Peels the tree nodes off the graph, leaves first, then groups them by the node that
   * the peeled part hangs from.
   */
  private static NodeList[] collectTrees(Graph graph, boolean directed)
  {
    final int n = graph.N();
    // remaining edges that keep a node from being peeled: out-edges, or all edges if undirected
    final int[] count = new int[n];
    final boolean[] peeled = new boolean[n];
    final Node[] parent = new Node[n];
    final NodeList queue = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
        if (!ec.edge().isSelfLoop()) {
          count[v.index()]++;
        }
      }
      if (isLeaf(v, count, directed)) {
        queue.add(v);
      }
    }
    final NodeList peelOrder = new NodeList();
    while (!queue.isEmpty()) {
      final Node v = queue.popNode();
      if (isLeaf(v, count, directed)) {
        final Node u = parentEdge(v, directed, peeled).opposite(v);
        peeled[v.index()] = true;
        parent[v.index()] = u;
        peelOrder.addFirst(v);
        count[u.index()]--;
        if (isLeaf(u, count, directed)) {
          queue.add(u);
        }
      }
    }
    // parents are peeled after their children, so the reversed peel order reaches them first
    final Node[] root = new Node[n];
    final NodeList[] trees = new NodeList[n];
    final List result = new ArrayList();
    for (NodeCursor nc = peelOrder.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      final Node u = parent[v.index()];
      final Node r = peeled[u.index()] ? root[u.index()] : u;
      root[v.index()] = r;
      if (trees[r.index()] == null) {
        trees[r.index()] = new NodeList(r);
        result.add(trees[r.index()]);
      }
      trees[r.index()].add(v);
    }
    return (NodeList[]) result.toArray(new NodeList[result.size()]);
  }

  private static boolean isLeaf(Node v, int[] count, boolean directed)
  {
    return directed ? count[v.index()] == 0 && inDegree(v) == 1 : count[v.index()] == 1;
  }

  private static int inDegree(Node v)
  {
    int inDegree = 0;
    for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
      if (!ec.edge().isSelfLoop()) {
        inDegree++;
      }
    }
    return inDegree;
  }

  /**
   * Returns the in-edge of v that is no self-loop, or if undirected, its edge to a node that is
   * not peeled.
   */
  private static Edge parentEdge(Node v, boolean directed, boolean[] peeled)
  {
    for (EdgeCursor ec = directed ? v.inEdges() : v.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      if (!e.isSelfLoop() && (directed || !peeled[e.opposite(v).index()])) {
        return e;
      }
    }
    return null;
  }
}
