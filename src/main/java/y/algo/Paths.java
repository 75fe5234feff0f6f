package y.algo;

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
import y.base.YCursor;
import y.base.YList;
import y.util.EdgeMapAdapter;
import y.util.Filter;
import y.util.Maps;

public class Paths
{

    public static EdgeList findPath(Graph graph, Node source, Node target, boolean forward)
    {
	// DFS specialization for single path retrieval
	final NodeMap predEdgeMap = graph.createNodeMap();

	Dfs dfs = new Dfs()
	{
	    public void postTraverse(Edge e, Node target)
	    {
		predEdgeMap.set(target, e);
	    }
	};
	dfs.setDirectedMode(forward);
	dfs.setLookFurtherMode(false);
	dfs.start(graph, source);

	//retrace path and save as EdgeList
	EdgeList path = new EdgeList();
	Edge predEdge = (Edge)predEdgeMap.get(target);
	if(predEdge != null)
	{ //else target not reached
	    path.push(predEdge); //predEdge must be edge on the path
	    Node currentNode = predEdge.opposite(target); //it is the second to last (for forward path)
	    while(predEdgeMap.get(currentNode) != null)
	    { 
		predEdge = (Edge)predEdgeMap.get(currentNode);
		if(predEdge == null)
		{ //currentNode is source-node
		    break;
		}
		currentNode = predEdge.opposite(currentNode);
		path.push(predEdge);
	    }
	    if(currentNode != source)
	    { //if tracing path did not lead to source
		path.clear(); //it means, there was no path
	    }
	}
	graph.disposeNodeMap(predEdgeMap);
	return path;
    }

    private static class PathInfo
    {
	Edge bestEdge;
	Edge secondEdge;
	int depth;
	int secondDepth;
    }
    
    /**
     * Returns a long path in the specified graph.
     * @return an {@link y.base.EdgeList} describing a long
     * path in the specified graph.
     */
    public static EdgeList findLongPath(Graph graph)
    {
	final PathInfo[] infoArray = new PathInfo[graph.nodeCount()];
	for (int i = 0; i < infoArray.length; i++)
	    infoArray[i] = new PathInfo();
	
	Dfs dfs = new Dfs()
	{
	    protected void postTraverse(Edge e, Node v)
	    {
		Node w = e.opposite(v);
		PathInfo wi = infoArray[w.index()];
		PathInfo vi = infoArray[v.index()];
		if (vi.depth + 1 > wi.depth)
		{
		    wi.secondDepth = wi.depth;
		    wi.secondEdge = wi.bestEdge;
		    
		    wi.depth = vi.depth + 1;
		    wi.bestEdge = e;
		}
		else if (vi.depth + 1 > wi.secondDepth)
		{
		    wi.secondDepth = vi.depth + 1;
		    wi.secondEdge = e;
		} 
	    }
	};
	
	dfs.setDirectedMode(false);
	dfs.start(graph);

	int longestPathLength = -1;
	Node start = null;
	
	for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
	{
	    Node v = nc.node();
	    PathInfo i = infoArray[v.index()];
	    if (i.depth + i.secondDepth > longestPathLength)
	    {
		longestPathLength = i.depth + i.secondDepth;
		start = v;
	    }
	}
	
	EdgeList path = new EdgeList();
	
	Node v = start;
	for(Edge e = infoArray[v.index()].bestEdge; e != null; e = infoArray[v.index()].bestEdge)
	{
	    path.addFirst(e);
	    v = e.opposite(v);
	}
	v = start;
	for(Edge e = infoArray[v.index()].secondEdge; e != null; e = infoArray[v.index()].bestEdge)
	{
	    path.addLast(e);
	    v = e.opposite(v);
	}
	return path;

    }

    /**
     * Computes the length of the longest path from a given starting node to each node,
     * using only the edges marked in <code>pathEdges</code>.
     * <p>
     * <b>Note:</b> This algorithm is only applicable for DAGs.
     * </p>
     * @param graph the graph
     * @param starter the start node
     * @param edgeWeights a map holding weight values for the edges of <code>graph</code>
     * @param distances a node map that will be filled with the length of the longest path
     * per node starting at <code>starter</code>; nodes that are not reached keep -100
     * @param pathEdges a map that marks the edges that may be used
     * @see y.algo.Paths#findLongestPath(y.base.Graph)
     * @see y.algo.NodeOrders#topological(Graph)
     */
    public static void findLongestPaths(
        Graph graph,
        Node starter,
        final EdgeMap edgeWeights,
        NodeMap distances,
        EdgeMap pathEdges)
    {
    final int INFINITY = -100;
    final NodeList topSort = NodeOrders.topological(graph);
 		
	for(NodeCursor nc = topSort.nodes(); nc.ok(); nc.next())
	{
	    distances.setDouble(nc.node(), INFINITY);
	}
	distances.setDouble(starter, 0);
	final boolean[] reached = new boolean[graph.N()];
	reached[starter.index()] = true;

	for(NodeCursor nc = topSort.nodes(); nc.ok(); nc.next())
	{
    	    Node source = nc.node();
    	    if(!reached[source.index()])
    	    {
    		continue;
    	    }
    	    final double sourceDist = distances.getDouble(source);
	    for(EdgeCursor ec = source.outEdges(); ec.ok(); ec.next())
	    {
	    	Edge edge = ec.edge();
	    	if(pathEdges.getBool(edge)) 
	    	{
	    		if(sourceDist + edgeWeights.getDouble(edge) > distances.getDouble(edge.target()))
	    		{
				distances.setDouble(edge.target(), sourceDist + edgeWeights.getDouble(edge));
				reached[edge.target().index()] = true;
	    		}
	    	}
	    }
	}
    }

    
    /**
     * Finds a longest path in a graph.
     * <p>
     * <b>Note:</b> This algorithm is only applicable for DAGs.
     * </p>
     * @param graph the directed graph that contains the path to be found.
     * @return an {@link y.base.EdgeList} describing a longest path
     * in the specified graph.
     */
    public static EdgeList findLongestPath(Graph graph) 
    {
    	//we assume a constant edge weight of 1
    	return findLongestPath(graph, new y.util.EdgeMapAdapter()
		{
			public int getInt(Object key)
			{
				return 1;
			}
		}
    	);
    }
    
    /**
     * Finds a longest path in a graph.
     * <p>
     * <b>Note:</b> This algorithm is only applicable for DAGs.
     * </p>
     * @param graph the directed graph that contains the path to be found.
     * @param edgeWeights (integer valued) edge weights
     * @return an {@link y.base.EdgeList} describing a longest path
     * in the specified graph.  
     */
    public static EdgeList findLongestPath(Graph graph, DataProvider edgeWeights)
    {
    	if(graph.edgeCount() == 0)
    	{
	    	return new EdgeList(); //no path
    	}
		
	//add source und sink
	Node source = graph.createNode();
	Node sink = graph.createNode();
	final NodeMap dist = graph.createNodeMap();
	final NodeMap pred = graph.createNodeMap();
	final EdgeMap weights = graph.createEdgeMap();
		
	//configure data providers
	EdgeCursor ec = graph.edges();
	while (ec.ok()) {
		Edge e = ec.edge();
		weights.setInt( e, edgeWeights.getInt(e) );
		ec.next();
	}

	for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
	{
	    Node node = nc.node();
	    if(node != source && node != sink)
	    {
	    	dist.setInt(node, -1);
	    	if(node.inDegree() == 0)
	    	{
				Edge e = graph.createEdge(source, node);
				weights.setInt(e, 0);
	    	}
	    	if(node.outDegree() == 0)
	    	{
				Edge e = graph.createEdge(node, sink);
				weights.setInt(e, 0);
	    	}
	    }
	}
	dist.setInt(sink, -1);
		
	NodeList topSort = y.algo.NodeOrders.topological(graph);
		
	while(!topSort.isEmpty())
	{
	    Node node = topSort.popNode();
	    final int sourceDist = dist.getInt(node);
	    for(EdgeCursor outEdges = node.outEdges(); outEdges.ok(); outEdges.next())
	    {
			Edge edge = outEdges.edge();
			Node target = edge.target();
			final int targetDist = dist.getInt(target);
			if(sourceDist + weights.getInt(edge) > targetDist)
			{
		    	dist.setInt(target, sourceDist + weights.getInt(edge));
		    	pred.set(target, edge);
			}
	    }
	}

	// retrace path and save as EdgeList
	EdgeList path = new EdgeList();
	Node currentNode = ((Edge)pred.get(sink)).source();
	while(currentNode != source)
	{
	    Edge predEdge = (Edge)pred.get(currentNode);
	    currentNode = predEdge.source();
	    if(currentNode != source)
	    {
			path.addFirst(predEdge);
	    }
	}

	graph.removeNode(source);
	graph.removeNode(sink);
	graph.disposeNodeMap(dist);
	graph.disposeNodeMap(pred);
	graph.disposeEdgeMap(weights);
	return path;
    }

    /**
     * Constructs a node path from an edge path.
     * @return an {@link y.base.NodeList} describing the path of the
     * specified <code>edgePath</code>.
     */
    public static NodeList constructNodePath(EdgeList edgePath)
    {
	NodeList nodePath = new NodeList();
	if(!edgePath.isEmpty())
	{
	    ListCell edgeCell = edgePath.firstCell();
	    Edge edge = (Edge)edgeCell.getInfo();

	    if(edgePath.size() > 1)
	    {
			edgeCell = edgeCell.succ();
			Edge nextEdge = (Edge)edgeCell.getInfo();

			// find correct start node for an undirected path
			Node current;
			if (edge.source() == nextEdge.source() || edge.source() == nextEdge.target())
			{
			    nodePath.add(edge.target());
			    nodePath.add(edge.source());
			    current   = edge.source();
			}
			else
			{
			    nodePath.add(edge.source());
			    nodePath.add(edge.target());
			    current   = edge.target();
			}
			
		    while(edgeCell != null)
		    {
		    	edge = (Edge)edgeCell.getInfo();
		    	current = edge.opposite(current);
				nodePath.add(current);
				edgeCell = edgeCell.succ();
		    }
	    }
	    else //if path is only an edge
	    {
			nodePath.add(edge.source());
			nodePath.add(edge.target());
	    }
	}
	return nodePath;
    }

    /**
     * Determines whether a path between the specified <code>v</code>
     * and <code>w</code> exists.
     * @return <code>true</code> if there exists a path from <code>v</code>
     * to <code>w</code> that only visits the edges that are selected by the
     * specified map <code>e</code>; otherwise <code>false</code>.
     */
    public static boolean findPath(
	Graph g,
	NodeList nI,
	Node v,
	Node w,
	EdgeMap e)
    {
	NodeMap reachable = g.createNodeMap();
	// traverse graph using e
	// mark reachable
	NodeCursor nn = g.nodes();
	while( nn.ok())
	{
	    reachable.setBool(nn.node(),false);
	    nn.next();
	}
	reachable.setBool(v,true); //v is definitely reachable
	Node n;
	NodeCursor nc = nI.nodes();
	while(nc.ok())
	{
	    n = nc.node();
	    if( !n.equals(w))
	    {
		if( reachable.getBool(n)){
		    for(EdgeCursor ec = n.outEdges(); ec.ok(); ec.next() )
		    {
			if( e.getBool(ec.edge()) )
			{
			    reachable.setBool(ec.edge().target(),true);
			}
		    }
		}
	    }
	    else
	    {
		break;
	    }
	    nc.next();
	}
	boolean reachW = reachable.getBool(w);
	g.disposeNodeMap(reachable);
	return reachW;
    }

    /**
     * Marks the edges whose source is reachable from <code>source</code>
     * and whose target reaches <code>target</code>.
     * The result is stored as boolean values in <code>edgeMap</code>.
     */
    public static final void findAllPaths(
	Graph graph,
	Node source,
	Node target,
	EdgeMap edgeMap)
    {
	final boolean reachableFromSource[] = new boolean[graph.N()];
	markForward(source, reachableFromSource);
	final boolean reachesTarget[] = new boolean[graph.N()];
	markBackward(target, reachesTarget);

	//now go through graph and check which edges lie between source and target
	EdgeCursor ec = graph.edges();
	while( ec.ok())
	{
	    Edge e = ec.edge();
	    edgeMap.setBool(e, reachableFromSource[e.source().index()] && reachesTarget[e.target().index()]);
	    ec.next();
	}
    }

    /**
	Retrieves the chains of nodes from the graph.
	In forward mode a chain node has exactly one incoming
	edge and exactly one outgoing edge, otherwise it has degree two.
	All chains in the graph will be returned.
*/
    public static EdgeList[] findAllChains(Graph graph, boolean forward) 
    {
    YList chain_list = new YList();
    
		NodeMap hasAssignedChain = Maps.createIndexNodeMap(new boolean[graph.N()]);
		NodeCursor nc = graph.nodes();
		while(nc.ok() )
		{
		    Node node = nc.node();
		    if( !hasAssignedChain.getBool(node) )
		    {
		    	EdgeList chainPath = new EdgeList();
		    	goDown:
		    	{
		    		if( isChainNode(node, forward) ){
						hasAssignedChain.setBool(node,true);
			    		Edge predEdge = otherEdge(node, null);
						if( predEdge.isSelfLoop() ) break goDown;
						
						Edge succEdge = otherEdge(node, predEdge);
						Node predSource = predEdge.opposite(node);
						chainPath.addFirst(predEdge);
						
						//go up to start of chain
						while( isChainNode(predSource,forward) &&
								!hasAssignedChain.getBool(predSource)
						)
						{
							hasAssignedChain.setBool(predSource,true);
							predEdge = otherEdge(predSource, predEdge);
							chainPath.addFirst(predEdge);
							predSource = predEdge.opposite(predSource);
						}
						chainPath.addLast(succEdge);
						
						//now go down to end of chain
						Node succTarget = succEdge.opposite(node);
						while( isChainNode(succTarget, forward) &&
								!hasAssignedChain.getBool(succTarget)
						)
						{
							hasAssignedChain.setBool(succTarget, true);
							succEdge = otherEdge(succTarget, succEdge);
							chainPath.addLast(succEdge);
							succTarget = succEdge.opposite(succTarget);
						}
		    		}
		    	}
		    	if(chainPath.size() > 0)
		    	{
					chain_list.add(chainPath);
		    	}
		    }
		    nc.next();
		}
		
		return ((EdgeList[]) chain_list.toArray
		(new EdgeList[chain_list.size()]));
    }

    //returns true, if the node is an inner node of a chain:
    static final boolean isChainNode(Node node, boolean forward)
    {
    	if (forward)
	    return (node.inDegree() == 1 && node.outDegree() == 1);
    	else
	    return (node.degree() == 2);
    }
	
	//returns an edge incident to node, so that edge != actualEdge;
	//node is a chain node and actualEdge is valid
    static final Edge otherEdge(Node node, Edge actualEdge)
    {
    	Edge edge;
    	if ((edge = node.firstInEdge()) != null && edge != actualEdge)
	    return edge;
    	if ((edge = node.firstOutEdge()) != null && edge != actualEdge)
	    return edge;
	if ((edge = node.lastOutEdge()) != null && edge != actualEdge)
	    return edge;
	if ((edge = node.lastInEdge()) != null && edge != actualEdge)
	    return edge;
	throw new IllegalStateException("otherEdge failed");
    }
	
    // marks all nodes that are reachable from actual via outgoing edges
    private static void markForward(Node actual, boolean[] b)
    {
	b[actual.index()] = true;
	Edge current = actual.firstOutEdge();
	while( current != null )
	{
	    Node target = current.target();
	    if( !b[target.index()] )
	    {
		markForward(target,b);
	    }
	    current = current.nextOutEdge();
	}
    }
	
    // returns true, if every node of the graph is a chain node
    private static boolean allChainNodes(Graph g, boolean forward)
    {
    	if( forward )
    	{
    		NodeCursor nc = g.nodes();
    		while( nc.ok() )
    		{
    			int iod = nc.node().inDegree();
    			boolean chain_nodes = ( iod == 1 );
    			if( !chain_nodes ) return false;
    			if( nc.node().outDegree() != 1 ) return false;
    			nc.next();
    		}
    		return true;
    	} else {
    		NodeCursor nc = g.nodes();
    		while( nc.ok() )
    		{
    			int iod = nc.node().degree();
    			boolean chain_nodes = ( iod == 2 );
    			if( !chain_nodes ) return false;
    			nc.next();
    		}
    		return true;
    	}
    }
	
    // marks all nodes from which actual is reachable via incoming edges
    private static void markBackward(Node actual, boolean[] b)
    {
	b[actual.index()] = true;
	Edge current = actual.firstInEdge();
	while( current != null )
	{
	    Node source = current.source();
	    if( !b[source.index()] )
	    {
		markBackward(source,b);
	    }
	    current = current.nextInEdge();
	}
    }

    public static EdgeList[] findAllPaths(Graph graph, Node source, Node target, boolean forward)
    {
    	return PathEnumerator.allPaths(graph, source, target, forward, null);
    }

    public static YCursor findAllPathsCursor(Graph graph, Node source, Node target, boolean forward)
    {
    	return PathEnumerator.pathCursor(graph, source, target, forward);
    }

    public static EdgeList[] findAllPaths(Graph graph, Node source, Node target, boolean forward, Filter filter)
    {
    	return PathEnumerator.allPaths(graph, source, target, forward, filter);
    }    
}
