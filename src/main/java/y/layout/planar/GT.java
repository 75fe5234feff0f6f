package y.layout.planar;

import java.util.ArrayList;
import java.util.Comparator;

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
import y.layout.DefaultEdgeLayout;
import y.layout.DefaultGraphLayout;
import y.layout.DefaultNodeLayout;
import y.util.D;
import y.util.EdgeMapAdapter;

/**
 * An heuristic implementation of an initial planar subgraph stage
 * for planarization. The edges are split into two independent sets
 * of an overlap graph with respect to a vertex ordering; edges covered
 * by neither set are hidden.
 */
public class GT implements InitialPlanarSubgraph {
	protected EdgeListComparator edgeListComparator;
	protected MIS1Comparator mis1Comparator;
	protected MIS2Comparator mis2Comparator;
	protected PlanarInformation planar;

	protected Graph graph;
	protected boolean isValid;
	protected VertexOrder vertexOrder;
	protected EdgeMap weight;

	protected Edge outerFaceDeterminationEdge = null;
	protected Node outerFaceDeterminationNode = null;

	protected EdgeList hiddenEdges;
	protected Node globalSource = null;
	protected Node globalSink = null;
	private int iterations = 50;
	private boolean allowRandomization;

	public GT() {
		isValid = false;
		mis1Comparator = new MIS1Comparator();
		mis2Comparator = new MIS2Comparator();
		edgeListComparator = new EdgeListComparator();
		vertexOrder = new VertexOrder();
		weight = new EdgeMapAdapter() {
			public int getInt(Object o) {
				return 1;
			}
		};
	}

	/**
	 * Set this to <code>true</code> to allow a randomized vertex ordering.
	 * In that case several orderings are computed and the one with the
	 * fewest hidden edges is used.
	 */
	public void setAllowRandomization(final boolean allowRandomization) {
		this.allowRandomization = allowRandomization;
	}


	/**
	 * Returns whether a randomized vertex ordering is allowed.
	 */
	public boolean getAllowRandomization() {
		return allowRandomization;
	}

	/**
	 * Sets the maximum number of iterations for calculating
	 * a good node ordering by means of an algorithm which detects
	 * maximum independent sets.
	 *
	 * @param iterations The maximum number of iterations
	 */
	public void setIterations(final int iterations) {
		this.iterations = iterations;
	}

	/**
	 * Returns the maximum number of iterations for calculating
	 * a good node ordering by means of an algorithm which detects
	 * maximum independent sets.
	 *
	 * @return The maximum number of iterations
	 */
	public int getIterations() {
		return iterations;
	}

	/**
	 * Returns the <code>List</code> of edges which are
	 * not covered by either of the independent set edge bundles.
	 * Note: this information is only valid after this class had been
	 * applied on a graph.
	 */
	public EdgeList getHiddenEdges() {
		if (isValid) {
			return hiddenEdges;
		} else {
			throw new RuntimeException("Invalid Execution Order: call 'createPlanarization' first!");
		}
	}

	/**
	 * Returns the first node of the vertex ordering computed by this
	 * instance. If this method is called before this instance has been
	 * run, an exception is thrown.
	 *
	 * @see #getSink()
	 */
	public Node getSource() {
		if (isValid) {
			return globalSource;
		} else {
			throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
		}
	}

	/**
	 * Returns the last node of the vertex ordering computed by this
	 * instance. If this method is called before this instance has been
	 * run, an exception is thrown.
	 *
	 * @see #getSource()
	 */
	public Node getSink() {
		if (isValid) {
			return globalSink;
		} else {
			throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
		}
	}

	/**
	 * Creates a planarisation for the given graph by hiding crossing edges.
	 */
	public void createPlanarization(final PlanarInformation planar) {
		this.planar = planar;
		this.graph = planar.getGraph();
		outerFaceDeterminationEdge = null;
		final int numNodes = graph.nodeCount(), numEdges = graph.edgeCount();
		if (numNodes == 0 || numEdges == 0) {
			hiddenEdges = new EdgeList();
			isValid = true;
			return;
		}
		// parallel edges have no order in the two pages: they wait with the other hidden edges
		final EdgeList parallelEdges = hideParallelEdges();
		vertexOrder.setGraph(graph);
		vertexOrder.setAllowRandomization(this.allowRandomization);
		final int[] orderIndex = new int[graph.N()];
		final OverlapGraphMIS mis = new OverlapGraphMIS(graph, weight);
		final NodeList vertices = calcOrdering(orderIndex, mis);
		mis.computeMaximumIndependentSets(vertices, orderIndex);
		this.hiddenEdges = mis.getHiddenEdges();
		final NodeMap leftEdges = graph.createNodeMap();
		final NodeMap rightEdges = graph.createNodeMap();
		initOrdering(leftEdges, rightEdges, vertices);
		createCircularEdgeOrder(new EdgeList(mis.getMIS1().iterator()),
								new EdgeList(mis.getMIS2().iterator()), leftEdges, rightEdges, orderIndex);
		// dispose node maps needed locally
		graph.disposeNodeMap(leftEdges);
		graph.disposeNodeMap(rightEdges);
		planar.calcFaces();
		if (outerFaceDeterminationEdge == null) {
			outerFaceDeterminationEdge = graph.firstEdge();
		}
		planar.setOuterFace(planar.faceOf(outerFaceDeterminationEdge));
		hiddenEdges = new EdgeList(hiddenEdges.edges());
		hiddenEdges.splice(parallelEdges);
		isValid = true;
		this.dispose();
	}

	/** Hides all but one of the edges between each two nodes and returns them. */
	private EdgeList hideParallelEdges() {
		final EdgeList parallelEdges = new EdgeList();
		final Node[] seen = new Node[graph.N()];
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Node v = nc.node();
			final Edge[] edges = new EdgeList(v.edges()).toEdgeArray();
			for (int i = 0; i < edges.length; i++) {
				final Node w = edges[i].opposite(v);
				if (w != v && seen[w.index()] == v) {
					graph.hide(edges[i]);
					parallelEdges.add(edges[i]);
				} else {
					seen[w.index()] = v;
				}
			}
		}
		return parallelEdges;
	}

	/**
	 * Calculates a vertex ordering; with randomization the ordering
	 * with the fewest hidden edges is chosen.
	 */
	protected NodeList calcOrdering(final int[] orderIndex, final OverlapGraphMIS mis) {
		NodeList vertices = new NodeList();
		NodeList bestOrder = null;
		int bestIndex = 1;
		if (allowRandomization) {
			int maxIndependentSetSize = Integer.MAX_VALUE;
			for (int i = 0; i < this.iterations && maxIndependentSetSize > 0; i++) {
				this.vertexOrder.computeVertexOrder(vertices);
				int counter = 1;
				NodeCursor nc1 = vertices.nodes();
				while (nc1.ok()) {
					// setup vertex order index of the actual vertex
					orderIndex[nc1.node().index()] = counter++;
					nc1.next();
				}
				// Compute the maximum independent edge sets of the overlap graph
				mis.computeMaximumIndependentSets(vertices, orderIndex);
				this.hiddenEdges = mis.getHiddenEdges();
				// determine best ordering
				if (maxIndependentSetSize > hiddenEdges.size()) {
					maxIndependentSetSize = hiddenEdges.size();
					bestOrder = new NodeList();
					NodeCursor nc2 = vertices.nodes();
					while (nc2.ok()) {
						bestOrder.addLast(nc2.node());
						nc2.next();
					}
				}
				EdgeCursor ec1 = hiddenEdges.edges();
				while (ec1.ok()) {
					graph.unhide(ec1.edge());
					ec1.next();
				}
			}
			if (bestOrder == null) {
				this.vertexOrder.computeVertexOrder(vertices);
				bestOrder = vertices;
			}
			vertices = bestOrder;
		} else {
			this.vertexOrder.computeVertexOrder(vertices);
			bestOrder = vertices;
		}
		int counter = bestIndex;
		NodeCursor nc2 = bestOrder.nodes();
		while (nc2.ok()) {
			// setup vertex order index of the actual vertex
			orderIndex[nc2.node().index()] = counter++;
			nc2.next();
		}
		nc2 = vertices.nodes();
		nc2.toFirst();
		globalSource = nc2.node();
		nc2.toLast();
		globalSink = nc2.node();
		// the outer face is determined by the first node with incident edges
		nc2 = vertices.nodes();
		while (nc2.ok()) {
			final Node n = nc2.node();
			if (n.degree() == 0) {
				nc2.next();
			} else {
				outerFaceDeterminationNode = n;
				break;
			}
		}
		return vertices;
	}

	/**
	 * Determines for each node the edges to its predecessor and successor
	 * in the vertex ordering.
	 */
	protected void initOrdering(final NodeMap leftEdges, final NodeMap rightEdges, final NodeList vertices) {
		NodeCursor nc1 = vertices.nodes();
		while (nc1.ok()) {
			final Node n = nc1.node();
			leftEdges.set(n, null);
			rightEdges.set(n, null);
			nc1.next();
		}
		nc1 = vertices.nodes();
		while (nc1.ok()) {
			final Node n = nc1.node();
			final ListCell cell = vertices.findCell(n);
			EdgeCursor ec1 = n.edges();
			while (ec1.ok()) {
				final Edge e1 = ec1.edge();
				if (n != vertices.first() && e1.opposite(n) == vertices.predCell(cell).getInfo()) {
					leftEdges.set(n, e1);
				} else if (n != vertices.last() && e1.opposite(n) == vertices.succCell(cell).getInfo()) {
					rightEdges.set(n, e1);
				}
				ec1.next();
			}
			nc1.next();
		}
	}

	/**
	 * Collects for each node the incident edges of the given edge set.
	 */
	protected void calcMISIncidents(final EdgeList mis, final NodeMap incidents) {
		EdgeCursor ec1 = mis.edges();
		while (ec1.ok()) {
			final Edge e = ec1.edge();
			final Node a = e.source();
			final Node b = e.target();
			if (incidents.get(a) == null) {
				// create edge list for node and add edge
				final EdgeList el = new EdgeList();
				el.add(e);
				incidents.set(a, el);
			} else {
				((EdgeList) incidents.get(a)).add(e);
			}
			if (incidents.get(b) == null) {
				// create edge list for node and add edge
				final EdgeList el = new EdgeList();
				el.add(e);
				incidents.set(b, el);
			} else {
				((EdgeList) incidents.get(b)).add(e);
			}
			ec1.next();
		}
	}



	/**
	 * Create circular edge order for all nodes.
	 */
	protected void createCircularEdgeOrder(final EdgeList mis1Edges,
										   final EdgeList mis2Edges,
										   final NodeMap leftEdges, final NodeMap rightEdges,
										   final int[] order) {
		final NodeMap mis1Incidents = graph.createNodeMap();
		final NodeMap mis2Incidents = graph.createNodeMap();
		calcMISIncidents(mis1Edges, mis1Incidents);
		calcMISIncidents(mis2Edges, mis2Incidents);
		// create a complete set of reverse edges
		createReverseEdges();
		// set comparator variables
		mis1Comparator.setOrderNumbers(order);
		mis2Comparator.setOrderNumbers(order);
		final NodeCursor nc1 = graph.nodes();
		nodeLoop:
		while (nc1.ok()) {
			final Node x = nc1.node();
			final EdgeList elist = new EdgeList();
			final EdgeList mis1 = (EdgeList) mis1Incidents.get(x);
			if (mis1 != null) {
				mis1Comparator.setCurrentNode(x);
				mis1.sort(mis1Comparator);
			}
			final EdgeList mis2 = (EdgeList) mis2Incidents.get(x);
			if (mis2 != null) {
				mis2Comparator.setCurrentNode(x);
				mis2.sort(mis2Comparator);
			}
			Edge e = (Edge) leftEdges.get(x);
			if (e != null) {
				if (e.source() == x) {
					elist.add(e);
				} else {
					elist.add(this.planar.getReverse(e));
				}
			}
			boolean isLastEdge = false;
			Node u = null, v = null;
			if (mis1 != null) {
				EdgeCursor ec1 = mis1.edges();
				while (ec1.ok()) {
					e = ec1.edge();
					u = e.source();
					v = x;
					if (u == v) {
						elist.add(e);
					} else {
						elist.add((planar).getReverse(e));
					}
					if (x == outerFaceDeterminationNode && outerFaceDeterminationEdge == null) {
						outerFaceDeterminationEdge = (Edge) elist.last();
					}
					ec1.next();
				}
			}
			e = (Edge) rightEdges.get(x);
			if (e != null) {
				isLastEdge = true;
				u = e.source();
				v = x;
			}
			while (true) {
				if (isLastEdge) {
					if (u == v) {
						elist.add(e);
					} else {
						elist.add(this.planar.getReverse(e));
					}
					if (x == outerFaceDeterminationNode && outerFaceDeterminationEdge == null) {
						outerFaceDeterminationEdge = (Edge) elist.last();
						isLastEdge = false;
						continue;
					}
					isLastEdge = false;
					continue;
				}
				if (mis2 != null) {
					EdgeCursor ec2 = mis2.edges();
					while (ec2.ok()) {
						e = ec2.edge();
						u = e.source();
						v = x;
						if (u == v) {
							elist.add(e);
						} else {
							elist.add(planar.getReverse(e));
						}
						if (x == outerFaceDeterminationNode && outerFaceDeterminationEdge == null) {
							outerFaceDeterminationEdge = (Edge) elist.last();
						}
						ec2.next();
					}
				}
				edgeListComparator.setEdgeList(elist);
				x.sortOutEdges(edgeListComparator);
				nc1.next();
				continue nodeLoop;
			}
		}
		graph.disposeNodeMap(mis1Incidents);
		graph.disposeNodeMap(mis2Incidents);
	}

	/**
	 * Creates a complete set of reverse edges.
	 */
	protected void createReverseEdges() {
		final EdgeList all = new EdgeList(graph.edges());
		final EdgeCursor ec1 = all.edges();
		while (ec1.ok()) {
			this.planar.createReverse(ec1.edge());
			ec1.next();
		}
	}

	public void dispose() {
	}

	/** Shows the vertex ordering. */
	protected void showVertexOrder(final int[] orderIndex) {
		D.bug(0, "VERTEX ORDER");
		NodeCursor nc1 = this.graph.nodes();
		while (nc1.ok()) {
			final Node n = nc1.node();
			D.bug(0, "Node: " + n + " index: " + orderIndex[n.index()]);
			nc1.next();
		}
	}

	/** Shows the initial partitioned MIS edges. */
	protected void showEdgePartitionResult(final ArrayList outLeft, final ArrayList outRight) {
		D.bug(0, "EDGE PARTITION RESULT");
		D.bug(0, "SET ONE");
		for (int i = 0; i < outLeft.size(); i++) {
			D.bug(0, " edge: " + outLeft.get(i));
		}
		D.bug(0, "SET TWO");
		for (int i = 0; i < outRight.size(); i++) {
			D.bug(0, " edge: " + outRight.get(i));
		}
		D.bug(0, "HIDDEN EDGES");
		EdgeCursor ec1 = this.hiddenEdges.edges();
		while (ec1.ok()) {
			D.bug(0, " edge: " + ec1.edge());
			ec1.next();
		}
	}

	/** Shows the graph's structure and vertex ordering. */
	protected void showGraphicDebug(final EdgeList edgesA, final EdgeList edgesB, final int[] orderIndex) {
		final DefaultGraphLayout gLayout = new DefaultGraphLayout();
		NodeCursor nc1 = this.graph.nodes();
		while (nc1.ok()) {
			final Node n = nc1.node();
			final DefaultNodeLayout nLayout = new DefaultNodeLayout();
			nLayout.setSize(20.0, 20.0);
			nLayout.setLocation(40 * orderIndex[n.index()], 0);
			gLayout.setNodeLayout(n,nLayout);
			nc1.next();
		}
		EdgeCursor ec1;
		for (ec1 = edgesA.edges(); ec1.ok(); ec1.next()) {
			final DefaultEdgeLayout eLayout = new DefaultEdgeLayout();
			final int a = orderIndex[ec1.edge().target().index()] - orderIndex[ec1.edge().source().index()];
			eLayout.addPoint(40 * orderIndex[ec1.edge().source().index()] + 10 + 20 * a, -20 * a);
			gLayout.setEdgeLayout(ec1.edge(), eLayout);
		}
		for (ec1 = edgesB.edges(); ec1.ok(); ec1.next()) {
			final DefaultEdgeLayout eLayout = new DefaultEdgeLayout();
			final int a = orderIndex[ec1.edge().target().index()] - orderIndex[ec1.edge().source().index()];
			eLayout.addPoint(40 * orderIndex[ec1.edge().source().index()] + 10 + 20 * a, 20 * a);
			gLayout.setEdgeLayout(ec1.edge(), eLayout);
		}
	}

	/** Shows all incident edges for each node. */
	protected void showIncidentEdges(final NodeMap mis1Incidents, final NodeMap mis2Incidents,
									 final EdgeMap leftEdges, final EdgeMap rightEdges) {
		D.bug(0, "INCIDENT EDGES");
		final NodeCursor nc1 = graph.nodes();
		while (nc1.ok()) {
			final Node n = nc1.node();
			D.bug(0, " Node: " + n + " ->: " + rightEdges.get(n));
			D.bug(0, " Node: " + n + " <-: " + leftEdges.get(n));
			EdgeList incidents = (EdgeList) mis1Incidents.get(n);
			if (incidents != null) {
				EdgeCursor ec1 = incidents.edges();
				while (ec1.ok()) {
					D.bug(0, "  MIS1: Node: " + n + " Edge: " + ec1.edge());
					ec1.next();
				}
			}
			incidents = (EdgeList) mis2Incidents.get(n);
			if (incidents != null) {
				EdgeCursor ec2 = incidents.edges();
				while (ec2.ok()) {
					D.bug(0, "  MIS2: Node: " + n + " Edge: " + ec2.edge());
					ec2.next();
				}
			}
			nc1.next();
		}
	}

	public static class EdgeListComparator implements Comparator {
		EdgeList edgeList;
		public void setEdgeList(final EdgeList l) {
			edgeList = l;
		}
		public int compare(final Object o1, final Object o2) {
			final Edge e1 = (Edge) o1, e2 = (Edge) o2;
			int a, b;
			a = edgeList.indexOf(e1);
			b = edgeList.indexOf(e2);
			return a - b;
		}
	}

	// comparator classes for the edge ordering in the two independent sets
	public static class MIS2Comparator implements Comparator {
		Node currentNode;
		int[] orderNumbers;
		public void setCurrentNode(final Node n) {
			currentNode = n;
		}

		public void setOrderNumbers(final int[] a) {
			orderNumbers = a;
		}

		public int compare(final Object o1, final Object o2) {
			final Edge e1 = (Edge) o1, e2 = (Edge) o2;
			int a, b, c, r;
			c = orderNumbers[currentNode.index()];
			a = orderNumbers[e1.opposite(currentNode).index()] - c;
			b = orderNumbers[e2.opposite(currentNode).index()] - c;
			if (a > 0 && b > 0 || a < 0 && b < 0) {
				if (a > b) {
					r = 1;
				} else {
					if (a < b) {
						r = -1;
					} else {
						r = 0;
					}
				}
			} else {
				if (a > b) {
					r = -1;
				} else {
					if (a < b) {
						r = 1;
					} else {
						r = 0;
					}
				}
			}
			return r;
		}
	}

	public static class MIS1Comparator implements Comparator {
		Node currentNode;
		int[] orderNumbers;

		public void setOrderNumbers(final int[] a) {
			orderNumbers = a;
		}

		public void setCurrentNode(final Node n) {
			currentNode = n;
		}

		public int compare(final Object o1, final Object o2) {
			final Edge e1 = (Edge) o1, e2 = (Edge) o2;
			int a, b, c, r;
			c = orderNumbers[currentNode.index()];
			a = orderNumbers[e1.opposite(currentNode).index()] - c;
			b = orderNumbers[e2.opposite(currentNode).index()] - c;
			if (a > 0 && b > 0 || a < 0 && b < 0) {
				if (a > b) {
					r = -1;
				} else {
					if (a < b) {
						r = 1;
					} else {
						r = 0;
					}
				}
			} else {
				if (a > b) {
					r = 1;
				} else {
					if (a < b) {
						r = -1;
					} else {
						r = 0;
					}
				}
			}
			return r;
		}

	}

}
