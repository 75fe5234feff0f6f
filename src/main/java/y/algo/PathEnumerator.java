/*
 * Enumerates the simple paths from a source node to a target node one at a time, or the cycles
 * through a node when source and target are the same. Before the search starts, criticalEdges
 * marks every edge that can lie on no such path, and the cursor then skips those edges. In the
 * directed case the marking uses strongly connected components, and in the undirected case it uses
 * biconnected components. The cursor keeps its search state between calls in a node stack, the
 * current edge path, per-node visited flags and a per-node edge cursor, so each next() resumes
 * where the previous path was reported. An optional filter can reject a path when it reaches the
 * target.
 */
package y.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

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
import y.util.Filter;
import y.util.Maps;

/**
 *	This class provides methods to compute all paths between two nodes.
 */
final class PathEnumerator {

	static EdgeList[] allPaths(Graph graph, Node sourceNode, Node targetNode, boolean directed, Filter filter){
		// Each element is a separate copy made by the cursor, so later steps of the search never
		// change paths already stored here.
		ArrayList result = new ArrayList();
		for(YCursor cursor = new PathCursor(graph, sourceNode, targetNode, directed, filter);cursor.ok();cursor.next()){
			result.add(cursor.current());
		}
		return (EdgeList[])result.toArray(new EdgeList[result.size()]);
	}

	/**
	 * No filter is applied, so every path the search finds is reported.
	 */
	static YCursor pathCursor(Graph graph, Node sourceNode, Node targetNode, boolean directed){
		return new PathCursor(graph, sourceNode, targetNode, directed, null);
	}

	/**
	 * Assigns a Boolean value to each edge of the specified graph using an index based edge map.
	 * By default, the Boolean value is set to <code>false</code>.
	 * If the edge cannot lie on any path between sourceNode and targetNode then the Boolean value is set to <code>true</code>.
	 * @param directed whether the specified graph should be considered directed.
	 * @return a data provider that provides a Boolean value for each edge of the specified graph.
	 */
	static DataProvider criticalEdges(Graph graph, Node sourceNode, Node targetNode, boolean directed ) {
		// Index-based over a fresh boolean array, so every edge starts as false and only the
		// helpers below set entries to true.
		final EdgeMap critical = Maps.createIndexEdgeMap( new boolean[graph.E()]  );

		//critical edges for directed graphs
		if( directed ) {
			markStrongBridges( graph, sourceNode, targetNode, critical );
			return critical;
		}

		//critical edges for undirected graphs
		markBiconnectedBridges( graph, sourceNode, targetNode, critical );

		return critical;
	}

	//mark the critical edges of a directed graph as computed by stronglyConnectedComponents()
	private static void markStrongBridges( final Graph graph, final Node sourceNode, final Node targetNode, final EdgeMap critical ) {

		// A temporary edge from target back to source puts both nodes in one strongly connected
		// component exactly when a path from source to target exists, because such a path plus
		// this edge forms a cycle that also pulls in every node on it.
		final Edge shortcut = graph.createEdge (targetNode,sourceNode);

		final NodeMap componentIndex = Maps.createIndexNodeMap( new int[ graph.N() ] );
		GraphConnectivity.stronglyConnectedComponents( graph, componentIndex );

		// Removed before the edge loop so the temporary edge is never visited or marked; the
		// node-indexed component map does not depend on it.
		graph.removeEdge( shortcut );

		// When no source-to-target path exists, these two indices differ, so the test below marks
		// every edge and the cursor finds no path.
		final int sourceComponent = componentIndex.getInt(sourceNode);
		final int targetComponent = componentIndex.getInt(targetNode);

		int criticalCount = 0;
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();

			//mark as critical unless source, target and both end nodes of e lie in the same strongly connected component
			if( !( targetComponent == sourceComponent && componentIndex.getInt(e.source())==sourceComponent && componentIndex.getInt(e.target())==sourceComponent ) ) {
				critical.setBool(e, true );
			}

			if( critical.getBool(e)) {
				criticalCount++;
			}
		}
	}

	//mark the critical edges of an undirected graph as computed by biconnectedComponents()
	private static void markBiconnectedBridges( final Graph graph, final Node sourceNode, final Node targetNode, final EdgeMap critical ) {

		final EdgeMap componentIndex = Maps.createIndexEdgeMap( new int[ graph.E() ] );
		GraphConnectivity.biconnectedComponents( graph, componentIndex );

		//calculate all biconnected components on a specific path between sourceNode and targetNode => criticalComponents
		//compute only one path, because all paths between source and target node lie in the same set of components
		EdgeList path = null;
		if(targetNode==sourceNode) {
			// For a cycle search, every edge at the source is taken as the path, so every
			// component that touches the source is kept.
			path = new EdgeList(sourceNode.edges());
		} else {
			path = Paths.findPath(graph, sourceNode, targetNode, false);
		}
		// An empty path leaves this set empty, which marks every edge in the loop below as
		// critical.
		Set criticalComponents = new HashSet();
		for (EdgeCursor ec = path.edges(); ec.ok(); ec.next()) {
			criticalComponents.add( new Integer(componentIndex.getInt(ec.edge())) );
		}

		int criticalCount = 0;
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			//mark as critical if edge is not part of a critical component
			if( !criticalComponents.contains(new Integer(componentIndex.getInt(e))) ) {
				critical.setBool(e, true );
			}

			if( critical.getBool(e) ) {
				criticalCount++;
			}
		}
	}

	/**
	 * Resumable depth-first search; current holds the last reported path, or null once the search
	 * is exhausted.
	 */
	static class PathCursor implements YCursor {
		final Graph graph;
		final Node source;
		final Node target;
		final boolean directed;
		EdgeList current;
		
		private EdgeList path;
		private NodeList stack;
		/**
		 * Marks the nodes on the current partial path; a node is unmarked when the search
		 * backtracks out of it, so another route can reach it again.
		 */
		private NodeMap visited;
		/**
		 * Per-node edge cursor that remembers which incident edges were already tried, so a node
		 * popped from the stack continues with its next untried edge.
		 */
		private NodeMap outgoing;
		private Filter filter;
		private DataProvider mask;

		PathCursor(Graph graph, Node source, Node target, boolean directed, Filter filter) {
			if(graph == null || source == null || target == null) {
				throw new IllegalArgumentException("Arguments need to be non-null");
			}
			// Computed once per cursor; edges marked true are skipped in findNextPath.
			this.mask = criticalEdges(graph, source, target, directed);
			
			this.graph = graph;
			this.source = source;
			this.target = target;
			this.directed = directed;
			this.filter = filter;
			toFirst();
		}

		public void toFirst() {
			// Rebuilds all search state, so calling toFirst restarts the enumeration from the
			// first path.
			visited = Maps.createIndexNodeMap( new boolean[ graph.N() ] );
			this.outgoing = Maps.createIndexNodeMap( new EdgeCursor[ graph.N() ] );

			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();
				// A directed search follows only out-edges; an undirected search uses all incident
				// edges, and edge.opposite picks the far end.
				outgoing.set(node, directed ? node.outEdges() : node.edges());
			}

			stack = new NodeList();
			// Only the source starts as visited, so no path passes through it again; the target is
			// never marked unless it equals the source, because reaching it ends a path.
			visited.setBool(source,true);
			stack.push(source);

			path = new EdgeList();

			current = findNextPath();
		}

		public void next() {
			this.current = findNextPath();
		}

		private EdgeList findNextPath() {
			// The stack holds the ancestors on the current path; the node being expanded is kept
			// in the local variable node.
			while (!stack.isEmpty()) {
				Node node = stack.popNode();
				EdgeCursor ec = (EdgeCursor)outgoing.get(node);
				for(; ec.ok(); ) {
					Edge edge = ec.edge();

					if(mask!=null && mask.getBool(edge)){
						ec.next();
						continue;
					}					
					
					Node opp = edge.opposite(node);
					if(opp==target){
						//when searching cycles, do not return along the edge that was just used
						if(source == target && !path.isEmpty() && edge == path.lastEdge()){
							ec.next();
							continue;
						}
						// Reaching the target completes a path; the edge cursor moves on first, so
						// the next call tries the following edge.
						path.add(edge);
						ec.next();
						
						if(filter != null && !filter.accept(path)){
							path.popLast();
							continue;
						}
						
						// The current node goes back on the stack so the next call resumes its
						// edge cursor; a copy is returned, and the final edge is dropped again to
						// restore the partial path.
						stack.push(node);
						EdgeList result = new EdgeList(path);
						path.popLast();
						return result;						
					}
					
					if(!visited.getBool(opp)){
						visited.setBool(opp,true);
						// Descend: the parent is saved on the stack with its cursor already past
						// this edge, and the search continues with the neighbour's cursor.
						stack.push(node);
						path.add(edge);
						ec.next();
						ec = (EdgeCursor)outgoing.get(opp);
						node = opp;
					}
					else ec.next();
				}
				// Backtrack: drop the edge that led into this node, unmark the node and rewind its
				// cursor so a later path by a different route can explore it again; at the source
				// the path is already empty.
				if(!path.isEmpty())path.removeCell(path.lastCell());
				visited.setBool(node,false);
				ec.toFirst();
			}
			// The stack is empty, so every path has been enumerated.
			return null;
		}

		public Object current() {
			return current;
		}

		public boolean ok() {
			return current != null;
		}
		
		public int size() {
			int count = 0;
			// Counts on a fresh cursor with the same filter, so this cursor's position is
			// untouched, but the count reruns the whole search, criticalEdges included, on each
			// call.
			for(YCursor cursor = new PathCursor(graph,source,target,directed,filter);cursor.ok();cursor.next()){
				count++;
			}
			return count;
		}

		public void toLast() {
			throw new UnsupportedOperationException();
		}

		public void prev() {
			throw new UnsupportedOperationException();
		}
	}
	
}
