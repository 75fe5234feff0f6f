/*
 * Assigns hierarchic layers to a graph in which some nodes are marked partial, then turns those
 * layers into vertical bands in which a partial node can be placed. computeLayerBounds hides group
 * nodes, partial nodes and self-loops, so an as-is layerer builds layers only from the fixed
 * nodes' current coordinates. It then restores the partial nodes and lets a constraint incremental
 * layerer insert them. Finally it records each layer's extent and mean center from its fixed
 * nodes. getLayerRectangle reads those arrays to find the free band between the nearest fixed
 * layers above and below a node, so computeLayerBounds must run first. The nested classes are
 * minimal Layers, Layer and NodeData implementations that the layerers write their results into.
 */
package y.layout.partial;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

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
import y.geom.BorderLine;
import y.geom.YDimension;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.hierarchic.AsIsLayerer;
import y.layout.hierarchic.WeightedLayerer;
import y.layout.hierarchic.incremental.ConstraintIncrementalLayerer;
import y.layout.hierarchic.incremental.EdgeData;
import y.layout.hierarchic.incremental.HierarchicLayouter;
import y.layout.hierarchic.incremental.Layer;
import y.layout.hierarchic.incremental.Layers;
import y.layout.hierarchic.incremental.LayoutDataProvider;
import y.layout.hierarchic.incremental.NodeData;
import y.layout.hierarchic.incremental.NodeLayoutDescriptor;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.layout.hierarchic.incremental.SwimLaneDescriptor;
import y.util.GraphHider;
import y.util.Maps;

class PartialLayerCalculator {

  /**
   * Layer index per node, filled by computeLayerBounds; nodes that end up in no layer, such as
   * hidden group nodes, keep -1.
   */
  private NodeMap layerIndices;
  /**
   * Per-layer arrays indexed by layer: topmost y and lowest bottom of the fixed nodes, their mean
   * center y, whether the layer has any fixed node, and the layer's height.
   */
  private double[] layerTops;
  private double[] layerBottoms;
  private double[] layerCenters;
  private boolean[] layerHasNodes;
  private double[] layerHeights;
  /**
   * Vertical gap kept between a band and the fixed layers around it; it also enlarges the bounding
   * rectangle on each side.
   */
  private double margin;

  /**
   * Extra space added around the marked nodes' bounds on every side, on top of margin and the node
   * size.
   */
  private static final double PADDING = 100.0d;

  PartialLayerCalculator(final double margin) {
    this.margin = margin;
  }

  /**
   * The graph must have a provider under PartialLayouter.PARTIAL_NODES_DPKEY, because getBool is
   * called on it for every non-group node.
   */
  public void computeLayerBounds(final LayoutGraph graph, final Grouping grouping) {
    layerIndices = Maps.createHashedNodeMap();

    // Taken before anything is hidden; its max and min y seed the per-layer top and bottom so that
    // min and max can only shrink or grow them.
    final Rectangle2D layerBounds = graph.getBoundingBox();

    final NodeMap nodeDataMap = Maps.createHashedNodeMap();
    final EdgeMap edgeDataMap = Maps.createHashedEdgeMap();
    final LayoutDataProvider layoutData = new LayoutDataMaps(nodeDataMap, edgeDataMap);

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node node = nc.node();
      layerIndices.setInt(nc.node(), -1);
      // Every node gets a data object with no incremental hint; IncrementalLayer.add casts to
      // LayoutNodeData, so this type must be present for each node the layerers place.
      nodeDataMap.set(node, new IncrementalNodeData(null, null, null));
    }

    final Layers assignedLayers = new IncrementalLayers(layoutData);

    final DataProvider partialNodes = graph.getDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY);

    // Group nodes are hidden for good until unhideAll at the end, so they get no layer and keep
    // index -1.
    final GraphHider hider = new GraphHider(graph);
    final NodeList hiddenNodes = new NodeList();
    for (NodeCursor ncW = graph.nodes(); ncW.ok(); ncW.next()) {
      final Node node = ncW.node();
      if (grouping.isGroupNode(node)) {
        hider.hide(node);
      } else {
        if (partialNodes.getBool(node)) {
          hiddenNodes.add(node); // restored later.
          hider.hide(node);
        }
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      if (edge.isSelfLoop()) {
        hider.hide(edge);
      }
    }

    // With partial nodes hidden, layers here come only from the fixed nodes' current positions.
    final AsIsLayerer asIsLayerer = new AsIsLayerer();
    asIsLayerer.setMaximumNodeSize(30d);
    asIsLayerer.assignLayers(graph, assignedLayers, layoutData);

    // restore partial nodes
    hider.unhideNodes(hiddenNodes, true);
    // and hide self-loops again
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      if (edge.isSelfLoop()) {
        hider.hide(edge);
      }
    }

    // Registers the partial nodes as incremental nodes so that only they get new layers while the
    // layers just built stay; the provider is removed afterward so the graph keeps no trace of it.
    graph.addDataProvider(HierarchicLayouter.INCREMENTAL_NODES_DPKEY, partialNodes);
    final ConstraintIncrementalLayerer incrementalLayerer = new ConstraintIncrementalLayerer(new WeightedLayerer());
    // Self-loops are hidden again just before this call, because restoring the partial nodes can
    // also bring back their self-loops.
    incrementalLayerer.assignLayers(graph, assignedLayers, layoutData);
    graph.removeDataProvider(HierarchicLayouter.INCREMENTAL_NODES_DPKEY);

    layerTops = new double[assignedLayers.size()];
    layerBottoms = new double[assignedLayers.size()];
    layerHeights = new double[assignedLayers.size()];
    layerCenters = new double[assignedLayers.size()];
    layerHasNodes = new boolean[assignedLayers.size()];

    // For each layer, height takes the tallest node of any kind, but top, bottom and center use
    // only fixed nodes.
    for (int layerIndex = 0; layerIndex < assignedLayers.size(); layerIndex++) {
      final Layer layer = assignedLayers.getLayer(layerIndex);
      layerTops[layerIndex] = layerBounds.getMaxY();
      layerBottoms[layerIndex] = layerBounds.getMinY();
      int count = 0;

      for (final NodeCursor nc = layer.getList().nodes(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        layerHeights[layerIndex] = Math.max(layerHeights[layerIndex], graph.getHeight(node));
        layerIndices.setInt(node, layerIndex);

        if (!partialNodes.getBool(node)) {
          count++;
          layerCenters[layerIndex] += graph.getCenterY(node);
          layerTops[layerIndex] = Math.min(layerTops[layerIndex], graph.getY(node));
          layerBottoms[layerIndex] = Math.max(layerBottoms[layerIndex], graph.getY(node) + graph.getHeight(node));
          // A layer whose fixed nodes sit at different y values is as tall as their whole span, so
          // two nodes at y 0 and 50 with height 30 give height 80.
          layerHeights[layerIndex] = Math.max(layerHeights[layerIndex], layerBottoms[layerIndex] - layerTops[layerIndex]);
        }
      }

      // A layer with only partial nodes keeps layerHasNodes false and center 0; for fixed nodes
      // centered at 10 and 30 the center becomes 20.
      if (count > 0) {
        layerHasNodes[layerIndex] = true;
        layerCenters[layerIndex] /= count;
      }
    }

    // Restores group nodes and self-loops, so the graph ends as it was given.
    hider.unhideAll();
  }

  public int getLayerIndex(final Node node) {
    // Returns -1 for nodes that got no layer, and for nodes not in the map once computeLayerBounds
    // has run.
    return layerIndices.getInt(node);
  }

  /**
   * partialNodes chooses which nodes span the horizontal extent (all nodes if it is null); the
   * result is null when the node has no layer.
   */
  public YRectangle getLayerRectangle(final Node node, final LayoutGraph graph, final NodeMap partialNodes) {
    final int layer = layerIndices.getInt(node);
    if (layer < 0) {
      return null;
    }

    // Its min and max y are the fallbacks for the band's edges when no fixed layer lies on that
    // side.
    final Rectangle2D r = getGraphBoundingRect(graph, node, partialNodes);

    double top = r.getMinY();
    double center = r.getMinY();
    boolean foundTop = false;
    double above = 0d;
    // Walks up to the nearest layer with fixed nodes; each layer passed on the way adds its height
    // plus margin to above.
    for (int i = layer - 1; i >= 0; i--) {
      if (layerHasNodes[i]) {
        // For example, a fixed layer above whose bottom is 200 and margin 10 give top 210.
        top = layerBottoms[i] + margin;
        center = layerCenters[i];
        foundTop = true;
        break;
      } else {
        above += layerHeights[i] + margin;
      }
    }

    double bottom = r.getMaxY();
    double floor = r.getMaxY();
    boolean foundBottom = false;
    double inbetween = 0d;
    // Walks down the same way; the layers passed add their height plus margin to inbetween.
    for (int i = layer + 1; i < layerHasNodes.length; i++) {
      if (layerHasNodes[i]) {
        bottom = layerTops[i] - margin;
        floor = layerCenters[i];
        foundBottom = true;
        break;
      } else {
        inbetween += layerHeights[i] + margin;
      }
    }

    // With no fixed layer above, all four values move up by the space the partial layers below
    // take. With no fixed layer below they move down by the space above. With fixed layers on both
    // sides nothing moves, and with neither, the first case applies.
    if (!foundTop) {
      top -= inbetween;
      center -= inbetween;
      bottom -= inbetween;
      floor -= inbetween;
    } else if (!foundBottom) {
      top += above;
      center += above;
      bottom += above;
      floor += above;
    }
    // a layer with fixed nodes and no fixed layer beyond ends at them, where the next band begins
    if (layerHasNodes[layer] && !foundTop) {
      top = layerTops[layer];
      center = layerCenters[layer];
    }
    if (layerHasNodes[layer] && !foundBottom) {
      bottom = layerBottoms[layer];
      floor = layerCenters[layer];
    }

    // If the band is no taller than the node, fall back to the span between the neighbouring
    // layers' centers. If even that is too small, return a node-high rectangle centered on their
    // midpoint: center 100, floor 140 and height 60 give d 10, so y runs from 90 to 150, centered
    // on 120.
    if (bottom - top <= graph.getHeight(node)) {
      if (floor - center > graph.getHeight(node)) {
        return new YRectangle(r.getX(), center, r.getWidth(), floor - center);
      } else {
        final double d = ((center - floor + graph.getHeight(node)) * (0.5d));
        return new YRectangle(r.getX(), center - d, r.getWidth(), graph.getHeight(node));
      }

    } else {
      // Otherwise the band itself: a fixed top at 210 and bottom at 390 give a rectangle 180 high
      // for any node shorter than that.
      return new YRectangle(r.getX(), top, r.getWidth(), bottom - top);
    }
  }

  /**
   * Bounds of the nodes the provider marks, or of all nodes when it is null. Each side is pushed
   * out by margin, PADDING and the given node's size, so marked nodes spanning x 0 to 100, margin
   * 10 and width 30 give x -140 and width 380.
   */
  private Rectangle2D getGraphBoundingRect(final LayoutGraph graph, final Node node, final DataProvider partialNodes) {
    final YDimension size = graph.getSize(node);
    // bounds of the marked nodes, enlarged by margin, padding and the node size
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    boolean found = false;
    for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (partialNodes == null || partialNodes.getBool(nc.node())) {
        final NodeLayout nl = graph.getLayout(nc.node());
        minX = Math.min(minX, nl.getX());
        minY = Math.min(minY, nl.getY());
        maxX = Math.max(maxX, nl.getX() + nl.getWidth());
        maxY = Math.max(maxY, nl.getY() + nl.getHeight());
        found = true;
      }
    }

    if (found) {
      return new Rectangle2D.Double(minX - margin - size.getWidth() - PADDING,
              minY - margin - size.getHeight() - PADDING,
              (maxX - minX) + (2 * (margin + PADDING + size.getWidth())),
              (maxY - minY) + (2 * (margin + PADDING + size.getHeight())));
    } else {
      // No marked node: a rectangle of the node's own size at the origin.
      return new Rectangle2D.Double(0, 0, size.getWidth(), size.getHeight());
    }
  }

  /**
   * Adapter that lets the layerers look up node and edge data in the two hashed maps; only node
   * data is filled in this class.
   */
  private static final class LayoutDataMaps implements LayoutDataProvider {

    NodeMap nodeDataMap;
    EdgeMap edgeDataMap;

    public LayoutDataMaps(final NodeMap nodeDataMap, final EdgeMap edgeDataMap) {
      this.nodeDataMap = nodeDataMap;
      this.edgeDataMap = edgeDataMap;
    }

    public EdgeData getEdgeData(final Edge edge) {
      return (EdgeData) edgeDataMap.get(edge);
    }

    public NodeData getNodeData(final Node node) {
      return (NodeData) nodeDataMap.get(node);
    }
  }

  /**
   * Layer list whose indices are refreshed lazily: an insert or removal that shifts later layers
   * only sets layersDirty, and getIndex renumbers on demand.
   */
  private static final class IncrementalLayers implements Layers {

    final List layerList = new ArrayList();
    final LayoutDataProvider layoutDataProvider;

    boolean layersDirty;

    IncrementalLayers(final LayoutDataProvider layoutDataProvider) {
      this.layoutDataProvider = layoutDataProvider;
    }

    public Layers createInstance() {
      return new IncrementalLayers(layoutDataProvider);
    }

    public Layer getLayer(final int layerIndex) {
      return (Layer) layerList.get(layerIndex);
    }

    public Layer insert(final byte layerType, final int beforeLayerIndex) {

      // Inserting before an existing layer moves every later one, so their stored indices go
      // stale.
      if (layerList.size() > beforeLayerIndex) {
        final IncrementalLayer newLayer = new IncrementalLayer(layerType, beforeLayerIndex);
        layerList.add(beforeLayerIndex, newLayer);
        layersDirty = true;
        return newLayer;
      } else if (layerList.size() == beforeLayerIndex) {
        final IncrementalLayer newLayer = new IncrementalLayer(layerType, beforeLayerIndex);
        layerList.add(newLayer);
        return newLayer;
      } else {
        throw new IndexOutOfBoundsException();
      }
    }

    public void remove(final int layerIndex) {
      // Removing the last layer leaves the others' indices valid; any other removal marks them
      // stale.
      if (layerIndex < layerList.size() - 1) {
        layersDirty = true;
      }
      final IncrementalLayer layer = (IncrementalLayer) layerList.remove(layerIndex);
      // A detached layer gets index -1 so a later remove() on it throws IllegalStateException.
      layer.index = -1;
    }

    public int size() {
      return layerList.size();
    }

    /**
     * Renumbers every layer by list position in a single pass and clears the flag.
     */
    void refreshLayerIndices() {
      if (layersDirty) {
        for (int i = 0; i < layerList.size(); i++) {
          final IncrementalLayer layer = (IncrementalLayer) layerList.get(i);
          layer.index = i;
        }
        layersDirty = false;
      }
    }

    final class IncrementalLayer implements Layer {

      int index;
      NodeList nodes = new NodeList();
      byte type;
      EdgeList sameLayerEdges = new EdgeList();

      public void remove() {
        if (index < 0) {
          throw new IllegalStateException();
        }
        IncrementalLayers.this.remove(getIndex());
      }

      public IncrementalLayer(final byte type, final int index) {
        this.index = index;
        this.type = type;
      }

      /**
       * Appends the node and records this layer and the node's position, which is the list size
       * before the add.
       */
      public void add(final Node node) {
        final LayoutNodeData nd = (LayoutNodeData) layoutDataProvider.getNodeData(node);
        nd.setLayer(this);
        nd.setPosition(nodes.size());
        nodes.add(node);
      }

      public int getIndex() {
        if (layersDirty) {
          refreshLayerIndices();
        }
        return index;
      }

      /**
       * Rows are not supported: getRow always yields null and setRow discards its argument.
       */
      public RowDescriptor getRow() {
        return null;
      }

      public void setRow(final RowDescriptor rd) {
        // ignored.
      }

      public NodeList getList() {
        return nodes;
      }

      public byte getType() {
        return type;
      }

      /**
       * Rewrites the existing list cells in place with the nodes of order and renumbers them:
       * nodes [a,b,c] with order [c,a,b] give positions c 0, a 1, b 2. The sizes must match or it
       * throws.
       */
      public void setNodeOrder(final YList order) {
        if (order.size() != nodes.size()) {
          throw new IllegalArgumentException();
        }
        int pos = 0;
        for (ListCell cell = order.firstCell(), newCell = nodes.firstCell(); cell != null; cell = cell.succ(), newCell = newCell.succ()) {
          final Node node = (Node) cell.getInfo();
          newCell.setInfo(node);
          ((LayoutNodeData) layoutDataProvider.getNodeData(node)).setPosition(pos++);
        }
      }

      /**
       * Removes every cell holding the node and renumbers the others consecutively, so removing b
       * from [a,b,c] leaves a at 0 and c at 1.
       */
      public void remove(final Node node) {
        int insertedCount = 0;
        for (ListCell lc = nodes.firstCell(); lc != null; lc = lc.succ()) {
          final Node n = (Node) lc.getInfo();
          if (n == node) {
            nodes.removeCell(lc);
          } else {
            final LayoutNodeData nd = (LayoutNodeData) layoutDataProvider.getNodeData(n);
            nd.setPosition(insertedCount++);
          }
        }
      }

      public YList getSameLayerEdges() {
        return sameLayerEdges;
      }

      public void addSameLayerEdge(final Edge edge) {
        sameLayerEdges.add(edge);
      }

    }
  }

  /**
   * Node data that carries an incremental hint, same-layer edges and border lines.
   *
   * @see HierarchicLayouter#INCREMENTAL_NODES_DPKEY
   */
  private static class IncrementalNodeData extends AbstractNodeData implements LayoutNodeData {
    /**
     * Created on the first addSameLayerEdgeCell; until then the count is 0 and the first cell is
     * null.
     */
    YList sameLayerEdgeList;
    /**
     * One border line per port side 0 to 3, created lazily; any other side index fails on the
     * array access.
     */
    BorderLine[] borderLines;

    final HierarchicLayouter.IncrementalHint incrementalHint;

    IncrementalNodeData(final NodeLayoutDescriptor nodeLayoutDescriptor,
                        final SwimLaneDescriptor swimLaneDescriptor,
                        final HierarchicLayouter.IncrementalHint layerHint) {
      super(nodeLayoutDescriptor, swimLaneDescriptor);
      // A null hint is stored as NONE so getIncrementalHint never returns null.
      incrementalHint = layerHint == null ? HierarchicLayouter.IncrementalHint.NONE : layerHint;

    }

    public HierarchicLayouter.IncrementalHint getIncrementalHint() {
      return incrementalHint;
    }

    public byte getType() {
      return 0;
    }

    public ListCell getFirstSameLayerEdgeCell() {
      return sameLayerEdgeList != null ? sameLayerEdgeList.firstCell() : null;
    }

    public ListCell addSameLayerEdgeCell(final Edge edge) {
      if (sameLayerEdgeList == null) {
        sameLayerEdgeList = new YList();
      }
      return sameLayerEdgeList.addLast(edge);
    }

    public void removeSameLayerEdgeCell(final ListCell cell) {
      // Expects a cell from addSameLayerEdgeCell; before any such call the list is still null.
      sameLayerEdgeList.removeCell(cell);
    }

    public int sameLayerEdgeCount() {
      return sameLayerEdgeList != null ? sameLayerEdgeList.size() : 0;
    }

    public BorderLine createBorderLine(final int portSide, final NodeLayout nodeGeometry) {
      if (borderLines == null) {
        borderLines = new BorderLine[4];
      }
      if (borderLines[portSide] == null) {
        // Sides 0 and 2 run along the node width at offset 0 and at the node height; sides 3 and 1
        // run along the height at offset 0 and at the width. A line is built once per side and
        // reused afterward.
        switch (portSide) {
          case 0:
            borderLines[portSide] = new BorderLine(0d, nodeGeometry.getWidth(), 0d);
            break;
          case 2:
            borderLines[portSide] = new BorderLine(0d, nodeGeometry.getWidth(), nodeGeometry.getHeight());
            break;
          case 3:
            borderLines[portSide] = new BorderLine(0d, nodeGeometry.getHeight(), 0d);
            break;
          case 1:
            borderLines[portSide] = new BorderLine(0d, nodeGeometry.getHeight(), nodeGeometry.getWidth());
            break;
        }
      }
      return borderLines[portSide];
    }

    public BorderLine getNormalizedBorderLine(final int portSide) {
      if (borderLines == null) {
        return null;
      }
      return borderLines[portSide];
    }

  }


  /**
   * Base node data holding layer, position, group node and descriptors; operations for associated
   * nodes and edges, same-layer edges and border creation throw UnsupportedOperationException
   * unless a subclass overrides them.
   */
  private static abstract class AbstractNodeData implements LayoutNodeData {

    final NodeLayoutDescriptor nodeLayoutDescriptor;
    Layer layer;
    int position;
    SwimLaneDescriptor swimLaneDescriptor;
    Node groupNode;

    AbstractNodeData(final NodeLayoutDescriptor nodeLayoutDescriptor, final SwimLaneDescriptor swimLaneDescriptor) {
      this.nodeLayoutDescriptor = nodeLayoutDescriptor;
      this.swimLaneDescriptor = swimLaneDescriptor;
    }

    public HierarchicLayouter.IncrementalHint getIncrementalHint() {
      return HierarchicLayouter.IncrementalHint.NONE;
    }

    public final SwimLaneDescriptor getSwimLaneDescriptor() {
      return swimLaneDescriptor;
    }

    public final NodeLayoutDescriptor getNodeLayoutDescriptor() {
      return nodeLayoutDescriptor;
    }

    public Edge getAssociatedEdge() {
      throw new UnsupportedOperationException();
    }

    public Node getAssociatedNode() {
      throw new UnsupportedOperationException();
    }

    /**
     * Reads the index through the layer, so it follows lazy renumbering; setLayer must have been
     * called first.
     */
    public int getLayer() {
      return layer.getIndex();
    }

    public Node getParentGroupNode() {
      return null;
    }

    public int getPosition() {
      return position;
    }

    public void setAssociatedEdge(final Edge e) {
      throw new UnsupportedOperationException();
    }

    public void setAssociatedNode(final Node node) {
      throw new UnsupportedOperationException();
    }

    public void setLayer(final Layer layer) {
      this.layer = layer;
    }

    public void setPosition(final int position) {
      this.position = position;
    }

    public Layers getGroupLayers() {
      return null;
    }

    public Object getGroupId() {
      return null;
    }

    public Node getGroupNode() {
      return groupNode;
    }

    public void setGroupNode(final Node groupNode) {
      this.groupNode = groupNode;
    }


    public ListCell getFirstSameLayerEdgeCell() {
      return null;
    }

    public ListCell addSameLayerEdgeCell(final Edge edge) {
      throw new UnsupportedOperationException();
    }

    public void removeSameLayerEdgeCell(final ListCell sameLayerEdgeCell) {
      throw new UnsupportedOperationException();
    }

    public int sameLayerEdgeCount() {
      return 0;
    }

    public BorderLine getNormalizedBorderLine(final int portSide) {
      return null;
    }

    public BorderLine createBorderLine(final int portSide, final NodeLayout nodeGeometry) {
      throw new UnsupportedOperationException();
    }

    public void setSwimLaneDescriptor(final SwimLaneDescriptor swimLaneDescriptor) {
      this.swimLaneDescriptor = swimLaneDescriptor;
    }
  }


  /**
   * Adds the setters the layer classes call on node data, so both can store layer, position and
   * same-layer edge cells.
   */
  private interface LayoutNodeData extends NodeData {

    void setLayer(final Layer layer);

    void setPosition(final int position);

    void setGroupNode(Node node);

    void setSwimLaneDescriptor(SwimLaneDescriptor swimLaneDescriptor);

    ListCell addSameLayerEdgeCell(Edge e);

    void removeSameLayerEdgeCell(ListCell cell);

  }

}
