package y.layout.orthogonal.biconnected;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.planar.GT;
import y.layout.planar.OverlapGraphMIS;
import y.layout.planar.PlanarInformation;
import y.util.DataProviderAdapter;
import y.util.EdgeMapAdapter;

public class UpwardPlanarizer extends GT
	implements Planarization
{
	private boolean useEdgeOrientation = true;
	private EdgeSubdivisionHandler edgeTypes = null;
	private EdgeList addedEdges;

	private EdgeList reversedEdges;

	/**
	 * Provides the state of each edge as stored by the edge type handler.
	 */
	private DataProvider edgeTypeProvider;
	
	private boolean connectComponents = false;
	private boolean orientEdges = false;
	
	protected DataProvider edgeDirections = null;

	public UpwardPlanarizer()
	{
		addedEdges = new EdgeList();
		setConnectComponents(true);
		setOrientEdges(true);
		
		edgeDirections = new DataProviderAdapter()
		{
			public boolean getBool(Object e) {return false;}
		};
		weight = new EdgeMapAdapter()
		{
			public int getInt(Object e)
			{
				return edgeDirections.getBool(e) ? 1000 : 1;
			}
		};
		vertexOrder = new UpwardVertexOrder();
		((UpwardVertexOrder) vertexOrder).setEdgeDirections(edgeDirections);
	}
	
	public void setConnectComponents(boolean connect)
	{
		connectComponents = connect;
	}
	
	public boolean isConnectComponents()
	{
		return connectComponents;
	}
	
	public void setOrientEdges(boolean value)
	{
		this.orientEdges = value;
	}
	
	public boolean isOrientEdges()
	{
		return orientEdges;
	}

	public EdgeList getAddedEdges()
	{
		if (isValid) return addedEdges;
		else throw new RuntimeException(
			"Invalid Execution Order: call 'assignUpward' first!");
	}

	public Node getSource()
	{
		if (isValid) return globalSource;
		else throw new RuntimeException(
			"Invalid Execution Order: call 'assignUpward' first!");
	}

	public Node getSink()
	{
		if (isValid) return globalSink;
		else throw new RuntimeException(
			"Invalid Execution Order: call 'assignUpward' first!");
	}
	
	public EdgeCursor getReversedEdges()
	{
		if (reversedEdges != null)
			return reversedEdges.edges();
		else
			return null;
	}

	public void setEdgeTypes(EdgeSubdivisionHandler types)
	{
		this.edgeTypes = types;
	}
	
	public void setEdgeDirections(EdgeMap directions)
	{
		this.edgeDirections = directions;
	}

	public void createPlanarization(PlanarInformation planarInfo)
	{
		planar = planarInfo;
		graph = planarInfo.getGraph();
		outerFaceDeterminationEdge = null;
		addedEdges = new EdgeList();
		
		if ((graph.nodeCount() == 0) || (graph.edgeCount() == 0))
		{
			hiddenEdges = new EdgeList();
			isValid = true;
			return;
		}

		// wrap the planar subdivision handler into a data provider
		edgeTypeProvider = new DataProviderAdapter() {
			public int getInt( Object dp ) {
				return edgeTypes.getState((Edge) dp);
			}
		};
			
		vertexOrder.setGraph(graph);
		((UpwardVertexOrder) vertexOrder).setEdgeValues( edgeTypeProvider );
		vertexOrder.setAllowRandomization( getAllowRandomization() );
		((UpwardVertexOrder) vertexOrder).setEdgeDirections(edgeDirections);
		
		int[] placementOrder = new int[graph.N()];
		OverlapGraphMIS overlap = new OverlapGraphMIS(graph, weight);
		NodeList order = calcOrdering(placementOrder, overlap);
		overlap.computeMaximumIndependentSets(order, placementOrder);
		hiddenEdges = overlap.getHiddenEdges();
		
		NodeMap inEdges = graph.createNodeMap();
		NodeMap outEdges = graph.createNodeMap();
		initOrdering(inEdges, outEdges, order);

		// give a direction to all edges without a state
		if (orientEdges) orientReversedEdges(placementOrder);
		
		// add edges between consecutive sources and sinks, if flag is set
		if (connectComponents)
			connectSources(inEdges, outEdges, order, placementOrder);
		
		// create the edge orders using the planar embedding
		createCircularEdgeOrder(new EdgeList(overlap.getMIS1().iterator()),
								new EdgeList(overlap.getMIS2().iterator()),
								inEdges, outEdges, placementOrder);
		graph.disposeNodeMap(inEdges);
		graph.disposeNodeMap(outEdges);
		
		planarInfo.calcFaces();
		if (outerFaceDeterminationEdge == null)
			outerFaceDeterminationEdge = graph.firstEdge();
		planarInfo.setOuterFace(planarInfo.faceOf(outerFaceDeterminationEdge));

		// verify that only the intended sources and sinks remain
		if (connectComponents) checkSourcesAndSinks(placementOrder);
		
		isValid = true;
		dispose();
	}
	
	protected void createReverseEdges()
	{
		for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			Edge rev = planar.createReverse(e);
			
			// the reverse edge gets the opposite direction state
			switch (edgeTypes.getState(e))
			{
				case 0:
				{
					edgeTypes.setState(rev, 0);
					break;
				}
				case 1:
				{ 
					edgeTypes.setState(rev, 2);
					break;
				}
				case 2:
				{
					edgeTypes.setState(rev, 1);
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}
	
	protected void createCircularEdgeOrder(
				EdgeList mis1, EdgeList mis2, NodeMap inEdges,
				NodeMap outEdges, int[] placementOrder)
	{
		NodeMap node2MIS1 = graph.createNodeMap();
		NodeMap node2MIS2 = graph.createNodeMap();
		calcMISIncidents(mis1, node2MIS1);
		calcMISIncidents(mis2, node2MIS2);
		
		createReverseEdges();
		mis1Comparator.setOrderNumbers(placementOrder);
		mis2Comparator.setOrderNumbers(placementOrder);

		// iterate over all nodes and compute edge ordering for each node
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node node = nc.node();
			EdgeList orderList = new EdgeList();
			Edge firstOut = null, lastOut = null;
			Node src, target;
			boolean found = false;

			// sort mis edges according placement order
			EdgeList mis1List = (EdgeList) node2MIS1.get(node);
			
			if (mis1List != null)
			{
				mis1Comparator.setCurrentNode(node);
				mis1List.sort(mis1Comparator);
			}

			EdgeList mis2List = (EdgeList) node2MIS2.get(node);
			if (mis2List != null)
			{
				mis2Comparator.setCurrentNode(node);
				mis2List.sort(mis2Comparator);
			}

			// the incoming curve edge comes first
			Edge endPoint = (Edge) inEdges.get(node);
			if (endPoint != null)
			{
				// append edge or its counterpart
				if (endPoint.source() == node) 
				{
					orderList.add(endPoint);
				} 
				else
				{
					orderList.add(planar.getReverse(endPoint));
				}
				
				// the upward direction of the edge
				if (edgeTypeProvider.getInt(endPoint) == 1)
					lastOut = endPoint;
				else if (edgeTypeProvider.getInt(endPoint) == 2)
					lastOut = planar.getReverse(endPoint);
			}

			Edge actual;
			
			// first iterate all mis1 edges
			for (EdgeCursor ec = (mis1List != null) ? mis1List.edges() : null ;
				 (ec != null) && ec.ok(); ec.next())
			{
				actual = ec.edge();
				src = actual.source();
				target = node;
				
				// add edge in-ordered
				if (src == target)
				{
					orderList.add(actual);
				}
				else
				{
					orderList.add(planar.getReverse(actual));
				}
				
				// remember an edge at the designated node to determine the
				// outer face
				if (node == outerFaceDeterminationNode &&
						outerFaceDeterminationEdge == null)
				{
					outerFaceDeterminationEdge = (Edge) orderList.last();
				}

				if (edgeTypeProvider.getInt(actual) == 1)
				{
					if (node == actual.target() && lastOut == null)
					{
						lastOut = actual;
					}
					if (node == actual.source() && firstOut == null)
					{
						firstOut = actual;
					}
				}
				if (edgeTypeProvider.getInt(actual) == 2)
				{
					if (node == actual.source() && lastOut == null)
					{
						lastOut = planar.getReverse(actual);
					}

					if (node == actual.target() && firstOut == null)
					{
						firstOut = planar.getReverse(actual);
					}
				}
			}

			// the outgoing curve edge follows the mis1 edges
			Edge startPoint = (Edge) outEdges.get(node);
			if (startPoint != null)
			{
				if (startPoint.source() == node)
				{
					orderList.add(startPoint);
					if (edgeTypeProvider.getInt(startPoint) == 1 && firstOut == null)
						firstOut = startPoint;
				}
				else
				{
					orderList.add(planar.getReverse(startPoint));
					if (edgeTypeProvider.getInt(startPoint) == 2 && firstOut == null)
						firstOut = planar.getReverse(startPoint);
				}

				if (node == outerFaceDeterminationNode &&
						outerFaceDeterminationEdge == null)
				{
					outerFaceDeterminationEdge = (Edge) orderList.last();
				}
			}

			// add last edges from mis2 (if any)
			for (EdgeCursor ec = (mis2List != null) ? mis2List.edges() : null;
				 (ec != null) && ec.ok(); ec.next())
			{
				actual = ec.edge();
				src = actual.source();
				target = node;
				
				// add edge in-order
				if (src == target)
				{
					orderList.add(actual);
				}
				else
				{
					orderList.add(planar.getReverse(actual));
				}
				
				// remember an edge at the designated node to determine the
				// outer face
				if (node == outerFaceDeterminationNode &&
						outerFaceDeterminationEdge == null)
				{
					outerFaceDeterminationEdge = (Edge) orderList.last();
				}
				
				if (edgeTypeProvider.getInt(actual) == 1)
				{
					if (firstOut == null && node == actual.source())
						firstOut = actual;

					if (node == actual.target() && !found)
					{
						lastOut = actual;
						found = true;
					}
				}
				if (edgeTypeProvider.getInt(actual) == 2)
				{
					if (firstOut == null && node == actual.target())
						firstOut = planar.getReverse(actual);
					
					if (node == actual.source() && !found)
					{
						lastOut = planar.getReverse(actual);
						found = true;
					}
				}
			}

			// set curve edges
			edgeTypes.setIncoming(node,
				(lastOut == null) ? null : planar.getReverse(lastOut));
			edgeTypes.setOutgoing(node, firstOut);

			// sort the edges according to the computed order
			edgeListComparator.setEdgeList(orderList);
			node.sortOutEdges(edgeListComparator);
		}
		
		graph.disposeNodeMap(node2MIS1);
		graph.disposeNodeMap(node2MIS2);
	}
	
	/**
	 * Connects consecutive nodes of the given order by new upward edges,
	 * if the later node has no incoming curve edge yet and the earlier node
	 * is a sink or the later node is a source.
	 */
	private void connectSources(NodeMap inEdges, NodeMap outEdges,
								NodeList ready, int[] placementOrder)
	{
		boolean[] hasIn = new boolean[graph.nodeCount()];
		boolean[] hasOut = new boolean[graph.nodeCount()];
		// initialize
		for (int i = 0; i < graph.nodeCount(); i++)
		{
			hasIn[i] = true;
			hasOut[i] = true;
		}
		
		if (useEdgeOrientation)
		{
			// check in/out degree depending on the edge direction
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
			{
				Edge e = ec.edge();
				Node src = e.source();
				Node tgt = e.target();
				
				if (placementOrder[src.index()] < placementOrder[tgt.index()])
				{
					hasIn[tgt.index()] = false;
					hasOut[src.index()] = false;
				}
				else
				{
					hasIn[src.index()] = false;
					hasOut[tgt.index()] = false;
				}
			}
		}
		
		NodeCursor nc = ready.nodes();
		Node next = nc.node();
		nc.next();
		for (; nc.ok(); nc.next())
		{
			Node prev = next;
			next = nc.node();

			if ((inEdges.get(next) == null) &&
					(hasOut[prev.index()] || hasIn[next.index()]))
			{
				//Create an edge between prev and next nodes in the ready list
				Edge newEdge = graph.createEdge(prev, next);
				planar.markAsOriginalEdge(newEdge);
				
				inEdges.set(next, newEdge);
				outEdges.set(prev, newEdge);

				// mark the new edge as upward edge
				edgeTypes.setState(newEdge, 1);
				addedEdges.add(newEdge);
			}
		}
	}

	/**
	 * Checks if all nodes without incoming (outgoing) edges are indeed the
	 * first (last) nodes of the placement order.
	 */
	public void checkSourcesAndSinks(int[] placementOrder)
	{
		int lastIndex = graph.nodeCount();
		NodeCursor nc = graph.nodes(); 
		
		if (nc.size() == 1) return;

		for (; nc.ok(); nc.next())
		{
			Node actual = nc.node();
			if ((placementOrder[actual.index()] != 1) &&
				(actual.inDegree() == 0))
			{
				throw new RuntimeException("Node " + actual +
					" is an invalid source!");
			}

			if ((placementOrder[actual.index()] != lastIndex) &&
				(actual.outDegree() == 0))
			{
				throw new RuntimeException("Node " + actual +
					" is an invalid sink!");
			}
		}
	}

	private void orientReversedEdges(int[] placementOrder)
	{
		reversedEdges = new EdgeList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			int type = edgeTypes.getState(e);
			
			if (type == 0)
			{
				// edges without a state are collected and get a direction
				// according to the placement order
				reversedEdges.add(e);

				Node src = e.source();
				Node tgt = e.target();
				
				if (placementOrder[src.index()] <
					placementOrder[tgt.index()])
				{
					edgeTypes.setState(e, 1);
				}
				else
				{
					edgeTypes.setState(e, 2);
				}
			}
		}
	}

	public void dispose()
	{
	}
}
