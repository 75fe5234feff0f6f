/*
 * Keeps a recorded first incoming and first outgoing edge for each node and a side state of NONE,
 * TOP or BOTTOM for each edge. Once registered with a PlanarInformation, through the second
 * constructor or setPlanarInformation, its subdivide, unsubdivide and splitFace callbacks keep
 * both sets of records consistent. Each piece of a split edge receives the original's state, its
 * reverse receives the swapped state, and any node record that pointed at a replaced edge is moved
 * to the replacement. fixEdgeStates rebuilds the node records from the states, hasSingleSideRun
 * tests the side pattern of the nodes, and getStateProvider exposes the states as ints. dispose
 * releases the two maps created on the graph.
 */
package y.layout.orthogonal.biconnected;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.planar.Face;
import y.layout.planar.PlanarInformation;
import y.layout.planar.SubdivisionHandler;
import y.util.DataProviderAdapter;

/**
 * <tt>EdgeSubdivisionHandler</tt> tracks the first incoming and the first outgoing
 * edge of every node and the state (NONE, TOP or BOTTOM) of every edge.
 * It ensures the following
 * <ul>
 *  <li>Edges that are going top-down(bottom-up) remain going top-down
 *  (bottom-up) after subdividing them.</li>
 * </ul>
 *
 */
public class EdgeSubdivisionHandler implements SubdivisionHandler
{
	public final static int NONE = 0;
	public final static int TOP = 1;
	public final static int BOTTOM = 2;
	/**
	 * Holds one NodeEdges per node, created on first access by getNodeEdges.
	 */
	protected NodeMap nodeEdges;
	protected EdgeMap edgeStates;
	protected PlanarInformation planarInfo = null;
	protected Graph graph = null;
	public static int debugFlag = 0;

	/**
	 * This constructor leaves planarInfo null, so setPlanarInformation must be called before
	 * subdivide, unsubdivide, splitFace, fixEdgeStates or describe, all of which use it.
	 */
	public EdgeSubdivisionHandler(Graph g)
	{
		this.graph = g;
		nodeEdges = graph.createNodeMap();
		edgeStates = graph.createEdgeMap();
	}

	public EdgeSubdivisionHandler(PlanarInformation planarInfo)
	{
		this(planarInfo.getGraph());
		setPlanarInformation(planarInfo);
	}

	public void setPlanarInformation(PlanarInformation planarInfo)
	{
		this.planarInfo = planarInfo;
		planarInfo.addSubdivisionHandler(this);
	}

	/**
	 * Both maps belong to the graph and are released here.
	 */
	public void dispose()
	{
		graph.disposeNodeMap(nodeEdges);
		graph.disposeEdgeMap(edgeStates);
	}

	public void setIncoming(Node n, Edge e)
	{
		getNodeEdges(n).setIncoming(e);
	}

	public void setOutgoing(Node n, Edge e)
	{
		getNodeEdges(n).setOutgoing(e);
	}

	public Edge getIncoming(Node n)
	{
		return getNodeEdges(n).getIncoming();
	}

	public Edge getOutgoing(Node n)
	{
		return getNodeEdges(n).getOutgoing();
	}

	public int getState(Edge e)
	{
		return edgeStates.getInt(e);
	}

	public void setState(Edge e, int state)
	{
		edgeStates.setInt(e, state);
	}

	/**
	 * Each replacement gets the original's state and its reverse the swapped state, so a TOP edge
	 * split into three pieces gives three TOP pieces with BOTTOM reverses. Records at the source
	 * that pointed at the original move to the first piece. Records at the target that pointed at
	 * the original's reverse move to the reverse of the last piece.
	 */
	public void subdivide(Edge original, Edge[] replacements)
	{
		Node src = original.source();
		Node tar = original.target();
		int state = edgeStates.getInt(original);
		int invState = swapSides(state);

		for(int i = 0; i < replacements.length; ++i)
		{
			edgeStates.setInt(replacements[i], state);
			edgeStates.setInt(planarInfo.getReverse(replacements[i]), invState);
		}

		Edge origRev = planarInfo.getReverse(original);
	
		Edge srcEdge = replacements[0];
		Edge tarEdge = planarInfo.getReverse(replacements[replacements.length - 1]);

		if (original == getIncoming(src))
			setIncoming(src, srcEdge);

		if (original == getOutgoing(src))
			setOutgoing(src, srcEdge);

		// If the original has no reverse, the target's records are left unchanged.
		if (origRev != null)
		{
			if (origRev == getIncoming(tar))
				setIncoming(tar, tarEdge);

			if (origRev == getOutgoing(tar))
				setOutgoing(tar, tarEdge);
		}
	}

	/**
	 * Expects at least two pieces, with piece 0 leaving one end node and the reverse of piece 1
	 * leaving the other. With pieces a and b between u and v, u's records equal to a become
	 * resulting and v's records equal to the reverse of b become its reverse. resulting takes a's
	 * state and its reverse the swapped state.
	 */
	public void unsubdivide(Edge[] unsubdivided, Edge resulting)
	{
		Edge invResulting = planarInfo.getReverse(resulting);
		Edge src1 = unsubdivided[0];
		Edge tar1 = planarInfo.getReverse(unsubdivided[1]);

		if (getOutgoing(src1.source()) == src1)
			setOutgoing(src1.source(), resulting);

		if (getIncoming(src1.source()) == src1)
			setIncoming(src1.source(), resulting);

		if (getOutgoing(tar1.source()) == tar1)
			setOutgoing(tar1.source(), invResulting);

		if (getIncoming(tar1.source()) == tar1)
			setIncoming(tar1.source(), invResulting);

		edgeStates.setInt(resulting, edgeStates.getInt(src1));
		edgeStates.setInt(invResulting, swapSides(edgeStates.getInt(resulting)));
	}

	public void splitFace(Edge joinEdge, Face[] oldFaces, Face[] newFaces)
	{
		// Only the reverse of the join edge is written; the join edge's own state is read as
		// already set.
		int state = edgeStates.getInt(joinEdge);
		int invState = swapSides(state);
		edgeStates.setInt(planarInfo.getReverse(joinEdge), invState);
	}

	public void unsplitFace(Edge removedEdge, Face[] oldFaces, Face[] newFaces)
	{
	}

	public DataProvider getStateProvider()
	{
		return new DataProviderAdapter()
		{
			public int getInt(Object dataHolder)
			{
				return getState((Edge)dataHolder);
			}
		};
	}

	/**
	 * Counts nodes whose out-edges carry BOTTOM but no TOP, and nodes carrying TOP but no BOTTOM;
	 * nodes with both or neither count toward neither. It is true only when each count is exactly
	 * one.
	 */
	public boolean hasSingleSideRun()
	{
		int bottomRuns = 0;
		int topRuns = 0;

		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			boolean hasTop = false, hasBottom = false;

			for(EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next())
			{
				switch (getState(ec.edge()))
				{
					case TOP:
						hasTop = true;
						break;
					case BOTTOM:
						hasBottom = true;
						break;
				}
			}

			if (!hasTop && hasBottom)
				bottomRuns++;
			else if (hasTop && !hasBottom)
				topRuns++;
		}
		return bottomRuns == 1 && topRuns == 1;
	}

	/**
	 * For each node other than srcNode and tarNode, the out-edges are walked cyclically to the
	 * first edge with a state, then to the first edge of the other side, then on to the next edge
	 * of the first side. Each of those two edges is recorded as incoming if BOTTOM and as outgoing
	 * otherwise. For example, the order NONE, TOP, TOP, BOTTOM gives incoming = the BOTTOM edge
	 * and outgoing = the second edge. The searches stop only on a match, so such a node needs
	 * out-edges of both sides.
	 */
	public void fixEdgeStates(Node srcNode, Node tarNode)
	{
		NodeCursor nc = planarInfo.getGraph().nodes();
		while (nc.ok())
		{
			if (!srcNode.equals(nc.node()) && !tarNode.equals(nc.node()))
			{
				EdgeCursor ec = nc.node().outEdges();

				// skip the edges without a state
				while (ec.ok())
				{
					if (edgeStates.getInt(ec.edge()) != NONE)
						break;
					ec.cyclicNext();
				}
				int state = edgeStates.getInt(ec.edge());
				int otherState;
				if (state == BOTTOM)
					otherState = TOP;
				else
					otherState = BOTTOM;

				// first the edge of the other side, then the next edge of the found side
				while (ec.ok())
				{
					if (edgeStates.getInt(ec.edge()) == otherState)
						break;
					ec.cyclicNext();
				}
				if (edgeStates.getInt(ec.edge()) == BOTTOM)
					setIncoming(nc.node(), ec.edge());
				else
					setOutgoing(nc.node(), ec.edge());

				while (ec.ok())
				{
					if (edgeStates.getInt(ec.edge()) == state)
						break;
					ec.cyclicNext();
				}
				if (edgeStates.getInt(ec.edge()) == BOTTOM)
					setIncoming(nc.node(), ec.edge());
				else
					setOutgoing(nc.node(), ec.edge());
			}
			// The cursor advances outside the if, so the two skipped nodes are passed over as
			// well.
			nc.next();
		}
	}

	public String describe()
	{
		StringBuffer sb = new StringBuffer("\n");
		for (NodeCursor nc = planarInfo.getGraph().nodes(); nc.ok(); nc.next())
		{
			Node n = nc.node();
			sb.append("Node: " + n + " First Incoming: " + getIncoming(n) + " First Outgoing: " + getOutgoing(n) + "\n");
		}
		return sb.toString();
	}

	/**
	 * Maps TOP to BOTTOM and BOTTOM to TOP, keeps NONE, and returns -1 for any other value.
	 */
	private static int swapSides(int state)
	{
		switch(state)
		{
			case TOP:
				return BOTTOM;
			case BOTTOM:
				return TOP;
			case NONE:
				return NONE;
			default:
				return -1;
		}
	}

	/**
	 * Get the management information for the node <code>n</code> creating
	 * it if necessary.
	 */
	protected NodeEdges getNodeEdges(Node n)
	{
		NodeEdges re = (NodeEdges) nodeEdges.get(n);
		if (re == null)
		{
			re = createNodeEdges();
			nodeEdges.set(n, re);
		}
		return re;
	}

	/**
	 * This is the only place records are made, so a subclass can override it to supply its own
	 * NodeEdges.
	 */
	protected NodeEdges createNodeEdges()
	{
		return new NodeEdges();
	}

	/**
	 * Plain holder of two edges; both are null until set, and its accessors are package-private.
	 */
	public static class NodeEdges
	{
		private Edge incoming;
		private Edge outgoing;

		void setIncoming(Edge e)
		{
			incoming = e;
		}

		void setOutgoing(Edge e)
		{
			outgoing = e;
		}

		Edge getIncoming()
		{
			return incoming;
		}

		Edge getOutgoing()
		{
			return outgoing;
		}
	}
}
