package y.layout.hierarchic;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Hierarchic layout: the nodes are placed in layers so that the edges point downwards.
 * The core layers the graph ({@link Layerer}), splits the edges that span several layers,
 * orders the layers ({@link LayerSequencer}), adds rows for edge labels, assigns the ports,
 * places the nodes ({@link Drawer}) and routes the edges orthogonally between the layers.
 * Self-loops and same-layer edges are routed around their layer.
 */
public class HierarchicLayouter extends CanonicMultiStageLayouter {
  /** Routing style: orthogonal edge routes. */
  public static final byte ROUTE_ORTHOGONAL = 0;
  /** Routing style: straight segments between the layers. */
  public static final byte ROUTE_POLYLINE = 1;

  /** Kind of the dummy nodes of split long edges. */
  static final Object DUMMY_NODE_MARK = "DUMMY_NODE_MARK";
  /** Kind of the nodes that carry edge labels, and of their rows. */
  static final Object hab = "LABEL_NODE";
  /** Kind of the port dummies. */
  static final Object xz = "PORT_NODE";
  /** Kind of a row that holds real nodes. */
  static final Object yz = "NODE_ROW";
  /** Kind of a row that holds only dummy nodes. */
  static final Object qz = "DUMMY_ROW";

  private static final Object NODE_TYPE_KEY = "y.layout.hierarchic.HierarchicLayouter.NODE_TYPE_KEY";

  private Layerer layerer = new WeightedLayerer();
  private LayerSequencer layerSequencer = new ClassicLayerSequencer();
  private Drawer drawer = new SimplexDrawer();
  private EdgeSplitter edgeSplitter = new LongEdgeSplitter();
  private double minimalNodeDistance = 20;
  private double minimalLayerDistance = 40;
  private double minimalEdgeDistance = 10;
  private byte routingStyle = ROUTE_ORTHOGONAL;

  public HierarchicLayouter() {
    // the core routes self-loops and multiple edges itself
    setSelfLoopLayouterEnabled(false);
    setParallelEdgeLayouterEnabled(false);
  }

  public void setLayerer(Layerer layerer) {
    this.layerer = layerer;
  }

  public void setLayerSequencer(LayerSequencer layerSequencer) {
    this.layerSequencer = layerSequencer;
  }

  public void setDrawer(Drawer drawer) {
    this.drawer = drawer;
  }

  public void setMinimalNodeDistance(double d) {
    minimalNodeDistance = d;
  }

  public void setMinimalLayerDistance(double d) {
    minimalLayerDistance = d;
  }

  public void setMinimalEdgeDistance(double d) {
    minimalEdgeDistance = d;
  }

  /** Sets {@link #ROUTE_ORTHOGONAL} or {@link #ROUTE_POLYLINE}. */
  public void setRoutingStyle(byte routingStyle) {
    this.routingStyle = routingStyle;
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  protected void doLayoutCore(LayoutGraph graph) {
    if (graph.isEmpty()) {
      return;
    }
    NodeMap layerMap = graph.createNodeMap();
    EdgeMap reversedMap = graph.createEdgeMap();
    NodeMap groupEdges = graph.createNodeMap();
    NodeMap origins = graph.createNodeMap();
    NodeMap rowIds = graph.createNodeMap();

    EdgeRouter router = new EdgeRouter(graph, layerMap, groupEdges, reversedMap, new YList());
    router.setSpacing(minimalEdgeDistance);
    router.setMinGap(minimalEdgeDistance);
    router.setNodeGap(minimalLayerDistance);
    // compact ports route the edges through the channels between the layers
    router.setCompactPorts(routingStyle == ROUTE_ORTHOGONAL);
    // resets the ports and hides the self-loops
    router.clearPortPoints();

    EdgeList reversed = new EdgeList();
    int count = layerer.assignNodeLayer(graph, layerMap, reversed);
    reversed.addAll(EdgeReverser.reverseUpwardEdges(graph, layerMap));
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      reversedMap.setBool(ec.edge(), true);
    }
    count = router.swapEdgePorts(count, reversed);
    count = router.applyGroupLayers(count);
    count = router.prepareEdgeConstraints(count);
    count = router.computeChannelCount(count);

    edgeSplitter.splitLongEdges(graph, layerMap, origins);
    NodeList[] rows = layerSequencer.getLayers(graph, layerMap, count);

    EdgeLabelLayouter labelLayouter = new EdgeLabelLayouter(graph, rowIds, origins, reversedMap);
    labelLayouter.setEnabled(true);
    rows = labelLayouter.prepareLayers(rows);
    // the router skips the dummies of split edges and hands their port constraints on to the end segments
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (origins.get(nc.node()) != null) {
        groupEdges.set(nc.node(), origins.get(nc.node()));
      }
    }
    rows = router.routeLayers(rows);
    rows = router.routeNodeLists(rows);

    drawer.setDummyMap(origins);
    drawer.setMinimalNodeDistance(minimalNodeDistance);
    drawer.setMinimalLayerDistance(minimalLayerDistance);
    drawer.setMinimalEdgeDistance(minimalEdgeDistance);
    drawer.assignCoordinates(graph, rows, null);

    router.routeChannelsAndClean(rows);
    labelLayouter.applyLabels(router.getRoutedEdges());
    labelLayouter.release();

    edgeSplitter.restoreEdges(graph, layerMap, origins);
    // the edges are whole again: the group nodes become their bends
    router.finalizeGroups();
    router.dispose();
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
      LayoutTool.reverseEdgeLayout(graph.getEdgeLayout(ec.edge()));
    }

    graph.disposeNodeMap((NodeMap) graph.getDataProvider(NODE_TYPE_KEY));
    graph.removeDataProvider(NODE_TYPE_KEY);
    graph.disposeNodeMap(rowIds);
    graph.disposeNodeMap(origins);
    graph.disposeNodeMap(groupEdges);
    graph.disposeEdgeMap(reversedMap);
    graph.disposeNodeMap(layerMap);
  }

  /**
   * Returns the map that holds the kind of each node of the graph during the layout
   * (null for real nodes), creating it on first use.
   */
  static NodeMap getNodeTypeMap(LayoutGraph graph) {
    DataProvider dp = graph.getDataProvider(NODE_TYPE_KEY);
    if (dp == null) {
      dp = graph.createNodeMap();
      graph.addDataProvider(NODE_TYPE_KEY, dp);
    }
    return (NodeMap) dp;
  }

  /**
   * Returns the kind of a row: {@link #hab} for a row of label nodes, {@link #yz} for a row
   * with real nodes, {@link #qz} for a row of dummy nodes only.
   */
  static Object b(NodeList row, NodeMap kinds) {
    Object kind = qz;
    for (ListCell lc = row.firstCell(); lc != null; lc = lc.succ()) {
      Object k = kinds.get(lc.getInfo());
      if (k == hab) {
        return hab;
      }
      if (k == null) {
        kind = yz;
      }
    }
    return kind;
  }
}
