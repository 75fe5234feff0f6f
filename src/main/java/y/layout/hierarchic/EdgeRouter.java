/*
 * Assigns edge end points to node sides in a layered drawing and routes the edge segments that run
 * in the gaps between consecutive layers. The constructor copies any port constraints into edge
 * maps that it registers on the graph in place of the original providers, and dispose puts the
 * originals back. routeNodeLists sorts each node's edges into twelve port groups (NodePorts made
 * of PortsInfo) and moves each edge that leaves or enters by a side other than the default one
 * (south for out edges, north for in edges) onto a small dummy node beside its node.
 * routeChannelsAndClean relies on the rows, offsets and dummies that routeNodeLists leaves behind:
 * it shifts the layers apart, routes channel segments with ChannelRouter, reattaches side edges to
 * their nodes and writes the collected bends. Each step also hands the same layer lists and data
 * to edgeChannelRouter, groupRouter and portRouter.
 */
package y.layout.hierarchic;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.router.ChannelRouter;

/**
 * Assigns edge ports on the nodes of the layers and routes the edge segments
 * in the channels between consecutive layers.
 */
class EdgeRouter{
  /**
   * Used in assignNodePorts for cp and ports when portRouter or edgeChannelRouter supply none for
   * a node; its twelve groups hold no edges, so adding their sizes to a side's edge count changes
   * nothing.
   */
  private static NodePorts emptyPorts = new NodePorts(0, 0, 0, 0);
  private LayoutGraph graph;
  /**
   * Layer index per node, read with getInt in groupNodesIntoLayers; port dummies created in
   * assignNodePorts are given the layer value of the node they serve.
   */
  private NodeMap nodeLayers;
  /**
   * Maps a node to an Edge. propagatePortConstraints copies constraints from that edge, and
   * assignNodePorts gives such nodes no NodePorts.
   */
  private NodeMap nodeGroupEdges;
  /**
   * Boolean per edge, read in groupNodesIntoLayers to swap source and target group ids; inside
   * assignNodePorts a local EdgeList of the same name hides this field.
   */
  private EdgeMap reversedEdges;
  private NodeMap nodeData;
  private DataProvider nodeDataProvider;
  private EdgeMap edgeData;
  private DataProvider edgeDataProvider;
  /**
   * When true, the pass-through segments of one grouped node share a fresh key object in the
   * ChannelRouter, so they are added as one group instead of one by one.
   */
  private boolean groupSegments = true;
  private boolean hasPortConstraints;
  private boolean hasGroupIds;
  /**
   * LayerInfo per layer, built by assignNodePorts and consumed by routeChannels, which also
   * removes group rows from it.
   */
  private YList rows;
  /**
   * Chooses in routeChannels between routing every non-vertical edge of a channel with
   * ChannelRouter and only reserving a fixed gap; when false, center edges also get a bend at the
   * layer's top or bottom line.
   */
  private boolean compactPorts = false;
  private double spacing = 20; // distance between parallel segments in a channel
  /**
   * Fraction of one port spacing left free at each end of a node side; see computeSegmentSpacing.
   */
  private double portSpacingFactor = 0.5;
  private d edgeChannelRouter;
  /**
   * Called to hide and unhide self loops around the other steps; when it has NodePorts for a node,
   * assignNodePorts lays them out together with the node's own.
   */
  private SelfLoopRouter portRouter;
  private j groupRouter;
  private NodeMap leftBorders;
  private NodeMap rightBorders;
  /**
   * Room each node needs above it, and in secondaryOffsets below it, filled by setBorderValues and
   * read by routeChannels to size the channels.
   */
  private NodeMap primaryOffsets;
  private NodeMap secondaryOffsets;
  /**
   * Maps each port dummy created in assignNodePorts to the node whose side edge it carries.
   */
  private NodeMap dummyOrigins;
  /**
   * The graph's original providers; swapEdgePorts reads them and restorePortConstraintProviders
   * puts them back.
   */
  private DataProvider sourceConstraintBackup;// 在installPortConstraintProviders() 中被赋值
  private DataProvider targetConstraintBackup;//同上
  private EdgeMap sourceConstraints;
  private EdgeMap targetConstraints;
  /**
   * Edge to YList of bend points in source-to-target order, filled during routeChannels through
   * getEdgeBends and written to the edge layouts at its end.
   */
  private Map edgeBends;
  private DataProvider edgeGroupProvider;
  private DataProvider nodeGroupProvider;
  private EdgeMap sourceGroups;
  private EdgeMap targetGroups;
  private NodeMap nodeKinds;
  /**
   * NodePorts per real node from assignNodePorts; nodes with a group edge and port dummies have no
   * entry.
   */
  private NodeMap nodePortsMap;
  /**
   * Relative point an edge had at its node before that end was moved onto a port dummy; the
   * connect methods restore it for strong constraints.
   */
  private EdgeMap savedSourcePoints;
  private EdgeMap savedTargetPoints;
  private YList layers;
  /**
   * When true, edges without a constraint or with an any-side constraint get a side chosen from
   * their neighbours in the sorted edge order.
   */
  private boolean distributePorts = false;
  private boolean channelRouting = true;
  /**
   * Returned by getSourceConstraint and getTargetConstraint only when no constraint maps exist, so
   * out edges then fall into the south center group and in edges into the north center group.
   */
  private static final PortConstraint defaultSourceConstraint =
      PortConstraint.create(PortConstraint.SOUTH);
  private static final PortConstraint defaultTargetConstraint =
      PortConstraint.create(PortConstraint.NORTH);
  /**
   * minGap is the least first segment length away from a node side and the least space kept next
   * to some layers; nodeGap is the gap reserved between layers when edges are not channel-routed.
   */
  private double minGap;
  private double nodeGap;


  /**
   * The order matters: the constraint maps must exist before groupRouter and edgeChannelRouter are
   * built, since both receive sourceConstraints and targetConstraints, which stay null when the
   * graph has neither constraint nor group id providers.
   */
  public EdgeRouter(LayoutGraph graph,
                    NodeMap nodeLayers, NodeMap nodeGroupEdges,
                    EdgeMap reversedEdges, YList YL) {
    this.graph = graph;
    this.layers = YL;
    // 每个顶点对应的 层数
    this.nodeLayers = nodeLayers;
    this.nodeGroupEdges = nodeGroupEdges;
    // 反转过的边
    this.reversedEdges = reversedEdges;

    nodeKinds = HierarchicLayouter.getNodeTypeMap(graph);

    // Only the presence of a provider counts here, not whether any edge has a constraint.
    hasPortConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY) != null
        || graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY) != null;
    hasGroupIds = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY) != null
        || graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY) != null;

    // Group ids alone also install the maps, so getSourceConstraint then returns null for edges
    // instead of the defaults.
    if (hasPortConstraints || hasGroupIds) {
      //安装 PortConstraintProviders 创建了两个edgemap
      installPortConstraintProviders();
    }
    if (hasGroupIds) {
      // These maps stay empty until groupNodesIntoLayers fills them by current edge direction.
      sourceGroups = graph.createEdgeMap();
      targetGroups = graph.createEdgeMap();
      groupRouter = new j(graph, nodeLayers, YL, nodeGroupEdges,
                          sourceGroups, targetGroups,
                          sourceConstraints,
                          targetConstraints);
    }

    edgeChannelRouter = new d(graph,
                          nodeKinds, nodeLayers,
                          YL, nodeGroupEdges, reversedEdges,
                          sourceConstraints,
                          targetConstraints);

    // The flag is pushed to edgeChannelRouter here and again in setChannelRouting, so changing it
    // after construction still reaches the delegate.
    edgeChannelRouter.b(channelRouting);
    portRouter = new SelfLoopRouter(graph, this);
  }

  public void setDistributePorts(boolean distributePorts) {
    this.distributePorts = distributePorts;
  }

  public void setChannelRouting(boolean channelRouting) {
    this.channelRouting = channelRouting;
    edgeChannelRouter.b(channelRouting);
  }

  public void configureData(NodeMap nodeData, DataProvider nodeDataProvider,
                            EdgeMap edgeData, DataProvider edgeDataProvider) {
    this.nodeData = nodeData;
    this.edgeData = edgeData;
    this.nodeDataProvider = nodeDataProvider;
    this.edgeDataProvider = edgeDataProvider;

    if (groupRouter != null) {
      groupRouter.b(nodeData, nodeDataProvider, edgeData,
                                edgeDataProvider);
    }

    if (edgeChannelRouter != null) {
      edgeChannelRouter.b(nodeData, nodeDataProvider, edgeData,
                                      edgeDataProvider);
    }
  }

  public void setPortSpacingFactor(double fac) {
    portSpacingFactor = fac;
  }

  /**
   * The spacing is also the rank step between stacked side segments and the distance between
   * channel sub-tracks (ygap in routeChannels), so edgeChannelRouter and portRouter are updated
   * together.
   */
  public void setSpacing(double spacing) {
    this.spacing = spacing;
    edgeChannelRouter.c(spacing);
    portRouter.setSpacing(spacing);
  }

  public double getSpacing() {
    return spacing;
  }

  public void setCompactPorts(boolean compactPorts) {
    this.compactPorts = compactPorts;
  }

  public boolean getCompactPorts() {
    return compactPorts;
  }

  /**
   * Endpoints with a strong constraint keep their relative point; all others move to the node
   * center. Without constraint providers every port is reset through LayoutTool.resetPorts. Self
   * loops are hidden afterwards, so the following steps do not walk them until portRouter unhides
   * them.
   */
  public void clearPortPoints() {
    if (hasPortConstraints) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        PortConstraint pc = getSourceConstraint(edge);
        if (pc == null || !pc.isStrong()) {
          graph.setSourcePointRel(edge, YPoint.ORIGIN);
        }
        pc = getTargetConstraint(edge);
        if (pc == null || !pc.isStrong()) {
          graph.setTargetPointRel(edge, YPoint.ORIGIN);
        }
      }
    } else {
      LayoutTool.resetPorts(graph);
    }
    portRouter.hideSelfLoops();
  }

  /**
   * For each edge in el the relative source and target points are swapped; the constraint maps are
   * refilled from the saved providers crossed over rather than swapped in place. cl is returned
   * unchanged.
   */
  public int swapEdgePorts(int cl, EdgeList el) {
    if (hasPortConstraints) {
      for (ListCell lc = el.firstCell(); lc != null; lc = lc.succ()) {
        Edge e = (Edge) lc.getInfo();
        YPoint sp = graph.getSourcePointRel(e);
        graph.setSourcePointRel(e, graph.getTargetPointRel(e));
        graph.setTargetPointRel(e, sp);
        if (sourceConstraints != null && targetConstraints != null) {
          sourceConstraints.set(e,targetConstraintBackup != null ? targetConstraintBackup.get(e) : null);
          targetConstraints.set(e,sourceConstraintBackup != null ? sourceConstraintBackup.get(e) : null);
        }
      }
    }
    edgeChannelRouter.c();
    return cl;
  }

  /**
   * Returns the layer count after groupRouter has added its rows, or yoffset unchanged when there
   * are no group ids.
   */
  public int applyGroupLayers(int yoffset) {
    if (groupRouter != null) {
      yoffset = groupNodesIntoLayers(yoffset);
    }
    return yoffset;
  }

  public int prepareEdgeConstraints(int yoffset) {
    propagatePortConstraints();
    return yoffset;
  }

  public int computeChannelCount(int yoffset) {
    return edgeChannelRouter.b(yoffset);
  }


  /**
   * The array is wrapped in a YList that edgeChannelRouter receives, and the returned array is
   * built from that list, so its length follows any change made there. Self loops are visible only
   * while portRouter assigns their ports.
   */
  public NodeList[] routeLayers(NodeList[] rows) {
    YList YL = new YList(rows);
    edgeChannelRouter.c(YL);

    portRouter.unhideSelfLoops();
    portRouter.assignPorts();
    portRouter.hideSelfLoops();

    return (NodeList[]) YL.toArray(new NodeList[YL.size()]);//转回数组
  }



  /**
   * Border maps must be registered before assignNodePorts, because setBorderValues writes into
   * them for each node; constraints are propagated first so edges at group nodes carry inherited
   * constraints while their edges are sorted.
   */
  public NodeList[] routeNodeLists(NodeList[] rows) {
    YList YL = new YList(rows);

    propagatePortConstraints();

    edgeChannelRouter.d(YL);
    if (groupRouter != null) {
      groupRouter.c(YL);
    }

    addBorderProviders();
    assignNodePorts(YL);

    return (NodeList[]) YL.toArray(new NodeList[YL.size()]);
  }

  public NodeList[] identityLayers(NodeList[] rows) {
    return rows;
  }



  /**
   * routeChannels reads primaryOffsets and secondaryOffsets, so the border maps may only be
   * removed after it returns.
   */
  public void routeChannelsAndClean(NodeList[] rr) {
    routeChannels();
    removeBorderProviders();
  }

  public void noop() {}

  public void finalizeGroups() {
    if (groupRouter != null && groupRouter.b()) {
      groupRouter.e();
    }
  }

  /**
   * restorePortConstraintProviders still needs graph, so it runs before the references are
   * cleared; once graph is null the object cannot route again.
   */
  public void dispose() {
    if (edgeChannelRouter != null) {
      edgeChannelRouter.e();
      edgeChannelRouter = null;
    }
    if (portRouter != null) {
      portRouter.release();
      portRouter = null;
    }
    if (groupRouter != null) {
      groupRouter.f();
      graph.disposeEdgeMap(sourceGroups);
      graph.disposeEdgeMap(targetGroups);
      targetGroups = sourceGroups = null;

      groupRouter = null;
    }

    if (dummyOrigins != null) {
      graph.disposeNodeMap(dummyOrigins);
      dummyOrigins = null;
    }

    restorePortConstraintProviders();

    nodeLayers = null;
    layers = null;
    nodePortsMap = null;
    dummyOrigins = null;
    savedSourcePoints = null;
    savedTargetPoints = null;
    rows = null;
    graph = null;
    nodeKinds = null;
    edgeData = null;
    edgeDataProvider = null;
    nodeData = null;
    nodeDataProvider = null;
  }

  /**
   * Group ids are read from the graph's own providers and stored by current edge direction: for an
   * edge marked in reversedEdges the source id becomes the target group and the other way round.
   * Example: a reversed edge with source id A and target id B ends with sourceGroups B and
   * targetGroups A.
   */
  private int groupNodesIntoLayers(int layerCount) {
    DataProvider srcGroupConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider tarGroupConstraints = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      boolean reversed = reversedEdges.getBool(edge);
      if (reversed) {
        if (srcGroupConstraints != null) {
          targetGroups.set(edge, srcGroupConstraints.get(edge));
        }
        if (tarGroupConstraints != null) {
          sourceGroups.set(edge, tarGroupConstraints.get(edge));
        }
      } else {
        if (srcGroupConstraints != null) {
          sourceGroups.set(edge, srcGroupConstraints.get(edge));
        }
        if (tarGroupConstraints != null) {
          targetGroups.set(edge, tarGroupConstraints.get(edge));
        }
      }
    }
    // rebuild the layers from the layer index of each node
    NodeList[] layers = new NodeList[layerCount];
    // Each node's layer index must lie in [0, layerCount), or the array access below fails.
    for (int i = layers.length - 1; i >= 0; --i) {
      layers[i] = new NodeList();
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      layers[nodeLayers.getInt(n)].add(n);
    }

    // The returned count is the list's size after groupRouter.b, not the array length.
    if (groupRouter != null) {
      YList YL = new YList(layers);
      groupRouter.b(YL);
      return YL.size();
    }
    return layers.length;
  }

  /**
   * Replaces the graph's port constraint providers with edge maps owned here, filled edge by edge
   * from the old providers; later writes from propagatePortConstraints and swapEdgePorts go only
   * to these maps, and restorePortConstraintProviders undoes the swap.
   */
  private void installPortConstraintProviders() {
    if (sourceConstraints == null) {
      sourceConstraints = graph.createEdgeMap();
    }
    if (targetConstraints == null) {
      targetConstraints = graph.createEdgeMap();
    }

    // store the current port constraints for later restore
    sourceConstraintBackup = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    targetConstraintBackup = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);

    // install the two edge maps as temporary port constraint providers
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceConstraints);
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetConstraints);


    // When only group ids exist both backups are null and the maps stay empty, so every constraint
    // lookup then yields null.
    if (sourceConstraintBackup != null || targetConstraintBackup != null) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (sourceConstraintBackup != null) {
          sourceConstraints.set(edge, sourceConstraintBackup.get(edge));
        }
        if (targetConstraintBackup != null) {
          targetConstraints.set(edge, targetConstraintBackup.get(edge));
        }
      }
    }
  }

  EdgeMap getSourceConstraints() {
    return sourceConstraints;
  }

  EdgeMap getTargetConstraints() {
    return targetConstraints;
  }

  /**
   * Each key is handled on its own; a key whose backup is null is left without any provider.
   */
  private void restorePortConstraintProviders() {
    graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    if (sourceConstraintBackup != null) {
      graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
                            sourceConstraintBackup);
      sourceConstraintBackup = null;
    }
    graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    if (targetConstraintBackup != null) {
      graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
                            targetConstraintBackup);
      targetConstraintBackup = null;
    }
    if (sourceConstraints != null) {
      graph.disposeEdgeMap(sourceConstraints);
      sourceConstraints = null;
    }
    if (targetConstraints != null) {
      graph.disposeEdgeMap(targetConstraints);
      targetConstraints = null;
    }
  }

  //若有端口约束 则通过group等信息将端口约束进行了传播
  private void propagatePortConstraints() {
    // For an edge with exactly one endpoint that has a group edge ge, the missing constraint is
    // copied from ge: a grouped source fills e's target constraint from ge's target constraint, a
    // grouped target fills e's source constraint from ge's source constraint. Set entries are
    // kept, so repeated calls only fill gaps; edges with two or no such endpoints are left alone.
    if (!hasPortConstraints) { return; }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      boolean se = nodeGroupEdges.get(e.source()) != null;
      boolean te = nodeGroupEdges.get(e.target()) != null;
      if (se && !te) {
        Edge ge = (Edge)nodeGroupEdges.get(e.source());
        if (targetConstraints.get(e) == null) {
          targetConstraints.set(e, targetConstraints.get(ge));
        }
      } else if (!se && te) {
        Edge ge = (Edge)nodeGroupEdges.get(e.target());
        if (sourceConstraints.get(e) == null) {
          sourceConstraints.set(e, sourceConstraints.get(ge));
        }
      }
    }
  }


  /**
   * Walks the layers in order and, for each real node, sorts its edges, assigns each to one of
   * twelve port groups, spaces the groups along each side and away from it, records the node's
   * border extents and inserts a port dummy beside the node for every edge on a non-default side.
   * The dummies go into the same layer list being iterated, and rows receives one LayerInfo per
   * layer for routeChannels.
   */
  private void assignNodePorts(YList nodes) {
    dummyOrigins = graph.createNodeMap();
    nodePortsMap = graph.createNodeMap();
    savedSourcePoints = graph.createEdgeMap();
    savedTargetPoints = graph.createEdgeMap();
    // Local lists that hide the field of the same name: reversedEdges gets the edges that need a
    // dummy before the node (west and north out edges, west and south in edges), reversedEdges2
    // those that need one after it (east edges of both kinds).
    EdgeList reversedEdges = new EdgeList();
    EdgeList reversedEdges2 = new EdgeList();
    rows = new YList();

    // position of each node within its layer
    NodeMap yOrder = graph.createNodeMap();
    for (ListCell row = nodes.firstCell(); row != null; row = row.succ()) {
      NodeList layer = (NodeList) row.getInfo();
      int yCount = 0;
      for (ListCell nc = layer.firstCell(); nc != null; nc = nc.succ()) {
        // Whole-number positions leave room for port dummies to take fractional values between
        // neighbours, as set near the end of the node loop.
        yOrder.setDouble(nc.getInfo(), yCount++);
      }
    }

    // oc0 is the weak order for out edges and oc1 the weak order for in edges; both are reused
    // below as the test when weak edges are moved among strong ones.
    Comparator oc0 = new PositionComparator(yOrder, (byte) 0);
    Comparator oc1 = new PositionComparator(yOrder, (byte) 1);
    // edges with strong port constraints come first
    Comparator s =
        new SourceConstraintComparator(oc0, new PositionComparator(yOrder, (byte) 3));
    Comparator t =
        new TargetConstraintComparator(oc1, new PositionComparator(yOrder, (byte) 4));

    int row = 0;
    for (ListCell lc = nodes.firstCell(); lc != null; lc = lc.succ(), row++) {
      NodeList nl = (NodeList)lc.getInfo();
      LayerInfo ri = new LayerInfo(nl);
      rows.add(ri);

      for (ListCell nc = nl.firstCell(); nc != null; nc = nc.succ()) {
        Node n = (Node)nc.getInfo();

        // skip the port dummies inserted while processing this layer
        if (dummyOrigins.get(n) != null) {
          continue;
        }

        NodeLayout nl0 = graph.getNodeLayout(n);

        // The height is taken before the group-edge check, so nodes without ports still count
        // toward the layer's tallest node.
        ri.maxNodeHeight = Math.max(ri.maxNodeHeight, nl0.getHeight());

        // Nodes with a group edge get no NodePorts, no border values and no dummies; routeChannels
        // treats them as nodes without ports.
        if (nodeGroupEdges.get(n) != null) {
          continue;
        }

        // port collector object that holds the edges for the various port sides
        NodePorts np = new NodePorts(nl0);
        nodePortsMap.set(n, np);

        // After sorting, all edges with a strong constraint precede the weak ones; the blocks
        // below can then move weak edges back between the strong ones.
        n.sortOutEdges(s);
        n.sortInEdges(t);

        // Runs only when the first in-edge is strong and the last weak. The trailing run of weak
        // edges is found, and each weak edge in turn is moved to the slot among the earlier edges
        // where the running balance (+1 for each edge oc1 puts after it, −1 for each it puts
        // before) is lowest. Example: with [S1, S2, W], where oc1 puts S1 before W and S2 after
        // it, the balance goes −1 then 0, so W moves in front of S2, giving [S1, W, S2].
        if (n.inDegree() > 1) {
          Edge loe = n.lastInEdge();
          PortConstraint lpc = getTargetConstraint(loe);
          Edge foe = n.firstInEdge();
          PortConstraint fpc = getTargetConstraint(foe);
          if ((lpc == null || !lpc.isStrong()) && fpc != null && fpc.isStrong()) {
            // find the first edge of the trailing run of weak edges
            for (Edge pe = loe.prevInEdge(); pe != null; pe = pe.prevInEdge()) {
              lpc = getTargetConstraint(pe);
              if (lpc != null && lpc.isStrong()) {
                break;
              }
              loe = pe;
            }

            // move each weak edge to the position with the lowest balance
            while (loe != null) {
              Edge boe = foe;
              int bal = 0, min = 0;
              for (Edge eo = foe; eo != loe; eo = eo.nextInEdge()) {
                int c = oc1.compare(eo, loe);
                if (c < 0) {
                  --bal;
                  if (bal < min) { min = bal; boe = eo.nextInEdge(); }
                }
                if (c > 0) { ++bal; }
              }

              // loe is advanced before the move, and boe never lies past soe, so moving soe does
              // not disturb the edges still to be visited.
              Edge soe = loe;
              loe = loe.nextInEdge();
              if (boe != soe) {
                // soe keeps its place among its source's out-edges (after soe.prevOutEdge()) and
                // is re-inserted just before boe among n's in-edges.
                graph.changeEdge(soe, soe.source(), soe.prevOutEdge(), 0, n,
                                 boe, 1);
              }
            }
          }
        }

        // Same reordering for out-edges with oc0; here changeEdge keeps the edge's place among its
        // target's in-edges and moves it before boe among n's out-edges.
        if (n.outDegree() > 1) {
          Edge loe = n.lastOutEdge();
          PortConstraint lpc = getSourceConstraint(loe);
          Edge foe = n.firstOutEdge();
          PortConstraint fpc = getSourceConstraint(foe);
          if ((lpc == null || !lpc.isStrong()) && fpc != null && fpc.isStrong()) {
            for (Edge pe = loe.prevOutEdge(); pe != null; pe = pe.prevOutEdge()) {
              lpc = getSourceConstraint(pe);
              if (lpc != null && lpc.isStrong()) {
                break;
              }
              loe = pe;
            }

            while (loe != null) {
              Edge boe = foe;
              int bal = 0, min = 0;
              for (Edge eo = foe; eo != loe; eo = eo.nextOutEdge()) {
                int c = oc0.compare(eo, loe);
                if (c < 0) {
                  --bal;
                  if (bal < min) { min = bal; boe = eo.nextOutEdge(); }
                }
                if (c > 0) { ++bal; }
              }

              Edge soe = loe;
              loe = loe.nextOutEdge();
              if (boe != soe) {
                graph.changeEdge(soe, n, boe, 1, soe.target(),
                                 soe.prevInEdge(), 0);
              }
            }
          }
        }


        reversedEdges.clear();
        reversedEdges2.clear();


        // rankY is the node's place in its layer and anchors the fractional order of its port
        // dummies.
        double rankY = yOrder.getDouble(n);
        {
          // collect outgoing edges
          PortConstraint prev = null;
          for (Edge e0 = n.firstOutEdge(); e0 != null; e0 = e0.nextOutEdge()) {
            PortConstraint pc = getSourceConstraint(e0);
            // Sides are rotated so south becomes index 1: from comes from the previous edge's side
            // (south if none), to from the next edge in order with a non-null constraint (east if
            // none), and the switch maps the chosen rotated index back to a side byte. Example: a
            // lone unconstrained edge gets from = (2 + 3) % 4 = 1 and to = (1 + 3) % 4 = 0, so
            // side 1, PortConstraint.create((byte) 2), south.
            if (distributePorts && (pc == null || pc.isAtAnySide())) {
              // pick a side between the sides of the neighboring constrained edges
              int from = ((prev != null ? sideToIndex(prev.getSide(), 2) : 2) + 3) % 4;
              PortConstraint next = null;
              for (Edge e1 = e0.nextOutEdge(); e1 != null && next == null; e1 = e1.nextOutEdge()) {
                next = getSourceConstraint(e1);
              }
              int to = ((next != null ? sideToIndex(next.getSide(), 1) : 1) + 3) % 4;
              int side;
              // Example: a west previous edge (index 3) gives from 2 and an east next edge (index
              // 1) gives to 0, so this first test holds and the edge goes south, between them.
              if (from >= 1 && to <= 1) {
                side = 1;
              } else if (from > 1 && to > 1) {
                side = Math.min(from, to);
              } else {
                side = Math.max(from, to);
              }
              switch (side) {
                case 0:
                  pc = PortConstraint.create((byte) 4);
                  break;
                case 1:
                  pc = PortConstraint.create((byte) 2);
                  break;
                case 3:
                  pc = PortConstraint.create((byte) 1);
                  break;
                default:
                  pc = PortConstraint.create((byte) 8);
                  break;
              }
            }
            // prev holds the possibly chosen constraint, so sides chosen for a run of weak edges
            // build on each other.
            prev = pc;

            // South out edges stay on the node in the center group; east, west and north ones also
            // go into a dummy list. Whether an edge is added with addFirst or add decides its
            // order inside its group and so its order along the side.
            if (pc == null || pc.isAtAnySide() || pc.isAtSouth()) {
              np.getCenterPorts(2).edges.addFirst(e0);
            } else if(pc.isAtEast()) {
              np.getSecondPorts(1).edges.add(e0);
              reversedEdges2.addFirst(e0);
            } else if(pc.isAtWest()) {
              np.getFirstPorts(3).edges.addFirst(e0);
              reversedEdges.add(e0);
            } else if(pc.isAtNorth()){
              np.getFirstPorts(0).edges.addFirst(e0);
              reversedEdges.add(e0);
            }
          }
        }

        {
          // collect incoming edges
          PortConstraint prev = null;
          for (Edge e0 = n.firstInEdge(); e0 != null; e0 = e0.nextInEdge()) {
            PortConstraint pc = getTargetConstraint(e0);
            // Same choice for in edges, rotated so north becomes index 2. Example: a lone
            // unconstrained in edge gets from = (2 + 2) % 4 = 0 and to = (1 + 2) % 4 = 3, so side
            // 2 and PortConstraint.create((byte) 1), north.
            if (distributePorts && (pc == null || pc.isAtAnySide())) {
              int from = ((prev != null ? sideToIndex(prev.getSide(), 2) : 2) + 2) % 4;
              PortConstraint next = null;
              for (Edge e1 = e0.nextInEdge(); e1 != null && next == null; e1 = e1.nextInEdge()) {
                next = getTargetConstraint(e1);
              }
              int to = ((next != null ? sideToIndex(next.getSide(), 1) : 1) + 2) % 4;
              int side;
              if (from <= 2 && to >= 2) {
                side = 2;
              } else if (from > 2 && to > 2) {
                side = Math.min(from, to);
              } else {
                side = Math.max(from, to);
              }
              switch (side) {
                case 0:
                  pc = PortConstraint.create((byte) 2);
                  break;
                case 1:
                  pc = PortConstraint.create((byte) 8);
                  break;
                case 3:
                  pc = PortConstraint.create((byte) 4);
                  break;
                default:
                  pc = PortConstraint.create((byte) 1);
                  break;
              }
            }
            prev = pc;

            // North in edges stay on the node; the others need a port dummy, east ones after the
            // node, west and south ones before it.
            if (pc == null || pc.isAtNorth() || pc.isAtAnySide()) {
              np.getCenterPorts(0).edges.add(e0);
            } else if (pc.isAtEast()) {
              np.getFirstPorts(1).edges.add(e0);
              reversedEdges2.addFirst(e0);
            } else if (pc.isAtWest()) {
              np.getSecondPorts(3).edges.addFirst(e0);
              reversedEdges.add(e0);
            } else if(pc.isAtSouth()) {
              np.getSecondPorts(2).edges.addFirst(e0);
              reversedEdges.add(e0);
            }
          }
        }

        // cp and ports fall back to the shared empty NodePorts, so the per-side loops below can
        // read all nine groups without null checks; hasCC and hasNC mark which ones came from
        // portRouter and edgeChannelRouter.
        NodePorts ports  =  emptyPorts;
        NodePorts cp  =  emptyPorts;

        boolean hasCC = false;
        boolean hasNC = false;
        if (portRouter.hasNodePorts(n)) {
          cp = portRouter.getNodePorts(n);
          hasCC = true;
        }
        if (edgeChannelRouter.d(n)) {
          ports  =  edgeChannelRouter.c(n);
          edgeChannelRouter.b(n, (d._c) ports);
          hasNC = true;
        }

        // Sides run from west (3) down to north (0). On each side the edges of all nine groups
        // share one spacing: first groups and then center groups are laid out from start in one
        // direction, and second groups from start measured from the opposite corner, since their
        // PortsInfo are mirrored.
        double ygap = getSpacing();
        for (int side = 3; side >= 0; --side) {

          PortsInfo leftPortsCC = cp.getFirstPorts(side);
          PortsInfo centerPortsCC = cp.getCenterPorts(side);
          PortsInfo rightPortsCC = cp.getSecondPorts(side);

          PortsInfo leftPortsNC = ports.getFirstPorts(side);
          PortsInfo centerPortsNC = ports.getCenterPorts(side);
          PortsInfo rightPortsNC = ports.getSecondPorts(side);

          PortsInfo leftPorts = np.getFirstPorts(side);
          PortsInfo centerPorts = np.getCenterPorts(side);
          PortsInfo rightPorts = np.getSecondPorts(side);

          // 获取有多少条边以该侧边为起点或终点
          int ec = leftPortsCC.edges.size() + centerPortsCC.edges.size() + rightPortsCC.edges.size() +
              leftPortsNC.edges.size() + centerPortsNC.edges.size() + rightPortsNC.edges.size() +
              leftPorts.edges.size() + centerPorts.edges.size() + rightPorts.edges.size();
          // w is the node's height on east and west sides and its width on north and south.
          double w = np.length(side);

          // Example: w = 100, ec = 3 and portSpacingFactor 0.5 give segLen 100 / 3 ≈ 33.3 and
          // start ≈ 16.7, so the ports lie at about 16.7, 50 and 83.3.
          double segLen = computeSegmentSpacing(w, ec);
          double start = computeCenteredOffset(w , ec, segLen);

          // deltaPosition must be set before the reset calls below, because resetFirstPosition
          // subtracts it so that nextPosition returns the start value first.
          leftPorts.deltaPosition = segLen;
          centerPorts.deltaPosition = segLen;
          rightPorts.deltaPosition = segLen;

          if (hasCC) {
            leftPortsCC.deltaPosition = segLen;
            centerPortsCC.deltaPosition = segLen;
            rightPortsCC.deltaPosition = segLen;
          }
          if (hasNC) {
            leftPortsNC.deltaPosition = segLen;
            centerPortsNC.deltaPosition = segLen;
            rightPortsNC.deltaPosition = segLen;
          }

          // On east and west (odd sides) this node's first and second groups begin max(minGap −
          // ygap, 0) away from the side, on north and south at minGap; center groups get no rank
          // steps.
          if((side & 1) == 1) {
            leftPorts.setDeltaRankings(Math.max(minGap - ygap, 0), ygap);
            centerPorts.setDeltaRankings(0,0);
            rightPorts.setDeltaRankings(Math.max(minGap - ygap, 0), ygap);
          } else {
            leftPorts.setDeltaRankings(minGap, ygap);
            centerPorts.setDeltaRankings(0,0);
            rightPorts.setDeltaRankings(minGap, ygap);
          }

          leftPortsCC.setDeltaRankings(minGap, ygap);
          centerPortsCC.setDeltaRankings(minGap,0);
          rightPortsCC.setDeltaRankings(minGap, ygap);

          leftPortsNC.setDeltaRankings(minGap, ygap);

          if ((side & 1) == 1) {
            centerPortsNC.setDeltaRankings(Math.max(minGap - ygap, 0),0);
          } else {
            centerPortsNC.setDeltaRankings(minGap,0);
          }
          rightPortsNC.setDeltaRankings(minGap, ygap);

          // pos runs across the side, each group starting where the previous one's edges end
          // through nextFirstPosition. On odd sides the edgeChannelRouter group comes before this
          // node's own group, on even sides after it.
          double pos = start;
          if (hasCC) {
            leftPortsCC.reset(pos, 0);
            pos = leftPortsCC.nextFirstPosition();
          }

          if ((side & 1) == 1) {
            if (hasNC) {
              leftPortsNC.reset(pos, 0);
              pos = leftPortsNC.nextFirstPosition();
            }

            // Keeps the first segment length but sets the rank step to 0, so this group's
            // nextFirstRank becomes the larger of its first rank and that length.
            leftPorts.setDeltaRankings(Math.max(minGap - ygap, 0),0);
            leftPorts.reset(pos, 0);
            pos = leftPorts.nextFirstPosition();

          }
          else {
            leftPorts.reset(pos, 0);
            pos = leftPorts.nextFirstPosition();

            if (hasNC) {
              leftPortsNC.reset(pos, 0);
              pos = leftPortsNC.nextFirstPosition();
            }
          }

          if (hasCC) {
            centerPortsCC.reset(pos, 0);
            pos = centerPortsCC.nextFirstPosition();
          }

          centerPorts.reset(pos, 0);
          pos = centerPorts.nextFirstPosition();
          if (hasNC) {
            centerPortsNC.reset(pos, 0);
          }

          // The second groups restart from start because their positions are measured from the
          // other corner of the side.
          pos = start;
          if (hasCC) {
            rightPortsCC.reset(pos, 0);
            pos = rightPortsCC.nextFirstPosition();
          }

          if ((side & 1) == 1)
          {
            if (hasNC) {
              rightPortsNC.reset(pos, 0);
              pos = rightPortsNC.nextFirstPosition();
            }
            rightPorts.setDeltaRankings(Math.max(minGap - ygap, 0), 0);
            rightPorts.reset(pos, 0);
            pos = rightPorts.nextFirstPosition();

          } else
          {
            rightPorts.reset(pos, 0);
            pos = rightPorts.nextFirstPosition();
            if (hasNC) {
              rightPortsNC.reset(pos, 0);
              pos = rightPortsNC.nextFirstPosition();
            }
          }

          // edgeChannelRouter's endpoints are placed right away; this node's own side groups are
          // placed later by the connect methods in routeChannels, when their dummies are removed.
          if (hasNC) {
              assignPortLocations(leftPortsNC, n);
              assignPortLocations(centerPortsNC, n);
              assignPortLocations(rightPortsNC, n);
          }

          // connect the center edges to their port locations on the node
          distributePortLocations(centerPorts, n);

        }

        // sideRanks[side] becomes the rank at which the own and edgeChannelRouter center groups
        // start, beyond the side groups' segments. Without portRouter or edgeChannelRouter ports
        // it stays 0 and the center groups keep rank 0.
        double[] sideRanks = new double[4];
        if (hasCC || hasNC) {
          if (hasCC) {
            portRouter.advanceRanks(n);
          }
          for (int side = 3; side >= 0; --side) {
            PortsInfo leftPortsCC = cp.getFirstPorts(side);
            PortsInfo centerPortsCC = cp.getCenterPorts(side);
            PortsInfo rightPortsCC = cp.getSecondPorts(side);
            PortsInfo leftPortsNC = ports.getFirstPorts(side);
            PortsInfo centerPortsNC = ports.getCenterPorts(side);
            PortsInfo rightPortsNC = ports.getSecondPorts(side);
            PortsInfo leftPorts = np.getFirstPorts(side);
            PortsInfo centerPorts = np.getCenterPorts(side);
            PortsInfo rightPorts = np.getSecondPorts(side);

            // On east and west, ranks stack portRouter, then edgeChannelRouter, then this node's
            // groups; on north and south this node's groups come before the edgeChannelRouter
            // ones.
            if ((side & 1) == 1) {
              if (hasNC) {
                leftPortsNC.resetFirstRank(leftPortsCC.rank);
                rightPortsNC.resetFirstRank(rightPortsCC.rank);
                leftPorts.resetFirstRank(leftPortsNC.nextFirstRank());
                rightPorts.resetFirstRank(rightPortsNC.nextFirstRank());
              } else {
                leftPorts.resetFirstRank(leftPortsCC.rank);
                rightPorts.resetFirstRank(rightPortsCC.rank);
              }
              sideRanks[side] = Math.max(leftPorts.nextFirstRank(), rightPorts.nextFirstRank());
            } else {
              leftPorts.resetFirstRank(leftPortsCC.rank);
              rightPorts.resetFirstRank(rightPortsCC.rank);
              if (hasNC) {
                leftPortsNC.resetFirstRank(leftPorts.nextFirstRank());
                rightPortsNC.resetFirstRank(rightPorts.nextFirstRank());
                d._c ci = (d._c) ports;
                if (side == 0) {
                  sideRanks[side] = Math.max(leftPortsNC.nextFirstRank(ci.f[0]),
                                             rightPortsNC.nextFirstRank(ci.f[1]));
                } else {
                  sideRanks[side] = Math.max(leftPortsNC.nextFirstRank(ci.f[2]),
                                             rightPortsNC.nextFirstRank(ci.f[3]));
                }
                if (leftPortsNC.edges.size() > 0 || rightPortsNC.edges.size() > 0) {
                  // at least one edge ends here
                  sideRanks[side] = Math.max(minGap - getSpacing(), sideRanks[side]);
                }
              } else {
                sideRanks[side] = Math.max(leftPorts.nextFirstRank(), rightPorts.nextFirstRank());
                if (hasCC) {
                  sideRanks[side] = Math.max(sideRanks[side], centerPortsCC.rank);
                }
              }
            }

            // A non-empty portRouter center group pushes the center start one spacing past its
            // last rank.
            if (centerPortsCC.edges.size() > 0) {
              sideRanks[side] = Math.max(sideRanks[side], centerPortsCC.nextFirstRank() + getSpacing());
            }
            centerPorts.resetFirstRank(sideRanks[side]);
            if (hasNC) {
              centerPortsNC.resetFirstRank(sideRanks[side]);
            }
          }
        }

        // compute the max extents for the reported bounding box of the node
        if (hasNC) {
          d._c ci = (d._c) ports;
          double nbb = ci.e[1] * getSpacing();
          double nbf = ci.e[0] * getSpacing();

          setBorderValues(n,
            sideRanks[0],
            sideRanks[2],
            ports.nextFirstRank(3) + nbb, ports.nextFirstRank(1) + nbf);
        } else {
          // Without edgeChannelRouter ports, north and south extents come from maxRank and west
          // and east ones from nextFirstRank of this node's groups.
          setBorderValues(n,
                  np.maxRank(0),
                  np.maxRank(2),
                  np.nextFirstRank(3),
                  np.nextFirstRank(1));
        }

        ri.maxNodeHeight = Math.max(ri.maxNodeHeight, nl0.getHeight());
        // Port dummies are put into the node's own layer.
        Object layer = nodeLayers.get(n);

        // insert port dummies in front of the node for west and north edges
        if (!reversedEdges.isEmpty()) {
          // Dummies before the node take orders from rankY − 0.4 in steps of 0.1 / count, inside
          // [rankY − 0.4, rankY − 0.3): node order 5 with two edges gives 4.6 and 4.65. The
          // previous node's after-dummies stay inside [4.1, 4.2), so the ranges do not mix.
          double gapst = 0.1 / reversedEdges.size();
          double rsst = rankY - 0.4;
          for (ListCell tc = reversedEdges.firstCell(); tc != null; tc = tc.succ()) {
            Edge toe = (Edge) tc.getInfo();
            Node mid = graph.createNode();
            nodeKinds.set(mid, HierarchicLayouter.xz);
            graph.setSize(mid, 1, 0.5);
            nodeLayers.set(mid, layer);

            // The end at n moves to the dummy; its relative point is saved first and reset to the
            // origin, and the connect methods later move the end back to n.
            if (toe.source() == n) {
              dummyOrigins.set(mid, toe.source());
              savedSourcePoints.set(toe, graph.getSourcePointRel(toe));
              graph.setSourcePointRel(toe, YPoint.ORIGIN);
              graph.changeEdge(toe, mid, toe.target());
            }
            else {
              dummyOrigins.set(mid, toe.target());
              savedTargetPoints.set(toe, graph.getTargetPointRel(toe));
              graph.setTargetPointRel(toe, YPoint.ORIGIN);
              graph.changeEdge(toe, toe.source(), mid);
            }

            yOrder.setDouble(mid, rsst);
            // Inserting before nc leaves the cursor on n, so the loop does not reach these
            // dummies.
            nl.insertBefore(mid, nc);
            rsst += gapst;
          }
        }

        // insert port dummies behind the node for east edges
        if (!reversedEdges2.isEmpty()) {
          double gapst = 0.1 / reversedEdges2.size();
          // Dummies after the node take orders inside [rankY + 0.1, rankY + 0.2). Walking the list
          // from its last cell puts them after n in the order the edges were collected, since they
          // were added with addFirst.
          double rsst = rankY + 0.1;
          for (ListCell tc = reversedEdges2.lastCell(); tc != null; tc = tc.pred()) {
            Edge toe = (Edge) tc.getInfo();
            Node mid = graph.createNode();
            nodeKinds.set(mid, HierarchicLayouter.xz);
            graph.setSize(mid, 1, 0.5);
            nodeLayers.set(mid, layer);

            if (toe.source() == n) {
              dummyOrigins.set(mid, toe.source());
              savedSourcePoints.set(toe, graph.getSourcePointRel(toe));
              graph.setSourcePointRel(toe, YPoint.ORIGIN);
              graph.changeEdge(toe, mid, toe.target());
            }
            else {
              dummyOrigins.set(mid, toe.target());
              savedTargetPoints.set(toe, graph.getTargetPointRel(toe));
              graph.setTargetPointRel(toe, YPoint.ORIGIN);
              graph.changeEdge(toe, toe.source(), mid);
            }

            yOrder.setDouble(mid, rsst);
            // nc moves onto each new dummy, so the outer loop resumes after the last one.
            nc = nl.insertAfter(mid, nc);
            rsst += gapst;
          }
        }
      }
    }

    graph.disposeNodeMap(yOrder);
  }

  /**
   * Stores ymax as the node's primary (north) offset, ymin as its secondary (south) offset and
   * xmin and xmax as its left and right borders; each map is written only if it exists, so before
   * addBorderProviders nothing is stored.
   */
  private void setBorderValues(Node n, double ymax, double ymin, double xmin, double xmax) {
    if (primaryOffsets != null) {
      primaryOffsets.setDouble(n, ymax);
    }
    if (secondaryOffsets != null) {
      secondaryOffsets.setDouble(n, ymin);
    }
    if (leftBorders != null) {
      leftBorders.setDouble(n, xmin);
    }
    if (leftBorders != null) {
      leftBorders.setDouble(n, xmin);
    }
    if (rightBorders != null) {
      rightBorders.setDouble(n, xmax);
    }
  }

  /**
   * Left and right borders are published on the graph under Drawer.NODE_BORDER_LEFT and
   * NODE_BORDER_RIGHT; the two offset maps stay private to this class.
   */
  private void addBorderProviders() {
    leftBorders = graph.createNodeMap();
    rightBorders = graph.createNodeMap();
    graph.addDataProvider(Drawer.NODE_BORDER_LEFT, leftBorders);
    graph.addDataProvider(Drawer.NODE_BORDER_RIGHT, rightBorders);
    primaryOffsets = graph.createNodeMap();
    secondaryOffsets = graph.createNodeMap();
  }

  /**
   * Each map is dropped only if present, so calling this without addBorderProviders does nothing.
   */
  private void removeBorderProviders() {
    if (leftBorders != null) {
      graph.removeDataProvider(Drawer.NODE_BORDER_LEFT);
      graph.disposeNodeMap(leftBorders);
      leftBorders = null;
    }
    if (rightBorders != null) {
      graph.removeDataProvider(Drawer.NODE_BORDER_RIGHT);
      graph.disposeNodeMap(rightBorders);
      rightBorders = null;
    }
    if (primaryOffsets != null) {
      graph.disposeNodeMap(primaryOffsets);
      primaryOffsets = null;
    }
    if (secondaryOffsets != null) {
      graph.disposeNodeMap(secondaryOffsets);
      secondaryOffsets = null;
    }
  }


  /**
   * Divides the side into indegree − 1 gaps plus portSpacingFactor of a gap at each end. Example:
   * length 60, four edges and factor 0.5 give 60 / 4 = 15. For one or no edge the spacing is 0.
   */
  public double computeSegmentSpacing(double segmentsLength, int indegree) {
    return (indegree > 1) ? segmentsLength / (indegree - 1 + 2 * portSpacingFactor)
                         : 0;
  }

  /**
   * Offset of the first port that centers the run. Example: length 60, four edges and spacing 15
   * give (60 − 45) / 2 = 7.5, so ports at 7.5, 22.5, 37.5 and 52.5. With one or no edge the single
   * port sits at length / 2.
   */
  public double computeCenteredOffset(double segmentsLength, int indegree,
                                      double segmentSpacing) {
    return (indegree > 1) ? (segmentsLength - (segmentSpacing) *
                     (indegree - 1)) / 2
                         : (segmentsLength / 2);
  }

  //绘制边路由
  private void routeChannels() {
    // Goes down the rows once, moving each layer by the accumulated shift sst, sizing the channel
    // below it from the nodes' north and south offsets and, in compact mode or around group rows,
    // routing the channel's segments into sub-channels ygap apart. A second pass moves port
    // origins to the final node positions and reconnects side edges from their dummies; the bends
    // collected in edgeBends are written to the edge layouts only at the end.
    edgeBends = new HashMap();

    edgeChannelRouter.b(rows);

    double sst = 0; // accumulated vertical shift of the layers
    // Every segment added below has its ends at y −2000 and 2000; only their x values differ
    // between segments.
    ChannelRouter cr = new ChannelRouter(-1000, 1000);
    int layer = 0;
    double space = 0;
    double ygap = getSpacing();
    for (ListCell row = rows.firstCell(); row != null; row = row.succ(), ++layer) {
      LayerInfo ri = (LayerInfo) row.getInfo();
      NodeList sl = ri.nodes;// 选中的本层点

      double ust = Double.MAX_VALUE;
      double maxBottom = -Double.MAX_VALUE;
      double wrst = -Double.MAX_VALUE;
      // wrst is the lowest node bottom before the shift; ust and maxBottom are the layer's top and
      // bottom after it, widened by each node's north and south offsets.
      for (ListCell nc = sl.firstCell(); nc != null; nc = nc.succ()) {
        Node n = (Node) nc.getInfo();
        NodeLayout nl = graph.getNodeLayout(n);
        wrst = Math.max(wrst, nl.getY() + nl.getHeight());
        nl.setLocation(nl.getX(), nl.getY() + sst);
        ust = Math.min(ust, nl.getY() - primaryOffsets.getDouble(n));
        maxBottom = Math.max(maxBottom, nl.getY() + nl.getHeight() + secondaryOffsets.getDouble(n));
      }
      Object layerKind = HierarchicLayouter.b(sl, nodeKinds);

      // space below the nodes of this layer
      double oy = maxBottom - (wrst + sst) + ri.bottomMargin;
      // rb sums the channel height: oy, then the room above the next layer, then routed tracks or
      // a fixed gap. Example: node bottoms 100 and 90 with south offsets 0 and 20 and no shift
      // give maxBottom 110, wrst 100 and oy 10.
      double rb = oy;

      ri.minY = ust;
      ri.maxY = maxBottom;

      if (row.succ() != null) {
        LayerInfo ri2 = (LayerInfo) row.succ().getInfo();
        LayerInfo ri3 = null;
        if (row.succ().succ() != null) {
          ri3 = (LayerInfo) row.succ().succ().getInfo();
        }

        // The next index is checked against groupRouter.d() and groupRouter.c() to set hasGroupTop
        // and hasGroupBottom; rows found that way are removed from rows further down and their
        // nodes placed inside this channel, so layer is advanced past them and nextRi is the first
        // row after them.
        Object groupID1 = new Integer(layer + 1);

        boolean hasGroupTop = false;
        boolean hasGroupBottom = false;
        if (groupRouter != null && (groupRouter.d()).contains(groupID1)) {
          hasGroupTop = true;
          hasGroupBottom = ri3 != null && (groupRouter.c()).contains(new Integer(layer + 2));
        } else if (groupRouter != null && (groupRouter.c()).contains(groupID1)) {
          hasGroupBottom = true;
        }

        // the layer that follows the group layers
        LayerInfo nextRi;
        if (hasGroupTop && hasGroupBottom) {
          nextRi = (LayerInfo) row.succ().succ().succ().getInfo();
          layer += 2;
        } else if (hasGroupTop || hasGroupBottom) {
          nextRi = (LayerInfo) row.succ().succ().getInfo();
          ++layer;
        } else {
          nextRi = ri2;
        }

        Object nextKind = HierarchicLayouter.b(nextRi.nodes, nodeKinds);
        double topSpace = 0;
        double minLowSpace = 0;
        double minUpSpace = 0;
        boolean lowerSpace = true;

        // topSpace is the least height for the whole gap: a layer of kind HierarchicLayouter.yz
        // adds max(minGap, nodeGap / 2), two yz layers next to each other use max(minGap, nodeGap)
        // and turn off lowerSpace, and if either kind is HierarchicLayouter.qz nothing is
        // reserved. Example: minGap 10 and nodeGap 30 give 15 for one yz layer and 30 for two.
        if (layerKind != HierarchicLayouter.qz && nextKind != HierarchicLayouter.qz) {
          if (layerKind == HierarchicLayouter.yz) {
            topSpace = Math.max(minGap, nodeGap * 0.5);
          }
          if (nextKind == HierarchicLayouter.yz) {
            topSpace += Math.max(minGap, nodeGap * 0.5);
            if (layerKind == nextKind) {
              topSpace = Math.max(minGap, nodeGap);
              lowerSpace = false;
            }
          }
        }

        // A yz layer on either side also requires minGap of clearance; overlap and lowerOverlap
        // below are how far oy and space fall short of it.
        boolean upperNeedsGap = false;
        if (layerKind == HierarchicLayouter.yz) {
          minUpSpace = minGap;
          upperNeedsGap = true;
        }
        boolean lowerNeedsGap = false;
        if (nextKind == HierarchicLayouter.yz) {
          minLowSpace = minGap;
          lowerNeedsGap = true;
        }

        // top extents of the next layer
        double yp = Double.MAX_VALUE;
        double ust2 = Double.MAX_VALUE;
        for (ListCell nc = nextRi.nodes.firstCell(); nc != null; nc = nc.succ()) {
          Node n = (Node) nc.getInfo();
          NodeLayout nl0 = graph.getNodeLayout(nc.getInfo());
          yp = Math.min(yp, nl0.getY());
          ust2 = Math.min(ust2, nl0.getY() - primaryOffsets.getDouble(n));
        }
        // space is how far the next layer's north offsets reach above its top nodes, plus its top
        // margin.
        space = yp - ust2 + nextRi.topMargin;

        rb += space;
        double overlap = oy < minUpSpace ? minUpSpace - oy : 0.0;
        double lowerOverlap = space < minLowSpace ? minLowSpace - space : 0.0;

        cr.setChannel(-1000, 1000, (byte) 1);

        if (!hasGroupTop && !hasGroupBottom) {
          // Compact mode adds each out edge of this layer whose two ends differ in x as one
          // segment in the channel.
          if (compactPorts) {
            // route all non-vertical edges in the channel
            for (ListCell nc = sl.firstCell(); nc != null; nc = nc.succ()) {
              for (Edge eo = ((Node) nc.getInfo()).firstOutEdge(); eo != null; eo = eo.nextOutEdge()) {
                YPoint sp = graph.getSourcePointAbs(eo);
                YPoint tp = graph.getTargetPointAbs(eo);
                if (sp.x != tp.x) {
                  cr.addSegment(eo, new YPoint(sp.x, -2000), new YPoint(tp.x, 2000));
                }
              }
            }
            cr.route();
            int count = cr.getSubChannelCount();
            // Each sub-channel beyond the first adds ygap, and the channel is padded above and
            // below by at least ygap, or max(minGap, ygap) next to yz layers. Example: three
            // sub-channels, ygap 20 and no yz layers add 2 × 20 + 20 + 20 = 80. With no segments
            // one ygap is added only if there was offset room.
            if (count > 0) {
              overlap = Math.max(overlap, upperNeedsGap ? Math.max(minGap, ygap) : ygap);
              lowerOverlap = Math.max(lowerOverlap, lowerNeedsGap ? Math.max(minGap, ygap) : ygap);
              rb += (count - 1) * ygap + overlap + lowerOverlap;
            } else {
              overlap = 0;
              lowerOverlap = 0;
              if (space > 0 || oy > 0) {
                rb += ygap;
              }
            }
            double channelY;
            // A channel smaller than topSpace is centered in it and the difference is added to
            // sst, which moves all later layers. Example: rb 30 and topSpace 50 move the channel
            // down 10 and add 20 to sst.
            if (rb < topSpace) {
              channelY = yp + sst + oy + overlap + (topSpace - rb) * 0.5;
              sst += topSpace - rb;
            } else {
              channelY = yp + sst + oy + overlap;
            }
            for (Iterator it = cr.segmentKeys(); it.hasNext(); ) {
              Edge edge = (Edge) it.next();
              YPoint sp = graph.getSourcePointAbs(edge);
              YPoint tp = graph.getTargetPointAbs(edge);
              // Each routed edge gets two bends at its sub-channel's y, one at its source x and
              // one at its target x.
              double segY = channelY + cr.getSubChannelRank(edge) * ygap;
              YList routePoints = getEdgeBends(edge);
              routePoints.add(new YPoint(sp.x, segY));
              routePoints.add(new YPoint(tp.x, segY));
            }
          } else {
            // Without compact ports nothing is routed here; the gap just gets topSpace, which
            // becomes nodeGap as soon as one out edge's ends differ by more than 2 in x.
            if (lowerSpace) {
              // check if all edges go (almost) vertical
              boolean allStraight = true;
              for (ListCell nc = sl.firstCell(); nc != null && allStraight; nc = nc.succ()) {
                for (Edge eo = ((Node) nc.getInfo()).firstOutEdge(); eo != null; eo = eo.nextOutEdge()) {
                  YPoint sp = graph.getSourcePointAbs(eo);
                  YPoint tp = graph.getTargetPointAbs(eo);
                  if (Math.abs(sp.x - tp.x) > 2.0) {
                    allStraight = false;
                    break;
                  }
                }
              }
              if (!allStraight) {
                topSpace = nodeGap;
              }
            } else {
              topSpace = Math.max(minGap, nodeGap);
            }
            rb += topSpace;
          }
        } else if (hasGroupTop && hasGroupBottom) {
          // Both group rows leave rows, so the outer loop continues with nextRi; their nodes are
          // placed at channelY or at their group's sub-channel.
          rows.removeCell(row.succ().succ());
          rows.removeCell(row.succ());

          for (ListCell nc = ri2.nodes.firstCell(); nc != null; nc = nc.succ()) {
            Node n = (Node) nc.getInfo();
            // A node of degree 2 counts as ungrouped without asking groupRouter. For an ungrouped
            // top-row node whose out-target is also ungrouped, one segment from its in-edge source
            // x to the target x of tn's out edge is added under n.firstInEdge().
            Object groupID = n.degree() == 2 ? null : groupRouter.b(n);
            if (groupID == null) {
              Node tn = n.firstOutEdge().target();
              if ((tn.degree() == 2 ? null : groupRouter.b(tn)) == null) {
                YPoint sp = graph.getSourcePointAbs(n.firstInEdge());
                YPoint tp = graph.getTargetPointAbs(tn.firstOutEdge());
                if (sp.x != tp.x) {
                  cr.addSegment(n.firstInEdge(), new YPoint(sp.x, -2000), new YPoint(tp.x, 2000));
                }
              }
            } else {
              // In-edges of a grouped node are added as one group under groupID, ending at the
              // node's x; its out-edges either share a fresh key or go singly, and out-edges to a
              // node of the same group get no segment.
              double xp = graph.getCenterX(n);
              YPoint gp = new YPoint(xp, -2000);
              for (Edge eo = n.firstInEdge(); eo != null; eo = eo.nextInEdge()) {
                YPoint sp = graph.getSourcePointAbs(eo);
                if (sp.x != gp.x) {
                  cr.addGroupSegment(eo, groupID, new YPoint(sp.x, -2000), gp);
                }
              }
              Object postGroupID = null;
              if (groupSegments) {
                // new Object() is unique, so only this node's out-edges share the key.
                postGroupID = new Object();
              }
              for (Edge eo = n.firstOutEdge(); eo != null; eo = eo.nextOutEdge()) {
                Node tn = eo.target();
                YPoint sp0 = new YPoint(xp, -2000);
                Object tGroup = tn.degree() == 2 ? null : groupRouter.b(tn);
                if (tGroup == null) {
                  YPoint tp = graph.getTargetPointAbs(tn.firstOutEdge());
                  if (tp.x != sp0.x) {
                    YPoint np = new YPoint(tp.x, 2000);
                    if (groupSegments) {
                      cr.addGroupSegment(eo, postGroupID, sp0, np);
                    } else {
                      cr.addSegment(eo, sp0, np);
                    }
                  }
                } else if (!tGroup.equals(groupID)) {
                  YPoint np = new YPoint(graph.getCenterX(tn), 2000);
                  if (sp0.x != np.x) {
                    cr.addSegment(eo, sp0, np);
                  }
                }
              }
            }
          }

          // Grouped bottom-row nodes add their out-edges under groupID and the passages of
          // ungrouped sources, keyed by the source's in-edge fe, under a fresh per-node key.
          for (ListCell nc = ri3.nodes.firstCell(); nc != null; nc = nc.succ()) {
            Node n = (Node) nc.getInfo();
            Object groupID = n.degree() == 2 ? null : groupRouter.b(n);
            if (groupID != null) {
              double xp = graph.getCenterX(n);
              YPoint gp = new YPoint(xp, 2000);
              for (Edge eo = n.firstOutEdge(); eo != null; eo = eo.nextOutEdge()) {
                YPoint tp = graph.getTargetPointAbs(eo);
                if (gp.x != tp.x) {
                  cr.addGroupSegment(eo, groupID, gp, new YPoint(tp.x, 2000));
                }
              }
              YPoint tp0 = new YPoint(xp, 2000);
              Object preGroupID = null;
              if (groupSegments) {
                preGroupID = new Object();
              }
              for (Edge eo = n.firstInEdge(); eo != null; eo = eo.nextInEdge()) {
                Node sn = eo.source();
                if ((sn.degree() == 2 ? null : groupRouter.b(sn)) == null) {
                  Edge fe = sn.firstInEdge();
                  YPoint sp = graph.getSourcePointAbs(fe);
                  if (sp.x != tp0.x) {
                    YPoint np = new YPoint(sp.x, -2000);
                    if (groupSegments) {
                      cr.addGroupSegment(fe, preGroupID, np, tp0);
                    } else {
                      cr.addSegment(fe, np, tp0);
                    }
                  }
                }
              }
            }
          }
          // Routing, sizing and channelY follow the compact-mode rules, except that the padding is
          // plain ygap.
          cr.route();
          int count = cr.getSubChannelCount();
          if (count > 0) {
            overlap = Math.max(overlap, ygap);
            lowerOverlap = Math.max(lowerOverlap, ygap);
            rb += (count - 1) * ygap + overlap + lowerOverlap;
          } else {
            overlap = 0;
            lowerOverlap = 0;
            if (space > 0 || oy > 0) {
              rb += ygap;
            }
          }
          double channelY;
          if (rb < topSpace) {
            channelY = yp + sst + oy + overlap + (topSpace - rb) * 0.5;
            sst += topSpace - rb;
          } else {
            channelY = yp + sst + oy + overlap;
          }

          // Top-row nodes move to channelY; ungrouped pairs are aligned under their in-edge source
          // and above their out-edge target, with the passage bent at its sub-channel y, and
          // grouped nodes move to their group's sub-channel when it has one.
          for (ListCell nc = ri2.nodes.firstCell(); nc != null; nc = nc.succ()) {
            Node n = (Node) nc.getInfo();
            double cx = graph.getCenterX(n);
            graph.setCenter(n, cx, channelY);
            Object groupID = n.degree() == 2 ? null : groupRouter.b(n);
            if (groupID == null) {
              Node tn = n.firstOutEdge().target();
              if ((tn.degree() == 2 ? null : groupRouter.b(tn)) == null) {
                Edge se = n.firstInEdge();
                YPoint sp = graph.getSourcePointAbs(se);
                YPoint tp = graph.getTargetPointAbs(tn.firstOutEdge());
                graph.setCenter(n, sp.x, channelY);
                graph.setCenter(tn, tp.x, channelY);
                if (sp.x != tp.x) {
                  double segY = channelY + cr.getSubChannelRank(se) * ygap;
                  graph.setTargetPointAbs(se, new YPoint(sp.x, segY));
                  graph.setSourcePointAbs(tn.firstOutEdge(), new YPoint(tp.x, segY));
                }
                // n's out edge is made to start where se ends and to end where tn's out edge
                // starts, so the three edges join into one path.
                graph.setSourcePointAbs(n.firstOutEdge(), graph.getTargetPointAbs(se));
                graph.setTargetPointAbs(n.firstOutEdge(), graph.getSourcePointAbs(tn.firstOutEdge()));
              }
            } else {
              if (cr.containsGroupKey(groupID)) {
                double groupY = channelY + cr.getGroupSubChannelRank(groupID) * ygap;
                graph.setCenter(n, cx, groupY);
                for (Edge se = n.firstInEdge(); se != null; se = se.nextInEdge()) {
                  YPoint sp = graph.getSourcePointAbs(se);
                  if (sp.x != cx) {
                    double segY = channelY + cr.getSubChannelRank(se) * ygap;
                    graph.setTargetPointAbs(se, new YPoint(sp.x, segY));
                  } else {
                    // An in-edge already at the node's x ends at the group's y instead of a
                    // sub-channel.
                    graph.setTargetPointAbs(se, new YPoint(sp.x, groupY));
                  }
                }
              }
              for (Edge eo = n.firstOutEdge(); eo != null; eo = eo.nextOutEdge()) {
                Node tn = eo.target();
                Object tGroup = tn.degree() == 2 ? null : groupRouter.b(tn);
                if (tGroup == null) {
                  YPoint tp = graph.getTargetPointAbs(tn.firstOutEdge());
                  graph.setCenter(tn, cx, channelY);
                  if (tp.x != cx) {
                    double segY = channelY + cr.getSubChannelRank(eo) * ygap;
                    graph.setTargetPointAbs(eo, new YPoint(cx, segY));
                    graph.setSourcePointAbs(tn.firstOutEdge(), new YPoint(tp.x, segY));
                  }
                } else {
                  double cx2 = graph.getCenterX(tn);
                  graph.setCenter(tn, cx2, channelY);
                  if (!tGroup.equals(groupID) && cx != cx2) {
                    double segY = channelY + cr.getSubChannelRank(eo) * ygap;
                    YList routePoints = getEdgeBends(eo);
                    routePoints.add(new YPoint(cx, segY));
                    routePoints.add(new YPoint(cx2, segY));
                  }
                }
              }
            }
          }

          // Bottom-row grouped nodes go to their group's sub-channel y, or to channelY if their
          // group had no segment, and passages into them are bent at their sub-channel.
          for (ListCell nc = ri3.nodes.firstCell(); nc != null; nc = nc.succ()) {
            Node n = (Node) nc.getInfo();
            Object groupID = n.degree() == 2 ? null : groupRouter.b(n);
            if (groupID != null) {
              double cx = graph.getCenterX(n);
              if (cr.containsGroupKey(groupID)) {
                double groupY = channelY + cr.getGroupSubChannelRank(groupID) * ygap;
                graph.setCenter(n, cx, groupY);
                for (Edge se = n.firstOutEdge(); se != null; se = se.nextOutEdge()) {
                  YPoint tp = graph.getTargetPointAbs(se);
                  if (tp.x != cx) {
                    double segY = channelY + cr.getSubChannelRank(se) * ygap;
                    graph.setSourcePointAbs(se, new YPoint(tp.x, segY));
                  } else {
                    graph.setSourcePointAbs(se, new YPoint(tp.x, groupY));
                  }
                }
              } else {
                graph.setCenter(n, cx, channelY);
              }
              for (Edge se2 = n.firstInEdge(); se2 != null; se2 = se2.nextInEdge()) {
                Node sn = se2.source();
                if ((sn.degree() == 2 ? null : groupRouter.b(sn)) == null) {
                  Edge fe = sn.firstInEdge();
                  YPoint sp = graph.getSourcePointAbs(fe);
                  if (sp.x != cx) {
                    double segY = channelY + cr.getSubChannelRank(fe) * ygap;
                    graph.setTargetPointAbs(fe, new YPoint(sp.x, segY));
                    graph.setSourcePointAbs(se2, new YPoint(cx, segY));
                  }
                }
              }
            }
          }
        } else if (hasGroupTop) {
          // Only a group top row: its nodes sit in this channel, ungrouped ones aligned under
          // their in-edge source.
          rows.removeCell(row.succ());

          for (ListCell nc = ri2.nodes.firstCell(); nc != null; nc = nc.succ()) {
            Node n = (Node) nc.getInfo();
            Object groupID = n.degree() == 2 ? null : groupRouter.b(n);
            if (groupID == null) {
              YPoint sp = graph.getSourcePointAbs(n.firstInEdge());
              YPoint tp = graph.getTargetPointAbs(n.firstOutEdge());
              if (sp.x != tp.x) {
                cr.addSegment(n.firstInEdge(), new YPoint(sp.x, -2000), new YPoint(tp.x, 2000));
              }
            } else {
              double xp = graph.getCenterX(n);
              YPoint gp = new YPoint(xp, -2000);
              for (Edge eo = n.firstInEdge(); eo != null; eo = eo.nextInEdge()) {
                YPoint sp = graph.getSourcePointAbs(eo);
                if (sp.x != gp.x) {
                  cr.addGroupSegment(eo, groupID, new YPoint(sp.x, -2000), gp);
                }
              }
              Object postGroupID = null;
              if (groupSegments) {
                postGroupID = new Object();
              }
              for (Edge eo = n.firstOutEdge(); eo != null; eo = eo.nextOutEdge()) {
                YPoint sp0 = new YPoint(xp, -2000);
                YPoint tp = graph.getTargetPointAbs(eo);
                if (tp.x != sp0.x) {
                  YPoint np = new YPoint(tp.x, 2000);
                  if (groupSegments) {
                    cr.addGroupSegment(eo, postGroupID, sp0, np);
                  } else {
                    cr.addSegment(eo, sp0, np);
                  }
                }
              }
            }
          }
          cr.route();
          int count = cr.getSubChannelCount();
          if (count > 0) {
            overlap = Math.max(overlap, ygap);
            lowerOverlap = Math.max(lowerOverlap, ygap);
            rb += (count - 1) * ygap + overlap + lowerOverlap;
          } else {
            overlap = 0;
            lowerOverlap = 0;
            if (space > 0 || oy > 0) {
              rb += ygap;
            }
          }
          double channelY;
          if (rb < topSpace) {
            channelY = yp + sst + oy + overlap + (topSpace - rb) * 0.5;
            sst += topSpace - rb;
          } else {
            channelY = yp + sst + oy + overlap;
          }

          // Grouped nodes' out-edges to the next layer get two bends recorded in edgeBends at
          // their sub-channel y.
          for (ListCell nc = ri2.nodes.firstCell(); nc != null; nc = nc.succ()) {
            Node n = (Node) nc.getInfo();
            Object groupID = n.degree() == 2 ? null : groupRouter.b(n);
            if (groupID == null) {
              Edge se = n.firstInEdge();
              YPoint sp = graph.getSourcePointAbs(se);
              YPoint tp = graph.getTargetPointAbs(n.firstOutEdge());
              graph.setCenter(n, sp.x, channelY);
              if (sp.x != tp.x) {
                double segY = channelY + cr.getSubChannelRank(se) * ygap;
                graph.setTargetPointAbs(se, new YPoint(sp.x, segY));
                graph.setSourcePointAbs(n.firstOutEdge(), new YPoint(tp.x, segY));
              }
            } else {
              double cx = graph.getCenterX(n);
              if (cr.containsGroupKey(groupID)) {
                double groupY = channelY + cr.getGroupSubChannelRank(groupID) * ygap;
                graph.setCenter(n, cx, groupY);
                for (Edge se = n.firstInEdge(); se != null; se = se.nextInEdge()) {
                  YPoint sp = graph.getSourcePointAbs(se);
                  if (sp.x != cx) {
                    double segY = channelY + cr.getSubChannelRank(se) * ygap;
                    graph.setTargetPointAbs(se, new YPoint(sp.x, segY));
                  } else {
                    graph.setTargetPointAbs(se, new YPoint(sp.x, groupY));
                  }
                }
              } else {
                graph.setCenter(n, cx, channelY);
              }
              for (Edge eo = n.firstOutEdge(); eo != null; eo = eo.nextOutEdge()) {
                YPoint tp = graph.getTargetPointAbs(eo);
                if (tp.x != cx) {
                  double segY = channelY + cr.getSubChannelRank(eo) * ygap;
                  YList routePoints = getEdgeBends(eo);
                  routePoints.add(new YPoint(cx, segY));
                  routePoints.add(new YPoint(tp.x, segY));
                }
              }
            }
          }
        } else {
          // Only a group bottom row: the same pattern turned around, with ungrouped passages added
          // under n.firstOutEdge() and grouped nodes' in-edges bent at their sub-channel y.
          rows.removeCell(row.succ());

          for (ListCell nc = ri2.nodes.firstCell(); nc != null; nc = nc.succ()) {
            Node n = (Node) nc.getInfo();
            Object groupID = n.degree() == 2 ? null : groupRouter.b(n);
            if (groupID == null) {
              YPoint sp = graph.getSourcePointAbs(n.firstInEdge());
              YPoint tp = graph.getTargetPointAbs(n.firstOutEdge());
              if (sp.x != tp.x) {
                cr.addSegment(n.firstOutEdge(), new YPoint(sp.x, -2000), new YPoint(tp.x, 2000));
              }
            } else {
              double xp = graph.getCenterX(n);
              YPoint gp = new YPoint(xp, 2000);
              for (Edge eo = n.firstOutEdge(); eo != null; eo = eo.nextOutEdge()) {
                YPoint tp = graph.getTargetPointAbs(eo);
                if (gp.x != tp.x) {
                  cr.addGroupSegment(eo, groupID, gp, new YPoint(tp.x, 2000));
                }
              }
              Object preGroupID = null;
              if (groupSegments) {
                preGroupID = new Object();
              }
              for (Edge eo = n.firstInEdge(); eo != null; eo = eo.nextInEdge()) {
                YPoint tp0 = new YPoint(xp, 2000);
                YPoint sp = graph.getSourcePointAbs(eo);
                if (sp.x != tp0.x) {
                  YPoint np = new YPoint(sp.x, -2000);
                  if (groupSegments) {
                    cr.addGroupSegment(eo, preGroupID, np, tp0);
                  } else {
                    cr.addSegment(eo, np, tp0);
                  }
                }
              }
            }
          }
          cr.route();
          int count = cr.getSubChannelCount();
          if (count > 0) {
            overlap = Math.max(overlap, ygap);
            lowerOverlap = Math.max(lowerOverlap, ygap);
            rb += (count - 1) * ygap + overlap + lowerOverlap;
          } else {
            overlap = 0;
            lowerOverlap = 0;
            if (space > 0 || oy > 0) {
              rb += ygap;
            }
          }
          double channelY;
          if (rb < topSpace) {
            channelY = yp + sst + oy + overlap + (topSpace - rb) * 0.5;
            sst += topSpace - rb;
          } else {
            channelY = yp + sst + oy + overlap;
          }

          for (ListCell nc = ri2.nodes.firstCell(); nc != null; nc = nc.succ()) {
            Node n = (Node) nc.getInfo();
            Object groupID = n.degree() == 2 ? null : groupRouter.b(n);
            if (groupID == null) {
              Edge se = n.firstOutEdge();
              YPoint tp = graph.getTargetPointAbs(se);
              YPoint sp = graph.getSourcePointAbs(n.firstInEdge());
              graph.setCenter(n, sp.x, channelY);
              if (sp.x != tp.x) {
                double segY = channelY + cr.getSubChannelRank(se) * ygap;
                graph.setTargetPointAbs(n.firstInEdge(), new YPoint(sp.x, segY));
                graph.setSourcePointAbs(se, new YPoint(tp.x, segY));
              }
            } else {
              double cx = graph.getCenterX(n);
              if (cr.containsGroupKey(groupID)) {
                double groupY = channelY + cr.getGroupSubChannelRank(groupID) * ygap;
                graph.setCenter(n, cx, groupY);
                for (Edge se = n.firstOutEdge(); se != null; se = se.nextOutEdge()) {
                  YPoint tp = graph.getTargetPointAbs(se);
                  if (tp.x != cx) {
                    double segY = channelY + cr.getSubChannelRank(se) * ygap;
                    graph.setSourcePointAbs(se, new YPoint(tp.x, segY));
                  } else {
                    graph.setSourcePointAbs(se, new YPoint(tp.x, groupY));
                  }
                }
              } else {
                graph.setCenter(n, cx, channelY);
              }
              for (Edge eo = n.firstInEdge(); eo != null; eo = eo.nextInEdge()) {
                YPoint sp = graph.getSourcePointAbs(eo);
                if (sp.x != cx) {
                  double segY = channelY + cr.getSubChannelRank(eo) * ygap;
                  YList routePoints = getEdgeBends(eo);
                  routePoints.add(new YPoint(sp.x, segY));
                  routePoints.add(new YPoint(cx, segY));
                }
              }
            }
          }
        }
        // sst grows by the channel height rb plus yp − wrst, the difference between the next
        // layer's top and this layer's bottom before shifting.
        sst += rb + (yp - wrst);
      } else if (oy < minGap) {
        // keep a minimum space below the last layer
        ri.maxY += minGap - oy;
      }
    }

    // Self loops are visible again from here on and are routed once every layer has its final y.
    portRouter.unhideSelfLoops();
    portRouter.routeSelfLoops();

    for (ListCell row = rows.firstCell(); row != null; row = row.succ()) {
      LayerInfo ri = (LayerInfo) row.getInfo();
      NodeList sl = ri.nodes;
      // offset and ust are the layer's lower and upper limits including margins; vertical end
      // bends and side edges are taken out to them.
      double offset = ri.maxY + ri.bottomMargin;
      double ust = ri.minY - ri.topMargin;

      for (ListCell nc = sl.firstCell(); nc != null; nc = nc.succ()) {
        Node n = (Node)nc.getInfo();
        if (dummyOrigins.get(n) != null) {
          continue;
        }
        // np.update is needed because the node has moved by sst since its ports were laid out;
        // origins follow, while positions, ranks and edges stay.
        NodePorts np = (NodePorts)nodePortsMap.get(n);
        if (np != null) {
          // update node translation/position
          np.update(graph.getNodeLayout(n));

          if (!compactPorts) {
            for (ListCell pc = np.getCenterPorts(0).edges.firstCell();
                 pc != null; pc = pc.succ()) {
              Edge e0 = (Edge)pc.getInfo();
              YPoint cp0 = graph.getTargetPointAbs(e0);
              // A north center in-edge ending more than 12 below the layer top gets a bend at the
              // layer top straight above its end point, so it enters vertically; south center
              // out-edges get the same at the layer bottom.
              if (ust + 12 < cp0.y) {
                YList routePoints = getEdgeBends(e0);
                routePoints.addLast(new YPoint(cp0.x, ust));
              }
            }
            for (ListCell pc = np.getCenterPorts(2).edges.firstCell();
                  pc != null; pc = pc.succ()) {
                 Edge e0 = (Edge)pc.getInfo();
                 YPoint cp0 = graph.getSourcePointAbs(e0);
              if (offset - 12 > cp0.y) {
                YList routePoints = getEdgeBends(e0);
                routePoints.addFirst(new YPoint(cp0.x, offset));
              }
            }
          }
          // Each connect call moves the edges of one side group from their dummies back to n and
          // removes the dummies; their positions and ranks continue from where assignNodePorts
          // left the groups.
          connectNorthOutEdges(n, np.getFirstPorts(0), offset);
          connectNorthOutEdges(n, np.getSecondPorts(0), offset);
          connectSouthInEdges(n, np.getFirstPorts(2), ust);
          connectSouthInEdges(n, np.getSecondPorts(2), ust);
          connectSideOutEdges(n, np.getSecondPorts(1), offset);
          connectSideInEdges(n, np.getFirstPorts(1), ust);
          connectSideOutEdges(n, np.getFirstPorts(3), offset);
          connectSideInEdges(n, np.getSecondPorts(3), ust);
        } else if (!compactPorts) {
          // Nodes without NodePorts get the same vertical end bends on all their edges.
          for (Edge in = n.firstInEdge(); in != null; in = in.nextInEdge()) {
            YPoint cp0 = graph.getTargetPointAbs(in);
            if (ust + 12 < cp0.y) {
              YList routePoints = getEdgeBends(in);
              routePoints.addLast(new YPoint(cp0.x, ust));
            }
          }

          for(Edge out = n.firstOutEdge(); out != null; out = out.nextOutEdge()) {
            YPoint cp0 = graph.getSourcePointAbs(out);
            if (offset - 12 > cp0.y) {
              YList routePoints = getEdgeBends(out);
              routePoints.addFirst(new YPoint(cp0.x,offset));
            }
          }
        }
      }
    }

    // These edgeChannelRouter calls run after all port dummies are gone and before the bends are
    // applied.
    edgeChannelRouter.d();
    edgeChannelRouter.e(rows);

    // Bends are appended to each edge layout in list order, source side first.
    for (Iterator eit = edgeBends.entrySet().iterator(); eit.hasNext(); ) {
      Map.Entry me = (Map.Entry)eit.next();
      Edge edge = (Edge) me.getKey();
      YList list = (YList) me.getValue();
      EdgeLayout el = graph.getEdgeLayout(edge);
      for (ListCell lc = list.firstCell(); lc != null; lc = lc.succ()) {
        YPoint point = (YPoint) lc.getInfo();
        el.addPoint(point.x, point.y);
      }
    }
    edgeBends = null;
    // nodePortsMap and the saved points end here; dummyOrigins is freed in dispose.
    graph.disposeNodeMap(nodePortsMap);
    graph.disposeEdgeMap(savedSourcePoints);
    graph.disposeEdgeMap(savedTargetPoints);
  }

  /**
   * For each out edge of a side group, the source moves from its dummy back to n; a strong edge
   * gets its saved relative point, a weak one the group's next position on the side. The bends
   * then run horizontally to the dummy's x and down to rank, the layer's lower limit. Example:
   * point (100, 40), dummy at x 130, rank 90 gives bends (130, 40) and (130, 90).
   */
  private void connectSideOutEdges(Node n, PortsInfo np, double rank) {
    for (ListCell lc = np.edges.firstCell(); lc != null; lc = lc.succ()){
      // move this edge from its port dummy back to the node
      Edge edge = (Edge) lc.getInfo();

      YList routePoints = getEdgeBends(edge);
      Node oldSource = edge.source();
      YPoint aSP = graph.getSourcePointAbs(edge);
      double dx = aSP.x;

      // The edge is reconnected before its point is set, so the point is placed relative to n, not
      // to the dummy.
      graph.changeEdge(edge, n, edge.target());

      double y;
      if (hasStrongSourcePort(edge)) {
        graph.setSourcePointRel(edge,(YPoint)savedSourcePoints.get(edge));
        y = graph.getSourcePointAbs(edge).y;
      }
      else {
        YPoint p = np.calcPoint(np.nextPosition(), 0);
        graph.setSourcePointAbs(edge, p);
        y = p.y;
      }
      routePoints.addFirst(new YPoint(dx, rank));
      routePoints.addFirst(new YPoint(dx, y));

      graph.removeNode(oldSource);
    }
  }

  /**
   * Same as connectSideOutEdges for in edges: the appended bends go from the dummy's x at rank,
   * the layer's upper limit, down to the end point's y, from which the edge runs horizontally into
   * the side.
   */
  private void connectSideInEdges(Node n, PortsInfo np, double rank) {
    for (ListCell lc = np.edges.firstCell(); lc != null; lc = lc.succ()) {
        Edge edge = (Edge) lc.getInfo();

        YList routePoints = getEdgeBends(edge);
        Node oldTarget = edge.target();

        double dx = graph.getTargetPointAbs(edge).x;
        graph.changeEdge(edge, edge.source(), n);

        double y;
        if (hasStrongTargetPort(edge)) {
          graph.setTargetPointRel(edge, (YPoint) savedTargetPoints.get(edge));
          y = graph.getTargetPointAbs(edge).y;
        } else {
          YPoint p = np.calcPoint(np.nextPosition(), 0);
          graph.setTargetPointAbs(edge, p);
          y = p.y;
      }

        routePoints.addLast(new YPoint(dx, rank));
        routePoints.addLast(new YPoint(dx, y));
        graph.removeNode(oldTarget);
    }
  }

  /**
   * A north out edge leaves the top of n vertically to y, runs across to the dummy's x and down to
   * rank, the layer's lower limit; each edge takes the next rank from nextRank, so their
   * horizontal runs are stacked. Example: node top 200, first rank 0, firstSegmentLength 10,
   * deltaRank 20 and AbstractDrawer.z 0 give turns at y 180 and then 160.
   */
  private void connectNorthOutEdges(Node n, PortsInfo np, double rank) {
    for (ListCell lc = np.edges.firstCell(); lc != null; lc = lc.succ()) {
        Edge edge = (Edge) lc.getInfo();

        YList routePoints = getEdgeBends(edge);
        double y = np.calcY(0, np.nextRank());
        Node oldSource = edge.source();

        double dx = graph.getSourcePointAbs(edge).x;
        graph.changeEdge(edge, n, edge.target());

        double x;
        if (hasStrongSourcePort(edge)) {
          graph.setSourcePointRel(edge,(YPoint)savedSourcePoints.get(edge));
          x = graph.getSourcePointAbs(edge).x;
        } else {
          YPoint p = np.calcPoint(np.nextPosition(), 0);
          graph.setSourcePointAbs(edge, p);
          x = p.x;
        }

        routePoints.addFirst(new YPoint(dx, rank));
        routePoints.addFirst(new YPoint(dx, y));
        routePoints.addFirst(new YPoint(x, y));

        graph.removeNode(oldSource);
    }
  }

  /**
   * Same as connectNorthOutEdges for south in edges: the path comes down at the dummy's x from the
   * layer's upper limit to y below the node, across to x, and up into the bottom side.
   */
  private void connectSouthInEdges(Node n, PortsInfo np, double rank) {
    for (ListCell lc = np.edges.firstCell(); lc != null; lc = lc.succ()) {
        Edge edge = (Edge) lc.getInfo();

        // 基于边弯曲点列表处理
        YList routePoints = getEdgeBends(edge);
        double y = np.calcY(0, np.nextRank());
        Node oldTarget = edge.target();

        double dx = graph.getTargetPointAbs(edge).x;
        graph.changeEdge(edge, edge.source(), n);

        double x;
        if (hasStrongTargetPort(edge)) {
          graph.setTargetPointRel(edge,(YPoint)savedTargetPoints.get(edge));
          x = graph.getTargetPointAbs(edge).x;
        } else {
          YPoint p = np.calcPoint(np.nextPosition(), 0);
          graph.setTargetPointAbs(edge, p);
          x = p.x;
        }

        routePoints.addLast(new YPoint(dx, rank));
        routePoints.addLast(new YPoint(dx, y));
        routePoints.addLast(new YPoint(x, y));
        graph.removeNode(oldTarget);
    }
  }

  /**
   * Creates the list on first use; edgeBends exists only while routeChannels runs.
   */
  private YList getEdgeBends(Edge edge) {
    YList list = (YList)edgeBends.get(edge);
    if (list == null) {
      list = new YList();
      edgeBends.put(edge, list);
    }
    return list;
  }

  /**
   * Places weak endpoints of the group's edges at consecutive positions along the side; strong
   * ones keep their points and use no position. A hidden edge is unhidden just for the update and
   * hidden again.
   */
  private void assignPortLocations(PortsInfo pi, Node n) {
    boolean restore = false;
    for (ListCell lc = pi.edges.firstCell(); lc != null; lc = lc.succ()) {
      Edge e = (Edge) lc.getInfo();
      if (!graph.contains(e)) {
        restore = true;
        graph.unhide(e);
      }
      if (e.source() == n) {
        if (!hasStrongSourcePort(e)) {
          graph.setSourcePointAbs(e, pi.calcPoint(pi.nextPosition(), 0));
        }
      } else { // e.target() == n
        if (!hasStrongTargetPort(e)) {
          graph.setTargetPointAbs(e, pi.calcPoint(pi.nextPosition(), 0));
        }
      }
      if (restore) {
        restore = false;
        graph.hide(e);
      }
    }
  }

  /**
   * Spreads weak edges evenly between the strong ones of a group: before the first strong edge,
   * weak edges share the span from the group's first position to that edge; after each strong
   * edge, the weak ones up to the next strong edge, or up to maxPosition, share the span from it,
   * starting one step past it.
   */
  private void distributePortLocations(PortsInfo pi, Node n) {
    if (pi.edges.size() < 1) {
      return; // make sure that there is at least one edge...
    }
    int[] positionCount = new int[1];

    double[] span = new double[2];
    double pos = pi.firstPosition;
    double maxPos = pi.maxPosition();

    ListCell q = null;
    ListCell r = findStrongEdge(pi.edges.firstCell(), n, positionCount);
    // Example: three weak edges, firstPosition 10 and deltaPosition 20 give maxPosition 50 and l =
    // 2, so positions 10, 30 and 50. With weak, weak and a strong edge at 90, l = 2 and the step
    // 40 put the weak edges at 10 and 50.
    int l = positionCount[0] - ((r == null) ? 1 : 0);

    span[0] = pos;
    span[1] = maxPos;
    computeRange(q, r, pi, n, span);

    if (l > 0) {
      pi.deltaPosition = (span[1] - span[0])/l;
    }
    pi.resetFirstPosition(span[0]);

    boolean restore = false;

    for (ListCell lc = pi.edges.firstCell(); lc != null; lc = lc.succ())
    {
      Edge edge = (Edge) lc.getInfo();
      if (!graph.contains(edge)) {
        restore = true;
        graph.unhide(edge);
      }
      if (edge.source() == n) {
        if (hasStrongSourcePort(edge)) {
          // spread the following weak edges up to the next strong edge
          q = lc;
          r = findStrongEdge(lc.succ(), n, positionCount);
          // Example: a strong edge at 90 followed by two weak edges and no further strong one,
          // with maxPosition 150, gives l = 2 and step 30, so the weak edges go to 120 and 150.
          l = positionCount[0] + ((q != null) ? 1 : 0) + ((r != null) ? 1 : 0) - 1;
          span[0] = pos;
          span[1] = maxPos;
          computeRange(q, r, pi, n, span);

          if (l > 0) {
            pi.deltaPosition = (span[1] - span[0])/l;
            pi.resetFirstPosition(span[0] + pi.deltaPosition);
          }
        } else {
          graph.setSourcePointAbs(edge, pi.calcPoint(pi.nextPosition(), 0));
        }
      }
      else { // edge.target() == n
        if (hasStrongTargetPort(edge)) {
          q = lc;
          r = findStrongEdge(lc.succ(), n, positionCount);
          l = positionCount[0] + ((q != null) ? 1 : 0) + ((r != null) ? 1 : 0) - 1;
          span[0] = pos;
          span[1] = maxPos;
          computeRange(q, r, pi, n, span);

          if (l > 0) {
            pi.deltaPosition = (span[1] - span[0])/l;
            pi.resetFirstPosition(span[0] + pi.deltaPosition);
          }
        }
        else
        {
          graph.setTargetPointAbs(edge, pi.calcPoint(pi.nextPosition(), 0));
        }
      }
      if (restore) {
        restore = false;
        graph.hide(edge);
      }
    }
  }

  /**
   * Narrows span to the positions along the side of the bounding strong edges' current endpoints
   * at n: r sets the end, q the start. A missing bound leaves that entry as the caller set it.
   */
  private void computeRange(ListCell q, ListCell r, PortsInfo pi, Node n,
                            double[] span) {
    YPoint p;
    if (r != null) {
      Edge rEdge = (Edge) r.getInfo();
      p = (n == rEdge.source())
          ? graph.getSourcePointAbs(rEdge)
          : graph.getTargetPointAbs(rEdge);
      span[1] = pi.calcPosition(p.x, p.y);
    }

    if (q != null) {
      Edge qEdge = (Edge) q.getInfo();
      p = (n == qEdge.source())
          ? graph.getSourcePointAbs(qEdge)
          : graph.getTargetPointAbs(qEdge);
      span[0] = pi.calcPosition(p.x, p.y);
    }
  }

  /**
   * Returns the first cell at or after lc whose edge is strong at n and stores in distToStrong the
   * number of cells passed before it, or the number up to the end if none. Example: W, W, S gives
   * S's cell and 2; W, W gives null and 2; a null start gives null and 0.
   */
  private ListCell findStrongEdge(ListCell lc, Node n, int[] distToStrong) {
    if (lc == null) {
      distToStrong[0] = 0;
      return null;
    }
    int currPos = 0;
    Edge e = (Edge) lc.getInfo();
    boolean strong = (e.source() == n) ? hasStrongSourcePort(e) : hasStrongTargetPort(e);
    if (strong) {
      distToStrong[0] = currPos;
      return lc;
    }
    while (true) {
      lc = lc.succ();
      ++currPos;
      if (lc == null) {
        distToStrong[0] = currPos;
        return null;
      }
      e = (Edge) lc.getInfo();
      strong = (e.source() == n) ? hasStrongSourcePort(e) : hasStrongTargetPort(e);
      if (strong) {
        break;
      }
    }
    distToStrong[0] = currPos;
    return lc;
  }

  public EdgeList getRoutedEdges() {
    return edgeChannelRouter.f();
  }

  private PortConstraint getNodeConstraint(Node n) {
    if (hasSingleOutEdge(n)) {
      return getSourceConstraint(n.firstOutEdge());
    }
    return getTargetConstraint(n.firstInEdge());
  }

  /**
   * Null when the maps exist but the edge has no entry; the default south constraint only when no
   * maps were installed.
   */
  PortConstraint getSourceConstraint(Edge edge)
  {
    if (sourceConstraints == null)
      return defaultSourceConstraint;
    return (PortConstraint) sourceConstraints.get(edge);
  }

  /**
   * Same rule with the north default.
   */
  PortConstraint getTargetConstraint(Edge edge)
  {
    if (targetConstraints == null)
      return defaultTargetConstraint;
    return (PortConstraint) targetConstraints.get(edge);
  }

  /**
   * A null edge counts as weak.
   */
  private boolean hasStrongSourcePort(Edge edge) {
    if (edge == null) {
      return false;
    }
    PortConstraint pc = getSourceConstraint(edge);
    return pc != null && pc.isStrong();
  }

  private boolean hasStrongTargetPort(Edge edge) {
    if (edge == null) {
      return false;
    }
    PortConstraint pc = getTargetConstraint(edge);
    return pc != null && pc.isStrong();
  }

  private boolean hasSingleOutEdge(Node n) {
    return n.outDegree() == 1;
  }

  private boolean hasSingleInEdge(Node n) {
    return n.inDegree() == 1;
  }

  private int countSingleInNodes(NodeList nl) {
    int cnt = 0;
    for (ListCell nc = nl.firstCell(); nc != null; nc = nc.succ()) {
      if (hasSingleInEdge((Node)nc.getInfo())) {
        ++cnt;
      }
    }
    return cnt;
  }

  // maps a port constraint side to the side index 0 (north), 1 (east), 2 (south), 3 (west)
  static int sideToIndex(byte side, int defaultIndex) {
    // Any other side value yields defaultIndex; assignNodePorts passes 2 for a previous edge and 1
    // for a next one.
    switch (side) {
      case 1:
        return 0;
      case 2:
        return 2;
      case 4:
        return 1;
      case 8:
        return 3;
      default:
        return defaultIndex;
    }
  }

  public double getMinGap() {
    return minGap;
  }

  /**
   * Also forwarded to edgeChannelRouter and as portRouter's offset, like the spacing.
   */
  public void setMinGap(double minGap) {
    this.minGap = minGap;
    edgeChannelRouter.b(minGap);
    portRouter.setOffset(minGap);
  }

  public void setNodeGap(double nodeGap) {
    this.nodeGap = nodeGap;
  }

  public boolean getGroupSegments() {
    return groupSegments;
  }

  public void setGroupSegments(boolean groupSegments) {
    this.groupSegments = groupSegments;
  }

  /**
   * Orders in-edges so that those with a strong target constraint come first, ordered among
   * themselves by strongOrder, and all others follow by weakOrder. Example: a strong A and a weak
   * B put A before B whatever weakOrder says.
   */
  class TargetConstraintComparator implements Comparator {
    Comparator weakOrder;
    Comparator strongOrder;

    TargetConstraintComparator(Comparator weakOrder, Comparator strongOrder) {
      this.weakOrder = weakOrder;
      this.strongOrder = strongOrder;
    }

    public int compare(Object o1, Object o2) {
      PortConstraint pc1 = EdgeRouter.this.getTargetConstraint((Edge) o1);
      PortConstraint pc2 = EdgeRouter.this.getTargetConstraint((Edge) o2);
      if (pc1 != null && pc1.isStrong()) {
        if (pc2 != null && pc2.isStrong()) {
          return strongOrder.compare(o1, o2);
        }
        return -1;
      }
      if (pc2 != null && pc2.isStrong()) {
        return 1;
      }
      return weakOrder.compare(o1, o2);
    }
  }

  /**
   * Same ordering for out-edges by their source constraints.
   */
  class SourceConstraintComparator implements Comparator {
    Comparator weakOrder;
    Comparator strongOrder;

    SourceConstraintComparator(Comparator weakOrder, Comparator strongOrder) {
      this.weakOrder = weakOrder;
      this.strongOrder = strongOrder;
    }

    public int compare(Object o1, Object o2) {
      PortConstraint pc1 = EdgeRouter.this.getSourceConstraint((Edge) o1);
      PortConstraint pc2 = EdgeRouter.this.getSourceConstraint((Edge) o2);
      if (pc1 != null && pc1.isStrong()) {
        if (pc2 != null && pc2.isStrong()) {
          return strongOrder.compare(o1, o2);
        }
        return -1;
      }
      if (pc2 != null && pc2.isStrong()) {
        return 1;
      }
      return weakOrder.compare(o1, o2);
    }
  }

  /**
   * Holds for one node twelve PortsInfo, three per side, each anchored at a corner: the first and
   * center slots of a side count along it from one corner, the mirrored second slot from the
   * opposite corner, and rank grows away from the node.
   */
  public static class NodePorts {
    public PortsInfo[] ports = new PortsInfo[12];
    public YList edges = new YList();

    private static final int NC_NUM = 3;
    /**
     * Masks a side index into 0 to 3; adding 4 first lets −1 map to 3. Example: side 5 gives 9 & 3
     * = 1, the east side.
     */
    private static final int X_MASK = 3;

    private double width;
    private double height;

    // three port groups (first, center, second) per side:
    // north 0-2, east 3-5, south 6-8, west 9-11

    public NodePorts(NodeLayout nl) {
      this(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
    }

    public NodePorts(double xp, double yp, double width, double height) {
      // North groups 0 and 1 start at the top-left corner and count rightward; group 2 starts at
      // the top-right corner and counts leftward, as calcPoint shows.
      ports[0] = new PortsInfo(xp, yp, 0, false);
      ports[1] = new PortsInfo(xp, yp, 0, false);
      ports[2] = new PortsInfo(xp + width, yp, 0, true);
      ports[3] = new PortsInfo(xp + width, yp, 1, false);
      ports[4] = new PortsInfo(xp + width, yp, 1, false);
      ports[5] = new PortsInfo(xp + width, yp + height, 1, true);
      ports[6] = new PortsInfo(xp + width, yp + height, 2, false);
      ports[7] = new PortsInfo(xp + width, yp + height, 2, false);
      ports[8] = new PortsInfo(xp, yp + height, 2, true);
      ports[9] = new PortsInfo(xp, yp + height, 3, false);
      ports[10] = new PortsInfo(xp, yp + height, 3, false);
      ports[11] = new PortsInfo(xp, yp, 3, true);

      this.width = width;
      this.height = height;
    }

    public void reset() {
      for (int i = ports.length - 1; i >= 0; --i) {
        ports[i].reset();
      }
    }

    /**
     * Moves only the corner origins to the node's current box; positions, ranks and edges stay, so
     * port placement can go on after the node was shifted.
     */
    public void update(NodeLayout nl) {
      double xp = nl.getX();
      double yp = nl.getY();

      double maxX = xp + nl.getWidth();
      double maxY = yp + nl.getHeight();

      ports[0].originX = xp;
      ports[0].originY = yp;
      ports[1].originX = xp;
      ports[1].originY = yp;
      ports[2].originX = maxX;
      ports[2].originY = yp;
      ports[3].originX = maxX;
      ports[3].originY = yp;
      ports[4].originX = maxX;
      ports[4].originY = yp;
      ports[5].originX = maxX;
      ports[5].originY = maxY;
      ports[6].originX = maxX;
      ports[6].originY = maxY;
      ports[7].originX = maxX;
      ports[7].originY = maxY;
      ports[8].originX = xp;
      ports[8].originY = maxY;
      ports[9].originX = xp;
      ports[9].originY = maxY;
      ports[10].originX = xp;
      ports[10].originY = maxY;
      ports[11].originX = xp;
      ports[11].originY = yp;
    }

    public PortsInfo getFirstPorts(int side) {
      return ports[((side + 4) & X_MASK) * NC_NUM];
    }

    public PortsInfo getSecondPorts(int side) {
      return ports[2 + (((side + 4) & X_MASK) * NC_NUM)];
    }

    public PortsInfo getCenterPorts(int side) {
      return ports[1 + (((side + 4) & X_MASK) * NC_NUM)];
    }

    /**
     * Odd sides (east, west) run along the height, even ones along the width.
     */
    public double length(int side) {
      return (((side + 4) & X_MASK & 1) == 1) ? height : width;
    }

    public double currentMaxRank(int side) {
      int index = ((side + 4) & X_MASK) * NC_NUM;
      return Math.max(ports[index++].rank,
                      Math.max(ports[index++].rank,
                               ports[index++].rank
      ));
    }

    public double maxRank(int side) {
      int index = ((side + 4) & X_MASK) * NC_NUM;
      return Math.max(ports[index++].maxRank(),
                      Math.max(ports[index++].maxRank(),
                               ports[index++].maxRank()
      ));
    }

    public double nextFirstRank(int side) {
      int index = ((side + 4) & X_MASK) * NC_NUM;
      return Math.max(ports[index++].nextFirstRank(),
                      Math.max(ports[index++].nextFirstRank(),
                               ports[index++].nextFirstRank()
      ));
    }

    /**
     * Raises all three groups of a side to one common rank, the largest rank plus the largest step
     * among them. Example: ranks 10, 30 and 20 with steps 20, 0 and 0 give 50 for all three.
     */
    public double nextSideRank(int side) {
      int index = ((side + 4) & X_MASK) * NC_NUM;
      double delta = Math.max(ports[index].deltaRank,
                      Math.max(ports[index+1].deltaRank,
                               ports[index+2].deltaRank
      ));
      double rank = Math.max(ports[index].rank + delta,
                         Math.max(ports[index+1].rank + delta,
                                  ports[index+2].rank + delta
      ));
      ports[index++].setRank(rank);
      ports[index++].setRank(rank);
      ports[index++].setRank(rank);
      return rank;
    }

    public int edgeCount(int side) {
      int index = ((side + 4) & X_MASK) * NC_NUM;
      return ports[index++].edges.size() + ports[index++].edges.size() +
          ports[index++].edges.size();
    }
  }

  /**
   * One group of ports on a node side: position counts along the side from originX and originY,
   * rank counts away from the side, and mirrored reverses the direction of position. position and
   * rank are cursors advanced by nextPosition and nextRank and restarted by the reset methods.
   */
  public static class PortsInfo {
    int side;
    boolean mirrored;

    double originY;
    double originX;

    public double position;
    public double rank;
    double firstPosition = 0;
    /**
     * These defaults hold until assignNodePorts sets the group's own values.
     */
    double firstSegmentLength = 20;
    double firstRank = 0;

    double deltaPosition = 20;
    double deltaRank = 20;
    public EdgeList edges = new EdgeList();

    PortsInfo(double originX, double originY, int side, boolean mirrored) {
      this.side = side;
      this.mirrored = mirrored;
      this.originX = originX;
      this.originY = originY;
    }

    public void setPosition(double position) {
      this.position = position;
    }

    public void setFirstSegmentLength(double segmentLength) {
      this.firstSegmentLength = segmentLength;
    }

    public void setDeltaPosition(double segmentLength) {
      this.deltaPosition = segmentLength;
    }

    public void setDeltaRanking(double delta) {
      setDeltaRankings(delta,delta);
    }

    /**
     * The first argument goes to firstSegmentLength, the second to deltaRank.
     */
    public void setDeltaRankings(double segmentLength, double delta)
    {
      this.deltaRank = delta;
      setFirstSegmentLength(segmentLength);
    }

    public double nextPosition() {
      return position += deltaPosition;
    }

    /**
     * The first step jumps to at least firstSegmentLength, later steps add deltaRank. Example:
     * rank 0, firstSegmentLength 30 and deltaRank 20 give 30, then 50, then 70; while
     * AbstractDrawer.z is non-zero the first result gets one more deltaRank, 50.
     */
    public double nextRank() {
        if (rank < firstSegmentLength) {
          rank = Math.max(rank + deltaRank, firstSegmentLength);
          if(AbstractDrawer.z != 0){
            rank += deltaRank;
          }
        } else {
          rank += deltaRank;
        }
        return rank;
    }

    public void setRank(double rank)
    {
      this.rank = rank;
    }

    public void reset(double pos, double rank)
    {
      resetFirstPosition(pos);
      resetFirstRank(rank);
    }

    public void resetFirstRank(double rank)
    {
      firstRank = rank;
      this.rank = rank;
    }
    /**
     * Stores pos minus one step so that the next nextPosition() returns pos exactly; deltaPosition
     * must already hold the step to be used, or the first position is off.
     */
    public void resetFirstPosition(double pos)
    {
      firstPosition = pos;
      position = pos - deltaPosition;
    }

    public void reset()
      {
      resetFirstRank(firstRank);
      resetFirstPosition(firstPosition);
    }

    /**
     * Rank of the outermost edge if each edge took one step: the larger of firstRank plus one step
     * per edge and firstSegmentLength plus one step per further edge. Example: firstRank 0,
     * firstSegmentLength 30, deltaRank 20 and three edges give max(60, 70) = 70.
     */
    public double maxRank()
    {
      if (edges.size() < 1) {
        return firstRank;
      }
      return Math.max(firstRank + deltaRank * edges.size(),
                      (firstSegmentLength + deltaRank * (edges.size() - 1))
      );
    }



    /**
     * Same formula for offset edges instead of the group's own count; offset 0 returns firstRank.
     */
    public double nextFirstRank(int offset)
    {
      if(offset == 0) return firstRank;
      return Math.max(
          firstRank + deltaRank * offset,
          firstSegmentLength + deltaRank *
          (offset - 1)
      );
    }

    public double nextFirstRank()
    {

      if (edges.size() == 0) {
        return firstRank;
      }

      return Math.max(firstRank + deltaRank * edges.size(),
                      firstSegmentLength + deltaRank * (edges.size() -
          1)
      );
    }

    /**
     * Position of the last edge, while nextFirstPosition gives one step past it. Example:
     * firstPosition 10, deltaPosition 20 and three edges give 50 and 70.
     */
    public double maxPosition()
    {
      if (edges.size() < 1) {
        return firstPosition;
      }
      return firstPosition + deltaPosition * (edges.size() - 1);
    }

    public double nextFirstPosition()
    {
      if (edges.size() < 1) {
        return firstPosition;
      }
      return firstPosition + deltaPosition * edges.size();
    }

    /**
     * Turns a position along the side and a rank away from it into a point. Example: unmirrored
     * north with origin (0, 0) maps (30, 10) to (30, −10); mirrored south with origin (0, 80) maps
     * (30, 10) to (30, 90).
     */
    public YPoint calcPoint(double pointAlong, double rankAway)
    {
      if (mirrored) {
        switch (side) {
          case 0:
            return new YPoint(originX - pointAlong, originY - rankAway);
          case 1:
            return new YPoint(originX + rankAway, originY - pointAlong);
          case 2:
            return new YPoint(originX + pointAlong, originY + rankAway);
          case 3:
            return new YPoint(originX - rankAway, originY + pointAlong);
        }
      } else {
        switch (side) {
          case 0:
            return new YPoint(originX + pointAlong, originY - rankAway);
          case 1:
            return new YPoint(originX + rankAway, originY + pointAlong);
          case 2:
            return new YPoint(originX - pointAlong, originY + rankAway);
          case 3:
            return new YPoint(originX - rankAway, originY - pointAlong);
        }
      }
      // Only sides 0 to 3 are handled; any other side value ends here with an exception.
      throw new RuntimeException("Cannot be!");
    }

    /**
     * Inverse of calcPoint for the position part: projects a point onto the side's direction and
     * ignores its distance from the side.
     */
    public double calcPosition(double x, double y)
    {
      if (mirrored) {
        switch (side) {
          case 0: return originX - x;
          case 1: return originY - y;
          case 2: return x - originX;
          case 3: return y - originY;
        }
      } else {
        switch (side) {
          case 0: return x - originX;
          case 1: return y - originY;
          case 2: return originX - x;
          case 3: return originY - y;
        }
      }
      throw new RuntimeException("Cannot be!");
    }

    /**
     * Distance of a point outward from the side; the same for mirrored and unmirrored groups,
     * since mirroring only flips the direction along the side.
     */
    public double calcRank(double x, double y)
    {
      switch (side) {
        case 0: return originY - y;
        case 1: return x - originX;
        case 2: return y - originY;
        case 3: return originX - x;
      }
      throw new RuntimeException("Cannot be!");
    }

    /**
     * The y part of calcPoint, used for the turn height of north and south edges.
     */
    public double calcY(double pointAlong, double rankAway)
    {
      if (mirrored) {
        switch (side) {
          case 0: return originY - rankAway;
          case 1: return originY - pointAlong;
          case 2: return originY + rankAway;
          case 3: return originY + pointAlong;
        }
      } else {
        switch (side) {
          case 0: return originY - rankAway;
          case 1: return originY + pointAlong;
          case 2: return originY + rankAway;
          case 3: return originY - pointAlong;
        }
      }
      throw new RuntimeException("Cannot be!");
    }

    public double calcX(double pointAlong, double rankAway)
    {
      if (mirrored) {
        switch (side) {
          case 0: return originX - pointAlong;
          case 1: return originX + rankAway;
          case 2: return originX + pointAlong;
          case 3: return originX - rankAway;
        }
      } else {
        switch (side) {
          case 0: return originX + pointAlong;
          case 1: return originX + rankAway;
          case 2: return originX - pointAlong;
          case 3: return originX - rankAway;
        }
      }
      throw new RuntimeException("Cannot be!");
    }
  }

  /**
   * One layer's nodes and vertical extents: maxNodeHeight is gathered in assignNodePorts, while
   * minY and maxY, the top and bottom including node offsets, are set in routeChannels and used
   * with the margins to place side-edge bends.
   */
  static final class LayerInfo {
    public NodeList nodes;
    public double minY;
    public double maxY;
    public double topMargin;
    public double bottomMargin;
    public double maxNodeHeight;

    public LayerInfo(NodeList nodes) {
      this.nodes = nodes;
    }
  }


}
