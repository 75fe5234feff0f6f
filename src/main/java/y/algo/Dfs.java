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
    // dfsNum + 1 per node index, 0 while the node has not been reached
    final int[] dfsNums = new int[graph.N()];
    final boolean[] traversed = new boolean[graph.E()];
    final int[] counters = new int[2];
    visit(start, dfsNums, traversed, counters);
    if (lookFurther) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        if (dfsNums[n.index()] == 0) {
          lookFurther(n);
          visit(n, dfsNums, traversed, counters);
        }
      }
    }
  }

  /**
   * Iterative search from one root; counters holds the next dfs and completion numbers.
   */
  private void visit(Node root, int[] dfsNums, boolean[] traversed, int[] counters)
  {
    final int size = dfsNums.length;
    final Node[] nodeStack = new Node[size];
    final EdgeCursor[] cursorStack = new EdgeCursor[size];
    final Edge[] treeEdgeStack = new Edge[size];
    int top = 0;
    nodeStack[0] = root;
    cursorStack[0] = directed ? root.outEdges() : root.edges();
    dfsNums[root.index()] = ++counters[0];
    preVisit(root, counters[0] - 1);
    while (top >= 0) {
      final Node v = nodeStack[top];
      final EdgeCursor ec = cursorStack[top];
      if (ec.ok()) {
        final Edge e = ec.edge();
        ec.next();
        if (!traversed[e.index()]) {
          traversed[e.index()] = true;
          final Node w = e.opposite(v);
          if (dfsNums[w.index()] == 0) {
            preTraverse(e, w, true);
            top++;
            nodeStack[top] = w;
            cursorStack[top] = directed ? w.outEdges() : w.edges();
            treeEdgeStack[top] = e;
            dfsNums[w.index()] = ++counters[0];
            preVisit(w, counters[0] - 1);
          } else {
            preTraverse(e, w, false);
          }
        }
      } else {
        postVisit(v, dfsNums[v.index()] - 1, counters[1]++);
        if (top > 0) {
          postTraverse(treeEdgeStack[top], v);
        }
        top--;
      }
    }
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
