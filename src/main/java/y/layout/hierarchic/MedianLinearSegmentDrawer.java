/*
 * Assigns horizontal node coordinates in a layered drawing by computing four separate placements
 * and combining them. Edges that cross inner segments are marked once. In each pass, vertical
 * alignment joins each node with a median upper neighbor into blocks, and horizontal compaction
 * places the blocks from left to right and then shifts whole classes of blocks. Between passes the
 * layers are mirrored horizontally and, halfway through, flipped vertically, so the passes cover
 * the original, mirrored, flipped and flipped-and-mirrored orders. The final restore brings the
 * graph back to its starting state. All per-node arrays are indexed by node index and shared by
 * every step; init must run first, and reinit must run before each pass.
 */
package y.layout.hierarchic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.util.Maps;

/**
 * Final x coordinates are the mean of the two middle values among the four passes, each centered
 * on its own average.
 */
public class MedianLinearSegmentDrawer extends AbstractDrawer {
	/**
	 * Zero-based position of each node within its layer; recomputed whenever the layers are
	 * mirrored.
	 */
	private int[] nodePosition;

	/**
	 * Index of the node directly to the left in the same layer, or -1 for the first node.
	 */
	private int[] leftNeighbor;

	private int[] rightNeighbor;

	/**
	 * Indexed by edge index; true for edges that verticalAlignment must not use for alignment.
	 */
	private boolean[] markedEdges;

	/**
	 * Block identifier of each node, given as the index of the block's topmost node.
	 */
	private int[] blockRoot;

	/**
	 * Cyclic successor inside a block: each node points to the aligned node below it, and the
	 * lowest node points back to the root. A node that is alone in its block points to itself.
	 */
	private int[] alignNext;

	/**
	 * One coordinate array per pass; Double.MAX_VALUE marks a block root that has not been placed
	 * yet.
	 */
	private double[][] blockCoords;

	/**
	 * Shift to apply to each class, stored under the class root; Double.MAX_VALUE means no shift
	 * was found.
	 */
	private double[] classShift;

	/**
	 * Class of each block, read only at block roots; a class groups blocks that were placed
	 * against each other.
	 */
	private int[] classRoot;

	/**
	 * Keyed by block root; stops shiftClass from visiting a block twice.
	 */
	private boolean[] classPlaced;

	/**
	 * Horizontal port offset, relative to the node center, of the edge that aligns a node with the
	 * node above it.
	 */
	private double[] targetOffset;

	/**
	 * Horizontal port offset, relative to the node center, of the edge that aligns a node with the
	 * node below it.
	 */
	private double[] sourceOffset;

	private double[] nodeWidth;

	/**
	 * Required gap between a node and its right neighbor.
	 */
	private double[] nodeSpacing;

	protected void assignCoordinates(NodeList[] layers, DataProvider provider) {
		LayoutGraph graph = this.graph;

		assignYCoords(graph, layers);

		// initialize various variables used throughout the algorithm
		init(graph, layers);

		// mark edges that cross inner segments
		markConflicts(layers, Maps.createIndexEdgeMap(markedEdges), dummyMap,
				nodePosition);

		// Pass 1 uses the original order. The mirror at its end prepares pass 2.
		reinit(graph, blockCoords[0]);
		verticalAlignment(graph, layers);
		horizontalCompaction(graph, blockCoords[0], layers);
		mirrorLayout(layers);

		reinit(graph, blockCoords[1]);
		verticalAlignment(graph, layers);
		horizontalCompaction(graph, blockCoords[1], layers);
		mirrorLayout(layers);
		// Pass 2 was computed on the mirrored order, so negating its values maps them back. The
		// mirror just before restored the left-to-right order, and restoreLayout then flips the
		// graph vertically for passes 3 and 4.
		negate(blockCoords[1]);
		restoreLayout(layers);

		reinit(graph, blockCoords[2]);
		verticalAlignment(graph, layers);
		horizontalCompaction(graph, blockCoords[2], layers);
		mirrorLayout(layers);

		reinit(graph, blockCoords[3]);
		verticalAlignment(graph, layers);
		horizontalCompaction(graph, blockCoords[3], layers);
		mirrorLayout(layers);
		// Pass 4 is negated for the same reason as pass 2. The following restoreLayout flips the
		// graph back, so the graph ends in its starting state.
		negate(blockCoords[3]);
		restoreLayout(layers);

		// compute median coordinates
		propagateCoordinates(graph);
	}

	void negate(double[] coords) {
		for (int i = 0; i < coords.length; i++) {
			coords[i] = -coords[i];
		}
	}

	/**
	 * Reverses every layer and rebuilds positions, neighbors and spacings for the new order. Each
	 * gap stays with the node that is now on its left: when a node is reached its original spacing
	 * is still intact, because it is overwritten only on the next step.
	 */
	void mirrorLayout(NodeList[] layers) {
		for (int i = 0; i < layers.length; i++) {
			layers[i].reverse();
		}
		int pos;
		Node l, n;
		NodeCursor nc;
		for (int j = 0; j < layers.length; j++) {
			pos = 0;
			l = null;
			for (nc = layers[j].nodes(); nc.ok(); pos++, l = n, nc.next()) {
				n = nc.node();
				int id = n.index();
				nodePosition[id] = pos;
				leftNeighbor[id] = l != null ? l.index() : -1;
				rightNeighbor[id] = -1;
				if (l != null) {
					rightNeighbor[l.index()] = id;
					nodeSpacing[l.index()] = nodeSpacing[id];
				}

				// Moves in-edges relative to the last in-edge, deg - 1 moves in all, so the
				// in-edge order follows the reversed layer. Out-edges are handled the same way
				// below.
				int deg = n.inDegree();
				if (deg > 1) {
					Edge lastinE = n.lastInEdge();
					Edge inE = n.firstInEdge();
					while (deg > 1) {
						Edge succ = inE;
						inE = inE.nextInEdge();
						graph.changeEdge(succ, succ.nextOutEdge(), lastinE, 1, 0);
						--deg;
					}
				}
				deg = n.outDegree();

				if (deg > 1) {
					Edge outE = n.firstOutEdge();
					Edge lastoutE = n.lastOutEdge();
					while (deg > 1) {
						Edge succ = outE;
						outE = outE.nextOutEdge();
						graph.changeEdge(succ, lastoutE, succ.nextInEdge(), 0, 1);
						--deg;
					}
				}
			}
		}

		// mirror the port offsets of all edges
		for (EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			YPoint p = graph.getSourcePointRel(e);
			graph.setSourcePointRel(e, new YPoint(-p.getX(), p.getY()));
			p = graph.getTargetPointRel(e);
			graph.setTargetPointRel(e, new YPoint(-p.getX(), p.getY()));
		}
	}

	/**
	 * Flips the drawing vertically: every edge is reversed and its two relative port points
	 * swapped, the layer array is reversed, and the adjacency lists are re-sorted by node
	 * position.
	 */
	void restoreLayout(NodeList[] layers) {
		// restore orientation of edges
		for (EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			graph.reverseEdge(e);

			// adjust coordinates
			YPoint bendUp = graph.getSourcePointRel(e);
			YPoint bendDown = graph.getTargetPointRel(e);

			graph.setTargetPointRel(e, bendUp);
			graph.setSourcePointRel(e, bendDown);
		}

		// restore layers
		YList reversedLayers = new YList(layers);
		for (int j = 0; j < layers.length; j++) {
			layers[j] = (NodeList) reversedLayers.popLast();
		}

		// ensure correct port assignment ordering
		PositionComparator up = new PositionComparator(nodePosition, (byte) 6);
		PositionComparator down = new PositionComparator(nodePosition, (byte) 5);
		graph.sortEdges(up, down);
	}

	/**
	 * Allocates all per-node and per-edge arrays for the current graph size and fills positions,
	 * neighbors, widths and spacings from the layers.
	 */
	protected void init(Graph graph, NodeList[] layers) {
		int nodec = graph.nodeCount();
		int edgec = graph.edgeCount();
		nodePosition = new int[nodec];
		leftNeighbor = new int[nodec];
		rightNeighbor = new int[nodec];
		blockRoot = new int[nodec];
		alignNext = new int[nodec];
		classRoot = new int[nodec];
		nodeWidth = new double[nodec];
		nodeSpacing = new double[nodec];

		blockCoords = new double[4][nodec];
		classShift = new double[nodec];
		targetOffset = new double[nodec];
		sourceOffset = new double[nodec];
		classPlaced = new boolean[nodec];

		markedEdges = new boolean[edgec];

		int pos;
		Node l, n;
		NodeCursor nc;
		for (int j = 0; j < layers.length; j++) {
			pos = 0;
			l = null;
			for (nc = layers[j].nodes(); nc.ok(); pos++, l = n, nc.next()) {
				n = nc.node();
				int id = n.index();
				nodePosition[id] = pos;
				leftNeighbor[id] = l != null ? l.index() : -1;
				rightNeighbor[id] = -1;
				if (l != null) {
					rightNeighbor[l.index()] = id;
					// Compute the required distance to the next node to the
					// right.
					nodeSpacing[l.index()] = getDistanceToNextNode(l);
				}
				nodeWidth[id] = this.graph.getWidth(n);
			}
		}

		// ensure correct port assignment ordering
		PortAssignment.NodePositionComparator up = new PortAssignment.NodePositionComparator(
				nodePosition, true);
		PortAssignment.NodePositionComparator down = new PortAssignment.NodePositionComparator(
				nodePosition, false);
		// verticalAlignment picks median edges by their place in the adjacency list, so the lists
		// must follow the positions of the nodes.
		graph.sortEdges(up, down);
	}

	/**
	 * Resets the block, class and offset state before a pass. Every node starts as its own block
	 * and class, and is unplaced.
	 */
	protected void reinit(Graph graph, double[] coords) {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			int id = nc.node().index();
			blockRoot[id] = id;
			alignNext[id] = id;
			coords[id] = Double.MAX_VALUE;
			classRoot[id] = id;
			classShift[id] = Double.MAX_VALUE;
			classPlaced[id] = false;
			targetOffset[id] = sourceOffset[id] = 0;
		}
	}

	/**
	 * Marks the incoming edges of the layers that cross an inner segment, i.e.
	 * an edge whose both end nodes are registered in the given node map.
	 *
	 * @param layers the layers of the graph
	 * @param markedEdges receives <code>true</code> for each crossing edge
	 * @param nodeTypes non-<code>null</code> for the nodes of inner segments
	 * @param nodePosition the position of each node within its layer
	 */
	public static void markConflicts(NodeList[] layers, EdgeMap markedEdges,
			NodeMap nodeTypes, int[] nodePosition) {
		int layerc = layers.length;
		// Only layers 2 through layerc - 2 are checked.
		for (int i = 2; i < layerc - 1; i++) {
			// k0 - upper position of the previous inner segment
			int k0 = -1;
			// l - position of the next node whose edges are checked
			int l = 0;
			// k1 - position of the current node
			int k1 = 0;

			NodeCursor nc = layers[i].nodes();
			for (NodeCursor nc1 = layers[i].nodes(); nc1.ok(); nc1.next(), k1++) {
				Node v = nc1.node();
				Node u = null;
				boolean innerSegment = false;

				// is inner segment if both end nodes of the single incoming
				// edge are registered
				if (v.inDegree() == 1) {
					u = v.firstInEdge().source();
					innerSegment = nodeTypes.get(u) != null
							&& nodeTypes.get(v) != null;
				}

				// A section ends at an inner segment or at the last node, and k is its upper
				// bound. Example: the upper layer has 5 nodes and an inner segment runs from upper
				// position 2 to lower position 3, so nodes 0..3 mark in-edges whose source lies
				// beyond 2. The last section then marks sources before 2.
				if (k1 == layers[i].size() - 1 || innerSegment) {
					// the position of the upper node
					int k = innerSegment ? nodePosition[u.index()]
							: layers[i - 1].size();

					// check all nodes up to the current one
					for (; l <= k1; l++, nc.next()) {
						for (EdgeCursor ec = nc.node().inEdges(); ec.ok(); ec
								.next()) {
							int pos = nodePosition[ec.edge().source().index()];
							if (pos < k0 || pos > k) {
								markedEdges.setBool(ec.edge(), true);
							}
						}
					}
					k0 = k;
				}
			}
		}
	}

	public void verticalAlignment(LayoutGraph graph, NodeList[] layers) {
		// for every layer except the first
		for (int i = 1; i < layers.length; i++) {
			// Upper position of the latest alignment in this layer. Later alignments must lie
			// strictly to the right, so blocks never cross.
			int r = -1;

			for (ListCell nodeCellK = layers[i].firstCell(); nodeCellK != null; nodeCellK = nodeCellK
					.succ()) {
				Node v = (Node) nodeCellK.getInfo();
				int kNodeID = v.index();

				// consider the median incoming edges only
				int deg = v.inDegree();
				if (deg != 0) {
					// For degree 4 this gives medL 2 and medH 3, so two candidates exist. For
					// degree 3 both equal 2.
					int medL = (int) Math.floor((deg + 1.0) / 2.0);
					int medH = (int) Math.ceil((deg + 1.0) / 2.0);

					int j = 1;
					Edge u = null;
					for (EdgeCursor ec = v.inEdges(); j < medL || j <= medH; ec
							.next(), j++) {
						if (j < medL) {
							continue;
						}
						if (u != null) {
							break;
						}

						Edge e = ec.edge();
						EdgeLayout edgeLayout = this.graph.getLayout(e);
						int u0NodeID = e.source().index();
						// Aligns only a node that has no alignment yet, through an unmarked edge
						// whose source lies right of r. The lower node then joins the upper node's
						// block and points back to its root, which closes the cycle. Port offsets
						// are recorded so the block aligns ports, not centers.
						if (alignNext[kNodeID] == v.index()
								&& !markedEdges[e.index()] && r < nodePosition[u0NodeID]) {
							r = nodePosition[u0NodeID];
							alignNext[u0NodeID] = v.index();
							blockRoot[kNodeID] = blockRoot[u0NodeID];
							alignNext[kNodeID] = blockRoot[kNodeID];
							u = e;
							sourceOffset[u0NodeID] = edgeLayout.getSourcePoint()
									.getX();
							targetOffset[kNodeID] = edgeLayout.getTargetPoint().getX();
						}
					}
				}
			}
		}
	}

	protected void horizontalCompaction(LayoutGraph graph, double[] coords,
			NodeList[] layers) {
		int x = 0;
		int i, j;
		double q;
		// Walks the layers from the last to the first and places each block once, when its root is
		// reached.
		for (i = layers.length; i-- > 0;) {
			for (ListCell nodeCellK = layers[i].firstCell(); nodeCellK != null; nodeCellK = nodeCellK
					.succ()) {
				Node k = (Node) nodeCellK.getInfo();
				x = blockRoot[k.index()];
				if (x == k.index()) {
					if (coords[x] == Double.MAX_VALUE) {
						placeBlock(k.index(), coords);
					}
				}
			}
		}

		// shift the classes starting at the first node of each layer
		for (i = 0; i < layers.length; i++) {
			NodeCursor nc = layers[i].nodes();
			if (nc.ok()) {
				Node v = layers[i].nodes().node();
				// Only class roots that start a layer begin a shift pass; shiftClass then reaches
				// the rest of the class through right neighbors.
				if (classRoot[blockRoot[v.index()]] == v.index()
						&& !classPlaced[v.index()]) {
					classPlaced[v.index()] = true;
					shiftClass(v.index(), coords);
				}
			}
		}

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			j = classRoot[blockRoot[v.index()]];
			x = v.index();
			q = classShift[j];
			if (q < Double.MAX_VALUE) {
				coords[x] += q;
			}
			// else: classes without a computed shift keep their coordinates
		}
	}

	// n is a block root
	private void placeBlock(int n, double[] coords) {
		final List placeFrames = new ArrayList(50);
		placeFrames.add(new BlockPlaceFrame(n));

		while (!placeFrames.isEmpty()) {
			final BlockPlaceFrame frame = (BlockPlaceFrame) placeFrames
					.get(placeFrames.size() - 1);
			switch (frame.state) {
				case 0:
					// Setting the root to 0 marks it as placed. The value stays 0 if no member has
					// a left neighbor in the same class.
					coords[frame.root] = 0;
					frame.offset = 0;
					frame.isFirst = true;
					frame.current = frame.root;
					frame.state = 1;
					// no break
				case 1:
					// align to root
					if (frame.current != frame.root) {
						// offset is the current node's center relative to the root. Each step adds
						// the upper node's source offset and subtracts the lower node's target
						// offset; for example, +10 and then -(-5) gives 15.
						frame.offset -= targetOffset[frame.current];
					}

					if (nodePosition[frame.current] > 0) {
						frame.state = 2;
						// no break
					} else {
						frame.state = 4;
						break;
					}

				case 2:
					frame.left = leftNeighbor[frame.current];
					frame.leftRoot = blockRoot[frame.left];

					if (coords[frame.leftRoot] == Double.MAX_VALUE) {
						// call placeBlock recursively
						placeFrames.add(new BlockPlaceFrame(frame.leftRoot));
						// The parent resumes at state 3 only after the child frame, pushed on top,
						// has finished.
						frame.state = 3;
					} else {
						frame.state = 3;
						break;
					}
					break;
				case 3:
					int y = frame.leftRoot;
					int v = frame.root;
					int w = frame.left;

					if (classRoot[v] == v) {
						classRoot[v] = classRoot[y];
					}

					if (classRoot[v] == classRoot[y]) {
						// Root coordinate needed to keep the current node clear of its left
						// neighbor w. Example: w at 0 with widths 30 and 20, spacing 10 and offset
						// 15 gives 0 + 25 + 10 - 15 = 20.
						double minSep = coords[w]
								+ (0.5 * (nodeWidth[w] + nodeWidth[frame.current]))
								+ nodeSpacing[w] - frame.offset;

						if (frame.isFirst) {
							coords[v] = minSep;
							frame.isFirst = false;
						} else {
							// take maximum of all separations
							coords[v] = Math.max(coords[v], minSep);
						}
					}

					frame.state = 4;
					// no break
				case 4:
					// align to next below
					frame.offset += sourceOffset[frame.current];
					frame.current = alignNext[frame.current];

					if (frame.current != frame.root) {
						frame.state = 1;
					} else {
						frame.state = 5;
						break;
					}

					break;
				case 5:
					int yB = frame.root;
					double offsetB = 0;

					// place all nodes of the block relative to its root
					int iB = yB;
					// Repeats the offset walk of states 1 and 4, this time writing each member's
					// coordinate.
					do {
						if (iB != yB) {
							offsetB -= targetOffset[iB];
						}

						coords[iB] = coords[yB] + offsetB;
						offsetB += sourceOffset[iB];
						iB = alignNext[iB];
					} while (iB != yB);
					frame.state = -1;
					placeFrames.remove(placeFrames.size() - 1);
					break;
				default:
					placeFrames.remove(placeFrames.size() - 1);
					break;
			}
		}
	}

	/**
	 * Walks each block of the class through alignNext. Where a right neighbor belongs to another
	 * class, the gap left there lowers this class's shift. Where it belongs to the same class,
	 * that block is visited in turn.
	 */
	private void shiftClass(int root, double[] coords) {
		final ArrayList frames = new ArrayList();
		frames.add(new ClassShiftFrame(root));

		while (frames.size() > 0) {
			final ClassShiftFrame frame = (ClassShiftFrame) frames
					.get(frames.size() - 1);

			int v = frame.current;
			int initial = frame.root;

			frame.current = alignNext[v];

			// The frame is popped once its walk returns to the root, but the current node v is
			// still handled in this iteration.
			if (frame.current == initial) {
				frames.remove(frames.size() - 1);
			}

			int w = rightNeighbor[v];

			// is there a rightNeighbor
			if (w >= 0) {
				int wRoot = classRoot[blockRoot[w]];

				// the rightNeighbor belongs to another class
				if (wRoot != classRoot[initial]) {
					// Slack between v and w. Example: v at 0, w at 100, spacing 10 and widths 20
					// and 30 give 65, plus w's class shift if one is known.
					double shift = coords[w] - coords[v]
							- nodeSpacing[v]
							- (0.5 * (nodeWidth[v] + nodeWidth[w]));

					// either set to min-shift or add shift
					if (classShift[wRoot] != Double.MAX_VALUE) {
						shift += classShift[wRoot];
					}

					classShift[classRoot[initial]] = Math.min(
							classShift[classRoot[initial]], shift);
					continue;
				}

				// has the rightNeighbor not been placed
				int rightRoot = blockRoot[w];
				if (!classPlaced[rightRoot]) {
					classPlaced[rightRoot] = true;
					// call shiftClass for rightNeighbor
					frames.add(new ClassShiftFrame(rightRoot));
				}
			}
		}
	}

	/**
	 * Each pass is centered on its own average, and each node receives the mean of its two middle
	 * values. Example: sorted differences -10, 4, 6 and 20 give 5.
	 */
	protected void propagateCoordinates(LayoutGraph graph) {
		double[] diff = new double[4];
		double[] avgmedian = new double[4];

		// compute the average coordinate of each alignment
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			int id = n.index();

			avgmedian[0] += blockCoords[0][id];
			avgmedian[1] += blockCoords[1][id];
			avgmedian[2] += blockCoords[2][id];
			avgmedian[3] += blockCoords[3][id];
		}

		avgmedian[0] /= graph.N();
		avgmedian[1] /= graph.N();
		avgmedian[2] /= graph.N();
		avgmedian[3] /= graph.N();

		// use the mean of the two median coordinates
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			int id = n.index();
			YPoint c = graph.getCenter(n);

			diff[0] = blockCoords[0][id] - avgmedian[0];
			diff[1] = blockCoords[1][id] - avgmedian[1];
			diff[2] = blockCoords[2][id] - avgmedian[2];
			diff[3] = blockCoords[3][id] - avgmedian[3];

			Arrays.sort(diff);
			double value = (diff[1] + diff[2]) / 2;

			graph.setCenter(n, new YPoint(value, c.getY()));
		}
	}

	/**
	 * Releases the per-node and per-edge arrays after the base class cleanup.
	 */
	protected void dispose() {
		super.dispose();
		nodePosition = null;
		leftNeighbor = null;
		nodeWidth = null;
		nodeSpacing = null;
		rightNeighbor = null;
		markedEdges = null;
		blockRoot = null;
		alignNext = null;
		blockCoords = null;
		classShift = null;
		classRoot = null;
		classPlaced = null;
		sourceOffset = null;
		targetOffset = null;
	}

	/**
	 * One placeBlock activation. state is 0 to 5 while active and -1 when done; left and leftRoot
	 * hold the neighbor whose block state 3 waits for.
	 */
	private static final class BlockPlaceFrame {
		final int root; // this node is invariant
		byte state;
		int current;
		double offset;
		boolean isFirst;
		int left;
		int leftRoot;

		BlockPlaceFrame(int node) {
			this.root = node;
		}
	}

	/**
	 * One shiftClass activation; current is the block member to visit next.
	 */
	private static class ClassShiftFrame {
		final int root; // this node is invariant
		int current;

		ClassShiftFrame(int node) {
			this.root = node;
			this.current = node;
		}
	}

}
