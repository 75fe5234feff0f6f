/*
 * Extends the planar vertex order so that a node can be chosen only while its pending count is
 * zero. setGraph sizes pendingCounts by the node count, and initDegrees sets each node's count to
 * the number of incoming edges whose edge value is TOP. getMinDegreeNodes keeps the least-degree
 * nodes among those with no pending count. selectNode lowers the degree of each unselected
 * neighbour, and lowers its count when the edge joining them is TOP. setEdgeValues must be called
 * before initDegrees, which reads it.
 */
package y.layout.orthogonal.biconnected;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.layout.planar.VertexOrder;

/**
 * This variant of the planar vertex order class
 * does not allow to select vertices when pending
 * predecessors exist.
 * @see y.layout.planar.VertexOrder
 */
public class MinDegreeVertexOrder extends VertexOrder
{
	protected DataProvider edgeValues;
	protected int[] pendingCounts;
	
	/**
	 * @see y.layout.planar.VertexOrder#setGraph(y.base.Graph)
	 */
	public void setGraph(Graph g)
	{
		super.setGraph(g);
		// Counts are indexed by Node.index(), so indices must stay below the node count given
		// here.
		pendingCounts = new int[g.nodeCount()];
	}

	public void setEdgeValues(DataProvider edgeValues)
	{
		this.edgeValues = edgeValues;
	}

	protected void initDegrees()
	{
		super.initDegrees();
		for(int i = 0; i < graph.N(); i++)
			pendingCounts[i] = 0;

		// Each TOP edge adds one to its target's count; a node with two TOP in-edges starts at 2.
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			if (edgeValues.getInt(e) == EdgeSubdivisionHandler.TOP)
				++pendingCounts[e.target().index()];
		}
	}

	protected void getMinDegreeNodes(ArrayList remainingNodes, ArrayList minNodes)
	{
		minNodes.clear();
		int mindegree = Integer.MAX_VALUE;
		for(int i = 0; i < remainingNodes.size(); i++)
		{
			Node n = (Node)remainingNodes.get(i);
			int idx = n.index();
			int degree = this.degree[idx];

			// Nodes with a positive count are skipped; a smaller degree restarts the list, and
			// ties are appended. If every remaining node is pending, minNodes stays empty.
			if (pendingCounts[idx] <= 0)
			{
				if (degree < mindegree)
				{
					minNodes.clear();
					mindegree = degree;
				}

				if (degree == mindegree)
					minNodes.add(n);
			}
		}
	}

	public void selectNode(ArrayList remainingNodes, ArrayList minNodes, ArrayList modifiedNodes, NodeList order)
	{
		// Takes the first candidate, or a random one when allowRandomization is set, so minNodes
		// must not be empty.
		Node n = (allowRandomization) ? randomSelectNode(minNodes) : (Node)minNodes.get(0);
		int idx = remainingNodes.indexOf(n);
		if (idx >= 0)
			remainingNodes.remove(idx);
		order.add(n);
		modifiedNodes.clear();
		selected[n.index()] = true;
		for(EdgeCursor ec = n.edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			Node opposite = e.opposite(n);
			idx = opposite.index();
			// Only unselected neighbours change, once per joining edge, so a neighbour joined by
			// two edges is decremented twice and listed twice in modifiedNodes.
			if (!selected[idx])
			{
				if(edgeValues.getInt(e) == EdgeSubdivisionHandler.TOP)
					pendingCounts[idx]--;

				degree[idx]--;
				modifiedNodes.add(opposite);
			}
		}

	}
}
