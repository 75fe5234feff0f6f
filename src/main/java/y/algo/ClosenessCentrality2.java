/*
 * Gives each node of a graph the reciprocal of its largest shortest-path distance to the other
 * nodes, and stores that value in a node map the caller supplies. weightedCloseness computes all
 * distances at once from per-edge lengths, while closeness runs one ShortestPaths.uniform search
 * for each source node.
 */
package y.algo;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Utility class for computing various measurements of so-called 
 * <i>closeness centrality</i>.
 * <p>
 * The centrality of a node is the reciprocal of the greatest shortest path
 * distance from that node to any other node.
 * </p> 
 */
class ClosenessCentrality2 {
	
	/**
	 * Measures the closeness centrality for each node of g w.r.t. shortest paths in g.
	 * <p>
	 * The centrality of a node measures its importance in terms of distances 
	 * to other nodes, here relative to lengths of shortest paths obtained 
	 * from {@link y.algo.ShortestPaths}. 
	 * </p>
	 * @param g the graph to analyze.
	 * @param centrality maps nodes to their centrality measure.
	 * @param lengths maps edges to their lengths.
	 * @param directed whether the graph should be considered directed.
	 */
	protected static void weightedCloseness(Graph g, NodeMap centrality, DataProvider lengths, boolean directed) {
		// collect edge weights
		double[] lenArray = new double[g.edgeCount()];
		// lenArray follows the order of g.edges(), and ShortestPaths.allPairs receives the lengths
		// in that order.
		int l = 0;
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			lenArray[l++] = lengths.getDouble(ec.edge());	
		}
		
		// run the algorithm
		double[][] dist = new double[g.nodeCount()][g.nodeCount()];
		ShortestPaths.allPairs(g, directed, lenArray, dist);
		
		// k is the row of dist for the node at the cursor; it advances together with nc, so rows
		// follow the order of g.nodes().
		int k = 0;
		for (NodeCursor nc = g.nodes(); nc.ok();) {
			// max collects the largest distance in row k. Example: distances 0, 2 and 5 give 5 and a
			// centrality of 0.2.
			double max = 0;
			for (int i = 0; i != g.nodeCount(); i++) {
				if (dist[k][i] > max) {
					max = dist[k][i];
				}
			}
			// When no distance exceeds 0, as for a single node, 1d / 0 yields positive infinity.
			centrality.setDouble(nc.node(), 1d / max);
			nc.next();
			k++;
		}
	}
	
	/**
	 * This calculates the closeness centrality value for every node of a
	 * graph. High closeness values indicate, that a node is close to the
	 * center of the graph, low values indicate, that a node is a more outer node.
	 *
	 * @param g the graph to analyze.
	 * @param centrality maps nodes to their closeness centrality.
	 *                   High values of normalized closeness indicate that a node is closer to the
	 *                   center of the graph, low values indicate that a node is closer to the outside border
	 *                   of the graph. 
	 * @param directed whether the graph should be considered directed.
	 */
	protected static void closeness(Graph g, NodeMap centrality,boolean directed) {
		//perform the shortest path algorithm once
		//for each node of the graph
		double[] dist = new double[g.nodeCount()];
		
		// One distance buffer of length nodeCount is reused for every source node.
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node s = nc.node();
			double max = 0;
			ShortestPaths.uniform(g,s,directed,dist);
			for (int i = 0; i != g.nodeCount(); i++) {
				if (dist[i] > max) {
					max = dist[i];
				}
			}
			// The same reciprocal as in weightedCloseness; a largest distance of 0 gives positive
			// infinity.
			centrality.setDouble(s, 1d / max);
		}
	}	
}
