package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.BoundedStack;
import y.util.Maps;

/**
 * This class can be used to compute several graph connectivity
 * measures.
 */
public class GraphConnectivity
{
  /**
   * When set to a non-zero value, the loops of this class stop early.
   */
  public static int abortFlag = 0;


  //--- connectivity ----------------------------------------------------------
  
  /**
   * Determines the connected components of the given graph and returns 
   * them as an array of node sets.
   * <p>
   * If the graph is unconnected the length of the array 
   * is &gt; 1.
   * </p>
   * @return the connected components of g
   */
  public static NodeList[] connectedComponents(final Graph g) {
    final NodeMap comp = Maps.createIndexNodeMap(new int[g.N()]);
    
    return toNodeListArray(g,comp,connectedComponents(g,comp));
  }

  /**
   * Returns the number of connected components of the given graph and 
   * labels the components from <code>0</code> to 
   * <code>number_of_components - 1</code>.
   *
   * @return the number of connected components of g
   */
  public static int connectedComponents(final Graph g, final NodeMap comp) {
    // mark all nodes as unlabeled
    NodeCursor nc = g.nodes();

    while(nc.ok()){
      comp.setInt(nc.node(), -1);
      nc.next();
      if(abortFlag != 0 ) break; 
    }
    
    // compute
    int number = 0;//number of comps (label)
    final BoundedStack stack = new BoundedStack(g.N());
    
    nc = g.nodes();
    while(nc.ok()){
      final Node act = nc.node();
      if(abortFlag != 0 ) return number; 
      if (comp.getInt(act) == -1) {
        labelComponent(act, stack, comp, number++);
      }
      nc.next();
      if(abortFlag != 0 ) break; 
    }
    
    return number;
  }

  
  /**
   * Inserts edges into the given graph so that it becomes connected
   * and returns the inserted edges.
   * 
   * @return the edges that were added to make the graph connected
   */
  public static EdgeList makeConnected(final Graph g) {
    final EdgeList additionalEdges = new EdgeList();
    // get the connected components
    final NodeList[] components = connectedComponents(g);

    // iterate over all NodeLists (= con comps)
    for (int i = 0; i < components.length - 1; i++) {
      Edge e = g.createEdge(components[i].firstNode(), components[i + 1].lastNode());
      if(abortFlag != 0 ) return additionalEdges; 
      additionalEdges.add(e);
    }
    return additionalEdges;
  }

  /**
   * Converts a map of registered components to an array of node lists.
   */
  public static NodeList[] toNodeListArray(final Graph g, 
      final NodeMap components, 
      final int length) {
    final NodeList[] result = new NodeList[length];

    for (int i = 0; i < length; ++i) {
      result[i] = new NodeList();
      if(abortFlag != 0 ) return result; 
    }   
    NodeCursor nc = g.nodes();
    while(nc.ok()){
      if(abortFlag != 0 ) return result; 
      result[components.getInt(nc.node())].addLast(nc.node());
      nc.next();
      if(abortFlag != 0 ) return result; 
    }

    return result;
  }

  /**
   * Determines whether the given graph is connected.
   * <p>
   * This method does not build the array of connected components
   * which is returned by {@link #connectedComponents(y.base.Graph)}.
   * </p>
   * @return <code>true</code> if the graph is empty or connected
   */
  public static boolean isConnected (final Graph g) {
    if (g.isEmpty()) {
      return true;
    }
    // if not the minimum number of edges for a connected graph we can return immediately
    if (g.E() < g.N() - 1) {
      return false;
    }
    
    return connectedComponents(g, Maps.createIndexNodeMap(new int[g.N()])) <= 1;
  }

  /**
   * Convenience method used to assign the same label to all nodes of a connected component
   * of the given graph
   */
  private static void labelComponent(final Node s, 
      final BoundedStack stack,
      final NodeMap comp, 
      final int label) {

    stack.push(s);
    comp.setInt(s, label);

    while (!stack.isEmpty()) {  
      final Node act = (Node)stack.pop();

      for (Edge e = act.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        final Node u = e.target();
        if (comp.getInt(u) == -1) {
          comp.setInt(u, label);
          stack.push(u);
        }
      }

      for (Edge e = act.firstInEdge(); e != null; e = e.nextInEdge()) {
        final Node u = e.source();
        if (comp.getInt(u) == -1) {
          comp.setInt(u, label);
          stack.push(u);
        }
      }
    }
  }

  //--- biconnectivity --------------------------------------------------------

  /**
   * Determines the biconnected components of the given graph and returns
   * them as an array of edge sets.
   * <p>
   * If the graph is not biconnected the length of the array is &gt;1.
   * </p>
   * @return the biconnected components of the graph
   * @see #biconnectedComponents(y.base.Graph, y.base.EdgeMap)
   */
  public static EdgeList[] biconnectedComponents(final Graph g) {
    final EdgeMap map = Maps.createIndexEdgeMap(new int[g.E()]);

    return toEdgeListArray(g,map,biconnectedComponents(g,map));
  }

  /**
   * Determines the number of biconnected components and labels the biconnected components
   * of the given graph from <code>0</code> to <code>noc-1</code>.
   * <p>
   * Use the other variant if you also need the articulation points. 
   * </p>
   *
   * @param g the graph
   * @param component the edgemap to hold the labels
   * @return number of components
   * @see #biconnectedComponents(y.base.Graph)
   */
  public static int biconnectedComponents(final Graph g, final EdgeMap component) {
    return biconnectedComponents(g, component, Maps.createIndexNodeMap(new boolean[g.N()]));
  }

  /**
   * Determines the number of biconnected components and labels the biconnected components
   * of the given graph from 0 to noc-1. This version of  
   * <code>biconnectedComponents</code> additionally labels all articulation points with
   * <code>true</code>. 
   * <p>
   * Use the other variant if you don't care about articulation points.
   * </p>
   *
   * @param g the graph
   * @param component the edgemap to hold the labels
   * @param articulation the nodemap to hold the labels
   * @return number of blocks
   * @see #biconnectedComponents(y.base.Graph)
   */
  public static int biconnectedComponents(
    final Graph g, 
    final EdgeMap component, 
    final NodeMap articulation) {

    final BiconnectedFinder kb = new BiconnectedFinder(component,articulation);
    kb.start(g);

    return kb.componentCount;
  }

  /**
   * Converts a map of registered components to an array of edge lists.
   */
  public static EdgeList[] toEdgeListArray(final Graph g, 
      final EdgeMap components,
      final int length) {

    final EdgeList[] result = new EdgeList[length];

    for (int i = 0; i < length; ++i){
      result[i] = new EdgeList();
      if(abortFlag != 0 ) return result;    
    }

    final EdgeCursor ec = g.edges();
    while(ec.ok()){ 
      if(abortFlag != 0 ) return result; 
      final int component = components.getInt(ec.edge());
      result[component].add(ec.edge());
      ec.next();
    }

    return result;
  }

  /**
   * Inserts edges into the given graph so that it becomes biconnected
   * and returns the inserted edges.
   *
   * @return the edges that were added to the graph
   */
  public static EdgeList makeBiconnected(final Graph g) {
    final EdgeList retval = makeConnected(g);
    final NodeMap articMap = Maps.createIndexNodeMap(new boolean[g.N()]);
    final EdgeMap component = Maps.createIndexEdgeMap(new int[g.E()]);
    // compute the list of biconnected components
    final EdgeList[] list = 
      toEdgeListArray(g, component, biconnectedComponents(g,component,articMap));
    // nothing to do if there is at most one component
    if (list.length > 1) {
      // the graph is not biconnected
      // collect one connector node per leaf component
      final NodeList connectors = new NodeList();
      for (int i = 0; i < list.length; i++) {
        final EdgeList sublist = list[i];
        Node conn = null;

        if (sublist.size() == 1) {
          // the component consists of a single edge
          final Edge e = sublist.firstEdge();
          if (e.source().degree() == 1) {
            conn = e.source();
          } 
          else if (e.target().degree() == 1) {
            conn = e.target();
          }
        } else {
          // the component has more edges; it is a leaf if it contains exactly
          // one articulation point
          final EdgeCursor ec = sublist.edges(); 

          conn = null;

          while(ec.ok()) {
            final Edge e = ec.edge();  
            // we are only interested in connectors
            boolean isArticulation = articMap.getBool(e.source())==true;
            if (isArticulation) {
              if (conn == null || conn == e.source()) {
                conn = e.source();
              } else {
                conn = null;
                break;
              }
            }
            isArticulation = articMap.getBool(e.target())==true;
            if (isArticulation) {
              if (conn == null || conn == e.target()) {
                conn = e.target();
              } else {
                conn = null;
                break;
              }
            }
            ec.next();
          }
          if (conn != null) {
            // use an endpoint of the first edge other than the articulation point
            Edge e = sublist.firstEdge();
            if (e.source() != conn) {
              conn = e.source();
            } else {
              conn = e.target();
            }
          }
        } 
        
        if (conn != null)
         // we found a node to add it to the connectors
         connectors.add(conn);
      }
      // add new edges to retval
      final Node first = connectors.popNode();
      Node lastNode = first;

      while(!connectors.isEmpty()) {
        final Node newNode = connectors.popNode();
        if(abortFlag != 0 ) return retval; 
        retval.push(g.createEdge(lastNode,newNode));
        lastNode = newNode;
      }
    }
    return retval;
  }

  /**
   * Tests a given graph if it is biconnected.
   */
  public static boolean isBiconnected(final Graph g) {
    final EdgeMap em = Maps.createIndexEdgeMap(new int[g.E()]);
    return biconnectedComponents(g,em) <= 1;
  }



  //--- path -------------------------------------------------------------------
  
  /**
   * Marks with <code>true</code> all nodes which can be reached from the 
   * specified start node.
   * The boolean array must have the same length as the node count of the graph.
   * 
   * @param g the graph to traverse
   * @param start the start node
   * @param directed if the graph has to be traversed according to its direction 
   * @param dest the nodes to be visited
   */
  public static void reachable(final Graph g, final Node start, 
      final boolean directed, final boolean[] dest) {
    int i=0;

    while(i<dest.length){
      dest[i]=false;
      i++;
      if(abortFlag != 0 ) return ;       
    }

    markReachableViaNodes(start,directed,dest);
  }

  /**
   * Marks with <code>true</code> all nodes which can be reached from the 
   * specified start node.
   * The boolean array must have the same length as the node count of the graph.
   * 
   * <p> This variant of <code>reachable</code> does not traverse the edges
   * marked with <code>true</code> in <code>e2</code>.
   * </p>
   * @param g the graph to traverse
   * @param start the start node
   * @param directed if the graph has to be traversed according to its direction 
   * @param e2 edges which are not traversed
   * @param dest the nodes to be visited
   */
  public static void reachable(final Graph g, final Node start, 
      final boolean directed,final boolean[] e2, final boolean[] dest) {

    for (int i = 0; i < dest.length; i++) {
      dest[i] = false;
      if(abortFlag != 0 ) return ;       
    }

    markReachableViaEdges(start, directed, e2, dest);
  }

  /**
   * Returns the successors of the given nodes up to the given depth.
   * The traversal follows the edge direction from source to target.
   *
   * @param g the graph to traverse
   * @param start the start nodes
   * @param depth the number of iterations
   */
  public static NodeList getSuccessors(final Graph g, 
      final NodeList start,
      final int depth) {
    return expandFrontier(g, start, depth, 1);
  }

  /**
   * Returns the predecessors of the given nodes up to the given depth.
   * The traversal follows the edge direction from target to source.
   *
   * @param g the graph to traverse
   * @param start the start nodes
   * @param depth the number of iterations
   */
  public static NodeList getPredecessors(final Graph g, 
      final NodeList start, 
      final int depth) {
    return expandFrontier(g, start, depth, -1);
  }

  /**
   * Returns the neighbors of the given nodes up to the given depth.
   * The traversal ignores all edge directions.
   * @param g the graph to traverse
   * @param start the start nodes
   * @param depth the number of iterations
   * @return all neighbors of the given nodes
   */
  public static NodeList getNeighbors(final Graph g, 
      final NodeList start, 
      final int depth) {
    return expandFrontier(g, start, depth, 0);
  }

  /**
   * Auxiliary method to expand a frontier of nodes.
   * The start nodes themselves are not part of the result.
   * @param direction the direction to traverse
   */
  private static NodeList expandFrontier(final Graph g, 
      final NodeList act, 
      int depth, 
      final int direction) {
    final NodeList result = new NodeList();
    final NodeMap newN = Maps.createIndexNodeMap(new boolean[g.N()]);

    if (g.isEmpty() || act.isEmpty()) {
      return result;
    }
    
    NodeList newList = new NodeList();
    
    NodeCursor nc = act.nodes();

    while(nc.ok()){
      Node n = nc.node();
      newN.setBool(n, true);
      newList.addLast(n);
      nc.next();
      if(abortFlag != 0 ) return result; 
    }

    boolean first = true;
    Node node;
    Node neighbor;
    boolean newF;
    Edge currEdge;

    // for each level of the frontier
    while (!newList.isEmpty()) {
      if (depth-- < 0) {
        return result;
      }
      final NodeList current = newList;
      newList = new NodeList();
      nc = current.nodes();

      while(nc.ok()){
        node = nc.node(); 

        // forward exploration
        if (direction >= 0) {
          for (currEdge = node.firstOutEdge(); currEdge != null; currEdge =
            currEdge.nextOutEdge()) {
            neighbor = currEdge.target();
            newF = newN.getBool(neighbor);

            if (newF == false) {
              newN.setBool(neighbor, true);
              newList.addLast(neighbor);
            }
          }
        }

        //backward exploration
        if (direction <= 0) {
          for (currEdge = node.firstInEdge(); currEdge != null; currEdge =
            currEdge.nextInEdge()) {
            neighbor = currEdge.source();
            newF = newN.getBool(neighbor);

            if (newF == false) {
              newN.setBool(neighbor, true);
              newList.addLast(neighbor);
            }
          }
        }

        nc.next();
      }

      if (first) {
        first = false;
      } else {
        result.splice(current);
        if(abortFlag != 0 ) return result; 
      }
    }

    return result;
  }

  /**
   * Auxiliary method to mark all nodes reachable from the given start node
   */
  private static void markReachableViaEdges(final Node start, 
      final boolean directed, 
      final boolean[] e2, 
      final boolean[] dest) {

    Node node;
    dest[start.index()] = true;

    EdgeCursor ec = directed ? start.outEdges() : start.edges();

    while(ec.ok()){
      final Edge e = ec.edge();
      if (e2[e.index()] != true) {
        node = e.opposite(start);
        if (dest[node.index()] != true) {
          markReachableViaEdges(node, directed, e2, dest);
        }
      }
      ec.next();
      if(abortFlag != 0 ) break ; 
    }
  }

  /**
   * Auxiliary method to mark all nodes reachable from the given start node
   */
  private static void markReachableViaNodes(final Node start, 
      final boolean directed, 
      final boolean[] dest) {

    Node node;
    NodeCursor nc;
    dest[start.index()] = true;

    nc = directed ? start.successors() : start.neighbors();

    while(nc.ok()){
      node = nc.node();
      if (dest[node.index()] != true) {
        markReachableViaNodes(node, directed, dest);
      }
      nc.next();
      if(abortFlag != 0 ) break; 
    }
  }

  /** 
   * Auxiliary method to mark all predecessors of a node 
   */
  private static void markPredecessors(final Node act, 
      final boolean[] dest, 
      final int depth) {

    if (depth <= 0) {
      return;
    }
    dest[act.index()] = true;

    for (Edge e = act.firstInEdge(); e != null; e = e.nextInEdge()) {
      final Node node = e.source();

      if (dest[node.index()] != true) {
        markPredecessors(node, dest, depth - 1);
      }
    }

  }

  /** 
   * Auxiliary method to mark all successors of a node 
   */
  private static void markSuccessors(final Node act, 
      final boolean[] dest, 
      final int depth) {

    if (depth <= 0) {
      return;
    }

    dest[act.index()] = true;

    for (Edge e = act.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      final Node node = e.target();
      if (dest[node.index()] != true) {
        markSuccessors(node, dest, depth - 1);
      }
    }
  }

  /** 
   * Auxiliary method to mark all neighbors up to the given depth 
   */

  private static void markNeighbors(final Node act, 
      final boolean[] dest, 
      final int depth) {

    if (depth <= 0) {
      return;
    }

    dest[act.index()] = true;

    Node node = null;
    boolean check = false;
    Edge e = act.firstOutEdge();
    int cont = 0;
    
    while(e != null){
      node = e.target();
      check = (dest[node.index()]);
      if (!check) {
        markNeighbors(node, dest, depth - 1);
      }
      e = e.nextOutEdge();
    }
     
    e = act.firstInEdge();
    if(e!=null){
      node = e.source();
      check = (dest[node.index()]);
      cont =1;
    }
    
    
    while(cont==1){
      if (!check) {
         markNeighbors(node, dest, depth - 1);
      }
        e = e.nextInEdge();
         
        if(e!=null){
           node = e.source();
           check = (dest[node.index()]);
           continue;
        }
        break;
    }
  }



  //--- strong component --------------------------------

  
  /**
   * Returns an array of node sets which represent strongly connected 
   * components of the given graph.
   * <p>
   * If the graph is not strongly connected the length of the 
   * array is &gt; 1.
   * </p>
   * @return the strong components of the graph
   */
  public static NodeList[] stronglyConnectedComponents(final Graph g) {
    final NodeMap comp = Maps.createIndexNodeMap(new int[g.N()]);
    
    return toNodeListArray(g,comp,stronglyConnectedComponents(g,comp));
  }

  /**
   * Method determines the number of strongly connected components of
   * the given graph and labels the components from 0 to 
   * <code> number_of_components - 1</code>.
   *
   * @return <code>int</code> the number of strong components of graph
   */
  public static int stronglyConnectedComponents(final Graph g, final NodeMap comp) {
    //mark all nodes as unknown
    
    NodeCursor nc = g.nodes();
    while(nc.ok()){
      comp.setInt(nc.node(), -1);
      nc.next();
      if(abortFlag != 0 ) break; 
    }

    return labelStrongComponents(g, comp);
  }

  /**
   * Method to test a given graph whether it is strongly connected or not.
   */
  public static boolean isStronglyConnected(final Graph g) {
    final NodeMap comp = Maps.createIndexNodeMap(new int[g.N()]);

    return stronglyConnectedComponents(g,comp) <= 1;
  }

  /** 
   * Labels the strongly connected components of the graph in linear time.
   * The method uses an iterative depth first search which keeps a stack of
   * candidate component roots and a stack of nodes that are not yet
   * assigned to a component.
   */
  private static int labelStrongComponents(final Graph g, final NodeMap control) {

    // nodes currently on the depth first search stack
    final boolean[] onStack = new boolean[g.N()];
    // nodes that are not yet assigned to a component
    final boolean[] inQueue = new boolean[g.N()];

    // visiting numbers of the nodes, 0 means not visited
    final int[] nodeCounter =  new int[g.N()];

    // current outgoing edge of each node
    final Edge[] ptr = new Edge[g.N()];

    // stack for visiting all nodes
    final BoundedStack stack=new BoundedStack(g.N());
    // candidate roots of components
    final BoundedStack queue=new BoundedStack(g.N());
    // visited nodes that are not yet assigned to a component
    final BoundedStack queueHelp=new BoundedStack(g.N());


    int noc = 0;// number of components (label)
    int in=1; //visiting number

    NodeCursor nc = g.nodes();

    //until all nodes are visited
    while(nc.ok()){
      final Node s = nc.node();

      if (nodeCounter[s.index()] == 0) {
        nodeCounter[s.index()] = in++;
        stack.push(s);
        onStack[s.index()] = true;
        queue.push(s);
        queueHelp.push(s);
        inQueue[s.index()] = true;

        while(!stack.isEmpty()){
          final Node n = (Node)stack.top();
          final int nIndex = n.index();
          final Edge next;

          if (ptr[nIndex] == null) {
            next = ptr[nIndex] = n.firstOutEdge();
          }
          else {
            next = ptr[nIndex] = ptr[nIndex].nextOutEdge();
          }

          if (next != null) {
            final Node m = next.target();
            final int mIndex = m.index();
            if (nodeCounter[mIndex] == 0) {
              // the node will be visited
              nodeCounter[mIndex] = in++;
              stack.push(m);
              onStack[mIndex] = true;
              queueHelp.push(m);
              inQueue[mIndex] = true;
              queue.push(m);
            } else if ((onStack[mIndex] && nodeCounter[mIndex] <= nodeCounter[nIndex])
                || (!onStack[mIndex] && nodeCounter[mIndex] < nodeCounter[nIndex] && inQueue[mIndex])) {
              // m belongs to the component of n: drop the root candidates above m
              while (nodeCounter[mIndex] < nodeCounter[((Node)queue.top()).index()]) {
                queue.pop();
              }
            }
          }
          else {
            // all edges of n have been explored
            stack.pop();
            onStack[nIndex] = false;
            if (n == queue.top()) {
              // n is the root of a component
              queue.pop();
              while (!queueHelp.isEmpty()
                  && nodeCounter[nIndex] <= nodeCounter[((Node)queueHelp.top()).index()]) {
                final Node hlp = (Node)queueHelp.pop();
                inQueue[hlp.index()] = false;
                control.setInt(hlp, noc);
              }
              noc++;
            }
          }
        }
      }

      nc.next();
      if(abortFlag != 0 ) break;  
    }

    return noc;
  }

  /**
   * Convenience wrapper for internal use
   */
  static class BiconnectedFinder extends Dfs {
    int[] lowLink;
    int[] discoveryTime;
    BoundedStack edgeStack;
    EdgeMap edgeComponent;
    NodeMap articulationMap;
    boolean rootSeen;
    int componentCount;

    BiconnectedFinder(EdgeMap edgeComponent, NodeMap articulationMap) {
      this.articulationMap = articulationMap;
      this.edgeComponent = edgeComponent;
      this.rootSeen = false;
    }

    public void start(Graph g) {
      lowLink = new int[g.nodeCount()];
      discoveryTime = new int[g.nodeCount()];
      edgeStack = new BoundedStack(g.E());
      super.start(g);
    }

    protected void preVisit(Node n, int preVisitCounter) {
      lowLink[n.index()] = discoveryTime[n.index()] = preVisitCounter;
    }

    protected void preTraverse(Edge e, Node s1, boolean opposite) {
      edgeStack.push(e);

      if (!opposite) {
        final Node s2 = e.opposite(s1);
        lowLink[s2.index()] = Math.min(lowLink[s2.index()], discoveryTime[s1.index()]);
      }
    }

    protected void lookFurther(Node n) {
      rootSeen = false;
    }

    protected void postTraverse(Edge e, Node s1) {
      final Node s2 = e.opposite(s1);

      if (lowLink[s1.index()] >= discoveryTime[s2.index()]) {
        // pop all edges of the finished component including e
        while (edgeStack.top() != e) {
          edgeComponent.setInt(edgeStack.pop(), componentCount);
        }
        edgeComponent.setInt(edgeStack.pop(), componentCount);
        componentCount++;

        if (edgeStack.isEmpty()) {
          // the root is an articulation point only if it closes a second component
          if (rootSeen) {
            articulationMap.setBool(s2, true);
          } else {
            rootSeen = true;
          }
        } else {
          articulationMap.setBool(s2, true);
        }
      }
      lowLink[s2.index()] = Math.min(lowLink[s2.index()], lowLink[s1.index()]);
    }
  }
}
