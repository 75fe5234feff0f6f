/*
 * Assigns each visible node of a layout graph a layer index so that every edge runs from a smaller
 * to a larger layer, while trying to keep each layer's load near a preferred width. Both
 * algorithms first hide group nodes and link every source to a temporary dummy root. They then
 * build an initial layering with one node per layer and sweep the nodes in layer order, moving
 * each toward its predecessors. A node keeps moving until it reaches a layer whose profile already
 * meets the width and hasSingleLowerFeeder holds; the profile counts nodes, edges passing through
 * and port-group ranges. The enhanced path uses a greedy topological start, adds a second sweep
 * toward successors and closes gaps. The other path orders edges by spanning-tree subtree sizes
 * and repeats until the layer count stops shrinking.
 */
package y.layout.hierarchic;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.algo.GraphConnectivity;
import y.algo.NodeOrders;
import y.algo.SpanningTrees;
import y.algo.Transitivity;
import y.algo.Trees;
import y.base.DataAcceptor;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.PortConstraintKeys;
import y.layout.hierarchic.incremental.GroupingSupport;
import y.layout.hierarchic.incremental.Layers;
import y.layout.hierarchic.incremental.LayoutDataProvider;
import y.layout.hierarchic.incremental.OldLayererWrapper;
import y.util.Comparators;
import y.util.GraphHider;
import y.util.Maps;

public class LeanLayersLayerer implements Layerer, y.layout.hierarchic.incremental.Layerer
{
  /**
   * Selects the algorithm in assignNodeLayer: computeEnhancedLayers when true, chooseBestLayering
   * when false.
   */
  private boolean enhancedDistribution = true;
  /**
   * Threshold compared against the layer profile in both sweeps. With the default 5, a layer whose
   * profile is 4 always accepts a moving node. A layer at 5 or more rejects it only when the
   * feeder test also holds.
   */
  int preferredLayerWidth = 5;
  /**
   * Read only by computeEnhancedLayers. When set, the initial layering comes from AsIsLayerer
   * instead of the greedy topological order.
   */
  boolean startFromSketch = false;
  
  public boolean isUseEnhancedDistribution()
  {
    return enhancedDistribution;
  }

  public void setUseEnhancedDistribution(boolean enhancedDistribution)
  {
    this.enhancedDistribution = enhancedDistribution;
  }
  
  public int getPreferredLayerWidth()
  {
    return preferredLayerWidth;
  }

  public void setPreferredLayerWidth(int preferredLayerWidth)
  {
    this.preferredLayerWidth = preferredLayerWidth;
  }
  
  /**
   * Returns the number of layers after removing empty layers. layerMap is both the working state
   * of every step and the result. The graph is restored to its visible state before returning: the
   * dummy root is removed and the hidden group nodes are shown again.
   */
  private int computeEnhancedLayers(final LayoutGraph graph, final NodeMap layerMap, EdgeList reversedEdges) {
    // Everything hidden through this hider is restored by unhideAll at the end, so group nodes are
    // absent only during layering.
    GraphHider hider = new GraphHider(graph);
    
    //group nodes aren't allowed to be elements of the hierarchy
    DataProvider groupingSupportDp = graph.getDataProvider("groupingSupport");
    GroupingSupport groupingSupport = groupingSupportDp != null ? (GroupingSupport) groupingSupportDp.get(graph) : null;
    // Uses the GroupingSupport registered on the graph under the key groupingSupport, if any. Group
    // nodes are hidden before the dummy root exists, so they receive no dummy edges and are never
    // assigned a layer in the loops below.
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node node = nodes.node();
      if (groupingSupport != null && groupingSupport.isGroupNode(node)) {
        hider.hide(node);
      }
    }
    
    if (!startFromSketch) {
      // the greedy order below needs an acyclic graph: reverse the edges against a depth first order
      NodeOrders.toNodeMap(NodeOrders.topological(graph), layerMap);
      reversedEdges.addAll(EdgeReverser.reverseUpwardEdges(graph, layerMap));
    }

    // STEP 1: generate layering hierarchy 
    
    Node dummyRoot = graph.createNode();    
    // After this loop the dummy root is the only visible node with in-degree 0. The greedy order
    // in assignDfsOrderLayers therefore starts from it and gives it layer 0.
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      final Node node = nodes.node();
      if (node != dummyRoot && node.inDegree() == 0) {
        graph.createEdge(dummyRoot, node);
      }
    }
    int maxLayer;    
    // AsIsLayerer derives layers from node positions. Placing the dummy root at y =
    // -Double.MAX_VALUE puts it above every other node, and the returned count sizes the profile
    // arrays. The greedy order instead gives each node its own layer 0..N-1, with N counting the
    // dummy root, so N + 1 bounds every index.
    if (startFromSketch)
    {
      Layerer l = new AsIsLayerer();
      graph.setLocation(dummyRoot, 0, -Double.MAX_VALUE);
      maxLayer = l.assignNodeLayer(graph, layerMap, reversedEdges);
    }
    else 
    {
      // calculate the initial layering
      assignDfsOrderLayers(graph, layerMap, dummyRoot);

      // maximum possible number of layers (if all nodes are on different layer)
      maxLayer = graph.N() + 1; 
    }

    // propagate the maximum layer of each node and its direct successors
    NodeMap lowerBound = Maps.createIndexNodeMap(new int[graph.N()]);
    
    for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
      Node n = c.node();
      propagateMaxTargetLayer(lowerBound, n, layerMap);
    }
    
    // break ties considering the number of successors of each node   
    final NodeMap subTreeSizeMap = Maps.createIndexNodeMap(new int[graph.N()]);
    // The value per node is the size of the list GraphConnectivity.getSuccessors returns with no
    // distance limit. The map is created after the dummy root was added, so its index array also
    // covers the dummy root.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node source = nc.node();
      int numNodesSource = GraphConnectivity.getSuccessors(graph, new NodeList(source), Integer.MAX_VALUE).size();
      subTreeSizeMap.setInt(source, numNodesSource);
    }
    // Ascending by layer, then by successor count. For example, two nodes on layer 3 with 2 and 7
    // successors sort as the 2-successor node first.
    Comparator comparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        int comp = layerMap.getInt(o1) - layerMap.getInt(o2); 
        if(comp == 0)
          comp = subTreeSizeMap.getInt(o1) - subTreeSizeMap.getInt(o2);
        return comp;
      }
    };
    // Nodes are popped one at a time from this sorted list, so lower layer indices are refined
    // before higher ones.
    NodeList nodesList = new NodeList(graph.getNodeArray());
    nodesList.sort(comparator);

    // STEP 2: refine layering
    Node n;          
    // These port group ids decide which edges add to the profile one by one. Edges whose source
    // and target ids match are counted once per group through collectGroupLayerRanges instead.
    DataProvider sourcePortGroup = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider targetPortGroup = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    while (!nodesList.isEmpty()) {
      n = nodesList.popNode();
      final int layerOfN = layerMap.getInt(n);
      // The profile is rebuilt for every popped node because earlier moves have changed layerMap.
      // Each node adds one to its own layer.
      int [] layerProfile = new int[maxLayer];
      for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
        layerProfile[layerMap.getInt(c.node())]++;
      }
      for (EdgeCursor c = graph.edges(); c.ok(); c.next()) {
        Edge e = c.edge();
        // An edge adds one to every layer strictly between its endpoints, and edges from the dummy
        // root are skipped. When both providers exist, an edge counts only if its two ids are
        // unequal, and two null ids count as equal. Example: an edge from layer 2 to layer 5 adds
        // one to layers 3 and 4.
        if(e.source() != dummyRoot && (sourcePortGroup == null || targetPortGroup == null || (sourcePortGroup.get(e) != targetPortGroup.get(e) && (sourcePortGroup.get(e) == null || !sourcePortGroup.get(e).equals(targetPortGroup.get(e)))))){         
          int leftIndex  = Math.min(layerMap.getInt(e.source()), layerMap.getInt(e.target())) + 1;
          int rightIndex = Math.max(layerMap.getInt(e.source()), layerMap.getInt(e.target()))- 1;
          for (int i = leftIndex; i <= rightIndex; i++) {
            layerProfile[i]++;
          } 
        }          
      }
      // add the group node ranges here
      Map groupNodeRanges = new HashMap();
      // Each port group adds one per layer in its collected range, so a bundle of grouped edges
      // takes one track instead of one per edge. An empty range such as [3, 2] adds nothing.
      collectGroupLayerRanges(graph, layerMap, groupNodeRanges);
      for (Iterator it = groupNodeRanges.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry) it.next();
        int [] range = (int []) entry.getValue();
        int start = range[0];
        int end = range[1];
        for (int i = start; i <= end; i++) 
        {
          layerProfile[i]++;
        }
      }
      // now move the node up as long as no stop condition holds
      int startLayer = getPreferredLayerWidth();
      // endLayer is the largest layer among n's predecessors, or -1 when n has none. The scan
      // stops just above it, which keeps every in-edge pointing to a larger layer.
      int endLayer = -1;
      for (EdgeCursor c = n.inEdges(); c.ok(); c.next()) {
        endLayer = Math.max(layerMap.getInt(c.edge().source()), endLayer);
      }
      // Walks toward smaller layers one step at a time and stores each accepted layer. The break
      // fires only when profile[i] already reaches the threshold and hasSingleLowerFeeder holds.
      // With threshold 5 and profile[i] = 3, the node moves on regardless. The profile is not
      // updated inside this scan.
      for (int i = layerOfN - 1; i > endLayer; i--) {
        if (layerProfile[i] >= startLayer
            && (layerProfile[i] < startLayer || hasSingleLowerFeeder(n, layerMap, dummyRoot))) {
          break;
        }
        layerMap.setInt(n, i);
      }
    }
            
    // remove the root and all associated edges
    // and reset all layers to start from 0
    int retVal = 0;
    // The downward sweep runs while the dummy root is still in the graph, because both sweeps
    // recognise and skip the dummy root's edges by identity.
    compactLayersFromTop(graph, layerMap, maxLayer, dummyRoot);
    // dummyRoot is always non-null here, having been created above. Removing it also removes its
    // edges before the layers are shifted by one.
    if (dummyRoot != null) {
      graph.removeNode(dummyRoot);
      for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
        n = c.node();
        layerMap.setInt(n, layerMap.getInt(n) - 1);
      }
    }
    maxLayer = 0;
    for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
      maxLayer = Math.max(maxLayer, layerMap.getInt(c.node()));
    }
    // Renumbers from 0 and drops empty layers, reading and writing the same map. This works
    // because each node's old value is read before that node is overwritten.
    retVal = assignCompactedLayers(graph, layerMap, layerMap);
    
    // Restores the group nodes hidden at the start.
    hider.unhideAll();
    
    return retVal;
  }

  /**
   * Stores the larger of n's layer and its direct successors' layers. For example, n on layer 2
   * with targets on layers 4 and 3 stores 4.
   */
  private void propagateMaxTargetLayer(NodeMap propagated, Node n, DataProvider layerMap) {    
    int max = layerMap.getInt(n); 
    for(EdgeCursor c = n.outEdges(); c.ok(); c.next()) {
      max = Math.max(max, layerMap.getInt(c.edge().target()));
    }
    propagated.setInt(n, max);    
  }
  
  /**
   * Returns false unless n has exactly one in-edge. It returns true when that in-edge comes from
   * the dummy root, or when the predecessor has more than one out-edge whose target lies at or
   * below n's layer, n itself included. Example: a predecessor with targets on layers 3, 4 and 6,
   * with n on layer 4, gives counter 2, so the result is true. n's layer is read live, so the
   * answer changes as the upward scan moves n.
   */
  private boolean hasSingleLowerFeeder(Node n, NodeMap layer, Node dummyRoot) {
    if (n.inDegree() != 1) {
      return false;
    }
    final Node pred = n.firstInEdge().source();
    if (pred == dummyRoot) {
      return true;
    }
    final int minLayer = layer.getInt(n);
    int counter = 0;
    for (EdgeCursor c = pred.outEdges(); c.ok(); c.next()) {
      if (layer.getInt(c.edge().target()) >= minLayer) {
        counter++;
      }
    }
    return counter > 1;
  }
  
  /**
   * Mirror of hasSingleLowerFeeder, used by compactLayersFromTop. It is false unless n has exactly
   * one out-edge. It is true when that edge ends at the given dummy node, or when the successor
   * has more than one in-edge whose source lies at or above n's layer, n included.
   */
  private boolean hasSingleHigherFeeder(Node n, NodeMap layer, Node dummyTail) {
    if (n.outDegree() != 1) {
      return false;
    }
    final Node succ = n.firstOutEdge().target();
    if (succ == dummyTail) {
      return true;
    }
    final int maxLayer = layer.getInt(n);
    int counter = 0;
    for (EdgeCursor c = succ.inEdges(); c.ok(); c.next()) {
      if (layer.getInt(c.edge().source()) <= maxLayer) {
        counter++;
      }
    }
    return counter > 1;
  }
  
  /**
   * Sets whether an existing (sketch based) layer assignment should be used as
   * a starting point for layering.
   */
  public void setStartFromSketch(boolean startFromSketch)
  {
    this.startFromSketch = startFromSketch;
  }

  /**
   * Leaves only the edges of a minimum spanning tree visible. makeConnected adds temporary edges
   * so one tree can span every component. Those edges are deleted again and dropped from the tree
   * before the remaining edges are hidden.
   */
  private void hideNonSpanningEdges(LayoutGraph graph, GraphHider hider)
  {
    // create a spanning tree that favors edges incident heavy nodes
    DataProvider groupNodes = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    EdgeList backbone = GraphConnectivity.makeConnected(graph);
    // compute group node heavyness
    Map heavyNodes = new HashMap();
    // Counts how many nodes carry each group id, read per node through the source-group provider.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node node = nc.node();
      if (groupNodes != null)
      {
        Object groupID = groupNodes.get(node);
        if (groupID != null)
        {
          Integer portGroupCount = (Integer) heavyNodes.get(groupID);
          if (portGroupCount != null)
          {
            heavyNodes.put(groupID, new Integer(portGroupCount.intValue() + 1));
          } 
          else 
          {
            heavyNodes.put(groupID, new Integer(1));
          }
        }
      }
    } 
    EdgeMap weights = Maps.createHashedEdgeMap();
    // Out-edges of a node with a group id get the weight 1 divided by the size of that id's node
    // count. Larger groups therefore yield cheaper edges that the minimum tree prefers; a group of
    // 4 gives 0.25.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      final Node node = nc.node();
      if (groupNodes != null)
      {      
        // favor group-grouped target edges
        for (Object groupID = groupNodes.get(node); groupID != null;)
        {          
          // Because of the break, the enclosing for runs at most once and acts as a null check on
          // groupID.
          final Integer heavyCount = (Integer) heavyNodes.get(groupID);          
          for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
          {
            final Edge edge = ec.edge();
            if (heavyCount != null) 
            {
              weights.setDouble(edge, 1.0d / heavyCount.doubleValue());
            } 
            else 
            {
              weights.setDouble(edge, 1.0d);
            }            
          }  
          break;
        }
      }
    }
    
    EdgeList spanningTree = SpanningTrees.minimum(graph, weights);
      
    // Deleting the connecting edges leaves stale entries in spanningTree. The next loop recognises
    // them by getGraph() returning null and removes them.
    for (; !backbone.isEmpty(); graph.removeEdge(backbone.popEdge()));
    
    // unlink dummy edges from original edges 
    for (EdgeCursor c = spanningTree.edges(); c.ok(); c.next()) {
      final Edge originalEdge = c.edge();
      if (originalEdge.getGraph() == null) {
        spanningTree.removeAt(c);
      }
    }
    
    // hide all other edges
    EdgeList unusedEdges = new EdgeList(graph.edges());
    unusedEdges.removeAll(spanningTree);
    hider.hide(unusedEdges);
  }
  
  /**
   * Extract the min and max ranges of the nodes in the group node of an edge. The max and min layers
   * of the group nodes are collected into a HashMap.
   */
  private void collectGroupLayerRanges(Graph graph, DataProvider layer, Map groupRangesMap)
  {
    DataProvider groupNodeSource = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider groupNodeTarget = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    EdgeCursor ec = graph.edges();
    while (ec.ok())
    {
      Edge e = ec.edge();
      // Only edges whose target id equals their source id are collected. A group's range spans the
      // layers strictly between endpoints, joined over all its edges. Example: edges 2→5 and 3→7
      // in one group give [3, 6]. A lone edge 2→3 gives [3, 2], which the callers' loops skip.
      if (groupNodeSource != null && groupNodeTarget != null && 
              groupNodeTarget.get(e) != null && groupNodeTarget.get(e).equals(groupNodeSource.get(e)))
      {
        // we have a group-grouped target edge
        final Object groupID = groupNodeTarget.get(e);
        
        int [] range = (int []) groupRangesMap.get(groupID);
        if (range == null)
        {
          // These sentinels let the first edge of a group set both bounds.
          range = new int [] { Integer.MAX_VALUE, Integer.MIN_VALUE };
          groupRangesMap.put(groupID, range);
        }
        range[0] = Math.min(range[0], layer.getInt(e.source()) + 1);
        range[0] = Math.min(range[0], layer.getInt(e.target()) + 1);
        range[1] = Math.max(range[1], layer.getInt(e.source()) - 1);
        range[1] = Math.max(range[1], layer.getInt(e.target()) - 1);
      }
      ec.next();
    }
  }
  
  /**
   * Expects g to be a tree, as it is after hideNonSpanningEdges. Starting from Trees.getRoot, each
   * node stores the size of its subtree including itself. A node with two leaf children stores 3.
   * Recursion depth equals tree depth.
   */
  private static void computeSubtreeSizes(Graph g, NodeMap toInt) {
    Node r = Trees.getRoot(g);
    computeSubtreeSize(r, toInt);
  }
  
  private static int computeSubtreeSize(Node n, NodeMap result) {
    int rval = 1;
    for (EdgeCursor c = n.outEdges(); c.ok(); c.next()) {
      rval += computeSubtreeSize(c.edge().target(), result);
    }
    result.setInt(n, rval);
    return rval;
  }
  
  private static void computeReachableOutDegrees(Graph g, NodeMap result) {
    // 1.) compute transitive closure of graph
    Graph closure = new Graph();
    NodeMap toClosure = g.createNodeMap();
    NodeMap fromClosure = closure.createNodeMap();    
    for (NodeCursor c = g.nodes(); c.ok(); c.next()) {
      Node orig = c.node();
      Node clos = closure.createNode();
      toClosure.set(orig, clos);
      fromClosure.set(orig, clos);
    }
    for (EdgeCursor c = g.edges(); c.ok(); c.next()) {
      Edge e = c.edge();
      Node clSrc = (Node)toClosure.get(e.source());
      Node clTrg = (Node)toClosure.get(e.target());
      closure.createEdge(clSrc, clTrg);
    }
    Transitivity.transitiveClosure(closure);
    NodeMap processed = closure.createNodeMap();
    for (NodeCursor c = closure.nodes(); c.ok(); c.next()) {
      processed.setInt(c.node(), -1);
    }
    for (NodeCursor c = closure.nodes(); c.ok(); c.next()) {
      Node u = c.node();
      int uID = u.index();
      int deg = u.outDegree();
      // mark all direct successors of u
      for (EdgeCursor cc = u.outEdges(); cc.ok(); cc.next()) {
        Node s = cc.edge().target();
        processed.setInt(s, u.index());
      }
      for (EdgeCursor outU = u.outEdges(); outU.ok(); outU.next()) {
        Edge ek = outU.edge();
        for (Edge e = u.firstInEdge(); e != null; e = ek.nextInEdge()) {
          Node succK = e.source();
          int id = processed.getInt(succK);
          if (id != uID) {
            processed.setInt(succK, uID);
            deg++;
          }
        }
      }
      result.setInt(fromClosure.get(u), deg);
    }
  }
  
  /**
   * Scores a ready node for assignDfsOrderLayers. First it counts every node forward-reachable
   * from n and its port-group siblings; the fresh reachable array means visited nodes are counted
   * too. Visited nodes are then marked reachable. Finally, for each reachable node, it adds the
   * nodes found by a backward walk that stops at visited or forward-reached nodes.
   */
  int countUnvisitedReachable(Graph g, Node n, boolean[] visited) {
    int count = 0;
    boolean[] reachable = new boolean[g.N()];
    // NOTE: ensure we take group node siblings into account!
    final NodeCursor c = collectGroupSiblings(g, n, visited).nodes();
    for (; c.ok(); c.next()) {
      count += countForwardUnvisited(c.node(), reachable);
    }
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      int index = nc.node().index();
      if (visited[index]) {
        reachable[index] = true;
      }
    }
    // This array grows after each backward walk, so nodes found by one walk are not entered again
    // by later ones.
    boolean[] currentVisisted = new boolean[g.N()];
    for (int i = 0; i < reachable.length; i++) {
      currentVisisted[i] = (visited[i] || reachable[i]);
    }
    // now use "toVisit" to count nodes reachable backwards from the reachable nodes
    boolean[] toVisit = new boolean[g.N()];
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node m = nc.node();
      if (!reachable[m.index()]) {
        continue;
      }
      count += countBackwardUnvisited(m, currentVisisted, toVisit); 
      for (int i = 0; i < toVisit.length; i++) {
        currentVisisted[i] = (currentVisisted[i] || toVisit[i]);
      }
    }
    return count;
  }  
  
  /**
   * If node is port-grouped to other nodes -> link them
   */
  private NodeList collectGroupSiblings(Graph g, final Node n, final boolean[] visited) {
    final NodeList rv = new NodeList(n);
    final DataProvider groups = g.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    // Siblings exist only for a node with exactly one in-edge. They are the other unvisited
    // targets of the same predecessor whose out-edge carries the identical group id object,
    // compared with ==. n is always first in the returned list.
    if (groups == null || n.inDegree() != 1) {
      return rv;
    }
    final Edge in = n.firstInEdge();
    final Object groupID = groups.get(in);
    for (EdgeCursor c = in.source().outEdges(); c.ok(); c.next()) {
      final Edge e = c.edge();
      if (e != in && groups.get(e) == groupID && !visited[e.target().index()]) {
        rv.add(e.target());
      }
    }
    return rv;
  }
  
  /**
   * Depth-first walk along out-edges that marks nodes in reachable. It returns how many it newly
   * marked, counting n only if n was unmarked. Marked nodes are never entered, so each node counts
   * once per array. Recursion depth can reach the longest path.
   */
  private int countForwardUnvisited(Node n, boolean[] reachable) {
    int count = 0;
    if (!reachable[n.index()]) {
      count++;
      reachable[n.index()] = true;
    }
    for (EdgeCursor c = n.outEdges(); c.ok(); c.next()) {
      final Node s = c.edge().target();
      if (reachable[s.index()]) {
        continue;
      }
      count += countForwardUnvisited(s, reachable);
    }
    return count;
  }
  
  /**
   * Same walk along in-edges, except it also refuses to enter nodes set in visited. The start node
   * itself is counted even when visited.
   */
  private int countBackwardUnvisited(Node n, boolean[] visited, boolean[] reachable) {
    int count = 0;
    if (!reachable[n.index()]) {
      count++;
      reachable[n.index()] = true;
    }
    for (EdgeCursor c = n.inEdges(); c.ok(); c.next()) {
      final Node s = c.edge().source();
      if (visited[s.index()]) {
        continue;
      }
      if (reachable[s.index()]) {
        continue;
      }
      count += countBackwardUnvisited(s, visited, reachable);
    }
    return count;
  }

  /**
   * A node enters the ready list only when its remaining in-degree drops to zero. A node on a
   * cycle therefore never becomes ready, and its layerMap value is not set here.
   */
  private void assignDfsOrderLayers(Graph g, NodeMap layerMap, Node dummyRoot) {
    // assign consecutive layers in a topological order, always choosing the
    // ready node that reaches the fewest unvisited nodes next
    int[] indegree = new int[g.nodeCount()];
    NodeList predeccessorNotReady = new NodeList();
    boolean[] dfsdReached = new boolean[g.N()];
    
    int layer = 0;
    for (NodeCursor c = g.nodes(); c.ok(); c.next()) {
      Node n = c.node();
      indegree[n.index()] = n.inDegree();
      if (indegree[n.index()] == 0) {
        predeccessorNotReady.add(n);
      }
    }
    boolean sourcesDone = false;
    do {
      if (!predeccessorNotReady.isEmpty()) {
        // get next element
        int minIndegree = Integer.MAX_VALUE;
        ListCell minCell = null;
        for (ListCell lc = predeccessorNotReady.firstCell(); lc != null; lc = lc.succ()) {
          Node key = (Node)lc.getInfo();
          int countU = countUnvisitedReachable(g, key, dfsdReached);
          // Subtracting N pulls candidates confirmed by reachesThroughOtherNode far ahead of the
          // others. Example: with N = 10, scores 7 (suppressed) and 2 become -3 and 2, so the
          // first wins. Because the test is strict, the earlier cell keeps a tie.
          int suppressionFactor = (reachesThroughOtherNode(g, key, dfsdReached, dummyRoot) ? g.N() : 0);
          if (countU - suppressionFactor < minIndegree) {
            minIndegree = countU - suppressionFactor; 
            minCell = lc;
          }
        }
        Node nn = (Node)minCell.getInfo();
        predeccessorNotReady.removeCell(minCell);
        // process nn
        for (EdgeCursor c = nn.outEdges(); c.ok(); c.next()) {
          Node n = c.edge().target();
          indegree[n.index()]--;
          if (indegree[n.index()] == 0){
            predeccessorNotReady.add(n);
          }
        }
        dfsdReached[nn.index()] = true;
        // The k-th chosen node gets layer k, so the layers are distinct and consecutive starting
        // at 0.
        layerMap.setInt(nn, layer++);
      } else {
        sourcesDone = true;
      }
    } while (!sourcesDone);
  }
  
  /**
   * A walk starts only from an edge that leaves a reached node other than the dummy root and
   * enters an unreached node. Each walk uses a fresh array, and the method returns at the first
   * walk that reaches pred.
   */
  private boolean reachesThroughOtherNode(Graph g, Node pred, boolean[] visited, Node dummyRoot) {
    // checks whether a backward traversal from an unvisited target of a visited node reaches pred
    for (EdgeCursor c = g.edges(); c.ok(); c.next()) {
      Edge e = c.edge();
      final Node n = e.source();
      if (n == dummyRoot || !visited[n.index()] || visited[e.target().index()]) {
        continue;
      }
      final Node m = e.target();
      boolean[] mReached = new boolean[g.N()];
      countBackwardUnvisited(m, visited, mReached);
      if (mReached[pred.index()]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Counterpart of the upward refinement. Nodes are taken from the largest layer index down, and
   * each moves toward its successors, staying above the nearest one. It stops when a layer's
   * profile reaches the threshold and hasSingleHigherFeeder holds. maxLayer must exceed every
   * layer in layerMap because it sizes the profile array.
   */
  private void compactLayersFromTop(final Graph g, final NodeMap layerMap, final int maxLayer, final Node dummyRoot) {
    // sort nodes in layer ordering
    Comparator comparator = new Comparator() {
      // Descending by layer: layers 1, 4, 2 sort as 4, 2, 1.
      public int compare(Object o1, Object o2) {
        return layerMap.getInt(o2) - layerMap.getInt(o1);
      }
    };
    NodeList nodesList = new NodeList(g.getNodeArray());
    nodesList.sort(comparator);
    
    // try to move nodes towards their successors
    Node n;        
    DataProvider sourcePortGroup = g.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider targetPortGroup = g.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    while (!nodesList.isEmpty()) {
      n = nodesList.popNode();
      final int layerOfN = layerMap.getInt(n);
      // Built exactly like the profile in the upward sweep: nodes per layer, non-grouped edges
      // through each layer, and port-group ranges.
      int [] layerProfile = new int[maxLayer];
      for (NodeCursor c = g.nodes(); c.ok(); c.next()) {
        layerProfile[layerMap.getInt(c.node())]++;
      }
      for (EdgeCursor c = g.edges(); c.ok(); c.next()) {
        Edge e = c.edge();
        if(e.source() != dummyRoot && (sourcePortGroup == null || targetPortGroup == null || 
           (sourcePortGroup.get(e) != targetPortGroup.get(e) && (sourcePortGroup.get(e) == null || 
            !sourcePortGroup.get(e).equals(targetPortGroup.get(e)))))){         
          int leftIndex  = Math.min(layerMap.getInt(e.source()), layerMap.getInt(e.target())) + 1;
          int rightIndex = Math.max(layerMap.getInt(e.source()), layerMap.getInt(e.target()))- 1;
          for (int i = leftIndex; i <= rightIndex; i++) {
            layerProfile[i]++;
          } 
        }          
      }
      // add the group node ranges here
      Map groupNodeRanges = new HashMap();
      collectGroupLayerRanges(g, layerMap, groupNodeRanges);
      for (Iterator it = groupNodeRanges.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry) it.next();
        int [] range = (int []) entry.getValue();
        int start = range[0];
        int end = range[1];
        for (int i = start; i <= end; i++) 
        {
          layerProfile[i]++;
        }
      }
      // now move the node down as long as no stop condition holds
      int startLayer = getPreferredLayerWidth();
      // A node without successors keeps Integer.MAX_VALUE here and is not moved, so sinks stay
      // where the upward sweep left them.
      int endLayer = Integer.MAX_VALUE;
      for (EdgeCursor c = n.outEdges(); c.ok(); c.next()) {
        endLayer = Math.min(layerMap.getInt(c.edge().target()), endLayer);
      }
      
      if (endLayer < Integer.MAX_VALUE) {
        // i stays strictly below endLayer, so every out-edge still points to a larger layer.
        for (int i = layerOfN + 1; i < endLayer; i++) {
          if (layerProfile[i] >= startLayer
              && (layerProfile[i] < startLayer || hasSingleHigherFeeder(n, layerMap, dummyRoot))) {
            break;
          }
          layerMap.setInt(n, i);
        }
      }
    }
  }
  
  /**
   * Closes gaps between used layer indices, shifts the smallest to 0 and returns the layer count.
   * Example: sorted layers 2, 2, 5, 6 start with offSet 2, which grows to 4 at the jump from 2 to
   * 5. They become 0, 0, 1, 2 and the result is 3. An empty graph returns 0.
   */
  private int assignCompactedLayers(Graph g, final DataProvider dp, final DataAcceptor da) {
    int rv = 0;
    if (g.isEmpty()) {
      return rv;
    }
    final Node [] nodeArray = g.getNodeArray();
    Arrays.sort(nodeArray, Comparators.createIntDataComparator(dp));
    int lastLayer = dp.getInt(nodeArray[0]);
    int offSet = lastLayer;
    for (int i = 0; i < nodeArray.length; i++) {
      final int layer = dp.getInt(nodeArray[i]);
      if (layer - lastLayer > 1) {
        offSet += (layer - lastLayer - 1);
      }
      da.setInt(nodeArray[i], (layer - offSet));
      lastLayer = layer;
    }
    rv = lastLayer - offSet + 1;
    return rv;
  }
  
  /* (non-Javadoc)
   * @see y.layout.hierarchic.Layerer#assignNodeLayer(y.layout.LayoutGraph, y.base.NodeMap, y.base.EdgeList)
   */
  public int assignNodeLayer(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges)
  {
    // Both branches return a layer count and leave the result in the given layer map.
    if (enhancedDistribution)
      return computeEnhancedLayers(graph, layer, reversedEdges);
    else
      return chooseBestLayering(graph, layer, reversedEdges);
  }

  /**
   * The first run orders nodes by DFS completion. Later runs with allowHighInDegreeRoots repeat
   * while the layer count keeps falling. Example: counts 8, 6, 6 stop after the third run and
   * return 6.
   */
  private int chooseBestLayering(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges)
  {
    // The order of these calls matters: each run with true starts from the layers the previous run
    // left in layer.
    int bestLayering = assignNodeLayer(graph, layer, reversedEdges, false);
    int goodLayering = assignNodeLayer(graph, layer, reversedEdges, true);
    while (bestLayering > goodLayering)
    {
      bestLayering = goodLayering;
      goodLayering = assignNodeLayer(graph, layer, reversedEdges, true);
    }
    return goodLayering;
  }
  
  /**
   * Builds a layering from a DFS completion order or from the layers already in layerMap. It
   * refines that layering with the upward sweep only and returns the largest layer plus one
   * without closing gaps. Like computeEnhancedLayers, it hides the group nodes of a GroupingSupport
   * under groupingSupport, if any, and it removes the dummy root and restores hidden elements before returning.
   */
  public int assignNodeLayer(final LayoutGraph graph, final NodeMap layerMap, EdgeList reversedEdges, boolean allowHighInDegreeRoots)
  {

    GraphHider hider = new GraphHider(graph);
    
    //group nodes aren't allowed to be elements of the hierarchy
    DataProvider groupingSupportDp = graph.getDataProvider("groupingSupport");
    GroupingSupport groupingSupport = groupingSupportDp != null ? (GroupingSupport) groupingSupportDp.get(graph) : null;
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node node = nodes.node();
      if (groupingSupport != null && groupingSupport.isGroupNode(node)) {
        hider.hide(node);
      }
    }
    
    // STEP 1: generate layering hierarchy 
    
    EdgeMap weights = Maps.createHashedEdgeMap();      
    // Same dummy-root setup as in computeEnhancedLayers. After this loop the root is the only
    // visible source.
    Node dummyRoot = graph.createNode();    
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {      
      Node node = nodes.node();
      if (node != dummyRoot && node.inDegree() == 0) {
        Edge dummyEdge = graph.createEdge(dummyRoot, node);
        weights.setBool(dummyEdge, true);
      }
    }  
            
    // With only spanning-tree edges visible, subtree sizes are computed on a tree. Edges are then
    // sorted by their target's subtree size, which steers the DFS that builds the initial order.
    hideNonSpanningEdges(graph, hider);
    
    // guide later sorting by calculating subtree sizes in spanning tree
    final NodeMap subTreeSizeMap = Maps.createIndexNodeMap(new int[graph.N()]);
    computeSubtreeSizes(graph, subTreeSizeMap);
    graph.sortEdges(null, Comparators.createIntDataTargetComparator(subTreeSizeMap));
    
    // re-show non-spanning tree edges
    hider.unhideEdges();
    
    int maxLayer = 0;
    // calculate the initial layering
    if (!allowHighInDegreeRoots) {
      // Reversed DFS completion order is a topological order for acyclic input. Each node gets its
      // own layer, so maxLayer ends at the node count.
      NodeList topSorted = NodeOrders.dfsCompletion(graph);
      topSorted.reverse();
      for (NodeCursor c = topSorted.nodes(); c.ok(); c.next()) {
        Node n = c.node();
        layerMap.setInt(n, maxLayer++);
      }
    } else {
      // Reuses the layering already in layerMap from an earlier call. The dummy root, new in this
      // call, is set to -1 so the +1 shift puts it at 0, and every other layer moves up by one.
      // maxLayer becomes the largest shifted layer plus one to size the profile array.
      layerMap.setInt(dummyRoot, -1);
      int layer = 0;
      for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
        layerMap.setInt(c.node(), layerMap.getInt(c.node()) + 1);
        layer = Math.max(layer, layerMap.getInt(c.node()));
      }
      maxLayer = layer + 1;      
    }

    // propagate the maximum layer of each node and its direct successors
    NodeMap lowerBound = Maps.createIndexNodeMap(new int[graph.N()]);
    
    for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
      Node n = c.node();
      propagateMaxTargetLayer(lowerBound, n, layerMap);
    }
    
    // break ties considering subtree sizes for each node   
    Comparator comparator = new Comparator() {
      // Ascending by layer, with ties broken by spanning-tree subtree size.
      public int compare(Object o1, Object o2) {
        int comp = layerMap.getInt(o1) - layerMap.getInt(o2); 
        if(comp == 0)
          comp = subTreeSizeMap.getInt(o1) - subTreeSizeMap.getInt(o2);
        return comp;
      }
    };
    NodeList nodesList = new NodeList(graph.getNodeArray());
    nodesList.sort(comparator);

    // STEP 2: refine layering
    Node n;        
    DataProvider sourcePortGroup = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider targetPortGroup = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    while (!nodesList.isEmpty()) {
      n = nodesList.popNode();
      final int layerOfN = layerMap.getInt(n);
      // Same profile as in computeEnhancedLayers: nodes per layer, non-grouped edges passing
      // through each layer, and port-group ranges.
      int [] layerProfile = new int[maxLayer];
      for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
        layerProfile[layerMap.getInt(c.node())]++;
      }
      for (EdgeCursor c = graph.edges(); c.ok(); c.next()) {
        Edge e = c.edge();
        if(e.source() != dummyRoot && (sourcePortGroup == null || targetPortGroup == null || (sourcePortGroup.get(e) != targetPortGroup.get(e) && (sourcePortGroup.get(e) == null || !sourcePortGroup.get(e).equals(targetPortGroup.get(e)))))){         
          int leftIndex  = Math.min(layerMap.getInt(e.source()), layerMap.getInt(e.target())) + 1;
          int rightIndex = Math.max(layerMap.getInt(e.source()), layerMap.getInt(e.target()))- 1;
          for (int i = leftIndex; i <= rightIndex; i++) {
            layerProfile[i]++;
          } 
        }          
      }
      // add the group node ranges here
      Map groupNodeRanges = new HashMap();
      collectGroupLayerRanges(graph, layerMap, groupNodeRanges);
      for (Iterator it = groupNodeRanges.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry) it.next();
        int [] range = (int []) entry.getValue();
        int start = range[0];
        int end = range[1];
        for (int i = start; i <= end; i++) 
        {
          layerProfile[i]++;
        }
      }
      // now move the node up as long as no stop condition holds
      int startLayer = getPreferredLayerWidth();
      int endLayer = -1;
      for (EdgeCursor c = n.inEdges(); c.ok(); c.next()) {
        endLayer = Math.max(layerMap.getInt(c.edge().source()), endLayer);
      }
      // Same upward scan and stop rule as in computeEnhancedLayers, bounded by the largest
      // predecessor layer.
      for (int i = layerOfN - 1; i > endLayer; i--) {
        if (layerProfile[i] >= startLayer
            && (layerProfile[i] < startLayer || hasSingleLowerFeeder(n, layerMap, dummyRoot))) {
          break;
        }
        layerMap.setInt(n, i);
      }
    }
            
    // remove the root and all associated edges
    // and reset all layers to start from 0
    if (dummyRoot != null) {
      // Removes the root and its edges, then shifts all layers by one. No compaction follows, so
      // empty layers left by the sweep stay in the numbering.
      graph.removeNode(dummyRoot);
      for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
        n = c.node();
        layerMap.setInt(n, layerMap.getInt(n) - 1);
      }
    }
    
    hider.unhideAll();
    
    maxLayer = 0;
    for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
      maxLayer = Math.max(maxLayer, layerMap.getInt(c.node()));
    }
    
    return maxLayer + 1;
  }

  /**
   * Scans all nodes and counts those whose layer equals id. A quantity of 0 always yields true.
   */
  private boolean hasAtLeastNodesInLayer(Graph g, DataProvider layerMap, int id, int quantity) {
    int count = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (layerMap.getInt(nc.node()) == id) {
        count++;
      }
    }
    return count >= quantity;
  }
    
  /**
   * Assigns an L-value to each node which represents the layer
   * where that node shall be placed.
   * The implementor is expected to provide a minimal
   * integer L-value mapping of {0, 1, 2, ..}
   * 
   * @param graph the structure to be layered
   * @param layers the target structure for the layering result
   */
  public void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp)
  {
    // Adapts this layerer to the incremental Layers interface by delegating to OldLayererWrapper
    // built around this instance.
    OldLayererWrapper wrapper = new OldLayererWrapper(this);
    wrapper.assignLayers(graph, layers, ldp);
  }
  
}
