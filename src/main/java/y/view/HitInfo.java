package y.view;

import java.util.Iterator;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;

/**
 * The graph elements at a point in world coordinates, top-most first.
 * <p>
 * Element types: 0 node ports, 1 node labels, 2 edge labels, 3 bends,
 * 4 nodes, 5 edges, 6 edge ports. A full hit test takes them in this order,
 * but edge ports before edges, as Graph2D.getHitInfo does.
 */
public class HitInfo
{
  public static final int NODE_PORT = 0;
  public static final int NODE_LABEL = 1;
  public static final int EDGE_LABEL = 2;
  public static final int BEND = 3;
  public static final int NODE = 4;
  public static final int EDGE = 5;
  public static final int PORT = 6;

  /** The traversal mask bit of each element type. */
  private static final int[] MASKS = {0x40, 0x10, 0x20, 8, 1, 2, 4};

  private static final int[] ALL_TYPES = {NODE_PORT, NODE_LABEL, EDGE_LABEL, BEND, NODE, PORT, EDGE};

  private final YList[] hits = {
      new YList(), new YList(), new YList(), new YList(), new YList(), new YList(), new YList()
  };
  private boolean done;

  /**
   * Finds the elements of the given graph at (x,y), testing the types in the
   * given order; with firstHitOnly, the test stops at the first hit.
   */
  public HitInfo(Graph2D graph, double x, double y, boolean firstHitOnly,
                 int t0, int t1, int t2, int t3, int t4, int t5, int t6)
  {
    this(graph, x, y, firstHitOnly, new int[]{t0, t1, t2, t3, t4, t5, t6});
  }

  /**
   * Finds the elements of the given type in the graph of the view.
   */
  public HitInfo(Graph2DView view, double x, double y, boolean firstHitOnly, int type)
  {
    this(view.getGraph2D(), x, y, firstHitOnly, new int[]{type});
  }

  /**
   * Finds the elements of all types in the graph of the view.
   */
  public HitInfo(Graph2DView view, double x, double y, boolean firstHitOnly)
  {
    this(view.getGraph2D(), x, y, firstHitOnly, ALL_TYPES);
  }

  private HitInfo(Graph2D graph, double x, double y, boolean firstHitOnly, int[] types)
  {
    for (int i = 0; i < types.length && !done; i++) {
      collect(graph, new DefaultGraph2DTraversal().lastToFirst(graph, MASKS[types[i]]), x, y, firstHitOnly);
    }
  }

  /**
   * Finds the given candidates, top-most first, that lie at (x,y).
   */
  public HitInfo(Graph2D graph, Iterator candidates, double x, double y, boolean firstHitOnly)
  {
    collect(graph, candidates, x, y, firstHitOnly);
  }

  private void collect(Graph2D graph, Iterator it, double x, double y, boolean firstHitOnly)
  {
    while (it.hasNext() && !done) {
      Object o = it.next();
      int type;
      boolean hit;
      if (o instanceof Node) {
        type = NODE;
        hit = graph.getRealizer((Node) o).contains(x, y);
      } else if (o instanceof Edge) {
        type = EDGE;
        hit = graph.getRealizer((Edge) o).contains(x, y);
      } else if (o instanceof Bend) {
        type = BEND;
        hit = ((Bend) o).contains(x, y);
      } else if (o instanceof NodeLabel) {
        type = NODE_LABEL;
        hit = ((NodeLabel) o).contains(x, y);
      } else if (o instanceof EdgeLabel) {
        type = EDGE_LABEL;
        hit = ((EdgeLabel) o).contains(x, y);
      } else if (o instanceof NodePort) {
        type = NODE_PORT;
        hit = ((NodePort) o).contains(x, y);
      } else if (o instanceof Port) {
        type = PORT;
        hit = ((Port) o).contains(x, y);
      } else {
        continue;
      }
      if (hit) {
        hits[type].add(o);
        done = firstHitOnly;
      }
    }
  }

  public boolean hasHitNodes()
  {
    return !hits[NODE].isEmpty();
  }

  /** Returns the top-most hit node, or null. */
  public Node getHitNode()
  {
    return (Node) first(NODE);
  }

  /** Returns a cursor over the hit nodes, top-most first. */
  public YCursor hitNodes()
  {
    return hits[NODE].cursor();
  }

  public Edge getHitEdge()
  {
    return (Edge) first(EDGE);
  }

  public Bend getHitBend()
  {
    return (Bend) first(BEND);
  }

  public boolean hasHitNodeLabels()
  {
    return !hits[NODE_LABEL].isEmpty();
  }

  public NodeLabel getHitNodeLabel()
  {
    return (NodeLabel) first(NODE_LABEL);
  }

  private Object first(int type)
  {
    return hits[type].isEmpty() ? null : hits[type].first();
  }
}
