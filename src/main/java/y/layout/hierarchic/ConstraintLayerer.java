package y.layout.hierarchic;

import java.util.HashMap;

import y.algo.GraphChecker;
import y.algo.GraphConnectivity;
import y.algo.NodeOrders;
import y.algo.RankAssignments;
import y.base.DataMap;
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
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.hierarchic.incremental.Layers;
import y.layout.hierarchic.incremental.LayoutDataProvider;
import y.layout.hierarchic.incremental.OldLayererWrapper;
import y.util.D;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.GraphPartitionManager;
import y.util.Maps;

/**
 * This Layerer extends a given core layerer and thus can compute node layers for
 * graphs which contain constraints.
 * Constraints are used to place nodes in a specific layer relative to other nodes.
 * @see y.layout.hierarchic.ConstraintLayerer.ConstraintFactory
 */
public class ConstraintLayerer implements Layerer, y.layout.hierarchic.incremental.Layerer {
  private Node topNode, bottomNode;
  private NodeList helperNodes;

  //layerer that is capabable of computing the layers for a graph without constraints
  private Layerer coreLayerer = new TopologicalLayerer();

  //DataProvider to store layer placement constraints for nodes in Graph
  private DataProvider constraintsProvider;

  //HashMap for mapping node ids to the corresponding actual nodes
  private HashMap nodeIdMap;

  //helper graph that contains the edges for the specified constraints
  private LayoutGraph workGraph;
  //is set to false as soon as a constraint was found for a node
  private boolean noConstraints = true;

  //EdgeMaps for workGraph and NodeMaps between the original graph and workGraph
  private EdgeMap edgeWeights, minLengths;
  private NodeMap originalNodes, workLayers, workNodeMap;

  /**
   * The key that can be used to register a data provider in
   * methods like {@link LayoutGraph#addDataProvider(Object, DataProvider)}
   * under which the layerer looks for a data provider
   * from edges ({@link y.base.Edge Edge} objects) to weight values.
   * This means if a data provider is available under this key
   * it is assumed that it can map each edge in the specified graph
   * to an integer value which weights the importance of the edge's constraint.
   * If this data provider is not available the layerer assumes an implicit
   * edge weight of '1' for each edge.
   * @see ConstraintFactory#addPlaceNodeBelowConstraint(Object, Object, int, int)
   * @see ConstraintFactory#addPlaceNodeAboveConstraint(Object, Object, int, int)
   * @see DataProvider
   */
  public static final String EDGE_WEIGHTS_DPKEY = "y.layout.hierarchic.ConstraintLayerer.EDGE_WEIGHTS_DPKEY";
  //DataProvider for edge weight constraints (if EDGE_WEIGHTS_DPKEY is registered)
  private DataProvider edgeWeightProvider;
  /**
   * Weight of the heavy edges that attach helper nodes to the work nodes.
   */
  private int heavyWeight;
  //EdgeList with the edges that connect different connected components
  private EdgeList crossComponentEdges;
  //EdgeList with the edges that connect the same connected components
  private EdgeList sameComponentEdges;
  //is true if edges with the length of 0 are allowed
  private boolean allowSameLayerEdges;


  /**
   * Returns the core layerer of this layerer.
   * @return the core layerer of this layerer.
   */
  public Layerer getCoreLayerer() {
    return coreLayerer;
  }

  /**
   * Sets the core layerer of this layerer.
   * @param coreLayerer the layerer to be used for finding
   * an initial layering.
   */
  public void setCoreLayerer(Layerer coreLayerer) {
    this.coreLayerer = coreLayerer;
  }

  /**
   * Creates a new instance of ConstraintLayerer with a default
   * configuration. The configuration uses a {@link y.layout.hierarchic.TopologicalLayerer}
   * with ranking policy 2 as core layerer.
   */
  public ConstraintLayerer() {
    this(new TopologicalLayerer());
    ((TopologicalLayerer)coreLayerer).setRankingPolicy((byte) 2);
  }
  /**
   * Creates a new instance of a ConstraintLayerer
   * @param coreLayerer the core layerer to use for computing the initial layer assignment.
   */
  public ConstraintLayerer(Layerer coreLayerer) {
    this.coreLayerer = coreLayerer;
  }

  /**
   * Return true if the layerer allows edges which connect nodes in the same layer.
   * @return true if edges with length 0 are allowed in the layering.
   */
  public boolean isAllowSameLayerEdges() {
    return allowSameLayerEdges;
  }

  /**
   * Specifies that the Layerer should/should not allow edges which connect nodes
   * within the same layer. This option is set to false by default.
   */
  public void setAllowSameLayerEdges(boolean allowSameLayerEdges) {
    this.allowSameLayerEdges = allowSameLayerEdges;
  }

  /**
   * Computes a layering for the specified graph and stores the computed layers in
   * layerIndex.
   */
  public int assignNodeLayer(LayoutGraph graph, NodeMap layerIndex, EdgeList reversedEdges) {
    noConstraints = true;
    //create work graph that will contain all constraints
    workGraph = new DefaultLayoutGraph();
    //look for the dataprovider that specifies constraints for nodes in this graph
    DataProvider dp = graph.getDataProvider(ConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY);
    if (dp != null) {
      constraintsProvider = (DataProvider) dp.get(ConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY);
    } else
      constraintsProvider = null;
    DataProvider nodeIdProvider = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
    nodeIdMap = new HashMap();
    edgeWeightProvider = graph.getDataProvider(EDGE_WEIGHTS_DPKEY);
    //create nodemap to map nodes in the original graph to helper nodes in workgraph
    workNodeMap = graph.createNodeMap();
    //create nodemap to keep track of the mapping from workgraph nodes to original nodes
    originalNodes = workGraph.createNodeMap();
    heavyWeight = 0;

    //mapping the nodes
    if (nodeIdProvider != null) {
      for (NodeCursor aNc = graph.nodes(); aNc.ok(); aNc.next()) {
        Node act = aNc.node();
        Object id = nodeIdProvider.get(act);
        nodeIdMap.put(id, act);
      }
    } else {
      for (NodeCursor aNc = graph.nodes(); aNc.ok(); aNc.next()) {
        Node act = aNc.node();
        nodeIdMap.put(act, act);
      }
    }
    buildConstraintGraph(graph);
    if (noConstraints && edgeWeightProvider == null) {
      graph.disposeNodeMap(workNodeMap);
      return assignLayersPerComponent(graph, layerIndex, reversedEdges);
    } else {
    //check if work graph is acyclic
    try {
      checkConstraints();
    } catch (RuntimeException ex) {
      graph.disposeNodeMap(workNodeMap);
      throw ex;
    }
    //determine initial layers for the nodes in the work graph
    computeWorkLayers(graph);
    //add edges between work nodes based on edges in graph and computed work layers
    int layerNum;
    buildWorkEdges(graph);
    layerNum = layerComponents(graph, layerIndex);

    if (!allowSameLayerEdges) {
      addOrderingEdges(graph, layerIndex);
      layerNum = layerComponents(graph, layerIndex);
    }


    reverseUpwardEdges(graph, layerIndex, reversedEdges);
    //dispose workNodeMap
    graph.disposeNodeMap(workNodeMap);
    nodeIdMap.clear();
    return layerNum;
    }
  }

  private void addOrderingEdges(LayoutGraph graph, NodeMap layerIndex) {
    NodeList sameLayerEdges = new NodeList();
    int i = 0;
    HashMap sourceNodes = new HashMap();
    HashMap targetNodes = new HashMap();
    for(NodeCursor nc = helperNodes.nodes(); nc.ok(); nc.next()) {
      Node actNode = nc.node();
      NodeCursor actNc = actNode.neighbors();
      Node source = actNc.node();
      actNc.next();
      Node target = actNc.node();
      sourceNodes.put(actNode, source);
      targetNodes.put(actNode, target);
    }
    for(NodeCursor nc = helperNodes.nodes(); nc.ok(); nc.next()) {
      Node actNode = nc.node();
      workGraph.removeNode(actNode);
    }

    for(NodeCursor nc = helperNodes.nodes(); nc.ok(); nc.next()) {
       Node actNode = nc.node();
       Node source = (Node) sourceNodes.get(actNode);
       Node target = (Node) targetNodes.get(actNode);
      int srcLayer = layerIndex.getInt(((NodeList)originalNodes.get(source)).firstNode());
      int targetLayer = layerIndex.getInt(((NodeList) originalNodes.get(target)).firstNode());
      if (source != target) {
        if (srcLayer == targetLayer) {
          sameLayerEdges.add(actNode);
        } else if (srcLayer < targetLayer) {
          if (source.getEdgeTo(target)==null) {
            Edge ordEdge = workGraph.createEdge(source, target);
            minLengths.setInt(ordEdge,  targetLayer -srcLayer);
            edgeWeights.setInt(ordEdge, 1);
            i++;
          }
        }  else {
          if (source.getEdgeFrom(target) == null) {
            Edge ordEdge = workGraph.createEdge(target, source);
            minLengths.setInt(ordEdge, srcLayer - targetLayer);
            edgeWeights.setInt(ordEdge, 1);
            i++;
          }
        }
      }
    }

    // add edges between same layer nodes according to topological positions
    //compute topological order
    NodeMap topoOrder = workGraph.createNodeMap();
    NodeOrders.toNodeMap(NodeOrders.topological(workGraph), topoOrder);

    for(NodeCursor nc = sameLayerEdges.nodes(); nc.ok();nc.next()) {
      Node actNode = nc.node();
      Node source = (Node) sourceNodes.get(actNode);
      int srcOrder = topoOrder.getInt(source);
      Node target = (Node) targetNodes.get(actNode);
      int tgtOrder = topoOrder.getInt(target);
      if (srcOrder <= tgtOrder) {
        if (source.getEdgeTo(target) == null) {
          Edge ordEdge = workGraph.createEdge(source, target);
          minLengths.setInt(ordEdge, 1);
          edgeWeights.setInt(ordEdge, 100);
          i++;
        }
      }  else {
        if (target.getEdgeTo(source) == null) {
          Edge ordEdge = workGraph.createEdge(target, source);
          minLengths.setInt(ordEdge, 1);
          edgeWeights.setInt(ordEdge, 100);
          i++;
        }
      }
    }
    workGraph.disposeNodeMap(topoOrder);
  }

  private void logLayerStatistics(LayoutGraph graph, NodeMap layerIndex, EdgeList reversedEdges) {
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node act = nc.node();
      D.bug(3,"Node: " + act + ": Layer " + layerIndex.getInt(act));
    }
    D.bug(2,"Number of reversed edges: " + reversedEdges.size() + " <-> " + (100 * reversedEdges.size() / graph.E()) + "%");
    int totalReversedLength = 0;

    for(EdgeCursor ec = reversedEdges.edges(); ec.ok(); ec.next()) {
      Edge actEdgage = ec.edge();
      totalReversedLength += layerIndex.getInt(actEdgage.target()) - layerIndex.getInt(actEdgage.source());
    }
    D.bug(2,"Total length of reversed edges: " + totalReversedLength + " Avg:  " + (totalReversedLength/((double)reversedEdges.size())) );
  }

  private void reverseUpwardEdges(LayoutGraph graph, NodeMap layerIndex, EdgeList reversedEdges) {
    //ensure that all edges point in the same direction, i.e. reverse the upward edges
    EdgeList tmpEdgeList = EdgeReverser.reverseUpwardEdges(graph, layerIndex);
    reversedEdges.addAll(tmpEdgeList);
  }

  /**
   * adds edges between nodes in workGraph based on edges in graph and given work layers.
   * @param graph the original graph
   */
  private void buildWorkEdges(LayoutGraph graph) {
    Node source;
    Node target;
    helperNodes = new NodeList();
    heavyWeight+= (graph.E() + 10);
    for(EdgeCursor ec = sameComponentEdges.edges();ec.ok();ec.next()) {
      Edge actEdge = ec.edge();
      source = (Node) workNodeMap.get(actEdge.source());
      target = (Node) workNodeMap.get(actEdge.target());
      addEdgeConstraint(source, target, actEdge, false);
    }
    for(EdgeCursor ec = crossComponentEdges.edges();ec.ok();ec.next()) {
      Edge actEdge = ec.edge();
      source = (Node) workNodeMap.get(actEdge.source());
      target = (Node) workNodeMap.get(actEdge.target());
      addEdgeConstraint(source, target, actEdge, true);
    }
  }

  private void addEdgeConstraint(Node src, Node tgt, Edge oldEdge, boolean crossComponent) {
    int srcLayer = workLayers.getInt(src);
    int tgtLayer = workLayers.getInt(tgt);
    Edge existingEdge = src.getEdge(tgt);
    if (existingEdge != null) {
      //an edge already exists connecting the given source and target:
      //set the edge weight in the workGraph to the maximal weight of all parallel edges
      int newWeight = Math.max(edgeWeightProvider == null ? 1 : edgeWeightProvider.getInt(oldEdge), edgeWeights.getInt(existingEdge));
      edgeWeights.setInt(existingEdge, newWeight);
    }  else if (src == tgt) {
      //edge is a loop so it can be ignored here
    } else if (srcLayer < tgtLayer) {
      addSplitNode(src, tgt, oldEdge, false, false);
    } else if (srcLayer == tgtLayer) {
      addSplitNode(src, tgt, oldEdge, true, true);
    } else {
      addSplitNode(tgt, src, oldEdge, false, true);
    }
  }

  /**
   * Inserts a helper node that is connected to both given work nodes.
   */
  private void addSplitNode(Node src, Node tgt, Edge oldEdge, boolean sameLayer, boolean bothDirections) {
    Node helperNode = workGraph.createNode();
    helperNodes.add(helperNode);
    Edge newEdge = workGraph.createEdge(helperNode, src);
    int newWeight = edgeWeightProvider == null ? 1 : edgeWeightProvider.getInt(oldEdge);
    edgeWeights.setInt(newEdge, heavyWeight);
    minLengths.setInt(newEdge, 0);
    newEdge = workGraph.createEdge(helperNode, tgt);
    edgeWeights.setInt(newEdge, sameLayer ? heavyWeight : newWeight);
    minLengths.setInt(newEdge, sameLayer ? 0 : 1);
  }

  /**
   * Computes initial layers for the nodes of the work graph using the core layerer.
   */
  private void computeWorkLayers(Graph graph) {
    workLayers = workGraph.createNodeMap();
    crossComponentEdges = new EdgeList();
    sameComponentEdges = new EdgeList();
    EdgeList reversedEdges = new EdgeList();
    EdgeList tmpAddedEdges = new EdgeList();
    GraphHider hider = new GraphHider(workGraph);
    if (topNode != null) {
      hider.hide(topNode.edges());
    }
    if (bottomNode != null) {
      hider.hide(bottomNode.edges());
    }

    //map for connected components
    NodeMap compMap = workGraph.createNodeMap();
    GraphConnectivity.connectedComponents(workGraph, compMap);

    Node sourceNode, targetNode;
    Edge ae;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      ae = ec.edge();
      sourceNode = (Node) workNodeMap.get(ae.source());
      targetNode = (Node) workNodeMap.get(ae.target());
      if (sourceNode != targetNode) {
        int actSourceComp = compMap.getInt(sourceNode);
        int actTargetComp = compMap.getInt(targetNode);
        Edge actEdge = workGraph.createEdge(sourceNode, targetNode);
        tmpAddedEdges.add(actEdge);
        if (actSourceComp != actTargetComp) {
          crossComponentEdges.add(ae);
        } else {
          sameComponentEdges.add(ae);
        }
      }
    }
    //ensure work graph is connected
    tmpAddedEdges.addAll(GraphConnectivity.makeConnected(workGraph));
    int layerNum = coreLayerer.assignNodeLayer(workGraph, workLayers, reversedEdges);
    for (EdgeCursor ec = reversedEdges.edges(); ec.ok(); ec.next()) {
      Edge actEdge = ec.edge();
      workGraph.reverseEdge(actEdge);
    }
    for (EdgeCursor ec = tmpAddedEdges.edges(); ec.ok(); ec.next()) {
      Edge actEdge = ec.edge();
      workGraph.removeEdge(actEdge);
    }
    hider.unhideAll();

    if (topNode != null) {
      workLayers.setInt(topNode, -1);
    }
    if (bottomNode != null) {
      workLayers.setInt(bottomNode, layerNum + 1);
    }
    workGraph.disposeNodeMap(compMap);
  }

  /**
   * Assigns the layers component by component
   */
  private int layerComponents(LayoutGraph graph, NodeMap layerIndex) {
    NodeMap helperWorkLayers = workGraph.createNodeMap();
    NodeMap origLayers = graph.createNodeMap();
    NodeMap compMap1 = workGraph.createNodeMap();
    int countComps = GraphConnectivity.connectedComponents(workGraph, compMap1);
    GraphPartitionManager gpm = new GraphPartitionManager(workGraph, compMap1);
    for (int actCompIndex = 0; actCompIndex < countComps; actCompIndex++) {
      gpm.displayPartition(new Integer(actCompIndex));
      RankAssignments.simplex(workGraph, helperWorkLayers, edgeWeights, minLengths);
      for(NodeCursor nc = workGraph.nodes(); nc.ok(); nc.next()) {
        Node actWorkNode = nc.node();
        int rank = helperWorkLayers.getInt(actWorkNode);
        NodeList nodeList = (NodeList) originalNodes.get(actWorkNode);
        if (nodeList != null) {
          for (NodeCursor nc1 = nodeList.nodes(); nc1.ok(); nc1.next()) {
            Node actOrigNode = nc1.node();
            origLayers.setInt(actOrigNode, rank);
          }
        }
      }
    }
    int layerNum = new GivenLayersLayerer().normalize(graph, origLayers, layerIndex);
    graph.disposeNodeMap(origLayers);
    workGraph.disposeNodeMap(helperWorkLayers);
    workGraph.disposeNodeMap(compMap1);
    gpm.unhideAll();
    return layerNum;
  }


  /**
   * Assigns the layers component by component using the core layerer
   */
  private int assignLayersPerComponent(LayoutGraph graph, NodeMap layerIndex, EdgeList reversedEdges) {
    int maxLayerNum = 0;
    int layerNum;
    //helper node map for determining node components
    NodeMap compMap = graph.createNodeMap();
    int countComps = GraphConnectivity.connectedComponents(graph, compMap);
    //set up partition manager to get access to connected components
    GraphPartitionManager gpm = new GraphPartitionManager(graph, compMap);
    for(int actCompIndex = 0;actCompIndex < countComps; actCompIndex++) {
      gpm.displayPartition(new Integer(actCompIndex));
      layerNum = coreLayerer.assignNodeLayer(graph, layerIndex, reversedEdges);
      maxLayerNum = Math.max(maxLayerNum, layerNum);
    }
    gpm.unhideAll();
    graph.disposeNodeMap(compMap);
    return maxLayerNum;
  }

 /**
  * This method checks whether the current constraints can be fulfilled. Therefore it ensures that
  * there are no cycles in the precedence constraints. These precedence relations effectively specify
  * a partial ordering of the nodes in the current graph. This method checks whether this ordering is
  * free of contradictions. It might be overridden if users want to perform additional checks.
  * @throws IllegalArgumentException if the given set of constraints cannot be fulfilled.
  */
protected void checkConstraints() {
    if (!GraphChecker.isAcyclic(workGraph)) {
      throw new IllegalArgumentException("Circular constraints detected");
    }
  }

  /**
   * Creates the edges for the precedence restrictions given by the current constraints.
   * @param graph the original graph
   */
  private void buildConstraintGraph(LayoutGraph graph) {
    //get data provider that allows to access unique ID's of nodes.
    DataProvider idp = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
    //Edge map for marking the temporary edges added for constraints.
    EdgeMap markedEdges = workGraph.createEdgeMap();
    //Initialize edge weight map.
    edgeWeights = workGraph.createEdgeMap();
    //Initialize minimum length map.
    minLengths = workGraph.createEdgeMap();
    //Temporary edges whose end nodes are merged into a single work node afterwards.
    EdgeList edgesToMarkedNodes = new EdgeList();

    //Node maps that mark the nodes constrained to the bottom or top layer. Marked nodes
    //are not connected to the bottomNode or topNode in the second stage.
    NodeMap bottomMarked = workGraph.createNodeMap();
    NodeMap topMarked = workGraph.createNodeMap();
    NodeMap excludeFromSecondStage = workGraph.createNodeMap();
    topNode = null;
    bottomNode = null;
    //Create edges for placement constraints
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      //Obtain the node inside the worker graph that correspondcs versus the current node.
      Node wn = getOrCreateWorkNode(n);
      //If the node is contained in the constraints map, we have to get all constraints that are given for the node.
      if (constraintsProvider != null) {
        //First obtain the appropriate ID for the node.
        Object id = (idp != null) ? idp.get(n) : n;
        //Now we get the list of constraints stored for the current node. This list contains instances
        //of PlacementConstraint objects,
        YList constraints = (YList) constraintsProvider.get(id);
        if (constraints != null) {
          noConstraints = false;
          for (YCursor yc = constraints.cursor(); yc.ok(); yc.next()) {
            //We access all PlacementConstraint objects and set up the appropriate precedence relations.
            Object obj = yc.current();
            if (obj instanceof PlacementConstraint) {
              PlacementConstraint pc = (PlacementConstraint) obj;
              Object refID = nodeIdMap.get(pc.getNode());
              //We access the work node that is linked to the reference node.
              Node refNode = getOrCreateWorkNode((Node) refID);
              switch (pc.getType()) {
                case -1://Place above.
                  if (wn == null || refNode == null) {
                    break;
                  }
                  int len = pc.getLength();
                  //For an above constraint an edge from the node to the reference node is inserted.
                  Edge e = workGraph.createEdge(wn, refNode);
                  minLengths.setInt(e, len);
                  edgeWeights.setInt(e, pc.getWeight());
                  heavyWeight++;
                  break;
                case 1://Below constraint.
                  if (wn == null || refNode == null) {
                    break;
                  }
                    len = pc.getLength();
                  //For a below constraint an edge from the reference node to the node is inserted.
                  e = workGraph.createEdge(refNode, wn);
                  minLengths.setInt(e, len);
                  edgeWeights.setInt(e, pc.getWeight());
                  heavyWeight++;
                  break;
                case 2://Place node in top layer.
                  if (wn == null) {
                    break;
                  }
                  //The first such node becomes the topNode, every further one is
                  //linked to it by a marked edge and merged with it later.
                  if (topNode == null) {
                    topNode = wn;
                  } else {
                    //Link the current node to that node.
                    edgesToMarkedNodes.add(e = workGraph.createEdge(wn, topNode));
                    markedEdges.setBool(e, true);
                  }
                  //Marked nodes get no edge from the topNode in the second stage.
                  topMarked.setBool(wn, true);
                  break;
                case -2://Place node in bottom layer
                  if (wn == null) {
                    break;
                  }
                  //The first such node becomes the bottomNode, every further one is
                  //linked to it by a marked edge and merged with it later.
                  if (bottomNode == null) {
                    bottomNode = wn;
                  } else {
                    //Link the current node to that node.
                    edgesToMarkedNodes.add(e = workGraph.createEdge(wn, bottomNode));
                    markedEdges.setBool(e, true);
                  }
                  //We mark this node.
                  bottomMarked.setBool(wn, true);
                  break;
                case 0://Place node in the same layer as the reference node.
                  if (wn == null || refNode == null) {
                    break;
                  }
                  //The marked edge causes both nodes to be merged into a single work node later.
                  e = workGraph.createEdge(wn, refNode);
                  edgesToMarkedNodes.add(e);
                  markedEdges.setBool(e, true);
                  break;
              }
            }
          }
        }
      }
    }
    //Connect each node that is not marked or excluded with the topNode and the bottomNode
    //so that it is placed between them.
    if (topNode != null) {
      for (NodeCursor nc = workGraph.nodes(); nc.ok(); nc.next()) {
        Node actHelperNode = nc.node();
        boolean isTopNode = topMarked.getBool(actHelperNode);
        if (!isTopNode) {
          //Create an edge from the topNode when the node was not marked for exclusion.
          if (!excludeFromSecondStage.getBool(actHelperNode)) {
            Edge connectingEdge = workGraph.createEdge(topNode, actHelperNode);
            minLengths.setInt(connectingEdge, 1);
            edgeWeights.setInt(connectingEdge, 0);
          }
        }
      }
    }
    if (bottomNode != null) {
      for (NodeCursor nc = workGraph.nodes(); nc.ok(); nc.next()) {
        Node actHelperNode = nc.node();
        boolean isBottomNode = bottomMarked.getBool(actHelperNode);
        if (!isBottomNode) {
          //Create an edge to the bottomNode when the node was not marked for exclusion.
          if (!excludeFromSecondStage.getBool(actHelperNode)) {
            Edge connectingEdge = workGraph.createEdge(actHelperNode, bottomNode);
            minLengths.setInt(connectingEdge, 1);
            edgeWeights.setInt(connectingEdge, 0);
          }
        }
      }
    }
    //Now we can merge the nodes that are connected by the temporary edges.
    for (EdgeCursor ec = edgesToMarkedNodes.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      //We get the current node.
      Node actNode = edge.source();
      //Get the node that is merged into the current node.
      Node topDummyNode = edge.target();
      //Remove the used edge.
      workGraph.removeEdge(edge);
      if (actNode != topDummyNode || !markedEdges.getBool(edge)) {
        //Redirect the outgoing edges of the merged node to the current node.
        EdgeList successors = new EdgeList(topDummyNode.outEdges());
        for (EdgeCursor ec1 = successors.edges(); ec1.ok(); ec1.next()) {
          Edge actES = ec1.edge();
          workGraph.changeEdge(actES, actNode, actES.target());
        }
        //Redirect the incoming edges of the merged node to the current node.
        successors = new EdgeList(topDummyNode.inEdges());
        for (EdgeCursor ec1 = successors.edges(); ec1.ok(); ec1.next()) {
          Edge actES = ec1.edge();
          workGraph.changeEdge(actES, actES.source(), actNode);
        }
        //Move the original nodes of the merged node to the current node.
        NodeList mergedNodes = (NodeList) originalNodes.get(topDummyNode);
        NodeList actList = (NodeList) originalNodes.get(actNode);
        if (mergedNodes != null) {
          for (NodeCursor nc = mergedNodes.nodes(); nc.ok(); nc.next()) {
            Node mergedNode = nc.node();
            actList.add(mergedNode);
            //Re-map the original node to the current node.
            workNodeMap.set(mergedNode, actNode);
          }
        }
        if (topDummyNode == bottomNode) {
          bottomNode = actNode;
        }
        if (topDummyNode == topNode) {
          topNode = actNode;
        }
        //Remove the merged node.
        workGraph.removeNode(topDummyNode);
      }
    }
    //Dispose all temporary maps
    workGraph.disposeEdgeMap(markedEdges);
    workGraph.disposeNodeMap(bottomMarked);
    workGraph.disposeNodeMap(excludeFromSecondStage);
    workGraph.disposeNodeMap(topMarked);
  }

  /**
   * Gets the node related to the specified node in the original graph. If such a node does not
   * exist it is created. Note that only new workNodes can be created, never new originalNodes.
   * @param n Given node in original graph
   * @return Returns node from work graph that is related to given node.
   */
  private Node getOrCreateWorkNode(Node n) {
    //First get the mapped node.
    if (n == null) {
      return null;
    }
    Node wn = (Node) workNodeMap.get(n);
    if (wn == null) {
      //If the node does not exist, a new node is created in the work graph.
      wn = workGraph.createNode();
      //The current map is updated.
      workNodeMap.set(n, wn);
      //Create a nodelist containing the current node
      NodeList tempList = new NodeList();
      tempList.add(n);
      //Now create a map, that maps the work Node onto the node list.
      originalNodes.set(wn, tempList);
    }
    return wn;
  }

  /**
   * This implementation delegates the invocation (and exception handling)
   * to the class {@link OldLayererWrapper},
   * which performs the delegating invocation to the provided <code>Layerer</code>.
   */
  public void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider layoutDataProvider) {
    new OldLayererWrapper(this).assignLayers(graph, layers, layoutDataProvider);
  }


  private static class PlacementConstraint {
    private Object node;
    //length to the reference node
    private int length;
    private byte type;
    private int weight = 0;
    private static final byte SAME_LAYER = 0;
    private static final byte ABOVE = -1;
    private static final byte BELOW = 1;
    private static final byte TOP = 2;
    private static final byte BOTTOM = -2;

    public int getWeight() {
      return weight;
    }
    public byte getType() {
      return type;
    }

    public PlacementConstraint(byte type, Object node, int length) {
      this(type, node, length, 0);
    }
    public PlacementConstraint(byte type, Object node, int length, int weight) {
      this.node = node;
      this.length = length;
      this.type = type;
      this.weight = weight;
    }

    public Object getNode() {
      return node;
    }

    public int getLength() {
      return length;
    }


  }

  /**
   * Base interface used to store layer constraints on nodes.
   * This interface enables users to define precedence relations on a set of objects
   * (usually nodes) that specifies the order in the layering in which these objects
   * should be pleased relative to each other.
   * Furthermore it is possible to constraint nodes with the placement at the top
   * or bottom.
   * To obtain an instance of this class the method {@link ConstraintLayerer#createConstraintFactory(Graph)}
   * can be used.
   */
  public interface ConstraintFactory {

    /**
     * Key for {@link LayoutGraph} entries (e.g. used in
     * {@link LayoutGraph#getDataProvider(Object) LayoutGraph.getDataProvider(Object)})
     * that hold the constraints for the layout of a graph
     * by means of a memento, which has to be retrieved
     * by using this key in a {@link DataProvider#get(Object) DataProvider.get(Object)} call.
     */
    public static final Object LAYER_CONSTRAINTS_MEMENTO_DPKEY = "y.layout.hierarchic.ConstraintLayerer.ConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY";

    /**
     * Gets a memento of the current constraint configuration of this
     * layerer factory.
     */
    public Object getMemento();

    /**
     * This method should be invoked to dispose this instance as it uses
     * resources that should be freed if they are not needed anymore, i.e. after
     * a layout has been performed.
     */
    public void dispose();

    /**
     * Specifies a constraint that places the designated node immediately below the specified other node.
     * @param referenceObj the node below which the other node is to be placed
     * @param nodeObject The node which is to be placed immediately below the specified other node.
     */
    void addPlaceNodeBelowConstraint(Object referenceObj, Object nodeObject);

    /**
     * Specifies a constraint that places the designated node below the specified other node, with the given minimum distance.
     * A minimum distance of 1 means ({@link #addPlaceNodeBelowConstraint(Object, Object)}
     * @param referenceObj the node below which the other node is to be placed
     * @param nodeObject The node which is to placed below the other object.
     * @param precedenceLength Corresponding length of constraint.
     */
    void addPlaceNodeBelowConstraint(Object referenceObj, Object nodeObject, int precedenceLength);

    /**
     * Specifies a constraint that places the designated node below the specified other node, with the given minimum distance
     *  and weight for the given node.
     * A minimum distance of 1 means ({@link #addPlaceNodeBelowConstraint(Object, Object)}.
     * The weight specifies the tendency of the given node to be placed in an upper layer. High weights correspond to a strong
     * tendency to be placed in an upper layer.
     * @param referenceObj the node below which the other node is to be placed
     * @param nodeObject The node which is to placed below the other object.
     * @param precedenceLength Corresponding length of constraint.
     * @param weight The weight for the given node.
     */
    void addPlaceNodeBelowConstraint(Object referenceObj, Object nodeObject, int precedenceLength, int weight);

    /**
     * Specifies a constraint that places the designated node immediately above the specified other node.
     * @param referenceObj the node above which the other object is to be placed
     * @param nodeObject The node that is to be placed above the referenceObject. .
     */
    void addPlaceNodeAboveConstraint(Object referenceObj, Object nodeObject);

    /**
     * Specifies a constraint that places the designated node above the specified other node, with the given minimum distance.
     * @param referenceObj the node above which the other object is to be placed
     * @param nodeObject The node that is to be placed above the referenceObject. .
     * @param precedenceLength Corresponding length of constraint.
     */
    void addPlaceNodeAboveConstraint(Object referenceObj, Object nodeObject, int precedenceLength);

    /**
     * Specifies a constraint that places the designated node above the specified other node, with the given minimum distance
     * and weight for the given node.
     * @param referenceObj the node above which the other object is to be placed
     * @param nodeObject The node that is to be placed above the referenceObject. .
     * @param precedenceLength Corresponding length of constraint.
     * @param weight the weight for the node.
     */
    void addPlaceNodeAboveConstraint(Object referenceObj, Object nodeObject, int precedenceLength, int weight);

    /**
     * Specifies a constraint that places the designated node into the same layer as the specified other node.
     * @param referenceObject The node with that the other node is to be placed in the same layer.
     * @param movedObject The node which is to be placed in the same layer as referenceObject.
     */
    public void addPlaceNodeInSameLayerConstraint(Object referenceObject, Object movedObject);

    /**
     * Specifies a constraint that places the specified node in layer at the top of the resulting layering.
     * @param nodeObject The node that is to be drawn at the top of the layering, in a separate layer.
     */
    public void addPlaceNodeAtTopConstraint(Object nodeObject);

    /**
     * Specifies a constraint that places the specified node in layer at the bottom of the resulting layering.
     * @param nodeObject The node that is to be drawn at the bottom of the layering, in a separate layer.
     */
    public void addPlaceNodeAtBottomConstraint(Object nodeObject);

    /**
     * Removes all constraints that were specified for the given node.
     * @param nodeObject the node whose constraints are removed.
     */
    public void removeConstraints(Object nodeObject);
  }


  //Implements the interface ConstraintFactory.
  private static class ConstraintFactoryImpl implements ConstraintFactory {
    private DataMap memento;
    private Graph graph;

    /**
     * Constructs a new instance for the given graph.
     * @param g the graph for which this instance will stored
     * the layerer constraints for.
     */
    public ConstraintFactoryImpl(Graph g) {
      this.graph = g;
      memento = Maps.createHashedDataMap();
      if(g != null) {
        g.addDataProvider(LAYER_CONSTRAINTS_MEMENTO_DPKEY,DataProviders.createConstantDataProvider(memento));
      }
    }

    /**
     * Gets a memento of the current constraint configuration of this
     * layerer factory.
     */
    public Object getMemento() {
      return memento;
    }

    public void dispose() {
      if(graph != null) {
        //remove memento data provider before disposing memento.
        graph.removeDataProvider(LAYER_CONSTRAINTS_MEMENTO_DPKEY);
        graph = null;
      }
      memento = null;
    }

    public void addPlaceNodeBelowConstraint(Object referenceObj, Object nodeObject) {
      addConstraint(nodeObject, new PlacementConstraint(PlacementConstraint.BELOW, referenceObj, 1));
    }

    public void addPlaceNodeBelowConstraint(Object referenceObj, Object nodeObject, int precedenceLength) {
      addConstraint(nodeObject, new PlacementConstraint(PlacementConstraint.BELOW, referenceObj, precedenceLength));
    }
    public void addPlaceNodeBelowConstraint(Object referenceObj, Object nodeObject, int precedenceLength, int weight) {
      addConstraint(nodeObject, new PlacementConstraint(PlacementConstraint.BELOW, referenceObj, precedenceLength, weight));
    }
    public void addPlaceNodeAboveConstraint(Object referenceObj, Object nodeObject) {
      addConstraint(nodeObject, new PlacementConstraint(PlacementConstraint.ABOVE, referenceObj, 1));
    }
    public void addPlaceNodeAboveConstraint(Object referenceObj, Object nodeObject, int precedenceLength) {
      addConstraint(nodeObject, new PlacementConstraint(PlacementConstraint.ABOVE, referenceObj, precedenceLength));
    }

    public void addPlaceNodeAboveConstraint(Object referenceObj, Object nodeObject, int precedenceLength, int weight) {
      addConstraint(nodeObject, new PlacementConstraint(PlacementConstraint.ABOVE, referenceObj, precedenceLength, weight));
    }

    public void addPlaceNodeInSameLayerConstraint(Object referenceObject, Object movedObject) {
      addConstraint(movedObject, new PlacementConstraint(PlacementConstraint.SAME_LAYER, referenceObject, 0));
    }

    public void addPlaceNodeAtTopConstraint(Object nodeObject) {
    addConstraint(nodeObject, new PlacementConstraint(PlacementConstraint.TOP, null, 0));
    }

    public void addPlaceNodeAtBottomConstraint(Object nodeObject) {
      addConstraint(nodeObject, new PlacementConstraint(PlacementConstraint.BOTTOM, null, 0));
    }

    public void removeConstraints(Object nodeObject) {
      memento.set(nodeObject,null);
    }

    /**
     * Adds a new constraint for the given node.
     *
     * @param nodeObject the object the constraint should be added to.
     * @param pconstraint the new constraint.
     */
    private void addConstraint(Object nodeObject, PlacementConstraint pconstraint) {
      YList list = (YList) memento.get(nodeObject);
      if (list == null) {
        list = new YList();
        memento.set(nodeObject, list);
      }
      list.add(pconstraint);
    }
  }



  /**
   * Creates a ConstraintFactory instance for the specified graph.
   * That factory instance stores the defined constraints in memento data provider
   * registered to the graph under the key {@link ConstraintFactory#LAYER_CONSTRAINTS_MEMENTO_DPKEY}.
   * This ConstraintFactory can be used to specify complex placement constraints on several objects,
   * e.g. as nodes in a graph.
   *
   * @param graph the graph to store the layer constraints for.
   * @return A newly created constraint factory for the specified graph.
   */
  public static ConstraintFactory createConstraintFactory(Graph graph) {
    return new ConstraintFactoryImpl(graph);
  }
}
