package y.layout.organic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import y.base.DataProvider;
import y.base.Node;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Removes node overlaps, moving nodes as little as it can. The nodes are placed one by one,
 * the fixed ones ({@link #FIXED_NODE_DPKEY}) first where they are. A node that would overlap a
 * placed node, or come nearer to it than the minimal distance, goes to the nearest free spot
 * beside a placed node: left or right of it, above or below it, as the overlap criterium allows.
 */
public class ShuffleLayouter implements Layouter {
  /** Boolean per node: the node does not move. */
  public static final Object FIXED_NODE_DPKEY = "y.layout.organic.ShuffleLayouter.FIXED_NODE_DPKEY";

  private static final double EPSILON = 1e-6;

  private boolean barycenterMode = true;
  private byte horizontalOverlapCriterium = 2;
  private double minimalNodeDistance = 10;
  private boolean simpleMode;

  /**
   * Sets whether the nodes are placed from the barycenter outwards, so that the inner ones stay
   * and the outer ones move; otherwise they are placed in the order of the graph.
   */
  public void setBarycenterModeActive(boolean barycenterMode) {
    this.barycenterMode = barycenterMode;
  }

  /** Sets where a node may move: 0 sideways only, 1 up or down only, 2 both. */
  public void setHorizontalOverlapCriterium(byte horizontalOverlapCriterium) {
    this.horizontalOverlapCriterium = horizontalOverlapCriterium;
  }

  public void setMinimalNodeDistance(double minimalNodeDistance) {
    this.minimalNodeDistance = minimalNodeDistance;
  }

  /** Sets whether a node looks for a spot only beside the nodes that it overlaps. */
  public void setSimpleModeActive(boolean simpleMode) {
    this.simpleMode = simpleMode;
  }

  public boolean canLayout(LayoutGraph graph) {
    return graph != null;
  }

  public void doLayout(LayoutGraph graph) {
    final Node[] nodes = graph.getNodeArray();
    final int n = nodes.length;
    final double[] x = new double[n];
    final double[] y = new double[n];
    final double[] w = new double[n];
    final double[] h = new double[n];
    double cx = 0;
    double cy = 0;
    for (int i = 0; i < n; i++) {
      x[i] = graph.getX(nodes[i]);
      y[i] = graph.getY(nodes[i]);
      w[i] = graph.getWidth(nodes[i]);
      h[i] = graph.getHeight(nodes[i]);
      cx += x[i] + w[i] / 2;
      cy += y[i] + h[i] / 2;
    }
    final double[] key = new double[n];
    final DataProvider fixed = graph.getDataProvider(FIXED_NODE_DPKEY);
    for (int i = 0; i < n; i++) {
      final double dx = x[i] + w[i] / 2 - cx / n;
      final double dy = y[i] + h[i] / 2 - cy / n;
      // fixed nodes first, then by distance from the barycenter or in graph order
      key[i] = fixed != null && fixed.getBool(nodes[i]) ? -1 : barycenterMode ? dx * dx + dy * dy : i;
    }
    final Integer[] order = new Integer[n];
    for (int i = 0; i < n; i++) {
      order[i] = Integer.valueOf(i);
    }
    Arrays.sort(order, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(key[((Integer) o1).intValue()], key[((Integer) o2).intValue()]);
      }
    });
    final List placed = new ArrayList();
    for (int k = 0; k < n; k++) {
      final int v = order[k].intValue();
      if (key[v] >= 0 && overlaps(v, x[v], y[v], placed, x, y, w, h)) {
        moveToFreeSpot(v, placed, x, y, w, h);
        graph.setLocation(nodes[v], x[v], y[v]);
      }
      placed.add(order[k]);
    }
  }

  /** Moves node v to the free spot nearest to it beside the placed nodes. */
  private void moveToFreeSpot(int v, List placed, double[] x, double[] y, double[] w, double[] h) {
    final double d = minimalNodeDistance;
    final boolean sideways = horizontalOverlapCriterium != 1;
    final boolean upDown = horizontalOverlapCriterium != 0;
    final List spots = new ArrayList();
    double right = -Double.MAX_VALUE;
    double bottom = -Double.MAX_VALUE;
    for (int k = 0; k < placed.size(); k++) {
      final int u = ((Integer) placed.get(k)).intValue();
      right = Math.max(right, x[u] + w[u] + d);
      bottom = Math.max(bottom, y[u] + h[u] + d);
      if (simpleMode && !overlaps(v, x[v], y[v], placed.subList(k, k + 1), x, y, w, h)) {
        continue;
      }
      if (sideways) {
        spots.add(new double[]{x[u] - w[v] - d, y[v]});
        spots.add(new double[]{x[u] + w[u] + d, y[v]});
      }
      if (upDown) {
        spots.add(new double[]{x[v], y[u] - h[v] - d});
        spots.add(new double[]{x[v], y[u] + h[u] + d});
      }
    }
    final double x0 = x[v];
    final double y0 = y[v];
    final double[][] sorted = (double[][]) spots.toArray(new double[spots.size()][]);
    Arrays.sort(sorted, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(distance((double[]) o1, x0, y0), distance((double[]) o2, x0, y0));
      }
    });
    for (int k = 0; k < sorted.length; k++) {
      if (!overlaps(v, sorted[k][0], sorted[k][1], placed, x, y, w, h)) {
        x[v] = sorted[k][0];
        y[v] = sorted[k][1];
        return;
      }
    }
    // beside all placed nodes
    if (sideways) {
      x[v] = right;
    } else {
      y[v] = bottom;
    }
  }

  private static double distance(double[] p, double x, double y) {
    return (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y);
  }

  /** Tells whether node v at (vx, vy) comes nearer than the minimal distance to a placed node. */
  private boolean overlaps(int v, double vx, double vy, List placed, double[] x, double[] y, double[] w, double[] h) {
    final double d = minimalNodeDistance - EPSILON;
    for (int k = 0; k < placed.size(); k++) {
      final int u = ((Integer) placed.get(k)).intValue();
      if (vx < x[u] + w[u] + d && x[u] < vx + w[v] + d && vy < y[u] + h[u] + d && y[u] < vy + h[v] + d) {
        return true;
      }
    }
    return false;
  }
}
