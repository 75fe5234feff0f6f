package y.module;

import java.util.HashMap;
import java.util.WeakHashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraintKeys;
import ui.option.ConstraintManager;
import ui.option.OptionHandler;
import y.util.DataProviders;
import y.util.EdgeMapAdapter;
import y.util.Maps;
import y.util.Tuple;
import y.util.pq.BHeapIntNodePQ;
import y.view.Graph2D;
import y.view.Selections;

/**
 * Configures edge group constraints.
 * This module provides a user interface for generating
 * source and target edge group data providers, registered at the graph
 * with the keys of {@link y.layout.PortConstraintKeys}.
 * <p/>
 * <b>Edge groups</b> provide means of constraining source and target ports
 * of edges. In particular, edge groups specify which
 * edges are allowed to share a particular port.
 */
public class EdgeGroupConstraintModule extends LayoutModule {
  private Graph2D graph;

  private EdgeMap sourceGroupMap;
  private EdgeMap targetGroupMap;
  
  // the module name
  static final String MODULE_NAME 
      = "EDGE_GROUPS";
  
  // the configuration method option key
  static final String OPTION_CONFIGURATION_METHOD 
      = "CONFIGURATION_METHOD";
  // configuration option's value
  // read the source and target edge group assignments from the current graph model
  static final String METHOD_FROM_SKETCH 
      = "FROM_SKETCH";
  // configuration option's value
  // enter the source and target edge group assignments manually
  static final String METHOD_ENTER_MANUALLY 
      = "ENTER_MANUALLY";
  // configuration option's value
  // compute the source and target edge group assignments automatically
  static final String METHOD_AUTOMATIC 
      = "AUTOMATIC";  
  
  // edge group configuration scope
  // all edges
  static final String SCOPE_ALL 
      = "ALL";
  // edge group configuration scope
  // only the selected edges
  static final String SCOPE_SELECTED_EDGES 
      = "SELECTED_EDGES";
  // edge group configuration scope
  // edges of selected nodes
  static final String SCOPE_SELECTED_NODES 
      = "SELECTED_NODES";
  
  // the edge group id option key
  // describes all source edge groups simultaneously.
  static final String OPTION_GROUP_AT_SOURCE 
      = "GROUP_AT_SOURCE";
  
  // the edge group id option key
  // describes all target edge groups simultaneously.
  static final String OPTION_GROUP_AT_TARGET 
      = "GROUP_AT_TARGET";
  
  // the sphere of action option
  // defines the subset of edges for which constraints are to be configured.
  static final String OPTION_SPHERE_OF_ACTION 
      = "SPHERE_OF_ACTION";
  
  // the remove all option
  // removes all edge group information associated with the current graph
  static final String OPTION_REMOVE_ALL 
      = "REMOVE_ALL";

  static final String[] METHOD_VALUES = {
      METHOD_FROM_SKETCH, METHOD_ENTER_MANUALLY, METHOD_AUTOMATIC 
  };
  
  static final String[] SCOPE_VALUES = {SCOPE_ALL, SCOPE_SELECTED_EDGES, SCOPE_SELECTED_NODES };
  
  
  /**
   * Creates a new instance of EdgeGroupConstraintModule.
   */
  public EdgeGroupConstraintModule() { 
    super(MODULE_NAME, 
          "Example Graph Software", 
          "Configures edge group constraints.");
  }


  protected OptionHandler createOptionHandler() {
    OptionHandler oh = new OptionHandler(getModuleName());
    oh.addEnum(OPTION_CONFIGURATION_METHOD, METHOD_VALUES, 0);
    oh.addString(OPTION_GROUP_AT_SOURCE, "");
    oh.addString(OPTION_GROUP_AT_TARGET, "");
    oh.addEnum(OPTION_SPHERE_OF_ACTION, SCOPE_VALUES, 0);
    oh.addBool(OPTION_REMOVE_ALL, false);
    ConstraintManager cm = new ConstraintManager(oh);
    cm.setEnabledOnValueEquals(OPTION_REMOVE_ALL, Boolean.FALSE, OPTION_CONFIGURATION_METHOD);
    cm.setEnabledOnValueEquals(OPTION_REMOVE_ALL, Boolean.FALSE, OPTION_GROUP_AT_SOURCE);
    cm.setEnabledOnValueEquals(OPTION_REMOVE_ALL, Boolean.FALSE, OPTION_GROUP_AT_TARGET);
    cm.setEnabledOnValueEquals(OPTION_REMOVE_ALL, Boolean.FALSE, OPTION_SPHERE_OF_ACTION);
    return oh;
  }


  protected void mainrun() {
    initDataProviders();
    OptionHandler oh = getOptionHandler();
    if (oh.getBool(OPTION_REMOVE_ALL)) {
      removeDataProviders();
      return;
    }
    EdgeCursor p = null;
    EdgeMap oldSourceGroupMap = null, oldTargetGroupMap = null;
    final String soa = oh.getString(OPTION_SPHERE_OF_ACTION);
    if (soa.equals(SCOPE_ALL)) {
      p = graph.edges();
    } 
    else if (soa.equals(SCOPE_SELECTED_EDGES)) {
      p = graph.selectedEdges();
    } 
    else {
      oldSourceGroupMap = sourceGroupMap;
      oldTargetGroupMap = targetGroupMap;
      sourceGroupMap = new FilteredEdgeMap(sourceGroupMap, DataProviders.createSourceDataProvider(Selections.createSelectionDataProvider(graph)));
      targetGroupMap = new FilteredEdgeMap(targetGroupMap, DataProviders.createTargetDataProvider(Selections.createSelectionDataProvider(graph)));
      p = graph.edges();
    }

    String method = oh.getString(OPTION_CONFIGURATION_METHOD);

    if (method.equals(METHOD_FROM_SKETCH)) {
      assignGroupsFromSketch(graph, p);
    } 
    else if (method.equals(METHOD_ENTER_MANUALLY)) {
      String sourceGroup, targetGroup;
      sourceGroup = oh.getString(OPTION_GROUP_AT_SOURCE);
      if (sourceGroup != null && sourceGroup.length()<1) sourceGroup = null;
      targetGroup = oh.getString(OPTION_GROUP_AT_TARGET);
      if (targetGroup != null && targetGroup.length()<1) targetGroup = null;
      assignGroupsManually(graph, p, sourceGroupMap, sourceGroup, targetGroupMap, targetGroup);
    } 
    else { // method == METHOD_AUTOMATIC
      createEdgeGroupsAutomatically(graph, p, sourceGroupMap, targetGroupMap, false);
    }

    if (oldSourceGroupMap != null) { // sphere of action was selected nodes, clean up
      sourceGroupMap = oldSourceGroupMap;
      oldSourceGroupMap = null;
      targetGroupMap = oldTargetGroupMap;
      oldTargetGroupMap = null;
    }
  }

  // groups each edge of the cursor either at its source or at its target node,
  // processing nodes with many such edges first;
  // if pair is set, the group id is copied to the other end of the edge
  public static void createEdgeGroupsAutomatically(final Graph2D graph,
                                                   EdgeCursor edges,
                                                   final EdgeMap sourceGroupMap,
                                                   final EdgeMap targetGroupMap,
                                                   boolean pair) {

    // only edges in edge map are configured
    EdgeMap edgeMap = Maps.createIndexEdgeMap(new boolean[graph.E()]);
    for (; edges.ok(); edges.next()) {
      edgeMap.setBool(edges.edge(), true);
    }

    // remove old ids
    for (EdgeCursor pi = graph.edges(); pi.ok(); pi.next()) {
      Edge e = pi.edge();
      sourceGroupMap.set(e, null);
      targetGroupMap.set(e, null);
    }

    // count the configured, non-self-loop edges at each node
    BHeapIntNodePQ sourceQueue = new BHeapIntNodePQ(graph);
    BHeapIntNodePQ targetQueue = new BHeapIntNodePQ(graph);
    for (NodeCursor pi = graph.nodes(); pi.ok(); pi.next()) {
      Node node = pi.node();

      int oc = 0;
      for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
        if (edgeMap.getBool(ec.edge())
            && (ec.edge().source() != ec.edge().target())) {
          ++oc;
        }
      }
      // priority is negated so that nodes with many edges are removed first
      sourceQueue.add(node, -oc);

      int ic = 0;
      for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (edgeMap.getBool(ec.edge())
            && (e.source() != e.target()))
        {
          ++ic;
        }
      }
      // priority is negated so that nodes with many edges are removed first
      targetQueue.add(node, -ic);
    }
    while (!sourceQueue.isEmpty() && !targetQueue.isEmpty()) {
      int sourcePq, targetPq;
      sourcePq = targetPq = 0;
      if (!sourceQueue.isEmpty()) {
        sourcePq = -sourceQueue.getMinPriority();
      }
      if (!targetQueue.isEmpty()) {
        targetPq = -targetQueue.getMinPriority();
      }
      boolean sourceNode = false;
      Node node = null;
      EdgeCursor ec = null;
      if (targetPq > sourcePq) { // more incoming edges: group at target
        node = targetQueue.removeMin();
        ec = node.inEdges();
        sourceNode = false;
      }
      else {
        node = sourceQueue.removeMin();
        ec = node.outEdges();
        sourceNode = true;
      }

      for ( ; ec.ok(); ec.next()) {
        // the local node may be a source or target node
        Edge e = ec.edge();
        if (sourceNode) {
          // group at source unless the edge is already grouped at its target
          Object targetPort = targetGroupMap.get(e);
          if (targetPort == null && edgeMap.getBool(e)
              && (e.source() != e.target()))
          {
            sourceGroupMap.set(e, 
                               node.index()+"");
            targetQueue.increasePriority(e.target(), 
                                         targetQueue.getPriority(
                                         e.target())+1);
          }
        }
        else {
          // group at target unless the edge is already grouped at its source
          Object sourcePort = sourceGroupMap.get(e);
          if (sourcePort == null && edgeMap.getBool(e)
              && (e.source() != e.target()))
          {
            targetGroupMap.set(e, 
                               node.index()+"");
            sourceQueue.changePriority(e.source(), 
                                       sourceQueue.getPriority(e.
                source())+1);
          }
        }
      }
    }
    if (!pair) return;

    // ensure that for a paired edge always the same edge
    // groups are set at source and target.
    for (EdgeCursor pi = graph.edges(); pi.ok(); pi.next()) {
      Edge e = pi.edge();
      if (sourceGroupMap.get(e)!=null) {
        targetGroupMap.set(e, sourceGroupMap.get(e));
      } 
      else if (targetGroupMap.get(e)!=null){
        sourceGroupMap.set(e, targetGroupMap.get(e));
      }
    }
  }
  
  
  private void initDataProviders() {
    graph = getGraph2D();

    Object dp = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    if ((dp != null) && (dp instanceof EdgeMap)) {
      sourceGroupMap = (EdgeMap)dp;
    }
    else {// create data provider and register it at the graph
      sourceGroupMap= Maps.createEdgeMap(new WeakHashMap());
      graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, sourceGroupMap);
    }

    dp = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    if ((dp != null) && (dp instanceof EdgeMap)) {
      targetGroupMap = (EdgeMap)dp;
    }
    else {// create data provider and register it at the graph
      targetGroupMap =Maps.createEdgeMap(new WeakHashMap());
      graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, targetGroupMap);
    }
  }


  // tear down mechanisms of all graph data structures
  private void removeDataProviders() {
    graph = getGraph2D();

    if (graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY)!=null) {
      graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    }
    if (graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY)!=null) {
      graph.removeDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    }

    if (sourceGroupMap!=null) {
      graph.disposeEdgeMap(sourceGroupMap);
      sourceGroupMap  = null;
    }
    if (targetGroupMap!=null) {
      graph.disposeEdgeMap(targetGroupMap);
      targetGroupMap  = null;
    }
  }


  // reads edge groups from the sketch: edges of a node whose relative source
  // (respectively target) points coincide share a group;
  // edges whose point lies at the node center are ignored.
  private void assignGroupsFromSketch(LayoutGraph graph, EdgeCursor p) {

    EdgeMap edgeMap = Maps.createIndexEdgeMap(new boolean[graph.E()]);
    for (;p.ok();p.next()) {
      edgeMap.setBool(p.edge(), true);
    }

    HashMap sourcePorts = new HashMap();

    for (NodeCursor pi = graph.nodes(); pi.ok(); pi.next()) {
      Node v = pi.node();
      sourcePorts.clear();
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        YPoint sourcePort = graph.getSourcePointRel(e);
        boolean selectedEdge = edgeMap.getBool(e);
        if (selectedEdge && !sourcePort.equals(YPoint.ORIGIN)) {
          Edge otherEdge = (Edge) sourcePorts.get(sourcePort);
          if (otherEdge != null) {
            Object id = Tuple.create(v, sourcePort);
            sourceGroupMap.set(otherEdge, id);
            sourceGroupMap.set(e, id);
          }
          sourcePorts.put(sourcePort, e);
        }
      }
      sourcePorts.clear();
      for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        YPoint targetPort = graph.getTargetPointRel(e);
        boolean selectedEdge = edgeMap.getBool(e); 
        if (selectedEdge && !targetPort.equals(YPoint.ORIGIN)) {
          Edge otherEdge = (Edge) sourcePorts.get(targetPort);
          if (otherEdge != null) {
            Object id = Tuple.create(v, targetPort);
            targetGroupMap.set(otherEdge, id);
            targetGroupMap.set(e, id);
          }
          sourcePorts.put(targetPort, e);
        }
      }
    }
  }


  /**
   * Assigns all edges of the cursor the specified group ids.
   */  
  private void assignGroupsManually(LayoutGraph graph, EdgeCursor p, 
          EdgeMap sourceGroupMap, Object sourceId, EdgeMap targetGroupMap, Object targetId) {
    for (;p.ok();p.next()) {
      Edge e = p.edge();
      sourceGroupMap.set(e, sourceId);
      targetGroupMap.set(e, targetId);
    }
  }


  static class FilteredEdgeMap extends EdgeMapAdapter {
    EdgeMap delegate;
    DataProvider filter;
    // every value set, also those the filter keeps from the delegate, so that reads see them
    HashMap values = new HashMap();

    FilteredEdgeMap(final EdgeMap delegate, final DataProvider filter) {
      this.delegate = delegate;
      this.filter = filter;
    }

    public void set(Object key, Object obj) {
      values.put(key, obj);
      if (filter.getBool(key)) {
        delegate.set(key, obj);
      }
    }

    public Object get(Object key) {
      return values.get(key);
    }
  }

}
