package y.layout.planar;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.NodeList;

/**
 * Lays the nodes on a line in a given order and draws each edge as an arc above or below it.
 * Two edges overlap if their spans interleave, so that their arcs on one side would cross. The
 * edges are split into two independent sets of this overlap graph, each of greatest weight in
 * turn; the edges in neither set are hidden.
 */
public class OverlapGraphMIS {
  private Graph graph;
  private DataProvider weight;
  private EdgeList mis1;
  private EdgeList mis2;
  private EdgeList hiddenEdges;

  /** @param weight the int weight of each edge */
  public OverlapGraphMIS(Graph graph, DataProvider weight) {
    this.graph = graph;
    this.weight = weight;
  }

  /**
   * Computes the two sets for the given order and hides the remaining edges.
   *
   * @param orderIndex the position of each node in the order, by node index, counted from 1
   */
  public void computeMaximumIndependentSets(NodeList order, int[] orderIndex) {
    EdgeList edges = new EdgeList(graph.edges());
    mis1 = independentSet(edges, orderIndex, order.size());
    edges.removeAll(mis1);
    mis2 = independentSet(edges, orderIndex, order.size());
    edges.removeAll(mis2);
    hiddenEdges = edges;
    for (EdgeCursor ec = hiddenEdges.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
  }

  public EdgeList getHiddenEdges() {
    return hiddenEdges;
  }

  public EdgeList getMIS1() {
    return mis1;
  }

  public EdgeList getMIS2() {
    return mis2;
  }

  /**
   * A set of pairwise non-interleaving edges of greatest weight among the given ones; self-loops
   * are left out. best[i][j] is the greatest weight of such a set of edges within the positions
   * i..j: all edges between i and j, plus either the best set within i+1..j or, for an edge from
   * i to some k between, the best sets within i..k and k..j.
   */
  private EdgeList independentSet(EdgeList edges, int[] orderIndex, int n) {
    TreeMap[] spans = new TreeMap[n + 1];
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      int a = orderIndex[ec.edge().source().index()];
      int b = orderIndex[ec.edge().target().index()];
      if (a != b) {
        int i = Math.min(a, b);
        if (spans[i] == null) {
          spans[i] = new TreeMap();
        }
        Integer j = Integer.valueOf(Math.max(a, b));
        if (!spans[i].containsKey(j)) {
          spans[i].put(j, new EdgeList());
        }
        ((EdgeList) spans[i].get(j)).add(ec.edge());
      }
    }
    // the later ends of the edges at each position, ascending, and the weight of those edges
    int[][] ends = new int[n + 1][];
    int[][] sums = new int[n + 1][];
    for (int i = 1; i <= n; i++) {
      ends[i] = new int[spans[i] == null ? 0 : spans[i].size()];
      sums[i] = new int[ends[i].length];
      int q = 0;
      for (Iterator it = spans[i] == null ? null : spans[i].entrySet().iterator(); it != null && it.hasNext(); q++) {
        Map.Entry entry = (Map.Entry) it.next();
        ends[i][q] = ((Integer) entry.getKey()).intValue();
        for (EdgeCursor ec = ((EdgeList) entry.getValue()).edges(); ec.ok(); ec.next()) {
          sums[i][q] += weight.getInt(ec.edge());
        }
      }
    }
    int[][] best = new int[n + 2][n + 1];
    for (int i = n - 1; i >= 1; i--) {
      for (int j = i + 1; j <= n; j++) {
        best[i][j] = best[i + 1][j];
        int sum = 0;
        for (int q = 0; q < ends[i].length && ends[i][q] <= j; q++) {
          int k = ends[i][q];
          if (k < j) {
            best[i][j] = Math.max(best[i][j], best[i][k] + best[k][j]);
          } else {
            sum = sums[i][q];
          }
        }
        best[i][j] += sum;
      }
    }
    EdgeList result = new EdgeList();
    int[] stack = new int[2 * n + 2];
    int top = 0;
    if (n > 1) {
      stack[top++] = 1;
      stack[top++] = n;
    }
    while (top > 0) {
      int j = stack[--top];
      int i = stack[--top];
      int value = best[i][j];
      if (spans[i] != null && spans[i].containsKey(Integer.valueOf(j))) {
        EdgeList between = (EdgeList) spans[i].get(Integer.valueOf(j));
        result.addAll(between);
        value -= sums[i][Arrays.binarySearch(ends[i], j)];
      }
      if (i + 1 < j && best[i + 1][j] == value) {
        stack[top++] = i + 1;
        stack[top++] = j;
        continue;
      }
      for (int q = 0; q < ends[i].length && ends[i][q] < j; q++) {
        int k = ends[i][q];
        if (best[i][k] + best[k][j] == value) {
          stack[top++] = i;
          stack[top++] = k;
          stack[top++] = k;
          stack[top++] = j;
          break;
        }
      }
    }
    return result;
  }
}
