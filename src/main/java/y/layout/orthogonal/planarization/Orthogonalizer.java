package y.layout.orthogonal.planarization;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeList;
import y.base.YList;
import y.layout.orthogonal.core.structure.NodeMapping;
import y.layout.orthogonal.core.structure.OrthogonalCell;
import y.layout.planar.Face;
import y.layout.planar.FaceMap;
import y.layout.planar.PlanarInformation;

/**
 * Inserts hidden edges into the embedding of an {@link EmbeddingManager}, each
 * along a route through the fewest faces. Where the route crosses an edge, a
 * special node splits both: the inserted edge stays hidden and the chain of its
 * parts, its linked list, stands for it, with the number of its crossings as
 * its count; a crossed edge becomes a chain too, or its chain grows, and its
 * count is the number of special nodes on it. Each part knows the edge it
 * belongs to as its sibling and its cell in the chain.
 */
public class Orthogonalizer {
  private static final Object START = new Object();

  private final EmbeddingManager context;
  private final Graph graph;
  private final NodeMapping cells;
  private boolean useHeuristic = true;
  private EdgeList edges = new EdgeList();

  public Orthogonalizer(EmbeddingManager context) {
    this.context = context;
    this.graph = context.getGraph();
    this.cells = context.getLayoutData();
  }

  /** Sets whether the edges are inserted in the order of the distance of their ends, nearest first. */
  public void setUseHeuristic(boolean useHeuristic) {
    this.useHeuristic = useHeuristic;
  }

  /** Sets the hidden edges to insert. */
  public void setEdges(EdgeList edges) {
    this.edges = edges;
  }

  public void run() {
    EdgeList order = new EdgeList(edges.edges());
    if (useHeuristic) {
      final Map distances = new HashMap();
      for (EdgeCursor ec = order.edges(); ec.ok(); ec.next()) {
        distances.put(ec.edge(), new Integer(distance(ec.edge().source(), ec.edge().target())));
      }
      order.sort(new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((Integer) distances.get(o1)).compareTo((Integer) distances.get(o2));
        }
      });
    }
    for (EdgeCursor ec = order.edges(); ec.ok(); ec.next()) {
      insert(ec.edge());
    }
  }

  /** the number of edges on a shortest path between the nodes, Integer.MAX_VALUE if there is none. */
  private int distance(Node s, Node t) {
    int[] level = new int[graph.N()];
    level[s.index()] = 1;
    NodeList queue = new NodeList(s);
    while (!queue.isEmpty()) {
      Node v = queue.popNode();
      if (v == t) {
        return level[v.index()] - 1;
      }
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(v);
        if (level[w.index()] == 0) {
          level[w.index()] = level[v.index()] + 1;
          queue.add(w);
        }
      }
    }
    return Integer.MAX_VALUE;
  }

  /** true if the edge stands as a chain that has not been taken out and inserted again. */
  public static boolean isRestorable(EmbeddingManager context, Edge edge) {
    return !context.isProcessed(edge) && context.getLinkedList(edge) != null;
  }

  /** Inserts the edge, whose chain has been taken out, again along the best route it has now. */
  public static void markRestored(EmbeddingManager context, Edge edge) {
    context.markProcessed(edge);
    context.setLinkedList(edge, null);
    context.setCount(edge, 0);
    new Orthogonalizer(context).insert(edge);
  }

  /** Inserts the hidden edge e. */
  void insert(Edge e) {
    Node u = e.source();
    Node v = e.target();
    context.sortAllNodeEdges();
    context.computeFaces();
    PlanarInformation planarInfo = context.getPlanarInformation();
    FaceMap crossedInto = planarInfo.createFaceMap();
    FaceMap startSlots = planarInfo.createFaceMap();
    FaceMap endSlots = planarInfo.createFaceMap();
    YList queue = new YList();
    for (EdgeCursor ec = u.outEdges(); ec.ok(); ec.next()) {
      Face f = context.faceOf(ec.edge());
      if (crossedInto.get(f) == null) {
        crossedInto.set(f, START);
        startSlots.set(f, ec.edge());
        queue.add(f);
      }
    }
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      endSlots.set(context.faceOf(ec.edge()), ec.edge());
    }
    // breadth first search through the faces
    Face last = null;
    while (!queue.isEmpty() && last == null) {
      Face f = (Face) queue.pop();
      if (endSlots.get(f) != null) {
        last = f;
      } else {
        for (EdgeCursor ec = f.edges(); ec.ok(); ec.next()) {
          Face g = context.faceOf(context.getReverse(ec.edge()));
          if (crossedInto.get(g) == null) {
            crossedInto.set(g, ec.edge());
            queue.add(g);
          }
        }
      }
    }
    EdgeList crossed = new EdgeList();
    Edge startSlot = u.firstOutEdge();
    Edge endSlot = v.firstOutEdge();
    if (last != null) {
      endSlot = (Edge) endSlots.get(last);
      Face f = last;
      for (Object c = crossedInto.get(f); c != START; c = crossedInto.get(f)) {
        crossed.addFirst(c);
        f = context.faceOf((Edge) c);
      }
      startSlot = (Edge) startSlots.get(f);
    }
    planarInfo.disposeFaceMap(crossedInto);
    planarInfo.disposeFaceMap(startSlots);
    planarInfo.disposeFaceMap(endSlots);

    if (crossed.isEmpty()) {
      graph.unhide(e);
      link(u, startSlot, e);
      link(v, endSlot, context.createReverseEdge(e));
      return;
    }
    EdgeList chain = new EdgeList();
    Node prev = u;
    Edge prevForward = null;
    for (EdgeCursor ec = crossed.edges(); ec.ok(); ec.next()) {
      Edge forward = split(ec.edge());
      Node x = forward.source();
      Edge part = graph.createEdge(prev, x);
      Edge back = context.createReverseEdge(part);
      if (prevForward == null) {
        link(u, startSlot, part);
      } else {
        context.insertOuterEdgeAfter(prev, prevForward, part);
      }
      context.insertOuterEdgeBefore(x, forward, back);
      addPart(chain, part, e);
      prev = x;
      prevForward = forward;
    }
    Edge part = graph.createEdge(prev, v);
    context.insertOuterEdgeAfter(prev, prevForward, part);
    link(v, endSlot, context.createReverseEdge(part));
    addPart(chain, part, e);
    context.setLinkedList(e, chain);
    context.setCount(e, crossed.size());
  }

  /** Puts the new out-edge of the node before the anchor, which leaves into the face of the new edge. */
  private void link(Node node, Edge anchor, Edge newEdge) {
    if (anchor == null) {
      context.getOuterEdges(node).addLast(newEdge);
    } else {
      context.insertOuterEdgeBefore(node, anchor, newEdge);
    }
  }

  private void addPart(EdgeList chain, Edge part, Edge owner) {
    context.setCell(part, chain.addLast(part));
    context.setSibling(part, owner);
  }

  /**
   * Splits the edge of the dart c at a new special node x and returns the
   * dart from x on in the direction of c. The out-edges of x are that dart and
   * the one back; the route through x comes in before the first and goes on
   * after it.
   */
  private Edge split(Edge c) {
    Edge p = context.isInsertedEdge(c) ? context.getReverse(c) : c;
    Edge twin = context.getReverse(p);
    Edge owner = context.getSibling(p) != null ? context.getSibling(p) : p;
    Node s = p.source();
    Node t = p.target();
    Node x = graph.createNode();
    OrthogonalCell parent = cells.getCell(s).getParent();
    parent.addChild(cells.createCell(parent, x));
    context.markAsSpecial(x);
    Edge p1 = graph.createEdge(s, x);
    Edge p2 = graph.createEdge(x, t);
    Edge t1 = context.createReverseEdge(p1);
    Edge t2 = context.createReverseEdge(p2);
    context.replaceOuterEdge(s, p, p1);
    context.replaceOuterEdge(t, twin, t2);
    context.getOuterEdges(x).addLast(p2);
    context.getOuterEdges(x).addLast(t1);
    graph.removeEdge(twin);
    context.setReverse(p, null);
    if (owner == p) {
      EdgeList chain = new EdgeList();
      addPart(chain, p1, owner);
      addPart(chain, p2, owner);
      context.setLinkedList(owner, chain);
      graph.hide(p);
    } else {
      EdgeList chain = context.getLinkedList(owner);
      ListCell cell = context.getCell(p);
      context.setCell(p1, chain.insertBefore(p1, cell));
      context.setCell(p2, chain.insertBefore(p2, cell));
      context.setSibling(p1, owner);
      context.setSibling(p2, owner);
      chain.removeCell(cell);
      graph.removeEdge(p);
    }
    context.incrementCount(owner);
    return c == p ? p2 : t1;
  }
}
