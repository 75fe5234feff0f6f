package y.layout.organic.group;

import java.util.Random;

/**
 * The force model of the group engine: edges pull their end nodes toward their preferred length,
 * all nodes push each other apart to the preferred node distance, and the compactness pulls
 * the nodes toward their barycenter.
 */
public class eb {
  private double attraction = 1;
  private double repulsion = 1;
  double compactness = 0.5;

  /** Sets the compactness, from 0 (no pull to the center) to 1. */
  public void d(double compactness) {
    this.compactness = compactness;
  }

  /** Returns the strength of the repulsion. */
  public double c() {
    return repulsion;
  }

  public void f(double repulsion) {
    this.repulsion = repulsion;
  }

  /** Returns the strength of the attraction along the edges. */
  public double g() {
    return attraction;
  }

  public void b(double attraction) {
    this.attraction = attraction;
  }

  /**
   * Adds the forces of the model to the sums of the given nodes, the nodes that take part in the
   * run. With <code>sizes</code>, distances are measured between the nodes' borders.
   */
  void addForces(LayoutData data, LayoutData.NodeData[] nodes, double nodeDistance, boolean sizes, Random random) {
    final double minDistance = 0.01 * nodeDistance;
    final double repulse = repulsion * nodeDistance * nodeDistance;
    double cx = 0;
    double cy = 0;
    for (int i = 0; i < nodes.length; i++) {
      final LayoutData.NodeData u = nodes[i];
      cx += u.position.x;
      cy += u.position.y;
      for (int j = i + 1; j < nodes.length; j++) {
        final LayoutData.NodeData v = nodes[j];
        double dx = u.position.x - v.position.x;
        double dy = u.position.y - v.position.y;
        double d = Math.sqrt(dx * dx + dy * dy);
        if (d == 0) {
          // nodes on one spot part in a random direction
          final double a = 2 * Math.PI * random.nextDouble();
          dx = Math.cos(a);
          dy = Math.sin(a);
          d = 1;
        }
        final double f = repulse / Math.max(minDistance, gap(u, v, d, sizes)) / d;
        u.fx += dx * f;
        u.fy += dy * f;
        v.fx -= dx * f;
        v.fy -= dy * f;
      }
    }
    for (int i = 0; i < data.edges.length; i++) {
      final LayoutData.EdgeData e = data.edges[i];
      final LayoutData.NodeData u = e.source;
      final LayoutData.NodeData v = e.target;
      if (u == v || u.group || v.group) {
        continue;
      }
      final double dx = v.position.x - u.position.x;
      final double dy = v.position.y - u.position.y;
      final double d = Math.sqrt(dx * dx + dy * dy);
      if (d > 0) {
        final double g = Math.max(0, gap(u, v, d, sizes));
        final double f = attraction * g * g / e.length / d;
        u.fx += dx * f;
        u.fy += dy * f;
        v.fx -= dx * f;
        v.fy -= dy * f;
      }
    }
    for (int i = 0; i < nodes.length; i++) {
      addPull(nodes[i], cx / nodes.length, cy / nodes.length, 0.5 * compactness);
    }
  }

  /** Adds to the node a pull toward the given point, <code>factor</code> times its distance. */
  static void addPull(LayoutData.NodeData node, double x, double y, double factor) {
    node.fx += factor * (x - node.position.x);
    node.fy += factor * (y - node.position.y);
  }

  private static double gap(LayoutData.NodeData u, LayoutData.NodeData v, double d, boolean sizes) {
    return sizes ? d - (u.size + v.size) / 2 : d;
  }
}
