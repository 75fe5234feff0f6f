package y.layout.orthogonal.kandinsky;

import java.util.Arrays;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.orthogonal.grid.Direction;
import y.layout.orthogonal.grid.DistanceConstraint;
import y.layout.orthogonal.grid.GridSegments;

/**
 * Places the nodes of an orthogonal drawing whose edges are straight segments
 * on the grid. Nodes joined by vertical segments share a column, nodes joined by
 * horizontal segments a row; each segment and each distance constraint gives a
 * least distance between two columns or rows, and the columns and rows are put
 * as far left and up as these allow. When every face of the drawing is a
 * rectangle, the result is a planar drawing.
 * <p>
 * In mode 1 the columns and rows are then moved, as far as the constraints let
 * them, where the segments get shorter, in as many rounds as the data provider
 * {@link #PARAMETER_DPKEY} gives (one without it).
 */
public class Compactor {
  /** the key of a data provider whose int value is the number of rounds of mode 1 */
  public static final Object PARAMETER_DPKEY = "y.layout.orthogonal.kandinsky.Compactor.PARAMETER_DPKEY";

  /** the drawing */
  protected LayoutGraph graph;
  /** the width of the grid */
  protected int gridSpacing;
  /** the segments of the drawing and the distance constraints */
  protected GridSegments constraints;

  private int mode;
  // per axis (0: x, 1: y): the class of each node index, the number of classes and the least
  // distances {from class, to class, distance, 1 for a segment or 0 for a distance constraint}
  private int[][] classOf;
  private int[] classCount;
  private int[][][] arcs;

  public void setMode(int mode) {
    this.mode = mode;
  }

  /** Places the nodes of the graph, whose edges are the segments, on the grid. */
  public void compact(LayoutGraph graph, GridSegments constraints, int gridSpacing) {
    this.graph = graph;
    this.constraints = constraints;
    this.gridSpacing = gridSpacing;
    setupConstraints();
    int[] x = place(0);
    int[] y = place(1);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      graph.setCenter(v, x[classOf[0][v.index()]] * gridSpacing, y[classOf[1][v.index()]] * gridSpacing);
    }
  }

  /**
   * Turns the segments and the distance constraints into least distances between
   * columns and rows. Subclasses add their distance constraints first.
   */
  public void setupConstraints() {
    classOf = new int[][]{classes(false), classes(true)};
    classCount = new int[2];
    for (int axis = 0; axis < 2; axis++) {
      for (int i = 0; i < classOf[axis].length; i++) {
        classCount[axis] = Math.max(classCount[axis], classOf[axis][i] + 1);
      }
    }
    YList[] lists = {new YList(), new YList()};
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Direction d = constraints.getDirection(e);
      if (d == Direction.RIGHT || d == Direction.BOTTOM) {
        int axis = d == Direction.RIGHT ? 0 : 1;
        lists[axis].add(new int[]{classOf[axis][e.source().index()], classOf[axis][e.target().index()],
            constraints.getMinLength(e), 1});
      }
    }
    for (YCursor c = constraints.constraints(); c.ok(); c.next()) {
      DistanceConstraint dc = (DistanceConstraint) c.current();
      int axis = dc.isHorizontal() ? 0 : 1;
      lists[axis].add(new int[]{classOf[axis][dc.getFirst().index()], classOf[axis][dc.getSecond().index()],
          dc.getMinDist(), 0});
    }
    arcs = new int[][][]{(int[][]) lists[0].toArray(new int[0][]), (int[][]) lists[1].toArray(new int[0][])};
  }

  /** the classes of the nodes joined by vertical (for columns) or horizontal segments. */
  private int[] classes(boolean horizontal) {
    int[] parent = new int[graph.N()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Direction d = constraints.getDirection(ec.edge());
      if (d != null && d.g() == horizontal) {
        parent[find(parent, ec.edge().source().index())] = find(parent, ec.edge().target().index());
      }
    }
    int[] id = new int[parent.length];
    Arrays.fill(id, -1);
    int count = 0;
    int[] result = new int[parent.length];
    for (int i = 0; i < parent.length; i++) {
      int root = find(parent, i);
      if (id[root] < 0) {
        id[root] = count++;
      }
      result[i] = id[root];
    }
    return result;
  }

  private static int find(int[] parent, int i) {
    while (parent[i] != i) {
      parent[i] = parent[parent[i]];
      i = parent[i];
    }
    return i;
  }

  /** the coordinates of the classes of the axis, in grid units. */
  private int[] place(int axis) {
    int n = classCount[axis];
    int[][] a = arcs[axis];
    int[][] out = adjacency(n, a, 0);
    int[] inDegree = new int[n];
    for (int i = 0; i < a.length; i++) {
      inDegree[a[i][1]]++;
    }
    int[] order = new int[n];
    int count = 0;
    for (int i = 0; i < n; i++) {
      if (inDegree[i] == 0) {
        order[count++] = i;
      }
    }
    int[] pos = new int[n];
    for (int k = 0; k < count; k++) {
      int c = order[k];
      for (int j = 0; j < out[c].length; j++) {
        int[] arc = a[out[c][j]];
        pos[arc[1]] = Math.max(pos[arc[1]], pos[c] + arc[2]);
        if (--inDegree[arc[1]] == 0) {
          order[count++] = arc[1];
        }
      }
    }
    if (count < n) {
      throw new IllegalStateException("cyclic constraints");
    }
    if (mode == 1) {
      DataProvider dp = graph.getDataProvider(PARAMETER_DPKEY);
      int[][] in = adjacency(n, a, 1);
      for (int round = dp == null ? 1 : dp.getInt(graph); round > 0; round--) {
        shorten(a, out, in, order, pos);
      }
    }
    return pos;
  }

  /** for each class the indices of the arcs that start (end = 0) or end (end = 1) at it. */
  private static int[][] adjacency(int n, int[][] a, int end) {
    int[] size = new int[n];
    for (int i = 0; i < a.length; i++) {
      size[a[i][end]]++;
    }
    int[][] adj = new int[n][];
    for (int c = 0; c < n; c++) {
      adj[c] = new int[size[c]];
      size[c] = 0;
    }
    for (int i = 0; i < a.length; i++) {
      int c = a[i][end];
      adj[c][size[c]++] = i;
    }
    return adj;
  }

  /**
   * Moves each class, in the reverse topological order, as far right (down) as
   * its room allows if more segments start at it than end at it: they get shorter.
   */
  private static void shorten(int[][] a, int[][] out, int[][] in, int[] order, int[] pos) {
    for (int k = order.length - 1; k >= 0; k--) {
      int c = order[k];
      int balance = 0;
      int upper = Integer.MAX_VALUE;
      for (int j = 0; j < out[c].length; j++) {
        int[] arc = a[out[c][j]];
        balance += arc[3];
        upper = Math.min(upper, pos[arc[1]] - arc[2]);
      }
      for (int j = 0; j < in[c].length; j++) {
        balance -= a[in[c][j]][3];
      }
      if (balance > 0 && upper != Integer.MAX_VALUE) {
        pos[c] = upper;
      }
    }
  }
}
