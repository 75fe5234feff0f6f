package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Depth first search over a graph. Subclasses override the hooks, which are called as the
 * search reaches and leaves nodes and edges.
 * <p>
 * In undirected mode (the default) every edge is traversed once, from whichever end the search
 * reaches it first; in directed mode only from its source. In look-further mode (the default) the
 * search goes on from each node not yet visited, after calling {@link #lookFurther(Node)}.
 * </p>
 */
public class Dfs
{
  private boolean directed;
  private boolean lookFurther = true;

  // state of the running search: dfs number + 1 per node index (0 while not reached), traversed
  // edges, and the stack of nodes with their edge cursors and the tree edges that reached them
  private int[] dfsNums;
  private boolean[] traversed;
  private Node[] nodeStack;
  private EdgeCursor[] cursorStack;
  private Edge[] treeEdgeStack;
  private int dfsCount;
  private int compCount;

  public Dfs()
  {
  }

  /**
   * Specifies whether edges are only traversed from source to target.
   */
  public void setDirectedMode(boolean directed)
  {
    this.directed = directed;
  }

  /**
   * Specifies whether the search goes on from nodes that were not reached from the start node.
   */
  public void setLookFurtherMode(boolean lookFurther)
  {
    this.lookFurther = lookFurther;
  }

  /**
   * Starts the search at the first node of the graph.
   */
  public void start(Graph graph)
  {
    if (!graph.isEmpty()) {
      start(graph, graph.firstNode());
    }
  }

  /**
   * Starts the search at the given node.
   */
  public void start(Graph graph, Node start)
  {
    final int n = graph.N();
    dfsNums = new int[n];
    traversed = new boolean[graph.E()];
    nodeStack = new Node[n];
    cursorStack = new EdgeCursor[n];
    treeEdgeStack = new Edge[n];
    dfsCount = 0;
    compCount = 0;
    visit(start);
    if (lookFurther) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node v = nc.node();
        if (dfsNums[v.index()] == 0) {
          lookFurther(v);
          visit(v);
        }
      }
    }
    dfsNums = null;
    traversed = null;
    nodeStack = null;
    cursorStack = null;
    treeEdgeStack = null;
  }

  /**
   * Iterative search from one root.
   */
  private void visit(Node root)
  {
    int top = push(root, null, -1);
    while (top >= 0) {
      final Node v = nodeStack[top];
      final EdgeCursor ec = cursorStack[top];
      if (ec.ok()) {
        final Edge e = ec.edge();
        ec.next();
        if (!traversed[e.index()]) {
          traversed[e.index()] = true;
          final Node w = e.opposite(v);
          final boolean isTreeEdge = dfsNums[w.index()] == 0;
          preTraverse(e, w, isTreeEdge);
          if (isTreeEdge) {
            top = push(w, e, top);
          }
        }
      } else {
        postVisit(v, dfsNums[v.index()] - 1, compCount++);
        if (top > 0) {
          postTraverse(treeEdgeStack[top], v);
        }
        top--;
      }
    }
  }

  /**
   * Puts a node that the search reaches for the first time on the stack.
   * @return the new top of the stack
   */
  private int push(Node node, Edge treeEdge, int top)
  {
    top++;
    nodeStack[top] = node;
    cursorStack[top] = directed ? node.outEdges() : node.edges();
    treeEdgeStack[top] = treeEdge;
    dfsNums[node.index()] = ++dfsCount;
    preVisit(node, dfsCount - 1);
    return top;
  }

  /**
   * Called when the search reaches a node for the first time.
   */
  protected void preVisit(Node node, int dfsNumber)
  {
  }

  /**
   * Called when all edges of a node have been handled.
   */
  protected void postVisit(Node node, int dfsNumber, int compNumber)
  {
  }

  /**
   * Called when an edge is traversed towards <code>node</code>; <code>treeEdge</code> is
   * <code>true</code> when the search reaches that node through this edge for the first time.
   */
  protected void preTraverse(Edge edge, Node node, boolean treeEdge)
  {
  }

  /**
   * Called when the search returns through a tree edge from <code>node</code>.
   */
  protected void postTraverse(Edge edge, Node node)
  {
  }

  /**
   * Called before the search goes on from a node that was not reached so far.
   */
  protected void lookFurther(Node node)
  {
  }
}
