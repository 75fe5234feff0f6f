/*
 * Inserts one edge into a planar embedding by routing it through an auxiliary graph that is built
 * anew on each call. route builds that graph from the current planarInfo and handler, joins a
 * fresh start node and end node to side nodes chosen by level around the edge's two end nodes, and
 * takes a weighted shortest path between them. The path's edges are mapped back to the embedding
 * edges they cross, and EdgeInserter inserts the edge across them. Afterwards the handler's
 * records for the fixed source and target nodes may be rewritten, and the embedding's ordering and
 * outer face are recomputed.
 */
package y.layout.orthogonal.biconnected;

import java.util.List;

import y.algo.ShortestPaths;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.layout.planar.EdgeInserter;
import y.layout.planar.Face;
import y.layout.planar.PlanarInformation;
import y.util.D;

public class EdgeRouter
{
	private PlanarInformation planarInfo;
	private EdgeSubdivisionHandler handler;
	/**
	 * The fixed end nodes: an outer list is connected on both sides, and handler entries are
	 * rewritten, only at these two nodes.
	 */
	private Node sourceNode, targetNode;

	/**
	 * Both maps stay null unless set, and route passes them unchanged to the builder as forced and
	 * low-cost edges, so they must be set before route to take effect.
	 */
	private EdgeMap costMap = null;
	private EdgeMap bendMap = null;

	/**
	 * Creates a router
	 */
	public EdgeRouter(PlanarInformation planarInfo, EdgeSubdivisionHandler handler, Node sourceNode, Node targetNode)
	{
		this.planarInfo = planarInfo;
		this.handler = handler;
		this.sourceNode = sourceNode;
		this.targetNode = targetNode;
	}

	public void setCostMap(EdgeMap costMap)
	{
		this.costMap = costMap;
	}

	public void setBendMap(EdgeMap bendMap)
	{
		this.bendMap = bendMap;
	}

	/**
	 * Routes edge e along a shortest path through the routing graph and inserts it.
	 * It will modify the graph and the planarInfo.
	 * @return The edges crossed by the route.
	 */
	protected EdgeList route(Edge e, EdgeList passedEdges, EdgeList multi)
	{
		D.bug(this, 0, "Create Routing graph: ");
		RoutingGraphBuilder rgb = new RoutingGraphBuilder(planarInfo, handler);
		rgb.setForcedEdges(costMap);
		rgb.setLowCostEdges(bendMap);

		rgb.buildLayoutGraph(e, passedEdges);

		Graph routingGraph = rgb.getGraph();

		int start = rgb.getNodeLevel(e.source());
		// The target side is matched one level below the target node's own level, while the source
		// side uses its level unchanged.
		int end = rgb.getNodeLevel(e.target()) - 1;

		// Two new nodes give the search a single source and a single sink; they are joined to the
		// builder's side nodes below by zero-weight connectors.
		Node startingNode = routingGraph.createNode();
		rgb.setNodeLabel(startingNode,"S" + start);
		Node endNode = routingGraph.createNode();
		rgb.setNodeLabel(endNode,"E" + end);

		Edge added;
		Edge startAdded = null;
		Edge endAdded = null;

		// For each connector this records the embedding edge whose face it attached to, which
		// later fixes where the inserted edge leaves and enters.
		EdgeMap edgeSources = routingGraph.createEdgeMap();

		D.bug(this, 0, "Connect start and endnode: ");

		for (EdgeCursor ec = e.source().outEdges(); ec.ok(); ec.next())
		{
			Face f = planarInfo.faceOf(ec.edge());
			List faceEdges = rgb.getSideNodes(ec.edge());

			// A face at level L with k side nodes covers levels L to L+k-1, and the connector goes
			// to index start-L; for example L=2, k=3, start=3 gives position 1.
			if (rgb.getFaceLevel(f) <= start && rgb.getFaceLevel(f) + faceEdges.size() > start)
			{
				int pos = start - rgb.getFaceLevel(f);
				Node faceNode = (Node) faceEdges.get(pos);
				added = routingGraph.createEdge(startingNode, faceNode);
				rgb.setEdgeWeight(added, 0.0);
				edgeSources.set(added, ec.edge());
				// At the fixed source node on an outer list, a second connector reaches the
				// opposite outer list at the same position; startAdded keeps the first one so a
				// later check can tell whether the path used it.
				if (e.source() == sourceNode && rgb.isOuterList(faceEdges))
				{
					startAdded = added;
					List oppositEdges = rgb.getOppositeOuterList(faceEdges);
					faceNode = (Node) oppositEdges.get(pos);
					added = routingGraph.createEdge(startingNode, faceNode);
					rgb.setEdgeWeight(added, 0.0);
					edgeSources.set(added, ec.edge());
				}
			}
		}

		for (EdgeCursor ec = e.target().outEdges(); ec.ok(); ec.next())
		{
			Face f = planarInfo.faceOf(ec.edge());
			List faceEdges = rgb.getSideNodes(ec.edge());

			if (rgb.getFaceLevel(f) <= end && rgb.getFaceLevel(f) + faceEdges.size() > end)
			{
				int pos = end - rgb.getFaceLevel(f);
				Node faceNode = (Node) faceEdges.get(pos);
				added = routingGraph.createEdge(faceNode, endNode);
				rgb.setEdgeWeight(added, 0.0);
				edgeSources.set(added, ec.edge());
				if (e.target() == targetNode && rgb.isOuterList(faceEdges))
				{
					endAdded = added;
					List oppositEdges = rgb.getOppositeOuterList(faceEdges);
					faceNode = (Node) oppositEdges.get(pos);
					added = routingGraph.createEdge(faceNode, endNode);
					rgb.setEdgeWeight(added, 0.0);
					edgeSources.set(added, ec.edge());
				}
			}
		}

		D.bug(this, 0, "Calculate shortest path: ");
		EdgeList sp = ShortestPaths.singleSourceSingleSink(routingGraph, startingNode, endNode, true, rgb.getEdgeWeights());

		EdgeList crossEdges = new EdgeList();
		for (EdgeCursor ec = sp.edges(); ec.ok(); ec.next())
		{
			// Only path edges with a mirror edge add a crossing; those for which getMirrorEdge
			// returns null are skipped.
			Edge crossEdge = rgb.getMirrorEdge(ec.edge());
			if (crossEdge != null)
			{
				crossEdges.add(crossEdge);
				D.bug(this, 0, "Cross Edge: " + crossEdge);
			}
		}

		EdgeInserter ei = new EdgeInserter(planarInfo);

		// The path's first edge is a connector, so its recorded embedding edge is found among the
		// source's out-edges, stepped back one place cyclically, and the reverse of that neighbour
		// is passed to the inserter.
		Edge firstCrossEdge = (Edge) edgeSources.get(sp.firstEdge());
		EdgeCursor ec = e.source().outEdges(firstCrossEdge);
		ec.cyclicPrev();
		firstCrossEdge = planarInfo.getReverse(ec.edge());
		Edge lastCrossEdge = (Edge) edgeSources.get(sp.lastEdge());
		ec = e.target().outEdges(lastCrossEdge);
		ec.cyclicPrev();
		lastCrossEdge = planarInfo.getReverse(ec.edge());

		EdgeList newEdges = ei.insertEdge(crossEdges, firstCrossEdge, lastCrossEdge, e);

		routingGraph.disposeEdgeMap(edgeSources);

		// Only when the path starts on the original outer connector does the source's outgoing
		// record become the first new edge, taken in the direction that leaves sourceNode.
		if (sp.firstEdge() == startAdded)
		{
			added = newEdges.firstEdge();
			if (added.source() == sourceNode)
			{
				handler.setOutgoing(sourceNode, added);
			}
			else
				handler.setOutgoing(sourceNode, planarInfo.getReverse(added));
		}

		if (sp.lastEdge() == endAdded)
		{
			added = newEdges.lastEdge();
			if (added.source() == targetNode)
			{
				handler.setIncoming(targetNode, added);
			}
			else
				handler.setIncoming(targetNode, planarInfo.getReverse(added));
		}

		// The ordering is recalculated after insertion, then the outer face is reset to the face
		// of the source node's outgoing edge, so that edge must be recorded in the handler.
		planarInfo.calcOrdering();
		planarInfo.setOuterFace(planarInfo.faceOf(handler.getOutgoing(sourceNode)));

		return crossEdges;
	}
}
