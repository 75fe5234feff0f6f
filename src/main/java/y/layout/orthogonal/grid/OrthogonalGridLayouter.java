package y.layout.orthogonal.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.algo.GraphConnectivity;
import y.algo.MinCostFlow;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.orthogonal.OrthogonalLayouter;
import y.layout.orthogonal.c.EdgeLabelSubdivisionHandler;
import y.layout.orthogonal.c.g;
import y.layout.orthogonal.common.OrthogonalConstants;
import y.layout.orthogonal.core.OriginalEdgeHandler;
import y.layout.orthogonal.core.SpecialNodeHandler;
import y.layout.orthogonal.g.e;
import y.layout.orthogonal.kandinsky.Compactor;
import y.layout.orthogonal.kandinsky.GridNodePadder;
import y.layout.orthogonal.kandinsky.KandinskyRouter;
import y.layout.orthogonal.kandinsky.o;
import y.layout.orthogonal.planarization.EmbeddingManager;
import y.layout.orthogonal.planarization.LabelSubdivisionHandler;
import y.layout.planar.Embedder;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.layout.planar.FaceMap;
import y.layout.planar.GT;
import y.layout.planar.PlanarInformation;
import y.layout.planar.SimpleEdgeRouter;
import y.util.GraphHider;

/**
 * The orthogonal grid layout engine. It draws the graph in four phases:
 * <ol>
 * <li>Planarization: the graph is embedded in the plane, with crossings as
 * nodes of their own. An {@link Embedder} may be set for this; else a planar
 * subgraph is found by {@link GT} and the other edges are inserted with the
 * fewest crossings by a {@link SimpleEdgeRouter}, or the drawing of the graph
 * itself gives the embedding if it is planar and the sketch is used. Edge labels
 * become nodes on their edges.</li>
 * <li>Orthogonalization: the angles at the nodes and the bends of the edges
 * come from the minimum cost flow of the {@link KandinskyRouter}. If the graph
 * has edge styles (registered under {@link e#h} and {@link e#g}), each node end
 * gets its side instead: directed edges leave their source at the bottom and
 * enter their target at the top, edges of a group leave a node on one side, and a
 * flow over the faces finds the bends.</li>
 * <li>Compaction: each node becomes a box, which leaves a margin of one grid unit
 * around the node; bends and crossings become points. Every face is cut into
 * rectangles and the {@link Compactor} places all boxes and points on the
 * grid.</li>
 * <li>Coordinates: each node is centered on a grid point in its box, and the edge
 * ends are led inside the box margin to the node. Edge labels are placed, and
 * the edges run through their crossings, bends and labels again.</li>
 * </ol>
 * Node labels are kept free by padding the nodes with a {@link GridNodePadder}.
 */
public class OrthogonalGridLayouter extends CanonicMultiStageLayouter {
  private static final int N = 0;
  private static final int E = 1;
  private static final int S = 2;
  private static final int W = 3;
  private static final Direction[] DIRECTIONS = {Direction.TOP, Direction.RIGHT, Direction.BOTTOM, Direction.LEFT};

  private int gridSize = 20;
  private int layoutStyle = OrthogonalLayouter.NORMAL_STYLE;
  private EmbeddingManager embeddingManager;
  private Embedder embedder;
  private OriginalEdgeHandler originalEdgeHandler;
  private SpecialNodeHandler specialNodeHandler;
  private Compactor compactor;
  private boolean nodeLabelingEnabled;
  private boolean edgeLabelingEnabled;
  private EdgeLabelSubdivisionHandler labelHandler;
  private boolean preProcessingEnabled = true;
  private boolean postProcessingEnabled = true;
  private boolean sketchEnabled;

  // the state of a run
  private LayoutGraph graph;
  private PlanarInformation planarInfo;
  private g rep;
  private EdgeMap directions;
  /** node to its {@link Box} */
  private NodeMap boxes;
  /** dart to the style of its edge at its source, if the style groups edges */
  private EdgeMap groups;

  public OrthogonalGridLayouter() {
    setParallelEdgeLayouterEnabled(false);
  }

  public void setGridSize(int gridSize) {
    this.gridSize = gridSize;
  }

  /** Sets the layout style, a combination of the styles of {@link OrthogonalLayouter}. */
  public void setLayoutStyle(int layoutStyle) {
    this.layoutStyle = layoutStyle;
  }

  public int getLayoutStyle() {
    return layoutStyle;
  }

  /** Sets the embedding bookkeeping of an {@link #setEmbedder embedder} that works on it. */
  public void setEmbeddingManager(EmbeddingManager embeddingManager) {
    this.embeddingManager = embeddingManager;
  }

  /** Sets the embedder that planarizes the graph; if none is set, the engine planarizes it. */
  public void setEmbedder(Embedder embedder) {
    this.embedder = embedder;
  }

  /** Sets the handler that brings back the edges that the embedder replaced by chains. */
  public void setOriginalEdgeHandler(OriginalEdgeHandler originalEdgeHandler) {
    this.originalEdgeHandler = originalEdgeHandler;
  }

  /** Sets the handler that removes the special nodes that the embedder made. */
  public void setSpecialNodeHandler(SpecialNodeHandler specialNodeHandler) {
    this.specialNodeHandler = specialNodeHandler;
  }

  /** Sets the compactor; if none is set, a {@link Compactor} of the layout style is used. */
  public void setCompactor(Compactor compactor) {
    this.compactor = compactor;
  }

  /** Sets whether the labels of the nodes are kept free. */
  public void setNodeLabelingEnabled(boolean enabled) {
    this.nodeLabelingEnabled = enabled;
  }

  /** Sets whether the labels of the edges are placed. */
  public void setEdgeLabelingEnabled(boolean enabled) {
    this.edgeLabelingEnabled = enabled;
  }

  /** Sets the handler that places the edge labels; if none is set, a default one is used. */
  public void setLabelHandler(EdgeLabelSubdivisionHandler labelHandler) {
    this.labelHandler = labelHandler;
  }

  /** Sets whether the edges inserted into the planar subgraph are routed again to lose crossings. */
  public void setPreProcessingEnabled(boolean enabled) {
    this.preProcessingEnabled = enabled;
  }

  /**
   * Sets whether the ends of the edges at a node follow their segments where
   * these meet the node; otherwise they are spread evenly over its side, and an
   * edge end whose segment is off its place bends in the margin of the node.
   */
  public void setPostProcessingEnabled(boolean enabled) {
    this.postProcessingEnabled = enabled;
  }

  /** Sets whether the drawing of the graph gives the embedding, when it is planar. */
  public void setSketchEnabled(boolean enabled) {
    this.sketchEnabled = enabled;
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  public void doLayoutCore(LayoutGraph graph) {
    if (graph.N() == 0) {
      return;
    }
    this.graph = graph;
    GridNodePadder padder = nodeLabelingEnabled ? padNodes() : null;
    EdgeList connectors = connectComponents();
    EdgeList originals = new EdgeList(graph.edges());
    planarInfo = new PlanarInformation(graph);
    rep = new g(planarInfo);
    DataProvider labelData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    EdgeLabelSubdivisionHandler labels = null;
    if (edgeLabelingEnabled && labelData != null) {
      labels = labelHandler != null ? labelHandler : new EdgeLabelSubdivisionHandler();
    }
    DataProvider sourceStyles = graph.getDataProvider(e.h);
    DataProvider targetStyles = graph.getDataProvider(e.g);

    // planarization
    if (embedder != null) {
      embedder.setPlanarInformation(planarInfo);
      embedder.embed();
      if (embeddingManager != null) {
        embeddingManager.computeFaces();
      } else {
        planarInfo.calcFaces();
      }
      if (labels instanceof LabelSubdivisionHandler && embeddingManager != null) {
        ((LabelSubdivisionHandler) labels).handleSubdivision(embeddingManager, planarInfo, labelData, originals);
      } else if (labels != null) {
        labels.initialize(planarInfo, labelData);
      }
    } else {
      if (labels != null) {
        labels.initialize(planarInfo, labelData);
      }
      planarize();
    }
    chooseOuterFace();
    EdgeList planarized = new EdgeList(graph.edges());
    if (labels != null) {
      labels.setPlacer(rep);
      labels.prepareLabels();
    }

    // orthogonalization
    groups = graph.createEdgeMap();
    if (graph.E() > 0 && (sourceStyles != null || targetStyles != null)) {
      orthogonalizeBySides(originals, sourceStyles, targetStyles);
    } else if (graph.E() > 0) {
      KandinskyRouter router = new KandinskyRouter();
      router.setRepresentation(rep);
      router.setSkipSmallNodes((layoutStyle & OrthogonalLayouter.KANDINSKY_STYLE) == 0);
      router.route();
    }

    // compaction and coordinates
    directions = graph.createEdgeMap();
    splitAtBends();
    boxes = graph.createNodeMap();
    place();
    if (labels != null) {
      labels.placeNodeLabels(new BoxProvider());
      labels.dispose();
    }
    graph.disposeNodeMap(boxes);

    // the edges through their crossings, bends and labels
    recoverEdges(originals, planarized);
    if (originalEdgeHandler != null) {
      originalEdgeHandler.restoreEdges(graph);
    }
    if (specialNodeHandler != null) {
      specialNodeHandler.removeSpecialNodes(graph);
    }
    for (NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
      if (rep.isDummyNode(nc.node()) || rep.isSmallNode(nc.node())) {
        graph.removeNode(nc.node());
      }
    }
    planarInfo.dispose();
    rep.dispose();
    graph.disposeEdgeMap(directions);
    graph.disposeEdgeMap(groups);
    for (EdgeCursor ec = connectors.edges(); ec.ok(); ec.next()) {
      if (!graph.contains(ec.edge())) {
        graph.unhide(ec.edge());
      }
      graph.removeEdge(ec.edge());
    }
    if (padder != null) {
      padder.applyPadding();
    }
    planarInfo = null;
    rep = null;
    this.graph = null;
  }

  // preparation

  /** Pads each node by the space its labels take beyond it. */
  private GridNodePadder padNodes() {
    DataProvider labelData = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    if (labelData == null) {
      return null;
    }
    GridNodePadder padder = new GridNodePadder(graph, gridSize);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      LabelLayoutData[] data = (LabelLayoutData[]) labelData.get(v);
      double top = 0, bottom = 0, left = 0, right = 0;
      for (int i = 0; data != null && i < data.length; i++) {
        top = Math.max(top, graph.getY(v) - data[i].getY());
        bottom = Math.max(bottom, data[i].getY() + data[i].getHeight() - graph.getY(v) - graph.getHeight(v));
        left = Math.max(left, graph.getX(v) - data[i].getX());
        right = Math.max(right, data[i].getX() + data[i].getWidth() - graph.getX(v) - graph.getWidth(v));
      }
      if (top > 0 || bottom > 0 || left > 0 || right > 0) {
        padder.createNodeBox(v, top, bottom, left, right);
      }
    }
    return padder;
  }

  /** Joins the connected components by a chain of new edges, which are removed at the end. */
  private EdgeList connectComponents() {
    EdgeList connectors = new EdgeList();
    NodeList[] components = GraphConnectivity.connectedComponents(graph);
    for (int i = 1; i < components.length; i++) {
      connectors.add(graph.createEdge(components[i - 1].firstNode(), components[i].firstNode()));
    }
    return connectors;
  }

  // planarization

  private void planarize() {
    if (sketchEnabled && embedSketch()) {
      return;
    }
    GT gt = new GT();
    gt.createPlanarization(planarInfo);
    SimpleEdgeRouter router = new SimpleEdgeRouter(planarInfo);
    router.insertEdges(gt.getHiddenEdges());
    if (preProcessingEnabled) {
      router.rerouteEdges(-1, new EdgeList());
    }
  }

  /**
   * Takes the embedding from the drawing: the out-edges of each node are
   * sorted clockwise by the direction of their first segment. False, with the
   * twins removed again, if that embedding is not planar.
   */
  private boolean embedSketch() {
    for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); ec.ok(); ec.next()) {
      planarInfo.createReverse(ec.edge());
    }
    final NodeMap center = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      center.set(nc.node(), graph.getCenter(nc.node()));
    }
    Comparator clockwise = new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(angle((Edge) o1), angle((Edge) o2));
      }

      private double angle(Edge edge) {
        YPoint p = (YPoint) center.get(edge.source());
        Edge primary = planarInfo.isInsertedEdge(edge) ? planarInfo.getReverse(edge) : edge;
        YList path = graph.getPathList(primary);
        if (primary != edge) {
          path.reverse();
        }
        path.pop();
        YPoint q = path.size() > 1 ? (YPoint) path.pop() : (YPoint) center.get(edge.target());
        return Math.atan2(q.y - p.y, q.x - p.x);
      }
    };
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      nc.node().sortOutEdges(clockwise);
    }
    planarInfo.calcFaces();
    boolean planar = planarInfo.isPlanar();
    if (planar) {
      Face outer = null;
      double largest = -1;
      for (FaceCursor fc = planarInfo.faces(); fc.ok(); fc.next()) {
        double area = 0;
        for (EdgeCursor ec = fc.face().edges(); ec.ok(); ec.next()) {
          YPoint p = (YPoint) center.get(ec.edge().source());
          YPoint q = (YPoint) center.get(ec.edge().target());
          area += p.x * q.y - q.x * p.y;
        }
        if (Math.abs(area) > largest) {
          largest = Math.abs(area);
          outer = fc.face();
        }
      }
      planarInfo.setOuterFace(outer);
    } else {
      for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); ec.ok(); ec.next()) {
        if (planarInfo.isInsertedEdge(ec.edge())) {
          graph.removeEdge(ec.edge());
        }
      }
    }
    graph.disposeNodeMap(center);
    return planar;
  }

  /** Makes the face with the most darts the outer face, unless the planarization chose one. */
  private void chooseOuterFace() {
    if (planarInfo.isOuterFaceSetCorrectly()) {
      return;
    }
    Face outer = null;
    for (FaceCursor fc = planarInfo.faces(); fc.ok(); fc.next()) {
      if (outer == null || fc.face().edges().size() > outer.edges().size()) {
        outer = fc.face();
      }
    }
    planarInfo.setOuterFace(outer);
  }

  // orthogonalization by sides

  /**
   * Gives each dart a side of its node from the edge styles, derives the angles
   * from the sides and the bends of each edge from the sides at its ends, and
   * corrects the bends by whole turns, found by a minimum cost flow over the
   * faces, until each face closes.
   */
  private void orthogonalizeBySides(EdgeList originals, DataProvider sourceStyles, DataProvider targetStyles) {
    // the style at the end of each dart: the source style for a part of an edge, the target style for a twin
    EdgeMap styles = graph.createEdgeMap();
    for (EdgeCursor ec = originals.edges(); ec.ok(); ec.next()) {
      Edge o = ec.edge();
      e sourceStyle = sourceStyles == null ? null : (e) sourceStyles.get(o);
      e targetStyle = targetStyles == null ? null : (e) targetStyles.get(o);
      for (EdgeCursor pc = planarInfo.getCurrentPath(o); pc.ok(); pc.next()) {
        if (graph.contains(pc.edge())) {
          styles.set(pc.edge(), sourceStyle);
          styles.set(planarInfo.getReverse(pc.edge()), targetStyle);
        }
      }
    }
    EdgeMap sides = graph.createEdgeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      assignSides(nc.node(), styles, sides);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      e style = (e) styles.get(ec.edge());
      if (style != null && style.d() == 1) {
        groups.set(ec.edge(), style);
      }
    }
    Edge start = null;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge d = ec.edge();
      EdgeCursor prev = d.source().outEdges(d);
      prev.cyclicPrev();
      int angle = (sides.getInt(d) - sides.getInt(prev.edge()) + 4) % 4;
      if (angle == 0 && allOnOneSide(d.source(), sides) && d == d.source().firstOutEdge()) {
        angle = 4;
      }
      rep.setAngle(d, angle);
      if (start == null && sides.getInt(d) == N) {
        start = d;
      }
    }
    // the turns of each edge: from the side at its source to the side at its target
    EdgeMap turns = graph.createEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge d = ec.edge();
      if (!planarInfo.isInsertedEdge(d)) {
        int left = (sides.getInt(d) - (sides.getInt(planarInfo.getReverse(d)) + 2) + 8) % 4;
        turns.setInt(d, left == 3 ? -1 : left);
      }
    }
    correctTurns(turns, styles);
    EdgeMap bends = graph.createEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge d = ec.edge();
      if (!planarInfo.isInsertedEdge(d)) {
        int t = turns.getInt(d);
        bends.set(d, repeat(t > 0 ? '<' : '>', Math.abs(t)));
        bends.set(planarInfo.getReverse(d), repeat(t > 0 ? '>' : '<', Math.abs(t)));
      }
    }
    rep.assignBends(bends, start, OrthogonalConstants.DEFAULT);
    graph.disposeEdgeMap(bends);
    graph.disposeEdgeMap(turns);
    graph.disposeEdgeMap(sides);
    graph.disposeEdgeMap(styles);
  }

  private static boolean allOnOneSide(Node v, EdgeMap sides) {
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      if (sides.getInt(ec.edge()) != sides.getInt(v.firstOutEdge())) {
        return false;
      }
    }
    return true;
  }

  private static String repeat(char c, int count) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < count; i++) {
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Gives the darts of the node sides that rise clockwise. A dart of a directed
   * edge takes the bottom at the source side of its edge and the top at the
   * target side, if the rotation keeps the ups and the downs together; the other
   * darts fill the sides between, and the darts of a group take the side of the
   * first one.
   */
  private void assignSides(Node v, EdgeMap styles, EdgeMap sides) {
    Edge[] darts = new EdgeList(v.outEdges()).toEdgeArray();
    int n = darts.length;
    int[] fixed = new int[n];
    int changes = 0;
    for (int i = 0; i < n; i++) {
      e style = (e) styles.get(darts[i]);
      fixed[i] = style == null || !style.f() ? -1 : planarInfo.isInsertedEdge(darts[i]) ? N : S;
    }
    int previous = -1;
    for (int i = 0; i < 2 * n; i++) {
      if (fixed[i % n] >= 0) {
        if (previous >= 0 && previous != fixed[i % n] && i >= n) {
          changes++;
        }
        previous = fixed[i % n];
      }
    }
    if (changes > 2) {
      Arrays.fill(fixed, -1);
    }
    if (rep.isDummyNode(v) || rep.isSmallNode(v)) {
      // a crossing has one dart on each side, a label node is passed straight
      int step = 4 / n;
      int offset = 0;
      for (int i = 0; i < n; i++) {
        if (fixed[i] >= 0) {
          offset = fixed[i] - step * i + 4;
        }
      }
      for (int i = 0; i < n; i++) {
        sides.setInt(darts[i], (offset + step * i) % 4);
      }
      return;
    }
    int first = -1;
    for (int i = 0; i < n && first < 0; i++) {
      if (fixed[i] == N) {
        first = i;
      }
    }
    for (int i = 0; i < n && first < 0; i++) {
      if (fixed[i] >= 0) {
        first = i;
      }
    }
    if (first < 0) {
      // no fixed side: spread the darts around
      for (int i = 0; i < n; i++) {
        sides.setInt(darts[i], n <= 4 ? i : 4 * i / n);
      }
    } else {
      // from the first fixed dart on: fixed ones keep their side, the free runs fill the sides between
      int i = 0;
      while (i < n) {
        Edge d = darts[(first + i) % n];
        if (fixed[(first + i) % n] >= 0) {
          sides.setInt(d, fixed[(first + i) % n]);
          i++;
          continue;
        }
        int runStart = i;
        while (i < n && fixed[(first + i) % n] < 0) {
          i++;
        }
        int low = fixed[(first + runStart - 1 + n) % n];
        int high = fixed[(first + i) % n];
        // the turn of the run: to the next side, or once around if all fixed darts share a side
        int span = high != low ? (high - low + 4) % 4 : changes == 0 && i == n ? 4 : 0;
        int m = i - runStart;
        for (int k = 0; k < m; k++) {
          int side = span > 0 ? low + 1 + (span - 1) * k / m : low;
          sides.setInt(darts[(first + runStart + k) % n], side % 4);
        }
      }
    }
    // the darts of a group share the side of the first one
    for (int i = 1; i < n; i++) {
      e style = (e) styles.get(darts[i]);
      if (sameGroup(style, (e) styles.get(darts[i - 1]))) {
        sides.setInt(darts[i], sides.getInt(darts[i - 1]));
      }
    }
  }

  /**
   * Changes the turns of edges by whole turns until the turns around each face
   * add up to one left turn (four right turns for the outer face).
   */
  private void correctTurns(EdgeMap turns, EdgeMap styles) {
    Graph network = new Graph();
    FaceMap faceNodes = planarInfo.createFaceMap();
    NodeMap supply = network.createNodeMap();
    int total = 0;
    for (FaceCursor fc = planarInfo.faces(); fc.ok(); fc.next()) {
      Node f = network.createNode();
      faceNodes.set(fc.face(), f);
      int sum = 0;
      for (EdgeCursor ec = fc.face().edges(); ec.ok(); ec.next()) {
        Edge d = ec.edge();
        sum += 2 - rep.getAngle(d) + (planarInfo.isInsertedEdge(d) ? -turns.getInt(planarInfo.getReverse(d))
            : turns.getInt(d));
      }
      int excess = (sum - (fc.face() == planarInfo.getOuterFace() ? -4 : 4)) / 4;
      supply.setInt(f, excess);
      total += Math.abs(excess);
    }
    if (total == 0) {
      planarInfo.disposeFaceMap(faceNodes);
      return;
    }
    EdgeMap costs = network.createEdgeMap();
    EdgeMap capacities = network.createEdgeMap();
    EdgeMap darts = network.createEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge d = ec.edge();
      Node f = (Node) faceNodes.get(planarInfo.faceOf(d));
      Node h = (Node) faceNodes.get(planarInfo.faceOf(planarInfo.getReverse(d)));
      if (f != h) {
        Edge arc = network.createEdge(f, h);
        e style = (e) styles.get(d);
        costs.setInt(arc, style != null && style.f() ? 10 : 1);
        capacities.setInt(arc, total);
        darts.set(arc, d);
      }
    }
    EdgeMap flow = network.createEdgeMap();
    new MinCostFlow().solve(network, null, capacities, costs, supply, flow, null);
    for (EdgeCursor ec = network.edges(); ec.ok(); ec.next()) {
      Edge d = (Edge) darts.get(ec.edge());
      int units = flow.getInt(ec.edge());
      if (planarInfo.isInsertedEdge(d)) {
        Edge primary = planarInfo.getReverse(d);
        turns.setInt(primary, turns.getInt(primary) + 4 * units);
      } else {
        turns.setInt(d, turns.getInt(d) - 4 * units);
      }
    }
    planarInfo.disposeFaceMap(faceNodes);
  }

  // compaction

  /** Splits every edge at its bends and gives each dart the direction of its segment. */
  private void splitAtBends() {
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      directions.setInt(edges[i], rep.getDirection(edges[i]));
    }
    for (int i = 0; i < edges.length; i++) {
      Edge edge = edges[i];
      String bends = rep.getBends(edge);
      if (planarInfo.isInsertedEdge(edge) || bends.length() == 0) {
        continue;
      }
      int d = rep.getDirection(edge);
      int sourceAngle = rep.getAngle(edge);
      int targetAngle = rep.getAngle(planarInfo.getReverse(edge));
      Object sourceGroup = groups.get(edge);
      Object targetGroup = groups.get(planarInfo.getReverse(edge));
      EdgeList chain = planarInfo.subdivide(edge, bends.length() + 1);
      int k = 0;
      for (EdgeCursor ec = chain.edges(); ec.ok(); ec.next(), k++) {
        directions.setInt(ec.edge(), d);
        directions.setInt(planarInfo.getReverse(ec.edge()), (d + 2) % 4);
        if (k < bends.length()) {
          d = (d + (bends.charAt(k) == '>' ? 1 : 3)) % 4;
        }
      }
      rep.setAngle(chain.firstEdge(), sourceAngle);
      rep.setAngle(planarInfo.getReverse(chain.lastEdge()), targetAngle);
      groups.set(chain.firstEdge(), sourceGroup);
      groups.set(planarInfo.getReverse(chain.lastEdge()), targetGroup);
    }
  }

  /**
   * The box of a node in the drawing that the compactor places: corner nodes,
   * and on each side the ports of the darts that leave it there.
   */
  private static class Box {
    Node node;
    Node[] corners = new Node[4]; // top left, top right, bottom right, bottom left
    EdgeList[] darts = new EdgeList[4];
    double x0;
    double y0;
    double x1;
    double y1;
  }

  /**
   * Places the nodes and routes the darts: builds the drawing of boxes, ports and
   * points, cuts its faces into rectangles, compacts it, and reads the result
   * back.
   */
  private void place() {
    Drawing drawing = new Drawing();
    EdgeMap ports = graph.createEdgeMap();
    List boxList = new ArrayList();
    double maxWidth = 0;
    double maxHeight = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!rep.isDummyNode(nc.node()) && !rep.isSmallNode(nc.node())) {
        maxWidth = Math.max(maxWidth, graph.getWidth(nc.node()));
        maxHeight = Math.max(maxHeight, graph.getHeight(nc.node()));
      }
    }
    boolean uniform = (layoutStyle & OrthogonalLayouter.UNIFORM_STYLE) != 0;
    Edge[] darts = graph.getEdgeArray();
    Node[] nodes = graph.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      Node v = nodes[i];
      if (rep.isDummyNode(v)) {
        graph.setSize(v, 0, 0);
        continue;
      }
      boolean scale = uniform && !rep.isSmallNode(v);
      Box box = createBox(drawing, v, ports, scale ? maxWidth : graph.getWidth(v),
          scale ? maxHeight : graph.getHeight(v));
      boxes.set(v, box);
      boxList.add(box);
    }
    GraphHider hider = new GraphHider(graph);
    for (int i = 0; i < darts.length; i++) {
      hider.hide(darts[i]);
    }
    for (int i = 0; i < darts.length; i++) {
      Edge d = darts[i];
      if (!planarInfo.isInsertedEdge(d)) {
        Edge twin = planarInfo.getReverse(d);
        Node s = ports.get(d) != null ? (Node) ports.get(d) : d.source();
        Node t = ports.get(twin) != null ? (Node) ports.get(twin) : d.target();
        drawing.segment(s, t, directions.getInt(d), false);
      }
    }
    for (int i = 0; i < boxList.size(); i++) {
      hider.hide(((Box) boxList.get(i)).node);
    }

    drawing.rectangulate();
    Compactor c = compactor;
    if (c == null) {
      c = new Compactor();
      c.setMode((layoutStyle & OrthogonalLayouter.COMPACT_STYLE) != 0 ? 1 : 0);
    }
    c.compact(graph, drawing.segments, gridSize);

    // read the result
    EdgeMap portPoints = graph.createEdgeMap();
    for (int i = 0; i < boxList.size(); i++) {
      Box box = (Box) boxList.get(i);
      box.x0 = graph.getCenterX(box.corners[0]);
      box.y0 = graph.getCenterY(box.corners[0]);
      box.x1 = graph.getCenterX(box.corners[2]);
      box.y1 = graph.getCenterY(box.corners[2]);
    }
    for (int i = 0; i < darts.length; i++) {
      if (ports.get(darts[i]) != null) {
        portPoints.set(darts[i], graph.getCenter((Node) ports.get(darts[i])));
      }
    }
    drawing.dispose();
    hider.unhideAll();

    // the nodes in their boxes, and the darts from node to node
    EdgeMap ends = graph.createEdgeMap();
    DataProvider paddings = graph.getDataProvider(GridNodePadder.MIN_DIST_KEY);
    for (int i = 0; i < boxList.size(); i++) {
      Box box = (Box) boxList.get(i);
      graph.setCenter(box.node, center(box, true, portPoints), center(box, false, portPoints));
      GridNodePadder.PaddedNode padding = paddings == null ? null : (GridNodePadder.PaddedNode) paddings.get(box.node);
      for (int side = 0; side < 4; side++) {
        routeSide(box, side, padding, portPoints, ends);
      }
    }
    for (int i = 0; i < darts.length; i++) {
      Edge d = darts[i];
      if (!planarInfo.isInsertedEdge(d)) {
        YList path = end(d, ends);
        YList back = end(planarInfo.getReverse(d), ends);
        back.reverse();
        path.splice(back);
        path = clean(path);
        graph.setPath(d, path);
        path.reverse();
        graph.setPath(planarInfo.getReverse(d), path);
      }
    }
    graph.disposeEdgeMap(ends);
    graph.disposeEdgeMap(portPoints);
    graph.disposeEdgeMap(ports);
  }

  /**
   * the grid point, in x or y, for the center of the node in its box, with a
   * margin of one grid unit: the one nearest to the middle of the ports that the
   * node faces on that axis, or to the middle of the box if there are none.
   */
  private double center(Box box, boolean x, EdgeMap portPoints) {
    double low = x ? box.x0 : box.y0;
    double high = x ? box.x1 : box.y1;
    double half = (x ? graph.getWidth(box.node) : graph.getHeight(box.node)) / 2;
    double sum = 0;
    int count = 0;
    for (int side = x ? N : E; side < 4; side += 2) {
      for (EdgeCursor ec = box.darts[side].edges(); ec.ok(); ec.next()) {
        YPoint p = (YPoint) portPoints.get(ec.edge());
        sum += x ? p.x : p.y;
        count++;
      }
    }
    double wanted = count > 0 ? sum / count : (low + high) / 2;
    double min = Math.ceil((low + gridSize + half) / gridSize - 1e-9) * gridSize;
    double max = Math.floor((high - gridSize - half) / gridSize + 1e-9) * gridSize;
    return Math.max(min, Math.min(max, Math.round(wanted / gridSize) * gridSize));
  }

  /** the points from the source of the dart to where it leaves the box of its source. */
  private YList end(Edge d, EdgeMap ends) {
    YList points = (YList) ends.get(d);
    if (points == null) {
      points = new YList();
      points.add(graph.getCenter(d.source()));
    }
    return new YList(points.cursor());
  }

  /** the path without repeated points and without points inside straight runs. */
  private static YList clean(YList path) {
    YList result = new YList();
    for (YCursor c = path.cursor(); c.ok(); c.next()) {
      YPoint p = (YPoint) c.current();
      if (!result.isEmpty() && p.equals(result.last())) {
        continue;
      }
      if (result.size() >= 2) {
        YPoint a = (YPoint) result.elementAt(result.size() - 2);
        YPoint b = (YPoint) result.last();
        if ((a.x == b.x && b.x == p.x) || (a.y == b.y && b.y == p.y)) {
          result.popLast();
        }
      }
      result.add(p);
    }
    if (result.size() == 1) {
      result.add(result.first());
    }
    return result;
  }

  /** the number of grid units, even, that the length takes. */
  private int evenUnits(double length) {
    int units = (int) Math.ceil(length / gridSize - 1e-9);
    return units + units % 2;
  }

  /** Creates the box of the node, whose inner part is at least the given size. */
  private Box createBox(Drawing drawing, Node v, EdgeMap ports, double width, double height) {
    Box box = new Box();
    box.node = v;
    for (int side = 0; side < 4; side++) {
      box.darts[side] = new EdgeList();
    }
    // the darts of each side in clockwise order: a run starts where the angle is not 0
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      Edge d = ec.edge();
      int side = directions.getInt(d);
      if (rep.getAngle(d) != 0) {
        EdgeCursor run = v.outEdges(d);
        for (int k = 0; k < run.size(); k++, run.cyclicNext()) {
          if (directions.getInt(run.edge()) != side || (k > 0 && rep.getAngle(run.edge()) != 0)) {
            break;
          }
          box.darts[side].add(run.edge());
        }
      }
    }
    for (int corner = 0; corner < 4; corner++) {
      box.corners[corner] = drawing.node();
    }
    int[] units = {evenUnits(width) + 2, evenUnits(height) + 2};
    for (int side = 0; side < 4; side++) {
      EdgeList sideDarts = box.darts[side];
      int length = units[side % 2];
      int count = sideDarts.size();
      Node prev = box.corners[side];
      int done = 0;
      for (int k = 0; k <= count; k++) {
        Node next = k < count ? drawing.node() : box.corners[(side + 1) % 4];
        // spread the ports evenly over the least side
        int at = Math.max(done + 1, (k + 1) * length / (count + 1));
        Edge segment = drawing.segment(prev, next, (side + 1) % 4, false);
        drawing.inset(segment, at - done - 1);
        done = at;
        if (k < count) {
          ports.set(sideDarts.elementAt(k), next);
        }
        prev = next;
      }
    }
    // an edge passes a label node straight: its two ports are joined through the box
    for (int side = N; side <= E; side++) {
      if (rep.isSmallNode(v) && box.darts[side].size() == 1 && box.darts[side + 2].size() == 1) {
        drawing.segment((Node) ports.get(box.darts[side].firstEdge()), (Node) ports.get(box.darts[side + 2].firstEdge()),
            side + 2, true);
      }
    }
    drawing.segments.addConstraint(new DistanceConstraint(box.corners[0], box.corners[2], units[0], 1, Direction.TOP));
    drawing.segments.addConstraint(new DistanceConstraint(box.corners[0], box.corners[2], units[1], 1, Direction.RIGHT));
    return box;
  }

  /**
   * Leads the darts of one side of the box from their ports to the node: each
   * dart meets the node at its place spread evenly over the side, or, if the ends
   * follow the segments, as near to its segment as the places of the others let
   * it; an edge passes a label node straight through its middle. Between, a dart
   * runs on a level of its own in the margin, so that the darts do not cross.
   */
  private void routeSide(Box box, int side, GridNodePadder.PaddedNode padding, EdgeMap portPoints, EdgeMap ends) {
    EdgeList darts = box.darts[side];
    int count = darts.size();
    if (count == 0) {
      return;
    }
    boolean horizontal = side == N || side == S;
    double center = horizontal ? graph.getCenterX(box.node) : graph.getCenterY(box.node);
    double size = horizontal ? graph.getWidth(box.node) : graph.getHeight(box.node);
    double lo = center - size / 2;
    double hi = center + size / 2;
    if (padding != null) {
      lo += horizontal ? padding.getLeft() : padding.getTop();
      hi = lo + (horizontal ? padding.getOriginalSize().width : padding.getOriginalSize().height);
    }
    double nodeBorder;
    double boxBorder;
    if (side == N) {
      nodeBorder = graph.getY(box.node);
      boxBorder = box.y0;
    } else if (side == S) {
      nodeBorder = graph.getY(box.node) + graph.getHeight(box.node);
      boxBorder = box.y1;
    } else if (side == E) {
      nodeBorder = graph.getX(box.node) + graph.getWidth(box.node);
      boxBorder = box.x1;
    } else {
      nodeBorder = graph.getX(box.node);
      boxBorder = box.x0;
    }
    double inward = side == N || side == W ? 1 : -1;
    // the ports by their place along the side, and the places where the darts meet the node
    Edge[] sorted = darts.toEdgeArray();
    final double[] place = new double[count];
    final EdgeMap along = graph.createEdgeMap();
    for (int i = 0; i < count; i++) {
      YPoint p = (YPoint) portPoints.get(sorted[i]);
      along.setDouble(sorted[i], horizontal ? p.x : p.y);
    }
    Arrays.sort(sorted, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(along.getDouble(o1), along.getDouble(o2));
      }
    });
    int slots = 0;
    int[] slot = new int[count];
    for (int i = 0; i < count; i++) {
      slot[i] = i > 0 && sameGroup(sorted[i - 1], sorted[i]) ? slot[i - 1] : slots++;
    }
    // each slot has its place spread evenly over the side; an end that follows its segment may
    // move up to half the way to the next place, but stays off the corners
    double delta = (hi - lo) / (slots + 1);
    for (int i = 0; i < count; i++) {
      double even = lo + (slot[i] + 1) * delta;
      if (i > 0 && slot[i] == slot[i - 1]) {
        place[i] = place[i - 1];
      } else if (postProcessingEnabled && !rep.isSmallNode(box.node)) {
        double min = Math.max(even - delta / 2, lo + delta / 4);
        double max = Math.min(even + delta / 2, hi - delta / 4);
        place[i] = Math.max(min, Math.min(max, along.getDouble(sorted[i])));
      } else {
        place[i] = even;
      }
    }
    // levels: of the darts that move right (left), the leftmost (rightmost) runs nearest to the box border
    int[] level = new int[count];
    int right = 0;
    for (int i = 0; i < count; i++) {
      if (along.getDouble(sorted[i]) > place[i]) {
        level[i] = ++right;
      }
    }
    int left = 0;
    for (int i = count - 1; i >= 0; i--) {
      if (along.getDouble(sorted[i]) < place[i]) {
        level[i] = ++left;
      }
    }
    int levels = Math.max(right, left);
    for (int i = 0; i < count; i++) {
      double b = along.getDouble(sorted[i]);
      double lane = boxBorder + inward * level[i] * gridSize / (levels + 1.0);
      YList points = new YList();
      points.add(point(horizontal, place[i], nodeBorder));
      if (b != place[i]) {
        points.add(point(horizontal, place[i], lane));
        points.add(point(horizontal, b, lane));
      }
      points.add(point(horizontal, b, boxBorder));
      ends.set(sorted[i], points);
    }
    graph.disposeEdgeMap(along);
  }

  private static YPoint point(boolean horizontal, double along, double across) {
    return horizontal ? new YPoint(along, across) : new YPoint(across, along);
  }

  /** true if the two darts belong to edges of one group at their node. */
  private boolean sameGroup(Edge d1, Edge d2) {
    return sameGroup((e) groups.get(d1), (e) groups.get(d2));
  }

  /**
   * true if both styles group their ends and belong to one group: the same
   * style, or copies with the same values, as the layouter gives the edges of a
   * group that come after the first one into a node.
   */
  private static boolean sameGroup(e s1, e s2) {
    return s1 != null && s2 != null && s1.d() == 1 && s2.d() == 1 && (s1 == s2 || s1.e() == s2.e() && s1.i() == s2.i());
  }

  /**
   * The obstacles of a placed label: a node with its box margin, where edge ends
   * may bend, and a label node or a point as it is.
   */
  private class BoxProvider implements o {
    public YList b(LayoutGraph graph, Node node) {
      Box box = (Box) boxes.get(node);
      YList result = new YList();
      if (box != null && !rep.isSmallNode(node)) {
        result.add(new YRectangle(box.x0, box.y0, box.x1 - box.x0, box.y1 - box.y0));
      } else {
        result.add(graph.getRectangle(node));
      }
      return result;
    }
  }

  // the drawing that the compactor places

  /**
   * Boxes, ports and points joined by straight segments, each running in one
   * direction; every node has at most one segment in each direction.
   */
  private class Drawing {
    final GridSegments segments = new GridSegments(graph);
    final NodeList nodes = new NodeList();
    final EdgeList edges = new EdgeList();
    final EdgeMap dirs = graph.createEdgeMap();
    final NodeMap outs = graph.createNodeMap();
    final Map replacements = new HashMap();

    Node node() {
      Node v = graph.createNode();
      graph.setSize(v, 0, 0);
      nodes.add(v);
      return v;
    }

    /** the out-segments of the node by direction. */
    Edge[] out(Node v) {
      Edge[] out = (Edge[]) outs.get(v);
      if (out == null) {
        out = new Edge[4];
        outs.set(v, out);
      }
      return out;
    }

    /** Joins the nodes by a segment in the direction and its opposite; returns the segment. */
    Edge segment(Node a, Node b, int dir, boolean dummy) {
      Edge f = graph.createEdge(a, b);
      Edge o = graph.createEdge(b, a);
      segments.setSegment(f, o, DIRECTIONS[dir], dummy);
      dirs.setInt(f, dir);
      dirs.setInt(o, (dir + 2) % 4);
      out(a)[dir] = f;
      out(b)[(dir + 2) % 4] = o;
      edges.add(f);
      edges.add(o);
      return f;
    }

    /** Sets the leading inset of the segment and of its opposite. */
    void inset(Edge f, int inset) {
      segments.setLeadingInset(f, inset);
      segments.setLeadingInset(segments.getOpposite(f), inset);
    }

    /** the segment that follows d in its face: the one most to the left at the target of d. */
    Edge next(Edge d) {
      Edge[] out = out(d.target());
      int h = dirs.getInt(d);
      for (int k = 3; k <= 6; k++) {
        if (out[(h + k) % 4] != null) {
          return out[(h + k) % 4];
        }
      }
      return null;
    }

    /** the left turns from d to the segment after it: 1, 0 or -1. */
    int turn(Edge d, Edge next) {
      int t = (dirs.getInt(d) - dirs.getInt(next) + 4) % 4;
      return t == 3 ? -1 : t;
    }

    /** Splits the segment at a new node, which it returns. */
    Node split(Edge f) {
      Node a = f.source();
      Node b = f.target();
      Edge o = segments.getOpposite(f);
      int dir = dirs.getInt(f);
      boolean dummy = segments.isDummy(f);
      Node w = node();
      Edge f1 = segment(a, w, dir, dummy);
      Edge f2 = segment(w, b, dir, dummy);
      // the parts may have no length (an inset of -1), so that a cut to w can line up with a or b;
      // together they keep the least length of f
      inset(f1, -1);
      inset(f2, -1);
      boolean forward = dir == E || dir == S;
      segments.addConstraint(new DistanceConstraint(forward ? a : b, forward ? b : a, segments.getMinLength(f), 1,
          dir % 2 == 1 ? Direction.TOP : Direction.RIGHT));
      replacements.put(f, f1);
      replacements.put(o, segments.getOpposite(f2));
      graph.removeEdge(f);
      graph.removeEdge(o);
      return w;
    }

    List face(Edge start) {
      List face = new ArrayList();
      Edge d = start;
      do {
        face.add(d);
        d = next(d);
      } while (d != start);
      return face;
    }

    /**
     * Cuts every face into rectangles: the outer face gets a frame, joined to a
     * segment of it, and while a face turns right somewhere, the segment that
     * comes in there is extended until it meets the segment that it faces.
     */
    void rectangulate() {
      EdgeMap visited = graph.createEdgeMap();
      List starts = new ArrayList();
      Edge outer = null;
      for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); ec.ok(); ec.next()) {
        if (!visited.getBool(ec.edge())) {
          List face = face(ec.edge());
          int sum = 0;
          for (int i = 0; i < face.size(); i++) {
            visited.setBool(face.get(i), true);
            sum += turn((Edge) face.get(i), (Edge) face.get((i + 1) % face.size()));
          }
          if (sum == -4 && outer == null) {
            outer = ec.edge();
          } else if (sum != 4) {
            throw new IllegalStateException("invalid orthogonal representation");
          } else {
            starts.add(ec.edge());
          }
        }
      }
      graph.disposeEdgeMap(visited);
      if (outer != null) {
        // the frame, joined to the outer face by a segment to its left
        int h = dirs.getInt(outer);
        Node w = split(outer);
        Node[] frame = {node(), node(), node(), node()};
        int facing = (h + 3) % 4;
        for (int side = 0; side < 4; side++) {
          Node from = frame[side];
          if (side == facing) {
            Node x = node();
            segment(from, x, (side + 1) % 4, true);
            segment(w, x, facing, true);
            from = x;
          }
          segment(from, frame[(side + 1) % 4], (side + 1) % 4, true);
        }
        starts.add(segments.getOpposite(out(w)[facing]));
        starts.add(out(w)[h]);
      }
      while (!starts.isEmpty()) {
        Edge start = (Edge) starts.remove(starts.size() - 1);
        while (!graph.contains(start)) {
          start = (Edge) replacements.get(start);
        }
        List face = face(start);
        int n = face.size();
        for (int i = 0; i < n; i++) {
          Edge in = (Edge) face.get(i);
          if (turn(in, (Edge) face.get((i + 1) % n)) == -1) {
            int sum = 0;
            int k = i + 1;
            while (sum < 2 && k <= i + n) {
              sum += turn((Edge) face.get(k % n), (Edge) face.get((k + 1) % n));
              k++;
            }
            if (sum < 2) {
              throw new IllegalStateException("invalid orthogonal representation");
            }
            Node w = split((Edge) face.get(k % n));
            Edge cut = segment(in.target(), w, dirs.getInt(in), true);
            starts.add(cut);
            starts.add(segments.getOpposite(cut));
            break;
          }
        }
      }
    }

    /** Removes the nodes and segments of the drawing from the graph. */
    void dispose() {
      for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        if (graph.contains(ec.edge())) {
          graph.removeEdge(ec.edge());
        }
      }
      for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        graph.removeNode(nc.node());
      }
      segments.dispose();
      graph.disposeEdgeMap(dirs);
      graph.disposeNodeMap(outs);
    }
  }

  // recovery

  /**
   * Puts each edge that a chain of parts stands for back into the graph with the
   * route of its chain.
   */
  private void recoverEdges(EdgeList originals, EdgeList planarized) {
    EdgeList candidates = new EdgeList(originals.edges());
    candidates.splice(new EdgeList(planarized.edges()));
    for (EdgeCursor ec = candidates.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      EdgeCursor parts = planarInfo.getCurrentPath(edge);
      if (graph.contains(edge) || parts.edge() == edge || !graph.contains(parts.edge())) {
        continue;
      }
      YList route = new YList();
      for (; parts.ok(); parts.next()) {
        route.splice(graph.getPathList(parts.edge()));
      }
      graph.unhide(edge);
      graph.setPath(edge, clean(route));
    }
  }
}
