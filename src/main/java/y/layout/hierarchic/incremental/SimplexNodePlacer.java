/*
 * Computes node coordinates for a layered drawing in two separate calls: assignLayerCoordinates
 * sets the y coordinate of every node layer by layer, and assignSequenceCoordinates sets the x
 * coordinates. The y pass either stacks the layers without gaps or, when sketch-based placement is
 * on and fixed nodes exist, keeps the fixed nodes at their current y and fits the other layers
 * around them. The x pass builds a separate helper graph whose nodes are integer x variables and
 * whose edges carry a minimum distance and a weight. It solves that graph with
 * RankAssignments.simplex and divides the integer result by COORDINATE_SCALE. During the x pass
 * the layoutData and distanceCalculator fields hold the current inputs, which getMinDistance and
 * the comparators read, and both are set back to null when it ends; optional steps then spread
 * edge ports along node sides and write the solved lane borders to the swim lane descriptors.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.algo.RankAssignments;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.Maps;

/**
 * Instances keep per-run state in fields while assignSequenceCoordinates runs, so one instance
 * must not run two placements at the same time.
 */
public class SimplexNodePlacer implements NodePlacer {

	/**
	 * Gap used by distributeNodePorts: a port is only pinned to a spot when the space to the
	 * previous pinned spot exceeds DEFAULT_GAP times the waiting ports plus one, and the space to
	 * the node's right side exceeds DEFAULT_GAP times the remaining ports plus one.
	 */
	private static final double DEFAULT_GAP = 3.0d;

	/**
	 * Key of a data provider that gives a node the node of an upper layer whose horizontal
	 * position it takes.
	 */
	public static final Object NODE_TO_ALIGN_WITH_DPKEY = "y.layout.hierarchic.incremental.SimlexNodePlacer.NODE_TO_ALIGN_WITH";

	/**
	 * Set at the start of assignSequenceCoordinates and cleared at its end; while it is null,
	 * getMinDistance returns 0.
	 */
	private DrawingDistanceCalculator distanceCalculator;

	/**
	 * Weight of a kept edge between two zero-width placeholders when swim lanes exist;
	 * plainEdgeWeight takes this role when there are no lanes.
	 */
	private int swimLaneEdgeWeight = 800;
	private int plainEdgeWeight = 16000;
	/**
	 * Weight of the two helper edges that pull a fixed node to its sketch x coordinate relative to
	 * the group node.
	 */
	private int fixedNodeWeight = 32000;
	/**
	 * Base weight of each graph edge in the x pass; the median edge at a node of odd degree gets
	 * four more units, for example 40 + 160 = 200.
	 */
	private int edgeWeightUnit = 40;
	/**
	 * Multiplied with a lane's tightness to weigh the edge between the lane's two borders, so a
	 * tightness of 0.5 gives 8000.
	 */
	private int laneTightnessWeight = 16000;

	// coordinates are scaled by this factor for the integer based simplex
	private static final int COORDINATE_SCALE = 2520;

	// the layout data of the current run
	private LayoutDataProvider layoutData;
	/**
	 * Share of a node's free vertical space that lies above it in its layer, used when the node
	 * has no layout descriptor: with layer height 40 and node height 20, 0.5 puts the node's top
	 * 10 below the layer's top.
	 */
	private double defaultLayerAlignment = 0.5d;
	private boolean baryCenterModeEnabled;
	/**
	 * Minimum layer height used only when no node of the layer has a layout descriptor.
	 */
	private double defaultMinimumLayerHeight = 0.0d;
	/**
	 * Factor applied to the weight of edges whose ends lie in two different lanes; the product is
	 * truncated to an int, so the default 0 takes these edges out of the objective.
	 */
	private double swimLaneCrossingWeight = 0.0d;
	/**
	 * Together with fixed nodes this adds the group node that ties each fixed node to its sketch x
	 * coordinate.
	 */
	private boolean compactionEnabled = true;
	/**
	 * When true and a fixed node exists, layers are placed around the fixed nodes' sketch y
	 * coordinates instead of being stacked from y = 0.
	 */
	private boolean fromSketchLayerAssignment = true;
	/**
	 * Controls adjustFixedNodePositions, the zero minimum distance between two fixed nodes in
	 * getMinDistance, and the release of zero-width placeholders in layers that hold fixed nodes.
	 */
	private boolean exactPlacementEnforced = true;
	/**
	 * Time budget in milliseconds for the whole x pass; each simplex run gets what remains of it
	 * since the pass started.
	 */
	private long maximalDuration = Long.MAX_VALUE;
	/**
	 * <code>GROUP_COMPACTION_*</code> defines
	 * group compaction strategies for the x distribution.
	 */
	public static final int GROUP_COMPACTION_NONE = 0;
	public static final int GROUP_COMPACTION_MAX = 1;

	/**
	 * This option influences the compaction of node groups in the
	 * x-direction. The group compaction strategy may have one of these values:
	 * <ul>
	 * <li>GROUP_COMPACTION_NONE: Normal compaction.</li>
	 * <li>GROUP_COMPACTION_MAX: Groups get compacted to their maximum
	 * size.</li>
	 * </ul>
	 * The default value is GROUP_COMPACTION_NONE.
	 */
	private int groupCompactionStrategy = GROUP_COMPACTION_NONE;
	/**
	 * horizontal compaction optimization
	 */
	private boolean horizontalCompactionEnabled = false;
	/**
	 * option for breaking up long layer segments
	 */
	private boolean breakLongSegmentsEnabled = false;
	/**
	 * Optimization option for straight vertical edge paths
	 */
	private boolean edgeStraighteningOptimizationEnabled = false;

    /**
     * Returns whether horizontal compaction is enabled.
     * @return true if horizontal compaction is enabled
     */
	public boolean isHorizontalCompactionEnabled() {
		return horizontalCompactionEnabled;
	}

    /**
     * Sets whether horizontal compaction is enabled.
     */
	public void setHorizontalCompactionEnabled(boolean horizontalCompactionEnabled) {
		this.horizontalCompactionEnabled = horizontalCompactionEnabled;
	}

    /**
     * Returns whether a post-processing is enabled that redistributes the ports of the nodes.
     * @return true if edge straightening is enabled
     */
	public boolean isEdgeStraighteningOptimizationEnabled() {
		return edgeStraighteningOptimizationEnabled;
	}

    /**
     * Enables a post-processing that redistributes the ports of the nodes.
     */
	public void setEdgeStraighteningOptimizationEnabled(boolean edgeStraighteningOptimizationEnabled) {
		this.edgeStraighteningOptimizationEnabled = edgeStraighteningOptimizationEnabled;
	}

	/**
	 * Any value other than GROUP_COMPACTION_MAX is treated like GROUP_COMPACTION_NONE, since only
	 * MAX is tested when the group edge weights are set.
	 */
	public int getGroupCompactionStrategy() {
		return groupCompactionStrategy;
	}

	/**
	 * The value is not checked against the GROUP_COMPACTION_* constants.
	 */
	public void setGroupCompactionStrategy(int groupCompactionStrategy) {
		this.groupCompactionStrategy = groupCompactionStrategy;
	}

	public boolean isExactPlacementEnforced() {
		return exactPlacementEnforced;
	}

	public void setExactPlacementEnforced(boolean exactPlacementEnforced) {
		this.exactPlacementEnforced = exactPlacementEnforced;
	}

	/**
	 * Package-private switch; when false, fixed nodes are not tied to their sketch x coordinates
	 * through the group node.
	 */
	boolean isCompactionEnabled() {
		return compactionEnabled;
	}

	void setCompactionEnabled(boolean compactionEnabled) {
		this.compactionEnabled = compactionEnabled;
	}

	public boolean isFromSketchLayerAssignment() {
		return fromSketchLayerAssignment;
	}

	/**
	 * Affects only assignLayerCoordinates.
	 */
	public void setFromSketchLayerAssignment(boolean fromSketchLayerAssignment) {
		this.fromSketchLayerAssignment = fromSketchLayerAssignment;
	}

    /**
     * Gets the number of milliseconds the network simplex should run at most.
     * Default is {@link Long#MAX_VALUE}.
     * @return The number of milliseconds the network simplex should run at most.
     */
	public long getMaximalDuration() {
		return maximalDuration;
	}

    /**
     * Sets the number of milliseconds the network simplex should run at most.
     * Default is {@link Long#MAX_VALUE}.
     */
	public void setMaximalDuration(long maximalDuration) {
		this.maximalDuration = maximalDuration;
	}

    /**
     * Sets the factor by which the weight of edges crossing swim lanes is multiplied.
     * The value must lie within [0,1].
     */
	public void setSwimLaneCrossingWeight(double swimLaneCrossingWeight) {
		if(swimLaneCrossingWeight < 0 || swimLaneCrossingWeight > 1) throw new IllegalArgumentException();
		this.swimLaneCrossingWeight = swimLaneCrossingWeight;
	}

    /**
     * Returns the factor by which the weight of edges crossing swim lanes is multiplied.
     * @return the swim lane crossing weight
     */
	public double getSwimLaneCrossingWeight() {
		return swimLaneCrossingWeight;
	}

    /**
     * Sets whether the x coordinates are the average of two simplex runs in opposite directions.
     */
	public void setBaryCenterModeEnabled(boolean baryCenterModeEnabled) {
		this.baryCenterModeEnabled = baryCenterModeEnabled;
	}

    /**
     * Returns whether the x coordinates are the average of two simplex runs in opposite directions.
     * @return true if barycenter mode is enabled
     */
	public boolean isBaryCenterModeEnabled() {
		return baryCenterModeEnabled;
	}

	/**
	 * True only for a node of exactly zero width whose node data has type 1; the node's graph is
	 * cast to LayoutGraph, so the node must belong to one.
	 */
	private static boolean isZeroWidthPlaceholder(LayoutDataProvider layoutData, Node node) {
		LayoutGraph g = (LayoutGraph) node.getGraph();
		return g.getWidth(node) == 0 && layoutData.getNodeData(node).getType() == 1;
	}

	/**
	 * Types 12 and 13 are the dummies that assignSequenceCoordinates maps onto one shared up or
	 * down helper node per associated node.
	 */
	private static boolean isAssociatedDummy(LayoutDataProvider layoutData, Node node) {
		byte nodeType = layoutData.getNodeData(node).getType();
		return
				nodeType == 12 ||
				nodeType == 13;
	}

	/**
	 * Marks in-edges of each layer below the first as crossing when their source lies outside the
	 * range of upper-layer positions allowed for their target. A zero-width placeholder fed by a
	 * single zero-width placeholder closes a segment of the layer, and the last node closes the
	 * final one. Example with 5 upper nodes and lower nodes A, B, C, where B continues a chain
	 * from upper position 2: at B, edges into A and B from positions above 2 are marked; at C the
	 * bound is 5, and edges into C from positions below 2 are marked.
	 */
	private void markCrossingEdgesZeroWidth(Layers layers, LayoutDataProvider layoutData, EdgeMap marks, int[] order) {
		int nLayers = layers.size();
		for (int i = 1; i < nLayers; i++) {
			// Lower bound of the allowed source positions for the current segment; -1 leaves the
			// first segment open to the left.
			int minMinOrders = -1;
			int minOrder = 0;
			int maxOrder = 0;
			// pendingCell trails behind cell and visits the nodes whose in-edges are still to be checked
			ListCell pendingCell = layers.getLayer(i).getList().firstCell();
			for (ListCell cell = pendingCell; cell != null; cell = cell.succ()) {
				Node node = (Node) cell.getInfo();
				Node dummy = null;
				boolean zeroDummy = false;
				// Only a node with exactly one in-edge can continue a chain; the source of that
				// edge is the chain's upper end.
				if (node.inDegree() == 1) {
					dummy = node.firstInEdge().source();
					zeroDummy = isZeroWidthPlaceholder(layoutData, dummy) &&
							isZeroWidthPlaceholder(layoutData, node);
				}
				// A segment ends at each chain node and at the last node of the layer; maxOrder is
				// the position of the current node.
				if (maxOrder == layers.getLayer(i).getList().size()-1 || zeroDummy) {
					// A chain bounds the segment by its upper end's position; the final segment
					// uses the upper layer's size, which exceeds every position there.
					int maxMaxOrders = zeroDummy ? order[dummy.index()] : layers.getLayer(i - 1).getList().size();
					// Checks every node from the first unchecked one up to and including the
					// current node, so the in-edges of each node are checked exactly once.
					while (minOrder <= maxOrder) {
						Node pending = (Node) pendingCell.getInfo();
						for (Edge edge = pending.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
							int o = order[edge.source().index()];
							if (o < minMinOrders || o > maxMaxOrders) {
								marks.setBool(edge, true);
							}
						}
						pendingCell = pendingCell.succ();
						minOrder++;
					}
					// The chain's upper position becomes the lower bound for the next segment, so
					// edges reaching later nodes from its left count as crossing the chain.
					minMinOrders = Math.max(minMinOrders, maxMaxOrders);
				}
				maxOrder++;
			}
		}
	}

	/**
	 * Works like markCrossingEdgesZeroWidth, but segments end at nodes of type 12 or 13 that have
	 * one in-edge, bounded by the upper position of that in-edge's source. Marks are only ever set
	 * to true here, so edges marked by the earlier pass stay marked.
	 */
	private void markCrossingEdgesAssociated(Layers layers, LayoutDataProvider layoutData, EdgeMap marks, int[] order) {
		int nLayers = layers.size();
		for (int i = 1; i < nLayers; i++) {
			int minMinOrders = -1;
			int minOrder = 0;
			int maxOrder = 0;
			// pendingCell trails behind cell and visits the nodes whose in-edges are still to be checked
			ListCell pendingCell = layers.getLayer(i).getList().firstCell();
			for (ListCell cell = pendingCell; cell != null; cell = cell.succ()) {
				Node node = (Node) cell.getInfo();
				NodeData nodeData = layoutData.getNodeData(node);
				Node dummy = null;
				boolean associatedDummy = false;
				if (node.inDegree() == 1) {
					dummy = node.firstInEdge().source();
					associatedDummy = isAssociatedDummy(layoutData, node);
				}
				if (maxOrder == layers.getLayer(i).getList().size()-1 || associatedDummy) {
					int maxMaxOrders = associatedDummy ? order[dummy.index()] : layers.getLayer(i - 1).getList().size();
					while (minOrder <= maxOrder) {
						Node pending = (Node) pendingCell.getInfo();
						for (Edge edge = pending.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
								int o = order[edge.source().index()];
								if (o < minMinOrders || o > maxMaxOrders) {
									marks.setBool(edge, true);
								}
						}
						pendingCell = pendingCell.succ();
						minOrder++;
					}
					minMinOrders = Math.max(minMinOrders, maxMaxOrders);
				}
				maxOrder++;
			}
		}
	}

	/**
	 * Checks fixed nodes with routes included; the first one found selects placement around fixed
	 * nodes, and otherwise, or when sketch mode is off, the layers are stacked.
	 */
	public void assignLayerCoordinates(LayoutGraph graph, LayoutDataProvider layoutData, Layers layers) {
		if(fromSketchLayerAssignment) {
			boolean fixedNodesPresent = false;
			NodeCursor nc = graph.nodes();
			while(nc.ok()) {
				if(isFixedNode(graph, layoutData, nc.node(),true)) {
					fixedNodesPresent = true;
                    break;
				}
				nc.next();
			}
			if(fixedNodesPresent)
				compactLayersAroundFixedNodes(layers, graph, layoutData);
			else {
				positionLayers(layers, graph, layoutData);
			}
		} else {
			positionLayers(layers, graph, layoutData);
		}
	}

	/**
	 * Stacks the layers from y = 0 without gaps; each layer is as tall as its minimum height or
	 * its tallest node, whichever is larger, so layers of height 30 and 50 start at y = 0 and y =
	 * 30.
	 */
	private void positionLayers(Layers layers, LayoutGraph graph, LayoutDataProvider layoutData) {
		double y = 0.0d;
		for (int j = 0; j < layers.size(); j++) {
			Layer layer = layers.getLayer(j);
			double layerHeight = Math.max(getMinimumLayerHeight(graph, layoutData, layer), getMaxNodeHeight(graph, layer.getList()));
			centerNodesInLayer(graph, layoutData, j, layer.getList(), layerHeight, y);
			y += layerHeight;
		}
	}

	/**
	 * Returns 0 for an empty list.
	 */
	private double getMaxNodeHeight(LayoutGraph graph, YList nodes) {
		double nodeHeight = 0.0d;
		for (ListCell nodeCell = nodes.firstCell(); nodeCell != null; nodeCell = nodeCell.succ()) {
			nodeHeight = Math.max(nodeHeight, graph.getHeight((Node) nodeCell.getInfo()));
		}
		return nodeHeight;
	}

	/**
	 * Keeps each node's x and sets its top to y plus the alignment times the free height;
	 * alignment 0 puts it at the layer's top and 1 at the bottom, so layer height 50, node height
	 * 30 and alignment 0.5 give a top at y + 10.
	 */
	private void centerNodesInLayer(LayoutGraph graph, LayoutDataProvider layoutData, int index, YList nodes, double layerHeight, double y) {
		for (ListCell nodeCell = nodes.firstCell(); nodeCell != null; nodeCell = nodeCell.succ()) {
			Node node = (Node) nodeCell.getInfo();
			double nodeHeight = graph.getHeight((Node) nodeCell.getInfo());
			double yPos = y + getLayerAlignment(graph, layoutData, node, index, layerHeight) * (layerHeight - nodeHeight);
			graph.setCenter(node, graph.getCenterX(node), yPos + nodeHeight * 0.5d);
		}
	}

	/**
	 * Places the nodes of a layer that holds fixed nodes: fixed nodes keep their center, nodes of
	 * height 1 or more follow their layer alignment in the band starting at y, and thinner nodes
	 * get their top at fn. fn starts as fixedNode's center y; at each fixed node it becomes the
	 * midpoint between that node's center and the next fixed node's center, or that node's own
	 * center after the last one.
	 */
	private void alignLayerAroundNode(LayoutGraph graph, LayoutDataProvider layoutData, int index,
									  Node fixedNode, YList nodes, double layerHeight, double y) {
		double fn;
		// y coordinate for flat nodes, starting with the center of the fixed node
		fn = graph.getCenterY(fixedNode);
		ListCell fixedCell = nodes.firstCell();
		// Finds the cell of fixedNode; the walk below treats it as the first fixed node of the
		// layer.
		while (fixedCell != null && !fixedCell.getInfo().equals(fixedNode))
			fixedCell = fixedCell.succ();

		for (ListCell nodeCell = nodes.firstCell(); nodeCell != null; nodeCell = nodeCell.succ()) {
			if (nodeCell == fixedCell) {
				// flat nodes are centered between this fixed node and the next one
				ListCell after = fixedCell;
				fixedCell = fixedCell.succ();
				// Searches the next fixed node to the right, which bounds the current run of
				// nodes.
				while (fixedCell != null && !isFixedNode(graph, layoutData, (Node) fixedCell.getInfo(),true))
					fixedCell = fixedCell.succ();

				if(fixedCell == null) {
					fn = graph.getCenterY((Node) after.getInfo());
				} else {
					fn = 0.5d * (graph.getCenterY((Node) fixedCell.getInfo()) + graph.getCenterY((Node) after.getInfo()));
				}
			}

			Node node = (Node) nodeCell.getInfo();
			if(isFixedNode(graph, layoutData, node,true)) {
				graph.setCenter(node, graph.getCenterX(node), graph.getCenterY(node));
				continue;
			}
			double nodeHeight = graph.getHeight((Node) nodeCell.getInfo());
			double minDistToFixedNode = getLayerAlignment(graph, layoutData, node, index, layerHeight);
			double yPos;
			// Nodes lower than 1 are lined up with the fixed nodes around them; for height 0 the
			// center lies exactly at fn.
			if(nodeHeight < 1.0)
				yPos = fn;
			else
				yPos = y+minDistToFixedNode * (layerHeight - nodeHeight);
			graph.setCenter(node, graph.getCenterX( node), yPos + nodeHeight * 0.5);
		}
	}

	/**
	 * Places the layers in three passes: each layer of type 0 with fixed nodes takes the vertical
	 * span of those nodes, layers between two such layers are spread evenly between them, and the
	 * remaining layers are stacked with a gap of 20. The last pass sets the node y coordinates,
	 * aligning around the fixed nodes wherever a layer has them.
	 */
	private void compactLayersAroundFixedNodes(Layers layers, LayoutGraph graph, LayoutDataProvider layoutData) {
		Node[] fixedNodes = new Node[layers.size()];
		double[] yPositions = new double[layers.size()];
		double[] layerHeights = new double[layers.size()];

		//Pass one: Find min and max coordinates of every layer and position fixed nodes
		//		    from sketch
		int lastFixedLayer = -1;
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.getLayer(i);
			layerHeights[i] = Math.max(getMinimumLayerHeight(graph, layoutData, layer), getMaxNodeHeight(graph, layer.getList()));
			// Layers of a type other than 0 only get their height here; their position comes from
			// the neighbouring layers with fixed nodes.
			int un = layer.getType();
			if(un != 0) continue;
			//remember all available y positions
			double minY = Double.MAX_VALUE;
			double maxY = - Double.MAX_VALUE;
			// minY and maxY collect the top of the highest and the bottom of the lowest fixed node
			// of the layer.
			NodeCursor nodeCursor = layer.getList().nodes();
			while(nodeCursor.ok()) {
				Node node = nodeCursor.node();
				if(isFixedNode(graph, layoutData, node,true)) {
					if(fixedNodes[i] == null) {
						fixedNodes[i] = node;
					}
					minY = Math.min(minY,graph.getY(node));
					maxY = Math.max(maxY,graph.getY(node)+graph.getHeight(node));
				}
				nodeCursor.next();
			}

			// A span from 100 to 130 with layer height 50 grows by 10 on each side to 90 to 140,
			// so the layer is 50 high and starts at 90; a span taller than the layer height
			// becomes the layer height.
			if(fixedNodes[i] != null) {
				if(layerHeights[i] > (maxY-minY)) {
					//grow the span of the fixed nodes symmetrically to the layer height
					double offset = (layerHeights[i] - (maxY-minY))*0.5;
					minY = minY - offset;
					maxY = maxY + offset;
					layerHeights[i] = maxY-minY;
				} else
					layerHeights[i] = maxY-minY;

				yPositions[i] = minY;

				//fix whole prior layer blocks
				if(i > 0) {
					// emptySpace sums the heights of the layers between the previous fixed layer
					// and this one.
					double emptySpace = 0.0;
					for( int pl = i-1; pl > lastFixedLayer; pl--) {
						emptySpace += layerHeights[pl];
					}

					// Without an earlier fixed layer the layers above are stacked with a gap of
					// 20; otherwise the gaps split the free space evenly: previous fixed layer
					// ending at 40, this layer at 200 and one layer of height 60 between give (200
					// - 40 - 60) / 2 = 50, so that layer starts at 90.
					double preferredGap = 20.0;
					if(lastFixedLayer > -1) {
						preferredGap = (yPositions[i] - (yPositions[lastFixedLayer]+layerHeights[lastFixedLayer])-emptySpace)/(i-lastFixedLayer);
					}

					//position
					for( int pl = i-1; pl > lastFixedLayer; pl--) {
						// Fills from the bottom up, each layer ending one gap above the top of the
						// layer below it.
						yPositions[pl] = yPositions[pl+1] - layerHeights[pl] - preferredGap;
					}
				}

				lastFixedLayer = i;
			}
		}

		//Pass two: Arrange all free layers
		int startFree = 0;
		// Layers after the last fixed layer are stacked below it with a gap of 20.
		if(lastFixedLayer > -1) {
			startFree = lastFixedLayer + 1;
			for( int pl = startFree; pl < layers.size(); pl++) {
				double preferredGap = 20.0;
				yPositions[pl] = yPositions[pl-1] + layerHeights[pl-1] + preferredGap;
			}
		}

		//Pass three: set the node coordinates
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.getLayer(i);

			if(fixedNodes[i] != null) {
				alignLayerAroundNode(graph, layoutData, i, fixedNodes[i], layer.getList(), layerHeights[i], yPositions[i]);
			} else {
				centerNodesInLayer(graph, layoutData, i, layer.getList(), layerHeights[i], yPositions[i]);
			}
		}
	}

	/**
	 * Subclasses may override this method to enhance or
	 * modify the criterion for what is a fixed node.
	 */
	protected boolean isFixedNode(LayoutGraph graph, LayoutDataProvider layoutData, Node n, boolean includeRoutes) {
		// A fixed node needs node data of type 0 and an incremental hint of type 4; with routes
		// included type 6 also counts, without them type 5.
		if(n == null) return false;
		NodeData d = layoutData.getNodeData(n);
		if(includeRoutes) return d!= null && d.getType() == 0 &&
				(d.getIncrementalHint().getType() == 6 || d.getIncrementalHint().getType() == 4);
		else return d != null && d.getType() == 0 &&
				(d.getIncrementalHint().getType() == 5 || d.getIncrementalHint().getType() == 4);
	}

	/**
	 * Takes the largest minimum height among the descriptors of the layer's nodes; the default
	 * applies only when no node has a descriptor, so descriptors that all give 0 yield 0.
	 */
	protected double getMinimumLayerHeight(LayoutGraph graph, LayoutDataProvider layoutData, Layer layer) {
		double result = 0.0;
		boolean found = false;
		for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
			Node node = (Node) cell.getInfo();
			NodeLayoutDescriptor ld = layoutData.getNodeData(node).getNodeLayoutDescriptor();
			if(ld != null) {
				found = true;
				result = Math.max(result, ld.getMinimumLayerHeight());
			}
		}

		if(found)
			return result;
		else return defaultMinimumLayerHeight;
	}

	/**
	 * Returns the descriptor's alignment or the default; layerNumber and layerHeight are not used
	 * here.
	 */
	protected double getLayerAlignment(LayoutGraph graph, LayoutDataProvider layoutData, Node node, int layerNumber,
									   double layerHeight) {
		NodeLayoutDescriptor ld = layoutData.getNodeData(node).getNodeLayoutDescriptor();
		if(ld != null) return ld.getLayerAlignment();
		return defaultLayerAlignment;
	}

	/**
	 * Adds helper edges in four groups: lane borders, separations between neighbouring nodes of
	 * each layer, one pulling gadget per graph edge, and anchors for fixed nodes.
	 * RankAssignments.simplex then finds integer values where each helper edge's target lies at
	 * least its minimum distance right of its source while the weighted sum of edge spans is
	 * smallest. The values are shifted by an offset taken from the group node or the left border
	 * node and divided by COORDINATE_SCALE.
	 */
	public void assignSequenceCoordinates(LayoutGraph graph, LayoutDataProvider layoutData, Layers layers, DrawingDistanceCalculator distanceCalculator) {
		// Start of the time budget shared by the simplex runs.
		long startTime = System.currentTimeMillis();

		// Read by getMinDistance and the comparators below; both fields are reset at the end.
		this.layoutData = layoutData;
		this.distanceCalculator = distanceCalculator;

		// order holds each node's position within its layer, lanes its computed lane index or -1
		// when it has no swim lane descriptor.
		int[] order = new int[graph.N()];
		int[] lanes = new int[graph.N()];
		int maxLaneNumber = -1;
		boolean fixedNodesPresent = false;
		for (int i = 0; i < layers.size(); i++) {
			int index = 0;
			for (ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
				Node node = (Node) cell.getInfo();
				//See if we have a fixed node
				if(isFixedNode(graph, layoutData, node,false)) fixedNodesPresent = true;

				order[node.index()] = index++;
				SwimLaneDescriptor sd = this.layoutData.getNodeData(node).getSwimLaneDescriptor();
				if(sd != null) {
					int laneNumber = sd.getComputedLaneIndex();
					lanes[node.index()] = laneNumber;
					maxLaneNumber = Math.max(maxLaneNumber, laneNumber);
				} else {
					lanes[node.index()] = -1;
				}
			}
		}

		// With critical edges or alignment requests, markFeedbackEdges selects edges to keep
		// straight and every other edge counts as crossing; without them only edges crossing
		// chains of zero-width placeholders are marked.
		DataProvider criticalEdges = graph.getDataProvider(IncrementalHierarchicLayouter.CRITICAL_EDGE_DPKEY);
		DataProvider nodesToAlignWith = graph.getDataProvider(NODE_TO_ALIGN_WITH_DPKEY);
		EdgeMap crossingEdges = Maps.createIndexEdgeMap(new boolean[graph.E()]);
		if(criticalEdges != null || nodesToAlignWith != null) {
			EdgeMap feedbackEdges = Maps.createIndexEdgeMap(new boolean[graph.E()]);
			markFeedbackEdges(graph, layers, layoutData, feedbackEdges, nodesToAlignWith);
			for(EdgeCursor ec = graph.edges();ec.ok();ec.next()) {
				Edge e = ec.edge();
				crossingEdges.setBool(e, !feedbackEdges.getBool(e));
			}
		} else {
			markCrossingEdgesZeroWidth(layers, layoutData, crossingEdges, order);
		}
		// Edges crossing the spans of associated dummies are marked in both cases.
		markCrossingEdgesAssociated(layers, layoutData, crossingEdges, order);

		//Set up the transformed graph. We will construct the correct LP from it
		Graph helper = new Graph();
		// weight holds each helper edge's cost factor and minDist its minimum distance in scaled
		// units.
		EdgeMap weight = helper.createEdgeMap();
		EdgeMap minDist = helper.createEdgeMap();
		// Indexed by graph edge index: the extra helper node that pulls the two ends of that edge
		// together, or null when the edge gets no gadget.
		final Node[] externalEdgeNodes = new Node[graph.E()];
		// Indexed by graph node index: the helper node holding that node's x; aligned nodes,
		// zero-width chains and associated dummies share one.
		Node[] flowNodes = new Node[graph.N()];
		// Left and right border of the drawing: the first node of each layer is kept right of
		// leftNode and the last one left of rightNode.
		Node leftNode = helper.createNode();
		Node rightNode = helper.createNode();
		Node groupNode = null;

		//Handle swimlane-structure if available
		int laneCount = maxLaneNumber + 1;
		// after the placement these arrays hold the left and right borders of the lanes
		double[] laneLeftInsets = null;
		double[] laneRightInsets = null;
		Node[] laneNodes = null;
		// laneCount is 0 when no node has a swim lane descriptor, which skips all lane handling
		// here.
		if( laneCount > 0 ) {
			// Inner lane borders: laneNodes[i] separates lane i from lane i + 1, so three lanes
			// give leftNode, laneNodes[0], laneNodes[1], rightNode.
			laneNodes = new Node[laneCount-1];
			laneLeftInsets = new double[laneCount];
			laneRightInsets = new double[laneCount];
			double[] laneTightness = new double[laneCount];
			double[] minLaneWidth = new double[laneCount];

			int i = 0;
			while( i < layers.size() ) {
				int index = 0;
				ListCell cell = layers.getLayer(i).getList().firstCell();
				while( cell != null ) {
					Node node = (Node) cell.getInfo();
					order[node.index()] = index++;
					SwimLaneDescriptor sd = this.layoutData.getNodeData(node)
							.getSwimLaneDescriptor();

                    // Each lane takes the largest inset, minimum width and tightness over the
                    // descriptors of its nodes.
                    if (sd != null) {
                        int lane = sd.getComputedLaneIndex();
                        laneLeftInsets[lane] = Math.max(
                                laneLeftInsets[lane], sd
                                        .getLeftLaneInset());
                        laneRightInsets[lane] = Math.max(
                                laneRightInsets[lane], sd
                                        .getRightLaneInset());
                        minLaneWidth[lane] = Math.max(
                                minLaneWidth[lane], sd
                                        .getMinimumLaneWidth());
                        laneTightness[lane] = Math.max(
                                laneTightness[lane], sd
                                        .getLaneTightness());
                    }

					cell = cell.succ();
				}
				i++;
			}

			for(i = 0; i < laneCount-1; i++ ) {
				laneNodes[i] = helper.createNode();
				// Two consecutive inner borders lie at least lane i's minimum width apart, and
				// tightness times laneTightnessWeight pulls them together.
				if(i > 0) addSeparationConstraint(laneNodes[i-1], laneNodes[i], minLaneWidth[i], laneTightnessWeight*laneTightness[i], helper, weight, minDist);
			}
			if( laneCount > 1) {
				//minLaneWidth refers to the center position, minDistances refer to the border nodes
				addSeparationConstraint(leftNode, laneNodes[0], minLaneWidth[0]-laneLeftInsets[0], laneTightnessWeight*laneTightness[0], helper, weight, minDist);
				addSeparationConstraint(laneNodes[laneCount-2], rightNode, minLaneWidth[laneCount-1]-laneRightInsets[laneCount-1], laneTightnessWeight*laneTightness[laneCount-1], helper, weight, minDist);
			} else
				//minLaneWidth refers to the center position, minDistances refer to the border nodes
				addSeparationConstraint(leftNode, rightNode, minLaneWidth[0]-laneLeftInsets[0]-laneRightInsets[0], laneTightnessWeight*laneTightness[0], helper, weight, minDist);

			// Every edge between two different lanes, or from a node without a lane, counts as
			// crossing.
			if(laneNodes != null) {
				for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
					Edge edge = ec.edge();
					int indexS = edge.source().index();
					int indexT = edge.target().index();
					//edges between lanes or outside of lanes are crossing edges
					if(lanes[indexS] != lanes[indexT] || lanes[indexS] == -1) {
						crossingEdges.setBool(edge, true);
					}
				}
			}
		}

		// In layers with fixed nodes, both edges of each zero-width placeholder become crossing
		// edges, so the placeholder no longer shares a variable along a zero-width chain and its
		// edge weights are halved.
		if(exactPlacementEnforced && fixedNodesPresent) {
			for(int i = 0; i < layers.size(); i++) {
				Layer layer = layers.getLayer(i);
				boolean fixedNodesInLayer = false;
				ListCell cell = layer.getList().firstCell();
				while( cell != null) {
					Node node = (Node) cell.getInfo();
					if(isFixedNode(graph, layoutData, node, false)) {
						fixedNodesInLayer = true;
						break;
					}
					cell = cell.succ();
				}
				if(fixedNodesInLayer) {
					//release the zero width dummies of layers with fixed nodes
					cell = layer.getList().firstCell();
					while( cell != null) {
						Node node = (Node) cell.getInfo();
						if(isZeroWidthPlaceholder(layoutData, node)) {
							crossingEdges.setBool(node.firstInEdge(), true);
							crossingEdges.setBool(node.firstOutEdge(), true);
						}
						cell = cell.succ();
					}
				}
			}
		}

		// With long segments broken up every edge is a crossing edge, so no variable is shared
		// along a zero-width chain or a selected edge, and every edge weight is halved and scaled
		// by its layer span.
		if( isBreakLongSegmentsEnabled() ) {
			for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				crossingEdges.setBool(ec.edge(), true);
			}
		}

		// The left-to-right edge charges the drawing width; horizontal compaction makes it
		// dominate the objective with weight 100000000.
		int compactionWeight = isHorizontalCompactionEnabled() ? 100000000 : 1;
		if(!baryCenterModeEnabled) {
			weight.setInt(helper.createEdge(leftNode, rightNode), compactionWeight);
		} else {
			// In barycenter mode this edge gets its weight only when lanes exist.
			Edge rightToLeft = helper.createEdge(leftNode, rightNode);
			if(laneCount != 0) weight.setInt(rightToLeft, compactionWeight);
		}
		int swLane = laneCount == 0 ? plainEdgeWeight: swimLaneEdgeWeight;
		// Map each associated node to the helper node shared by its type 12 dummies (upHelper) and
		// by its other associated dummies (downHelper).
		Map upHelper = new HashMap();
		Map downHelper = new HashMap();
		// Up-to-down helper edges whose weight is set later according to the group compaction
		// strategy.
		EdgeList groupSeparationEdges = new EdgeList();
		int sameLayerEdgeCount = 0;
		// Maps a node to the node whose variable it reuses; stays null without critical edges or
		// alignment requests.
		NodeMap targetAlignement = null;
		if(criticalEdges != null || nodesToAlignWith != null) {
			targetAlignement = Maps.createHashedNodeMap();
			for(EdgeCursor ec = graph.edges();ec.ok();ec.next()) {
				Edge e = ec.edge();
				// Each kept edge aligns its target with its source and has its ports at both ends
				// centered, with the other ports of those sides spread evenly.
				if(!crossingEdges.getBool(e)) {
					targetAlignement.set(e.target(), e.source());
					distributeEdgePorts(e, graph, layoutData, 0.5, true);
				}
			}
			// Explicit alignment requests override the ones derived from edges.
			if(nodesToAlignWith != null) {
				for(NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
					Node node = nc.node();
					if(nodesToAlignWith.get(node) != null) {
						targetAlignement.set(node, nodesToAlignWith.get(node));
					}
				}
			}
		}
		// Sweeps each layer left to right and links each node only to the recent nodes it must
		// stay right of: the lastUpper and lastLower variables track side nodes of types 2 and 3,
		// lastNode the last other node not of type 15, lastNormal the last type 0 node, the
		// crossing variables the last type 15 node per side, and the attached variables the last
		// node with edge ends on that side.
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.getLayer(i);
			// lastCenter is the largest center y among upper side nodes since its last reset and
			// lastBottom the smallest among lower side nodes; they decide whether an upper and a
			// lower side node get separated.
			double lastCenter = -Double.MAX_VALUE;
			double lastBottom = Double.MAX_VALUE;
			Node lastLowerNode = null;
			Node lastLowerMapped = null;
			NodeData lastLowerData = null;
			Node lastLowerAssociated = null;
			Node lastUpperNode = null;
			Node lastUpperMapped = null;
			NodeData lastUpperData = null;
			Node lastUpperAssociated = null;
			Node lastNormalNode = null;
			Node lastNormalMapped = null;
			Node lastNode = null;
			Node lastMapped = null;
			Map groupBeginNodes = new HashMap();
			Node lastUpperCrossing = null;
			Node lastUpperAttached = null;
			Node lastLowerCrossing = null;
			Node lastLowerAttached = null;
			// Stacks of associated nodes whose type 12 dummy has been passed in this layer and
			// whose closing dummy has not yet been reached.
			List lastUpResidentHistory = new ArrayList(16);
			List lastDownResidentHistory = new ArrayList(16);
			for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
				Node node = (Node) cell.getInfo();
				int index = node.index();
				NodeData ndp = layoutData.getNodeData(node);
				Node nodeMapped;
				// The variable is chosen in this order: the shared helper for associated dummies,
				// the variable of the node to align with, the predecessor's variable along a kept
				// zero-width chain, and otherwise a new helper node.
				if (isAssociatedDummy(layoutData, node)) {
					NodeData nd = layoutData.getNodeData(node);
					//both dummies of a group share one helper node per side
					if (nd.getType() == 12) {
						Node upHelperNode = (Node) upHelper.get(nd.getAssociatedNode());
						if (upHelperNode == null) {
							upHelperNode = helper.createNode();
							upHelper.put(nd.getAssociatedNode(), upHelperNode);
						}
						nodeMapped = upHelperNode;
						flowNodes[index] = upHelperNode;
						groupBeginNodes.put(nd.getAssociatedNode(), node);
						lastUpResidentHistory.add(nd.getAssociatedNode());
						lastDownResidentHistory.add(nd.getAssociatedNode());
					} else {
						Node downHelperNode = (Node) downHelper.get(nd.getAssociatedNode());
						if (downHelperNode == null) {
							downHelperNode = helper.createNode();
							downHelper.put(nd.getAssociatedNode(), downHelperNode);
						}
						nodeMapped = downHelperNode;
						flowNodes[index] = downHelperNode;
						// A pending type 15 node of the same associated node must stay left of the
						// closing helper.
						if(lastUpperCrossing != null &&
								layoutData.getNodeData(lastUpperCrossing).getAssociatedNode() == nd.getAssociatedNode()) {
							createSeparationEdge(flowNodes[lastUpperCrossing.index()], nodeMapped,
									getMinDistance(graph, layer, lastUpperCrossing, node), 0, helper, weight, minDist);
						}
						if(lastLowerCrossing != null &&
								layoutData.getNodeData(lastLowerCrossing).getAssociatedNode() == nd.getAssociatedNode()) {
							createSeparationEdge(flowNodes[lastLowerCrossing.index()], nodeMapped,
									getMinDistance(graph, layer, lastLowerCrossing, node), 0, helper, weight, minDist);
						}
						// Pops the associated node when it is on top of a stack, closing its span.
						if( lastUpResidentHistory.size() > 0
								&& lastUpResidentHistory.get(lastUpResidentHistory.size()-1) == nd.getAssociatedNode() ) {
							lastUpResidentHistory.remove(lastUpResidentHistory.size()-1);
						}
						if( lastDownResidentHistory.size() > 0
								&& lastDownResidentHistory.get(lastDownResidentHistory.size()-1) == nd.getAssociatedNode() ) {
							lastDownResidentHistory.remove(lastDownResidentHistory.size()-1);
						}
					}
				} else if ( targetAlignement != null && targetAlignement.get(node) != null) {
					// Relies on the node to align with lying in an earlier layer, since flowNodes
					// is filled layer by layer and still holds null for later nodes.
					nodeMapped = flowNodes[((Node)targetAlignement.get(node)).index()];
					flowNodes[index] = nodeMapped;
				} else if ( targetAlignement == null
						&& isZeroWidthPlaceholder(layoutData, node)
						&& isZeroWidthPlaceholder(layoutData, node.firstInEdge().source())
						&& !crossingEdges.getBool(node.firstInEdge())) {
					//Place new node at the same position as it's predecessor
					nodeMapped = flowNodes[node.firstInEdge().source().index()];
					flowNodes[index] = nodeMapped;
				} else {
					nodeMapped = helper.createNode();
					flowNodes[index] = nodeMapped;
				}

				// For nodes not of type 15, minUpperX and minLowerX become the smallest x of this
				// node's edge end points above and below, counting in-edges and upper same-layer
				// edges as above and out-edges and other same-layer edges as below;
				// Double.MAX_VALUE means no edge on that side.
				if(ndp.getType() != 15) {
					double minUpperX = Double.MAX_VALUE;
					double minLowerX = Double.MAX_VALUE;
					if(node.inDegree() > 0) {
						for(Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
							minUpperX = Math.min(minUpperX, graph.getEdgeLayout(e).getTargetPoint().x);
						}
					}
					if(node.outDegree() > 0) {
						for(Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
							minLowerX = Math.min(minLowerX, graph.getEdgeLayout(e).getSourcePoint().x);
						}
					}

					ListCell sameLayerEdgeCell = ndp.getFirstSameLayerEdgeCell();
					if(sameLayerEdgeCell != null) {
						for(ListCell ec = sameLayerEdgeCell; ec != null; ec = ec.succ()) {
							Edge e = (Edge) ec.getInfo();
							double x;
							if(e.source() == node) {
								x = graph.getEdgeLayout(e).getSourcePoint().x;
							} else {
								x = graph.getEdgeLayout(e).getTargetPoint().x;
							}
							EdgeData ed = layoutData.getEdgeData(e);
							if(ed!=null) {
								if(ed.isUpperSameLayerEdge()) minUpperX = Math.min(minUpperX,x); else minLowerX = Math.min(minLowerX,x);
							}
						}
					}

					// A pending lower type 15 node only needs to stay left of this node by the
					// minimum distance less the leftmost lower end point: distance 10 and point x
					// -15 give max(0, -5) = 0. The pending node is then consumed and this node
					// becomes the last one attached below.
					if(minLowerX != Double.MAX_VALUE) {
						if(lastLowerCrossing != null) {
							createSeparationEdge(flowNodes[lastLowerCrossing.index()], nodeMapped,
									Math.max(0.0, getMinDistance(graph, layer, lastLowerCrossing, null)-minLowerX),
									0, helper, weight, minDist);
							lastLowerCrossing = null;
						}
						lastLowerAttached = node;
					}
					// Same handling for the upper side.
					if(minUpperX != Double.MAX_VALUE) {
						if(lastUpperCrossing != null) {
							createSeparationEdge(flowNodes[lastUpperCrossing.index()], nodeMapped,
									Math.max(0.0, getMinDistance(graph, layer, lastUpperCrossing, null)-minUpperX),
									0, helper, weight, minDist);
							lastUpperCrossing = null;
						}
						lastUpperAttached = node;
					}
				}

				// A type 15 node without edges takes the side of its first same-layer edge, or the
				// upper side when it has none; otherwise it is upper exactly when it has in-edges.
				if(ndp.getType() == 15) {
					boolean upper;
					if(node.degree() == 0) {
						ListCell sameLayerEdgeCell = ndp.getFirstSameLayerEdgeCell();
						if(sameLayerEdgeCell != null) {
							upper = this.layoutData.getEdgeData((Edge) sameLayerEdgeCell.getInfo()).isUpperSameLayerEdge();
						} else {
							upper = true;
						}
					} else {
						upper = node.inDegree() > 0;
					}
					if(upper) {
						// Keeps this node right of the rightmost upper end point of the last
						// attached node plus the minimum distance.
						if(lastUpperAttached != null) {
							double upX = -Double.MAX_VALUE;
							for(Edge e = lastUpperAttached.firstInEdge(); e != null; e = e.nextInEdge()) {
								upX = Math.max(upX,graph.getEdgeLayout(e).getTargetPoint().x);
							}
							for(ListCell lc = layoutData.getNodeData(lastUpperAttached).getFirstSameLayerEdgeCell(); lc != null; lc = lc.succ()) {
								Edge sme = (Edge) lc.getInfo();
								double x;
								if(sme.source() == node) x = graph.getEdgeLayout(sme).getSourcePoint().x;
								else x = graph.getEdgeLayout(sme).getTargetPoint().x;
								EdgeData ed = layoutData.getEdgeData(sme);
								if(ed != null && ed.isUpperSameLayerEdge()) upX = Math.max(upX,x);
							}
							//maximum horizontal position of the attached edges, plus minimal distance
							createSeparationEdge(flowNodes[lastUpperAttached.index()], nodeMapped, Math.max(0.0,
									upX+getMinDistance(graph, layer, null, node)),
									0, helper, weight, minDist);
						}
						// Inside an open span, keeps this node half a minimum distance right of
						// the up helper of the innermost span, then clears the stack so only the
						// first such node is linked.
						if(lastUpResidentHistory.size() > 0) {
							Node associated = (Node) lastUpResidentHistory.get(lastUpResidentHistory.size()-1);
							lastUpResidentHistory.clear();
							createSeparationEdge((Node) upHelper.get(associated), nodeMapped,
									getMinDistance(graph, layer, null, node)*0.5, 0, helper, weight, minDist);
						}
						if(lastUpperCrossing != null) {
							createSeparationEdge(flowNodes[lastUpperCrossing.index()], nodeMapped,
									getMinDistance(graph, layer, lastUpperCrossing, node), 0, helper, weight, minDist);
						}
						// This node becomes the pending upper crossing node, and no node is
						// attached above after it yet.
						lastUpperCrossing = node;
						lastUpperAttached = null;
					} else {
						// Mirror of the upper case for the lower side.
						if(lastLowerAttached != null) {
							double downX = -Double.MAX_VALUE;
							for(Edge e = lastLowerAttached.firstOutEdge(); e != null; e = e.nextOutEdge()) {
								downX = Math.max(downX,graph.getEdgeLayout(e).getSourcePoint().x);
							}
							for(ListCell lc = layoutData.getNodeData(lastLowerAttached).getFirstSameLayerEdgeCell(); lc != null; lc = lc.succ()) {
								Edge sme = (Edge) lc.getInfo();
								double x;
								if(sme.source() == node) x = graph.getEdgeLayout(sme).getSourcePoint().x;
								else x = graph.getEdgeLayout(sme).getTargetPoint().x;
								EdgeData ed = layoutData.getEdgeData(sme);
								if(ed != null && !ed.isUpperSameLayerEdge()) downX = Math.max(downX,x);
							}
							createSeparationEdge(flowNodes[lastLowerAttached.index()], nodeMapped, Math.max(0.0,
									downX+getMinDistance(graph, layer, null, node)),
									0, helper, weight, minDist);
						}
						if(lastDownResidentHistory.size() > 0) {
							Node associated = (Node) lastDownResidentHistory.get(lastDownResidentHistory.size()-1);
							lastDownResidentHistory.clear();
							createSeparationEdge((Node) upHelper.get(associated), nodeMapped,
									getMinDistance(graph, layer, null, node)*0.5, 0, helper, weight, minDist);
						}
						if(lastLowerCrossing != null) {
							createSeparationEdge(flowNodes[lastLowerCrossing.index()], nodeMapped,
									getMinDistance(graph, layer, lastLowerCrossing, node), 0, helper, weight, minDist);
						}
						lastLowerCrossing = node;
						lastLowerAttached = null;
					}
				} else {
					//keep the nodes within their lanes
					if(lastNode == null) {
						// The first node of a layer is kept right of its lane's left border by the
						// minimum distance, half its width and the lane's left inset, or right of
						// leftNode when its lane is 0 or none; distance 5, width 40 and inset 10
						// give 35.
						if(lanes[index] > 0) {
							createSeparationEdge(laneNodes[lanes[index]-1], nodeMapped,
									getMinDistance(graph, layer, null, node)+graph.getWidth(node)*0.5+laneLeftInsets[lanes[index]],
									0, helper, weight, minDist);
						} else {
							createSeparationEdge(leftNode, nodeMapped,
									getMinDistance(graph, layer, null, node)+graph.getWidth(node)*0.5, 0, helper, weight, minDist);
						}
					} else {
						// When the lane changes between two neighbours, the node goes right of its
						// lane's left border and the previous node left of its lane's right
						// border; lane 0, the last lane and -1 have no inner border on the side in
						// question.
						int lane = lanes[node.index()];
						int lastLane = lanes[lastNode.index()];
						if(lastLane != lane) {
							if(lane > 0 && lane <= laneNodes.length) {
								createSeparationEdge(laneNodes[lane-1], nodeMapped,
										getMinDistance(graph, layer, null, node)+laneLeftInsets[lane]+graph.getWidth(node)*0.5,
										0, helper, weight, minDist);
							}
							if(lastLane >= 0 && lastLane < laneNodes.length) {
								createSeparationEdge(lastMapped, laneNodes[lastLane],
										getMinDistance(graph, layer, lastNode, null)+laneRightInsets[lastLane]+graph.getWidth(lastNode)*0.5,
										0, helper, weight, minDist);
							}
						}
					}
				}

				// Side nodes of types 2 and 3 are chained per side; weight 1 between two side
				// nodes of the same associated node pulls them together.
				if (ndp.getType() == 2 || ndp.getType() == 3) {
					Node associatedNode;
					if(ndp.getType() != 15) {
						associatedNode = ndp.getAssociatedNode();
					} else {
						associatedNode = lastNormalNode;
					}
					// Type 2 nodes are upper when they have in-edges; type 3 nodes take the side
					// of their associated same-layer edge.
					boolean upper;
					if(ndp.getType() == 2 || ndp.getType() == 15) {
						upper = node.inDegree() > 0;
					} else {
						upper = layoutData.getEdgeData(ndp.getAssociatedEdge()).isUpperSameLayerEdge();
					}
					if(upper) {
						// Chains after the previous upper side node or, when there is none, after
						// lastNode by half its width plus the minimum distance.
						if(lastUpperMapped != null) {
							createSeparationEdge(lastUpperMapped, nodeMapped, getMinDistance(graph, layer, lastUpperNode, node),
									lastUpperAssociated == associatedNode ? 1 : 0, helper, weight, minDist);
						} else if(lastMapped != null) {
							createSeparationEdge(lastMapped, nodeMapped,
									graph.getWidth(lastNode)*0.5+getMinDistance(graph, layer, lastNode, node),
									lastNode == associatedNode ? 1 : 0, helper, weight, minDist);
						}
						lastCenter = Math.max(lastCenter, graph.getCenterY(node));
						// A lower side node of another associated node whose tracked center y is
						// at most this node's center y is separated from it as well, and
						// lastBottom is reset so this happens once.
						if(lastLowerMapped != null && lastLowerAssociated != associatedNode
								&& lastBottom <= graph.getCenterY(node)) {
							createSeparationEdge(lastLowerMapped, nodeMapped, getMinDistance(graph, layer, lastLowerNode, node),
									0, helper, weight, minDist);
							lastBottom = Double.MAX_VALUE;
						}
						if(ndp.getType() != 15) {
							lastUpperAssociated = associatedNode;
						}
						lastUpperNode = node;
						lastUpperData = ndp;
						lastUpperMapped = nodeMapped;
					} else {
						// Mirror of the upper case: chains after the previous lower side node or
						// lastNode, and separates from an upper side node of another associated
						// node whose tracked center y is at least this node's.
						if(lastLowerMapped != null) {
							createSeparationEdge(lastLowerMapped, nodeMapped, getMinDistance(graph, layer, lastLowerNode, node),
									lastLowerAssociated == associatedNode ? 1 : 0, helper, weight, minDist);
						} else if(lastMapped != null) {
							createSeparationEdge(lastMapped, nodeMapped,
									graph.getWidth(lastNode)*0.5+getMinDistance(graph, layer, lastNode, node),
									lastNode == associatedNode ? 1 : 0, helper, weight, minDist);
						}
						lastBottom = Math.min(lastBottom, graph.getCenterY(node));
						if(lastUpperMapped != null && lastUpperAssociated != associatedNode
								&& lastCenter >= graph.getCenterY(node)) {
							createSeparationEdge(lastUpperMapped, nodeMapped, getMinDistance(graph, layer, lastUpperNode, node),
									0, helper, weight, minDist);
							lastCenter = -Double.MAX_VALUE;
						}
						lastLowerNode = node;
						lastLowerMapped = nodeMapped;
						lastLowerData = ndp;
						if(ndp.getType() != 15) {
							lastLowerAssociated = associatedNode;
						}
					}
				} else if (ndp.getType() != 15) {
					if(lastLowerMapped != null) {
						createSeparationEdge(lastLowerMapped, nodeMapped,
								graph.getWidth(node)*0.5+getMinDistance(graph, layer, lastLowerNode, node),
								lastLowerData.getType() != 15 && lastLowerData.getAssociatedNode() == node ? 1 : 0,
								helper, weight, minDist);
						lastBottom = Double.MAX_VALUE;
						lastLowerMapped = null;
						lastLowerData = null;
						lastLowerNode = null;
						lastLowerAssociated = null;
					}
					if(lastUpperMapped != null) {
						createSeparationEdge(lastUpperMapped, nodeMapped,
								graph.getWidth(node)*0.5+getMinDistance(graph, layer, lastUpperNode, node),
								lastUpperData.getType() != 15 && lastUpperData.getAssociatedNode() == node ? 1 : 0,
								helper, weight, minDist);
						lastCenter = -Double.MAX_VALUE;
						lastUpperMapped = null;
						lastUpperData = null;
						lastUpperNode = null;
						lastUpperAssociated = null;
					}
					// Neighbours are separated by half of both widths plus the minimum distance:
					// widths 30 and 50 with distance 10 give 50, stored as 50 × 2520 = 126000.
					if(lastMapped != null) {
						createSeparationEdge(lastMapped, nodeMapped,
								0.5*(graph.getWidth(lastNode)+graph.getWidth(node))+getMinDistance(graph, layer, lastNode, node),
								0, helper, weight, minDist);
					}
					// A type 0 node is also kept right of the previous type 0 node when the last
					// variable placed is a different one.
					if(ndp.getType() == 0) {
						if(lastNormalMapped != null && lastNormalMapped != lastMapped) {
							createSeparationEdge(lastNormalMapped, nodeMapped,
									0.5*(graph.getWidth(lastNormalNode)+graph.getWidth(node))+getMinDistance(graph, layer, lastNormalNode, node),
									0, helper, weight, minDist);
						}
						lastNormalMapped = nodeMapped;
						lastNormalNode = node;
					}
					// For a type 13 node, the shared up and down helpers of its associated node
					// get one separation edge of at least the minimum distance between the span's
					// opening dummy and this node.
					if(ndp.getType() == 13) {
						Node associatedNode = ndp.getAssociatedNode();
						Node upHelperNode = (Node) upHelper.get(associatedNode);
						Node downHelperNode = (Node) downHelper.get(associatedNode);
						if(!helper.containsEdge(upHelperNode, downHelperNode)) {
							groupSeparationEdges.add(createSeparationEdge(upHelperNode, downHelperNode,
									getMinDistance(graph, layer, (Node) groupBeginNodes.get(associatedNode), node),
									0, helper, weight, minDist));
						}
					}
					lastMapped = nodeMapped;
					lastNode = node;
				}

				// For each same-layer edge whose two ends have variables, adds a weight 1 edge
				// from the opposite end to this node; while the opposite end has no variable yet
				// the edge is skipped, so it is added when the later of the two nodes is reached.
				if( ndp.sameLayerEdgeCount() > 0) {
					for(ListCell ec = ndp.getFirstSameLayerEdgeCell(); ec != null; ec = ec.succ()) {
						Edge sameLayerEdge = (Edge) ec.getInfo();
						Node opp = sameLayerEdge.opposite(node);
						Node mappedSource = flowNodes[node.index()];
						Node mappedTarget = flowNodes[opp.index()];
						if(mappedSource != null && mappedTarget != null) {
							createSeparationEdge(mappedTarget, mappedSource, getMinDistance(graph, layer, opp, node), 1, helper, weight, minDist);
							sameLayerEdgeCount++;
						}
					}
				}
			}
			// The last node of a layer stays left of rightNode and of its lane's right border;
			// lanes hold -1 when no lane exists, so laneNodes is only read once it was created.
			if(lastNode != null) {
				createSeparationEdge(lastMapped, rightNode, getMinDistance(graph, layer, lastNode, null)+graph.getWidth(lastNode)*0.5,
						0, helper, weight, minDist);
				int lastIndex = lastNode.index();
				if(lanes[lastIndex] >= 0 && lanes[lastIndex] < laneNodes.length) {
					createSeparationEdge(lastMapped, laneNodes[lanes[lastIndex]],
							getMinDistance(graph, layer, lastNode, null)+laneRightInsets[lanes[lastIndex]]+graph.getWidth(lastNode)*0.5,
							0, helper, weight, minDist);
				}
			}
		}

		// Weights of the graph edges in the objective, indexed by edge index; 0 means the edge
		// adds nothing.
		int[] flows = new int[graph.E()];

		// Orders edges by the position of their target, so the median out-edge ends at the middle
		// position.
		Comparator targetPositionComparator = new Comparator() {

			public int compare(Object obj1, Object obj2) {
				Edge edge1 = (Edge)obj1;
				Edge edge2 = (Edge)obj2;
				NodeData nd1 = SimplexNodePlacer.this.layoutData.getNodeData(edge1.target());
				NodeData nd2 = SimplexNodePlacer.this.layoutData.getNodeData(edge2.target());
				return nd1.getPosition() - nd2.getPosition();
			}

		};
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node endNode = nc.node();
			// Sorting reorders the node's out-edge list in the graph; it only happens for odd
			// degrees, where a single median exists.
			boolean restoreN = endNode.outDegree() % 2 == 1;
			if (restoreN) endNode.sortOutEdges(targetPositionComparator);

			//the median edge of an odd number of edges gets an extra weight
			int count = -endNode.outDegree()/2;
			// count runs upward from -degree/2, so for degree 3 it takes -1, 0, 1 and the second
			// edge, the median, gets the bonus.
			for (Edge edge = endNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
				int idx = edge.index();
				Node srcNode = flowNodes[edge.source().index()];
				Node tgtNode = flowNodes[edge.target().index()];
				// An edge whose ends share a variable keeps weight 0.
				if (srcNode != tgtNode) {
					int eWeight = edgeWeightUnit;
					// A kept edge between two zero-width placeholders gets the lane-dependent
					// weight, 800 with lanes or 16000 without; one from a placeholder to another
					// node gets 41.
					if(!crossingEdges.getBool(edge)) {
						boolean zwpSource = isZeroWidthPlaceholder(layoutData, edge.source());
						boolean zwpTarget = isZeroWidthPlaceholder(layoutData, edge.target());
						if (zwpSource && zwpTarget) eWeight = swLane;
						else if (zwpSource) eWeight++;
					}
					// Median bonus: 40 + 4 × 40 = 200.
					if (restoreN && count == 0) eWeight += edgeWeightUnit*4;
					flows[idx] = eWeight;
				}
				count++;
			}
		}

		Comparator sourcePositionComparator = new Comparator() {

			public int compare(Object obj1, Object obj2) {
				Edge edge1 = (Edge)obj1;
				Edge edge2 = (Edge)obj2;
				NodeData nd1 = SimplexNodePlacer.this.layoutData.getNodeData(edge1.source());
				NodeData nd2 = SimplexNodePlacer.this.layoutData.getNodeData(edge2.source());
				return nd1.getPosition() - nd2.getPosition();
			}

		};
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node endNode = nc.node();
			// The median in-edge of an odd in-degree gets the same bonus of 160, on top of any
			// bonus from its source side.
			boolean restoreN = endNode.inDegree() % 2 == 1;
			if (restoreN) {
				endNode.sortInEdges(sourcePositionComparator);

				int count = -endNode.inDegree()/2;
				for (Edge edge = endNode.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
					Node srcNode = flowNodes[edge.source().index()];
					Node tgtNode = flowNodes[edge.target().index()];
					if (srcNode != tgtNode && count == 0) {
						flows[edge.index()] += edgeWeightUnit*4;
					}
					count++;
				}
			}
		}

		// The base weight shrinks by 10 % for each edge beyond the first at the source's out side
		// and the target's in side, by at most 80 %: out-degree 3 and in-degree 2 give 40 × 0.7 =
		// 28. Crossing edges are halved and, with long segment breaking, scaled by layer span over
		// layer count minus 1, so a span of 2 among 5 layers gives × 0.25. Placeholder sources add
		// 2, and a positive base weight never ends below 1.
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			int index = e.index();
			double baseWeight = flows[index];
			double weightVal = baseWeight*(1.0-0.1*Math.min(8,e.source().outDegree()+e.target().inDegree()-2));
			if(crossingEdges.getBool(e)) {
				double lengthFactor = 1.0;
				if(isBreakLongSegmentsEnabled()) {
					// Uses the associated edge's ends when there is one, so every piece of a long
					// edge gets the factor of its full span.
					Edge assocEdge = this.layoutData.getEdgeData(e).getAssociatedEdge();
					Node realSource, realTarget;
					if(assocEdge != null) {
						realSource = assocEdge.source();
						realTarget = assocEdge.target();
					} else {
						realSource = e.source();
						realTarget = e.target();
					}
					NodeData sourceData = this.layoutData.getNodeData(realSource);
					NodeData targetData = this.layoutData.getNodeData(realTarget);
					if(sourceData != null && targetData != null) {
						lengthFactor = (double) Math.abs(targetData.getLayer()-sourceData.getLayer())/(layers.size()-1);
					}
				}
				weightVal *= 0.5*lengthFactor;
			}
			if(isZeroWidthPlaceholder(this.layoutData,e.source()) && weightVal > 0.0)
				weightVal += 2.0;
			flows[index] = (int) (baseWeight > 0.0 ? Math.max(1.0, weightVal) : 0.0);
		}
		//Reduce the weight of swimlane-crossings
		if( laneNodes != null ) {
			// The compound assignment truncates: 28 × 0.5 gives 14, and the default factor 0 gives
			// 0, which the gadget loop below skips.
			for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				Edge edge = ec.edge();
				int srcLane = lanes[edge.source().index()];
				int tgtLane = lanes[edge.target().index()];
				if((srcLane != tgtLane) && srcLane >= 0 && tgtLane >= 0) {
					int index = edge.index();
					flows[index] *= swimLaneCrossingWeight;
				}
			}
		}

		// Adds one gadget per edge with positive weight: a new node with edges to both ends'
		// variables, each of weight w. For port offsets xs > xt the edge to the target needs
		// distance xs − xt, and the cheapest gadget position makes the cost w times the horizontal
		// gap between the two port points plus a constant, so vertical edges cost least. Example:
		// xs = 10 and xt = 0 put 25200 on the target edge, and the cost is lowest when the target
		// variable lies 25200 right of the source variable.
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			for (Edge e = nc.node().firstOutEdge(); e != null; e = e.nextOutEdge()) {
				int index = e.index();
				int w = flows[index];
				if (w <= 0) continue;
				//Maybe the whole edge collapsed into a single node
				Node src = flowNodes[e.source().index()];
				Node tgt = flowNodes[e.target().index()];
				if (src == tgt) continue;
				Node node = helper.createNode();
				externalEdgeNodes[index] = node;

				Edge eSrc = helper.createEdge(node, src);
				Edge eTgt = helper.createEdge(node, tgt);
				weight.setInt(eSrc, w);
				weight.setInt(eTgt, w);

				double xs = COORDINATE_SCALE * graph.getSourcePointRel(e).getX();
				double xt = COORDINATE_SCALE * graph.getTargetPointRel(e).getX();
				if (xs > xt) {
					int diff = (int) Math.rint(xs - xt);
					minDist.setInt(eSrc, 0);
					minDist.setInt(eTgt, diff);
				} else {
					int diff = (int) Math.rint(xt - xs);
					minDist.setInt(eSrc, diff);
					minDist.setInt(eTgt, 0);
				}
			}
		}

		// Each fixed node gets the same kind of gadget towards the shared group node, with its
		// scaled center x as distance, so the cheapest solution puts its variable that far right
		// of the group node; a negative center moves the distance to the group node's side. The
		// weight 32000 makes leaving the sketch position costly.
		if(compactionEnabled && fixedNodesPresent) {
			//Calculate relative distances between all fixed nodes
			groupNode = helper.createNode();
			int gw = fixedNodeWeight;
			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();
				if(isFixedNode(graph, layoutData, node,false)) {
					Node fixedFlow = flowNodes[node.index()];
					Node groupFlow = helper.createNode();
					Edge groupSrcEdge = helper.createEdge(groupFlow, groupNode);
					Edge groupTargetEdge = helper.createEdge(groupFlow, fixedFlow);
					weight.setInt(groupSrcEdge, gw);
					weight.setInt(groupTargetEdge, gw);
					double minDistSrc = COORDINATE_SCALE * graph.getCenterX(node);
					double minDistTarget = 0.0d;
					if(minDistSrc > minDistTarget) {
						int sMin = (int) Math.rint(minDistSrc - minDistTarget);
						minDist.setInt(groupSrcEdge, 0);
						minDist.setInt(groupTargetEdge, sMin);
					} else {
						int sMin = (int) Math.rint(minDistTarget - minDistSrc);
						minDist.setInt(groupSrcEdge, sMin);
						minDist.setInt(groupTargetEdge, 0);
					}
				}
			}
		}

		// With GROUP_COMPACTION_MAX the up-to-down group edges get twice the sum of all helper
		// weights, counting 0 as 1, so shortening group spans outweighs everything else: a sum of
		// 5000 gives 10000 each. Otherwise they get weight 1.
		if(groupCompactionStrategy == GROUP_COMPACTION_MAX) {
			//group edges outweigh all other edges together
			int weightSum = 0;
			for(EdgeCursor ec = helper.edges(); ec.ok(); ec.next()) {
				int w = weight.getInt(ec.edge());
				weightSum += (w == 0 ? 1 : w);
			}
			for(EdgeCursor ec = groupSeparationEdges.edges(); ec.ok(); ec.next()) {
				weight.setInt(ec.edge(), 2*weightSum);
			}
		} else {
			for(EdgeCursor ec = groupSeparationEdges.edges(); ec.ok(); ec.next()) {
				weight.setInt(ec.edge(), 1);
			}
		}

		// Barycenter mode solves twice, the second time with all helper edges reversed, and places
		// each node at the average of the two solutions.
		if(baryCenterModeEnabled) {
			int[] x = new int[helper.N()];
			// Whatever remains of the budget since the pass started.
			long timeRemaining = maximalDuration - System.currentTimeMillis() + startTime;
			RankAssignments.simplex(helper, Maps.createIndexNodeMap(x), weight, minDist, timeRemaining);

			if(groupNode != null) {
				// Passing the negated group node value corrects the fixed nodes relative to the
				// group node.
				adjustFixedNodePositions(graph, layers, layoutData, -x[groupNode.index()], x, flowNodes);
			}

			//second run in the opposite direction
			int[] x2 = new int[helper.N()];
			// Reversing every helper edge turns each constraint around, so the second solution is
			// a mirror image that is negated afterwards.
			for (EdgeCursor ec = helper.edges(); ec.ok(); ec.next()) {
				Edge edge = ec.edge();
				helper.reverseEdge(edge);
			}

			// After the full reversal each gadget node has two in-edges; both are turned back to
			// point at the edge ends, and their minimum distances are swapped.
			for(int i = 0; i < externalEdgeNodes.length; i++) {
				Node node = externalEdgeNodes[i];
				if(node != null) {
					Edge inEdge = node.firstInEdge();
					Edge outEdge = inEdge.nextInEdge();
					helper.reverseEdge(inEdge);
					helper.reverseEdge(outEdge);
					int tmpDist = minDist.getInt(inEdge);
					minDist.setInt(inEdge, minDist.getInt(outEdge));
					minDist.setInt(outEdge, tmpDist);
				}
			}

			timeRemaining = maximalDuration - System.currentTimeMillis() + startTime;
			RankAssignments.simplex(helper, Maps.createIndexNodeMap(x2), weight, minDist, timeRemaining);
			for(int i = 0; i < x2.length; i++) {
				// Negation brings the mirrored solution back into the direction of the first one.
				x2[i] = -x2[i];
			}

			if(groupNode != null) {
				adjustFixedNodePositions(graph, layers, layoutData, -x2[groupNode.index()], x2, flowNodes);
			}

			// With a group node, subtracting both group node values puts the group node at 0 in
			// the sum; without one, each run's left border value is the lowest x minus minimum
			// distance over the edges now entering leftNode, and their negated sum is the offset.
			int xOffsetMin;
			if(groupNode != null)
				xOffsetMin = - (x[groupNode.index()]+x2[groupNode.index()]);
			else {
				xOffsetMin = Integer.MAX_VALUE;
				int xOffsetMax = Integer.MAX_VALUE;

				// After the reversal the edges from leftNode enter it, so their sources are the
				// nodes kept right of the left border.
				if(leftNode.inDegree() > 0) {
					for(Edge inEdge = leftNode.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
						int index = inEdge.source().index();
						int minDistance = minDist.getInt(inEdge);
						xOffsetMin = Math.min(xOffsetMin, x[index]-minDistance);
						xOffsetMax = Math.min(xOffsetMax, x2[index]-minDistance);
					}
					xOffsetMin = -(xOffsetMin+xOffsetMax);
				} else {
					xOffsetMin = 0;
				}
			}

			// Halves the sum of both runs and removes the scale: 25200 and 30240 with offset 0
			// give 55440 × 0.5 / 2520 = 11.
			double factor = 0.5d/(double)COORDINATE_SCALE;
			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();
				Node flowNode = flowNodes[node.index()];
				int index = flowNode.index();

				// fixed nodes keep their positions
				if(groupNode == null || !isFixedNode(graph, layoutData, node,false)) {
					graph.setCenter(node, (x[index]+x2[index]+xOffsetMin)*factor, graph.getCenterY(node));
				}
			}
			// The inset arrays are reused for the lane borders, so laneLeftInsets[i] and
			// laneRightInsets[i] become the left and right x of lane i. The first lane starts its
			// left inset left of leftNode, each inner border ends one lane and starts the next,
			// and the last lane's right inset is extended by rightNode's x.
			if(laneNodes != null) {
				laneLeftInsets[0] = (x[leftNode.index()]+x2[leftNode.index()]+xOffsetMin)*factor - laneLeftInsets[0];
				for(int i = 0; i < laneNodes.length; i++) {
					int index = laneNodes[i].index();
					laneRightInsets[i] = (x[index]+x2[index]+xOffsetMin)*factor;
					if( i > 0) laneLeftInsets[i] = laneRightInsets[i-1];
				}
				if(laneNodes.length > 0) {
					laneLeftInsets[laneNodes.length] = laneRightInsets[laneNodes.length-1];
				}
				laneRightInsets[laneNodes.length] += (x[rightNode.index()]+x2[rightNode.index()]+xOffsetMin)*factor;
			}
		} else {
			int[] x = new int[helper.N()];
			long timeRemaining = maximalDuration - System.currentTimeMillis() + startTime;
			RankAssignments.simplex(helper, Maps.createIndexNodeMap(x), weight, minDist, timeRemaining);

			double factor = 1.0d/(double)COORDINATE_SCALE;
			int xOffsetMin;
			// Shifting by minus the group node value moves each fixed node's variable to its
			// scaled sketch center before the correction.
			if(groupNode != null) {
				xOffsetMin = - x[groupNode.index()];
				adjustFixedNodePositions(graph, layers, layoutData, xOffsetMin, x, flowNodes);
			} else if(leftNode.outDegree() > 0) {
				int minX = Integer.MAX_VALUE;

				for(Edge edge = leftNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
					int index = edge.target().index();
					int minDistance = minDist.getInt(edge);
					minX = Math.min(minX, x[index]-minDistance);
				}
				xOffsetMin = -minX;
			} else {
				xOffsetMin = 0;
			}

			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();
				Node flowNode = flowNodes[node.index()];
				int index = flowNode.index();

				// fixed nodes keep their positions
				if(groupNode == null || !isFixedNode(graph, layoutData, node,false)) {
					graph.setCenter(node, (xOffsetMin+x[index])*factor, graph.getCenterY(node));
				}
			}

			// Lists the in side and out side of every node with its edge count and sorts them
			// ascending; the loop below relies on that order.
			if(isEdgeStraighteningOptimizationEnabled()) {
				YList nodeSides = new YList();
				for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
					Node node = nc.node();
					nodeSides.add(new NodeSideEntry(node, false, node.inDegree()));
					nodeSides.add(new NodeSideEntry(node, true, node.outDegree()));
				}
				nodeSides.sort(new Comparator() {
					public int compare(Object obj, Object obj2) {
						double d = ((NodeSideEntry) obj).degree-((NodeSideEntry) obj2).degree;
						if(d < 0) {
							return -1;
						} else if(d > 0) {
							return 1;
						} else {
							return 0;
						}
					}
				});

				//relocate ports of node sides with the lowest number of edges first
				for(YCursor cursor = nodeSides.cursor(); cursor.ok(); cursor.next()) {
					NodeSideEntry sideEntry = (NodeSideEntry) cursor.current();
					distributeNodePorts(sideEntry.node, graph, this.layoutData, 0.5, sideEntry.outgoing);
				}
			}

			// Same border conversion as in barycenter mode, without averaging.
			if(laneNodes != null) {
				laneLeftInsets[0] = (x[leftNode.index()]+xOffsetMin)*factor-laneLeftInsets[0];
				for(int i = 0; i < laneNodes.length; i++) {
					laneRightInsets[i] = (x[laneNodes[i].index()]+xOffsetMin)*factor;
					if(i > 0) laneLeftInsets[i] = laneRightInsets[i-1];
				}
				if(laneNodes.length > 0) {
					laneLeftInsets[laneNodes.length] = laneRightInsets[laneNodes.length-1];
				}
				laneRightInsets[laneNodes.length] += (x[rightNode.index()]+xOffsetMin)*factor;
			}
		}

		// Writes each lane's left border and width to the descriptor of every node in it.
		if(laneNodes != null) {
			for(int i = 0; i < layers.size(); i++) {
				int index = 0;
				ListCell cell = layers.getLayer(i).getList().firstCell();
				while( cell != null) {
					Node node = (Node) cell.getInfo();
					order[node.index()] = index++;
					SwimLaneDescriptor sd = this.layoutData.getNodeData(node)
							.getSwimLaneDescriptor();
					if(sd != null) {
						int lane = sd.getComputedLaneIndex();
						sd.setComputedLanePosition(laneLeftInsets[lane]);
						sd.setComputedLaneWidth(laneRightInsets[lane]-laneLeftInsets[lane]);
					}
					cell = cell.succ();
				}
			}
		}

		// Clears the per-run fields.
		this.layoutData = null;
		this.distanceCalculator = null;
	}

	/**
	 * Moves fixed nodes' variables onto their sketch x and drags the free nodes along, layer by
	 * layer from left to right. nodeX is the sketch center minus the current position relative to
	 * the offset, and correctionMaxBlockSize holds the previous fixed node's move. Nodes before
	 * the first fixed node follow it only when it moves left, and nodes after the last one only
	 * when it moved right.
	 */
	private void adjustFixedNodePositions(LayoutGraph graph, Layers layers, LayoutDataProvider layoutData, int offset, int[] x, Node[] flowNodes) {
		if(!exactPlacementEnforced) return;
		for(int j = 0; j < layers.size(); j++) {
			Layer layer = layers.getLayer(j);

			ListCell alignTo = null;
			int correctionMaxBlockSize = 0;
			ListCell cell = layer.getList().firstCell();
			while(cell != null) {
				Node node = (Node) cell.getInfo();
				if(isFixedNode(graph, layoutData, node,false)) {
					int nodeX = (int) Math.rint(graph.getCenterX(node)*COORDINATE_SCALE)-(offset + x[flowNodes[node.index()].index()]);

					if(nodeX != 0 || correctionMaxBlockSize != 0) {
						if(alignTo == null) {
							if(nodeX < 0) {
								ListCell c2 = layer.getList().firstCell();
								while(c2 != cell) {
									x[flowNodes[((Node)c2.getInfo()).index()].index()] += nodeX;
									c2 = c2.succ();
								}
							}
						} else {
							// capacityPlus compares this fixed node's move with the previous
							// one's; a negative value means the space between them shrinks.
							int capacityPlus = nodeX-correctionMaxBlockSize;
							if(capacityPlus < 0) {
								//interpolate the nodes between the two fixed nodes
								int lastPrecedingFree = 1;
								// amount is the previous fixed node's old position, since its
								// correction is already applied, and amount2 this node's old
								// position; each node between keeps its fraction of the way. Old
								// positions 0, 50 and 100 with moves +20 and -10 put the middle
								// node at 20 + 0.5 × 70 = 55.
								int amount = x[flowNodes[((Node)alignTo.getInfo()).index()].index()]-correctionMaxBlockSize;
								int amount2 = x[flowNodes[node.index()].index()];
								ListCell c2 = alignTo.succ();
								while( c2 != cell ) {
									Node n2 = ((Node)c2.getInfo());
									double rel = ((double)(x[flowNodes[n2.index()].index()]-amount))/(amount2-amount);
									x[flowNodes[n2.index()].index()] = amount+correctionMaxBlockSize+(int) Math.rint(rel*(amount2+nodeX-(amount+correctionMaxBlockSize)));
									c2 = c2.succ();
									lastPrecedingFree++;
								}
							} else if(correctionMaxBlockSize > 0) {
								// When the space grows, the nodes between move by the previous
								// correction plus half the extra space: moves of +10 and +30 shift
								// them by 20.
								int m = correctionMaxBlockSize + capacityPlus/2;
								ListCell c2 = alignTo.succ();
								while( c2 != cell) {
									Node n2 = ((Node)c2.getInfo());
									x[flowNodes[n2.index()].index()] += m;
									c2 = c2.succ();
								}
							}
						}
						x[flowNodes[node.index()].index()] += nodeX;
					}
					alignTo = cell;
					correctionMaxBlockSize = nodeX;
				}
				cell = cell.succ();
			}
			if(correctionMaxBlockSize > 0 && alignTo != null) {
				cell = alignTo.succ();
				while( cell != null) {
					Node n2 = ((Node)cell.getInfo());
					x[flowNodes[n2.index()].index()] += correctionMaxBlockSize;
					cell = cell.succ();
				}
			}
		}
	}

	/**
	 * Rounds the strength to the nearest int weight.
	 */
	private void addSeparationConstraint(
			Node src, Node tgt, double minDistance, double strength, Graph helper, EdgeMap weight, EdgeMap minDist) {
		createSeparationEdge(src, tgt, minDistance, (int) Math.rint(strength), helper, weight, minDist);
	}

	/**
	 * Adds a helper edge requiring tgt to lie at least minDistance right of src; the distance is
	 * scaled and rounded up, so 0.5 becomes 1260 and 0.0001 still becomes 1, while zero or
	 * negative distances become 0.
	 */
	private Edge createSeparationEdge(
			Node src, Node tgt, double minDistance, int strength, Graph helper, EdgeMap weight, EdgeMap minDist) {
		Edge e = helper.createEdge(src, tgt);
		weight.setInt(e, strength);
		if(minDistance > 0.0) {
			//round up so that the scaled distance never gets too small
			minDist.setInt(e, (int) Math.ceil(COORDINATE_SCALE * minDistance));
		} else {
			minDist.setInt(e, 0);
		}
		return e;
	}

	/**
	 * A null fromNode or toNode stands for the border on that side. Returns 0 between two fixed
	 * nodes under exact placement, else the calculator's distance, with negative results and a
	 * missing calculator giving 0.
	 */
	protected double getMinDistance(LayoutGraph graph, Layer layer, Node fromNode, Node toNode) {
		//important for exact placement:
		//if both nodes are fixed, then no minimum distance has to be observed
		if(exactPlacementEnforced && fromNode != null && toNode != null &&
				isFixedNode(graph, layoutData, fromNode,false) && isFixedNode(graph, layoutData, toNode,false)) {
			return 0;
		} else {
			if(distanceCalculator != null) {
				double result = distanceCalculator.getMinDistance(graph, layer, layoutData, fromNode, toNode);
				if(result >= 0.0) return result;
			}
			return 0.0;
		}
	}

	public boolean isBreakLongSegmentsEnabled() {
		return breakLongSegmentsEnabled;
	}

	public void setBreakLongSegmentsEnabled(boolean breakLongSegmentsEnabled) {
		this.breakLongSegmentsEnabled = breakLongSegmentsEnabled;
	}

	/**
	 * Moves the given edge's port to the center of its source's side and of its target's side and
	 * spaces the other ports of each side evenly to both sides. step is half the node width
	 * divided by the port count plus sideGap, and balanced uses the larger side's count on both
	 * sides. Width 60, two ports left, one right and sideGap 0.5 give step 30 / 2.5 = 12, left
	 * ports at -12 and -24 and the right port at 12.
	 */
	private void distributeEdgePorts(Edge edge, LayoutGraph graph, LayoutDataProvider layoutData, double sideGap, boolean balanced) {
		// Only runs when both port constraints are absent or weak and on the south side at the
		// source and the north side at the target.
		if(!hasFreeSidePorts(layoutData.getEdgeData(edge), false)) {
			return;
		}

		//the port of the edge goes to the center, the other ports are spread to both sides
		YList ports = collectSourcePorts(edge.source(), layoutData, graph);
		YList leftPorts = new YList();
		YList rightPorts = new YList();
		boolean found = false;
		for(YCursor cursor = ports.cursor(); cursor.ok(); cursor.next()) {
			EdgePortEnd portEnd = (EdgePortEnd) cursor.current();
			if(portEnd.matchesEdge(edge)) {
				found = true;
				portEnd.setStartPointRel(new YPoint(0.0, portEnd.getStartPointRel().y));
			} else if(!found) {
				leftPorts.add(portEnd);
			} else {
				rightPorts.add(portEnd);
			}
		}
		double halfWidth = graph.getWidth(edge.source()) / 2.0;
		double step = halfWidth / ((balanced ? Math.max(leftPorts.size(), rightPorts.size()) : leftPorts.size()) + sideGap);
		double pos = 0.0;
		// Reversed so the port nearest the center gets the first step.
		leftPorts.reverse();
		for(YCursor cursor = leftPorts.cursor(); cursor.ok(); cursor.next()) {
			EdgePortEnd portEnd = (EdgePortEnd) cursor.current();
			pos -= step;
			portEnd.setStartPointRel(new YPoint(pos, portEnd.getStartPointRel().y));
		}
		int rightCount = balanced ? Math.max(leftPorts.size(), rightPorts.size()) : rightPorts.size();
		step = halfWidth / (rightCount + sideGap);
		pos = 0.0;
		for(YCursor cursor = rightPorts.cursor(); cursor.ok(); cursor.next()) {
			EdgePortEnd portEnd = (EdgePortEnd) cursor.current();
			pos += step;
			portEnd.setStartPointRel(new YPoint(pos, portEnd.getStartPointRel().y));
		}

		// Same spreading for the ports entering the target.
		ports = collectTargetPorts(edge.target(), layoutData, graph);
		leftPorts = new EdgeList();
		rightPorts = new EdgeList();
		found = false;
		for(YCursor cursor = ports.cursor(); cursor.ok(); cursor.next()) {
			EdgePortEnd portEnd = (EdgePortEnd) cursor.current();
			if(portEnd.matchesEdge(edge)) {
				found = true;
				portEnd.setEndPointRel(new YPoint(0.0, portEnd.getEndPointRel().y));
			} else if(!found) {
				leftPorts.add(portEnd);
			} else {
				rightPorts.add(portEnd);
			}
		}
		halfWidth = graph.getWidth(edge.target()) / 2.0;
		step = halfWidth / ((balanced ? Math.max(leftPorts.size(), rightPorts.size()) : leftPorts.size()) + sideGap);
		pos = 0.0;
		leftPorts.reverse();
		for(YCursor cursor = leftPorts.cursor(); cursor.ok(); cursor.next()) {
			EdgePortEnd portEnd = (EdgePortEnd) cursor.current();
			pos -= step;
			portEnd.setEndPointRel(new YPoint(pos, portEnd.getEndPointRel().y));
		}
		rightCount = balanced ? Math.max(leftPorts.size(), rightPorts.size()) : rightPorts.size();
		step = halfWidth / (rightCount + sideGap);
		pos = 0.0;
		for(YCursor cursor = rightPorts.cursor(); cursor.ok(); cursor.next()) {
			EdgePortEnd portEnd = (EdgePortEnd) cursor.current();
			pos += step;
			portEnd.setEndPointRel(new YPoint(pos, portEnd.getEndPointRel().y));
		}
	}

	// describes a reference to an end of an edge (node + edge)
	private static class EdgePortEnd {
		/**
		 * In source port lists the start node is the node whose ports are collected, in target
		 * port lists the end node is; reversed swaps which edge end counts as start, which
		 * same-layer edges need when the node is their other end.
		 */
		private Edge edge;
		private PortConstraint startPort; // expected port of the start node
		private PortConstraint endPort; // expected port of the edges end node
		private LayoutGraph graph;
		private boolean reversed;

		private EdgePortEnd(Edge edge, LayoutGraph graph, LayoutDataProvider layoutData, boolean reversed) {
			this.edge = edge;
			this.graph = graph;
			EdgeData ed = layoutData.getEdgeData(edge);
			// Port constraints are swapped together with the ends.
			this.startPort = reversed ? ed.getTPC() : ed.getSPC();
			this.endPort = reversed ? ed.getSPC() : ed.getTPC();
			this.reversed = reversed;
		}

		public Node getStartNode() {
			return reversed ? edge.target() : edge.source();
		}

		public Node getEndNode() {
			return !reversed ? edge.target() : edge.source();
		}

		public PortConstraint getStartPort() {
			return startPort;
		}

		public PortConstraint getEndPort() {
			return endPort;
		}

		public Edge getEdge() {
			return edge;
		}

		public boolean matchesEdge(Edge edge) {
			return this.edge.equals(edge);
		}

		public YPoint getStartPointAbs() {
			return reversed ? graph.getTargetPointAbs(edge) : graph.getSourcePointAbs(edge);
		}

		public void setStartPointAbs(YPoint point) {
			if(reversed) {
				graph.setTargetPointAbs(edge, point);
			} else {
				graph.setSourcePointAbs(edge, point);
			}
		}

		public YPoint getEndPointAbs() {
			return !reversed ? graph.getTargetPointAbs(edge) : graph.getSourcePointAbs(edge);
		}

		public void setEndPointAbs(YPoint point) {
			if(!reversed) {
				graph.setTargetPointAbs(edge, point);
			} else {
				graph.setSourcePointAbs(edge, point);
			}
		}

		public YPoint getStartPointRel() {
			return reversed ? graph.getTargetPointRel(edge) : graph.getSourcePointRel(edge);
		}

		public void setStartPointRel(YPoint point) {
			if(reversed) {
				graph.setTargetPointRel(edge, point);
			} else {
				graph.setSourcePointRel(edge, point);
			}
		}

		public YPoint getEndPointRel() {
			return !reversed ? graph.getTargetPointRel(edge) : graph.getSourcePointRel(edge);
		}

		public void setEndPointRel(YPoint point) {
			if(!reversed) {
				graph.setTargetPointRel(edge, point);
			} else {
				graph.setSourcePointRel(edge, point);
			}
		}

	}

	/**
	 * One side of a node with its number of edges; outgoing true stands for the out side.
	 */
	private static class NodeSideEntry {
		Node node;
		boolean outgoing;
		int degree;

		private NodeSideEntry(Node node, boolean outgoing, int degree) {
			this.node = node;
			this.outgoing = outgoing;
			this.degree = degree;
		}
	}

	/**
	 * Pins each port whose edge's other end lies strictly inside this node's x range to that x, so
	 * the edge runs vertically, provided there is room as DEFAULT_GAP requires. Ports between
	 * pinned ones form blocks that spreadPorts distributes. Example: node from 0 to 100, first
	 * port's other end at 40 and three ports after it: 40 > 3 and 60 > 12, so it is pinned at 40.
	 */
	private void distributeNodePorts(Node node, LayoutGraph graph, LayoutDataProvider layoutData, double minSideDist, boolean outgoing) {
		double minX = graph.getX(node);
		double maxX = minX+graph.getWidth(node);

		if(outgoing) {
			YList output = collectSourcePorts(node, layoutData, graph);
			YList spreadingList = new YList();
			double lastPortEnd = minX;
			YList blocks = new YList();
			YList currentBlock = new YList();

			int toCheck = output.size();
			YCursor cursor1 = output.cursor();
			for(; cursor1.ok(); cursor1.next()) {
				EdgePortEnd outportStart = (EdgePortEnd) cursor1.current();
				toCheck--;

				double fixedSpot = outportStart.getEndPointAbs().x;
				boolean fixed = isPortWithinNodeBounds(outportStart, graph, true);

				if( fixed && fixedSpot > lastPortEnd &&
							(fixedSpot-lastPortEnd) > DEFAULT_GAP*( currentBlock.size()+1) &&
							(maxX-fixedSpot) > DEFAULT_GAP*( toCheck+1) ) {
					lastPortEnd = outportStart.getEndPointAbs().x;
					outportStart.setStartPointAbs(new YPoint(lastPortEnd, outportStart.getStartPointAbs().y));
					spreadingList.add(outportStart);
					// The ports collected since the last pinned one form the block before this
					// pinned port.
					blocks.add(currentBlock);
					currentBlock = new YList();
				} else {
					currentBlock.add(outportStart);
				}
			}

			// Without any pinned port nothing moves.
			if(!spreadingList.isEmpty()) {
				//Add the last block as well
				blocks.add(currentBlock);

				spreadPorts((EdgePortEnd[]) spreadingList.toArray(new EdgePortEnd[spreadingList.size()]),
					blocks, graph, true, minSideDist, false);
			}
		} else {
			// Same for the in side, with the roles of start and end swapped.
			YList input = collectTargetPorts(node, layoutData, graph);
			YList spreadingList = new YList();
			double lastPortEnd = minX;
			YList blocks = new YList();
			YList currentBlock = new EdgeList();

			int toCheck = input.size();
			YCursor cursor1 = input.cursor();
			for(; cursor1.ok(); cursor1.next()) {
				EdgePortEnd portEnd = (EdgePortEnd) cursor1.current();
				toCheck--;

				double fixedSpot = portEnd.getStartPointAbs().x;
				boolean fixed = isPortWithinNodeBounds(portEnd, graph, false);

				if( fixed && fixedSpot > lastPortEnd &&
							(fixedSpot-lastPortEnd) > DEFAULT_GAP*( currentBlock.size()+1) &&
							(maxX-fixedSpot) > DEFAULT_GAP*( toCheck+1) ) {
					lastPortEnd = portEnd.getStartPointAbs().x;
					portEnd.setEndPointAbs(new YPoint(lastPortEnd, portEnd.getEndPointAbs().y));
					spreadingList.add(portEnd);
					blocks.add(currentBlock);
					currentBlock = new YList();
				} else {
					currentBlock.add(portEnd);
				}
			}

			if(!spreadingList.isEmpty()) {
				//Add the last block as well
				blocks.add(currentBlock);
				spreadPorts(
						(EdgePortEnd[]) spreadingList.toArray(new EdgePortEnd[spreadingList.size()]),
						blocks, graph, false, minSideDist, false);
			}
		}
	}

	/**
	 * source true checks the other end's x against this node's rectangle and needs a start
	 * constraint that is absent or weak and on the south side; false does the same for the in side
	 * with a weak north constraint. The x must lie strictly inside the node's width.
	 */
	private static boolean isPortWithinNodeBounds(EdgePortEnd portEnd, LayoutGraph graph, boolean source) {
		if( source ) {
			YRectangle r = graph.getRectangle(portEnd.getStartNode());
			double x = portEnd.getEndPointAbs().x;
			return (portEnd.getStartPort() == null
				|| !portEnd.getStartPort().isStrong()
				&& portEnd.getStartPort().isAtSouth())
			&&	x > r.getX() && x < r.getX() + r.getWidth();
		}
		YRectangle r = graph.getRectangle(portEnd.getEndNode());
		double x = portEnd.getStartPointAbs().x;
		return (portEnd.getEndPort() == null
			|| !portEnd.getEndPort().isStrong()
			&& portEnd.getEndPort().isAtNorth())
		&&	x > r.getX() && x < r.getX() + r.getWidth();
	}

	/**
	 * Distributes the free ports of each block evenly between the fixed ports that bound the block.
	 *
	 * @param ports the fixed ports, sorted by their x coordinate
	 * @param blocks a list of lists, one block of free ports before each fixed port and one after the last
	 * @param output whether the ports lie at the start nodes of the port ends
	 * @param minDistToSide the distance to the sides of the node, relative to the distances between the ports
	 * @param applyToEdges whether every block is spread as if it had the size of the largest block
	 */
	private void spreadPorts(
			EdgePortEnd[] ports, YList blocks, LayoutGraph graph, boolean output, double minDistToSide,
			boolean applyToEdges) {
		// blocks must hold ports.length + 1 lists.
		if (ports == null || ports.length == 0) {
			return;
		}

		int maxBlockSize = 0;
		YCursor cursor;

		if( applyToEdges ) {
			cursor = blocks.cursor();
			while(cursor.ok()) { //get all blocks
				maxBlockSize = Math.max(maxBlockSize, ((YList)cursor.current()).size()) ;
				cursor.next();
			}
		}

		//Apply spreading algorithm onto the blocks
		double lastPos = output
			? graph.getX(ports[0].getStartNode())
			: graph.getX(ports[0].getEndNode());
		cursor = blocks.cursor();
		// Each block before pinned port i is placed right to left from it with step dx: the first
		// block divides the gap to the node's left side by its size plus minDistToSide, later
		// blocks by their size plus 1. Left side 0, pinned port at 40, three free ports and 0.5
		// give dx 40 / 3.5 ≈ 11.43, so ports at about 28.57, 17.14 and 5.71.
		for (int i = 0; i < ports.length; i++) {
			double pos = output ? ports[i].getStartPointAbs().x : ports[i].getEndPointAbs().x;
			YList currentBlock = (YList) cursor.current();
			if(!currentBlock.isEmpty()) {
				int currentBlockSize = applyToEdges ? maxBlockSize : currentBlock.size();

				double dx = (pos - lastPos) / ( i == 0 ? ( currentBlockSize + minDistToSide) : currentBlockSize + 1);
				double currentPos = pos;
				currentBlock.reverse();//, since we traverse from left to right, but place the ports from right to left
				for(YCursor c = currentBlock.cursor(); c.ok(); c.next()) {
					EdgePortEnd portEnd = (EdgePortEnd) c.current();
					currentPos -= dx;
					if (output)
						portEnd.setStartPointAbs(new YPoint(currentPos, portEnd.getStartPointAbs().y));
					else
						portEnd.setEndPointAbs(new YPoint(currentPos, portEnd.getEndPointAbs().y));
				}
			}
			lastPos = pos;
			cursor.next();
		}

		//now set it for the remaining end
		YList currentBlock = (YList) cursor.current();
		// The block after the last pinned port is placed left to right, its step being the space
		// to the node's right side divided by its size plus minDistToSide.
		if(!currentBlock.isEmpty()) {
			EdgePortEnd peerPortEnd = ports[ports.length-1];
			double maxX = output
				? graph.getX(peerPortEnd.getStartNode()) + graph.getWidth(peerPortEnd.getStartNode())
				: graph.getX(peerPortEnd.getEndNode()) + graph.getWidth(peerPortEnd.getEndNode());
			double currentBlockSize = applyToEdges ? maxBlockSize : currentBlock.size();
			double dx = (maxX - lastPos) / (currentBlockSize + minDistToSide);

			double currentPos = lastPos;
			for(YCursor c = currentBlock.cursor(); c.ok(); c.next()) {
				EdgePortEnd portEnd = (EdgePortEnd) c.current();
				currentPos += dx;
				if (output)
					portEnd.setStartPointAbs(new YPoint(currentPos, portEnd.getStartPointAbs().y));
				else
					portEnd.setEndPointAbs(new YPoint(currentPos, portEnd.getEndPointAbs().y));
			}
		}
	}

	/**
	 * isCyclePhase lets strong constraints pass as long as they sit on the south side at the
	 * source and the north side at the target.
	 */
	private static boolean hasFreeSidePorts(EdgeData ed, boolean isCyclePhase) {
		return
				(ed.getSPC() == null ||
						((!ed.getSPC().isStrong() || isCyclePhase) && ed.getSPC().isAtSouth()))
				&&
				(ed.getTPC() == null ||	((
						!ed.getTPC().isStrong() || isCyclePhase) && ed.getTPC().isAtNorth()));
	}

	/**
	 * Collects the out-edges without a strong source constraint and the same-layer edges with a
	 * south port at this node, the latter reversed when this node is their target, sorted by the x
	 * of their point at this node.
	 */
	private YList collectSourcePorts(Node node, LayoutDataProvider layoutData, LayoutGraph graph) {
		YList sourcePorts = new YList();
		for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
			Edge outEdge = ec.edge();
			EdgeData ed = layoutData.getEdgeData(outEdge);
			if (ed.getSPC() == null || !ed.getSPC().isStrong()) {
				sourcePorts.add(new EdgePortEnd(outEdge, graph, layoutData, false));
			}
		}

		NodeData nd = layoutData.getNodeData(node);
		if (nd.sameLayerEdgeCount() > 0) {
			ListCell sameLayerEdgeCell = nd.getFirstSameLayerEdgeCell();
			while(sameLayerEdgeCell != null) {
				Edge e = (Edge) sameLayerEdgeCell.getInfo();
				EdgeData ed = layoutData.getEdgeData(e);
				if (e.source() == node && ed.getSPC() != null && ed.getSPC().getSide() == PortConstraint.SOUTH) {
					sourcePorts.add(new EdgePortEnd(e, graph, layoutData, false));
				} else if (e.target() == node && ed.getTPC() != null && ed.getTPC().getSide() == PortConstraint.SOUTH) {
					sourcePorts.add(new EdgePortEnd(e, graph, layoutData, true));
				}
				sameLayerEdgeCell = sameLayerEdgeCell.succ();
			}
		}

		sourcePorts.sort(new Comparator() {
			public int compare(Object obj, Object obj2) {
				final EdgePortEnd portEnd1 = (EdgePortEnd) obj;
				final EdgePortEnd portEnd2 = (EdgePortEnd) obj2;

				double d = portEnd1.getStartPointAbs().x - portEnd2.getStartPointAbs().x;
				if(d < 0) {
					return -1;
				} else if(d > 0) {
					return 1;
				} else {
					return 0;
				}
			}

		});

		return sourcePorts;
	}

	/**
	 * Mirror for the in side: in-edges without a strong target constraint and same-layer edges
	 * with a north port here, sorted by the x of their point at this node.
	 */
	private YList collectTargetPorts(Node node, LayoutDataProvider layoutData, LayoutGraph graph) {
		YList targetPorts = new EdgeList();
		for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
			Edge inEdge = ec.edge();
			EdgeData ed = layoutData.getEdgeData(inEdge);
			if (ed.getTPC() == null || !ed.getTPC().isStrong()) {
				targetPorts.add(new EdgePortEnd(inEdge, graph, layoutData, false));
			}
		}

		NodeData nd = layoutData.getNodeData(node);
		if (nd.sameLayerEdgeCount() > 0) {
			ListCell sameLayerEdgeCell = nd.getFirstSameLayerEdgeCell();
			while(sameLayerEdgeCell != null) {
				Edge e = (Edge) sameLayerEdgeCell.getInfo();
				EdgeData ed = layoutData.getEdgeData(e);
				if (e.target() == node && ed.getTPC() != null && ed.getTPC().getSide() == PortConstraint.NORTH) {
					targetPorts.add(new EdgePortEnd(e, graph, layoutData, false));
				} else if (e.source() == node && ed.getSPC() != null && ed.getSPC().getSide() == PortConstraint.NORTH) {
					targetPorts.add(new EdgePortEnd(e, graph, layoutData, true));
				}
				sameLayerEdgeCell = sameLayerEdgeCell.succ();
			}
		}

		targetPorts.sort(new Comparator() {
			public int compare(Object obj, Object obj2) {
				final EdgePortEnd portEnd1 = (EdgePortEnd) obj;
				final EdgePortEnd portEnd2 = (EdgePortEnd) obj2;

				double d = portEnd1.getEndPointAbs().x - portEnd2.getEndPointAbs().x;
				if(d < 0) {
					return -1;
				} else if(d > 0) {
					return 1;
				} else {
					return 0;
				}
			}

		});
		return targetPorts;
	}

	/**
	 * For each layer below the first, turns weighted in-edges into candidates and lets breakCycles
	 * mark a set of them where no two cross or share an end. Every in-edge is reset to false
	 * first, so only the picked edges end up marked.
	 */
	private void markFeedbackEdges(LayoutGraph graph, Layers layers, LayoutDataProvider layoutData, EdgeMap marks, DataProvider nodesToAlignWith) {
		int[] upToDatePosition = new int[graph.nodeCount()];
		int nLayers = layers.size();
		int index = 0;

		//reset the positions
		for(NodeCursor nc = layers.getLayer(0).getList().nodes(); nc.ok(); nc.next()) {
			upToDatePosition[nc.node().index()] = index++;
		}

		for (int i = 1; i<nLayers; i++) {
			YList forbidden = new YList();
			index = 0;
			for(NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
				Node n = nc.node();
				upToDatePosition[n.index()] = index++;
				for(EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
					Edge inEdge = ec.edge();
					EdgeData ed = layoutData.getEdgeData(inEdge);
					marks.setBool(inEdge, false);
					double weight = getEdgeWeight(graph, inEdge, layoutData, nodesToAlignWith);
					// Only edges with positive weight and port constraints on the fitting sides
					// compete.
					if (weight > 0.0 && hasFreeSidePorts(ed, true)) {
						// The field named position gets the source's position in its layer and the
						// field named layer the target's.
						EdgeVertex v = new EdgeVertex(
							upToDatePosition[inEdge.source().index()],
							upToDatePosition[inEdge.target().index()],
							inEdge, weight
						);
						forbidden.add(v);
					}
				}
			}
			breakCycles(forbidden, marks);
		}
	}


	/**
	 * The critical value of the associated edge, or of the edge itself, plus 1 when the target is
	 * asked to align with the source; without critical edges only that 1 or 0.
	 */
	private int getEdgeWeight(LayoutGraph graph, Edge inEdge, LayoutDataProvider layoutData, DataProvider nodesToAlignWith) {
		EdgeData ed = layoutData.getEdgeData(inEdge);
		Edge associatedEdge = ed.getAssociatedEdge();
		if (associatedEdge == null) associatedEdge = inEdge;
		DataProvider criticalEdges = graph.getDataProvider(IncrementalHierarchicLayouter.CRITICAL_EDGE_DPKEY);
		boolean nodeAlignment = nodesToAlignWith != null && nodesToAlignWith.get(inEdge.target()) == inEdge.source();
		if (criticalEdges != null) {
			return criticalEdges.getInt(associatedEdge) + (nodeAlignment ? 1 : 0);
		}
		if (nodeAlignment) return 1;
		return 0;
	}

	/**
	 * Builds a conflict graph with one node per candidate and an edge for each pair hasInversion
	 * reports, then greedily takes the heaviest remaining candidate, marks its edge and removes it
	 * with its neighbours, so no two marked edges conflict.
	 */
	private void breakCycles(YList forbidden, EdgeMap reversedEdges) {
		Graph g = new Graph();
		NodeMap node2EdgeVertex = Maps.createHashedNodeMap();

		YCursor cursor = forbidden.cursor();
		while(cursor.ok()) {
			EdgeVertex ev = (EdgeVertex) cursor.current();
			ev.node = g.createNode();
			node2EdgeVertex.set(ev.node, ev);
			cursor.next();
		}

		// Sorted by target position, so the inner loop stops at the first candidate with a larger
		// one; each pair is thus checked from the candidate whose target position is larger or
		// equal.
		YList layerComparatorList = new YList(forbidden);
		layerComparatorList.sort(new LayerComparator());
		for(YCursor ec = forbidden.cursor(); ec.ok(); ec.next()) {
			EdgeVertex ev = (EdgeVertex) ec.current();
			for( YCursor c = layerComparatorList.cursor(); c.ok(); c.next()) {
				EdgeVertex ev2 = (EdgeVertex) c.current();
				if(ev2 != ev) {
					if(ev2.layer > ev.layer) {
						break;
					}
					// containsEdge prevents a second edge for a pair already linked the other way.
					if(hasInversion(ev, ev2) && !g.containsEdge(ev2.node, ev.node)) {
						g.createEdge(ev.node, ev2.node);
					}
				}
			}
		}
		// pickNextVertex relies on this descending weight order.
		layerComparatorList.sort(new DescendingWeightComparator());
		for(EdgeVertex ev = pickNextVertex(layerComparatorList); ev != null; )  {
			reversedEdges.setBool(ev.edge, true);
			// Neighbours are removed and their node set to null, which pickNextVertex treats as
			// gone.
			for( NodeCursor nc = ev.node.neighbors(); nc.ok(); nc.next() ) {

				EdgeVertex ev2 = (EdgeVertex) node2EdgeVertex.get(nc.node());
				g.removeNode(ev2.node);
				ev2.node = null;
			}
			g.removeNode(ev.node);
			ev = pickNextVertex(layerComparatorList);
		}
	}

	/**
	 * Among the candidates with the highest remaining weight, returns and removes the first one of
	 * smallest conflict degree, or null when none remains. Weights 5 with degree 3, 5 with degree
	 * 1, then 4: the second one is picked and the scan stops at 4.
	 */
	private EdgeVertex pickNextVertex(YList list) {
		double maxWeight = - Double.MAX_VALUE;
		int minDegree = Integer.MAX_VALUE;
		ListCell bestCell = null;
		// the list is sorted by descending weight, so the scan ends at the first lighter vertex
		for (ListCell c = list.firstCell(); c != null; c = c.succ()) {
			EdgeVertex v = (EdgeVertex) c.getInfo();
			if(v.node != null) {
				if(!(v.weight >= maxWeight)) {
					break;
				}
				if(v.node.degree() < minDegree) {
					maxWeight = v.weight;
					minDegree = v.node.degree();
					bestCell = c;
				}
			}
		}
		if (bestCell == null) return null;
		return (EdgeVertex) list.removeCell(bestCell);
	}

	/**
	 * Two candidates conflict when they share a source or a target position, or when their order
	 * at the top is the opposite of their order at the bottom, which means they cross.
	 */
	private static boolean hasInversion(EdgeVertex ev, EdgeVertex ev2) {
		if(ev.position == ev2.position || ev.layer == ev2.layer) {
			return true;
		}
		if((ev.position > ev2.position &&  ev.layer < ev2.layer) ||
				(ev.position < ev2.position && ev.layer > ev2.layer)) {
			return true;
		}
		return false;
	}

	/**
	 * A candidate edge; node is its conflict graph node and becomes null once it is removed as a
	 * neighbour.
	 */
	static class EdgeVertex {
		int position;
		int layer;
		double weight;
		EdgeList edgeList;
		Edge edge;
		Node node;

		EdgeVertex(int position, int layer, Edge edge, double forbiddenWeight) {
			this.position = position;
			this.layer = layer;
			this.edgeList = new EdgeList();
			this.edge = edge;
			this.weight = forbiddenWeight;
		}
	}

	/**
	 * Ascending by the layer field.
	 */
	private static class LayerComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			EdgeVertex v1 = (EdgeVertex) obj1;
			EdgeVertex v2 = (EdgeVertex) obj2;
			int d = v1.layer-v2.layer;
			if(d < 0) {
				return -1;
			} else if(d > 0) {
				return 1;
			} else {
				return 0;
			}

		}

	}

	/**
	 * Heavier candidates first.
	 */
	private static class DescendingWeightComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			EdgeVertex v1 = (EdgeVertex) obj1;
			EdgeVertex v2 = (EdgeVertex) obj2;
			double d = v1.weight-v2.weight;
			if(d < 0) {
				return 1;
			} else if(d > 0) {
				return -1;
			} else {
				return 0;
			}

		}

	}
}
