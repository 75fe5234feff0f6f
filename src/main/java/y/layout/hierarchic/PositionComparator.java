package y.layout.hierarchic;

import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;

/**
 * Orders the edges at a node by the position of their other end within its layer.
 * Modes 0, 3 and 5 order out-edges by the position of their targets, modes 1, 4 and 6
 * in-edges by the position of their sources.
 */
class PositionComparator implements Comparator {
  private int[] positions;
  private NodeMap positionMap;
  private boolean in;

  /** Positions by node index. */
  PositionComparator(int[] positions, byte mode) {
    this.positions = positions;
    this.in = mode == 1 || mode == 4 || mode == 6;
  }

  /** Positions stored as double values in a node map. */
  PositionComparator(NodeMap positions, byte mode) {
    this((int[]) null, mode);
    this.positionMap = positions;
  }

  private double position(Node n) {
    return positionMap != null ? positionMap.getDouble(n) : positions[n.index()];
  }

  public int compare(Object o1, Object o2) {
    Edge e1 = (Edge) o1;
    Edge e2 = (Edge) o2;
    double p1 = position(in ? e1.source() : e1.target());
    double p2 = position(in ? e2.source() : e2.target());
    return p1 < p2 ? -1 : (p1 > p2 ? 1 : 0);
  }
}
