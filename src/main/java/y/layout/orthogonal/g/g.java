package y.layout.orthogonal.g;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.orthogonal.biconnected.EdgeSubdivisionHandler;
import y.layout.orthogonal.biconnected.PlanarEmbedder;
import y.layout.orthogonal.grid.OrthogonalGridLayouter;
import y.layout.planar.GT;

/**
 * An orthogonal grid layout that honours the styles of the edge ends ({@link e})
 * registered under {@link e#h} and {@link e#g}: directed edges run from top to
 * bottom, and the edges of a group leave their node together. The work is done
 * by an {@link OrthogonalGridLayouter}.
 */
public class g implements Layouter {
  private final OrthogonalGridLayouter engine = new OrthogonalGridLayouter();

  /** Sets whether node labels are kept free. */
  public void h(boolean enabled) {
    engine.setNodeLabelingEnabled(enabled);
  }

  /** Sets whether edge labels are placed. */
  public void f(boolean enabled) {
    engine.setEdgeLabelingEnabled(enabled);
  }

  /** Sets the layout style, as for {@link y.layout.orthogonal.OrthogonalLayouter#setLayoutStyle}. */
  public void f(short style) {
    engine.setLayoutStyle(style);
  }

  /** Sets the post processing: 2 with it, 3 without. */
  public void b(short mode) {
    engine.setPostProcessingEnabled(mode == 2);
  }

  /** Sets whether inserted edges are routed again to lose crossings. */
  public void d(boolean enabled) {
    engine.setPreProcessingEnabled(enabled);
  }

  /** Sets whether the drawing of the graph gives the embedding. */
  public void e(boolean enabled) {
    engine.setSketchEnabled(enabled);
  }

  /** Sets the spacing of the grid. */
  public void c(int grid) {
    engine.setGridSize(grid);
  }

  /**
   * Lets the rotation of a node whose darts all rise (all fall) start at its
   * first outgoing (incoming) dart of the upward embedding. The corner before
   * that dart is the node's large angle, in the outer face at the source and the
   * sink, and the engine gives the full angle of a node whose darts share one
   * side to the corner before its first dart.
   */
  private static void headRotation(Node v, EdgeSubdivisionHandler states) {
    int state = -1;
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      int s = states.getState(ec.edge());
      state = state == -1 || state == s ? s : 0;
    }
    Edge first = state == EdgeSubdivisionHandler.TOP ? states.getOutgoing(v)
        : state == EdgeSubdivisionHandler.BOTTOM ? states.getIncoming(v) : null;
    if (first != null) {
      EdgeList order = new EdgeList();
      EdgeCursor ec = v.outEdges(first);
      for (int i = ec.size(); i > 0; i--, ec.cyclicNext()) {
        order.add(ec.edge());
      }
      GT.EdgeListComparator comparator = new GT.EdgeListComparator();
      comparator.setEdgeList(order);
      v.sortOutEdges(comparator);
    }
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Lays out the graph; if an end of an edge is directed, the graph is embedded
   * upward by a {@link PlanarEmbedder}.
   */
  public void doLayout(final LayoutGraph graph) {
    DataProvider sourceStyles = graph.getDataProvider(e.h);
    DataProvider targetStyles = graph.getDataProvider(e.g);
    final EdgeSubdivisionHandler directions = new EdgeSubdivisionHandler(graph);
    EdgeMap edgeLabels = graph.createEdgeMap();
    NodeMap nodeLabels = graph.createNodeMap();
    PlanarEmbedder embedder = new PlanarEmbedder() {
      public void embed() {
        super.embed();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          headRotation(nc.node(), directions);
        }
      }
    };
    embedder.setDirections(directions);
    embedder.setEdgeLabels(edgeLabels);
    embedder.setNodeLabels(nodeLabels);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (((e) sourceStyles.get(ec.edge())).f() || ((e) targetStyles.get(ec.edge())).f()) {
        directions.setState(ec.edge(), EdgeSubdivisionHandler.TOP);
        engine.setEmbedder(embedder);
      }
    }
    engine.doLayout(graph);
    engine.setEmbedder(null);
    graph.disposeEdgeMap(edgeLabels);
    graph.disposeNodeMap(nodeLabels);
    directions.dispose();
  }
}
