/*
 * Lays out a graph partition by partition: a finder gives every node an int partition id, edges
 * whose two ends carry different ids are flagged as inter edges, the core layouter runs with those
 * edges hidden, then a placer arranges the partitions and a router draws the inter edges. The
 * partition node map and inter-edge edge map are created once in doLayout, shared with every
 * strategy and disposed at the end. The routers and the port-constraint path register their own
 * data on the graph for one router run and then put back whatever provider was registered under
 * that key before.
 */
package y.layout;

import java.awt.Rectangle;

import y.algo.GraphConnectivity;
import y.algo.Groups;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.layout.router.ChannelEdgeRouter;
import y.layout.router.OrthogonalEdgeRouter;
import y.layout.router.OrthogonalPatternEdgeRouter;
import y.layout.router.OrthogonalSegmentDistributionStage;
import y.util.GraphHider;

/**
 * Splits a graph into partitions, lays out each partition, places the partitions and routes the edges between them.
 */
public class PartitionLayouter extends AbstractLayoutStage
{
	/**
	 * Required. doLayout throws IllegalStateException when it is null, while the placer and router
	 * are optional and simply skipped when null.
	 */
	PartitionFinder partitionFinder;
	PartitionPlacer partitionPlacer;
	InterEdgeRouter interEdgeRouter;

	public boolean canLayout( LayoutGraph graph )
	{
		return canLayoutCore( graph );
	}

	public void doLayout( LayoutGraph graph )
	{
		// Checked before any map is created, so a missing finder leaves the graph untouched.
		if( partitionFinder == null )
		{
			throw new IllegalStateException( "PartitionFinder must not be null" );
		}
		NodeMap partitions = graph.createNodeMap();
		partitionFinder.findPartitions( graph, partitions );
		EdgeMap interEdges = graph.createEdgeMap();
		for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
		{
			Edge e = ec.edge();
			// Ids are compared as ints, so two nodes count as one partition only if the finder
			// wrote the same number for both; nodes the finder never set read whatever default the
			// map returns.
			interEdges.setBool( e, partitions.getInt( e.source() ) != partitions.getInt( e.target() ) );
		}
		if( getCoreLayouter() != null )
		{
			// Hiding the inter edges lets the core layouter see only edges inside a partition, so
			// each partition is laid out on its own terms; unhideAll must follow so the placer and
			// router see every edge again.
			GraphHider hider = new GraphHider( graph );
			hider.hide( new EdgeList( graph.edges(), interEdges ) );
			getCoreLayouter().doLayout( graph );
			hider.unhideAll();
		}
		if( partitionPlacer != null )
		{
			// Runs after the core layout, so it moves partitions that are already laid out
			// internally.
			partitionPlacer.placePartitions( graph, partitions, interEdges );
		}
		if( interEdgeRouter != null )
		{
			// Runs last, once the partitions have their final positions, so inter-edge routes are
			// not spoiled by a later move.
			interEdgeRouter.routeInterEdges( graph, partitions, interEdges );
		}
		graph.disposeEdgeMap( interEdges );
		graph.disposeNodeMap( partitions );
	}

	public PartitionFinder getPartitionFinder()
	{
		return partitionFinder;
	}

	public void setPartitionFinder( PartitionFinder partitionFinder )
	{
		this.partitionFinder = partitionFinder;
	}

	public PartitionPlacer getPartitionPlacer()
	{
		return partitionPlacer;
	}

	public void setPartitionPlacer( PartitionPlacer partitionPlacer )
	{
		this.partitionPlacer = partitionPlacer;
	}

	public InterEdgeRouter getInterEdgeRouter()
	{
		return interEdgeRouter;
	}

	public void setInterEdgeRouter( InterEdgeRouter interEdgeRouter )
	{
		this.interEdgeRouter = interEdgeRouter;
	}

	/**
	 * Gets the partition ids and the inter-edge flags as read-only providers; an implementation is
	 * expected to route only the flagged edges.
	 */
	public interface InterEdgeRouter
	{
		public void routeInterEdges( LayoutGraph graph, DataProvider partitions, DataProvider selectedEdges );
	}

	public interface PartitionPlacer
	{
		public void placePartitions( LayoutGraph graph, DataProvider partitions, DataProvider selectedEdges );
	}

	/**
	 * Must write an int partition id for each node into the supplied map; doLayout compares these
	 * ids to find inter edges.
	 */
	public interface PartitionFinder
	{
		public void findPartitions( LayoutGraph graph, NodeMap partitions );
	}

	/**
	 * Places partitions by hiding the inter edges so each partition becomes a separate connected
	 * component, then letting a ComponentLayouter arrange those components.
	 */
	public static class ComponentPartitionPlacer implements PartitionPlacer
	{
		ComponentLayouter componentLayouter;

		public ComponentPartitionPlacer()
		{
			componentLayouter = new ComponentLayouter();
			// Style value kept as given; the setter can swap in a differently configured
			// ComponentLayouter.
			componentLayouter.setStyle( (byte)5 );
		}

		public void placePartitions( LayoutGraph graph, DataProvider partitions, DataProvider selectedEdges )
		{
			GraphHider hider = new GraphHider( graph );
			hider.hide( new EdgeList( graph.edges(), selectedEdges ) );
			componentLayouter.doLayout( graph );
			hider.unhideAll();
		}

		public ComponentLayouter getComponentLayouter()
		{
			return componentLayouter;
		}

		public void setComponentLayouter( ComponentLayouter componentLayouter )
		{
			this.componentLayouter = componentLayouter;
		}
	}

	/**
	 * Splits the graph by edge betweenness clustering, bounded below and above by the two
	 * partition counts.
	 */
	public static class EdgeBetweennessPartitionFinder implements PartitionFinder
	{
		int minimumPartitionCount;
		int maximumPartitionCount = Integer.MAX_VALUE;

		public void findPartitions( LayoutGraph graph, NodeMap partitions )
		{
			// Every connected component has to end up in at least one partition, so the upper
			// bound is widened to leave room for the extra components.
			int componentCount = GraphConnectivity.connectedComponents( graph ).length;
			int maxPartCount = maximumPartitionCount;
			if( componentCount > 1 )
			{
				// Example: maximum 5 with 3 components gives 7. With the default Integer.MAX_VALUE
				// the sum wraps to a negative number, and the check below falls back to the
				// unwidened maximum.
				maxPartCount += componentCount - 1;
				if( maxPartCount <= 0 )
				{
					maxPartCount = maximumPartitionCount;
				}
			}
			// The minimum is capped at the node count, since there cannot be more partitions than
			// nodes; the default minimum of 0 leaves the lower bound open.
			Groups.edgeBetweennessClustering( graph, partitions, false, Math.min( minimumPartitionCount, graph.N() ), maxPartCount, null );
		}

		public int getMaximumPartitionCount()
		{
			return maximumPartitionCount;
		}

		public void setMaximumPartitionCount( int maximumPartitionCount )
		{
			this.maximumPartitionCount = maximumPartitionCount;
		}

		public int getMinimumPartitionCount()
		{
			return minimumPartitionCount;
		}

		public void setMinimumPartitionCount( int minimumPartitionCount )
		{
			this.minimumPartitionCount = minimumPartitionCount;
		}
	}

	/**
	 * Routes inter edges with an OrthogonalEdgeRouter whose crossing cost is set to zero in the
	 * constructor.
	 */
	public static class OrthogonalInterEdgeRouter implements InterEdgeRouter
	{
		OrthogonalEdgeRouter orthogonalEdgeRouter;

		public OrthogonalInterEdgeRouter()
		{
			orthogonalEdgeRouter = new OrthogonalEdgeRouter();
			orthogonalEdgeRouter.setCrossingCost( 0 );
		}

		public Object getSelectedEdgesDpKey()
		{
			return orthogonalEdgeRouter.getSelectedEdgesDpKey();
		}

		public void setSelectedEdgesDpKey( Object selectedEdgesDpKey )
		{
			orthogonalEdgeRouter.setSelectedEdgesDpKey( selectedEdgesDpKey );
		}

		public void routeInterEdges( LayoutGraph graph, DataProvider partitions, DataProvider selectedEdges )
		{
			// The inter-edge flags are published under the router's selection key just for this
			// call, and any provider already under that key is saved first and registered again
			// afterwards.
			Object selectedEdgesDpKey = getSelectedEdgesDpKey();
			DataProvider oldSelectedEdges = graph.getDataProvider( selectedEdgesDpKey );
			graph.addDataProvider( selectedEdgesDpKey, selectedEdges );
			orthogonalEdgeRouter.setSelectedEdgesDpKey( selectedEdgesDpKey );
			// Sphere-of-action value passed as given; it is set on every call, so changes made to
			// it through the exposed router are overwritten here.
			orthogonalEdgeRouter.setSphereOfAction( (byte)2 );
			orthogonalEdgeRouter.doLayout( graph );
			graph.removeDataProvider( selectedEdgesDpKey );
			if( oldSelectedEdges != null )
			{
				graph.addDataProvider( selectedEdgesDpKey, oldSelectedEdges );
			}
		}

		public OrthogonalEdgeRouter getOrthogonalEdgeRouter()
		{
			return orthogonalEdgeRouter;
		}

        public void setOrthogonalEdgeRouter(
                OrthogonalEdgeRouter orthogonalEdgeRouter)
        {
            this.orthogonalEdgeRouter = orthogonalEdgeRouter;
        }
	}

	/**
	 * Routes inter edges using a channel router.
	 */
	public static class ChannelInterEdgeRouter implements InterEdgeRouter
	{
		private static final boolean ENABLE_DEFAULT_OFF = false;
		private static final boolean ENABLE_DEFAULT_ON = !ENABLE_DEFAULT_OFF;
		private static final boolean ENABLE_ALTERNATE_OFF = ENABLE_DEFAULT_OFF;
		private static final byte DEFAULT_ROUTING_STYLE = 1;

		private ChannelEdgeRouter channelEdgeRouter;
		/**
		 * Key under which the inter-edge flags are published when only inter edges are routed;
		 * defaults to Layouter.SELECTED_EDGES.
		 */
		private Object interEdgeDpKey;
		private boolean routeInterEdgesOnly;
		/**
		 * Frame distance as a fraction of the shorter box side. The default -1 makes both computed
		 * margins negative, so no frame nodes are added at all.
		 */
		private double margin;

		public ChannelInterEdgeRouter()
		{
			ChannelEdgeRouter.OrthogonalShortestPathPathFinder pathFinderStrategy =
					new ChannelEdgeRouter.OrthogonalShortestPathPathFinder();

			pathFinderStrategy.setRoutingStyle( DEFAULT_ROUTING_STYLE );
			pathFinderStrategy.setCenterToSpaceRatio( 0.75 );

			channelEdgeRouter = new ChannelEdgeRouter();

			channelEdgeRouter.setPathFinderStrategy( pathFinderStrategy );
			interEdgeDpKey = Layouter.SELECTED_EDGES;
			routeInterEdgesOnly = false;
			margin = -1;
		}

		public boolean isRouteInterEdgesOnly()
		{
			return routeInterEdgesOnly;
		}

		public void setRouteInterEdgesOnly( boolean routeInterEdgesOnly )
		{
			this.routeInterEdgesOnly = routeInterEdgesOnly;
		}

		public Object getInterEdgeDPKey()
		{
			return interEdgeDpKey;
		}

		public void setInterEdgeDPKey( Object interEdgeDPKey )
		{
			this.interEdgeDpKey = interEdgeDPKey;
		}

		public ChannelEdgeRouter getChannelEdgeRouter()
		{
			return channelEdgeRouter;
		}

		public void setChannelEdgeRouter( ChannelEdgeRouter channelEdgeRouter )
		{
			this.channelEdgeRouter = channelEdgeRouter;
		}

		public double getMargin()
		{
			return margin;
		}

		public void setMargin( double margin )
		{
			this.margin = margin;
		}

		public void routeInterEdges( LayoutGraph graph, DataProvider partitions, DataProvider interEdges )
		{
			// True routes only the flagged edges; false hands every edge to the router, but pins
			// the current sides of intra-partition edges through port constraints.
			if( routeInterEdgesOnly )
			{
				routeWithAffectedEdges( graph, interEdges );
				return;
			}
			routeWithPortConstraints( graph, interEdges );
		}

		private void routeWithAffectedEdges( LayoutGraph graph, DataProvider interEdges )
		{
			// Saved so that a provider the caller already registered under the same key is
			// restored after routing.
			DataProvider oldInterEdges = graph.getDataProvider( interEdgeDpKey );
			graph.addDataProvider( interEdgeDpKey, interEdges );
			// The affected-edges key is handed only to the two path finder types and the one
			// distribution stage recognized here; any other strategy is not told which edges to
			// route.
			Layouter pathFinder = channelEdgeRouter.getPathFinderStrategy();
			if( pathFinder instanceof ChannelEdgeRouter.OrthogonalShortestPathPathFinder )
			{
				( (ChannelEdgeRouter.OrthogonalShortestPathPathFinder)pathFinder).setAffectedEdgesDPKey(interEdgeDpKey);
			}
			else if( pathFinder instanceof OrthogonalPatternEdgeRouter )
			{
				( (OrthogonalPatternEdgeRouter)pathFinder).setAffectedEdgesDPKey(interEdgeDpKey);
			}
			Layouter edgeDistribution = channelEdgeRouter.getEdgeDistributionStrategy();
			if( edgeDistribution instanceof OrthogonalSegmentDistributionStage )
			{
				( (OrthogonalSegmentDistributionStage)edgeDistribution).setAffectedEdgesDPKey(interEdgeDpKey);
			}
			layoutWithBoundaryNodes( graph );
			graph.removeDataProvider( interEdgeDpKey );
			if( oldInterEdges != null )
			{
				graph.addDataProvider( interEdgeDpKey, oldInterEdges );
			}
		}

		private void routeWithPortConstraints( LayoutGraph graph, DataProvider interEdges )
		{
			PortConstraintConfigurator pcc;
			// Existing constraints are read first so they win over sketch-derived ones and can be
			// restored at the end.
			DataProvider srcPC = graph.getDataProvider( PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY );
			DataProvider tgtPC = graph.getDataProvider( PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY );
			EdgeMap srcPorts = graph.createEdgeMap();
			EdgeMap tgtPorts = graph.createEdgeMap();
			pcc = new PortConstraintConfigurator();
			for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
			{
				Edge edge = ec.edge();
				boolean isInterEdge = interEdges.getBool( edge );
				Object constraint = srcPC != null ? srcPC.get( edge ) : null;
				if( constraint != null )
				{
					srcPorts.set( edge, constraint );
				}
				else if( isInterEdge == false )
				{
					srcPorts.set( edge, pcc.createPortConstraintFromSketch( graph, edge, true, false ) );
				}
				constraint = tgtPC != null ? tgtPC.get( edge ) : null;
				if( constraint != null )
				{
					tgtPorts.set( edge, constraint );
				}
				else if( isInterEdge == false )
				{
					tgtPorts.set( edge, pcc.createPortConstraintFromSketch( graph, edge, false, false ) );
				}
			}
			graph.addDataProvider( PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, srcPorts );
			graph.addDataProvider( PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tgtPorts );
			layoutWithBoundaryNodes( graph );
			// The temporary maps are unregistered before disposal, and only then are the caller's
			// providers registered again under the same keys.
			graph.removeDataProvider( PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY );
			graph.removeDataProvider( PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY );
			graph.disposeEdgeMap( tgtPorts );
			graph.disposeEdgeMap( srcPorts );
			if( srcPC != null )
			{
				graph.addDataProvider( PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, srcPC );
			}
			if( tgtPC != null )
			{
				graph.addDataProvider( PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tgtPC );
			}
		}

		/**
		 * Frames the box with four 10-unit-thick nodes so the router's channels stay inside an
		 * area that is the box grown by the margins.
		 */
		private void layoutWithBoundaryNodes( LayoutGraph graph )
		{
			Rectangle box = graph.getBoundingBox();
			double width = box.width;
			double height = box.height;
			// A zero height falls back to aspect 1 instead of dividing by zero.
			double aspect = height != 0.0 ? width / height : 1.0;
			double widthMargin, heightMargin;

			// The longer side is derived from the shorter one so the framed area keeps the box's
			// aspect ratio. Example: width 200, height 100, margin 0.1 gives aspect 2,
			// heightMargin 10 and widthMargin ((100 + 20) * 2 - 200) / 2 = 20, an area of 240 by
			// 120.
			if( aspect > 1 )
			{
				heightMargin = height * margin;
				widthMargin = ( ( height + 2.0 * heightMargin ) * aspect - width ) / 2.0;
			}
			else
			{
				widthMargin = width * margin;
				heightMargin = ( ( width + 2.0 * widthMargin ) / aspect - height ) / 2.0;
			}
			// nodes framing the bounding box limit the area available to the router
			Node topNode = null;
			Node leftNode = null;
			Node bottomNode = null;
			Node rightNode = null;
			// A pair of frame nodes is added only when its margin is non-negative; a negative
			// margin on the other axis is clamped to 0 for the frame's extent.
			if( heightMargin >= 0 )
			{
				double w = Math.max( widthMargin, 0 );
				topNode = graph.createNode();
				// Top and bottom bars are 20 units wider than the framed width so they also cover
				// the corners next to the side bars.
				graph.setSize( topNode, width + 2.0 * w + 2.0 * 10.0, 10.0 );
				graph.setLocation( topNode, box.x - w - 10, box.y - heightMargin - 10 );
				bottomNode = graph.createNode();
				graph.setSize( bottomNode, width + 2.0 * w + 2.0 * 10.0, 10.0 );
				graph.setLocation( bottomNode, box.x - w - 10, box.y + height + heightMargin );
			}
			if( widthMargin >= 0 )
			{
				double h = Math.max( heightMargin, 0 );
				leftNode = graph.createNode();
				graph.setSize( leftNode, 10.0, height + 2.0 * h );
				graph.setLocation( leftNode, box.x - widthMargin - 10, box.y - h );
				rightNode = graph.createNode();
				graph.setSize( rightNode, 10.0, height + 2.0 * h );
				graph.setLocation( rightNode, box.x + width + widthMargin, box.y - h );
			}
			channelEdgeRouter.doLayout( graph );
			// Frame nodes are removed after routing so they never stay in the caller's graph.
			if( rightNode != null )
			{
				graph.removeNode( rightNode );
			}
			if( leftNode != null )
			{
				graph.removeNode( leftNode );
			}
			if( bottomNode != null )
			{
				graph.removeNode( bottomNode );
			}
			if( topNode != null )
			{
				graph.removeNode( topNode );
			}
		}
	}
}
