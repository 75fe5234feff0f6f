/*
 * Computes a force-directed layout for a LayoutGraph in which movement can be limited to a node
 * subset, and group nodes can keep their bounds or their contents. doLayout first marks which
 * nodes may move and which edges lie in scope, and can wrap nodes into temporary cluster groups.
 * It also registers temporary data providers for the component, parallel-edge and self-loop
 * stages, then runs the inherited multi-stage pipeline, which in turn runs doLayoutCore.
 * doLayoutCore derives a grouping mode, enlarges nodes to cover their labels, and runs a GRIP pass
 * for whole-graph layouts. It then runs either the custom placer or OrganicLayouter within a time
 * budget, removes node overlaps, and restores the subset provider, group-mode providers and node
 * sizes. Several fields (groupingMode, originalNodeSizes, savedComponentSpacing,
 * componentIdProviderAdded, lastStartTime) hold per-run state, so one instance should run one
 * layout at a time.
 */
package y.layout.organic;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;

import y.algo.Bfs;
import y.algo.Groups;
import y.base.DataAcceptor;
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
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutMultiplexer;
import y.layout.LayoutTool;
import y.layout.NodeLabelLayout;
import y.layout.NodeLayout;
import y.layout.ParallelEdgeLayouter;
import y.layout.SelfLoopLayouter;
import y.layout.grouping.GroupBoundsCalculator;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.grouping.MinimumSizeGroupBoundsCalculator;
import y.layout.grouping.ParentEdgeAugmentationStage;
import y.layout.grouping.RecursiveGroupLayouter;
import y.layout.organic.group.eb;
import y.layout.organic.group.gc;
import y.layout.organic.group.i;
import y.layout.organic.group.lb;
import y.layout.organic.group.mb;
import y.layout.organic.group.rb;
import y.layout.organic.group.sb;
import y.layout.organic.group.tb;
import y.layout.organic.group.wb;
import y.layout.organic.group.zb;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.Maps;
import y.util.YRandom;

/**
 * Organic layout algorithm that optionally works on a subset of nodes and
 * removes node overlaps.
 */
public class SmartOrganicLayouter extends CanonicMultiStageLayouter {

	/**
	 * Set by startTimer at the start of phase 1 in doLayoutCore and read by isTimeExceeded to
	 * decide whether the core placement still runs.
	 */
	private long lastStartTime;
	// quality vs time balance
	private double qualityTimeRatio = 0.6;
	/**
	 * Overall budget in milliseconds. The core placers get maximumDuration * qualityTimeRatio *
	 * 0.8, which is 30000 * 0.6 * 0.8 = 14400 ms with the defaults.
	 */
	private long maximumDuration = 30 * 1000;
	// subset
	public static final byte SCOPE_ALL = 0;
	/**
	 * The scope byte is handed unchanged to OrganicLayouter.setSphereOfAction in
	 * configureOrganicLayouter, so these values are what that layouter receives. ALL drops the
	 * subset provider entirely, MAINLY_SUBSET also frees nodes within a few BFS hops of the
	 * subset, and SUBSET frees only subset nodes.
	 */
	public static final byte SCOPE_SUBSET = 2;
	public static final byte SCOPE_MAINLY_SUBSET = 1;

	/**
	 * Shares its key with OrganicLayouter, so one provider on the graph is read both here and by
	 * the classic organic core.
	 */
	public static final Object NODE_SUBSET_DATA = OrganicLayouter.SPHERE_OF_ACTION_NODES;
	/**
	 * Mode values are compared with ==, so the provider must return these exact constant objects.
	 * A string built at run time with the same text would not match and is treated as a normal
	 * group.
	 */
	public static final Object GROUP_NODE_MODE_DATA = "y.layout.organic.SmartOrganicLayouter.GROUP_NODE_MODE_DATA";
	public static final Object GROUP_NODE_MODE_NORMAL = "GROUP_NODE_MODE_NORMAL";
	public static final Object GROUP_NODE_MODE_FIX_BOUNDS = "GROUP_NODE_MODE_FIX_BOUNDS";
	public static final Object GROUP_NODE_MODE_FIX_CONTENTS = "GROUP_NODE_MODE_FIX_CONTENTS";

	/**
	 * Shares its key with OrganicLayouter, so per-edge lengths registered for either class are
	 * seen by both.
	 */
	public static final Object PREFERRED_EDGE_LENGTH_DATA = OrganicLayouter.PREFERRED_EDGE_LENGTH_DATA;

	private byte scope = SCOPE_ALL;

	/**
	 * Kept within [0,1] by setCompactness. It picks one of the force presets in
	 * configureOrganicLayouter and is also passed to the energy object in createMainPlacer.
	 */
	private double compactness = 0.5;

	private double preferredEdgeLength = 40;
	/**
	 * Copied from preferredEdgeLength once, at construction (40). Later calls to
	 * setPreferredEdgeLength do not change it. It is read only by createOverlapRemover.
	 */
	private double preferredMinimalNodeDistance = preferredEdgeLength;
	private boolean nodeSizeAware;

	private boolean deterministic;

	// control the setting of algorithm stages
	private static final double MULTI_STAGE_RATIO_THRESHOLD = 0.1;

 	/**
 	 * Defaults to 0. It is the lower bound for component spacing and the distance the overlap
 	 * removal stages keep between nodes.
 	 */
 	private double minimalNodeDistance;

	private boolean nodeOverlapsAllowed;
	private GroupBoundsCalculator groupBoundsCalculator = new MinimumSizeGroupBoundsCalculator();
	private OutputRestriction outputRestriction = OutputRestriction.NONE;
  private boolean nodeEdgeOverlapAvoided;
	// modes for groups
	private static final short MODE_NORMAL = 1;
	/**
	 * Internal modes derived per run by prepareGroupModes from GROUP_NODE_MODE_DATA; they differ
	 * from the public GROUP_NODE_MODE_* objects.
	 */
	private static final short MODE_FIXED_CONTENTS = 2;
	private static final short MODE_FIXED_BOUNDS = 3;

 	// group behavior
 	private short groupingMode = MODE_NORMAL;
	/**
	 * Only read in configureComponentLayouter, where it enables the subset-aware component styles.
	 */
	private boolean smartComponentLayoutEnabled;
	/**
	 * Captured before configureComponentLayouter changes anything, so unconfigureComponentLayouter
	 * can put the component layouter's spacing back after the run.
	 */
	private double savedComponentSpacing;
	/**
	 * Tells unconfigureComponentLayouter whether the component id provider was installed in this
	 * run and therefore must be removed.
	 */
	private boolean componentIdProviderAdded;
	private boolean autoClusteringEnabled = false;
	/**
	 * Passed straight to Groups.edgeBetweennessClustering by NodeClusterer; the setter keeps it
	 * within [0,1].
	 */
	private double autoClusteringQuality = 0.5;
	private boolean considerNodeLabels;
	/**
	 * Created by adjustNodeSizesForLabels and disposed by restoreNodeSizes; it exists only during
	 * a run with considerNodeLabels set.
	 */
	private NodeMap originalNodeSizes;

	public boolean isAutoClusteringEnabled() {
		return autoClusteringEnabled;
	}

	public void setAutoClusteringEnabled(boolean autoClustering) {
		this.autoClusteringEnabled = autoClustering;
	}

	public double getAutoClusteringQuality() {
		return autoClusteringQuality;
	}

	public void setAutoClusteringQuality(double autoClusteringLevel) {
		// Both bounds are inclusive, so 0 and 1 are accepted.
		if (autoClusteringLevel < 0 || autoClusteringLevel > 1) {
			throw new IllegalArgumentException("Quality must be within [0,1]");
		}
		this.autoClusteringQuality = autoClusteringLevel;
	}

	public boolean isConsiderNodeLabelsEnabled() {
		return considerNodeLabels;
	}

	public void setConsiderNodeLabelsEnabled(boolean considerNodeLabels) {
		this.considerNodeLabels = considerNodeLabels;
	}

	public SmartOrganicLayouter() {
		// doLayoutCore builds Grouping views of the graph it receives, so group nodes are kept in
		// the graph rather than hidden by the pipeline.
		setGroupNodeHidingEnabled(false);
		((SelfLoopLayouter)getSelfLoopLayouter()).setLayoutStyle((byte) 1);
	}

	/**
	 * Returns the current group bounds calculator that determines group node sizes.
	 * @return the current calculator
	 */
	public GroupBoundsCalculator getGroupBoundsCalculator() {
		return groupBoundsCalculator;
	}

	public boolean isSmartComponentLayoutEnabled() {
		return smartComponentLayoutEnabled;
	}

	public void setSmartComponentLayoutEnabled(boolean smartComponentLayoutEnabled) {
		this.smartComponentLayoutEnabled = smartComponentLayoutEnabled;
	}

	/**
	 * Specifies the group bounds calculator for this layout algorithm.
	 * @param groupBoundsCalculator new group bounds calculator, may not be <code>null</code>
	 */
	public void setGroupBoundsCalculator(final GroupBoundsCalculator groupBoundsCalculator) {
		if (groupBoundsCalculator == null) {
			throw new NullPointerException();
		}
		this.groupBoundsCalculator = groupBoundsCalculator;
	}

	public boolean isNodeEdgeOverlapAvoided() {
		return nodeEdgeOverlapAvoided;
	}

	public void setNodeEdgeOverlapAvoided(final boolean nodeEdgeOverlapAvoided) {
		this.nodeEdgeOverlapAvoided = nodeEdgeOverlapAvoided;
	}

	protected void configureComponentLayouter(final LayoutGraph graph, final ComponentLayouter cl) {
		// The spacing is saved before any change below, because the last statement may raise it
		// even when smart component layout is off.
		savedComponentSpacing = cl.getComponentSpacing();
		componentIdProviderAdded = false;
		// With a subset scope the style becomes 32, plus 64 when overlaps are not allowed. Spacing
		// then follows getMinimalNodeDistance. With SCOPE_ALL only bit 0x20 is cleared from the
		// current style.
		if(smartComponentLayoutEnabled) {
			if(scope != SCOPE_ALL) {
				cl.setStyle((byte) (32 + (nodeOverlapsAllowed ? 0 : 64)));
				if(!nodeOverlapsAllowed) {
					cl.setComponentSpacing(getMinimalNodeDistance());
				}
				// give all nodes outside the subset a common component id
				final DataProvider subsetDataProvider = graph.getDataProvider(NODE_SUBSET_DATA);
				if(subsetDataProvider != null) {
					// Subset nodes get a null id and every node outside the subset gets the same
					// "nonfixed" id, so all fixed nodes are kept together as one component. The
					// subset provider is read on each query, not copied.
					graph.addDataProvider(ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY, new DataProviderAdapter() {
						public Object get(Object dataHolder) {
							return subsetDataProvider.getBool(dataHolder) ? null : "nonfixed";
						}
					});
					componentIdProviderAdded = true;
					if (OutputRestriction.z != 0) {
						cl.setStyle((byte) (cl.getStyle() & ~0x20));
					}
				}
			} else {
				// The whole graph moves in this case, so the 0x20 bit of the current style is
				// cleared.
				cl.setStyle((byte) (cl.getStyle() & ~0x20));
			}
		}

		// apply component spacing as default
		cl.setComponentSpacing(Math.max(cl.getComponentSpacing(), minimalNodeDistance));
	}

	/**
	 * Lays out the specified graph, temporarily registering the data providers
	 * for the configured scope and the optional clustering.
	 * @param graph the graph to be laid out.
	 */
	public void doLayout(final LayoutGraph graph) {
		// collect additional information
		final EdgeMap edgeSubset = graph.createEdgeMap();
		// Filled by markSubsetEdgesAndNodes with true for each node that may move. It also serves
		// as the subset for clustering and as the filter for the self-loop provider below.
		final NodeMap laidOutNodes = graph.createNodeMap();
		// getScope() is passed so SCOPE_ALL marks every node and edge even when a subset provider
		// is present.
		markSubsetEdgesAndNodes(graph, edgeSubset, laidOutNodes, getScope());

		// optionally cluster the nodes internally
		NodeClusterer clusterer = null;
		if(autoClusteringEnabled) {
			// Clustering adds cluster group nodes and overlays the grouping keys, so it must
			// happen before super.doLayout reads the grouping. It writes true into laidOutNodes
			// for each new cluster node.
			clusterer = new NodeClusterer(graph);
			clusterer.assignClusters(laidOutNodes);
		}

		ComponentLayouter cl = null;
		// Only a ComponentLayouter is configured; any other component stage is left as it is, and
		// cl stays null so the finally block skips the restore.
		if(getComponentLayouter() instanceof ComponentLayouter) {
			cl = (ComponentLayouter) getComponentLayouter();
			configureComponentLayouter(graph, cl);
		}

		// mark edges that are covered by the parallel edge layouter
		EdgeMap pelScopeMap = null;
		if(isParallelEdgeLayouterEnabled() && getParallelEdgeLayouter() instanceof ParallelEdgeLayouter) {
			ParallelEdgeLayouter pel = (ParallelEdgeLayouter) getParallelEdgeLayouter();
			// edgeSubset is registered only when no scope provider exists. pelScopeMap records
			// that this run installed it, so the finally block removes only its own provider and
			// leaves a caller's one in place.
			if(graph.getDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY) == null) {
				pelScopeMap = edgeSubset;
				graph.addDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY, pelScopeMap);
			}
		}

		// mark selfloops that are covered by the self edge layouter
		DataProviderAdapter keepSelfLoopProvider = null;
		if(isSelfLoopLayouterEnabled() && getSelfLoopLayouter() instanceof SelfLoopLayouter) {
			SelfLoopLayouter sl = (SelfLoopLayouter) getSelfLoopLayouter();
			if(graph.getDataProvider(SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_DPKEY) == null) {
				// A loop keeps its existing layout when its node is not laid out. The node map is
				// read through the closure on each query.
				keepSelfLoopProvider = new DataProviderAdapter() {
					public boolean getBool(Object dp) {
						if(dp instanceof Edge) {
							Edge e = (Edge) dp;
							return !laidOutNodes.getBool(e.source());
						}
						return false;
					}
				};
				graph.addDataProvider(SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_DPKEY, keepSelfLoopProvider);
			}
		}

		// The finally block undoes each temporary change even when the layout throws. The node and
		// edge maps are disposed before the clusterer removes its artificial nodes.
		try {
			super.doLayout(graph);
		} finally {
			if(cl != null) {
				unconfigureComponentLayouter(graph, cl);
			}
			if(pelScopeMap != null) {
				graph.removeDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY);
			}
			if(keepSelfLoopProvider != null) {
				graph.removeDataProvider(SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_DPKEY);
			}
			graph.disposeEdgeMap(edgeSubset);
			graph.disposeNodeMap(laidOutNodes);

			if(autoClusteringEnabled) {
				clusterer.restoreGraph();
			}
		}
	}

	protected void unconfigureComponentLayouter(final LayoutGraph graph, final ComponentLayouter cl) {
		if(componentIdProviderAdded) {
			graph.removeDataProvider(ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY);
		}
		cl.setComponentSpacing(savedComponentSpacing);
	}

	protected boolean canLayoutCore(final LayoutGraph graph) {
		// Any non-null graph is accepted; empty graphs pass through the phases unchanged.
		return graph != null;
	}

	/**
	 * Changes node sizes so they contain the node labels. Restoring original size is
	 * done after layout, that is in {@link #restoreNodeSizes(y.layout.LayoutGraph)}.
	 */
	private void adjustNodeSizesForLabels(final LayoutGraph graph) {
		// Each node becomes a box centred on its old centre that covers the node and all its
		// labels. For a 20x20 node centred at (50,50) with a label spanning x 55..95, the union
		// spans x 40..95. cx = max(50-40, 95-50) = 45, so the width becomes 90. The 1E-05 added
		// before floor lets a half extent such as 44.9999999 round to 45.
		if(considerNodeLabels) {
			originalNodeSizes = graph.createNodeMap();
			final NodeCursor nc = graph.nodes();
			while(nc.ok()) {
				final Node v = nc.node();
				// union of the node bounds and all label boxes
				YRectangle box = graph.getRectangle(v);
				final NodeLabelLayout[] ll = graph.getNodeLabelLayout(v);
				for(int i = 0; i < ll.length; ++i) {
					box = unionRectangles(box, ll[i].getBox());
				}
				// The original size is stored before setSize overwrites it, so restoreNodeSizes
				// can put it back.
				originalNodeSizes.set(v, graph.getSize(v));

				// set node size to contain all labels
				final YPoint center = graph.getCenter(v);
				final double cx = Math.floor(Math.max(center.getX() - box.getX(), box.getX() + box.getWidth() - center.getX()) + 1E-05);
				final double cy = Math.floor(Math.max(center.getY() - box.getY(), box.getY() + box.getHeight() - center.getY()) + 1E-05);
				graph.setSize(v, 2 * cx, 2 * cy);
				// Re-centering after setSize keeps the node centred where it was, so the
				// enlargement is symmetric.
				graph.setCenter(v, center);
				nc.next(); if (OutputRestriction.z != 0) return;
			}
		}
	}

	/**
	 * Restores node sizes modified when {@link #adjustNodeSizesForLabels(y.layout.LayoutGraph)}
	 * was used.
	 */
	private void restoreNodeSizes(final LayoutGraph graph) {
		if(considerNodeLabels) {
			// group nodes keep the bounds that the layout gave them
			final DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
			final NodeCursor nc = graph.nodes();
			while(nc.ok()) {
				final Node v = nc.node();
				if(groups == null || !groups.getBool(v)) {
					final YPoint center = graph.getCenter(v);
					graph.setSize(v, (YDimension) originalNodeSizes.get(v));
					graph.setCenter(v, center);
				}
				nc.next(); if (OutputRestriction.z != 0) return;
				if (OutputRestriction.z != 0) break;
			}
			// The map is disposed here, so this method must run exactly once after
			// adjustNodeSizesForLabels, with considerNodeLabels unchanged in between.
			graph.disposeNodeMap(originalNodeSizes);
		}
	}

	private YRectangle unionRectangles(final YRectangle r1, final YRectangle r2) {
		// A null rectangle is ignored: with one null the other is returned, and with both null the
		// result is null.
		if(r1 == null || r2 == null) {
			return r1 == null ? r2 : r1;
		}
		final double right1 = r1.getX() + r1.getWidth();
		final double right2 = r2.getX() + r2.getWidth();
		final double bottom1 = r1.getY() + r1.getHeight();
		final double bottom2 = r2.getY() + r2.getHeight();
		// Takes the smallest left/top and largest right/bottom. For (0,0,10,10) and (5,5,10,10)
		// this gives (0,0,15,15).
		final double minX = Math.min(r1.getX(), r2.getX());
		final double maxX = Math.max(right1, right2);
		final double minY = Math.min(r1.getY(), r2.getY());
		final double maxY = Math.max(bottom1, bottom2);
		return new YRectangle(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * Removes the descendants of fixed-contents groups from the currently marked set of nodes.
	 */
	private DataProvider expandSubsetToGroupMembers(final LayoutGraph graph, final DataProvider oldSubset) {
		// Despite its name, the method only shrinks the subset. It copies the old subset into a
		// new hashed map, then clears every descendant of each fixed-contents group, so nested
		// contents never move. The caller installs the returned map under NODE_SUBSET_DATA in
		// place of the original.
		final Grouping grouping = new Grouping(graph);
		final NodeMap insideFixed = Maps.createHashedNodeMap();
		final NodeMap newSubset = Maps.createHashedNodeMap();
		// copy subset
		{
			final NodeCursor nc = graph.nodes();
			while(nc.ok()) {
				Node v = nc.node();
				newSubset.setBool(v, oldSubset.getBool(v));
				nc.next(); if (OutputRestriction.z != 0) break;
			}
		}
		final DataProvider groupNodeModes = graph.getDataProvider(GROUP_NODE_MODE_DATA);

		// fix contents of all groups that have a fixed-contents mode
		final NodeCursor nc = graph.nodes();
		while(nc.ok()) {
			final Node v = nc.node();
			// insideFixed skips groups whose descendants were already cleared through an enclosing
			// fixed-contents group that was visited earlier.
			if(grouping.isGroupNode(v) && isFixedContentsGroup(v, groupNodeModes) && !insideFixed.getBool(v)) {
				for(final NodeCursor inner2 = grouping.getDescendants(v).nodes(); inner2.ok(); inner2.next()) {
					final Node inner = inner2.node();
					newSubset.setBool(inner, false);
					insideFixed.setBool(inner, true);
					if (OutputRestriction.z != 0) break;
				}
			}
			nc.next(); if (OutputRestriction.z != 0) break;
		}

		grouping.dispose();
		return newSubset;
	}

	private boolean isFixedContentsGroup(final Node v, final DataProvider groupNodeModes) {
		// A missing mode provider means no group has fixed contents.
		return groupNodeModes != null && groupNodeModes.get(v) == GROUP_NODE_MODE_FIX_CONTENTS;
	}

	private boolean isFixedBoundsGroup(final Node v, final DataProvider groupNodeModes, final LayoutGraph graph) {
		// In MODE_FIXED_BOUNDS the map that prepareGroupModes registered under wb.i decides. If
		// that map is absent, every node counts as a fixed-bounds group. Otherwise the public mode
		// provider is consulted.
		if(groupingMode == MODE_FIXED_BOUNDS) {
			final DataProvider dp = graph.getDataProvider(wb.i);
			return dp != null ? dp.getBool(v) : true;
		}
		return groupNodeModes != null && groupNodeModes.get(v) == GROUP_NODE_MODE_FIX_BOUNDS;
	}

	/**
	 * Actually lays out the graph.
	 * @param graph the graph to be laid out.
	 */
	protected void doLayoutCore(final LayoutGraph graph) {
		// prepare for layout
		prepareGroupModes(graph);
		// prepareGroupModes runs first because requiresCustomPlacement, isFixedBoundsGroup and
		// createMainPlacer all read groupingMode. Labels are folded into node sizes before any
		// placement, so every phase sees the enlarged nodes.
		adjustNodeSizesForLabels(graph);

		// Phase 1: main layout
		startTimer();
		// the subset is dropped for SCOPE_ALL and reduced by fixed group contents in grouped graphs
		final boolean flat = Grouping.isFlat(graph);
		// The original provider is held here and re-registered at the end. For SCOPE_ALL it is
		// removed so later stages see no subset. For grouped graphs it is replaced by the reduced
		// map from expandSubsetToGroupMembers.
		final DataProvider subset = graph.getDataProvider(NODE_SUBSET_DATA);
		subsetSetup:
		if(subset != null) {
			if(scope == SCOPE_ALL) {
				graph.removeDataProvider(NODE_SUBSET_DATA);
				if (OutputRestriction.z == 0) break subsetSetup;
			}
			if(!flat) {
				graph.addDataProvider(NODE_SUBSET_DATA, expandSubsetToGroupMembers(graph, subset));
			}
		}

		// Phase 1a layouting: quick components improvement
		final GRIP grip = createGripLayouter();
		// createGripLayouter returns null unless the scope is SCOPE_ALL. So the quick GRIP pass
		// runs only for whole-graph layouts that are flat or use the normal grouping mode.
		if(grip != null && (flat || groupingMode == MODE_NORMAL)) {
			configureGrip(grip);
			grip.doLayout(graph);

			// if hierarchic, re-layout group contents recursively
			if(!flat) {
				// After GRIP moves nodes, group bounds are recomputed bottom-up. The calculator
				// chain keeps the current box of fixed groups and centres empty groups on their
				// old centre.
				final FixedNodeProvider provider = new FixedNodeProvider(graph);
				new RecursiveGroupLayouter(null, new CenteringBoundsCalculator(new FixedNodeBoundsCalculator(getGroupBoundsCalculator(), provider))).doLayout(graph);
			}
		}

		// Phase 1b layouting: organic layout of graph core
		if(!isTimeExceeded() && qualityTimeRatio > MULTI_STAGE_RATIO_THRESHOLD) {

			// This phase runs only if the time since startTimer is still within maximumDuration
			// and qualityTimeRatio exceeds MULTI_STAGE_RATIO_THRESHOLD (0.1). At a ratio of 0.05
			// only GRIP and overlap removal run. The custom placer is chosen by
			// requiresCustomPlacement; otherwise the classic OrganicLayouter is used.
			if(requiresCustomPlacement()) {
				final zb core = createMainPlacer(graph);
				if(core != null) {
					// Configure core
					outputRestriction.c(core, graph);
					// The calls on outputRestriction before and after placement are paired around
					// the placer run; keep them in that order.
					core.o(false);

					// The scope provider is normally the edge map doLayout registered. Edges in it
					// have their bends removed so the placer starts them as straight lines before
					// the parallel edge stage routes them.
					final DataProvider pelScope = graph.getDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY);
					if(pelScope != null) {
						for(final EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
							// reset the paths of edges in the parallel edge layouter's scope
							final boolean reset = pelScope.getBool(ec.edge());
							if (OutputRestriction.z != 0) break;
							if(reset) {
								LayoutTool.resetPath(graph, ec.edge());
							}
						}
					}

					// requiresCustomPlacement returns false for MODE_FIXED_CONTENTS unless an
					// output restriction is set, so this branch runs only in that combination.
					if (groupingMode == MODE_FIXED_CONTENTS && !Grouping.isFlat(graph)) {
						// the top level nodes are laid out by the core placer through a recursive group layouter
						final Grouping grouping = new Grouping(graph);
						// The children of the root are collected before the Grouping is disposed,
						// because the multiplexer provider below queries this set during the
						// recursive layout.
						final HashSet topLevelNodes = new HashSet(grouping.getChildren(grouping.getRoot()));
						grouping.dispose();

						final LayoutMultiplexer mplex = new LayoutMultiplexer();
						// Only top-level nodes map to the core placer; every other node maps to
						// null and gets no core layout from the multiplexer.
						graph.addDataProvider(LayoutMultiplexer.LAYOUTER_DPKEY, new DataProviderAdapter() {
							public Object get(Object dp) {
								return topLevelNodes.contains(dp) ? core : null;
							}
						});
						final RecursiveGroupLayouter rgl = new RecursiveGroupLayouter(mplex);
						rgl.setGroupBoundsCalculator(new GroupBoundsCalculator() {
							// Every group keeps its current box whatever its leaves are, so
							// fixed-contents groups are not resized by the recursion.
							public Rectangle2D calculateBounds(LayoutGraph graph, Node group, NodeList leaves) {
								NodeLayout l = graph.getLayout(group);
								return new Rectangle2D.Double(l.getX(), l.getY(), l.getWidth(), l.getHeight());
							}
						});
						rgl.doLayout(graph);
						if (OutputRestriction.z != 0) {
							core.doLayout(graph);
						}
					} else {
						// place inside groups
						core.doLayout(graph);
					}
					// post process
					if(!flat) {
						// if hierarchic, re-layout group contents recursively
						final FixedNodeProvider provider = new FixedNodeProvider(graph);
						// Group bounds are recomputed bottom-up after the core moved nodes, using
						// the same calculator chain as after GRIP.
						new RecursiveGroupLayouter(null, new CenteringBoundsCalculator(new FixedNodeBoundsCalculator(getGroupBoundsCalculator(), provider))).doLayout(graph);
					}
					outputRestriction.b(core, graph);
				}
			} else {
				// otherwise use the classic organic layouter
				final OrganicLayouter core = createOrganicLayouter();
				// The FixedNodeProvider becomes the fixed-group test in the group bounds
				// calculator set by configureOrganicLayouter.
				if(core != null) {
					final FixedNodeProvider provider = new FixedNodeProvider(graph);
					configureOrganicLayouter(core, provider);
					core.doLayout(graph);
				}
			}
		}

		// Phase 2: distribute unconnected elements and remove / minimize overlaps
		if(!nodeOverlapsAllowed) {
			// With a subset scope, nodes outside the current NODE_SUBSET_DATA are marked fixed for
			// the shuffle stages. This is the reduced subset for grouped graphs, or the cluster
			// overlay. The same condition removes the provider afterwards.
			if(scope != SCOPE_ALL) {
				// install temporarily data provider for fixed nodes if within shuffle layouter scope
				final DataProvider subsetProvider = graph.getDataProvider(NODE_SUBSET_DATA);
				if(subsetProvider != null) {
					graph.addDataProvider(ShuffleLayouter.FIXED_NODE_DPKEY, new DataProviderAdapter() {
						public boolean getBool(Object dp) {
							return !subsetProvider.getBool(dp);
						}
					});
				}
			}
			// Exactly one overlap remover runs. Grouped graphs shuffle inside each group
			// recursively. Flat graphs with SCOPE_ALL use RemoveOverlapsLayoutStage. Flat graphs
			// with a subset use a plain ShuffleLayouter.
			overlapRemoval: {
				if(!flat) {
					final ShuffleLayouter shuffle = new ShuffleLayouter();
					if(scope != SCOPE_ALL) {
						// The barycenter mode is turned off whenever only part of the graph may
						// move.
						shuffle.setBarycenterModeActive(false);
					}
					shuffle.setHorizontalOverlapCriterium((byte) 2);
					shuffle.setMinimalNodeDistance(minimalNodeDistance);
					shuffle.setSimpleModeActive(false);
					FixedNodeProvider provider = new FixedNodeProvider(graph);
					new RecursiveGroupLayouter(shuffle, new CenteringBoundsCalculator(new FixedNodeBoundsCalculator(getGroupBoundsCalculator(), provider))).doLayout(graph);
					if (OutputRestriction.z == 0) break overlapRemoval;
				}
				if(scope == SCOPE_ALL) {
					// A fixed seed makes repeated runs on the same input produce the same overlap
					// removal.
					final YRandom r = deterministic ? new YRandom(42) : new YRandom();
					new RemoveOverlapsLayoutStage(r, minimalNodeDistance).doLayout(graph);
					if (OutputRestriction.z == 0) break overlapRemoval;
				}
				// This is the flat-graph subset case; the barycenter mode is off as in the grouped
				// case with a subset.
				final ShuffleLayouter shuffle = new ShuffleLayouter();
				shuffle.setBarycenterModeActive(false);
				shuffle.setHorizontalOverlapCriterium((byte) 2);
				shuffle.setMinimalNodeDistance(minimalNodeDistance);
				shuffle.setSimpleModeActive(false);
				shuffle.doLayout(graph);
			}

			if(scope != SCOPE_ALL) {
				graph.removeDataProvider(ShuffleLayouter.FIXED_NODE_DPKEY);
			}
		}

 		// cleanup DP_KEYS, group modes
 		if(subset != null) {
 			// The caller's original provider is re-registered, which replaces the reduced map and
 			// undoes the removal done for SCOPE_ALL.
 			graph.addDataProvider(NODE_SUBSET_DATA, subset);
		}
		// Group-mode providers are removed before sizes are restored; restoreNodeSizes reads only
		// GroupingKeys.GROUP_DPKEY.
		cleanupGroupModes(graph);
		restoreNodeSizes(graph);
	}

	/**
	 * Removes the provider that prepareGroupModes registered for the chosen mode and resets the
	 * mode for the next run.
	 */
	private void cleanupGroupModes(final LayoutGraph graph) {
		switch (groupingMode) {
			case MODE_FIXED_CONTENTS:
				graph.removeDataProvider(OrganicLayouter.FIXED_GROUP_NODES_DPKEY);
				break;
			case MODE_FIXED_BOUNDS:
				graph.removeDataProvider(wb.i);
				if (OutputRestriction.z != 0) {
					graph.removeDataProvider(OrganicLayouter.FIXED_GROUP_NODES_DPKEY);
				}
				break;
			case MODE_NORMAL:
				break;
		}
		groupingMode = MODE_NORMAL;
	}

	/**
	 * Each node gets an id in nodeGroup: 0 may move, 1 is fixed outside the subset, and index+2
	 * lies inside the outermost fixed-contents group with that index. An edge is in scope unless
	 * both ends share the same nonzero id. For example, two fixed nodes (1,1) give false, a moving
	 * end (0,x) gives true, and nodes inside groups with ids 5 and 7 give true.
	 */
	private static void markSubsetEdgesAndNodes(final LayoutGraph graph, final DataAcceptor edgeAcceptor, final DataAcceptor nodeAcceptor, final int scope) {
		final DataProvider subset = graph.getDataProvider(NODE_SUBSET_DATA);
		final DataProvider groupNodeModes = graph.getDataProvider(GROUP_NODE_MODE_DATA);

		// Without a subset provider or a mode provider, every node and edge is marked true.
		final boolean flat = groupNodeModes == null && subset == null;
		if(!flat) {
			final int[] nodeGroup = new int[graph.N()];

			// For SCOPE_ALL the subset is ignored, so all nodes start with id 0.
			final boolean isSubsetAdaptionEnabled = subset != null && scope != SCOPE_ALL;
			if(isSubsetAdaptionEnabled) {
				markdown: {
					if (scope == SCOPE_MAINLY_SUBSET) {
						// nodes near the subset are laid out as well
						final int[] levelMap = new int[graph.N()];
						// Subset nodes form layer 0. A node outside the subset stays movable when
						// its layer is 0..4 and becomes fixed at layer 5 or above, or when its
						// layer is negative. For example, 3 hops away means it moves, and 6 hops
						// away means it is fixed.
						Bfs.getLayers(graph, subset, Maps.createIndexNodeMap(levelMap));
						for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
							final Node v = nc.node();
							boolean isInSubset = subset.getBool(v);
							int level = levelMap[v.index()];
							if (OutputRestriction.z != 0) break markdown;
							nodeGroup[v.index()] = (!isInSubset && (level < 0 || level >= 5)) ? 1 : 0;
						}
					} else {
						for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
							final Node v = nc.node();
							boolean isInSubset = subset.getBool(v);
							if (OutputRestriction.z != 0) break markdown;
							nodeGroup[v.index()] = isInSubset ? 0 : 1;
						}
					}
				}
			}
			if(Grouping.isGrouped(graph)) {
				final Grouping grouping = new Grouping(graph);
				try {
	    		int fixedContentsGroupCount = 0;
					for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
						final Node v = nc.node();
						final boolean isGroupNode = grouping.isGroupNode(v);
						if (OutputRestriction.z != 0) break;
						if(isGroupNode) {
							// Without subset adaption every group counts as inside the subset. A
							// group with no mode counts as normal.
							final boolean isInSubset = !isSubsetAdaptionEnabled || subset.getBool(v);
							final Object mode = groupNodeModes != null ? groupNodeModes.get(v) : null;
							final Object effectiveMode = mode != null ? mode : GROUP_NODE_MODE_NORMAL;
							if(effectiveMode == GROUP_NODE_MODE_FIX_CONTENTS && isInSubset) {
								++fixedContentsGroupCount;
							}
							if(effectiveMode == GROUP_NODE_MODE_FIX_BOUNDS) {
								// A fixed-bounds group is movable or fixed by subset membership
								// alone, which overrides the BFS result above.
								nodeGroup[v.index()] = isInSubset ? 0 : 1;
							}
						}
	    		}
					// A count above zero implies groupNodeModes is non-null, since only a provided
					// mode can be FIX_CONTENTS, so the lookups below cannot fail on a missing
					// provider.
					if(fixedContentsGroupCount > 0) {
						// nodes inside fixed-contents groups get the id of their outermost such group
						for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
							final Node v = nc.node();
							// search for fixed-contents groups
							Node groupNode = grouping.getParent(v);
							if (OutputRestriction.z != 0) break;
							Node toBeFixedGroup = null;
							while(groupNode != grouping.getRoot()) {
			     			if(groupNodeModes.get(groupNode) == GROUP_NODE_MODE_FIX_CONTENTS) {
			     				toBeFixedGroup = groupNode;
			     			}
		    				groupNode = grouping.getParent(groupNode);
			    			if (OutputRestriction.z != 0) break;
							}
							// fix contents of the group
							if(toBeFixedGroup != null) {
								// Adding 2 keeps group ids clear of 0 (moving) and 1 (fixed
								// outside the subset). A node inside group index 3 gets id 5.
								final int groupId = toBeFixedGroup.index() + 2;
								nodeGroup[v.index()] = groupId;
								if (OutputRestriction.z != 0) continue;
							}
						}
					}
	    	} finally {
	    		grouping.dispose();
	    	}
	  	}
			for(EdgeCursor nc = graph.edges(); nc.ok(); nc.next()) {
	    	Edge ec = nc.edge();
	    	final int g1 = nodeGroup[ec.source().index()];
	    	final int g2 = nodeGroup[ec.target().index()];
				if (OutputRestriction.z != 0) break;
				if(g1 == 0 || g2 == 0) {
	    		edgeAcceptor.setBool(ec, true);
	    	} else {
		    	if(g1 != g2) {
		    		edgeAcceptor.setBool(ec, true);
	    		} else {
		    		edgeAcceptor.setBool(ec, false);
	    		}
	    	}
			}
			// nodes outside the subset and inside fixed-contents groups are not laid out
			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				// Only nodes with id 0 are laid out; every fixed or enclosed node gets false.
				nodeAcceptor.setBool(nc.node(), nodeGroup[nc.node().index()] == 0);
			}
			if (OutputRestriction.z != 0) return;
		} else {
			// simpler calculation
			for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				edgeAcceptor.setBool(ec.edge(), true);
			}
			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				nodeAcceptor.setBool(nc.node(), true);
			}
		}
	}

  private void prepareGroupModes(final LayoutGraph graph) {
 		// The mode is reset first, so a graph without fixed groups always runs in MODE_NORMAL.
 		groupingMode = MODE_NORMAL;
 		final DataProvider subset = graph.getDataProvider(NODE_SUBSET_DATA);
  	final DataProvider groupNodeModes = graph.getDataProvider(GROUP_NODE_MODE_DATA);

  	final boolean flat = subset == null && groupNodeModes == null;
  	if(!flat && Grouping.isGrouped(graph)) {
  		final Grouping grouping = new Grouping(graph);
  		try {
    		int fixedContentsGroupCount = 0;
    		int fixedBoundsGroupCount = 0;
  			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
  				final Node v = nc.node();
  				final boolean isGroupNode = grouping.isGroupNode(v);
					if (OutputRestriction.z != 0) break;
  				if(isGroupNode) {
  					// With SCOPE_ALL or without a subset provider every group counts as in the
  					// subset. Fixed-contents groups are counted only inside the subset,
  					// fixed-bounds groups regardless of it.
  					final boolean isInSubset = scope == SCOPE_ALL || subset == null || subset.getBool(v);
  					final Object mode = groupNodeModes != null ? groupNodeModes.get(v) : null;
  					final Object effectiveMode = mode != null ? mode : GROUP_NODE_MODE_NORMAL;
  					if(effectiveMode == GROUP_NODE_MODE_FIX_CONTENTS && isInSubset) {
  						++fixedContentsGroupCount;
  					}
  				  if(effectiveMode == GROUP_NODE_MODE_FIX_BOUNDS) {
  						++fixedBoundsGroupCount;
  					}
  				}
    		}
  	  if(fixedBoundsGroupCount > 0) {
  			// mark the group nodes with fixed bounds
  			final NodeMap dataMap = Maps.createHashedNodeMap();
  	  	// Fixed bounds take precedence: if any fixed-bounds group exists, fixed-contents groups do
  	  	// not set the mode. groupNodeModes is non-null here because the count needs a provided
  	  	// mode.
  	  	groupingMode = MODE_FIXED_BOUNDS;
  			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
  				final Node v = nc.node();
  				final boolean isGroup = grouping.isGroupNode(v);
					if (OutputRestriction.z != 0) break;
  				if(isGroup) {
   					final Object data = groupNodeModes.get(v);
   					if(data == GROUP_NODE_MODE_FIX_BOUNDS) {
   						dataMap.setBool(v, true);
 						}
   				}
  			}
  			// Removed again by cleanupGroupModes; isFixedBoundsGroup and the fixed-bounds
  			// placement read this map while it is registered.
  			graph.addDataProvider(wb.i, dataMap);
  	  } else if(fixedContentsGroupCount > 0) {
  			// mark the group nodes with fixed contents
  			final NodeMap dataMap = Maps.createHashedNodeMap();
  			// Only fixed-contents groups inside the subset are marked, matching the count above.
  			groupingMode = MODE_FIXED_CONTENTS;
  			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
  				final Node v = nc.node();
  				final boolean isGroup = grouping.isGroupNode(v);
					if (OutputRestriction.z != 0) break;
  				if(isGroup) {
  					final boolean isInSubset = scope == SCOPE_ALL || subset == null || subset.getBool(v);
   					final Object data = groupNodeModes.get(v);
   					if(isInSubset && data == GROUP_NODE_MODE_FIX_CONTENTS) {
   						dataMap.setBool(v, true);
 						}
   				}
  			}
  			// Removed by cleanupGroupModes after the layout.
  			graph.addDataProvider(OrganicLayouter.FIXED_GROUP_NODES_DPKEY, dataMap);
  		}
  		} finally {
  			grouping.dispose();
  		}
  	}
  }

	private boolean requiresCustomPlacement() {
		// The custom placer is used with any output restriction or with fixed-bounds groups.
		// Fixed-contents mode alone uses OrganicLayouter. Otherwise the placer is used only when
		// node-edge overlaps are avoided.
		if(outputRestriction != OutputRestriction.NONE) {
			return true;
		}
		if(groupingMode == MODE_FIXED_BOUNDS) {
			return true;
		}
		if(groupingMode == MODE_FIXED_CONTENTS) {
			return false;
		}
    return nodeEdgeOverlapAvoided;
	}

	/**
	 * Creates the post-processing stage that is used when node-edge overlaps are avoided.
	 */
	private mb createOverlapRemover() {
		// Built from preferredMinimalNodeDistance. createMainPlacer later replaces the 0.0 passed
		// to q with the energy object's g() value.
		final sb bending = new sb();
		bending.c(true);
		bending.s(preferredMinimalNodeDistance);
		final mb postBend = new mb(bending, mb.bc, 0.0, 50.0);
		postBend.b(mb.bc);
		postBend.q(0.0);
		return postBend;
	}

 	private zb createMainPlacer(final LayoutGraph graph) {
 		// The placer is built fresh per run from the current settings; nothing here is cached
 		// between runs.
 		final zb mainPlacer = new zb(false);
 		mainPlacer.enableOnlyCore();
  	if(scope != SCOPE_ALL) {
  		// With a subset scope, the hook reads NODE_SUBSET_DATA from the graph it is given at run
  		// time and sets a constraint value of 1.0 for every node outside the subset.
  		mainPlacer.c(new tb() {
				@Override
        public void b(gc core, rb constraints) {
					// nodes outside the subset get a constraint value of 1.0
					final LayoutGraph graph = constraints.h();
					final DataProvider subset = graph.getDataProvider(NODE_SUBSET_DATA);
					if(subset != null) {
  	  			for(final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
  	  				final Node v = nc.node();
  	  				if(!subset.getBool(v)) {
      					constraints.c(v).c(1.0);
  	  				}
					if (OutputRestriction.z != 0) break;
  	  			}
					}
        }
      });
		}

		eb energy;
		// The energy variant depends on whether the graph is flat. Grouped graphs in fixed-bounds
		// mode get an extra component added to the placer.
		if(Grouping.isFlat(graph)) {
			energy = new eb();
		} else {
			energy = new lb();
			if(groupingMode == MODE_FIXED_BOUNDS) {
				mainPlacer.b(new wb());
			}
		}
		energy.d(compactness);
		mainPlacer.b(energy);
	  // The preferred edge length is passed through two separate setters with the same value.
	  mainPlacer.e(getPreferredEdgeLength());
	  mainPlacer.d(getPreferredEdgeLength());
	  mainPlacer.p(deterministic);

		final i stc = mainPlacer.gd();
		// Default budget: 30000 * 0.6 * 0.8 = 14400 ms.
		stc.c((long)(maximumDuration * qualityTimeRatio * 0.8));
		final double q = qualityTimeRatio;
		if(nodeEdgeOverlapAvoided) {
			// Both values fall as qualityTimeRatio rises. With node-edge overlaps avoided and q =
			// 0.6 they are 0.6-0.342 = 0.258 and 0.3-0.174 = 0.126. Otherwise they are 0.249 and
			// 0.123, and at q = 1 they reach 0.015 and 0.005.
			stc.g(0.6 - 0.57 * q);
			stc.f(0.3 - 0.29 * q);
			// Scales the energy object's value tenfold, and only when node-edge overlaps are
			// avoided.
			energy.f(energy.c() * 10);
			if (OutputRestriction.z != 0) {
				stc.g(0.6 - 0.585 * q);
				stc.f(0.3 - 0.295 * q);
			}
		} else {
			stc.g(0.6 - 0.585 * q);
			stc.f(0.3 - 0.295 * q);
		}

		outputRestriction.c(mainPlacer);

		if(nodeEdgeOverlapAvoided) {
   		final mb postProcessor = createOverlapRemover();
   		// The post-processor takes its q value from the energy object, replacing the 0.0 set in
   		// createOverlapRemover.
   		postProcessor.q(energy.g());
   		mainPlacer.c(postProcessor);
		}

		return mainPlacer;
 	}

	private void startTimer() {
  	// Wall-clock time is used, so the budget covers everything after this call, including GRIP.
  	lastStartTime = System.currentTimeMillis();
  }

	private boolean isTimeExceeded() {
		// Strictly greater: with a maximum duration of 0, the core still runs if no millisecond
		// has passed since startTimer.
		return (System.currentTimeMillis() - lastStartTime) > maximumDuration;
	}

	private GRIP createGripLayouter() {
  	// No GRIP pass is made for subset scopes, so fixed nodes are not moved by it.
  	if(scope != SCOPE_ALL) {
  		return null;
  	}
  	final GRIP grip = new GRIP();
  	grip.setDeterministic(deterministic);
  	return grip;
  }

	private OrganicLayouter createOrganicLayouter() {
		return new OrganicLayouter();
	}

	private void configureGrip(final GRIP grip) {
		// GRIP gets its own component layouter only when this layouter's one is disabled, so
		// components are separated once, not twice.
		grip.enableOnlyCore();
		if(!isComponentLayouterEnabled()) {
			grip.setComponentLayouterEnabled(true);
		}
		grip.prependStage(new ParentEdgeAugmentationStage());
		grip.setSmartInitialPlacement(qualityTimeRatio > 0);
  	// The edge length is truncated to int, so 40.7 becomes 40.
  	grip.setPreferredEdgeLength((int) preferredEdgeLength);
  	grip.setDeterministic(deterministic);
  	grip.setNodeSizeAware(nodeSizeAware);

  	// set iterations per "qualityTimeRatios"
		if(qualityTimeRatio > MULTI_STAGE_RATIO_THRESHOLD) {
    	// For qualityTimeRatio above 0.1, 0.6 gives final rounds 2+(int)4.8 = 6 and rounds
    	// 8+(int)13.2 = 21.
    	grip.setFinalRounds(2 + (int) (qualityTimeRatio * 8.0));
    	grip.setRounds(8 + (int) (qualityTimeRatio * 22.0));
    	grip.setInitialTemperature(15);
    	if (OutputRestriction.z == 0) return;
  	}
  	// At or below 0.1 GRIP is the only force pass, and the rounds scale against the threshold
  	// instead. At 0.05 this gives 2+14 = 16 final rounds and 25+46 = 71 rounds, and at 0 it gives
  	// 2 and 25.
  	grip.setFinalRounds(2 + (int) (28 * qualityTimeRatio / MULTI_STAGE_RATIO_THRESHOLD));
  	grip.setRounds(25 + (int) (92 * qualityTimeRatio / MULTI_STAGE_RATIO_THRESHOLD));
  	grip.setInitialTemperature(15);
  }

	private void configureOrganicLayouter(final OrganicLayouter core, final DataProvider groupBoundsFixedProvider) {
		core.enableOnlyCore();
		core.setPreferredEdgeLength((int) preferredEdgeLength);
  	core.setInitialPlacement((byte) 2);
  	// The sphere of action set to 0 is overridden by the scope two lines below, which is the value
  	// that takes effect.
  	core.setSphereOfAction((byte) 0);
  	core.setActivateTreeBeautifier(false);
  	core.setActivateDeterministicMode(deterministic);
    core.setSphereOfAction(scope);
    // forces depend on the compactness
    compactnessSettings: {
    // The first branch whose bound exceeds compactness wins. At the default 0.5 the 0.6 branch
    // applies: gravity 0, attraction 2, repulsion 1, group compactness 0.4. Only exactly 1.0
    // reaches the final gravity of 4.
    if(compactness == 0) {
    	core.setGravityFactor(0);
    	core.setAttraction(0);
    	core.setRepulsion(0);
    	core.setGroupNodeCompactness(0);
    	if (OutputRestriction.z == 0) break compactnessSettings;
    }
    if(compactness < 0.2) {
    	core.setGravityFactor(0);
    	core.setAttraction(1);
    	core.setRepulsion(0);
    	core.setGroupNodeCompactness(0.1);
    	if (OutputRestriction.z == 0) break compactnessSettings;
    }
    if(compactness < 0.4) {
    	core.setGravityFactor(0);
    	core.setAttraction(1);
    	core.setRepulsion(1);
    	core.setGroupNodeCompactness(0.2);
    	if (OutputRestriction.z == 0) break compactnessSettings;
    }
    if(compactness < 0.5) {
    	core.setGravityFactor(0);
    	core.setAttraction(1);
    	core.setRepulsion(1);
    	core.setGroupNodeCompactness(0.3);
    	if (OutputRestriction.z == 0) break compactnessSettings;
    }
    if(compactness < 0.6) {
    	core.setGravityFactor(0);
    	core.setAttraction(2);
    	core.setRepulsion(1);
    	core.setGroupNodeCompactness(0.4);
    	if (OutputRestriction.z == 0) break compactnessSettings;
    }
    if(compactness < 0.7) {
    	core.setGravityFactor(0);
    	core.setAttraction(2);
    	core.setRepulsion(2);
    	core.setGroupNodeCompactness(0.8);
    	if (OutputRestriction.z == 0) break compactnessSettings;
    }
    if(compactness < 0.8) {
    	core.setGravityFactor(0.1);
    	core.setAttraction(2);
    	core.setRepulsion(2);
    	core.setGroupNodeCompactness(1);
    	if (OutputRestriction.z == 0) break compactnessSettings;
    }
    if(compactness < 0.9) {
    	core.setGravityFactor(0.3);
    	core.setAttraction(2);
    	core.setRepulsion(2);
    	core.setGroupNodeCompactness(1);
    	if (OutputRestriction.z == 0) break compactnessSettings;
    }
    if(compactness < 1) {
    	core.setGravityFactor(0.6);
    	core.setAttraction(2);
    	core.setRepulsion(2);
    	core.setGroupNodeCompactness(1);
    	if (OutputRestriction.z == 0) break compactnessSettings;
    }
  	core.setGravityFactor(4);
  	core.setAttraction(2);
  	core.setRepulsion(2);
  	core.setGroupNodeCompactness(1);
    }
  	// Node sizes are respected when either flag is set, because label-aware runs have already
  	// enlarged the nodes.
  	core.setObeyNodeSize(nodeSizeAware || considerNodeLabels);
  	core.setMaximumDuration((long)(maximumDuration * qualityTimeRatio * 0.8));
  	// At q = 0.6 the final temperature is 1.4 and the iteration factor is 1 + 0.36 * 100 = 37.
  	core.setFinalTemperature((2 - qualityTimeRatio));
  	core.setIterationFactor((1 + ((qualityTimeRatio * qualityTimeRatio) * 100)));
  	// The same calculator chain as the recursive passes: fixed groups keep their box, empty groups
  	// stay centred.
  	core.setGroupBoundsCalculator(new CenteringBoundsCalculator(new FixedNodeBoundsCalculator(getGroupBoundsCalculator(), groupBoundsFixedProvider)));
	}

	/**
	 * Returns the ratio between time and quality.
	 * @return a double between 0 and 1
	 * @see #setQualityTimeRatio(double)
	 */
  public double getQualityTimeRatio() {
  	return qualityTimeRatio;
  }

	/**
	 * Sets the ratio between time (value &lt; 0.5) and quality (value &gt; 0.5).
	 * @param qualityTimeRatio value between 0 (fast) and 1 (expensive)
	 * @throws IllegalArgumentException if <code>qualityTimeRatio</code> lies outside [0,1].
	 */
  public void setQualityTimeRatio(double qualityTimeRatio) {
  	// Both bounds are inclusive.
  	if(qualityTimeRatio < 0 || qualityTimeRatio > 1) {
      throw new IllegalArgumentException("Ratio must lie within [0,1]");
  	}
  	this.qualityTimeRatio = qualityTimeRatio;
  }

  /**
   * Returns the overall time (in milliseconds) to be spent on the layout.
   * @return the layout duration
   * @see #setMaximumDuration(long)
   */
	public long getMaximumDuration() {
  	return maximumDuration;
  }

  /**
   * Set limit for overall layout duration.
   * @param duration layout time limit in milliseconds.
   * @see #getMaximumDuration()
   */
	public void setMaximumDuration(final long duration) {
		// Zero is allowed; isTimeExceeded then reports the budget as spent after the first elapsed
		// millisecond.
		if(duration < 0) {
			throw new IllegalArgumentException("Maximum duration must be non-negative.");
		}
  	this.maximumDuration = duration;
  }

	/**
	 * Returns the current layout scope.
	 * @return the current scope
	 * @see #setScope(byte)
	 */
	public byte getScope() {
  	return scope;
  }

	/**
	 * Defines the scope of this algorithm, i.e. which nodes are considered for layout problem generation.
	 * @param scope one of {@link #SCOPE_ALL}, {@link #SCOPE_MAINLY_SUBSET}, {@link #SCOPE_SUBSET}
	 */
  public void setScope(final byte scope) {
  	// No range check is made; the value goes unchanged to OrganicLayouter.setSphereOfAction and is
  	// compared with the SCOPE_* constants.
  	this.scope = scope;
  }

  public double getCompactness() {
  	return compactness;
  }

  public void setCompactness(final double compactness) {
  	if(compactness < 0 || compactness > 1) {
      throw new IllegalArgumentException("Compactness must lie within [0,1]");
  	}
  	this.compactness = compactness;
  }

  public double getPreferredEdgeLength() {
  	return preferredEdgeLength;
  }

  public void setPreferredEdgeLength(final double preferredEdgeLength) {
  	// preferredMinimalNodeDistance is not updated along with this value.
  	this.preferredEdgeLength = preferredEdgeLength;
  }

  public double getPreferredMinimalNodeDistance() {
  	return preferredMinimalNodeDistance;
  }

  public void setPreferredMinimalNodeDistance(final double preferredMinimalNodeDistance) {
  	this.preferredMinimalNodeDistance = preferredMinimalNodeDistance;
  }

  public boolean isNodeSizeAware() {
  	return nodeSizeAware;
  }

  public void setNodeSizeAware(final boolean nodeSizeAware) {
  	this.nodeSizeAware = nodeSizeAware;
  }

  public boolean isDeterministic() {
  	return deterministic;
  }

	/**
	 * Specifies whether or not to let the algorithm operate deterministically.
	 * @param deterministic use deterministic operation if <code>true</code>
	 */
  public void setDeterministic(final boolean deterministic) {
  	this.deterministic = deterministic;
  }

  public double getMinimalNodeDistance() {
  	return minimalNodeDistance;
  }

  public void setMinimalNodeDistance(final double minimalNodeDistance) {
  	// No check is made; the value feeds component spacing via Math.max and the overlap removal
  	// stages.
  	this.minimalNodeDistance = minimalNodeDistance;
  }

  public boolean isNodeOverlapsAllowed() {
  	return nodeOverlapsAllowed;
  }

  public void setNodeOverlapsAllowed(final boolean nodeOverlapsAllowed) {
  	this.nodeOverlapsAllowed = nodeOverlapsAllowed;
  }

  public void setOutputRestriction(final OutputRestriction outputRestriction) {
    this.outputRestriction = outputRestriction;
  }

	public OutputRestriction getOutputRestriction() {
		return outputRestriction;
	}


	/**
	 * A GroupBoundsCalculator that centers the bounds of empty group nodes on their current center.
	 */
	static final class CenteringBoundsCalculator implements GroupBoundsCalculator {
		/**
		 * The calculator that gives empty groups their size and is used unchanged for non-empty
		 * groups.
		 */
		private final GroupBoundsCalculator delegate;

		public CenteringBoundsCalculator(GroupBoundsCalculator delegate) {
			this.delegate = delegate;
		}

		@Override
		public Rectangle2D calculateBounds(LayoutGraph fullGraph, Node group, NodeList childNodes) {
			// For an empty group centred at (100,50) for which the delegate returns 30x20, the
			// frame becomes (85,40,30,20). The delegate's rectangle is changed in place and
			// returned.
			if (childNodes.isEmpty()) {
				Rectangle2D bounds = delegate.calculateBounds(fullGraph, group, childNodes);
				double centerX = fullGraph.getCenterX(group);
				double centerY = fullGraph.getCenterY(group);
				bounds.setFrame(centerX - bounds.getWidth()*0.5, centerY - bounds.getHeight()*0.5, bounds.getWidth(), bounds.getHeight());
				return bounds;
			} else {
				return delegate.calculateBounds(fullGraph, group, childNodes);
			}
		}
	}

	/**
	 * A GroupBoundsCalculator based on an underlying delegate that takes into account whether a node is marked as fixed via a data provider.
	 */
	static final class FixedNodeBoundsCalculator implements GroupBoundsCalculator {
		private final GroupBoundsCalculator delegate;
		/**
		 * Either a fixed provider or a key is set, depending on the constructor. With a key, the
		 * provider is looked up anew on each call.
		 */
		private DataProvider provider = null;
		private Object providerKey = null;

		public FixedNodeBoundsCalculator(final GroupBoundsCalculator delegate, Object providerKey) {
			this.providerKey = providerKey;
			this.delegate = delegate;
		}

		public FixedNodeBoundsCalculator(final GroupBoundsCalculator delegate, DataProvider provider) {
			this.provider = provider;
			this.delegate = delegate;
		}

		public Rectangle2D calculateBounds(final LayoutGraph fullGraph, final Node parent, final NodeList childNodes) {
			if(providerKey != null) {
				provider = fullGraph.getDataProvider(providerKey);
			}

			// Groups the provider marks as fixed keep at least their current box; all others use
			// the delegate's bounds.
			if(provider != null && provider.getBool(parent)) {
				if(childNodes.isEmpty()) {
					// group has no children
					final NodeLayout l = fullGraph.getNodeLayout(parent);

					// a group without extent gets the size computed by the delegate
					if(l.getWidth() == 0 || l.getHeight() == 0) {
						// Only a group without extent is resized. Its layout is set to the
						// delegate's size, keeping its position, and any other empty fixed group
						// keeps its box as is.
						Rectangle2D fixBox = delegate.calculateBounds(fullGraph, parent, childNodes);
						l.setSize(fixBox.getWidth(), fixBox.getHeight());
					}
					return new Rectangle2D.Double(l.getX(), l.getY(), l.getWidth(), l.getHeight());
				} else {
					// The result is the union of the current box and the delegate's bounds, so a
					// fixed group only grows. With a current box (0,0,100,100) and child bounds
					// (80,80,50,50), the result is (0,0,130,130).
					Rectangle2D r = delegate.calculateBounds(fullGraph, parent, childNodes);
					final NodeLayout l = fullGraph.getNodeLayout(parent);
					final double left = Math.min(r.getX(), l.getX());
					final double top = Math.min(r.getY(), l.getY());

					final double right = Math.max(r.getMaxX(), l.getX() + l.getWidth());
					final double bottom = Math.max(r.getMaxY(), l.getY() + l.getHeight());
					r.setFrame(left, top, right - left, bottom - top);
					return r;
				}
			} else {
				// other policies
				return delegate.calculateBounds(fullGraph, parent, childNodes);
			}
		}
	}

	/**
	 * Providers are captured at construction, so each instance sees the subset in place when it
	 * was created, such as the reduced map after doLayoutCore's subset setup. A node counts as
	 * fixed when it is a fixed-bounds group, a fixed-contents group, or lies outside the subset.
	 */
	class FixedNodeProvider extends DataProviderAdapter {
  	private DataProvider groupNodeModeProvider;
		private DataProvider subsetProvider;
		private LayoutGraph layoutGraph;

		FixedNodeProvider(final LayoutGraph layoutGraph) {
			this.layoutGraph = layoutGraph;
	  	this.groupNodeModeProvider = layoutGraph.getDataProvider(GROUP_NODE_MODE_DATA);
	  	this.subsetProvider = layoutGraph.getDataProvider(NODE_SUBSET_DATA);
		}

		public boolean getBool(Object dp) {
			final Node n = (Node) dp;
			return (isFixedBoundsGroup(n, groupNodeModeProvider, layoutGraph))
				|| isFixedContentsGroup(n, groupNodeModeProvider)
				|| (subsetProvider != null && !subsetProvider.getBool(n));
    }
	}

	/**
	 * NodeClusterer temporarily groups the nodes into clusters found by edge betweenness clustering,
	 * represented by artificial group nodes.
	 * Artificial nodes are removed when using {@link #restoreGraph()}.
	 */
	class NodeClusterer {
		private LayoutGraph graph;
		/**
		 * Created by assignClusters; restoreGraph uses it to put back the grouping and subset
		 * providers it replaced.
		 */
		private DataProviders.DataProviderOverlayManager overlayManager = null;
		/**
		 * One artificial group node per cluster; removed again by restoreGraph.
		 */
		private Node clusterRepresentatives[] = null;

		public NodeClusterer(final LayoutGraph graph) {
			this.graph = graph;
		}

		/**
		 * Needs a non-null subset, since new cluster nodes are written into it. doLayout passes
		 * its laidOutNodes map. The old grouping, parents and group flags are copied first,
		 * because the overlays installed at the end replace the grouping keys.
		 */
		public void assignClusters(final NodeMap subset) {
			final NodeList allNodes = new NodeList();
			final NodeList topGroups = new NodeList();
			final NodeMap groupMap = Maps.createHashedNodeMap();
			final NodeMap groupIdMap = Maps.createHashedNodeMap();
			final NodeMap parentIdMap = Maps.createHashedNodeMap();

			// save group information before it is overwritten
			final Grouping oldGrouping = new Grouping(graph);
			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				final Node np = nc.node();
				// -1 marks nodes that get no cluster, and these keep their old parent.
				groupIdMap.setInt(np, -1);

				// only cluster nodes that are currently not locked
				if(subset == null || subset.getBool(np)) {
					allNodes.add(np);
				}
	    	groupMap.setBool(np, oldGrouping.isGroupNode(np));
	    	parentIdMap.set(np, oldGrouping.getParent(np));

	    	// Only groups directly below the root are collapsed for clustering; deeper groups are
	    	// hidden with them.
	    	if(oldGrouping.isGroupNode(np) && oldGrouping.getParent(np) == oldGrouping.getRoot()) {
	    		topGroups.add(np);
	    	}
				if (OutputRestriction.z != 0) {
					Graph.z = !Graph.z;
					break;
				}
			}

			// connect the top level group nodes to the end points of edges entering or leaving their contents
			final EdgeList addedEdges = new EdgeList();
			for(NodeCursor nc = topGroups.nodes(); nc.ok(); nc.next()) {
				final Node groupNode = nc.node();
				EdgeCursor ec = oldGrouping.getEdgesGoingIn(groupNode).edges();
	 			for(; ec.ok(); ec.next()) {
	  			final Edge edge = ec.edge();
					final Node inner = edge.target();
					if (OutputRestriction.z != 0) break;
					if(inner != groupNode) {
						// Each edge entering a top-level group's contents from outside gets a
						// substitute edge ending at the group node. For example, x→c with c inside
						// G adds x→G. Edges that already end at the group itself are skipped.
						addedEdges.add(graph.createEdge(edge.source(), groupNode));
					}
				}
			}
			oldGrouping.dispose();
			// A new Grouping view is built after edges were added to the graph, and it is used for
			// the outgoing edges and the descendants.
			final Grouping grouping = new Grouping(graph);
	 		for(NodeCursor nc = topGroups.nodes(); nc.ok(); nc.next()) {
				final Node groupNode = nc.node();
				EdgeCursor ec = grouping.getEdgesGoingOut(groupNode).edges();
	 			for(; ec.ok(); ec.next()) {
	  			final Edge edge = ec.edge();
					final Node inner = edge.source();
					if (OutputRestriction.z != 0) break;
					if(inner != groupNode) {
						// Likewise, an edge leaving the contents gets a substitute edge starting
						// at the group node.
						addedEdges.add(graph.createEdge(groupNode, edge.target()));
					}
				}
			}

			// hide the contents of the top level groups during clustering
			final GraphHider hider = new GraphHider(graph);
			for(NodeCursor nd = topGroups.nodes(); nd.ok(); nd.next()) {
				// The contents are hidden so each top-level group takes part in clustering as one
				// node, linked by the substitute edges.
				hider.hide(grouping.getDescendants(nd.node()));
			}
			grouping.dispose();
			// The graph is simplified before clustering, after the contents are hidden.
			hider.simplifyGraph();
			// The returned count sizes the cluster node array, and cluster ids stored in
			// groupIdMap index into it.
			int clusterCount = Groups.edgeBetweennessClustering(graph, groupIdMap, autoClusteringQuality, 0, Integer.MAX_VALUE, false);
			// unhide nodes
			hider.unhideAll();
			// remove the edges added to the group nodes
			for(EdgeCursor ec = addedEdges.edges(); ec.ok(); ec.next()) {
				// The substitute edges are removed after unhiding, so they do not remain in the
				// laid-out graph.
				graph.removeEdge(ec.edge());
				if (OutputRestriction.z != 0) break;
			}
			// create group nodes for each cluster
			clusterRepresentatives = new Node[clusterCount];
			overlayManager = new DataProviders.DataProviderOverlayManager(graph);
			for(int i = 0; i < clusterRepresentatives.length; ++i) {
				clusterRepresentatives[i] = graph.createNode();
				graph.setSize(clusterRepresentatives[i], 1, 1);
				groupMap.setBool(clusterRepresentatives[i], true);
				// Cluster nodes are marked as groups in the copied group map and as movable in the
				// subset.
				subset.setBool(clusterRepresentatives[i], true);
				if (OutputRestriction.z != 0) break;
			}
			// The overlay replaces the graph's group provider until restoreOriginalDataProviders
			// is called.
			overlayManager.addDataProvider(GroupingKeys.GROUP_DPKEY, groupMap);

			// re-assign to new group parents
			for(NodeCursor nc = allNodes.nodes(); nc.ok(); nc.next()) {
				final Node np = nc.node();
				final int cid = groupIdMap.getInt(np);
				if (OutputRestriction.z != 0) return;
				// Nodes with id -1 keep the parent copied from the old grouping; all others move
				// into their cluster's group node.
				if(cid >= 0) {
					parentIdMap.set(np, clusterRepresentatives[cid]);
				}
			}
			overlayManager.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentIdMap);
			// Nodes serve as their own ids, matching parentIdMap, which stores parent nodes rather
			// than separate ids.
			overlayManager.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
				public Object get(Object dataHolder) { return dataHolder; }
			});

			// The subset overlay includes the new cluster nodes, so later stages treat them as
			// movable.
			overlayManager.addDataProvider(NODE_SUBSET_DATA, subset);
		}

		public void restoreGraph() {
			// delete artificial group nodes
			if(clusterRepresentatives != null) {
				// The artificial nodes are removed first, then the original providers are
				// restored. The null checks cover a failure before the nodes or the overlay were
				// created.
				for(int i = 0; i < clusterRepresentatives.length; ++i) {
					graph.removeNode(clusterRepresentatives[i]);
					if (OutputRestriction.z != 0) return;
				}
			}
			if(overlayManager != null)
				overlayManager.restoreOriginalDataProviders();
		}
	}

}
