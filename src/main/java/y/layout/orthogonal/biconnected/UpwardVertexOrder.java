package y.layout.orthogonal.biconnected;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

public class UpwardVertexOrder extends MinDegreeVertexOrder
{
	// indicates wether the associated node is an end node of a marked
	// upward edge at least once
	boolean[] markedNode;

	// the number of outgoing upward edges of each node that are marked
	int[] markedOutCount;

	// the number of outgoing upward edges of each node that are not marked
	// and not yet embedded.
	// only those nodes with a count of zero are candidates for placement
	int[] unmarkedOutCount;

	boolean[] visited;
	boolean[] placed;

	// used to determine the minimum degree node
	ArrayList remaining;

	// indicates wether a new candidate node, ready for placement,
	// has been found for the current node
	boolean candidatesChanged;
	NodeList ready;

	// marks edges that must be directed upward in the associated graph
	DataProvider edgeDirections;
	
	public void setEdgeDirections(DataProvider edgeDirections)
	{
		this.edgeDirections = edgeDirections;
	}

	private NodeList computeOrder(NodeList order)
	{
		initDegrees();
		ready = new NodeList();
		remaining = new ArrayList();
		NodeList intitialReady = new NodeList();

		// collect the marked nodes without marked outgoing upward edges
		// and all unmarked nodes
		for (NodeCursor nc = graph.nodes(); nc.ok() ; nc.next())
		{
			Node n = nc.node();

			if (markedNode[n.index()] && (markedOutCount[n.index()] == 0))
				intitialReady.add(n);

			if (!(markedNode[n.index()])) {
				remaining.add(n);
			}
		}

		NodeCursor cursor;
		if( allowRandomization ) {
			cursor = shuffleNodes ( intitialReady.nodes());
		} else {
			cursor = intitialReady.nodes();
		}

		for (; cursor.ok() ; cursor.next())
		{
			ready.push(cursor.node());
		}
		
		visited = new boolean[graph.nodeCount()];
		placed = new boolean[graph.nodeCount()];

		while (order.size() < graph.nodeCount()) {
			
			// try to place candidate nodes until no candidate is found anymore
			do {
				if ( ready.isEmpty() ) {
					candidatesChanged = false;
					break;
				}
				
				Node curr = ready.popNode();
				placed[curr.index()] = true;

				// skip nodes that still have unembedded outgoing upward edges
				if (unmarkedOutCount[curr.index()] != 0)
				{
					continue;
				} 
				
				order.add(curr);

				// a node must not be placed twice
				if (visited[curr.index()])
					throw new RuntimeException("UpwardGT: already seen node " + curr);
				visited[curr.index()] = true;

				EdgeCursor incoming;
				if ( allowRandomization ) {
					incoming = shuffleEdges(curr.inEdges());
				} else {
					incoming = curr.inEdges();
				}

				// the sources of marked incoming edges become candidates
				for (; incoming.ok(); incoming.next())
				{
					Edge e = incoming.edge();

					if (edgeDirections.getBool(e) && isUpwardEdge(e))
					{
						Node s = e.source();
						if (--markedOutCount[s.index()] == 0)
							ready.push(s);
					}
				}

				// update node degrees and ready list
				for (EdgeCursor ec = curr.edges(); ec.ok(); ec.next())
				{
					final Edge e = ec.edge();
					Node opp = e.opposite(curr);
					int oppIndex = opp.index();
					
					if (!visited[oppIndex] && isCandidateEdge(opp, e)) {
						unmarkedOutCount[oppIndex]--;
						if (isReady(opp)) {
							ready.push(opp);
						}
					}

					degree[oppIndex]--;
				}
			} while (true);
			
			// no unplaced unmarked node is left to choose from
			if (remaining.isEmpty()) {
				if (order.size() < graph.nodeCount())
					throw new RuntimeException(
						"UpwardGT: Graph contains a directed circle");
				continue;
			}
			
			// if no candidates have been placed in last step then choose a new one
			if (!candidatesChanged) {
				getMinDegreeNodes(neighbors, candidateList);
				if (candidateList.isEmpty())
				{
					// at this point the graph is not connected anymore,
					// so compute next connected component
					getMinDegreeNodes(remaining, candidateList);
				}
				
				// Check if graph contains a directed circle
				if (candidateList.isEmpty())
				{
					throw new RuntimeException(
						"UpwardGT: Graph contains a directed circle");
				}

				selectNode(remaining, candidateList, neighbors, order);
			}
		}
		
		order.reverse();
		return order;
	}

	/**
	 * Computes for each node how many of its outgoing upward edges are
	 * marked and how many are not marked.
	 */
	protected void initDegrees()
	{
		markedNode = new boolean[graph.nodeCount()];
		degree = new int[graph.nodeCount()];
		markedOutCount = new int[graph.nodeCount()];
		unmarkedOutCount = new int[graph.nodeCount()];

		// compute degree of all nodes
		for (NodeCursor nc = graph.nodes(); nc.ok() ; nc.next())
		{
			final Node n = nc.node();
			int inCount = 0;
			int outCount = 0;
			
			for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next())
			{
				final Edge e = ec.edge();
				
				// consider only upward edges
				if (! isUpwardEdge(e)) continue;
				
				// if edge is marked then consider the node as being in an
				// upward edge
				if (edgeDirections.getBool(e))
				{
					inCount++;
					
					markedNode[e.source().index()] = true;
					markedNode[e.target().index()] = true;
				}
				else {
					outCount++;
				}
			}

			degree[n.index()] = n.degree();
			markedOutCount[n.index()] = inCount;
			unmarkedOutCount[n.index()] = outCount;
		}
	}
	
	/**
	 * Returns all nodes from list without unembedded outgoing upward edges,
	 * the nodes have minimum degree among each other.
	 */
	protected void getMinDegreeNodes(final ArrayList nodes, ArrayList result)
	{
		result.clear();
		int min = Integer.MAX_VALUE;
		
		for (int i = 0; i < nodes.size(); i++)
		{
			final Node n = (Node) nodes.get(i);
			final int nodeDegree = degree[n.index()];

			if (unmarkedOutCount[n.index()] > 0) {
				// do nothing
			}
			else {
				if (nodeDegree < min)
				{
					min = nodeDegree;
					result.clear();
				}
				if (nodeDegree == min) result.add(n);
			}
		}
	}

	/**
	 * Appends a node to the given NodeList. The node is chosen from the
	 * candidates in sourceNeighbors, randomly if randomization is allowed,
	 * and removed from sourceList. All unvisited and unmarked neighbors of
	 * the chosen node become the new neighbor set returned in
	 * resultNeighbors.
	 * 
	 * @param sourceList
	 *            the list the chosen node is removed from
	 * @param sourceNeighbors
	 *            the possible nodes to choose from
	 * @param resultNeighbors
	 * 			  the new set of neighbors for the next step is updated
	 * @param result
	 *            the target NodeList, the node is appended to this list
	 */
	public void selectNode(final ArrayList sourceList,
						   final ArrayList sourceNeighbors,
						   ArrayList resultNeighbors,
						   NodeList result)
	{
		// choose a node from the candidates, randomly if allowed
		Node selected = allowRandomization
						? randomSelectNode(sourceNeighbors)
						: (Node) sourceNeighbors.get(0); 
		// remove from base
		final int remIndex = sourceList.indexOf(selected);
		if (remIndex >= 0) sourceList.remove(remIndex);

		// append node to order list
		result.add(selected);
		visited[selected.index()] = true;

		// update neighbor set, this set shall not contain any visited nodes
		resultNeighbors.clear();
		// iterate all neighbors of currently added node
		EdgeCursor ec = selected.edges();
		for (; ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			Node n = e.opposite(selected);
			int nIndex = n.index();

			// ignore visited nodes
			if ( !visited[nIndex] ) {
				// one less unembedded outgoing upward edge, the node may be
				// ready now
				if ( isCandidateEdge(n,e) ) {
					unmarkedOutCount[nIndex]--;

					if (isReady(n)) {
						ready.push(n);
						candidatesChanged = true;
					}
				}
				if ( !(markedNode[nIndex]) )
					resultNeighbors.add(n);
			}
			degree[nIndex]--;
		}
	}
	
	/**
	 * Creates a shuffled copy of the given edge cursor and returns a cursor
	 * pointing to the related elements of the copy.
	 */
	private EdgeCursor shuffleEdges(EdgeCursor ec)
	{
		EdgeList edges = new EdgeList(ec);
		Edge[] edgeArray = edges.toEdgeArray();
		random.permutate(edgeArray);
		edges = new EdgeList(edgeArray);
		return edges.edges();
	}
	
	/**
	 * Creates a shuffled copy of the given node cursor and returns a cursor
	 * pointing to the related elements of the copy.
	 */
	private NodeCursor shuffleNodes(NodeCursor nc)
	{
		NodeList nodes = new NodeList(nc);
		Node[] nodeArray = nodes.toNodeArray();
		random.permutate(nodeArray);
		nodes = new NodeList(nodeArray);
		return nodes.nodes();
	}

	private boolean isReady( Node n )
	{		
		return (markedNode[n.index()] &&
				placed[n.index()]  &&
				(unmarkedOutCount[n.index()] == 0));
	}
	
	// returns true if e is an unmarked upward edge leaving the given node
	private boolean isCandidateEdge(Node node, Edge e)
	{
		return !(edgeDirections.getBool(e)) 
				&& (isUpwardEdge(e))
				&& (e.source() == node);
	}

	// returns true if the specified edge must be directed upwards
	private boolean isUpwardEdge(Edge e)
	{
		return edgeValues.getInt(e) == 1;
	}
	
	public void computeVertexOrder(NodeList order)
	{
		order.clear();
		computeOrder(order);
	}

}
