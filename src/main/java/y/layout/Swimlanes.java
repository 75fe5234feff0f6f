package y.layout;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.grouping.Grouping;
import y.util.Maps;
import y.util.YRandom;

public class Swimlanes {

	public static final byte MODE_IGNORE_GROUPS = 0;

	public static final byte MODE_ONLY_GROUPS = 1;

	public static final byte MODE_MIXED = 2;

	private static final int GROUP_EDGE_WEIGHT = 10;

	private static final int PLAIN_EDGE_WEIGHT = 1;

	public static void arrangeSwimlanes(final Graph graph, final DataProvider swimlaneIDs) {
		arrangeSwimlanes(graph, swimlaneIDs, 5, MODE_MIXED);
	}

	public static void arrangeSwimlanes(final Graph graph, final DataProvider swimlaneIDs,
			final int runs, final int modus) {
		if (graph == null || swimlaneIDs == null) {
			return; //no valid data
		}

		// Build the swimlane graph from the passed graph
		final Graph swimGraph = new Graph();
		EdgeMap swimEdgeLen = swimGraph.createEdgeMap();
		final NodeMap swimlaneOf = swimGraph.createNodeMap();
		buildSwimlaneGraph(swimGraph, swimEdgeLen, graph, swimlaneIDs, swimlaneOf, modus);
		// find order to minimize graph energy using hill climbing
		int[] swimlanePositions = new int[swimGraph.nodeCount()];
		int[] bestSwimlanePositions = new int[swimGraph.nodeCount()];
		double bestCost = Double.MAX_VALUE;
		YRandom random = new YRandom(7);

		//Distinguish between rearrangeable and frozen swimlanerepresentants
		NodeMap fixed = Maps.createIndexNodeMap(new boolean[swimGraph.nodeCount()]);
		final NodeList rearrangeable = new NodeList();
		final NodeList fixedNodes = new NodeList();
		for (NodeCursor nc = swimGraph.nodes(); nc.ok(); nc.next()) {
			Node swim = nc.node();
			if (((SwimlaneRepresentant) swimlaneOf.get(swim)).isAllowRearrangement()) {
				rearrangeable.add(swim);
				fixed.setBool(swim, false);
			} else {
				fixedNodes.add(swim);
				fixed.setBool(swim, true);
			}
		}
		// Sort the fixed nodes by their position (swaps will not change the order of the frozen swimlanes)
		Node[] rearrangeableAsArray = rearrangeable.toNodeArray();
		Node[] fixedAsArray = fixedNodes.toNodeArray();
		Arrays.sort(fixedAsArray, new Comparator() {
			public int compare(Object o, Object o1) {
				SwimlaneRepresentant s0 = (SwimlaneRepresentant) swimlaneOf.get(o);
				SwimlaneRepresentant s1 = (SwimlaneRepresentant) swimlaneOf.get(o1);
				if (s0.getSwimlanePos() > s1.getSwimlanePos()) {
					return 1;
				} else if (s0.getSwimlanePos() < s1.getSwimlanePos()) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		//Arbitrary order of allowRearrangement nodes
		Node[] order = mergeRandomly(rearrangeableAsArray, fixedAsArray, random);

		for (int run = 0; run < runs; run++) {
			for (int i = 0; i < order.length; i++) {
				swimlanePositions[order[i].index()] = i;
			}
			double cost = calcCost(swimGraph, swimEdgeLen, swimlanePositions);
			boolean improved;
			do {
				improved = false;
				for (int i = 1; i < order.length; i++) {
					if (fixed.getBool(order[i - 1]) && fixed.getBool(order[i])) { // Swap only if not both are frozen
						continue;
					}
					double swapDelta = calcSwapCostDelta(order[i - 1], order[i], swimlanePositions, swimEdgeLen);
					if (swapDelta < 0) {
						// swap them
						swimlanePositions[order[i - 1].index()]++;
						swimlanePositions[order[i].index()]--;
						Node tmp = order[i - 1];
						order[i - 1] = order[i];
						order[i] = tmp;
						cost += swapDelta;
						improved = true;
					}
				}
			} while (improved);
			if (bestCost > cost) {
				for (int i = 0; i < swimlanePositions.length; i++) {
					bestSwimlanePositions[i] = swimlanePositions[i];
				}
				bestCost = cost;
			}
			order = mergeRandomly(rearrangeableAsArray, fixedAsArray, random);
		}

		//Write the best positions found back to the swimlane representants
		for (NodeCursor nc = swimGraph.nodes(); nc.ok(); nc.next()) {
			Node swim = nc.node();
			((SwimlaneRepresentant) swimlaneOf.get(swim)).setSwimlanePos(bestSwimlanePositions[swim.index()]);
		}
		swimGraph.disposeNodeMap(swimlaneOf);
		swimGraph.disposeEdgeMap(swimEdgeLen);
		swimGraph.clear();
	}

	private static Node[] mergeRandomly(final Node[] first, final Node[] second, final YRandom random) {

		random.permutate(first);

		Node[] result = new Node[first.length + second.length];

		int firstPos = 0;
		int secondPos = 0;

		for (int i = 0; i < result.length; i++) {
			if (random.nextInt((first.length - firstPos) + (second.length - secondPos)) < (first.length - firstPos)) {
				result[i] = first[firstPos++];
			} else {
				result[i] = second[secondPos++];
			}
		}
		return result;
	}

	/**
	 * Builds the swimlane graph from the passed graph.
	 */
	private static void buildSwimlaneGraph(final Graph swimGraph, final EdgeMap swimEdgeLen,
			final Graph graph, final DataProvider swimlaneIDs, final NodeMap swimlaneOf, final int opt) {

		final Map idsToSwims = new HashMap();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Object id = swimlaneIDs.get(nc.node());
			if (id != null && !idsToSwims.containsKey(id)) {
				Node swim = swimGraph.createNode();
				idsToSwims.put(id, swim);
				swimlaneOf.set(swim, id);
			}
		}

		Edge[][] edges = new Edge[swimGraph.nodeCount()][swimGraph.nodeCount()];
		if (opt == MODE_ONLY_GROUPS || opt == MODE_MIXED) {
			addGroupEdges(graph, swimGraph, swimlaneIDs, idsToSwims, swimEdgeLen, edges);
		}
		if (opt == MODE_IGNORE_GROUPS || opt == MODE_MIXED) {
			addRepresentantEdges(graph, swimGraph, swimlaneIDs, idsToSwims, swimEdgeLen, edges);
		}
	}

	private static void addRepresentantEdges(final Graph graph, final Graph swimGraph, final DataProvider swimlaneIDs,
			final Map originalToSwimNodes, final EdgeMap swimEdgeLen, final Edge[][] edgeMatrix) {

		//Build virtual edges between the representant nodes of the swimlanes
		final Node[] swimNodes = swimGraph.getNodeArray();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			final Edge edge = ec.edge();
			final Object sourceID = swimlaneIDs.get(edge.source());
			final Object targetID = swimlaneIDs.get(edge.target());
			if (sourceID == null || targetID == null) {
				continue;
			}
			final Node s = (Node) originalToSwimNodes.get(sourceID);
			final Node t = (Node) originalToSwimNodes.get(targetID);
			if (s != t) {
				int minIndexEdge = Math.min(s.index(), t.index());
				int maxIndexEdge = Math.max(s.index(), t.index());
				if (edgeMatrix[minIndexEdge][maxIndexEdge] == null) {
					Edge newEdge = swimGraph.createEdge(swimNodes[minIndexEdge], swimNodes[maxIndexEdge]);
					edgeMatrix[minIndexEdge][maxIndexEdge] = newEdge;
					swimEdgeLen.setInt(newEdge, PLAIN_EDGE_WEIGHT);
				} else {
					Edge edgeToAccess = edgeMatrix[minIndexEdge][maxIndexEdge];
					swimEdgeLen.setInt(edgeToAccess, swimEdgeLen.getInt(edgeToAccess) + PLAIN_EDGE_WEIGHT);
				}
			}
		}
	}

	private static void addGroupEdges(final Graph graph, final Graph swimGraph, final DataProvider swimlaneIDs,
			final Map originalToSwimNodes, final EdgeMap swimEdgeLen, final Edge[][] edgeMatrix) {

		if (!Grouping.isGrouped(graph)) {
			return;
		}
		Grouping grouping = new Grouping(graph);
		NodeMap inList = swimGraph.createNodeMap();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node possibleGroup = nc.node();
			if (grouping.isGroupNode(possibleGroup)) {
				//Collect swimlane representatives of all descendants
				NodeList groupMembers = new NodeList();
				for (NodeCursor nc2 = grouping.getDescendants(possibleGroup).nodes(); nc2.ok(); nc2.next()) {
					Node descendant = nc2.node();
					if (grouping.isGroupNode(descendant)) {
						continue;  //skip grouping nodes
					}
					Object swimID = swimlaneIDs.get(descendant);
					if (swimID == null) {
						continue;
					}
					Node member = (Node) originalToSwimNodes.get(swimID);
					if (!inList.getBool(member)) {  //do not add nodes twice (this also avoids loops)
						groupMembers.add(member);
						inList.setBool(member, true);
					}
				}
				//Add clusterEdges to bind the members of this group together
				Node[] gmArray = groupMembers.toNodeArray();
				for (int i = 0; i < gmArray.length - 1; i++) {
					Node s = gmArray[i];
					for (int j = i + 1; j < gmArray.length; j++) {
						Node t = gmArray[j];
						Node min = s.index() < t.index() ? s : t;
						Node max = s.index() < t.index() ? t : s;
						if (edgeMatrix[min.index()][max.index()] == null) {
							Edge newEdge = swimGraph.createEdge(min, max);
							edgeMatrix[min.index()][max.index()] = newEdge;
							swimEdgeLen.setInt(newEdge, GROUP_EDGE_WEIGHT);
						} else {
							Edge edgeToAccess = edgeMatrix[min.index()][max.index()];
							swimEdgeLen.setInt(edgeToAccess, swimEdgeLen.getInt(edgeToAccess) + GROUP_EDGE_WEIGHT);
						}
					}
				}
				// reset inlist
				for (NodeCursor nc2 = groupMembers.nodes(); nc2.ok(); nc2.next()) {
					Node member = nc2.node();
					inList.setBool(member, false);
				}
			}
		}
		swimGraph.disposeNodeMap(inList);
	}

	/**
	 * Calculates the change in cost of the energy function, if a swap between
	 * node <code>a</code> and node <code>b</code> would occur, i.e. node <code>a</code>
	 * moves one position up and node <code>b</code> one position down.
	 * @param a the first node to swap
	 * @param b the second node to swap
	 * @param swimlanePositions holds the positions of the swimlanes of the whole graph
	 * @param swimEdgeCosts the edgecosts-edgemap
	 * @return a cost change
	 */
	private static double calcSwapCostDelta(final Node a, final Node b, final int[] swimlanePositions,
			final DataProvider swimEdgeCosts) {

		int delta = 0;

		final int posA = swimlanePositions[a.index()];
		final int posB = swimlanePositions[b.index()];

		for (EdgeCursor ec = a.edges(); ec.ok(); ec.next()) {
			final Edge edge = ec.edge();
			final int otherPos = swimlanePositions[edge.opposite(a).index()];
			// edges between a and b keep their length
			if (otherPos != posB) {
				delta = (int) (delta + swimEdgeCosts.getInt(edge)
						* (squaredDistance(posA + 1, otherPos) - squaredDistance(posA, otherPos)));
			}
		}
		for (EdgeCursor ec = b.edges(); ec.ok(); ec.next()) {
			final Edge edge = ec.edge();
			final int otherPos = swimlanePositions[edge.opposite(b).index()];
			if (otherPos != posA) {
				delta = (int) (delta + swimEdgeCosts.getInt(edge)
						* (squaredDistance(posB - 1, otherPos) - squaredDistance(posB, otherPos)));
			}
		}
		return delta;
	}

	private static double calcCost(final Graph graph, final DataProvider edgeCosts, final int[] swimlanePositions) {
		double cost = 0;
		// apply the cost function: sum up all edge costs multiplied by the square of their length
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Node node = nc.node();
			final int pos = swimlanePositions[node.index()];
			for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
				final Edge edge = ec.edge();
				final int otherPos = swimlanePositions[edge.target().index()];
				cost += edgeCosts.getInt(edge) * squaredDistance(pos, otherPos);
			}

		}
		return cost;
	}

	private static double squaredDistance(final int posOne, final int posTwo) {
		return Math.pow(Math.abs(posOne - posTwo), 2);
	}

	/**
	 * This class stores the layouted swimlane position of all swimlanes and
	 * allows to freeze or set to rearrangeable single elements independent of
	 * each other.
	 */
	public static class SwimlaneRepresentant {

		private int swimlanePos;

		private boolean allowRearrangement;

		public SwimlaneRepresentant(final int swimlanePos, final boolean allowRearrangement) {
			this.swimlanePos = swimlanePos;
			this.allowRearrangement = allowRearrangement;
		}

		public int getSwimlanePos() {
			return swimlanePos;
		}

		public void setSwimlanePos(final int swimlanePos) {
			this.swimlanePos = swimlanePos;
		}

		public boolean isAllowRearrangement() {
			return allowRearrangement;
		}

		public void setAllowRearrangement(final boolean allowRearrangement) {
			this.allowRearrangement = allowRearrangement;
		}
	}
}
