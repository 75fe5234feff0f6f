/*
 * Decides whether a graph is planar by testing each biconnected component separately: components
 * that are small or break the edge bound 3n−6 are settled at once, the rest go through a recursive
 * cycle-and-bridge test. For a component, a cycle is found and oriented, the remaining edges are
 * grouped into bridges across it, each bridge is checked recursively against a cycle rerouted
 * through it, and finally the bridges' pairwise conflicts must form a bipartite graph. All methods
 * work on the shared graph field through hiding and unhiding, and cycle orientation reverses
 * edges, so isPlanar must be the entry point: it sets the field, records edge directions and
 * restores everything afterwards.
 */
package y.algo;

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
import y.util.GraphHider;

public class PlanarityTester
{
	/**
	 * Graph under test; set by isPlanar, read by every other method, which therefore only work
	 * after that assignment.
	 */
	Graph graph;

	//
	//  Planarity Testing
	//
	public boolean isPlanar(Graph graph) {
		int abort = GraphConnectivity.abortFlag;
		this.graph = graph;
		EdgeList[] biconnectedComponents;
		GraphHider hider = new GraphHider(graph);
		hider.simplifyGraph();

		// Orienting cycles reverses edges in place, so each edge's original source is kept here to
		// undo that at the end.
		EdgeMap sourceMap = graph.createEdgeMap();
		EdgeCursor  ec1 = graph.edges();
		while (ec1.ok() ) {
			sourceMap.set( ec1.edge(), ec1.edge().source() );
			ec1.next();
			if (abort != 0) break;
		}

		biconnectedComponents = GraphConnectivity.biconnectedComponents(graph);

		//hide everything, the components are unhidden one at a time
		GraphHider componentHider = new GraphHider(graph);
		// With everything hidden, unhiding one component makes nodeCount and edgeCount below count
		// only that component.
		componentHider.hideAll();

		boolean planar = true;
		int i = 0;
		while (i < biconnectedComponents.length && planar) {
			EdgeList ec = biconnectedComponents[i];
			// Components with fewer than 9 edges are skipped as planar: the smallest non-planar
			// graphs, K3,3 and K5, have 9 and 10 edges.
			if (ec.size() >= 9) {
				GraphHider.unhideSubgraph(graph, ec.edges());//unhide next
				// Euler's bound for simple planar graphs; for K5, 10 edges against 3*5−6 = 9 fails
				// without running the full test.
				if (graph.edgeCount() <= 3 * graph.nodeCount() - 6) {
					planar = testComponent();
					if (abort != 0) planar = false;
				} else
					planar = false;

				GraphHider.hideSubgraph(graph,ec.edges());//hide again
			}
			i++;
			if (abort != 0) break;
		}

		// Reversed edges may lie in any component, so all of them must be visible before
		// directions are compared.
		componentHider.unhideAll();

		//restore actual orientation
		EdgeCursor ec =  graph.edges();
		while (ec.ok() ) {
			Edge edge = ec.edge();

			if (abort != 0) return planar;

			// An edge whose current source differs from the recorded one was reversed by
			// orientFrom, and reversing it again restores it.
			if (((Node)sourceMap.get(edge)) != edge.source()) {
				graph.reverseEdge(edge);
			}
			ec.next();
			if (abort != 0) break;
		}
		graph.disposeEdgeMap( sourceMap );
		// Undone last, after the component hider, so the simplified view is the one being
		// restored.
		hider.unhideAll();
		return planar;
	}

	boolean testComponent() {
		// An empty list means either no cycle (the component is acyclic) or a cycle with no
		// bridges; both are planar.
		EdgeList separatingCycle = findSeparatingComponent();
		if (separatingCycle.isEmpty()) {
			return true;
		}
		return isPlanarEdges(separatingCycle);
	}

	/**
	 * Recursive step: the cycle is split into bridges, each bridge for which isTree() returns false is
	 * checked by recursing on findAlternatePath of the same cycle, and only if all of those pass
	 * are the bridges tested for a consistent inside/outside placement.
	 */
	boolean isPlanarEdges(EdgeList separatingCycle) {
		int abort = GraphConnectivity.abortFlag;
		YCursor ec;
		skipList(separatingCycle);
		log(">>>isPlanar");
		boolean planar;
		YList bridges = splitIntoBridges(separatingCycle);

		ec = bridges.cursor();
		while (ec.ok() ) {
			((TreeSubgraph)ec.current()).hideAll(graph);
			ec.next();
			if (abort != 0) break;
		}

		planar = true;
		ec = bridges.cursor();
		boolean mirror = false;
		boolean aborted = false;
		//for each bridge connected to separatingCycle
		while (ec.ok()) {
			TreeSubgraph bl = (TreeSubgraph)ec.current();
			mirror = bl.isTree();

			if (abort != 0) {
				aborted = true;
				break;
			}

			if (!mirror) {
				bl.unhideAll(graph);
				log("---findPath--");
				planar = isPlanarEdges( findAlternatePath(separatingCycle) );
				bl.hideAll(graph);

				if (!planar) {
					// The first non-planar recursion stops the loop; the restore loop below still
					// runs.
					break;
				}
			}
			ec.next();

			if (abort != 0) break;

		}

		// restore the bridges
		if (!aborted) {
			ec = bridges.cursor();
			mirror = ec.ok();
		}
		while (mirror) {
			((TreeSubgraph)ec.current()).unhideAll(graph);
			ec.next();
			if (abort != 0) return planar;
			mirror = ec.ok();
		}

		if (planar) {
			// The graph is planar only if the conflicting bridges can be two-colored, one color
			// per side of the cycle.
			planar = !isConflictBipartite(bridges, separatingCycle);
		}

		skipList(separatingCycle);
		log("<<<isPlanar "+planar);
		return planar;
	}

	// Construction of the conflict graph
	boolean isConflictBipartite(YList bridges, EdgeList separatingCycle) {
		int abort = GraphConnectivity.abortFlag;
		int nodeNumber;
		Graph conflictGraph = new Graph();
		EdgeCursor ec;
		NodeMap attachedNodeMap = attachedNodeMap(separatingCycle);
		EdgeMap conflictNodeMap = graph.createEdgeMap();

		ListCell cell = bridges.firstCell();
		while (cell!=null) {
			((TreeSubgraph)cell.getInfo()).markIncidentEdges(attachedNodeMap, conflictNodeMap);
			cell = cell.succ();
			if (abort != 0) break;

		}
		cell = bridges.firstCell();

		// For each bridge b1, cycle nodes are numbered by position: nodes touched by b1 get even
		// values 0, 2, 4…, nodes between them odd ones. With cycle a,b,c,d,e and b1 touching b and
		// d: a=−1, b=0, c=1, d=2, e=3, nodeNumber=1.
		while (cell != null) {
			TreeSubgraph b1 = (TreeSubgraph)cell.getInfo();

			if (abort != 0) {
				boolean conflict = !Bipartitions.isBipartite(conflictGraph);
				disposeConflictGraph(conflictGraph);
				return conflict;
			}

			nodeNumber = -1;
			ec = separatingCycle.edges();
			while (ec.ok() ) {
				Node n = ec.edge().source();
				boolean found = false;
				EdgeCursor nodeEdges = n.edges();

				if (abort != 0) break;

				while (nodeEdges.ok()) {
					TreeSubgraph owner = (TreeSubgraph)conflictNodeMap.get(nodeEdges.edge());

					if (abort != 0) break;

					if (owner == b1) {
						found = true;
						if (abort == 0) break;
					}
					nodeEdges.next();
					if (abort != 0) break;
				}
				if (found) {
					nodeNumber++;
					attachedNodeMap.setInt(n, nodeNumber * 2);
					if (abort != 0) attachedNodeMap.setInt(n, nodeNumber * 2 + 1);
				} else
					attachedNodeMap.setInt(n, nodeNumber * 2 + 1);

				ec.next();
				if (abort != 0) break;
			}

			ListCell cell2 = cell.succ();
			while (cell2 != null) {
				TreeSubgraph b2 = (TreeSubgraph)cell2.getInfo();
				int max = -3;
				// Starts above any possible value 2*nodeNumber+1, so the first attached endpoint
				// always lowers it.
				int min = 4 * nodeNumber + 1;
				boolean mutualAttachment = false;

				ec = b2.edgeCursor();

				if (abort != 0) break;

				//for all edges of b2
				while (ec.ok() ) {
					Edge edge = ec.edge();
					if (attachedNodeMap.get(edge.source()) != null) {
						int n = attachedNodeMap.getInt(edge.source());
						// A negative value lies before b1's first attachment, which around the
						// cycle is the same gap as the one after its last; in the example a
						// becomes 3, like e.
						if (n < 0) {
							n = nodeNumber * 2 + 1;
						}
						if (n > 0 && n < nodeNumber * 2)
							mutualAttachment = true;
						max = Math.max(max, n);
						min = Math.min(min, n);
					}
					if (attachedNodeMap.get(edge.target()) != null) {
						int n = attachedNodeMap.getInt(edge.target());
						if (n < 0) {
							n = nodeNumber * 2 + 1;
						}
						if (n > 0 && n < nodeNumber * 2)
							mutualAttachment = true;
						max = Math.max(max, n);
						min = Math.min(min, n);
					}
					ec.next();
					if (abort != 0) break;
				}

				boolean cr = false;
				// Values 2k..2k+2 stay within one gap of b1 and give a difference of 1; spanning
				// two gaps, as min 1 and max 3, gives 2. With min 0 and max at the last gap, the
				// span wraps past the first attachment, so b2 at a(3) and b(0) gives no conflict
				// unless it also touches an inner value.
				if (((max + 1) / 2 - (min / 2)) > 1)
					if ((min == 0) && (max >= nodeNumber * 2)) { // f"uhrt b1 durch einen Endknoten und h"angt zusaetzlich
					                                             // mit wenigstens
						//mindestens einem weiteren Knoten zusammen
						if (mutualAttachment)
							cr = true;
					} else
						cr = true;// weder Endknoten auf C  noch zusammenhaengender Teilpfad, Konflikt

				if (cr) {
					Node m = b1.getAnchor();
					if (m == null) {
						// Conflict-graph nodes are created only for bridges that take part in some
						// conflict; bridges without any add nothing and cannot affect
						// bipartiteness.
						m = conflictGraph.createNode();
						b1.setAnchor(m);
					}
					Node n = b2.getAnchor();
					if (n == null) {
						n = conflictGraph.createNode();
						b2.setAnchor(n);
					}
					conflictGraph.createEdge(m, n);

				}

				cell2 = cell2.succ();
				if (abort != 0) break;
			}

			cell = cell.succ();
			if (abort != 0) break;

		}

		graph.disposeNodeMap(attachedNodeMap);
		graph.disposeEdgeMap(conflictNodeMap);

		// An odd cycle among conflicts means no inside/outside assignment exists.
		boolean conflict = !Bipartitions.isBipartite(conflictGraph);
		disposeConflictGraph(conflictGraph);
		return conflict;
	}

	/**
	 * Cycle edges are hidden first so the later walks cannot cross them; marking only sources
	 * suffices because the cycle is oriented, making every cycle node the source of exactly one
	 * cycle edge.
	 */
	YList splitIntoBridges(EdgeList mainCycle) {
		int abort = GraphConnectivity.abortFlag;
		YList bridges = new YList();
		NodeCursor bridgeNodes = null;
		EdgeCursor mainCycleEdges = null;
		NodeMap mainCycleNodes = graph.createNodeMap();
		NodeList bridgeNodesNotInMainCycle = new NodeList();
		GraphHider hider = new GraphHider(graph);
		mainCycleEdges = mainCycle.edges();

		while (mainCycleEdges.ok()) {
			Edge edge = mainCycleEdges.edge();
			mainCycleNodes.setBool(edge.source(), true);
			hider.hide(edge);
			mainCycleEdges.next();
			if (abort != 0) break;
		}

		// solitary edges connecting two mainCycleNodes
		final NodeMap visited;
		mainCycleEdges = graph.edges();
		while (mainCycleEdges.ok()) {
			Edge edge = mainCycleEdges.edge();

			if (abort != 0) break;

			if (mainCycleNodes.getBool( edge.source() ) && mainCycleNodes.getBool( edge.target() ) ) {
				TreeSubgraph b = new TreeSubgraph();
				b.addEdge(edge);
				// A chord is hidden so the walk below does not also add it to a node-based bridge.
				hider.hide(edge);
				bridges.push(b);
			}

			mainCycleEdges.next();
			if (abort != 0) break;
		}

		visited = graph.createNodeMap();

		//nodes that are not on the cycle form a bridge together with the nodes reachable from them off the cycle
		bridgeNodes = graph.nodes();
		while (bridgeNodes.ok()) {
			Node node = bridgeNodes.node();
			if (abort != 0) return bridges;
			// Each unvisited off-cycle node starts a new bridge, grown breadth-first through
			// off-cycle nodes; cycle nodes are included as endpoints of edges but never expanded.
			if (!mainCycleNodes.getBool(node) && !visited.getBool(node) ) {
				visited.setBool(node, true);
				bridgeNodesNotInMainCycle.addLast(node);
				TreeSubgraph b = new TreeSubgraph();
				while (!bridgeNodesNotInMainCycle.isEmpty()) {
					Node bridgeNode = bridgeNodesNotInMainCycle.popNode();

					b.addNode(bridgeNode);

					EdgeCursor adjacentBridgeEdges = bridgeNode.edges();
					while (adjacentBridgeEdges.ok()) {
						Edge edge = adjacentBridgeEdges.edge();
						Node neighbour = edge.opposite(bridgeNode);

						b.addEdge(edge);
						// Hiding a traversed edge keeps it from being added a second time when its
						// other end is visited.
						hider.hide(edge);

						if (!mainCycleNodes.getBool(neighbour)) {
							if (!visited.getBool(neighbour)) {
								visited.setBool(neighbour, true);
								bridgeNodesNotInMainCycle.addLast(neighbour);
							}
						}
						adjacentBridgeEdges.next();
						if (abort != 0) break;
					}
				}
				bridges.push(b);
			}
			bridgeNodes.next();
			if (abort != 0) break;
		}

		// restore graph
		hider.unhideAll();
		graph.disposeNodeMap(visited);
		graph.disposeNodeMap(mainCycleNodes);
		return bridges;
	}

	/**
	 * Cycle nodes are marked true here; isConflictBipartite then overwrites them with integer
	 * positions, while off-cycle nodes keep no entry.
	 */
	NodeMap attachedNodeMap(EdgeList separatingCycle) {
		int abort = GraphConnectivity.abortFlag;
		EdgeCursor ec;
		NodeMap attachedNodeMap = graph.createNodeMap();
		//mark all nodes of the cycle
		ec = separatingCycle.edges();
		while (ec.ok()) {
			if (abort != 0) break;
			Edge e = ec.edge();
			attachedNodeMap.setBool(e.source(), true);
			ec.next();
			if (abort != 0) break;
		}
		return attachedNodeMap;
	}

	public EdgeList findSeparatingComponent() {

		EdgeList eL = Cycles.findCycle(graph, false);

		if (eL.isEmpty()) {
			return eL; // no cycle found
		}
		orientCycle(eL);
		YList b;
		b = splitIntoBridges(eL);

		// No bridges means the graph is just the cycle; exactly one bridge means the cycle
		// separates nothing, so a cycle running through that bridge is used instead.
		if (b.size() == 0) {
			return new EdgeList();
		} else if (b.size() == 1)
			return findAlternatePath(eL);
		else
			return eL;
	}

	void orientCycle(EdgeList cycle) {
		int abort = GraphConnectivity.abortFlag;
		Edge cEold;
		if (cycle.size() > 1) {
			Edge e1 = (Edge)cycle.elementAt(0);
			Edge e2 = (Edge)cycle.elementAt(1);
			// If e1's target is shared with e2, walking starts at e1's source; otherwise e1 is
			// walked from its target so the shared end comes next.
			if (e1.target() == e2.target() || (e1.target() == e2.source())) {
				//reverse
				orientFrom(cycle, e1.source());

				if (abort == 0) return;

			}
			orientFrom(cycle, e1.target());

			if (abort == 0) return;

		}
		if (cycle.size() == 1) {
			cEold = cycle.firstEdge();
			orientFrom(cycle, cEold.source());
		}
	}

	/**
	 * Reverses edges of a consecutive, non-empty edge list so each starts where the previous ends,
	 * beginning at v. For (a,b),(c,b),(c,d) from a, the middle edge becomes (b,c) and the last
	 * stays.
	 */
	void orientFrom(EdgeList cycle, Node v) {
		int abort = GraphConnectivity.abortFlag;
		EdgeCursor ec = cycle.edges();
		Edge e = ec.edge();
		if (e.source() != v) {
			graph.reverseEdge(e);
		}
		ec.next();

		// each following edge has to start where the previous one ends
		v = e.target();
		while (ec.ok() ) {
			e = ec.edge();
			if (e.source() != v) {
				graph.reverseEdge(e);
			}
			ec.next();
			if (abort != 0) break;
			v = e.target();
		}
	}

	EdgeList findAlternatePath(EdgeList cycle) {
		int abort = GraphConnectivity.abortFlag;
		//nicht separierenden Pfad finden
		EdgeList path;
		ListCell bl = null,
		br = null;
		ListCell cLeft = cycle.firstCell();
		Node u, v;


		while (cLeft != null) {
			u = ((Edge)cLeft.getInfo()).source();
			if (abort != 0) break;
			// Cycle nodes of degree above 2 carry a bridge attachment; the first two found become
			// the ends u and v of the detour, and at least two must exist.
			if (u.degree() > 2) {
				if (bl == null) {
					bl = cLeft;
				} else if (br == null)
					br = cLeft;
			}
			cLeft = cLeft.succ();
			if (abort != 0) break;
		}

		u = ((Edge)bl.getInfo()).source();
		v = ((Edge)br.getInfo()).source();

		// w'ahle einen Teilpfad
		GraphHider hider = new GraphHider(graph);
		EdgeCursor acEC = cycle.edges();
		while (acEC.ok() ) {
			Edge e = acEC.edge();

			if (abort != 0) break;

			// Hiding a source node also removes its edges, so the last cycle edge, which ends at
			// the first source, is already gone when reached.
			if (graph.contains(e))
				hider.hide(e);
			if (bl.getInfo() != e && br.getInfo() != e)
				hider.hide(e.source()); //hide the sources of all cycle edges except the two path ends
			acEC.next();
			if (abort != 0) break;
		}
		// With the cycle's other nodes hidden, any u–v path must run through the bridge.
		path = Paths.findPath(graph, u, v, false);
		orientFrom(path, u);
		// r"uckwaerts
		cLeft = bl.pred();
		// Cycle edges before bl are prepended in reverse and those from br on appended; for cycle
		// e0..e5 with bl=e1, br=e4 the result is e0, path, e4, e5, replacing e1..e3.
		while (cLeft != null) {
			path.push(cLeft.getInfo());
			cLeft = cLeft.pred();
			if (abort != 0) return path;
			if (abort != 0) break;
		}
		//vorw"arts
		cLeft = br;
		while (cLeft != null) {
			path.addLast(cLeft.getInfo());
			cLeft = cLeft.succ();
			if (abort != 0) break;
		}
		hider.unhideAll();
		return path;
	}

	//Debugging hooks
	void log(String s) {
	}

	void skipList(EdgeList l) {
	}

	/**
	 * Empty body, so the conflict graph is only dropped by the caller after the bipartite test.
	 */
	void disposeConflictGraph(Graph c) {
	}
}
