package y.layout.hierarchic.incremental;

import java.util.Arrays;
import java.util.Comparator;

import y.algo.GraphConnectivity;
import y.base.DataProvider;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YInsets;
import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.GraphPartitionManager;
import y.util.Maps;

/**
 * This <code>Layerer</code> implementation distributes all graph components
 * over a common layer set so that the aspect ratio comes close to a desired aspect ratio.
 * 
 * <p>
 * The layer assignments of all graph components are then combined into a set of
 * consistent layers for the whole graph while ensuring that the aspect ratio
 * is close to a given desired aspect ratio. Note that the <em>optimal</em>
 * aspect ratio is typically <b>not</b> reached.
 * </p>
 * 
 * <p> 
 * Per default the aspect ratio is optimized with respect to a desired aspect
 * ratio of 1.0 and with respect to considering node geometry.
 * These settings can be customized with
 * {@link #setDesiredAspectRatio(double)} and
 * {@link #setConsiderNodeSize(boolean)} respectively.
 * </p>
 * 
 * <p>
 * The implementation takes <code>Grouping</code> into consideration, i.e., it
 * places the members of one group on the same layers, if this is possible.
 * </p>
 */
public class AspectRatioComponentLayerer implements Layerer
{
	private static final int FIRST_INDEX = 0;
	private static final int SECOND_INDEX = 1;
	private static final double NODE_SPACING = 30;
	private static final double LAYER_SPACING = 30;
	private static final YInsets EMPTY_INSETS = new YInsets(0, 0, 0, 0);
	
	private LayoutGraph graph;
	private double desiredAspectRatio = 1;
	private boolean considerNodeSize = true;
	private Layerer singleComponentLayerer;
	
	/**
	 * Creates a new <code>AspectRatioComponentLayerer</code> instance
	 * with the delegate <code>singleComponentLayerer</code> that layers the
	 * individual graph components.
	 */ 
	public AspectRatioComponentLayerer(final Layerer singleComponentLayerer) {
		this.singleComponentLayerer = singleComponentLayerer;
	}
	
	/**
	 * This method returns the delegate <code>Layerer</code> instance that
	 * is used to layer individual graph components.
	 */
	public Layerer getSingleComponentLayerer() {
		return singleComponentLayerer;
	}

	/**
	 * This method sets the delegate <code>Layerer</code> instance that
	 * is used to layer individual graph components.
	 */
	public void setSingleComponentLayerer(final Layerer singleComponentLayerer) {
		if (singleComponentLayerer == null) {
			throw new NullPointerException();
		}
		this.singleComponentLayerer = singleComponentLayerer;
	}

	/**
	 * Returns whether node sizes should be considered.
	 */
	public boolean isConsiderNodeSize() {
		return considerNodeSize;
	}

	/**
	 * Specifies whether node sizes should be taken into account.
	 */
	public void setConsiderNodeSize(final boolean considerNodeSize) {
		this.considerNodeSize = considerNodeSize;
	}

	/**
	 * Returns the desired aspect ratio.
	 */
	public double getDesiredAspectRatio() {
		return desiredAspectRatio;
	}

	/**
	 * Specifies the desired aspect ratio.
	 */
	public void setDesiredAspectRatio(final double desiredAspectRatio) {
		this.desiredAspectRatio = desiredAspectRatio;
	}

	/**
	 * Simple helper method that checks whether the layout graph contains
	 * an active grouping via the {@link GroupingSupport} object registered
	 * with the graph.
	 */
	private boolean isGroupingActive(final LayoutGraph graph) {
		final DataProvider gsp = graph.getDataProvider(HierarchicLayouter.GROUPING_SUPPORT_KEY);
		if (gsp == null) {
			return false;
		}
		final GroupingSupport gs = (GroupingSupport) gsp.get(graph);
		return gs != null && gs.isActive();
	}

	/**
	 * Assigns layers to nodes of the given graph.
	 * 
	 * @param graph The graph to be layered.
	 * @param layers The layer structure into which the layer assignments are placed.
	 * @param layoutDataProvider A provider offering access to layout core data that cannot be derived from graph attributes (like {@link DataProvider}s).
	 */
    public void assignLayers(final LayoutGraph graph, final Layers layers, final LayoutDataProvider layoutDataProvider) {
		this.graph = graph;
		final boolean groupingActive = isGroupingActive(graph);
		
    	final Layerer componentLayerer = getSingleComponentLayerer();
    	
    	// Distribute nodes over a number of connected components.
    	final NodeMap components = graph.createNodeMap();
    	final int componentCount = GraphConnectivity.connectedComponents(graph, components);
    	
    	if (componentCount == 1) {
    		graph.disposeNodeMap(components);
    		componentLayerer.assignLayers(graph, layers, layoutDataProvider);
    		return;
    	}

    	final ComponentInfo[] infos = new ComponentInfo[componentCount];
    	
    	// Collect component infos into sortable objects.
    	NodeCursor nodes = graph.nodes();
    	while (nodes.ok()) {
    		final Node node = nodes.node();
    		final int component = components.getInt(node);
    		if (infos[component] == null) {
    			infos[component] = new ComponentInfo(node, component);
    		} else {
    			infos[component].addNode(node);
    		}
    		nodes.next();
    	}
    	
    	// Apply delegate layerer to the components.
    	// Each component retrieves its own layer set.
    	final GraphPartitionManager manager = new GraphPartitionManager(graph, components);
		for (int i = 0; i < componentCount; i++) {
			final ComponentInfo info = infos[i];
			manager.displayPartition(info.getIndex());
			info.setLayers(layers.createInstance());
			componentLayerer.assignLayers(graph, info.getLayers(), layoutDataProvider);
    	}
		manager.unhideAll();
		graph.disposeNodeMap(components);
		
		// Sort components by bounding volume.
		Arrays.sort(infos, new ComponentComparator());
		
    	// Combine the components layers to consistent layers for the whole graph
		// that fit the desired aspect ratio as close as possible.
		final ComponentPacker packer = new ComponentPacker();
		final Layers compressedLayers = groupingActive ? layers.createInstance() : layers;
		for (int i = 0; i < componentCount; i++) {
			packer.addComponent(infos[i], compressedLayers);
    	}
		
		if (!groupingActive) {
			return;
		}
    	
    	/* 
    	 * Adjust layer assignments to match the group structure,
    	 * i.e., try to place all members of one group on a set of consecutive layers.
    	 */    	
    	
		final NodeMap node2LayerId =
                Maps.createHashedNodeMap();
		
		// Remember current layer assignment.
		for (int i = 0; i < compressedLayers.size(); i++) {
			final NodeList layerList = compressedLayers.getLayer(i).getList();
			for (nodes = layerList.nodes(); nodes.ok(); nodes.next()) {
				node2LayerId.setInt(nodes.node(), i);
			}
		}
		
		final NodeList sortedNodes = new NodeList(graph.nodes());

			
		// Unhide all group nodes for manipulation.
		final GroupingSupport gs = (GroupingSupport)
			graph.getDataProvider(HierarchicLayouter.GROUPING_SUPPORT_KEY).get(graph);
		gs.unhideGroupNodes();
    	
		final Grouping grouping = new Grouping(graph);
		// Get all group nodes.
		final NodeList groupNodes = collectGroupNodes(grouping);

		final NodeMap blocks = Maps.createHashedNodeMap();
		// Create group blocks.
		for (nodes = groupNodes.nodes(); nodes.ok(); nodes.next()) {
			final Node group = nodes.node();
			blocks.set(group, new GroupBlock(group, grouping));
		}
		final GroupBlock rootBlock = new GroupBlock(grouping.getRoot(), grouping);
		
		assignComponentsToGroups(infos, grouping, rootBlock, blocks);
		
		// Calculate group information like width, height, and required additional layers.
		for (nodes = groupNodes.nodes(); nodes.ok(); nodes.next()) {
			final Node group = nodes.node();
			final GroupBlock block = (GroupBlock) blocks.get(group);
			block.layoutGroup(node2LayerId, blocks);
		}
		
		rootBlock.layoutGroup(node2LayerId, blocks);
		
		// Sort all nodes according to their layer ids.
		sortedNodes.sort(new Comparator() {
			public int compare(final Object o1, final Object o2) {
				return node2LayerId.getInt(o1) - node2LayerId.getInt(o2);
			}});
		
		/*
		 * Compress the new layer assignment.
		 */
		
		int layerId = 0;
		int previousId = node2LayerId.getInt(sortedNodes.firstNode());
		
		for (nodes = sortedNodes.nodes(); nodes.ok(); nodes.next()) {
			final Node node = nodes.node();
			final int newId = node2LayerId.getInt(node);
			
			if (newId != previousId) {
				++layerId;
				previousId = newId;
			}
			
			node2LayerId.setInt(node, layerId);
		}
		
		// Insert layers
		for (int i = 0; i <= layerId; i++) {
			layers.insert(i < compressedLayers.size() ?
				compressedLayers.getLayer(i).getType() : (byte) 0,
				i);
		}
		
		// Add nodes to their layers
		for (nodes = sortedNodes.nodes(); nodes.ok(); nodes.next()) {
			final Node node = nodes.node();
			final int id = node2LayerId.getInt(node);
			layers.getLayer(id).add(node);
		}
		
		// Destroy temporary grouping data.
		grouping.dispose();
		
		// hide group nodes again.
		gs.hideGroupNodes();
	}

	/**
	 * This class encapsulates layout information for a group.
	 * 
	 */
	private class GroupBlock
	{
		/** Sizes of layers that contain nodes of this group. */
		private double[][] sizes;
		/** The first layer that contains a node of this group. */
		private int minLayer;
		/** The last layer that contains a node of this group. */
		private int maxLayer;
		/** Reference to the represented group node. */
		private Node group;
		/** Current total width of the group. */
		private double width;
		/** Current total height of the group. */
		private double height;
		/** The assigned components. */
		private YList components;
		/** Reference to the grouping data. */
		private Grouping grouping;
		/** The number of nodes in the group (including nested groups). */
		private int descendantCount;

		/**
		 * Constructor for <code>GroupBlock</code> instances.
		 * 
		 * @param group The represented group.
		 */
		public GroupBlock(final Node group, final Grouping grouping) {
			this.group = group;
			this.grouping = grouping;
			descendantCount = grouping.getDescendants(group).size();
			components = new YList();
		}

		public void addComponent(final ComponentInfo info) {
			components.add(info);
		}

		/**
		 * Computes the first and last layer of this group.
		 */
		private void computeLayerRange(final NodeMap node2LayerId, final NodeMap blocks) {
			minLayer = Integer.MAX_VALUE;
			maxLayer = 0;
			for (final NodeCursor children = grouping.getChildren(group).nodes(); children.ok(); children.next()) {
				final Node node = children.node();
				if (blocks.get(node) != null) {
					final GroupBlock block = (GroupBlock) blocks.get(node);
					minLayer = Math.min(minLayer, block.minLayer);
					maxLayer = Math.max(maxLayer, block.maxLayer);
				} else {
					int layer = node2LayerId.getInt(node);
					minLayer = Math.min(minLayer, layer);
					maxLayer = Math.max(maxLayer, layer);
				}
			}
		}

		/**
		 * Initializes some internal data. Calculates required sizes of the
		 * layers containing nodes of this group.
		 */
		private void computeSizes(final NodeMap node2LayerId, final NodeMap isComponentNode, final NodeMap blocks) {
			sizes = new double[graph.nodeCount() + 1][2];
			
			for (final NodeCursor children = grouping.getChildren(group).nodes(); children.ok(); children.next()) {
				final Node node = children.node();
				
				// Skip nodes that are dealt with by some component.
				if (isComponentNode.getBool(node)) {
					continue;
				}
				
				// Take size of child groups into consideration.
				if (blocks.get(node) != null) {
					final GroupBlock block = (GroupBlock) blocks.get(node);
					final int startOffset = block.minLayer - minLayer;
					for (int i = 0; i < block.maxLayer + 1 - block.minLayer; i++) {
						final int index = i + startOffset;
						sizes[index][0] = Math.max(sizes[index][0], block.sizes[i][0]);
						final boolean firstNode = sizes[index][1] == 0;
						sizes[index][1] += block.height + ((firstNode) ? 0 : NODE_SPACING);
					}
					continue;
				}
				
				// Update size for the current group member.
				final int index = node2LayerId.getInt(node) - minLayer;
				sizes[index][0] = Math.max(sizes[index][0], getNodeHeight(node));
				final boolean firstNode = sizes[index][1] == 0;
				sizes[index][1] += getNodeWidth(node) + ((firstNode) ? 0 : NODE_SPACING);
			}
			
			// Compute bounding box of the group.
			for (int i = 0; i < maxLayer + 1 - minLayer; i++) {
				height = Math.max(height, sizes[i][1]);
				width += sizes[i][0] + ((i == 0) ? 0 : LAYER_SPACING);
			}
		}
		
		/**
		 * Marks all nodes that are dealt with by one of the assigned components.
		 * 
		 * @param isComponentNode A map containing <code>true</code> for all nodes
		 *                        that are dealt with by the assigned components and
		 *                        <code>false</code> for all other nodes.
		 */
		private void markComponentNodes(final NodeMap isComponentNode) {
			for (final YCursor componentIt = components.cursor(); componentIt.ok(); componentIt.next()) {
				final ComponentInfo info = (ComponentInfo) componentIt.current();
				
				// Mark all nodes that are encoded by the component nodes as current.
				for (final NodeCursor nodes = info.getNodes().nodes(); nodes.ok(); nodes.next()) {
					isComponentNode.setBool(nodes.node(), true);
				}
			}
		}
		
		/**
		 * This method layers this single group.
		 * 
		 * @param node2LayerId A map mapping nodes to layers.
		 * @param blocks A map mapping group nodes to their corresponding group block
		 *               data structures.
		 */
		public void layoutGroup(final NodeMap node2LayerId, final NodeMap blocks) {
			// Initialize temporary map.
			final NodeMap isComponentNode = Maps.createHashedNodeMap();
			markComponentNodes(isComponentNode);
			
			computeLayerRange(node2LayerId, blocks);
			computeSizes(node2LayerId, isComponentNode, blocks);

			// Consider each component and try to place it in this group.
			if (!components.isEmpty()) {
				YCursor componentIt = components.cursor();
				while (componentIt.ok()) {
					final ComponentInfo component = (ComponentInfo) componentIt.current();
					double bestRatio = 0;
					int bestOffset = 0;
				
					final int maxOffset = maxLayer + 2 - minLayer;
					for (int offset = 0; offset < maxOffset; ++offset) {
						final YDimension dim = measureComponent(component, offset);
						
						// The component fits without enlarging the group.
						if (dim.width <= height && dim.height <= width) {
							bestOffset = offset;
							break;
						}
						
						final double ratio = dim.width / dim.height;
						
						if (offset == 0 || isBetterAspectRatio(ratio, bestRatio)) {
							bestRatio = ratio;
							bestOffset = offset;
						}
					}
					
					placeComponent(component, bestOffset, node2LayerId);
					
					componentIt.next();
				}
				
				// Update layer range, because layers may have been added.
				computeLayerRange(node2LayerId, blocks);
			}
			
			// add group insets to width, height, and sizes array
			final YInsets insets = getGroupInsets(group);
			height += insets.left + insets.right;
			width += insets.top + insets.bottom;
			sizes[0][0] += insets.top;
			sizes[maxLayer - minLayer][0] += insets.bottom;
		}
		
		/**
		 * Assigns the given component shifted by the specified offset to this group.
		 * 
		 * @param info The associated component.
		 * @param offset The shift offset.
		 * @param node2LayerId A map mapping nodes to layers.
		 */
		private void placeComponent(final ComponentInfo info, final int offset, final NodeMap node2LayerId) {
			int localMaxLayer = maxLayer - minLayer;
			final double[][] measures = info.getLayerSizes();
			
			// Update own sizes.
			for (int i = 0; i < measures.length; ++i) {
				final int index = i + offset;
				
				final boolean firstNode = sizes[index][1] == 0;
				sizes[index][1] += measures[i][1] + ((firstNode) ? 0 : NODE_SPACING);
				height = Math.max(height, sizes[index][1]);
				
				final double heightDiff = measures[i][0] - sizes[index][0];
				
				if (heightDiff > 0) {
					width += heightDiff;
					sizes[index][0] += heightDiff;
				}
				
				if (index > localMaxLayer) {
					width += LAYER_SPACING;
					++maxLayer;
					++localMaxLayer;
				}
			}
			
			// Update layer assignments.
			final Layers layers = info.getLayers();
			for (int i = 0; i < layers.size(); i++) {
				final NodeList nodes = layers.getLayer(i).getList();
				for (NodeCursor cursor = nodes.nodes(); cursor.ok(); cursor.next()) {
					node2LayerId.setInt(cursor.node(), minLayer + offset + i);
				}
			}
		}

		/**
		 * Determines the <code>YDimension</code> of this group if it would be extended
		 * by the given component.
		 * 
		 * @param component The affected component.
		 * @param offset The additional layers' offset with respect to the first layer
		 *               of this group.
		 * 
		 * @return A <code>YDimension</code> that contains width and height of the
		 *         extended group.
		 */
		private YDimension measureComponent(final ComponentInfo component, final int offset) {
			int localMaxLayer = maxLayer - minLayer;
			final double[][] measures = component.getLayerSizes();
			double heightDiff;
			double newWidth = width;
			double newHeight = height;
			
			for (int i = 0; i < measures.length; ++i) {
				final int index = i + offset;
				final boolean firstNode = sizes[index][1] == 0;
				newHeight = Math.max(newHeight, sizes[index][1] + measures[i][1] + ((firstNode) ? 0 : NODE_SPACING));
				heightDiff = measures[i][0] - sizes[index][0];
				
				if (heightDiff > 0) {
					newWidth += heightDiff;
				}
				
				if (index > localMaxLayer) {
					++localMaxLayer;
					newWidth += LAYER_SPACING;
				}
			}
			
			return new YDimension(newHeight, newWidth);
		}
	}

	/**
	 * This class encapsulates layout data for a single graph component.
	 * 
	 */
	private class ComponentInfo {
		/** The nodes of this component. */
		private NodeList nodes;
		/** The index of this component. */
		private Object index;
		/** Contains layer assignment of this component. */
		private Layers layers;
		
		/** Sizes of layers. */
		private double[][] layerSizes;
		/**
		 * <code>true</code> if the bounding box of this component needs
		 * to be recalculated, <code>false</code> otherwise.
		 */
		private boolean dirty = true;
		
		/**
		 * Constructor for <code>ComponentInfo</code> instances.
		 * 
		 * @param node The first node of this graph component.
		 * @param index The index of this component.
		 */
		public ComponentInfo(final Node node, final int index) {
			nodes = new NodeList(node);
			this.index = new Integer(index);
		}
		
		/**
		 * Returns the index of this component.
		 */
		public Object getIndex() {
			return index;
		}
		
		/**
		 * Returns the layers of this component.
		 */
		public Layers getLayers() {
			return layers;
		}
		
		/**
		 * Returns the nodes of this component.
		 */
		public NodeList getNodes() {
			return nodes;
		}
		
		/**
		 * Assigns a new layer assignment for this component.
		 */
		public void setLayers(final Layers layers) {
			this.layers = layers;
			dirty = true;
		}
		
		/**
		 * Adds a node to the graph component.
		 */
		public void addNode(final Node node) {
			nodes.add(node);
		}
		
		/**
		 * Determines the cost of the bounding volume.
		 * 
		 * @return The squared length of the diagonal of the component's bounding box
		 *         as cost value.
		 */
		public double getCost() {
			double width = 0;
			double height = 0;

			final double[][] sizes = getLayerSizes();
			
			if (sizes != null) {
				for (int i = 0; i < layers.size(); ++i) {
					width += (i > 0) ? LAYER_SPACING : 0;
					width += sizes[i][0];
					height = Math.max(height, sizes[i][1]);
				}
			}
			
			return width * width + height * height;
		}
		
		/**
		 * Returns the sizes of the layers.
		 */
		public double[][] getLayerSizes() {
			if (layers == null) {
				return null;
			}
			
			if (!dirty) {
				return layerSizes;
			}
			
			layerSizes = new double[layers.size()][2];
			for (int i = 0; i < layers.size(); ++i) {
				final Layer layer = layers.getLayer(i);
				double width = 0;
				double height = 0;
				for (ListCell node = layer.getList().firstCell(); node != null; node = node.succ()) {
					final Node current = (Node) node.getInfo();
					height = Math.max(height, getNodeHeight(current));
					width += getNodeWidth(current);
				}
				layerSizes[i][0] = height;
				layerSizes[i][1] = width + (NODE_SPACING * (layer.getList().size() - 1));
			}
			dirty = false;
			return layerSizes;
		}
	}

	/**
	 * This comparator compares component infos according to their cost;
	 * highest cost gets lowest index.
	 * 
	 * @see AspectRatioComponentLayerer.ComponentInfo#getCost()
	 */
	private class ComponentComparator implements Comparator {
		public int compare(final Object o1, final Object o2) {
			final ComponentInfo info1 = (ComponentInfo) o1;
			final ComponentInfo info2 = (ComponentInfo) o2;
			final double diff = info1.getCost() - info2.getCost();
			
			if (diff < 0) { 
				return 1;
			} else if (diff  > 0) {
				return -1;
			}

			return 0;
		}
	}

	/**
	 * This class combines all given graph components into one layer set
	 * whose aspect ratio is close to the desired aspect ratio.
	 * 
	 */
	private class ComponentPacker {
		private double[] layerWidths;
		private double[] layerHeights;
		private double totalHeight;
		private double maxWidth;
		private int layerCount;
		
		public ComponentPacker() {
			layerWidths = new double[graph.nodeCount()];
			layerHeights = new double[graph.nodeCount()];
		}
		
		public YDimension getSize() {
			return new YDimension(maxWidth, totalHeight);
		}
		
		public void addComponent(final ComponentInfo info, final Layers result) {
			final Layers componentLayers = info.getLayers();
			if (componentLayers.size() == 0) {
				return;
			}

			if (result.size() == 0) {
				mergeLayers(componentLayers, result, 0);
				return;
			}
			
			double minRatio = 0;
			int startIndex = 0;
			final double[][] measures = info.getLayerSizes();
			
			// Check all possible starting layers.
			for (int i = 0; i <= result.size(); ++i) {
				YDimension dim = measureLayers(measures, result, i);
				
				if (dim.width == maxWidth && dim.height == totalHeight) {
					startIndex = i;
					break;
				} 
				
				double ratio = dim.width / dim.height;
				if (i == 0 || isBetterAspectRatio(ratio, minRatio)) {
					minRatio = ratio;
					startIndex = i;
				}
			}
			
			mergeLayers(componentLayers, result, startIndex);
		}

		/**
		 * Returns the <code>YDimension</code> of layers calculated from the given
		 * additional sizes, the existing layers, and the specified start offset.
		 *
		 * @param measures The new layers' sizes.
		 * @param existing The layer structure that already contains some nodes.
		 * @param start The offset at which the new sizes would be inserted
		 *              with respect to the first layer of the existing structure.
		 */
		private YDimension measureLayers(final double[][] measures,
				final Layers existing, final int start) {
			double totalHeight = this.totalHeight;
			double maxWidth = this.maxWidth;
			int layerCount = existing.size();
			for (int i = 0; i < measures.length; ++i) {
				
				for (int j = layerCount; j <= i + start; j++) {
					totalHeight += (j > 0) ? LAYER_SPACING : 0;
					++layerCount;
				}
				
				boolean emptyLayer = layerHeights[i + start] == 0 && layerWidths[i + start] == 0;
				
				maxWidth = Math.max(maxWidth, layerWidths[i + start]
					+ measures[i][1] + ((emptyLayer) ? 0 : LAYER_SPACING)); 			

				double heightDiff = measures[i][0] - layerHeights[i + start];
				if (heightDiff > 0) {
					totalHeight += heightDiff;
				}
			}
			return new YDimension(maxWidth, totalHeight);
		}

		/**
		 * Inserts the layer structure <code>source</code> in the layer structure
		 * <code>target</code> at the specified start offset.
		 */
		private void mergeLayers(final Layers source, final Layers target,
				final int start) {
			
			for (int i = 0; i < source.size(); ++i) {
				final Layer layer = source.getLayer(i);
				
				for (int j = target.size(); j <= i + start; j++) {
					target.insert(layer.getType(), target.size());
					totalHeight += (layerCount > 0) ? LAYER_SPACING : 0;
					++layerCount;
				}
				
				final Layer targetLayer = target.getLayer(i + start);
				
				double height = 0;
				for (ListCell node = layer.getList().firstCell(); node != null; node = node.succ()) {
					final Node current = (Node) node.getInfo();
					height = Math.max(height, getNodeHeight(current));
					
					final boolean empty = targetLayer.getList().isEmpty();
					if (!empty) {
						layerWidths[i + start] += LAYER_SPACING;
					}
					layerWidths[i + start] += getNodeWidth(current);
					targetLayer.add(current);
				}
				
				final double heightDiff = height - layerHeights[i + start];
				if (heightDiff > 0) {
					layerHeights[i + start] += heightDiff;
					totalHeight += heightDiff;
				}
				
				maxWidth = Math.max(maxWidth, layerWidths[i + start]);
			}
		}
	}
	
	private double getNodeWidth(final Node node) {
		if (!considerNodeSize) {
			return 1;
		}
		return graph.getWidth(node);
	}
	
	private double getNodeHeight(final Node node) {
		if (!considerNodeSize) {
			return 1;
		}
		return graph.getHeight(node);
	}
	
	private boolean isBetterAspectRatio(final double ratio1, final double ratio2) {
		return ((ratio1 > desiredAspectRatio) ?
			ratio1 / desiredAspectRatio : desiredAspectRatio / ratio1)
			< ((ratio2 > desiredAspectRatio) ?
			ratio2 / desiredAspectRatio : desiredAspectRatio / ratio2);
	}
	
	/**
	 * @return Returns the insets of the given group node,
	 * or default insets when insets are not defined for this node
	 */
	private YInsets getGroupInsets(final Node groupNode) {
	    YInsets insets = null;
	    
	    if (groupNode != null) {
	        final DataProvider insetsProvider = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
	        insets = insetsProvider == null ? null : YInsets.asYInsets(insetsProvider.get(groupNode));
	    }
	    
		return (insets == null) ? EMPTY_INSETS : insets;
	}
	
	/**
	 * Returns a list containing all group nodes with members (an empty group is a plain node) contained in the graph,
	 * in reverse order of the root's descendants.
	 */
	private NodeList collectGroupNodes(final Grouping grouping) {
		final NodeList groupNodes = new NodeList();
		
		final NodeList descendants = grouping.getDescendants(grouping.getRoot());
		descendants.reverse();
		for (final NodeCursor nodes = descendants.nodes(); nodes.ok(); nodes.next()) {
			final Node node = nodes.node();
			
			if (grouping.isGroupNode(node) && !grouping.getChildren(node).isEmpty()) {
				groupNodes.add(node);
			}
		}
		return groupNodes;
	}
	
	/**
	 * Assigns the given graph components to groups. Components that are not
	 * contained by a group are assigned to the root block.
	 * 
	 * @param infos The infos of the graph components.
	 * @param grouping The grouping structure that contains the groups.
	 * @param blocks A map that maps group nodes to blocks.
	 * @param rootBlock The block of the root node.
	 */
	private void assignComponentsToGroups(
			final ComponentInfo[] infos,
			final Grouping grouping,
			final GroupBlock rootBlock,
			final NodeMap blocks)
	{
		// Assign components to blocks.
		for (int i = 0; i < infos.length; i++) {
			final ComponentInfo info = infos[i];
			final NodeList nodes = info.getNodes();
			
			Node parent = grouping.getParent(nodes.firstNode());
			boolean sameParent = true;
			
			for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
				if ((parent == null && grouping.getParent(nc.node()) != null)
						|| (parent != null && !parent.equals(grouping.getParent(nc.node())))) {
					sameParent = false;
					break;
				}
			}
			
			if (sameParent) {
				if (parent == grouping.getRoot()) {
					rootBlock.addComponent(info);
				} else {
					final GroupBlock block =
						(GroupBlock) blocks.get(parent);
					block.addComponent(info);
				}
			}
		}
	}
}
