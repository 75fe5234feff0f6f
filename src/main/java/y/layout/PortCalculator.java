/*
 * Runs an optional core layouter and then moves each edge end onto the outline of its node, found
 * by the IntersectionCalculator registered for that edge end. Each end is pushed along the line
 * from its neighbouring path point through its current port until it meets the node's outline.
 * When the moved port no longer lies on a straight line with that neighbour, the old port position
 * is kept as an extra bend so the path does not change shape. Ends with a strong PortConstraint
 * are left as they are.
 */
package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;

/**
 * Ensures the ends of resulting edge paths touch
 * the source and target elements' boundaries.
 */
public class PortCalculator extends AbstractLayoutStage implements LayoutStage
{
	/**
	 * Tolerance per coordinate below which a computed port counts as equal to the current one and
	 * is not moved.
	 */
	protected double EPS = 0.2d;

	public PortCalculator()
	{
		this( (Layouter)null );
	}

	public PortCalculator( Layouter coreLayouter )
	{
		super( coreLayouter );
	}

	public boolean canLayout( LayoutGraph graph )
	{
		// A null graph cannot be laid out; without a core layouter any non-null graph is accepted.
		return graph != null && ( getCoreLayouter() == null || getCoreLayouter().canLayout( graph ) );
	}

	public void doLayout( LayoutGraph graph )
	{
		Layouter core = getCoreLayouter();
		if( core != null )
		{
			core.doLayout( graph );
		}
		// Ports are computed after the core layout, so they follow the final node positions and
		// bends.
		calculatePorts( graph );
	}

	/**
	 * Makes sure that at least one of the edge path's points incident to an element touches the element's boundary.
	 *
	 * @param graph The graph to layout.
	 */
	protected void calculatePorts( LayoutGraph graph )
	{
		DataProvider spcs = graph.getDataProvider( IntersectionCalculator
				.SOURCE_INTERSECTION_CALCULATOR_DPKEY );
		DataProvider tpcs = graph.getDataProvider( IntersectionCalculator
				.TARGET_INTERSECTION_CALCULATOR_DPKEY );
		DataProvider srcPC = graph.getDataProvider( PortConstraintKeys
				.SOURCE_PORT_CONSTRAINT_KEY );
		DataProvider tgtPC = graph.getDataProvider( PortConstraintKeys
				.TARGET_PORT_CONSTRAINT_KEY );
		for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
		{
			Edge e = ec.edge();
			EdgeLayout el = graph.getEdgeLayout( e );
			IntersectionCalculator sourcePortCalculator = null;
			// A strong source constraint keeps the port fixed, so no calculator is looked up for
			// that end.
			if( spcs != null && !isStrongPortConstraint( srcPC, e ) )
			{
				sourcePortCalculator = (IntersectionCalculator)spcs.get( e );
			}
			if( sourcePortCalculator != null )
			{
				Node source = e.source();
				// The direction runs from the first bend, or from the target port when there are
				// no bends, toward the source port.
				YPoint target = el.pointCount() > 0 ? el.getPoint( 0 ) : graph
						.getTargetPointAbs( e );
				YPoint source0 = graph.getSourcePointAbs( e );
				double srcX = source0.x;
				double srcY = source0.y;
				double dirX = srcX - target.x;
				double dirY = srcY - target.y;
				double dirLen = Math.sqrt( dirX * dirX + dirY * dirY );
				if( dirLen > 0.001d )
				{
					// normalize
					dirX /= dirLen;
					dirY /= dirLen;
					YPoint rcSource = graph.getCenter( source );
					YPoint srcSource = sourcePortCalculator
							.calculateIntersectionPoint( graph.getNodeLayout( source ),
									srcX - rcSource.x, srcY - rcSource.y, dirX, dirY );
					if( srcSource != null &&
							!equalsEps( rcSource.x + srcSource.x, rcSource.y + srcSource.y, srcX, srcY ) )
					{
						// test if two bendpoints are on a line:
						double crossProduct = Math.abs( ( dirY * ( rcSource.x + srcSource.x - target.x ) -
								dirX * ( rcSource.y + srcSource.y - target.y ) ) );
						// When the old port, the new port and the first bend are not collinear,
						// the old port is inserted as the new first bend so the segment shape is
						// kept.
						if( crossProduct > 0.001 )
						{
							// if not, add this bendpoint
							el.addPoint( source0.x, source0.y );
							int lastIdx = el.pointCount() - 1;
							// addPoint appended the point at the end, so every bend is shifted one
							// slot right and slot 0 is overwritten with the old port.
							for( int i = lastIdx; i > 0; i-- )
							{
								YPoint pt = el.getPoint( i - 1 );
								el.setPoint( i, pt.x, pt.y );
							}
							el.setPoint( 0, source0.x, source0.y );
						}
						// Stored relative to the node center, as returned by the calculator.
						graph.setSourcePointRel( e, srcSource );
					}
				}
			}
			IntersectionCalculator targetPortCalculator = null;
			if( tpcs != null && !isStrongPortConstraint( tgtPC, e ) )
			{
				targetPortCalculator = (IntersectionCalculator)tpcs.get( e );
			}
			if( targetPortCalculator != null )
			{
				YPoint source = el.pointCount() > 0
						? el.getPoint( el.pointCount() - 1 )
						: graph.getSourcePointAbs( e );
				YPoint target0 = graph.getTargetPointAbs( e );
				double tgtX = target0.x;
				double tgtY = target0.y;
				double dirX = tgtX - source.x;
				double dirY = tgtY - source.y;
				double dirLen = Math.sqrt( dirX * dirX + dirY * dirY );
				if( dirLen > 0.001d )
				{
					// normalize
					dirX /= dirLen;
					dirY /= dirLen;
					Node target = e.target();
					YPoint rcTarget = graph.getCenter( target );
					YPoint srcTarget = targetPortCalculator
							.calculateIntersectionPoint(
									graph.getNodeLayout( target ),
									tgtX - rcTarget.x, tgtY
											- rcTarget.y, dirX, dirY );
					if( srcTarget == null ||
							equalsEps( rcTarget.x + srcTarget.x, rcTarget.y + srcTarget.y, tgtX, tgtY ) )
					{
						// Skipping here is safe only because the target end is the last step for
						// this edge.
						continue;
					}
					// test if two bendpoints are on a line:
					double crossProduct = Math.abs( ( dirY * ( rcTarget.x + srcTarget.x - source.x ) -
							dirX * ( rcTarget.y + srcTarget.y - source.y ) ) );
					if( crossProduct > 0.001d )
					{
						// if not, add this bendpoint
						el.addPoint( target0.x, target0.y );
					}
					graph.setTargetPointRel( e, srcTarget );
				}
			}
		}
	}

	protected boolean equalsEps( double x0, double y0, double x1, double y1 )
	{
		// Example: with EPS 0.2, points (10, 10) and (10.1, 10.15) count as equal, while (10, 10)
		// and (10.3, 10) do not.
		return Math.abs( x0 - x1 ) < EPS && Math.abs( y0 - y1 ) < EPS;
	}

	boolean isStrongPortConstraint( DataProvider pc, Edge e )
	{
		// A missing provider, or a value that is not a PortConstraint, counts as not strong.
		if( pc != null && pc.get( e ) instanceof PortConstraint )
		{
			return ( (PortConstraint)pc.get( e ) ).isStrong();
		}
		return false;
	}
}
