package org.priledor.circular;

import y.algo.GraphConnectivity;
import y.algo.NodeSequencer;
import y.algo.Paths;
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
import y.util.DataProviderAdapter;
import y.util.GraphHider;
import y.util.pq.ListIntNodePQ;

/**
 * A NodeSequencer that clusters cyclical structures and
 * nodes in these cycles if possible.
 */
class CycleNodeSequencer implements NodeSequencer {
    Graph graph;
    boolean connected;
    boolean biconnected;

    public CycleNodeSequencer() {
	this.connected = false;
	this.biconnected = false;
    }

    public NodeCursor nodes(Graph graph) {
	this.graph = graph;
	EdgeList additionalEdges = new EdgeList();
	if (!isConnected()) {
	    additionalEdges = GraphConnectivity.makeConnected(graph);
	}
	if (!isBiconnected()) {
	    additionalEdges.splice(GraphConnectivity.makeBiconnected(graph));
	}
	NodeList nodes = findCycleNodes();
	while(!additionalEdges.isEmpty()) {
	    graph.removeEdge(additionalEdges.popEdge());
	}
	return nodes.nodes();
    }

    public void setBiconnected(boolean bic) {
	this.biconnected = bic;
	if (!this.biconnected) {
	    this.connected = false;
	}
    }

    public boolean isConnected() {
	return connected;
    }

    public void setConnected(boolean con) {
	this.connected = con;
	if (!this.connected) {
	    this.biconnected = false;
	}
    }

    public boolean isBiconnected() {
	return biconnected;
    }

    /**
     * Find a set of nodes that form the cycles in the graph.
     * Nodes of minimal degree are removed one after another while their
     * neighbors get connected; a long path search on the result yields
     * the node order. If there are nodes that can't be associated to a
     * cycle by this then insertRemainingNodes is called to insert these
     * nodes into the previously determined cycle.
     */
    NodeList findCycleNodes() {
	//special case: n < 3
	if (graph.nodeCount() < 3)
	    return new NodeList(graph.nodes());

	NodeMap weights = graph.createNodeMap();
	NodeMap crossEdges = graph.createNodeMap();

	//a temporary Edgemap that stores added edges
	EdgeMap dirOut = graph.createEdgeMap();

	ListIntNodePQ pq =
	    new ListIntNodePQ(
		graph,
		new DegreeProvider(),
		0,
		maxDegree(graph));
	//count down through the weights from n to 4
	int weight = graph.nodeCount();
	EdgeList delEdges = new EdgeList();
	EdgeList cycleEdges = new EdgeList();

	GraphHider gh = new GraphHider(graph);
	Node maxNode;
	NodeCursor nc;
	EdgeCursor ec, ec2;
	while (weight > 3) {
	    //get node of minimal degree from pq
	    maxNode = pq.popMinNode();
	    Integer maxInt = new Integer(weight);
	    //mark neighbors
	    for (nc = maxNode.neighbors(); nc.ok(); nc.next()) {
		weights.set(nc.node(), maxInt);
		crossEdges.setBool(nc.node(), false);
	    }

	    Node act;
	    //get all edges between the neighbors of maxNode
	    //(except maxNode)
	    for (nc = maxNode.neighbors(); nc.ok(); nc.next()) {
		act = nc.node();
		for (ec2 = act.outEdges(); ec2.ok(); ec2.next()) {
		    if (weights.getInt(ec2.edge().target()) == weight) {
			cycleEdges.add(ec2.edge());
			crossEdges.setBool(ec2.edge().source(),true);
			crossEdges.setBool(ec2.edge().target(),true);
		    }
		}
	    }
	    //if there is more than one node that isn't included
	    //in any edge yet add a minimal set of edges
	    //that connects all of the nodes not included yet
	    if (cycleEdges.size() < maxNode.degree() - 1) {
		Node previous = null;
		for (nc = maxNode.neighbors(); nc.ok(); nc.next()) {
		    if (weights.getInt(nc.node()) == weight &&
			!crossEdges.getBool(nc.node())) {
			if (previous != null) {
			    Edge e = graph.createEdge(previous, nc.node());
			    dirOut.setBool(e, true);
			    cycleEdges.add(e);
			    previous = null;
			}else
			    previous = nc.node();
		    }
		}
		if (previous != null) {
		    for (NodeCursor nc2 = maxNode.neighbors();
			 nc2.ok();
			 nc2.next()) {
			if (nc2.node() != previous &&
				    nc2.node().getEdge(previous) == null) {
			    Edge e =
				graph.createEdge(previous,nc2.node());
			    dirOut.setBool(e, true);
			    cycleEdges.add(e);
			    break;
			}
		    }
		}
	    }
	    //if there are still too few edges connect the neighbor
	    //of minimal degree to the other neighbors until
	    //enough edges exist
	    if (cycleEdges.size() < maxNode.degree() - 1) {
		int minWeight = Integer.MAX_VALUE;
		Node internal = null;
		for (nc = maxNode.neighbors(); nc.ok(); nc.next()) {
		    if (nc.node().degree() < minWeight) {
			minWeight = nc.node().degree();
			internal = nc.node();
		    }
		}
		Node start = null;
		for (nc = maxNode.neighbors(); nc.ok(); nc.next()) {
		    start = nc.node();
		    if (internal.getEdge(start) == null && internal != start) {
			Edge e = graph.createEdge(internal, start);
			dirOut.setBool(e, true);
		        cycleEdges.add(e);
			if (cycleEdges.size() >= maxNode.degree()-1)
			    break;
		    }
		}
	    }
	    //decrease the priorities of the neighbors by 1
	    for (nc = maxNode.neighbors(); nc.ok(); nc.next())
		pq.decrementPriority(nc.node());
	    //added edges raise the priorities of their end nodes
	    boolean deleteEdge;
	    for (ec2 = cycleEdges.edges(); ec2.ok(); ec2.next()) {
		deleteEdge = dirOut.getBool(ec2.edge());
		if (deleteEdge) {
		    pq.incrementPriority(ec2.edge().source());
		    pq.incrementPriority(ec2.edge().target());
		}
	    }
	    delEdges.splice(cycleEdges);
	    gh.hide(maxNode);
	    --weight;
	} //end while weight > 3
	gh.unhideAll();
	//dispose unneeded structures
	pq.dispose();

	//remove added edges and hide collected ones, then do a long
	//path search on the result
	for (ec = delEdges.edges(); ec.ok(); ec.next()) {
	    Edge act3 = ec.edge();
	    Graph g2 = act3.getGraph();
	    if (g2 != null) {
		if (dirOut.getBool(act3)) {
		    graph.removeEdge(act3);
		} else {
		    graph.hide(act3);
		}
	    }
	}
	EdgeList path = Paths.findLongPath(graph);

	//extract nodes
	NodeList nodes = new NodeList();
	Node start = null;
	Edge e1 = (Edge) path.elementAt(0);
	Edge e2 = (Edge) path.elementAt(1);
	if (e1.source() == e2.source() || e1.source() == e2.target()) {
	    start = e1.target();
	} else {
	    start = e1.source();
	}
	nodes.add(start);
	for (ec = path.edges(); ec.ok(); ec.next()) {
	    start = ec.edge().opposite(start);
	    nodes.add(start);
	}
	//restore internal state (unhide edges!)
	for (ec = delEdges.edges(); ec.ok(); ec.next()) {
	    Edge act3 = ec.edge();
	    if (!dirOut.getBool(act3)) {
		if (act3.getGraph() == null) {
		    graph.unhide(act3);
		}
	    }
	}
	graph.disposeNodeMap(crossEdges);
	graph.disposeEdgeMap(dirOut);
	graph.disposeNodeMap(weights);
	//add remaining nodes (if they exist)
	insertRemainingNodes(nodes);
	return nodes;
    }

    void insertRemainingNodes(NodeList nodes) {
	//the strategy is change-save:
	//---calculate the neighbors in the result sequence for each
	//   node that is not in the sequence yet
	//---insert one of these nodes beginning at the node that
	//   has maximal neighbors already in the sequence
	//---before inserting determine whether to insert the new
	//   node before or after the node with the mark
	//repeat these steps until all nodes have been re-inserted
	if (nodes.size() < graph.nodeCount()) {
	    NodeMap marks = graph.createNodeMap();
	    ListCell cell = nodes.firstCell();
	    while (cell != null) {
		marks.set((Node) cell.getInfo(), cell);
		cell = cell.succ();
	    }
	    NeighborMarkProvider dp1 = new NeighborMarkProvider(marks);
	    NeighborMarkProvider dp2 = new NeighborMarkProvider(marks);
	    ListIntNodePQ pq = new ListIntNodePQ(graph, dp1, 0, nodes.size(), dp2);
	    Node max, target;
	    ListCell markCell;
	    while (!pq.isEmpty()) {
		max = pq.popMaxNode();
		for (NodeCursor nc = max.neighbors(); nc.ok(); nc.next()) {
		    target = nc.node();
		    markCell = (ListCell) marks.get(target);
		    if (markCell != null) {
			ListCell pred = nodes.cyclicPred((ListCell) marks.get(target));
			ListCell newCell = null;
			if (max.getEdge((Node)pred.getInfo()) != null) {
			    newCell = nodes.insertBefore(max,markCell);
			}else{
			    newCell = nodes.insertAfter(max,markCell);
			}
			marks.set(max, newCell);
			break;
		    }
		}
		//unmarked neighbors gain one marked neighbor
		for (NodeCursor nc = max.neighbors(); nc.ok(); nc.next()) {
		    target = nc.node();
		    if (marks.get(target) == null) {
			pq.incrementPriority(target);
		    }
		}
	    }
	    graph.disposeNodeMap(marks);
	    pq.dispose();
	}
    }

    static class NeighborMarkProvider extends DataProviderAdapter {
		NodeMap markedNodes;
		NeighborMarkProvider(NodeMap marks) {
		    this.markedNodes = marks;
		}

		public int getInt(Object dataHolder) {
		    int res = 0;
		    for (NodeCursor nc = ((Node)dataHolder).neighbors(); nc.ok(); nc.next()) {
			if (markedNodes.get(nc.node()) != null)
			    ++res;
		    }
		    return res;
		}

		public boolean getBool(Object dataHolder) {
		    return markedNodes.get((Node)dataHolder) == null;
		}
    }

    int maxDegree(Graph graph) {
	int result = 0;
	for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
	    result = Math.max(result, nc.node().degree());
	}
	return result;
    }

    static class DegreeProvider extends DataProviderAdapter {
    	public int getInt(Object dataHolder) {
    	    return ((Node)dataHolder).degree();
    	}
    }
}
