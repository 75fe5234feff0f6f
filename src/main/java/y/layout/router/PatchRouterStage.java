package y.layout.router;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.GraphPartitionManager;
import y.util.Maps;

/**
 * Layout stage for a core layout algorithm that contains an {@link y.layout.router.OrthogonalEdgeRouter}.
 * For large graphs, it partitions the nodes with a kd tree, routes the edges between partitions with the
 * occupied regions represented by dummy nodes, and then invokes the core layout algorithm once for each partition.
 */
public class PatchRouterStage extends AbstractLayoutStage
{
	private static final boolean debugEnabled = false;
	
	private int activationThreshold = 1000;
	
	/**
	 * Initializes new instance with <b>layouter</b> as core layout algorithm.
	 * @param layouter the core layout algorithm
	 */
	public PatchRouterStage(Layouter layouter)
	{
		setCoreLayouter(layouter);
	}
	
	/**
	 * Delegates to the core layout algorithm.
	 * @see Layouter#canLayout(LayoutGraph)
	 */
	public boolean canLayout(LayoutGraph layoutGraph)
	{
		return getCoreLayouter().canLayout(layoutGraph);
	}
	
	/**
	 * Sets the threshold for the sum of node and edge count below which the stage runs the core layout
	 * algorithm directly without patch calculation. The default value is 1000.
	 * @param activationThreshold the new activation threshold
	 */
	public void setActivationThreshold(int activationThreshold)
	{
		this.activationThreshold = activationThreshold;
	}
	
	/**
	 * Returns the current activation threshold
	 * @see #setActivationThreshold(int) 
	 */
	public int getActivationThreshold()
	{
		return this.activationThreshold;
	}
	
	/**
	 * Executes the core layout algorithm repeatedly on sections of the graph.
	 * @throws IllegalStateException if the core layout algorithm contains no OrthogonalEdgeRouter
	 */
	public void doLayout(final LayoutGraph graph)
	{
		OrthogonalEdgeRouter router = findOrthogonalRouter();
		if (router == null) {
			throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
		}
		if (!isPatchApplicable(graph, router)) {
			getCoreLayouter().doLayout(graph);
			return;
		}
		NodeMap partitions = graph.createNodeMap();

		// try doubling the maximum partition size and keep the one that yields the fewest patches
		int bestPartitions = Integer.MAX_VALUE;
		int maxSize = Math.max(2, Math.min(getActivationThreshold()/4, 200));
		int minPartitionSize = maxSize;
		int size = bestPartitions;
		Set patches;
		for (int i = minPartitionSize; i <= Math.max(minPartitionSize, 2000); i *= 2) {
			size = partitionNodes(graph, partitions, i);
			int avgPartitionSize = graph.N() / size;
			patches = selectGridCells(graph, partitions);
			if (patches != null && patches.size() < bestPartitions && avgPartitionSize<bestPartitions) {
				bestPartitions = patches.size();
				maxSize = i;
			}
		}
		size = partitionNodes(graph, partitions, maxSize);
		patches = selectGridCells(graph, partitions);
		
		// mark edges between partitions and their end nodes as board elements and hide the others
		NodeMap boardNodes = graph.createNodeMap();
		EdgeMap boardEdges = graph.createEdgeMap();
		EdgeList boardEdgeList = new EdgeList();
		NodeList hiddenNodes = new NodeList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (partitions.getInt(e.source()) != partitions.getInt(e.target())) {
				boardEdges.setBool(e, true);
				boardEdgeList.add(e);
				boardNodes.setBool(e.source(), true);
				boardNodes.setBool(e.target(), true);
			}
		}
		GraphHider eh = new GraphHider(graph);
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			if (!boardEdges.getBool(ec.edge())) {
				eh.hide(ec.edge());
			}
		}
		GraphHider nh = new GraphHider(graph);
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (!boardNodes.getBool(nc.node())) {
				nh.hide(nc.node());
			}
		}
		// the patches are represented by temporary nodes
		List hyperNodes = null;
		if (patches != null) {
			hyperNodes = new ArrayList(patches.size());
			for (Iterator iterator = patches.iterator(); iterator.hasNext();) {
				Rectangle2D patch = (Rectangle2D) iterator.next();
				Node n = graph.createNode();
				hyperNodes.add(n);
				graph.setSize(n, patch.getWidth(), patch.getHeight());
				graph.setLocation(n, patch.getX(), patch.getY());
			}
		}
		getCoreLayouter().doLayout(graph);
		if (hyperNodes != null) {
			for (Iterator iterator = hyperNodes.iterator(); iterator.hasNext();) {
				Node n = (Node) iterator.next();
				graph.removeNode(n);
			}
		}
		nh.unhideAll();
		eh.unhideAll();

		byte osoa = router.getSphereOfAction();
		Object kSelectedEdgesDpKey = router.getSelectedEdgesDpKey();
		DataProvider oldSel = graph.getDataProvider(kSelectedEdgesDpKey);
		router.setSphereOfAction((byte) 2);
		graph.addDataProvider(kSelectedEdgesDpKey, DataProviders.createNegatedDataProvider(boardEdges));
		
		GraphPartitionManager graphPartitionManager = new GraphPartitionManager(graph, partitions);
		graphPartitionManager.hideAll();
		NodeList unhiddenNodes = new NodeList();
		EdgeList unhiddenEdges = new EdgeList();
		
		for (int i = 0; i < size; i++) {
			Integer partition = new Integer(i);
			graphPartitionManager.unhidePartition(partition);
			unhideEdgesInRegion(unhiddenEdges, unhiddenNodes, boardEdgeList, graph);
			// here, the partition will be laid out
			getCoreLayouter().doLayout(graph);
			hideElements(unhiddenEdges, unhiddenNodes, graph);
			graphPartitionManager.hidePartition(partition);
		}
		graphPartitionManager.unhideAll();
		if (oldSel != null) {
			graph.addDataProvider(kSelectedEdgesDpKey, oldSel);
		} else {
			graph.removeDataProvider(kSelectedEdgesDpKey);
		}
		router.setSphereOfAction(osoa);
		graph.disposeEdgeMap(boardEdges);
		graph.disposeNodeMap(boardNodes);
		graph.disposeNodeMap(partitions);
	}

	/**
	 * traverses the stages down to find an OrthogonalEdgeRouter
	 */
	OrthogonalEdgeRouter findOrthogonalRouter()
	{
		Layouter aux = getCoreLayouter();
		while (aux instanceof LayoutStage) {
			if (aux instanceof OrthogonalEdgeRouter) {
				return (OrthogonalEdgeRouter) aux;
			}
			aux = ((LayoutStage) aux).getCoreLayouter();
		}
		return null;
	}

	void hideElements(EdgeList eList, NodeList nList, LayoutGraph graph)
	{
		while (!eList.isEmpty())
			graph.hide(eList.popEdge());
		while (!nList.isEmpty()) {
			graph.hide(nList.popNode());
		}
	}

	/**
	 * Collects all edges crossing the current layout rectangle and lists unhidden edges and nodes in unhiddenEdges and
	 * unhiddenNodes respectively. Only considers edges in candidateEdges.
	 */
	void unhideEdgesInRegion(EdgeList unhiddenEdges, NodeList unhiddenNodes, EdgeList candidateEdges, LayoutGraph graph)
	{
		Rectangle2D rect = new Rectangle2D.Double();
		unhiddenEdges.clear();
		unhiddenNodes.clear();
		
		// establish bounding box of partition
		final Rectangle2D boundingBox = LayoutTool.getBoundingBox(graph, graph.nodes());
		boundingBox.setFrame(boundingBox.getX() - 10, boundingBox.getY() - 10, boundingBox.getWidth() + 20, boundingBox.getHeight() + 20);
		// find edges that enter partition bounding box and unhide them
		for (EdgeCursor ec = candidateEdges.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			for (YCursor pc = graph.getPathList(e).cursor(); pc.ok(); pc.next()) {
				YPoint p = (YPoint) pc.current();
				if (boundingBox.contains(p.x, p.y)) {
					unhiddenEdges.add(e);
					if (e.source().getGraph() == null) {
						graph.unhide(e.source());
						unhiddenNodes.add(e.source());
					}
					if (e.target().getGraph() == null) {
						graph.unhide(e.target());
						unhiddenNodes.add(e.target());
					}
					graph.unhide(e);
					break;
				}
			}
			// unhide end nodes whose bounds intersect the partition bounding box
			NodeLayout nl = graph.getLayout(e.source());
			rect.setFrame(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
			if (e.source().getGraph() == null && boundingBox.intersects(rect)) {
				graph.unhide(e.source());
				unhiddenNodes.add(e.source());
			}
			nl = graph.getLayout(e.target());
			rect.setFrame(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
			if (e.target().getGraph() == null && boundingBox.intersects(rect)) {
				graph.unhide(e.target());
				unhiddenNodes.add(e.target());
			}
		}
	}

	/**
	 * partitions the nodes of the graph by their coordinates using a kd tree. Stores each node's partition index in
	 * part NodeMap. The maximum number of nodes per partition is determined by maxElements.
	 * @return the number of partitions
	 */
	int partitionNodes(LayoutGraph graph, NodeMap part, int maxElements)
	{
		Node[] nodes = graph.getNodeArray();
		Comparator xf = new CoordinateComparator(graph, true);
		Comparator yf = new CoordinateComparator(graph, false);
		return kdPartition(part, maxElements, nodes, 0, nodes.length, xf, yf, true, 0);
	}

	/**
	 * Helper method for kD search tree based partitioning.
	 * @return the new number of partitions
	 */
	int kdPartition(NodeMap part, int maxElements, Node[] nodes, int start, int end, Comparator xf, Comparator yf,
					boolean sortByX, int index)
	{
		int nodeCount = end - start - 1;
		if (nodeCount < maxElements) {
			for (int i = start; i < end; i++) {
				part.setInt(nodes[i], index);
			}
			index++;
		} else {
			Arrays.sort(nodes, start, end, sortByX ? xf : yf);
			index = kdPartition(part, maxElements, nodes, start, start + (nodeCount / 2), xf, yf, !sortByX, index);
			index = kdPartition(part, maxElements, nodes, (start + (nodeCount / 2)), end, xf, yf, !sortByX, index);
		}
		return index;
	}

	static class CoordinateComparator implements Comparator
	{
		LayoutGraph graph;
		boolean sortByX;

		CoordinateComparator(LayoutGraph graph, boolean sortByX)
		{
			this.graph = graph;
			this.sortByX = sortByX;
		}

		public int compare(Object o, Object o1)
		{
			double delta = sortByX ? graph.getX((Node) o) - graph.getX((Node) o1)
								  : graph.getY((Node) o) - graph.getY((Node) o1);
			if (delta > 0) {
				return 1;
			} else if (delta < 0) {
				return -1;
			} else {
				delta = !sortByX ? graph.getX((Node) o) - graph.getX((Node) o1)
							 : graph.getY((Node) o) - graph.getY((Node) o1);
				if (delta > 0) {
					return 1;
				} else if (delta < 0) {
					return -1;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * Calculates the average side length of the nodes in the given graph.
	 */
	double averageNodeSize(LayoutGraph partition)
	{
		double result = 0;
		if (partition.isEmpty())
			return 0;
		for (NodeCursor nc = partition.nodes(); nc.ok(); nc.next()) {
			result += partition.getWidth(nc.node()) + partition.getHeight(nc.node());
		}
		result /= partition.N() * 2;
		return result;
	}

	/**
	 * Determines grid cells of occupied regions. The size of grid cells is determined in multiple steps, in order to reduce
	 * the number of occupied grid cells.
	 * @param part the partition index of each node; end nodes of edges between different partitions are board nodes
	 */
	Set selectGridCells(LayoutGraph graph, DataProvider part)
	{
		// calculate initial cellSize: average node size
		double cellSize = averageNodeSize(graph);
		Set cells = null;
		NodeMap boardNodes = Maps.createIndexNodeMap(new boolean[graph.N()]);
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (part.getInt(e.source()) != part.getInt(e.target())) {
				boardNodes.setBool(e.source(), true);
				boardNodes.setBool(e.target(), true);
			}
		}
		cells = collectGridCells(graph, boardNodes, cellSize);
		if (cells == null) {
			return null;
		}
		// determine best grid cell size that allows for a grid cell COUNT minima
		double bestCellSize = cellSize;
		double bestCellNumber = cells.size();
		double initialCellSize = cellSize;
		// try cells smaller than the average node size if they enable a lower number of cells
		for (cellSize = initialCellSize / 2; cellSize > 10; cellSize /= 2) {
			cells = collectGridCells(graph, boardNodes, cellSize);
			if (cells != null && cells.size() < bestCellNumber) {
				bestCellNumber = cells.size();
				bestCellSize = cellSize;
			}
		}
		// try bigger cells up to a size of 1000
		for (cellSize = initialCellSize * 2; cellSize < 1000; cellSize *= 2) {
			cells = collectGridCells(graph, boardNodes, cellSize);
			if (cells != null && cells.size() < bestCellNumber) {
				bestCellNumber = cells.size();
				bestCellSize = cellSize;
			}
		}
		cells = collectGridCells(graph, boardNodes, bestCellSize);
		return cells;
	}
	
	/**
	 * Generates a grid based on the given cellsize and returns the merged regions occupied by
	 * non-board nodes, or null if there are none.
	 * @param part marks the board nodes
	 * @param cellSize the grid size
	 */
	Set collectGridCells(LayoutGraph graph, DataProvider part, double cellSize)
	{
		Set cells = new HashSet();
		Set unusedCells = new HashSet();
		Rectangle2D.Double cell = new Rectangle2D.Double();
		NodeCursor nc = graph.nodes();
		boolean ok = false;
		double x = 0, y = 0, w = 0, h = 0, xend = 0, yend = 0;
		int step = 0;
		// in step 0, the grid cells covered by board nodes are collected
		// in step 1, the grid cells covered by the other nodes are collected; a node that touches
		// a cell of a board node contributes its own bounds instead
		while (true) {
			switch (step) {
				case 0: {
					for (ok = nc.ok(); ok; nc.next(), ok = nc.ok()) {
						Node n = nc.node();
						// board node?
						if (part.getBool(n)) {
							x = graph.getX(n);
							y = graph.getY(n);
							w = graph.getWidth(n);
							h = graph.getHeight(n);
							// mark all grid cells that overlap with the board node
							xend = x + w;
							for (double cx = (int) (x / cellSize) * cellSize; cx < xend; cx += cellSize) {
								yend = y + h;
								for (double cy = (int) (y / cellSize) * cellSize; cy < yend; cy += cellSize) {
									cell.setFrame(cx, cy, cellSize, cellSize);
									boolean contains = unusedCells.contains(cell);
									if (!contains) {
										unusedCells.add(cell.getBounds2D());
									}
								}
							}
						}
					}
					nc = graph.nodes(); //Reset selector
					step++;
					break;
				}
				case 1: {
					for (ok = nc.ok(); ok; nc.next(), ok = nc.ok()) {
						Node n = nc.node();
						if (!part.getBool(n)) {
							x = graph.getX(n);
							y = graph.getY(n);
							w = graph.getWidth(n);
							h = graph.getHeight(n);
							// mark all cells non-empty that intersect the node
							xend = x + w;
							cellLoop:
							for (double cx = (int) (x / cellSize) * cellSize; cx < xend; cx += cellSize) {
								yend = y + h;
								for (double cy = (int) (y / cellSize) * cellSize; cy < yend; cy += cellSize) {
									cell.setFrame(cx, cy, cellSize, cellSize);
									boolean contains = unusedCells.contains(cell);
									if (contains) {
										cell.setFrame(x, y, w, h);
										cells.add(cell.getBounds2D());
										break cellLoop;
									}
									contains = cells.contains(cell);
									if (!contains) {
										cells.add(cell.getBounds2D());
									}
								}
							}
						}
					}
					step++;
					break;
				}
			}
			if (step > 1) {
				if (!cells.isEmpty()) {
					break;
				}
				return null;
			}
		}
		// merge horizontally adjacent cells of the same row, then vertically adjacent cells with the same horizontal extent
		Rectangle2D.Double[] mergeCells = (Rectangle2D.Double[]) cells.toArray(new Rectangle2D.Double[cells.size()]);
		Arrays.sort(mergeCells, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Rectangle2D.Double c1 = (Rectangle2D.Double) o1;
				Rectangle2D.Double c2 = (Rectangle2D.Double) o2;
				double d = c1.y-c2.y;
				if (d < 0)
					return -1;
				if (d > 0)
					return 1;
				d = c1.x-c2.x;
				if (d < 0)
					return -1;
				if (d > 0)
					return 1;
				return 0;
			}
		});
		Rectangle2D.Double first = mergeCells[0];
		Rectangle2D.Double second;
		for (int i = 1; i < mergeCells.length; i++) {
			second = mergeCells[i];
			boolean adjacent = first.getMaxX() == second.getMinX();
			if (adjacent && first.getMinY() == second.getMinY() && first.getMaxY() == second.getMaxY()) {
				cells.remove(first);
				cells.remove(second);
				first.setFrame(first.x, first.y, first.width + second.width, first.height);
				cells.add(first);
			} else {
				first = second;
			}
		}
		mergeCells = (Rectangle2D.Double[]) cells.toArray(new Rectangle2D.Double[cells.size()]);
		Arrays.sort(mergeCells, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Rectangle2D.Double c1 = (Rectangle2D.Double) o1;
				Rectangle2D.Double c2 = (Rectangle2D.Double) o2;
				double d = c1.x-c2.x;
				if (d < 0)
					return -1;
				if (d > 0)
					return 1;
				d = c1.y-c2.y;
				if (d < 0)
					return -1;
				if (d > 0)
					return 1;
				return 0;
			}
		});
		first = mergeCells[0];
		for (int i = 1; i < mergeCells.length; i++) {
			second = mergeCells[i];
			boolean adjacent = first.getMaxY() == second.getMinY();
			if (adjacent && first.getMinX() == second.getMinX() && first.getMaxX() == second.getMaxX()) {
				cells.remove(first);
				cells.remove(second);
				first.setFrame(first.x, first.y, first.width, first.height + second.height);
				cells.add(first);
			} else {
				first = second;
			}
		}
		return cells;
	}

	boolean isPatchApplicable(LayoutGraph graph, OrthogonalEdgeRouter router)
	{
		if (router.getSphereOfAction()!=0) {
			return false;
		}
		if (graph.N()+graph.E() < getActivationThreshold()) {
			return false;
		}
		return true;
	}
}
