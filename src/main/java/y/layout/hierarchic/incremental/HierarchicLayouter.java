package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.grouping.Grouping;
import y.layout.hierarchic.AsIsLayerer;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.layout.hierarchic.WeightedLayerer;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.Maps;

/**
 * The core of the incremental hierarchic layout. It places the nodes in layers so that the
 * edges point downwards and routes the edges orthogonally between the layers.
 * <p>
 * The pipeline: the layout data of every node and edge is created and the
 * {@link GroupingSupport} is registered under {@link #GROUPING_SUPPORT_KEY}; the group nodes
 * are hidden, and while the nodes are layered ({@link Layerer}) the edges at them are stood in
 * for by edges at the nodes inside them. The edges are turned downwards, edges within a layer
 * become same-layer edges, edge groups get their own nodes ({@link EdgeGroupRouter}), edges
 * with labels a label layer below their upper end, groups get border nodes in each of their
 * layers, long edges are split into chains of dummy nodes. The layers are ordered
 * ({@link Sequencer}), the nodes placed ({@link NodePlacer}) with room beside them for the
 * edges that leave them sideways, the layers moved apart to make room for the edges, and the
 * edges routed, each end on the side of its port constraint. Then the chains become bends, the
 * labels are put on the dummy nodes of their edges in the label layers, the edge groups are
 * restored, the group nodes get the bounds of their members and the edges at them orthogonal
 * routes, and the turned edges are turned back.
 * <p>
 * In incremental mode the nodes marked by {@link #INCREMENTAL_NODES_DPKEY} are inserted into
 * the drawing of the other nodes, which keep their layers and their order in the layers: these
 * are layered and ordered from the sketch, the new nodes are layered with a
 * {@link ConstraintIncrementalLayerer} and put into the layers by an {@link IncrementalInserter}.
 * <p>
 * A {@link PartitionGrid} puts the rows one below the other and the columns into swim lanes.
 */
public class HierarchicLayouter implements Layouter {
  static boolean z;

  /** Key under which the {@link GroupingSupport} of a run is registered (for any key). */
  public static final Object GROUPING_SUPPORT_KEY = "y.layout.hierarchic.incremental.HierarchicLayouter.GROUPING_SUPPORT_KEY";
  static final Object oy = GROUPING_SUPPORT_KEY;
  /** Key of the port constraint handler ({@link ab}) of a run; the layouter registers none. */
  static final Object vy = "y.layout.hierarchic.incremental.HierarchicLayouter.PORT_CONSTRAINT_HANDLER_KEY";
  /** Key of a data provider that marks the nodes to insert in incremental mode (node to boolean). */
  public static final Object INCREMENTAL_NODES_DPKEY = "y.layout.hierarchic.incremental.HierarchicLayouter.INCREMENTAL_NODES_DPKEY";

  private Layerer layerer = new WeightedLayerer();
  private Layerer fixedElementsLayerer = new AsIsLayerer();
  private Sequencer sequencer = new DefaultLayerSequencer();
  private Sequencer fixedElementsSequencer = new AsIsSequencer();
  private NodePlacer nodePlacer = new SimplexNodePlacer();
  private DrawingDistanceCalculator drawingDistanceCalculator = new DefaultDrawingDistanceCalculator();
  private double minimumLayerDistance = 20;
  private double edgeToEdgeDistance = 10;
  private boolean incremental;

  // the state of a run
  private LayoutGraph graph;
  private NodeMap nodeData;
  private EdgeMap edgeData;
  private LayoutDataProvider ldp;
  private LayersImpl layers;
  private Factory factory;
  /** The edges replaced by chains and the chains. */
  private List chains;
  private EdgeList sameLayerEdges;
  private NodeList borderNodes;
  private SwimLaneDescriptor[] lanes;
  private NodeMap rows;

  /** The layerer of a layout from scratch and of the new nodes in incremental mode. */
  public Layerer getLayerer() {
    return layerer;
  }

  public void setLayerer(Layerer layerer) {
    this.layerer = layerer;
  }

  /** The layerer of the nodes that keep their place in incremental mode; from the sketch by default. */
  public Layerer getFixedElementsLayerer() {
    return fixedElementsLayerer;
  }

  public void setFixedElementsLayerer(Layerer fixedElementsLayerer) {
    this.fixedElementsLayerer = fixedElementsLayerer;
  }

  /** The sequencer of a layout from scratch. */
  public Sequencer getSequencer() {
    return sequencer;
  }

  public void setSequencer(Sequencer sequencer) {
    this.sequencer = sequencer;
  }

  /** The sequencer of the nodes that keep their place in incremental mode; from the sketch by default. */
  public Sequencer getFixedElementsSequencer() {
    return fixedElementsSequencer;
  }

  public void setFixedElementsSequencer(Sequencer fixedElementsSequencer) {
    this.fixedElementsSequencer = fixedElementsSequencer;
  }

  public NodePlacer getNodePlacer() {
    return nodePlacer;
  }

  public void setNodePlacer(NodePlacer nodePlacer) {
    this.nodePlacer = nodePlacer;
  }

  public DrawingDistanceCalculator getDrawingDistanceCalculator() {
    return drawingDistanceCalculator;
  }

  public void setDrawingDistanceCalculator(DrawingDistanceCalculator drawingDistanceCalculator) {
    this.drawingDistanceCalculator = drawingDistanceCalculator;
  }

  /** The minimum distance between two layers. Default is 20. */
  public double getMinimumLayerDistance() {
    return minimumLayerDistance;
  }

  public void setMinimumLayerDistance(double minimumLayerDistance) {
    this.minimumLayerDistance = minimumLayerDistance;
  }

  /** The distance between the horizontal segments of edges between two layers. Default is 10. */
  public double getEdgeToEdgeDistance() {
    return edgeToEdgeDistance;
  }

  public void setEdgeToEdgeDistance(double edgeToEdgeDistance) {
    this.edgeToEdgeDistance = edgeToEdgeDistance;
  }

  /** Whether the nodes marked by {@link #INCREMENTAL_NODES_DPKEY} are inserted into the drawing of the others. */
  public boolean isIncremental() {
    return incremental;
  }

  public void setIncremental(boolean incremental) {
    this.incremental = incremental;
  }

  /**
   * Creates a factory for layer constraints whose memento is registered on the graph under
   * {@link LayerConstraintFactory#LAYER_CONSTRAINTS_MEMENTO_DPKEY}.
   */
  public static LayerConstraintFactory createLayerConstraintFactory(y.base.Graph graph) {
    return new MementoLayerConstraintFactory(graph);
  }

  /**
   * Creates a factory for sequence constraints whose memento is registered on the graph under
   * {@link SequenceConstraintFactory#SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY}.
   */
  public static SequenceConstraintFactory createSequenceConstraintFactory(y.base.Graph graph) {
    return new MementoSequenceConstraintFactory(graph);
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    this.graph = graph;
    EdgeMap sources = graph.createEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      sources.set(ec.edge(), ec.edge().source());
    }
    GraphHider selfLoops = new GraphHider(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        selfLoops.hide(ec.edge());
      }
    }
    nodeData = graph.createNodeMap();
    edgeData = graph.createEdgeMap();
    ldp = new LayoutDataProvider() {
      public NodeData getNodeData(Node node) {
        return (NodeData) nodeData.get(node);
      }

      public EdgeData getEdgeData(Edge edge) {
        return (EdgeData) edgeData.get(edge);
      }
    };
    layers = new LayersImpl(ldp);
    factory = new Factory();
    chains = new ArrayList();
    sameLayerEdges = new EdgeList();
    borderNodes = new NodeList();
    rows = graph.createNodeMap();
    createData();
    GroupingSupport gs = new GroupingSupport(graph, ldp);
    graph.addDataProvider(GROUPING_SUPPORT_KEY, DataProviders.createConstantDataProvider(gs));
    graph.addDataProvider(vy, DataProviders.createConstantDataProvider(null));
    EdgeList standIns = standInGroupEdges(gs);
    gs.hideGroupNodes();
    try {
      NodeList newNodes = incremental ? marked(graph.getDataProvider(INCREMENTAL_NODES_DPKEY)) : new NodeList();
      assignLayers(newNodes);
      for (EdgeCursor ec = standIns.edges(); ec.ok(); ec.next()) {
        graph.removeEdge(ec.edge());
      }

      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (e.source() != sources.get(e)) {
          // turned by the layerer
          LayoutTool.reverseEdgeLayout(graph.getEdgeLayout(e));
          ((EdgeDataImpl) ldp.getEdgeData(e)).reverse();
        }
      }
      // new nodes are put in by the inserter
      NodeMap newEdges = graph.createNodeMap();
      for (NodeCursor nc = newNodes.nodes(); nc.ok(); nc.next()) {
        NodeDataImpl data = (NodeDataImpl) ldp.getNodeData(nc.node());
        data.layer.remove(nc.node());
        data.layer = null;
        newEdges.set(nc.node(), new EdgeList(nc.node().edges()));
      }
      new GraphHider(graph).hide(newNodes);
      Edge[] edges = graph.getEdgeArray();
      for (int i = 0; i < edges.length; i++) {
        if (layer(edges[i].source()) == layer(edges[i].target())) {
          factory.insertEdge(edges[i]);
        } else {
          factory.orient(edges[i]);
        }
      }

      EdgeGroupRouter edgeGroupRouter = null;
      for (EdgeCursor ec = graph.edges(); ec.ok() && edgeGroupRouter == null; ec.next()) {
        EdgeData data = ldp.getEdgeData(ec.edge());
        if (data.getSourceGroup() != null || data.getTargetGroup() != null) {
          edgeGroupRouter = new EdgeGroupRouter();
          if (lanes != null) {
            edgeGroupRouter.setSwimLanes(new PositionComparator(lanes));
          }
          edgeGroupRouter.buildEdgeGroups(graph, layers, ldp, factory);
        }
      }
      insertLabelLayers();
      if (gs.isActive()) {
        gs.hierarchy.updateItemLayers(layers, null);
        gs.hierarchy.assignLayers(layers, factory);
      }
      edges = graph.getEdgeArray();
      for (int i = 0; i < edges.length; i++) {
        factory.insertEdge(edges[i]);
      }
      if (gs.isActive()) {
        gs.hierarchy.computeLanes(ldp);
      }

      (incremental ? fixedElementsSequencer : sequencer).sequenceNodeLayers(graph, layers, ldp, factory);
      insertNodes(newNodes, newEdges);
      graph.disposeNodeMap(newEdges);
      completeSequence(gs);

      assignPorts();
      nodePlacer.assignLayerCoordinates(graph, ldp, layers);
      nodePlacer.assignSequenceCoordinates(graph, ldp, layers, new DrawingDistanceCalculator() {
        // room for the ends that turn in the gap between the nodes
        public double getMinDistance(LayoutGraph g, Layer layer, LayoutDataProvider dp, Node from, Node to) {
          double d = drawingDistanceCalculator.getMinDistance(g, layer, dp, from, to);
          return d < 0 ? d : d + (gapEnds(from, PortConstraint.EAST) + gapEnds(to, PortConstraint.WEST)) * edgeToEdgeDistance;
        }
      });
      assignColumns();
      route(spaceLayers(gs));

      for (int i = 0; i < chains.size(); i++) {
        restoreChain((EdgeList) chains.get(i));
      }
      for (NodeCursor nc = borderNodes.nodes(); nc.ok(); nc.next()) {
        graph.removeNode(nc.node());
      }
      if (edgeGroupRouter != null) {
        edgeGroupRouter.restoreEdgeRoutes(graph, layers, ldp);
        edgeGroupRouter.dispose(graph);
      }
      for (EdgeCursor ec = sameLayerEdges.edges(); ec.ok(); ec.next()) {
        graph.unhide(ec.edge());
      }
    } finally {
      gs.unhideGroupNodes();
      graph.removeDataProvider(GROUPING_SUPPORT_KEY);
      graph.removeDataProvider(vy);
    }
    placeGroupNodes(gs);
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      LayoutTool.removeDuplicateBends(graph, edges[i]);
      if (edges[i].source() != sources.get(edges[i])) {
        graph.reverseEdge(edges[i]);
        LayoutTool.reverseEdgeLayout(graph.getEdgeLayout(edges[i]));
      }
    }
    selfLoops.unhideAll();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        LayoutTool.resetPath(graph, ec.edge());
      }
    }
    graph.disposeEdgeMap(sources);
    graph.disposeNodeMap(rows);
    graph.disposeEdgeMap(edgeData);
    graph.disposeNodeMap(nodeData);
    this.graph = null;
    nodeData = null;
    edgeData = null;
    ldp = null;
    layers = null;
    factory = null;
    chains = null;
    sameLayerEdges = null;
    borderNodes = null;
    lanes = null;
    rows = null;
  }

  /**
   * Stands in for the edges at group nodes, which are hidden while the graph is layered: each
   * such edge gets edges between the nodes inside its ends (an end that is no group stands for
   * itself), so that its other end is layered below or above the whole group. An edge between a
   * group and a node inside it gets none.
   */
  private EdgeList standInGroupEdges(GroupingSupport gs) {
    EdgeList standIns = new EdgeList();
    Map inside = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      for (Node g = gs.isGroupNode(v) ? null : ldp.getNodeData(v).getGroupNode(); g != null; g = ldp.getNodeData(g).getGroupNode()) {
        if (!inside.containsKey(g)) {
          inside.put(g, new NodeList());
        }
        ((NodeList) inside.get(g)).add(v);
      }
    }
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      Node source = edges[i].source();
      Node target = edges[i].target();
      if ((inside.containsKey(source) || inside.containsKey(target))
          && !gs.isDescendant(source, target) && !gs.isDescendant(target, source)) {
        NodeList from = inside.containsKey(source) ? (NodeList) inside.get(source) : new NodeList(source);
        NodeList to = inside.containsKey(target) ? (NodeList) inside.get(target) : new NodeList(target);
        for (NodeCursor s = from.nodes(); s.ok(); s.next()) {
          for (NodeCursor t = to.nodes(); t.ok(); t.next()) {
            standIns.add(graph.createEdge(s.node(), t.node()));
          }
        }
      }
    }
    return standIns;
  }

  private NodeList marked(DataProvider dp) {
    NodeList list = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (dp != null && dp.getBool(nc.node())) {
        list.add(nc.node());
      }
    }
    return list;
  }

  private int layer(Node node) {
    return ldp.getNodeData(node).getLayer();
  }

  /** Creates the node and edge data: port constraints, edge groups, lanes and layout descriptors. */
  private void createData() {
    DataProvider spc = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    DataProvider tpc = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    DataProvider sgid = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider tgid = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeDataImpl data = new EdgeDataImpl((byte) 0, null);
      data.spc = spc != null ? (PortConstraint) spc.get(e) : null;
      data.tpc = tpc != null ? (PortConstraint) tpc.get(e) : null;
      data.sourceGroup = sgid != null ? sgid.get(e) : null;
      data.targetGroup = tgid != null ? tgid.get(e) : null;
      edgeData.set(e, data);
    }
    DataProvider laneDp = graph.getDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY);
    DataProvider descriptorDp = graph.getDataProvider(IncrementalHierarchicLayouter.NODE_LAYOUT_DESCRIPTOR_DPKEY);
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    DataProvider cells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    SwimLaneDescriptor[] columnLanes = null;
    if (grid != null) {
      columnLanes = new SwimLaneDescriptor[grid.getColumns().size()];
      for (int i = 0; i < columnLanes.length; i++) {
        ColumnDescriptor column = grid.getColumn(i);
        columnLanes[i] = new SwimLaneDescriptor(new Integer(i));
        columnLanes[i].setLeftLaneInset(column.getLeftInset());
        columnLanes[i].setRightLaneInset(column.getRightInset());
        columnLanes[i].setMinimumLaneWidth(column.getMinimumWidth());
      }
    }
    List used = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      NodeDataImpl data = new NodeDataImpl((byte) 0);
      PartitionCellId cell = grid != null && cells != null ? (PartitionCellId) cells.get(v) : null;
      if (cell != null) {
        // a (group) node that spans cells lies in no single lane
        if (!cell.isSpanning()) {
          data.lane = columnLanes[grid.getColumns().indexOf(cell.column)];
        }
        rows.set(v, cell.row);
      } else if (laneDp != null) {
        data.lane = (SwimLaneDescriptor) laneDp.get(v);
      }
      if (data.lane != null && !used.contains(data.lane)) {
        used.add(data.lane);
      }
      data.descriptor = descriptorDp != null ? (NodeLayoutDescriptor) descriptorDp.get(v) : null;
      nodeData.set(v, data);
    }
    if (!used.isEmpty()) {
      SwimLaneDescriptor[] sorted = (SwimLaneDescriptor[]) used.toArray(new SwimLaneDescriptor[used.size()]);
      Arrays.sort(sorted, new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((SwimLaneDescriptor) o1).compareLane((SwimLaneDescriptor) o2);
        }
      });
      List distinct = new ArrayList();
      for (int i = 0; i < sorted.length; i++) {
        if (i > 0 && sorted[i].compareLane(sorted[i - 1]) == 0) {
          sorted[i].setComputedLaneIndex(distinct.size() - 1);
        } else {
          sorted[i].setComputedLaneIndex(distinct.size());
          distinct.add(sorted[i]);
        }
      }
      lanes = (SwimLaneDescriptor[]) distinct.toArray(new SwimLaneDescriptor[distinct.size()]);
    }
  }

  /** Layers the graph; in incremental mode the old nodes from the sketch, then the new ones. */
  private void assignLayers(NodeList newNodes) {
    if (incremental) {
      GraphHider hider = new GraphHider(graph);
      hider.hide(newNodes);
      fixedElementsLayerer.assignLayers(graph, layers, ldp);
      hider.unhideAll();
      new ConstraintIncrementalLayerer(layerer).assignLayers(graph, layers, ldp);
    } else if (graph.getDataProvider(LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY) != null) {
      new ConstraintIncrementalLayerer(layerer).assignLayers(graph, layers, ldp);
    } else {
      layerer.assignLayers(graph, layers, ldp);
    }
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    if (grid != null) {
      // the rows one below the other, each with the relative layers of its nodes
      int[] layerOf = new int[graph.N()];
      for (int i = 0; i < layers.size(); i++) {
        for (NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
          layerOf[nc.node().index()] = i;
        }
      }
      int offset = 0;
      int[] newLayer = new int[graph.N()];
      RowDescriptor[] rowOfLayer = new RowDescriptor[grid.getRows().size() * layers.size()];
      for (int r = 0; r < grid.getRows().size(); r++) {
        RowDescriptor row = grid.getRow(r);
        int min = Integer.MAX_VALUE;
        int max = -1;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          if (rowOf(nc.node(), grid) == row) {
            min = Math.min(min, layerOf[nc.node().index()]);
            max = Math.max(max, layerOf[nc.node().index()]);
          }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          if (rowOf(nc.node(), grid) == row) {
            newLayer[nc.node().index()] = offset + layerOf[nc.node().index()] - min;
            rowOfLayer[newLayer[nc.node().index()]] = row;
          }
        }
        offset += max >= 0 ? max - min + 1 : 0;
      }
      while (layers.size() > 0) {
        layers.remove(0);
      }
      for (int i = 0; i < offset; i++) {
        layers.insert((byte) 0, i).setRow(rowOfLayer[i]);
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        layers.getLayer(newLayer[nc.node().index()]).add(nc.node());
      }
    }
    removeEmptyLayers();
  }

  /** The row of a node; nodes outside the grid belong to the first row. */
  private RowDescriptor rowOf(Node node, PartitionGrid grid) {
    RowDescriptor row = (RowDescriptor) rows.get(node);
    return row != null ? row : grid.getRow(0);
  }

  private void removeEmptyLayers() {
    for (int i = layers.size() - 1; i >= 0; i--) {
      if (layers.getLayer(i).getList().isEmpty()) {
        layers.remove(i);
      }
    }
  }

  /**
   * Inserts a label layer (type 1) below each layer that edges with labels
   * ({@link LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY}) leave: the chain of such an edge gets a node
   * of the size of its labels there, and the labels are put on that node.
   */
  private void insertLabelLayers() {
    DataProvider labels = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    for (int i = layers.size() - 2; i >= 0 && labels != null; i--) {
      boolean labeled = false;
      for (NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
        for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
          LabelLayoutData[] data = (LabelLayoutData[]) labels.get(ec.edge());
          labeled |= data != null && data.length > 0;
        }
      }
      if (labeled) {
        layers.insert((byte) 1, i + 1);
      }
    }
  }

  /**
   * Inserts the new nodes one by one, each with its edges to the nodes already placed,
   * starting next to the old nodes.
   */
  private void insertNodes(NodeList newNodes, NodeMap newEdges) {
    if (newNodes.isEmpty()) {
      return;
    }
    IncrementalInserter inserter = new IncrementalInserter();
    DataProvider edgeInfo = DataProviders.createConstantDataProvider(null);
    NodeList queue = new NodeList();
    while (!newNodes.isEmpty()) {
      for (NodeCursor nc = newNodes.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        for (EdgeCursor ec = ((EdgeList) newEdges.get(v)).edges(); ec.ok(); ec.next()) {
          if (ec.edge().opposite(v).getGraph() == graph) {
            queue.add(v);
          }
        }
      }
      if (queue.isEmpty()) {
        queue.add(newNodes.firstNode());
      }
      while (!queue.isEmpty()) {
        Node v = queue.popNode();
        if (!newNodes.remove(v)) {
          continue;
        }
        List items = new ArrayList();
        items.add(v);
        for (EdgeCursor ec = ((EdgeList) newEdges.get(v)).edges(); ec.ok(); ec.next()) {
          Node w = ec.edge().opposite(v);
          if (w.getGraph() == graph) {
            items.add(ec.edge());
          } else {
            // inserted with w
            queue.add(w);
          }
        }
        inserter.insertItems(graph, layers, ldp, factory, items, edgeInfo);
      }
    }
    removeEmptyLayers();
  }

  /**
   * Reorders the layers by the constraints of a {@link SequenceConstraintFactory} memento,
   * then keeps the nodes of each lane and each group together.
   */
  private void completeSequence(GroupingSupport gs) {
    DataProvider mementoDp = graph.getDataProvider(SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY);
    DataMap memento = mementoDp != null ? (DataMap) mementoDp.get(graph) : null;
    DataProvider ids = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      NodeList order = new NodeList(layer.getList().nodes());
      for (NodeCursor nc = layer.getList().nodes(); nc.ok() && memento != null; nc.next()) {
        Node v = nc.node();
        YList constraints = (YList) memento.get(ids != null ? ids.get(v) : v);
        for (ListCell cell = constraints != null ? constraints.firstCell() : null; cell != null; cell = cell.succ()) {
          MementoSequenceConstraintFactory.Constraint c = (MementoSequenceConstraintFactory.Constraint) cell.getInfo();
          order.remove(v);
          if (c.type == MementoSequenceConstraintFactory.HEAD) {
            order.addFirst(v);
          } else if (c.type == MementoSequenceConstraintFactory.TAIL) {
            order.addLast(v);
          } else {
            ListCell refCell = null;
            for (ListCell lc = order.firstCell(); lc != null; lc = lc.succ()) {
              if (c.reference.equals(ids != null ? ids.get(lc.getInfo()) : lc.getInfo())) {
                refCell = lc;
              }
            }
            if (refCell == null) {
              order.add(v);
            } else if (c.type == MementoSequenceConstraintFactory.BEFORE) {
              order.insertBefore(v, refCell);
            } else {
              order.insertAfter(v, refCell);
            }
          }
        }
      }
      if (lanes != null) {
        // nodes without a lane keep their place among the others
        final NodeMap lane = Maps.createHashedNodeMap();
        int current = 0;
        for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
          SwimLaneDescriptor descriptor = ldp.getNodeData(nc.node()).getSwimLaneDescriptor();
          current = descriptor != null ? descriptor.getComputedLaneIndex() : current;
          lane.setInt(nc.node(), current);
        }
        order.sort(new Comparator() {
          public int compare(Object o1, Object o2) {
            return lane.getInt(o1) - lane.getInt(o2);
          }
        });
      }
      layer.setNodeOrder(order);
    }
    gs.e(layers);
  }

  /**
   * Spreads the ports of the edges over the sides of each node: the side of the port
   * constraint, else the lower side for out-edges and same-layer edges and the upper side for
   * in-edges. Ports of strong constraints stay where they are.
   */
  private void assignPorts() {
    final Comparator byTarget = new Comparator() {
      public int compare(Object o1, Object o2) {
        return ldp.getNodeData(((Edge) o1).target()).getPosition() - ldp.getNodeData(((Edge) o2).target()).getPosition();
      }
    };
    final Comparator bySource = new Comparator() {
      public int compare(Object o1, Object o2) {
        return ldp.getNodeData(((Edge) o1).source()).getPosition() - ldp.getNodeData(((Edge) o2).source()).getPosition();
      }
    };
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double w = graph.getWidth(v);
      double h = graph.getHeight(v);
      v.sortOutEdges(byTarget);
      v.sortInEdges(bySource);
      for (int side = PortConstraint.NORTH; side <= PortConstraint.WEST; side *= 2) {
        // in-edges first, so that they lie above the out-edges on the east and west sides
        EdgeList onSide = new EdgeList();
        for (EdgeCursor ec = edgesAt(v).edges(); ec.ok(); ec.next()) {
          if (side(ec.edge(), v) == side && !strong(ec.edge(), v)) {
            onSide.add(ec.edge());
          }
        }
        int k = 0;
        for (EdgeCursor ec = onSide.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          double t = (double) ++k / (onSide.size() + 1);
          YPoint p = side == PortConstraint.NORTH || side == PortConstraint.SOUTH
              ? new YPoint(w * t - w / 2, side == PortConstraint.NORTH ? -h / 2 : h / 2)
              : new YPoint(side == PortConstraint.EAST ? w / 2 : -w / 2, h * t - h / 2);
          if (e.source() == v) {
            graph.setSourcePointRel(e, p);
          } else {
            graph.setTargetPointRel(e, p);
          }
        }
      }
    }
  }

  /** The edges at the node, in-edges, out-edges and same-layer edges. */
  private EdgeList edgesAt(Node v) {
    EdgeList edges = new EdgeList(v.inEdges());
    edges.addAll(v.outEdges());
    for (ListCell cell = ldp.getNodeData(v).getFirstSameLayerEdgeCell(); cell != null; cell = cell.succ()) {
      edges.add(cell.getInfo());
    }
    return edges;
  }

  /** The port constraint of the edge at the node. */
  private PortConstraint constraint(Edge e, Node v) {
    return e.source() == v ? ldp.getEdgeData(e).getSPC() : ldp.getEdgeData(e).getTPC();
  }

  /** Whether the port of the edge at the node keeps its place. */
  private boolean strong(Edge e, Node v) {
    return constraint(e, v) != null && constraint(e, v).isStrong();
  }

  /** Whether the route of the edge leaves the node v into the room below its layer, not above. */
  private boolean down(Edge e, Node v) {
    return e.source() == v || layer(e.source()) == layer(e.target());
  }

  /** The side of the port of the edge at v: that of its constraint, else the side toward its room. */
  private byte side(Edge e, Node v) {
    PortConstraint pc = constraint(e, v);
    return pc != null && !pc.isAtAnySide() ? pc.getSide()
        : down(e, v) ? PortConstraint.SOUTH : PortConstraint.NORTH;
  }

  /**
   * The gap beside the node in which the route of the edge turns at v: the east or west side
   * of its port, east for a loop from the upper side and west for one from the lower side, 0
   * if the port faces the room of the edge.
   */
  private byte gap(Edge e, Node v) {
    byte side = side(e, v);
    if (side == PortConstraint.EAST || side == PortConstraint.WEST) {
      return side;
    }
    return loops(e, v) ? down(e, v) ? PortConstraint.EAST : PortConstraint.WEST : 0;
  }

  /** Whether the port of the edge at v lies on the side of the node away from the room of the edge. */
  private boolean loops(Edge e, Node v) {
    return side(e, v) == (down(e, v) ? PortConstraint.NORTH : PortConstraint.SOUTH);
  }

  /** The number of ends that turn in the given gap of the node. */
  private int gapEnds(Node v, byte gap) {
    if (v == null) {
      return 0;
    }
    int count = 0;
    for (EdgeCursor ec = edgesAt(v).edges(); ec.ok(); ec.next()) {
      count += gap(ec.edge(), v) == gap ? 1 : 0;
    }
    return count;
  }

  /** Copies the lanes of a partition grid to its columns. */
  private void assignColumns() {
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    if (grid == null) {
      return;
    }
    SwimLaneDescriptor[] laneOfColumn = new SwimLaneDescriptor[grid.getColumns().size()];
    for (int k = 0; lanes != null && k < lanes.length; k++) {
      laneOfColumn[((Integer) lanes[k].getClientObject()).intValue()] = lanes[k];
    }
    double x = lanes != null ? lanes[0].getComputedLanePosition() : 0;
    // the columns without nodes before the first lane end where it starts
    for (int i = 0; lanes != null && laneOfColumn[i] == null; i++) {
      x -= grid.getColumn(i).getMinimumWidth();
    }
    for (int i = 0; i < grid.getColumns().size(); i++) {
      ColumnDescriptor column = grid.getColumn(i);
      SwimLaneDescriptor lane = laneOfColumn[i];
      column.setComputedPosition(lane != null ? lane.getComputedLanePosition() : x);
      column.setComputedWidth(lane != null ? lane.getComputedLaneWidth() : column.getMinimumWidth());
      x = column.getComputedPosition() + column.getComputedWidth();
    }
  }

  /**
   * Moves the layers apart so that the edges between them get room for their horizontal
   * segments, the groups for their insets and the rows of a partition grid for theirs.
   * Returns the top and bottom of the room for the horizontal segments below each layer.
   */
  private double[][] spaceLayers(GroupingSupport gs) {
    int count = layers.size();
    double[] top = new double[count];
    double[] bottom = new double[count];
    double[] extraTop = new double[count];
    double[] extraBottom = new double[count];
    int[] tracks = new int[count];
    for (int i = 0; i < count; i++) {
      top[i] = Double.MAX_VALUE;
      bottom[i] = -Double.MAX_VALUE;
      for (NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        top[i] = Math.min(top[i], graph.getY(v));
        bottom[i] = Math.max(bottom[i], graph.getY(v) + graph.getHeight(v));
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          if (Math.abs(graph.getSourcePointAbs(e).x - graph.getTargetPointAbs(e).x) > 1e-6) {
            tracks[i]++;
          }
        }
        for (EdgeCursor ec = edgesAt(v).edges(); ec.ok(); ec.next()) {
          // a loop runs through the room on the other side of the node
          if (loops(ec.edge(), v) && (i > 0 || !down(ec.edge(), v))) {
            tracks[down(ec.edge(), v) ? i - 1 : i]++;
          }
        }
        double depthTop = 0;
        double depthBottom = 0;
        for (Node g = ldp.getNodeData(v).getGroupNode(); gs.isActive() && g != null; g = ldp.getNodeData(g).getGroupNode()) {
          YInsets insets = DefaultDrawingDistanceCalculator.getGroupInsets(graph, g);
          s item = gs.g(g);
          depthTop += item.db != null && item.db.getIndex() == i ? insets.top : 0;
          depthBottom += item.d != null && item.d.getIndex() == i ? insets.bottom : 0;
        }
        extraTop[i] = Math.max(extraTop[i], depthTop);
        extraBottom[i] = Math.max(extraBottom[i], depthBottom);
      }
    }
    for (EdgeCursor ec = sameLayerEdges.edges(); ec.ok(); ec.next()) {
      tracks[layer(ec.edge().source())]++;
    }
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    double shift = 0;
    double rowTop = 0;
    RowDescriptor row = null;
    double[][] rooms = new double[count][];
    for (int i = 0; i < count; i++) {
      double newTop = i == 0 ? top[0] : rooms[i - 1][1] + extraTop[i];
      // edge group layers belong to the row above them
      RowDescriptor layerRow = layers.getLayer(i).getRow() != null ? layers.getLayer(i).getRow() : row;
      if (grid != null && layerRow != row) {
        if (row != null) {
          double rowBottom = Math.max(bottom[i - 1] + shift + extraBottom[i - 1] + row.getBottomInset(),
              Math.max(rowTop + row.getMinimumHeight(), newTop - extraTop[i] - layerRow.getTopInset()));
          closeRows(grid, row, layerRow, rowTop, rowBottom);
          rowTop = rowBottom;
          newTop = rowTop + layerRow.getTopInset() + extraTop[i];
        } else {
          rowTop = newTop - extraTop[i] - layerRow.getTopInset();
          closeRows(grid, null, layerRow, rowTop, rowTop);
        }
        row = layerRow;
      }
      shift = newTop - top[i];
      for (NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
        graph.setLocation(nc.node(), graph.getX(nc.node()), graph.getY(nc.node()) + shift);
      }
      double roomTop = bottom[i] + shift + extraBottom[i];
      rooms[i] = new double[]{roomTop, roomTop + Math.max(minimumLayerDistance, (tracks[i] + 1) * edgeToEdgeDistance)};
    }
    if (row != null) {
      closeRows(grid, row, null, rowTop, Math.max(bottom[count - 1] + shift + extraBottom[count - 1] + row.getBottomInset(),
          rowTop + row.getMinimumHeight()));
    }
    return rooms;
  }

  /**
   * Sets the bounds of the row that ends at rowBottom and of the empty rows between it and
   * the next row.
   */
  private static void closeRows(PartitionGrid grid, RowDescriptor row, RowDescriptor next, double rowTop, double rowBottom) {
    int from = row != null ? grid.getRows().indexOf(row) : -1;
    int to = next != null ? grid.getRows().indexOf(next) : grid.getRows().size();
    if (row != null) {
      row.setComputedPosition(rowTop);
      row.setComputedHeight(rowBottom - rowTop);
    }
    double y = rowBottom;
    if (row == null) {
      // the empty rows above the first one end at its top
      for (int r = to - 1; r > from; r--) {
        RowDescriptor empty = grid.getRow(r);
        y -= Math.max(empty.getMinimumHeight(), empty.getTopInset() + empty.getBottomInset());
        empty.setComputedPosition(y);
        empty.setComputedHeight(Math.max(empty.getMinimumHeight(), empty.getTopInset() + empty.getBottomInset()));
      }
      return;
    }
    for (int r = from + 1; r < to; r++) {
      RowDescriptor empty = grid.getRow(r);
      empty.setComputedPosition(y);
      empty.setComputedHeight(Math.max(empty.getMinimumHeight(), empty.getTopInset() + empty.getBottomInset()));
      y += empty.getComputedHeight();
    }
  }

  /**
   * Routes the edges between neighbouring layers and the same-layer edges orthogonally. An end
   * whose port faces the room of the edge (below the upper layer) runs straight into it; an end
   * on the east or west side turns in the gap beside its node; an end on the far side loops
   * through the room on that side into the east (upper side) or west (lower side) gap. Each
   * horizontal part gets its own track in its room.
   */
  private void route(double[][] rooms) {
    int count = layers.size();
    // the tracks in the room below each layer, at count those above the first layer
    List[] tracks = new List[count + 1];
    // the x of the edges that run straight through each room
    List[] straight = new List[count + 1];
    for (int i = 0; i <= count; i++) {
      tracks[i] = new ArrayList();
      straight[i] = new ArrayList();
    }
    Map ends = new LinkedHashMap();
    double top = Double.MAX_VALUE;
    for (int i = 0; i < count; i++) {
      for (NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        top = i == 0 ? Math.min(top, graph.getY(v)) : top;
        List gapEnds = new ArrayList();
        for (EdgeCursor ec = edgesAt(v).edges(); ec.ok(); ec.next()) {
          End end = new End(ec.edge(), v);
          End[] pair = (End[]) ends.get(ec.edge());
          if (pair == null) {
            ends.put(ec.edge(), pair = new End[2]);
          }
          pair[ec.edge().source() == v ? 0 : 1] = end;
          if (end.loop != null) {
            tracks[end.down ? (i > 0 ? i - 1 : count) : i].add(end.loop);
          }
          if (end.gap != 0) {
            gapEnds.add(end);
          }
        }
        // nearest to the node the ends whose ports lie nearest to their rooms, loops outermost,
        // those whose ports lie nearest to the gap innermost: so the ends of a node do not cross
        Collections.sort(gapEnds, new Comparator() {
          public int compare(Object o1, Object o2) {
            End e1 = (End) o1;
            End e2 = (End) o2;
            return (e1.loop != null) != (e2.loop != null) ? e1.loop != null ? 1 : -1
                : Double.compare(e1.key(), e2.key());
          }
        });
        int[] slots = new int[PortConstraint.WEST + 1];
        for (int k = 0; k < gapEnds.size(); k++) {
          End end = (End) gapEnds.get(k);
          int slot = ++slots[end.gap];
          end.x = end.gap == PortConstraint.EAST ? graph.getX(v) + graph.getWidth(v) + slot * edgeToEdgeDistance
              : graph.getX(v) - slot * edgeToEdgeDistance;
          if (end.loop != null) {
            end.loop.x2 = end.x;
          }
        }
      }
    }
    for (Iterator it = ends.keySet().iterator(); it.hasNext();) {
      Edge e = (Edge) it.next();
      End[] pair = (End[]) ends.get(e);
      if (layer(e.source()) == layer(e.target()) || Math.abs(pair[0].x - pair[1].x) > 1e-6) {
        pair[0].main = new Track(pair[0].x, pair[1].x, layer(e.source()) == layer(e.target()) ? -1 : 0);
        tracks[layer(e.source())].add(pair[0].main);
      } else {
        straight[layer(e.source())].add(new Double(pair[0].x));
      }
    }
    for (int i = 0; i <= count; i++) {
      // tracks of edges to the right from right to left, then those to the left from left to
      // right, so that the tracks of edges in the same direction do not cross; tracks that
      // hug the layer above (rank -1) or below (rank 1) nested
      Collections.sort(tracks[i], new Comparator() {
        public int compare(Object o1, Object o2) {
          Track t1 = (Track) o1;
          Track t2 = (Track) o2;
          boolean right1 = t1.x2 > t1.x1;
          boolean right2 = t2.x2 > t2.x1;
          if (t1.rank != t2.rank || t1.rank != 0) {
            return t1.rank != t2.rank ? t1.rank - t2.rank
                : t1.rank * Double.compare(Math.abs(t2.x2 - t2.x1), Math.abs(t1.x2 - t1.x1));
          }
          if (right1 != right2) {
            return right1 ? -1 : 1;
          }
          return right1 ? Double.compare(t2.x1, t1.x1) : Double.compare(t1.x1, t2.x1);
        }
      });
      // in that order, but each track below those whose verticals downwards meet its verticals
      // from above, so that no two verticals overlap
      List xs = new ArrayList(straight[i]);
      for (int k = 0; k < tracks[i].size(); k++) {
        xs.add(new Double(((Track) tracks[i].get(k)).x1));
        xs.add(new Double(((Track) tracks[i].get(k)).x2));
      }
      List order = new ArrayList();
      while (!tracks[i].isEmpty()) {
        int first = -1;
        for (int a = tracks[i].size() - 1; a >= 0; a--) {
          boolean free = true;
          for (int b = 0; b < tracks[i].size() && free; b++) {
            free = !((Track) tracks[i].get(b)).above((Track) tracks[i].get(a));
          }
          first = free ? a : first;
        }
        for (int a = 0; first < 0; a++) {
          // the tracks block each other in a cycle: the first one from above steps down, where
          // no vertical runs, to a new track that blocks none
          Track t = (Track) tracks[i].get(a);
          if (t.rank == 0) {
            t.next = new Track(freeX(t.x1, t.x2, xs), t.x2, 0);
            t.x2 = t.next.x1;
            xs.add(new Double(t.x2));
            tracks[i].add(t.next);
            first = a;
          }
        }
        order.add(tracks[i].remove(first));
      }
      double from = i < count ? rooms[i][0] : top - (order.size() + 1) * edgeToEdgeDistance;
      double step = i < count ? (rooms[i][1] - from) / (order.size() + 1) : edgeToEdgeDistance;
      for (int k = 0; k < order.size(); k++) {
        ((Track) order.get(k)).y = from + (k + 1) * step;
      }
    }
    for (Iterator it = ends.keySet().iterator(); it.hasNext();) {
      Edge e = (Edge) it.next();
      End[] pair = (End[]) ends.get(e);
      YList points = new YList();
      pair[0].addPoints(points, false);
      for (Track t = pair[0].main; t != null; t = t.next) {
        points.add(new YPoint(t.x1, t.y));
        points.add(new YPoint(t.x2, t.y));
      }
      pair[1].addPoints(points, true);
      graph.setPoints(e, points);
    }
  }

  /** The middle of the widest stretch between x1 and x2 that none of the given x (Double) lies in. */
  private static double freeX(double x1, double x2, List xs) {
    List inside = new ArrayList();
    inside.add(new Double(Math.min(x1, x2)));
    inside.add(new Double(Math.max(x1, x2)));
    for (int k = 0; k < xs.size(); k++) {
      double x = ((Double) xs.get(k)).doubleValue();
      if (x > Math.min(x1, x2) && x < Math.max(x1, x2)) {
        inside.add(xs.get(k));
      }
    }
    Collections.sort(inside);
    double best = x1;
    double width = -1;
    for (int k = 1; k < inside.size(); k++) {
      double a = ((Double) inside.get(k - 1)).doubleValue();
      double b = ((Double) inside.get(k)).doubleValue();
      if (b - a > width) {
        width = b - a;
        best = (a + b) / 2;
      }
    }
    return best;
  }

  /**
   * A horizontal part of a route in a room, between x1 and x2; route sets its y. At rank 0 the
   * route comes from above at x1 and goes on downwards at x2, at rank -1 it goes up at both,
   * at rank 1 down at both.
   */
  private static final class Track {
    final double x1;
    double x2;
    final int rank;
    double y;
    /** The track that the route steps down to at x2. */
    Track next;

    Track(double x1, double x2, int rank) {
      this.x1 = x1;
      this.x2 = x2;
      this.rank = rank;
    }

    /** Whether this track must lie above the other: one of its verticals upwards meets one of the other's downwards. */
    boolean above(Track other) {
      return rank <= 0 && other.down(x1) || rank < 0 && other.down(x2);
    }

    /** Whether a vertical leads downwards from this track at x. */
    boolean down(double x) {
      return rank >= 0 && Math.abs(x2 - x) < 1e-6 || rank > 0 && Math.abs(x1 - x) < 1e-6;
    }
  }

  /** The route of an edge at one of its nodes. */
  private final class End {
    final YPoint port;
    final boolean down;
    final byte gap;
    /** Where the route enters its room. */
    double x;
    /** The track of a loop and the main track of an edge (at the source end). */
    Track loop;
    Track main;

    End(Edge e, Node v) {
      YPoint p = e.source() == v ? graph.getSourcePointAbs(e) : graph.getTargetPointAbs(e);
      down = down(e, v);
      gap = gap(e, v);
      if (gap != 0 && !loops(e, v) && !strong(e, v)) {
        // on the side, wherever the node placer moved the port
        p = new YPoint(gap == PortConstraint.EAST ? graph.getX(v) + graph.getWidth(v) : graph.getX(v), p.y);
        if (e.source() == v) {
          graph.setSourcePointAbs(e, p);
        } else {
          graph.setTargetPointAbs(e, p);
        }
      }
      port = p;
      x = p.x;
      loop = loops(e, v) ? new Track(p.x, p.x, down ? 1 : -1) : null;
    }

    /** The order of the end among the ends of its node that turn in the same gap. */
    double key() {
      if (loop != null) {
        return gap == PortConstraint.EAST ? -port.x : port.x;
      }
      return down ? -port.y : port.y;
    }

    /** Adds the bends from the port to the room, or in reverse order from the room to the port. */
    void addPoints(YList points, boolean reverse) {
      YList bends = new YList();
      if (loop != null) {
        bends.add(new YPoint(port.x, loop.y));
        bends.add(new YPoint(x, loop.y));
      } else if (gap != 0) {
        bends.add(new YPoint(x, port.y));
      }
      if (reverse) {
        bends.reverse();
      }
      points.addAll(bends);
    }
  }

  /**
   * Gives the edge that a chain replaced the route along the chain, puts the labels of a dummy
   * node one below the other on it, centered on the edge, and removes the dummy nodes.
   */
  private void restoreChain(EdgeList chain) {
    Edge first = chain.firstEdge();
    Edge edge = ldp.getEdgeData(first).getAssociatedEdge();
    YList points = new YList();
    for (EdgeCursor ec = chain.edges(); ec.ok(); ec.next()) {
      // the dummy nodes lie on vertical segments of the route
      for (int i = 0; i < graph.getEdgeLayout(ec.edge()).pointCount(); i++) {
        points.add(graph.getEdgeLayout(ec.edge()).getPoint(i));
      }
    }
    YPoint source = graph.getSourcePointRel(first);
    YPoint target = graph.getTargetPointRel(chain.lastEdge());
    for (EdgeCursor ec = chain.edges(); ec.ok(); ec.next()) {
      if (ec.edge() != first) {
        Node dummy = ec.edge().source();
        LabelLayoutData[] labels = ((NodeDataImpl) ldp.getNodeData(dummy)).labels;
        double y = graph.getY(dummy);
        for (int i = 0; labels != null && i < labels.length; i++) {
          labels[i].setLocation(graph.getCenterX(dummy) - labels[i].getWidth() / 2, y);
          y += labels[i].getHeight();
        }
        graph.removeNode(dummy);
      }
    }
    graph.unhide(edge);
    graph.setPoints(edge, points);
    graph.setSourcePointRel(edge, source);
    graph.setTargetPointRel(edge, target);
  }

  /**
   * Gives the group nodes the bounds of their members, or of the cells of the partition grid
   * that they span, and their edges orthogonal routes between the borders of their ends.
   */
  private void placeGroupNodes(GroupingSupport gs) {
    if (!gs.isActive()) {
      return;
    }
    DataProvider cells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    Grouping grouping = new Grouping(graph);
    NodeList groups = grouping.getDescendants(grouping.getRoot());
    groups.reverse();
    for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
      Node group = nc.node();
      NodeList children = grouping.getChildren(group);
      if (grouping.isGroupNode(group) && !children.isEmpty()) {
        PartitionCellId cell = cells != null ? (PartitionCellId) cells.get(group) : null;
        if (cell != null && cell.isSpanning() && PartitionGrid.getPartitionGrid(graph) != null) {
          double x = cell.column.getComputedPosition();
          double y = cell.row.getComputedPosition();
          graph.setLocation(group, x, y);
          graph.setSize(group, cell.lastColumn.getComputedPosition() + cell.lastColumn.getComputedWidth() - x,
              cell.lastRow.getComputedPosition() + cell.lastRow.getComputedHeight() - y);
        } else {
          java.awt.geom.Rectangle2D box = LayoutTool.getBoundingBox(graph, children.nodes());
          YInsets insets = DefaultDrawingDistanceCalculator.getGroupInsets(graph, group);
          graph.setLocation(group, box.getX() - insets.left, box.getY() - insets.top);
          graph.setSize(group, box.getWidth() + insets.left + insets.right, box.getHeight() + insets.top + insets.bottom);
        }
      }
    }
    grouping.dispose();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (gs.isGroupNode(ec.edge().source()) || gs.isGroupNode(ec.edge().target())) {
        routeBetweenBorders(ec.edge());
      }
    }
  }

  /**
   * Routes an edge orthogonally between the borders of its ends: from the bottom of the upper
   * end to the top of the lower one, from side to side where the ends lie beside each other,
   * and vertically from top to top where one end holds the other.
   */
  private void routeBetweenBorders(Edge e) {
    YRectangle s = graph.getRectangle(e.source());
    YRectangle t = graph.getRectangle(e.target());
    YList path = new YList();
    if (s.y + s.height <= t.y || t.y + t.height <= s.y) {
      double sy = s.y < t.y ? s.y + s.height : s.y;
      double ty = s.y < t.y ? t.y : t.y + t.height;
      path.add(new YPoint(s.x + s.width / 2, sy));
      path.add(new YPoint(s.x + s.width / 2, (sy + ty) / 2));
      path.add(new YPoint(t.x + t.width / 2, (sy + ty) / 2));
      path.add(new YPoint(t.x + t.width / 2, ty));
    } else if (s.x + s.width <= t.x || t.x + t.width <= s.x) {
      double y = (Math.max(s.y, t.y) + Math.min(s.y + s.height, t.y + t.height)) / 2;
      path.add(new YPoint(s.x < t.x ? s.x + s.width : s.x, y));
      path.add(new YPoint(s.x < t.x ? t.x : t.x + t.width, y));
    } else {
      double x = (Math.max(s.x, t.x) + Math.min(s.x + s.width, t.x + t.width)) / 2;
      path.add(new YPoint(x, s.y));
      path.add(new YPoint(x, t.y));
    }
    graph.setPath(e, path);
  }

  /** The layout data of a node. */
  static class NodeDataImpl implements NodeData {
    final byte type;
    Layer layer;
    int position;
    Node associatedNode;
    Edge associatedEdge;
    Node groupNode;
    Object groupId;
    YList sameLayerEdges;
    SwimLaneDescriptor lane;
    NodeLayoutDescriptor descriptor;
    /** The edge labels on a dummy node in a label layer. */
    LabelLayoutData[] labels;

    NodeDataImpl(byte type) {
      this.type = type;
    }

    public byte getType() {
      return type;
    }

    public int getLayer() {
      return layer != null ? layer.getIndex() : -1;
    }

    public int getPosition() {
      return position;
    }

    public Node getAssociatedNode() {
      return associatedNode;
    }

    public Edge getAssociatedEdge() {
      return associatedEdge;
    }

    public Node getGroupNode() {
      return groupNode;
    }

    void setGroupNode(Node groupNode) {
      this.groupNode = groupNode;
    }

    public Object getGroupId() {
      return groupId;
    }

    public ListCell getFirstSameLayerEdgeCell() {
      return sameLayerEdges != null ? sameLayerEdges.firstCell() : null;
    }

    public int sameLayerEdgeCount() {
      return sameLayerEdges != null ? sameLayerEdges.size() : 0;
    }

    public SwimLaneDescriptor getSwimLaneDescriptor() {
      return lane;
    }

    void setSwimLaneDescriptor(SwimLaneDescriptor lane) {
      this.lane = lane;
    }

    public NodeLayoutDescriptor getNodeLayoutDescriptor() {
      return descriptor;
    }

    public IncrementalHint getIncrementalHint() {
      return IncrementalHint.NONE;
    }
  }

  /** The layout data of an edge. */
  static class EdgeDataImpl implements EdgeData {
    final byte type;
    final Edge associatedEdge;
    PortConstraint spc;
    PortConstraint tpc;
    Object sourceGroup;
    Object targetGroup;

    EdgeDataImpl(byte type, Edge associatedEdge) {
      this.type = type;
      this.associatedEdge = associatedEdge;
    }

    public byte getType() {
      return type;
    }

    public Edge getAssociatedEdge() {
      return associatedEdge;
    }

    public PortConstraint getSPC() {
      return spc;
    }

    public PortConstraint getTPC() {
      return tpc;
    }

    public Object getSourceGroup() {
      return sourceGroup;
    }

    public Object getTargetGroup() {
      return targetGroup;
    }

    public boolean isUpperSameLayerEdge() {
      return false;
    }

    /** Swaps the data of the ends, for an edge that has been turned. */
    void reverse() {
      PortConstraint pc = spc;
      spc = tpc;
      tpc = pc;
      Object group = sourceGroup;
      sourceGroup = targetGroup;
      targetGroup = group;
    }
  }

  /**
   * How a node is treated in an incremental layout. A node with the type 4 keeps its
   * coordinates, 5 only its horizontal and 6 only its vertical one.
   */
  public static class IncrementalHint {
    /** The node has no special treatment. */
    public static final IncrementalHint NONE = new IncrementalHint((byte) 0);

    private final byte type;

    IncrementalHint(byte type) {
      this.type = type;
    }

    public byte getType() {
      return type;
    }
  }

  /** The layers of a run. */
  static class LayersImpl implements Layers {
    private final List list = new ArrayList();
    private final LayoutDataProvider ldp;

    LayersImpl(LayoutDataProvider ldp) {
      this.ldp = ldp;
    }

    public int size() {
      return list.size();
    }

    public Layer getLayer(int index) {
      return (Layer) list.get(index);
    }

    public Layer insert(byte type, int beforeIndex) {
      LayerImpl layer = new LayerImpl(type);
      list.add(beforeIndex, layer);
      renumber();
      return layer;
    }

    public void remove(int index) {
      ((LayerImpl) list.remove(index)).index = -1;
      renumber();
    }

    public Layers createInstance() {
      return new LayersImpl(ldp);
    }

    private void renumber() {
      for (int i = 0; i < list.size(); i++) {
        ((LayerImpl) list.get(i)).index = i;
      }
    }

    final class LayerImpl implements Layer {
      int index;
      final byte type;
      NodeList nodes = new NodeList();
      final YList sameLayerEdges = new YList();
      RowDescriptor row;

      LayerImpl(byte type) {
        this.type = type;
      }

      public void add(Node node) {
        NodeDataImpl data = (NodeDataImpl) ldp.getNodeData(node);
        data.layer = this;
        data.position = nodes.size();
        nodes.add(node);
      }

      public void remove(Node node) {
        nodes.remove(node);
        setNodeOrder(new YList(nodes));
      }

      public void remove() {
        LayersImpl.this.remove(index);
      }

      public int getIndex() {
        return index;
      }

      public byte getType() {
        return type;
      }

      public NodeList getList() {
        return nodes;
      }

      public void setNodeOrder(YList order) {
        nodes = new NodeList();
        for (ListCell cell = order.firstCell(); cell != null; cell = cell.succ()) {
          add((Node) cell.getInfo());
        }
      }

      public YList getSameLayerEdges() {
        return sameLayerEdges;
      }

      public void addSameLayerEdge(Edge edge) {
        sameLayerEdges.add(edge);
      }

      public RowDescriptor getRow() {
        return row;
      }

      public void setRow(RowDescriptor row) {
        this.row = row;
      }
    }
  }

  /** Creates the dummy items of a run. */
  private final class Factory implements ItemFactory {
    public Edge createDummyEdge(Node src, Node tgt, Edge orig, boolean atSource, boolean atTarget) {
      return createEdge(src, tgt, orig, atSource, atTarget, false);
    }

    public Edge createReverseDummyEdge(Node src, Node tgt, Edge orig, boolean atSource, boolean atTarget) {
      return createEdge(src, tgt, orig, atSource, atTarget, true);
    }

    private Edge createEdge(Node src, Node tgt, Edge orig, boolean atSource, boolean atTarget, boolean reverse) {
      Edge e = graph.createEdge(src, tgt);
      EdgeData origData = ldp.getEdgeData(orig);
      EdgeDataImpl data = new EdgeDataImpl((byte) 0, orig);
      if (atSource) {
        data.spc = reverse ? origData.getTPC() : origData.getSPC();
      }
      if (atTarget) {
        data.tpc = reverse ? origData.getSPC() : origData.getTPC();
      }
      edgeData.set(e, data);
      return e;
    }

    public Node createEdgeGroupNode(Layer layer, Object groupId) {
      NodeDataImpl data = createNode(layer, layer.getType() == 2 ? (byte) 6 : (byte) 7);
      data.groupId = groupId;
      return (Node) layer.getList().last();
    }

    public Edge createGroupNodeConnectorEdge(Node src, Node tgt, Edge orig) {
      Edge e = graph.createEdge(src, tgt);
      edgeData.set(e, new EdgeDataImpl((byte) 3, orig));
      return e;
    }

    /** The last left and right border nodes of each group. */
    private final Map borders = new HashMap();

    public Node createGroupBorderNode(Layer layer, Node group, byte type) {
      NodeDataImpl data = createNode(layer, type);
      data.associatedNode = group;
      data.groupNode = group;
      // the borders lie in the outermost lanes of the members, so that the lanes hold the group
      GroupingSupport gs = (GroupingSupport) graph.getDataProvider(GROUPING_SUPPORT_KEY).get(graph);
      data.lane = type == 12 ? gs.i(group) : gs.e(group);
      Node node = (Node) layer.getList().last();
      borderNodes.add(node);
      // the border nodes of a side of a group are chained from layer to layer
      Node[] last = (Node[]) borders.get(group);
      if (last == null) {
        borders.put(group, last = new Node[2]);
      }
      if (last[type - 12] != null && layer(last[type - 12]) == layer.getIndex() - 1) {
        edgeData.set(graph.createEdge(last[type - 12], node), new EdgeDataImpl((byte) 0, null));
      }
      last[type - 12] = node;
      return node;
    }

    /** Appends a node of size 0 and the given type to the layer. */
    private NodeDataImpl createNode(Layer layer, byte type) {
      Node node = graph.createNode();
      graph.setSize(node, 0, 0);
      NodeDataImpl data = new NodeDataImpl(type);
      nodeData.set(node, data);
      layer.add(node);
      return data;
    }

    /** Turns the edge downwards if it points upwards. */
    void orient(Edge edge) {
      if (layer(edge.source()) > layer(edge.target())) {
        graph.reverseEdge(edge);
        LayoutTool.reverseEdgeLayout(graph.getEdgeLayout(edge));
        ((EdgeDataImpl) ldp.getEdgeData(edge)).reverse();
      }
    }

    public EdgeList insertEdge(Edge edge) {
      if (edge.getGraph() == null) {
        graph.unhide(edge);
      }
      orient(edge);
      int from = layer(edge.source());
      int to = layer(edge.target());
      if (from == to) {
        graph.hide(edge);
        sameLayerEdges.add(edge);
        addSameLayerEdge((NodeDataImpl) ldp.getNodeData(edge.source()), edge);
        addSameLayerEdge((NodeDataImpl) ldp.getNodeData(edge.target()), edge);
        layers.getLayer(from).addSameLayerEdge(edge);
        return null;
      }
      EdgeList chain = new EdgeList();
      if (to - from == 1) {
        chain.add(edge);
        return chain;
      }
      Node last = edge.source();
      for (int i = from + 1; i < to; i++) {
        NodeDataImpl data = createNode(layers.getLayer(i), (byte) 1);
        data.associatedEdge = edge;
        data.lane = ldp.getNodeData(edge.source()).getSwimLaneDescriptor();
        Node dummy = (Node) layers.getLayer(i).getList().last();
        if (i == from + 1 && layers.getLayer(i).getType() == 1) {
          // the labels of the edge, one below the other
          DataProvider labels = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
          data.labels = (LabelLayoutData[]) labels.get(edge);
          double width = 0;
          double height = 0;
          for (int k = 0; data.labels != null && k < data.labels.length; k++) {
            width = Math.max(width, data.labels[k].getWidth());
            height += data.labels[k].getHeight();
          }
          graph.setSize(dummy, width, height);
        }
        chain.add(createDummyEdge(last, dummy, edge, last == edge.source(), false));
        last = dummy;
      }
      chain.add(createDummyEdge(last, edge.target(), edge, false, true));
      graph.setSourcePointRel(chain.firstEdge(), graph.getSourcePointRel(edge));
      graph.setTargetPointRel(chain.lastEdge(), graph.getTargetPointRel(edge));
      graph.hide(edge);
      chains.add(chain);
      return chain;
    }

    private void addSameLayerEdge(NodeDataImpl data, Edge edge) {
      if (data.sameLayerEdges == null) {
        data.sameLayerEdges = new YList();
      }
      data.sameLayerEdges.add(edge);
    }
  }
}
