/*
 * Builds comparators that order edges by the layer and in-layer position of their end nodes, by
 * the side of their port constraints, and by a rank among edges that share a side. fromGraph walks
 * the layers once to fill per-node layer and position arrays and per-edge side and rank arrays,
 * then passes them to fromArrays. fromArrays wraps each array in a small comparator chosen by two
 * mode bytes; fromComparators takes ready comparators instead. The factory gives the same array
 * references to every comparator it creates, so later changes to those arrays show up in later
 * comparisons. In the chained edge comparators the node-layer array also acts as a marker: a node
 * with a negative entry has its edges ordered through a neighbouring edge of the same node.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

final class EdgeOrderFactory
{
	/**
	 * Side codes written by fromGraph. WEST, NEUTRAL and EAST are -1, 0 and +1, so subtracting two
	 * codes puts west before neutral before east. UNSET marks an edge with no constraint or an
	 * any-side constraint, and each side comparator decides where that edge goes.
	 */
	public static final byte UNSET      = -2;
	public static final byte WEST       = -1;
	public static final byte NEUTRAL    = 0;
	public static final byte EAST       = +1;

	/**
	 * Mode bytes read by fromArrays. For the side comparators, MODE_ZERO, MODE_TWO and MODE_THREE
	 * each pick a variant, and any other value, MODE_ONE included, picks unset-first. For the rank
	 * comparators, MODE_ONE and MODE_THREE pick variants, and every other value picks the default.
	 */
	public static final byte MODE_ZERO = 0;
	public static final byte MODE_ONE = 1;
	public static final byte MODE_TWO = 2;
	public static final byte MODE_THREE = 3;
	
	/**
	 * Aliases with the same values as the matching MODE_ constants, so either name selects the
	 * same branch in fromArrays.
	 */
	public static final byte SORT_ZERO = MODE_ZERO;
	public static final byte SORT_ONE = MODE_ONE;
	public static final byte SORT_THREE = MODE_THREE;
	
	/**
	 * Compares nodes by layer; fromArrays sets it to a NodeLayerComparator over nodeLayers.
	 */
	private final Comparator nodeLayerOrder;
	/**
	 * In every create method this is the node order used both for end nodes and for the
	 * neighbour-edge tests.
	 */
	private final Comparator nodePositionOrder;
	/**
	 * fromArrays builds both side orders from one mode byte and both rank orders from the other,
	 * so the source and target ends always share one unset policy for sides and one for ranks.
	 */
	private final Comparator sourceSideOrder;
	private final Comparator targetSideOrder;
	private final Comparator sourceRankOrder;
	private final Comparator targetRankOrder;
	/**
	 * Passed to every created comparator as its sides array; a negative entry sends that node's
	 * edges through the neighbour-edge branch.
	 */
	private final int[] nodeLayers;
	
	
	
	
	/**
	 * Wraps the given arrays in comparators that keep references to them. sourceUnsetDistrib
	 * decides where UNSET sides fall, for source and target sides alike. targetUnsetDistrib
	 * decides where non-positive ranks fall, again for both ends. Arrays are indexed by
	 * Node.index() and Edge.index(), so they must cover every node and edge the comparators will
	 * see.
	 */
	public static EdgeOrderFactory fromArrays( int[] nodeLayers, int[] nodePositions, byte[] sourceSides, int[] sourceRanks, byte[] targetSides, int[] targetRanks, byte sourceUnsetDistrib, byte targetUnsetDistrib )
	{
		
		Comparator sourceSideOrder;
		Comparator targetSideOrder;
		Comparator sourceRankOrder ;
		Comparator targetRankOrder ;
		
		data_split: {

			
			switch(sourceUnsetDistrib) {


			// UNSET counts as NEUTRAL, between west and east.
			case MODE_ZERO:
				sourceSideOrder = new EdgeTypeComparator( sourceSides );
				targetSideOrder = new EdgeTypeComparator( targetSides );
				
				break data_split;
			// Any pair involving an UNSET side compares as equal.
			case MODE_THREE:
				sourceSideOrder = new UnsetSkippingSideComparator( sourceSides );
				targetSideOrder = new UnsetSkippingSideComparator( targetSides );
				
				break data_split;
			
			

			// UNSET sides go after all set sides.
			case MODE_TWO:

				sourceSideOrder = new UnsetLastSideComparator( sourceSides );
				targetSideOrder = new UnsetLastSideComparator( targetSides );

				break data_split;

			// MODE_ONE and every unlisted value put UNSET sides before all set sides.
			default:
				sourceSideOrder = new UnsetFirstSideComparator( sourceSides );
				targetSideOrder = new UnsetFirstSideComparator( targetSides );

				break data_split;
			}
				
		}
		
		data_split2: {
		
			switch(targetUnsetDistrib) {			
			
			// Non-positive ranks go after positive ones. Edges that fromGraph did not rank keep 0
			// when the rank array was freshly allocated.
			case MODE_ONE:
				sourceRankOrder = new PositiveLastEdgeComparator( sourceRanks );
				targetRankOrder = new PositiveLastEdgeComparator( targetRanks );
				
				break data_split2;

			// Two ranks compare by difference only when both are positive; otherwise they tie.
			case MODE_THREE:
				sourceRankOrder = new BothPositiveEdgeComparator( sourceRanks );
				targetRankOrder = new BothPositiveEdgeComparator( targetRanks );
				
				break data_split2;
				
			// Non-positive ranks go before positive ones.
			default:
				sourceRankOrder = new PositiveFirstEdgeComparator( sourceRanks );
				targetRankOrder = new PositiveFirstEdgeComparator( targetRanks );
				break data_split2;

			}
			
		}

		
		// Layers use NodeLayerComparator and in-layer order uses SwimLaneComparator over
		// nodePositions. The remaining arguments follow the constructor's order: source side,
		// source rank, target side, target rank.
		return new EdgeOrderFactory( nodeLayers, new NodeLayerComparator( nodeLayers ),
				new SwimLaneComparator( nodePositions ), sourceSideOrder, sourceRankOrder,
				targetSideOrder, targetRankOrder );
		
		
	}
	
	/**
	 * Fills nodeLayers and nodePositions with each layered node's layer index and its 0-based
	 * place in that layer. It then writes a side, plus a rank for strong constraints, for the
	 * source end of every out-edge and the target end of every in-edge, and calls fromArrays.
	 * nodeLayers and nodePositions must already be sized for the node count. Null side or rank
	 * arrays are allocated per edge. Both side arrays are reset to UNSET, while given rank arrays
	 * keep any entry the loops do not overwrite.
	 */
	public static EdgeOrderFactory fromGraph(
		LayoutGraph graph,
	    Layers layers,
		LayoutDataProvider dp, 
		int[] nodeLayers,
		int[] nodePositions,
		byte[] sourceSides,
		int[] sourceRanks,
		byte[] targetSides,
		int[] targetRanks,
		byte sourceUnsetDistribution,
		byte targetUnsetDistribution
	) {
		
		YPoint yPoint;
		Node node;
		ListCell listCell;
		// Scratch buffer reused to sort one node's edges of one side. graph.E() slots are enough
		// for any node, and only the prefix up to the list size is sorted or read.
		Edge[] edgeArray = new Edge[graph.E()];
		// Per-node lists of strongly constrained edges at east, at west, and at any other fixed
		// side. They are cleared before each edge direction of each node.
		ArrayList eastEdges = new ArrayList( 31 );
		ArrayList westEdges = new ArrayList( 31 );
		ArrayList neutralEdges = new ArrayList( 31 );
		
		// EdgePointComparator sorts by descending coordinate, so each rank loop picks its starting
		// end to decide which extreme gets the lowest rank.
		EdgePointComparator sourceXComparator = new EdgePointComparator( graph , true, true );
		EdgePointComparator targetXComparator = new EdgePointComparator( graph , false, true );
		
		EdgePointComparator sourceYComparator = new EdgePointComparator( graph , true, false );
		EdgePointComparator targetYComparator = new EdgePointComparator( graph , false, false );
		
		if(sourceSides == null)
			sourceSides = new byte[ graph.edgeCount() ];
		
		// Every edge starts UNSET, including edges whose end nodes lie in no layer and are never
		// visited below.
		Arrays.fill(sourceSides, UNSET);

		if(sourceRanks == null)
			sourceRanks = new int[ graph.edgeCount() ];
		
		if(targetSides == null)
			targetSides = new byte[ graph.edgeCount() ];
		
		Arrays.fill(targetSides, UNSET);

		if(targetRanks == null)
			targetRanks = new int[ graph.edgeCount() ];
		
		
		for( int layerIndex = 0; layerIndex < layers.size(); ++layerIndex ) {
			
			Layer layer = layers.getLayer(layerIndex);
			// The counter restarts at 0 in every layer, so positions only order nodes within the
			// same layer.
			int nodePosition = 0;
			listCell = layer.getList().firstCell();
			
		    while( listCell != null ) {
		    	
		    	node = (Node)listCell.getInfo();
		    	
				nodeLayers[ node.index() ] = layerIndex;
				nodePositions[ node.index() ] = nodePosition;
		    	
		    	
				
				eastEdges.clear();
				westEdges.clear();
				neutralEdges.clear();

				
				// Ranks advance in steps of degree + 1 and start at one step, so every
				// strong-constraint rank is positive and an untouched 0 reads as unranked.
				// Example: a node of degree 3 gives ranks 4, 8, 12.
				int stepValue = node.degree() + 1;
				
				PortConstraint portConstraint;

				for( Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge() ) {
					
					int edgeIndex = edge.index();
					portConstraint = dp.getEdgeData( edge ).getSPC();
					
					// A null or any-side constraint gets no side and no rank.
					if (( portConstraint == null ) || portConstraint.isAtAnySide())
					{
						sourceSides[edgeIndex] = UNSET;
					}
					else if( !portConstraint.isStrong() ) {
						
						// A weak constraint records only its side; the edge is not queued, so it
						// gets no rank.
						if( portConstraint.isAtEast() ) {
							
							sourceSides[edgeIndex] = EAST;
						}
						else if( portConstraint.isAtWest() ) {
							
							sourceSides[edgeIndex] = WEST;
						} else
						
						sourceSides[edgeIndex] = NEUTRAL;
						
					} else {
						
						// A strong constraint records its side and queues the edge for ranking
						// among the edges of that side.
						if( portConstraint.isAtEast() ) {
							
							sourceSides[edgeIndex] = EAST;
							
							eastEdges.add( edge );
						}
						else if( portConstraint.isAtWest() ) {
							
							sourceSides[edgeIndex] = WEST;
							
							westEdges.add( edge );
						} else {
							
							sourceSides[edgeIndex] = NEUTRAL;
							neutralEdges.add( edge );
						}
					}
					
				}
				
				// consecutive edges with equal coordinates share a rank
				int rank = 0;
				
				// East source ports are sorted by descending y and walked from the front, so the
				// largest y gets rank stepValue and each new distinct y adds one step. Example
				// with stepValue 4 and y values 10, 10, 3: ranks 4, 4, 8.
				if( eastEdges.size() > 0 ) {
					
					eastEdges.toArray( edgeArray );

					Arrays.sort( edgeArray, 0, eastEdges.size(), sourceYComparator );
									

					// Starting below any real coordinate makes the first edge always open a new
					// rank.
					double previousY = -Double.MAX_VALUE;

					for( int edgeIndex = 0; edgeIndex < eastEdges.size(); ++edgeIndex ) {
						
						yPoint = graph.getSourcePointRel(
							edgeArray[edgeIndex]
						);
						
						if( yPoint.y != previousY ) {
							
							previousY = yPoint.y;
						
							rank += stepValue;
						}
						
						sourceRanks[ edgeArray[edgeIndex].index() ] = rank;
						
					}
					
					
				}
				
			
				
				
				// West source ports are walked from the back of the descending sort, so the
				// smallest y gets the lowest rank. rank restarts at 0, so west numbering does not
				// depend on how many east ranks were used.
				if( westEdges.size() > 0 ) {
					
					westEdges.toArray( edgeArray );

					Arrays.sort( edgeArray, 0, westEdges.size(), sourceYComparator );
					
					rank = 0;

					double prevY = -Double.MAX_VALUE;

					for( int edgeIndex = westEdges.size() - 1; edgeIndex >= 0; --edgeIndex ) {
						
						yPoint = graph.getSourcePointRel( edgeArray[edgeIndex] );

						if( yPoint.y != prevY )
						{
							prevY = yPoint.y;

							rank += stepValue;
						}
						
						sourceRanks[ edgeArray[edgeIndex].index() ] = rank;
					}
				}
				
				
				
				
				// Other strong source sides are ranked by x, with the smallest x getting the
				// lowest rank.
				if( neutralEdges.size() > 0 ) {
					
					neutralEdges.toArray( edgeArray );

					Arrays.sort( edgeArray, 0, neutralEdges.size(), sourceXComparator );

					rank = 0;

					double prevX = -Double.MAX_VALUE;

					for( int edgeIndex = neutralEdges.size() - 1; edgeIndex >= 0; --edgeIndex ) {
						
						yPoint = graph.getSourcePointRel( edgeArray[edgeIndex] );

						if( yPoint.x != prevX )
						{
							prevX = yPoint.x;

							rank += stepValue;
						}
						
						sourceRanks[ edgeArray[edgeIndex].index() ] = rank;
						
					}
					
					
					
				}
				
				
				// The same three lists are reused for the node's in-edges, ranked by target
				// points.
				eastEdges.clear();
				westEdges.clear();
				neutralEdges.clear();
				
				
				for( Edge edge2 = node.firstInEdge(); edge2 != null; edge2 = edge2.nextInEdge() ) {
					
					int edgeIndex2 = edge2.index();
									
					// Target classification follows the same rules as the source classification
					// above.
					portConstraint = dp.getEdgeData( edge2 ).getTPC();
					
					if (( portConstraint == null ) || portConstraint.isAtAnySide())
					{
						targetSides[edgeIndex2] = UNSET;
					}
					else if( !portConstraint.isStrong() ) {
						
						if( portConstraint.isAtEast() ) {
							
							targetSides[edgeIndex2] = EAST;
						}
						else if( portConstraint.isAtWest() ) {
							
							targetSides[edgeIndex2] = WEST;
						} else
							
							targetSides[edgeIndex2] = NEUTRAL;
						
						
					} else {
						
												
						if( portConstraint.isAtEast() ) {
							
							targetSides[edgeIndex2] = EAST;
							
							eastEdges.add( edge2 );
							
						}
						else if( portConstraint.isAtWest() ) {
							
							targetSides[edgeIndex2] = WEST;
							
							westEdges.add( edge2 );
						} else {
							
							targetSides[edgeIndex2] = NEUTRAL;
							neutralEdges.add( edge2 );
						}
					}
					
				}
				
				
				rank = 0;
				
				// East target ports run opposite to east source ports: they are walked from the
				// back, so the smallest y gets the lowest rank.
				if( eastEdges.size() > 0 ) {

					eastEdges.toArray( edgeArray );

					Arrays.sort( edgeArray, 0, eastEdges.size(), targetYComparator );

					double previousY2 = -Double.MAX_VALUE;

					for( int edgeIndex = eastEdges.size() - 1; edgeIndex >= 0; --edgeIndex ) {
						
						yPoint = graph.getTargetPointRel( edgeArray[edgeIndex] );

						if( yPoint.y != previousY2 ) {
							
							previousY2 = yPoint.y;

							rank += stepValue;
						}
						
						targetRanks[ edgeArray[edgeIndex].index() ] = rank;
						
					}
					
					
				}
						
				
				// West target ports are walked from the front, so the largest y gets the lowest
				// rank. Example with stepValue 3 and y values 9, 2, 2: ranks 3, 6, 6.
				if( westEdges.size() > 0 ) {
					
					westEdges.toArray( edgeArray );

					Arrays.sort( edgeArray, 0, westEdges.size(), targetYComparator );

					rank = 0;

					double previousY3 = -Double.MAX_VALUE;

					for( int edgeIndex3 = 0; edgeIndex3 < westEdges.size(); ++edgeIndex3 ) {
						
						yPoint = graph.getTargetPointRel(
							edgeArray[edgeIndex3]
						);

						if( yPoint.y != previousY3 ) {
							
							previousY3 = yPoint.y;

							rank += stepValue;
						}
						
						targetRanks[ edgeArray[edgeIndex3].index() ] = rank;
						
					}
					
					
					
				}
				
				
				// Other strong target sides rank the smallest x lowest, as on the source end.
				if( neutralEdges.size() > 0 ) {
					
					neutralEdges.toArray( edgeArray );

					Arrays.sort( edgeArray, 0, neutralEdges.size(), targetXComparator );


					rank = 0;

					double previousX4 = -Double.MAX_VALUE;

					for( int edgeIndex4 = neutralEdges.size() - 1; edgeIndex4 >= 0; --edgeIndex4 ) {
						
						yPoint = graph.getTargetPointRel( edgeArray[edgeIndex4] );

						if( yPoint.x != previousX4 ) {
							
							previousX4 = yPoint.x;

							rank += stepValue;
						}
						
						targetRanks[ edgeArray[edgeIndex4].index() ] = rank;
						
					}
					
					
					
				}
				
				// The next node in the layer list takes the next position.
				++nodePosition;

				listCell = listCell.succ();
				
			}
			
		}
		
		
		// Arrays allocated above for null arguments are reachable afterwards only through the
		// returned factory's comparators.
		return fromArrays( nodeLayers, nodePositions, sourceSides, sourceRanks,
				targetSides, targetRanks, sourceUnsetDistribution, targetUnsetDistribution );
		
	}
	
	/**
	 * Takes side orders before rank orders and reorders them for the constructor. nol and pos are
	 * the layer and in-layer node orders, ss and ts the source and target side orders, and sd and
	 * td the source and target rank orders.
	 */
	public static EdgeOrderFactory fromComparators(int[] nodeLayers, Comparator nol, Comparator pos, Comparator ss, Comparator ts, Comparator sd, Comparator td) {
		
		
		return new EdgeOrderFactory(nodeLayers, nol, pos, ss, sd, ts, td);
	}
	
	/**
	 * Stores references only; nodeLayers becomes the sides array of every created comparator.
	 */
	private EdgeOrderFactory( int[] nodeLayers, Comparator nol, Comparator nodePositionOrder, Comparator ss, Comparator sd, Comparator ts, Comparator td )
	{
		nodeLayerOrder = nol;
		this.nodeLayers = nodeLayers;
		this.nodePositionOrder = nodePositionOrder;
		this.sourceSideOrder = ss;
		this.targetSideOrder = ts;
		this.sourceRankOrder = sd;
		this.targetRankOrder = td;
	}
	
	
	
	/**
	 * true gives a comparator keyed on source nodes, using source side and then source rank for
	 * edges of the same source; false gives the target-end counterpart with target side and rank.
	 * Distinct end nodes are compared by the in-layer position order.
	 */
	public Comparator createOutEdgeComparator(boolean edgeProp) {
		
		
		if( edgeProp ) {
			
			return new SourceEdgeOrderComparator( nodeLayers, nodePositionOrder,
					sourceSideOrder, sourceRankOrder );
		} else {
			
			return new TargetEdgeOrderComparator( nodeLayers, nodePositionOrder,
					targetSideOrder, targetRankOrder );
		}
	}
	
	
	
	/**
	 * true compares source side and source rank first, then falls through to target nodes, target
	 * side and target rank; false does the same with the ends swapped. The last rank order is the
	 * comparator's fallback and can be replaced with setFallback.
	 */
	public Comparator createInEdgeComparator(boolean edgeProp) {
		
		if( edgeProp ) {
			
			return new InEdgeFallbackComparator( nodeLayers, nodeLayerOrder, nodePositionOrder,
					sourceSideOrder, sourceRankOrder, targetSideOrder, targetRankOrder );
		} else {
			
			return new OutEdgeFallbackComparator( nodeLayers, nodeLayerOrder, nodePositionOrder,
					targetSideOrder, targetRankOrder, sourceSideOrder, sourceRankOrder );
		}
	}
	
	
	/**
	 * true orders unmarked edges by target node, then target side, target rank and edge index,
	 * while source side and rank only order the neighbour edges of marked targets. false swaps the
	 * two ends.
	 */
	public Comparator createPortEdgeComparator( boolean edgeProp )
	{
		
		if( edgeProp ) {
			
			return new InEdgeOrderComparator( nodeLayers, nodeLayerOrder,
					nodePositionOrder, sourceSideOrder, sourceRankOrder,
					targetSideOrder, targetRankOrder );
		} else {
			
			return new OutEdgeOrderComparator( nodeLayers, nodeLayerOrder,nodePositionOrder,
					targetSideOrder, targetRankOrder, sourceSideOrder, sourceRankOrder );
		}
	}
	
	
	
	
	
	/**
	 * Compares edges by the x or y of their source or target point relative to the node, in
	 * descending order: compare returns 1 when the first edge's coordinate is smaller. Only
	 * exactly equal coordinates tie.
	 */
	static final class EdgePointComparator
	implements Comparator
	{
		LayoutGraph graph;
		boolean compareSources;
		boolean compareX;
		
		EdgePointComparator( LayoutGraph h, boolean compSrcs, boolean compX )
		{
			compareSources = compSrcs;
			graph = h;
			compareX = compX;
		}

		public int compare( Object o1, Object o2 )
		{
			double cmp = 0;
			Edge e2 = (Edge) o2;
			Edge e1 = (Edge) o1;

			if( compareSources )
			{
				if( compareX )
				{
					cmp = graph.getSourcePointRel( e2 ).x - graph.getSourcePointRel( e1 ).x;
				}
				else
				{
					cmp = graph.getSourcePointRel( e2 ).y - graph.getSourcePointRel( e1 ).y;
				}
			}
			else
			{
				if( compareX )
				{
					cmp = graph.getTargetPointRel( e2 ).x - graph.getTargetPointRel( e1 ).x;
				}
				else
				{
					cmp = graph.getTargetPointRel( e2 ).y - graph.getTargetPointRel( e1 ).y;
				}
			}

			// Reduces the double difference to its sign; a cast to int would turn any gap below 1
			// into a tie.
			return ( cmp > 0 ? 1 : ( cmp < 0 ? -1 : 0 ) );
		}
	}
	
	
	/**
	 * Precomputes one float key per edge: the target node's place in its layer plus a small port
	 * offset, then compares the keys. Keys are built only for in-edges of nodes listed in layers;
	 * all other edges keep 0.
	 */
	static final class CachedTargetPositionComparator
	implements Comparator
	{
		private final float[] targetPositions;
		
		public CachedTargetPositionComparator( LayoutGraph graph, Layers layers, LayoutDataProvider dp )
		{
			this.targetPositions = new float[graph.edgeCount()];
			
			float yoffset;

			for (int i = 0; i < layers.size(); i++)
			{
				Layer la = layers.getLayer(i);
				int pos = 0;
				
				for (ListCell lc = la.getList().firstCell(); lc != null; lc = lc.succ())
				{
					Node n = (Node) lc.getInfo();

					for (Edge e = n.firstInEdge(); e != null; e = e
							.nextInEdge())
					{
						PortConstraint tpc = dp.getEdgeData(e).getTPC();
						YPoint pt = graph.getTargetPointRel(e);

						float xoffset = 0;
						
						// An unconstrained port shifts the key by x/10000. For |x| below 5000 the
						// shift stays within half a position, so edges of neighbouring nodes do
						// not interleave. Example: position 2 with x = 30 gives 2.003.
						if (tpc == null || tpc.isAtAnySide())
						{
							xoffset = (float) (pt.x / 10000.0);
						} 
						else
						{
							// Side value 8 places the edge 0.3 below the node's slot and 4 places
							// it 0.3 above, with y breaking ties in opposite directions. Example
							// at position 1 with y = 20: side 8 gives 0.698 and side 4 gives
							// 1.302.
							switch(tpc.getSide()) {
								case 8:
									xoffset = -0.3f - (float) (pt.y / 10000.0);
									break;
									
								case 4:
									xoffset = 0.3f + (float) (pt.y / 10000.0);
									break;
									
								default:
									xoffset = (float) (pt.x / 10000.0);
									break;
							}
							
							
						}
						
						// The node part is counted here per layer, not read from node data.
						yoffset = (float)pos;
						targetPositions[e.index()] = yoffset + xoffset;
					}
					pos++;
				}
			}
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			
			Edge e0 = (Edge) arg0;
			Edge e1 = (Edge) arg1;
			
			// Compares the sign of the key difference; only equal keys tie.
			final float d = targetPositions[e0.index()] - targetPositions[e1.index()];
			
			return d < 0 ? -1 : d > 0 ? 1 : 0;
		}
	}
	
	/**
	 * Source-end counterpart over out-edges. The y term enters with the opposite sign, so side 4
	 * gives 0.3 - y/10000 and side 8 gives -0.3 + y/10000. Example at position 1 with y = 20: side
	 * 4 gives 1.298 and side 8 gives 0.702.
	 */
	static final class CachedSourcePositionComparator implements Comparator {

		
		private final float[] sourcePositions;
		
		public CachedSourcePositionComparator( LayoutGraph graph, Layers layers, LayoutDataProvider dp )
		{
			this.sourcePositions = new float[graph.edgeCount()];
			
			for (int i = 0; i < layers.size(); i++)
			{
				Layer la = layers.getLayer(i);
				int pos = 0;
				
				for (ListCell lc = la.getList().firstCell(); lc != null; lc = lc.succ())
				{
					Node n = (Node) lc.getInfo();

					for (Edge e = n.firstOutEdge(); e != null; e = e
							.nextOutEdge())
					{
						PortConstraint spc = dp.getEdgeData(e).getSPC();
						YPoint pt = graph.getSourcePointRel(e);

						float xoffset = 0;
						if (spc == null || spc.isAtAnySide())
						{
							xoffset = (float) (pt.x / 10000.0);
						} 
						else
						{
							switch (spc.getSide())
							{
								case 4:	
									xoffset = 0.3f - (float) (pt.y / 10000.0);
									break;
								case 8:
									xoffset = -0.3f + (float) (pt.y / 10000.0);
									break;
									
								default:
									xoffset = (float) (pt.x / 10000.0);
							}
							
							
						}
						
						float yoffset = (float)pos;
						this.sourcePositions[e.index()] = yoffset + xoffset;
					}
					pos++;
				}
			}	
		
		}		
		
		@Override
		public int compare(Object arg0, Object arg1) {
			Edge e0 = (Edge) arg0;
			Edge e1 = (Edge) arg1;
			
			final float d = sourcePositions[e0.index()] - sourcePositions[e1.index()];
			
			return d < 0 ? -1 : d > 0 ? 1 : 0;
		}
		
	}
	
	/**
	 * Uses the same key as CachedSourcePositionComparator but recomputes it on every comparison.
	 * The node part comes from the source node's position in the layout data instead of a counter,
	 * so later position changes are picked up.
	 */
	static final class SourcePositionComparator implements Comparator
	{
	  private final LayoutGraph graph;
	  private final LayoutDataProvider dataProvider;
	  private final Layers layers;
	  
	  public SourcePositionComparator( LayoutGraph layoutGraph, Layers layers, LayoutDataProvider layoutDataProvider ) 
	  {
	    this.graph = layoutGraph;
	    this.dataProvider  = layoutDataProvider;
	    this.layers = layers;
	  }
	  
	  final float sourcePosition( Edge e ) {
	    float xoffset = 0;
	    float yoffset = 0;
	    YPoint pt;
	    PortConstraint spc = dataProvider.getEdgeData( e ).getSPC();
	    pt = graph.getSourcePointRel( e );

	    if( spc == null || spc.isAtAnySide() ) {
	      xoffset = ( float ) ( pt.x / 10000.0 );
	    } else {
	      switch( spc.getSide() ) {
	        case 4:
	          xoffset = 0.3f - ( float ) ( pt.y / 10000.0 );
	          break;
	        case 8:
	          xoffset = -0.3f + ( float ) ( pt.y / 10000.0 );
	          break;
	        default:
	          xoffset = ( float ) ( pt.x / 10000.0 );
	      }
	    }
	    // Every source node reached here must have node data in dataProvider.
	    yoffset = dataProvider.getNodeData(e.source()).getPosition();
	    return xoffset + yoffset;
	  }
	  
	  public int compare( Object o1, Object o2 )
	  {
	    float d = sourcePosition( (Edge)o1 ) - sourcePosition( (Edge)o2 );
	    return d < 0 ? -1 : d > 0 ? 1 : 0;
	  }
	}
	
	
	/**
	 * Uncached target-end counterpart: the target node's data position plus the same offsets as
	 * CachedTargetPositionComparator, recomputed on every call.
	 */
	static final class TargetPositionComparator implements Comparator
	{

		private final LayoutDataProvider dataProvider;
		private final LayoutGraph graph;
		private final Layers layers;

		public TargetPositionComparator(LayoutGraph graph, Layers layers, LayoutDataProvider dp)
		{
			this.graph = graph;
			this.dataProvider = dp;
			this.layers = layers;
		}

		final float targetPosition(Edge e)
		{
			float xoffset = 0;
			float yoffset = 0;
						
			
			PortConstraint tpc = dataProvider.getEdgeData(e).getTPC();
			YPoint pt = graph.getTargetPointRel(e);

			if (tpc == null || tpc.isAtAnySide())
			{
				xoffset = (float) (pt.x / 10000.0);
			} 
			else
			{
				switch(tpc.getSide()) {
					case 8:
						xoffset = -0.3f - (float) (pt.y / 10000.0);
						break;
						
					case 4:
						xoffset = 0.3f + (float) (pt.y / 10000.0);
						break;
						
					default:
						xoffset = (float) (pt.x / 10000.0);
						break;
				}
				
				
				
				
			}
			
			yoffset = dataProvider.getNodeData(e.target()).getPosition();
			
			return xoffset + yoffset;
		}

		public int compare(Object o1, Object o2)
		{

			float d = targetPosition((Edge) o1) - targetPosition((Edge) o2);
			
			return d < 0 ? -1 : d > 0 ? 1 : 0;
			
		}
	}
	
	
	/**
	 * Puts UNSET before WEST, NEUTRAL and EAST. Set codes compare by difference, which stays
	 * within -2..2.
	 */
	static final class UnsetFirstSideComparator
	implements Comparator
	{
		final byte[] sides;
		
		
		UnsetFirstSideComparator( byte[] sidesArray)
		{
			this.sides = sidesArray;
		}

		
		public int compare(Object o1, Object o2)
		{
			byte sidesArray1 = sides[ ((Edge)o1).index()];
			byte sidesArray2 = sides[((Edge)o2).index()];
			
			if(sidesArray1 == UNSET)
			{
				if(sidesArray2 == UNSET)
					return 0;
				
				else
				{
					return -1; 
				}
				
			}
			
			else
			{	if(sidesArray2 == UNSET)	
					return +1;
				else
					return sidesArray1 - sidesArray2;
			}
			
			
		}
	}

	
	
	/**
	 * Same as UnsetFirstSideComparator, except that UNSET goes after every set side.
	 */
	static final class UnsetLastSideComparator
	implements Comparator
	{
		final byte[] sides;
		
		UnsetLastSideComparator( byte[] sidesArray)
		{
			this.sides = sidesArray;
		}

		
		public int compare(Object o1, Object o2)
		{
			byte sidesArray1 = sides[ ((Edge)o1).index()];
			byte sidesArray2 = sides[((Edge)o2).index()];
			
			if(sidesArray1 == UNSET)
			{
				if(sidesArray2 == UNSET)
					return 0;
				
				else
				{
					return +1; 
				}
				
			}
			
			else
			{	if(sidesArray2 == UNSET)	
					return -1;
				else
					return sidesArray1 - sidesArray2;
			}
			
		}
		
	}

	
	/**
	 * Treats UNSET as 0, equal to NEUTRAL: UNSET against EAST gives -1 and against WEST gives +1.
	 */
	static final class EdgeTypeComparator
	implements Comparator
	{
		final byte[] sides;
		
		
		EdgeTypeComparator( byte[] sidesArray)
		{
			this.sides = sidesArray;
		}

		
		public int compare(Object o1, Object o2)
		{
			final byte v1 = sides[((Edge)o1).index()];
			final byte v2 = sides[((Edge)o2).index()];
			
			
			if(v1 == UNSET)
			{
				if(v2 == UNSET)
					return 0;
				else	
					return 0 - v2;
			} else
			{
				if(v2 == UNSET)	
					return v1 - 0;
				else
					return v1 - v2;
			}
		}
	}
	
	
	/**
	 * Compares two set sides by difference and reports any pair involving UNSET as equal.
	 */
	static final class UnsetSkippingSideComparator
	implements Comparator
	{
		final byte[] sides;
		
		
		UnsetSkippingSideComparator( byte[] sidesArray)
		{
			this.sides = sidesArray;
		}

		
		public int compare(Object o1, Object o2)
		{
			final byte v1 = sides[((Edge)o1).index()];
			final byte v2 = sides[((Edge)o2).index()];
			
			if((v1 != UNSET) && (v2 != UNSET))
				return v1 - v2;
			else
				return 0;
		}
	}
	
	
	/**
	 * Compares ranks by difference when both are positive, which cannot overflow, and reports
	 * every other pair as equal.
	 */
	static final class BothPositiveEdgeComparator implements Comparator {
		
		final int[] values;
		
		BothPositiveEdgeComparator( int[] vals) {
			
			this.values = vals;
			
		}

		
		public int compare(Object o1, Object o2) {
			
			final int v1 = values[((Edge)o1).index()];
			final int v2 = values[((Edge)o2).index()];
			
			if((v1 > 0) && (v2 > 0)) {
				return v1 - v2;
			} else
				return 0;
		}
		
	}
	
	
	/**
	 * Puts edges with a non-positive rank, such as those fromGraph left unranked, before ranked
	 * edges, which compare by difference. Example: ranks 0, 8, 4 sort as 0, 4, 8.
	 */
	static final class PositiveFirstEdgeComparator
	implements Comparator
	{
		final int[] values;
		
		
		PositiveFirstEdgeComparator( int[] vals )
		{
			
			this.values = vals;
		}

		
		public int compare(Object o1, Object o2)
		{
			
			final int v1 = values[((Edge)o1).index()];
			final int v2 = values[((Edge)o2).index()];
			
			
			if(v1 <= 0)
			{
				if(v2 <= 0)
					return 0;
				else
					return -1; 
			}
			
			else
			{
				if(v2 <= 0)
					return +1; 
				else
					return v1 - v2;
			}
			
		}
	
		
		
		
		
	}
	
	
	/**
	 * Puts ranked edges first in ascending order and non-positive ranks after them. Example: ranks
	 * 0, 8, 4 sort as 4, 8, 0.
	 */
	static final class PositiveLastEdgeComparator
	implements Comparator
	{
		final int[] values;
		
		
		PositiveLastEdgeComparator( int[] vals )
		{
			this.values = vals;
		}

		
		public int compare(Object o1, Object o2)
		{

			final int v1 = values[((Edge)o1).index()];
			final int v2 = values[((Edge)o2).index()];
			
			
			
			if(v1 <= 0)
			{
				if(v2 <= 0)
					return 0;
				else
					return +1; 
			}
			
			else
			{
				if(v2 <= 0)
					return -1; 
				else
					return v1 - v2;
			}
		}
	}
	
	
	/**
	 * Maps a negative entry v to -(v+1) before comparing, so it compares like a regular layer.
	 * Example: -1 reads as 0 and -3 as 2, so a node holding -3 ties with a node in layer 2.
	 */
	static final class NodeLayerComparator
	implements Comparator
	{
		final int[] layerIndices;

		
		
		NodeLayerComparator( int[] h)
		{
			layerIndices = h;
		}

		
		public int compare(Object o1, Object o2)
		{
			int in1 = layerIndices[((Node)o1).index()];
			int in2 = layerIndices[((Node)o2).index()];
			
			if(in1 < 0)
				in1 = -(in1+1);
			
			if(in2 < 0)
				in2 = -(in2+1);
	
			
			return in1 - in2;
			
		}
	}
	
	
	
	/**
	 * Orders nodes by the int at their index, such as the in-layer positions fromGraph writes. It
	 * uses plain subtraction, so values must stay close enough not to overflow.
	 */
	static final class SwimLaneComparator
	implements Comparator
	{
		
		final int[] values;

		
		SwimLaneComparator( int[] arrayVals )
		{
			this.values = arrayVals;
		}

		
		public int compare(Object o1, Object o2)
		{
			return values[ ((Node)o1).index() ] - values[ ((Node)o2).index() ];	
		}
	
	}
	
	
	/**
	 * Orders edges by source node, choosing a branch from each source's sides entry. Unmarked
	 * sources compare by node, then portOrder, tieBreaker and edge index. An edge whose source
	 * entry is negative is placed through a sibling out-edge of that source, and the targets of
	 * edge and sibling decide its place. Such a source needs a second out-edge, because the
	 * sibling is dereferenced.
	 */
	static final class OutEdgeOrderComparator
	implements Comparator
	{
		private final Comparator sourceOrder;

		private final Comparator nodeOrder;

		private final Comparator primaryEdgeOrder;

		private final Comparator secondaryEdgeOrder;

		private final Comparator portOrder;

		private final Comparator tieBreaker;
		
		private final int[] sides;
		
		OutEdgeOrderComparator( int[] sides, Comparator sourceOrder, Comparator nodeOrder, Comparator primaryEdgeOrder, Comparator secondaryEdgeOrder,
				Comparator portOrder, Comparator tieBreaker) {
			this.sides = sides;
			this.sourceOrder = sourceOrder;
			this.nodeOrder = nodeOrder;
			this.primaryEdgeOrder = primaryEdgeOrder;
			this.secondaryEdgeOrder = secondaryEdgeOrder;
			this.tieBreaker = tieBreaker;
			this.portOrder = portOrder;
				
		}
		
		

		
		public int compare(Object o1, Object o2) {
			
			
			final Edge e1 = (Edge)o1;
			final Edge e2 = (Edge)o2;
	
			Node t1 = e1.target();
			Node t2 = e2.target();
			
			Node s1 = e1.source();
			Node s2 = e2.source();
			
			final int v1 = sides[s1.index()];
			final int v2 = sides[s2.index()];
			
			if( v1 < 0 ) {
					
				// The sibling is the next out-edge, or the previous one when e1 is last in the
				// source's list.
				Edge newE1 = e1.nextOutEdge() == null? e1.prevOutEdge() : e1.nextOutEdge();
				Node t12 = newE1.target();
				
				if( v2 < 0 ) {
					
					Edge newE2 = e2.nextOutEdge() == null? e2.prevOutEdge() : e2.nextOutEdge();
					Node t22 = newE2.target();
					
					// s and sa tell, for each edge, how its own target compares with its sibling's
					// target.
					int s = nodeOrder.compare( t1, t12 );
					int sa = nodeOrder.compare( t2, t22 );
					
					
					// An edge whose target precedes its sibling's target sorts after an edge whose
					// target does not precede its sibling's. Example: s = -1 and sa = 2 return 1.
					if( s < 0 ) {
			
						if( sa > 0 )
						{
							return 1; 
						}
					}
					else
					{
						if( sa < 0 )
						{
							return -1;
						}
					}
					
					// Otherwise the siblings are compared, with arguments reversed, by target
					// node, primary order and secondary order.
					int c = nodeOrder.compare( t22, t12 );
					
					if( c == 0 ) {
			
						c = primaryEdgeOrder.compare( newE2, newE1 );
			
						if( c == 0 ) {
			
							c = secondaryEdgeOrder.compare( newE2, newE1 );
			
							if( c == 0 )
							{
								// On a full tie the source indices decide, reversed when s is
								// negative and 0 when s is 0.
								c = ( s1.index() - s2.index() ) * s;
							}
						}
					}
					
					return c;

				
				} else {
					
					// Only e1 is marked: the result depends only on e1's target against its
					// sibling's target, not on e2.
					return nodeOrder.compare( t12, t1 );
				}
			} else {
				
				
				if( v2 < 0 ) {
					
					Edge newE2 = e2.nextOutEdge() == null? e2.prevOutEdge() : e2.nextOutEdge();
					Node t22 = newE2.target();
					
					// Only e2 is marked: this is the antisymmetric counterpart of the branch
					// above, decided by e2's target against its sibling's.
					return nodeOrder.compare( t2, t22 );
				} else {
					
					// Both unmarked: source node, then port order, tie breaker and finally edge
					// index, so distinct edges never tie here.
					int c = nodeOrder.compare(s1, s2);
					
					if( c == 0 ) {
						
						c = portOrder.compare( e1, e2 );
						
						if( c == 0 ) {
							
							c = tieBreaker.compare( e1, e2 );
							
							if( c == 0 ) {
					
								c = e1.index() - e2.index();
							}
						}
					}
		
					return c;
				}
				
			}
		
			
		}
	}
	
	
	/**
	 * First compares the edges themselves by primaryEdgeOrder and then secondaryEdgeOrder. Only
	 * when both tie does it run the marked-source logic of OutEdgeOrderComparator, with
	 * tertiaryEdgeOrder and the replaceable fallback in place of port order and tie breaker.
	 */
	static final class OutEdgeFallbackComparator 
	implements Comparator
	{
		private final Comparator sourceOrder;

		private final Comparator nodeOrder;

		private final Comparator primaryEdgeOrder;

		private final Comparator secondaryEdgeOrder;

		private final Comparator tertiaryEdgeOrder;

		private Comparator fallback;

		private final int[] sides;
		
		OutEdgeFallbackComparator( int[] sides, Comparator sourceOrder, Comparator nodeOrder,
				Comparator primaryEdgeOrder, Comparator secondaryEdgeOrder, Comparator tertiaryEdgeOrder,
				Comparator fallback) {
			this.sides = sides;
			this.sourceOrder = sourceOrder;
			this.nodeOrder = nodeOrder;
			this.primaryEdgeOrder = primaryEdgeOrder;
			this.secondaryEdgeOrder = secondaryEdgeOrder;
			this.fallback = fallback;
			this.tertiaryEdgeOrder = tertiaryEdgeOrder;
			
				
		}
		
		
		public Comparator getFallback() {
			
			return fallback;
		}

		
		/**
		 * The fallback is read on every comparison, so the new one applies from the next
		 * comparison on; it must not be null once a comparison reaches it.
		 */
		public void setFallback( Comparator comp )
		{
			fallback = comp;
		}

		
		public int compare( Object o1, Object o2 )
		{
			final Edge e1 = (Edge)o1;
			final Edge e2 = (Edge)o2;
	
			Node t1 = e1.target();
			Node t2 = e2.target();
			
			// Edge-level orders run before any node comparison, so a side or rank difference
			// decides even between edges of different sources.
			int c = primaryEdgeOrder.compare( e1, e2 );

			if( c == 0 ) {
			
				c = secondaryEdgeOrder.compare( e1, e2 );
			
				if( c == 0 ) {
					
					Node s1 = e1.source();
					Node s2 = e2.source();
					
					final int v1 = sides[s1.index()];
					final int v2 = sides[s2.index()];
					
					if( v1 < 0 ) {
							
						Edge newE1 = e1.nextOutEdge() == null? e1.prevOutEdge() : e1.nextOutEdge();
						Node t12 = newE1.target();
						
						if( v2 < 0 ) {
							
							Edge newE2 = e2.nextOutEdge() == null? e2.prevOutEdge() : e2.nextOutEdge();
							Node t22 = newE2.target();
							
							int s = nodeOrder.compare( t1, t12 );
							int sa = nodeOrder.compare( t2, t22 );
							
							
							if( s < 0 ) {
					
								if( sa > 0 )
								{
									return 1; 
								}
							}
							else
							{
								if( sa < 0 )
								{
									return -1;
								}
							}
							
							int c2 = nodeOrder.compare( t22, t12 );
							
							if( c2 == 0 ) {
					
								c2 = primaryEdgeOrder.compare( newE2, newE1 );
					
								if( c2 == 0 ) {
					
									c2 = secondaryEdgeOrder.compare( newE2, newE1 );
					
									if( c2 == 0 )
									{
										// On a full tie the source indices decide, signed by s.
										c2 = ( s1.index() - s2.index() ) * s;
									}
								}
							}
							
							return c2;

							
						} else {
							
							return nodeOrder.compare( t12, t1 );
						}
					} else {
						
						
						if( v2 < 0 ) {
							
							Edge newE2 = e2.nextOutEdge() == null? e2.prevOutEdge() : e2.nextOutEdge();
							Node t22 = newE2.target();
							
							return nodeOrder.compare( t2, t22 );
						} else {
							
							// Both unmarked: source node, then tertiary order, then fallback, then
							// edge index.
							int c2 = nodeOrder.compare(s1, s2);
							
							if( c2 == 0 ) {
								
								c2 = tertiaryEdgeOrder.compare( e1, e2 );
								
								if( c2 == 0 ) {
									
									c2 = fallback.compare( e1, e2 );
									
									if( c2 == 0 ) {
							
										c2 = e1.index() - e2.index();
									}
								}
							}
				
							return c2;
						}
						
					}
				} else
				{
					return c;
				}
			} else
			{
				return c;
			}
			
			
		}
	}
	
	
	
	/**
	 * Orders edges by target node. Edges into the same node compare by primaryEdgeOrder, then
	 * tieBreaker. Edges into different nodes compare by target in nodeOrder, unless a target's
	 * sides entry is negative; then a sibling in-edge's source stands in, as in the port
	 * comparators.
	 */
	static final class TargetEdgeOrderComparator
	implements Comparator
	{
		final Comparator nodeOrder;

		final Comparator primaryEdgeOrder;

		final Comparator tieBreaker;
		
		final int[] sides;
		
		TargetEdgeOrderComparator( int[] sides, Comparator nodeOrder, Comparator primaryEdgeOrder,
				Comparator tieBreaker)
		{
			this.sides = sides;
			this.nodeOrder = nodeOrder;
			this.primaryEdgeOrder = primaryEdgeOrder;
			this.tieBreaker = tieBreaker;
		}
		
			
		public int compare(Object o1, Object o2) {
			
			final Edge e1 = (Edge)o1;
			final Edge e2 = (Edge)o2;
	
			Node t1 = e1.target();
			Node t2 = e2.target();
			
			// Same target: no edge-index step follows, so equal primary and tie-breaker results
			// give 0 for distinct edges.
			if(t1 == t2)
			{
				int c = primaryEdgeOrder.compare( e1, e2 );

				if(c == 0)
					return tieBreaker.compare( e1, e2 );
				else
					return c;
			}			
			
			else if( sides[t1.index()] < 0 ) {
					
				// The sibling is the next in-edge of the same target, or the previous one when e1
				// is last; a marked target needs a second in-edge.
				Edge newE1 = e1.nextInEdge() == null? e1.prevInEdge() : e1.nextInEdge();
				Node s12 = newE1.source();
				
				if( sides[t2.index()] < 0 ) {
					
					Edge newE2 = e2.nextInEdge() == null? e2.prevInEdge() : e2.nextInEdge();
					Node s22 = newE2.source();
					
					int s = nodeOrder.compare( e1.source(), s12 );
					int sa = nodeOrder.compare( e2.source(), s22 );
					
					
					if( s < 0 ) {
			
						if( sa > 0 )
						{
							return 1; 
						}
					}
					else
					{
						if( sa < 0 )
						{
							return -1;
						}
					}
					
					int c = nodeOrder.compare( s22, s12 );
					
					if( c == 0 ) {
			
						c = primaryEdgeOrder.compare( newE2, newE1 );
			
						if( c == 0 ) {
			
							c = tieBreaker.compare( newE2, newE1 );
			
							if( c == 0 )
							{
								// On a full tie the target indices decide, signed by s.
								c = ( t1.index() - t2.index() ) * s;
							}
						}
					}
					
					return c;
					
					
				} else {
					
					return nodeOrder.compare( s12, e1.source() );
				}
			} else {
				
				
				if( sides[t2.index()] < 0 ) {
					
					Edge newE2 = e2.nextInEdge() == null ? e2.prevInEdge() : e2.nextInEdge();
					Node s22 = newE2.source();
					
					return nodeOrder.compare( e2.source(), s22 );
				} else {
										
					// Both targets unmarked: only the target nodes decide, so edges into different
					// nodes with equal nodeOrder values tie.
					return nodeOrder.compare( t1, t2 );
				}
				
			}
		
			
		}
		
		
	}
	
	
	/**
	 * Target-end mirror of OutEdgeOrderComparator. It branches on each target's sides entry and
	 * substitutes a sibling in-edge and its source for marked targets. Unmarked pairs are ordered
	 * by target node, port order, tie breaker and edge index.
	 */
	static final class InEdgeOrderComparator
	implements Comparator
	{
		private final Comparator sourceOrder;

		private final Comparator nodeOrder;

		private final Comparator primaryEdgeOrder;

		private final Comparator secondaryEdgeOrder;

		private final Comparator portOrder;

		private final Comparator tieBreaker;
		
		private final int[] sides;
		
		InEdgeOrderComparator( int[] sides, Comparator sourceOrder, Comparator nodeOrder, Comparator primaryEdgeOrder, Comparator secondaryEdgeOrder,
				Comparator portOrder, Comparator tieBreaker) {
			this.sides = sides;
			this.sourceOrder = sourceOrder;
			this.nodeOrder = nodeOrder;
			this.primaryEdgeOrder = primaryEdgeOrder;
			this.secondaryEdgeOrder = secondaryEdgeOrder;
			this.tieBreaker = tieBreaker;
			this.portOrder = portOrder;
				
		}
		
		

		
		public int compare(Object o1, Object o2) {
			
			
			final Edge e1 = (Edge)o1;
			final Edge e2 = (Edge)o2;
	
			Node s1 = e1.source();
			Node s2 = e2.source();
			
			Node t1 = e1.target();
			Node t2 = e2.target();
			
			final int v1 = sides[t1.index()];
			final int v2 = sides[t2.index()];
			
			if( v1 < 0 ) {
					
				Edge newE1 = e1.nextInEdge() == null? e1.prevInEdge() : e1.nextInEdge();
				Node s12 = newE1.source();
				
				if( v2 < 0 ) {
					
					Edge newE2 = e2.nextInEdge() == null? e2.prevInEdge() : e2.nextInEdge();
					Node s22 = newE2.source();
					
					// s and sa compare each edge's source with its sibling's source; this is the
					// same steering test used on the source end.
					int s = nodeOrder.compare( s1, s12 );
					int sa = nodeOrder.compare( s2, s22 );
					
					
					if( s < 0 ) {
			
						if( sa > 0 )
						{
							return 1; 
						}
					}
					else
					{
						if( sa < 0 )
						{
							return -1;
						}
					}
					
					int c = nodeOrder.compare( s22, s12 );
					
					if( c == 0 ) {
			
						c = primaryEdgeOrder.compare( newE2, newE1 );
			
						if( c == 0 ) {
			
							c = secondaryEdgeOrder.compare( newE2, newE1 );
			
							if( c == 0 )
							{
								// On a full tie the target indices decide, reversed when s is
								// negative.
								c = ( t1.index() - t2.index() ) * s;
							}
						}
					}
					
					return c;

				
				} else {
					
					return nodeOrder.compare( s12, s1 );
				}
			} else {
				
				
				if( v2 < 0 ) {
					
					Edge newE2 = e2.nextInEdge() == null? e2.prevInEdge() : e2.nextInEdge();
					Node s22 = newE2.source();
					
					return nodeOrder.compare( s2, s22 );
				} else {
					
					int c = nodeOrder.compare(t1, t2);
					
					if( c == 0 ) {
						
						c = portOrder.compare( e1, e2 );
						
						if( c == 0 ) {
							
							c = tieBreaker.compare( e1, e2 );
							
							if( c == 0 ) {
					
								c = e1.index() - e2.index();
							}
						}
					}
		
					return c;
				}
				
			}
		
			
		}
	}
	
	
	
	/**
	 * Target-end mirror of OutEdgeFallbackComparator: primary and secondary edge orders first,
	 * then the marked-target logic, then target node, port order, the replaceable fallback and
	 * edge index.
	 */
	static final class InEdgeFallbackComparator 
	implements Comparator
	{
		private final Comparator sourceOrder;

		private final Comparator nodeOrder;

		private final Comparator primaryEdgeOrder;

		private final Comparator secondaryEdgeOrder;

		private final Comparator portOrder;

		private Comparator fallback;

		private final int[] sides;
		
		InEdgeFallbackComparator( int[] sides, Comparator sourceOrder, Comparator nodeOrder,
				Comparator primaryEdgeOrder, Comparator secondaryEdgeOrder, Comparator portOrder,
				Comparator fallback) {
			this.sides = sides;
			this.sourceOrder = sourceOrder;
			this.nodeOrder = nodeOrder;
			this.primaryEdgeOrder = primaryEdgeOrder;
			this.secondaryEdgeOrder = secondaryEdgeOrder;
			this.fallback = fallback;
			this.portOrder = portOrder;
			
				
		}
		
		
		public Comparator getFallback() {
			
			return fallback;
		}

		
		public void setFallback( Comparator comp )
		{
			fallback = comp;
		}

		
		public int compare( Object o1, Object o2 )
		{
			final Edge e1 = (Edge)o1;
			final Edge e2 = (Edge)o2;
	
			Node s1 = e1.source();
			Node s2 = e2.source();
			
			
			// Edge orders decide before any node is inspected, so target nodes matter only when
			// both tie.
			int c = primaryEdgeOrder.compare( e1, e2 );

			if( c == 0 ) {
			
				c = secondaryEdgeOrder.compare( e1, e2 );
			
				if( c == 0 ) {
					
					Node t1 = e1.target();
					Node t2 = e2.target();
					
					final int v1 = sides[t1.index()];
					final int v2 = sides[t2.index()];
					
					if( v1 < 0 ) {
							
						Edge newE1 = e1.nextInEdge() == null? e1.prevInEdge() : e1.nextInEdge();
						Node s12 = newE1.source();
						
						if( v2 < 0 ) {
							
							Edge newE2 = e2.nextInEdge() == null? e2.prevInEdge() : e2.nextInEdge();
							Node s22 = newE2.source();
							
							int s = nodeOrder.compare( s1, s12 );
							int sa = nodeOrder.compare( s2, s22 );
							
							
							if( s < 0 ) {
					
								if( sa > 0 )
								{
									return 1; 
								}
							}
							else
							{
								if( sa < 0 )
								{
									return -1;
								}
							}
							
							int c2 = nodeOrder.compare( s22, s12 );
							
							if( c2 == 0 ) {
					
								c2 = primaryEdgeOrder.compare( newE2, newE1 );
					
								if( c2 == 0 ) {
					
									c2 = secondaryEdgeOrder.compare( newE2, newE1 );
					
									if( c2 == 0 )
									{
										c2 = ( t1.index() - t2.index() ) * s;
									}
								}
							}
							
							return c2;

							
						} else {
							
							return nodeOrder.compare( s12, s1 );
						}
					} else {
						
						
						if( v2 < 0 ) {
							
							Edge newE2 = e2.nextInEdge() == null ? e2.prevInEdge() : e2.nextInEdge();
							Node s22 = newE2.source();
							
							return nodeOrder.compare( s2, s22 );
						} else {
							
							// Both unmarked: target node, then port order, then fallback, then
							// edge index.
							int c2 = nodeOrder.compare(t1, t2);
							
							if( c2 == 0 ) {
								
								c2 = portOrder.compare( e1, e2 );
								
								if( c2 == 0 ) {
									
									c2 = fallback.compare( e1, e2 );
									
									if( c2 == 0 ) {
							
										c2 = e1.index() - e2.index();
									}
								}
							}
				
							return c2;
						}
						
					}
				} else
				{
					return c;
				}
			} else
			{
				return c;
			}
			
			
		}
	}
	
	
	
	/**
	 * Source-end mirror of TargetEdgeOrderComparator. Same-source edges compare by primary order
	 * and then tie breaker. Distinct sources compare by nodeOrder unless a source's sides entry is
	 * negative; then a sibling out-edge's target decides.
	 */
	static final class SourceEdgeOrderComparator
	implements Comparator
	{

		final int[] sides;
		final Comparator nodeOrder;

		final Comparator primaryEdgeOrder;
		
		final Comparator tieBreaker;
		
		SourceEdgeOrderComparator( int[] sides, Comparator nodeOrder, Comparator primaryEdgeOrder,
				Comparator tieBreaker)
		{
			this.sides = sides;
			this.nodeOrder = nodeOrder;
			this.primaryEdgeOrder = primaryEdgeOrder;
			this.tieBreaker = tieBreaker;
		}
		
			
		public int compare(Object o1, Object o2) {
			
			final Edge e1 = (Edge)o1;
			final Edge e2 = (Edge)o2;
	
			Node s1 = e1.source();
			Node s2 = e2.source();
			
			// Same source: distinct edges with equal side and rank return 0.
			if(s1 == s2)
			{
				int c = primaryEdgeOrder.compare( e1, e2 );

				if(c == 0)
					return tieBreaker.compare( e1, e2 );
				else
					return c;
			}			
			
			else if( sides[s1.index()] < 0 ) {
					
				// A marked source must have a second out-edge, since the sibling is dereferenced
				// on the next line.
				Edge newE1 = e1.nextOutEdge() == null ? e1.prevOutEdge() : e1.nextOutEdge();
				Node t12 = newE1.target();
				
				if( sides[s2.index()] < 0 ) {
					
					Edge newE2 = e2.nextOutEdge() == null ? e2.prevOutEdge() : e2.nextOutEdge();
					Node t22 = newE2.target();
					
					int s = nodeOrder.compare( e1.target(), t12 );
					int sa = nodeOrder.compare( e2.target(), t22 );
					
					
					if( s < 0 ) {
			
						if( sa > 0 )
						{
							return 1; 
						}
					}
					else
					{
						if( sa < 0 )
						{
							return -1;
						}
					}
					
					int c = nodeOrder.compare( t22, t12 );
					
					if( c == 0 ) {
			
						c = primaryEdgeOrder.compare( newE2, newE1 );
			
						if( c == 0 ) {
			
							c = tieBreaker.compare( newE2, newE1 );
			
							if( c == 0 )
							{
								// On a full tie the source indices decide, signed by s.
								c = ( s1.index() - s2.index() ) * s;
							}
						}
					}
					
					return c;

				} else {
					
					return nodeOrder.compare( t12, e1.target() ); 
				}
			} else {
				
				
				if( sides[s2.index()] < 0 ) {
					
					Edge newE2 = e2.nextOutEdge() == null ? e2.prevOutEdge() : e2.nextOutEdge();
					Node t22 = newE2.target();
					
					return nodeOrder.compare( e2.target(), t22 );
				} else {		
					
					// Both sources unmarked: only the source nodes decide.
					return nodeOrder.compare( s1, s2 );
				}	
			}	
		}
	}
}
