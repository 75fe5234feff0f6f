package y.layout.tree;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.PortConstraint;

public class DefaultPortAssignment implements PortAssignment
{
	/**
	 * Indicates that no special port assignment should take place.
	 */
	public final static byte MODE_NONE = 0;
	/**
	 * Indicates that existing port constraints should be used to
	 * properly assign ports to the edges.
	 */
	public final static byte MODE_PORT_CONSTRAINTS = 1;
	private byte mode;

	public DefaultPortAssignment()
	{
		this( MODE_NONE );
	}

	public DefaultPortAssignment( byte mode )
	{
		super();
		this.mode = mode;
	}

	public void assignPorts( LayoutGraph graph, Node node )
	{
		if( node.firstInEdge() != null )
		{
			assignParentEdgeTargetPort( graph, node, node.firstInEdge() );
		}
		int i = 0;
		for( Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge(), i++ )
		{
			assignChildEdgeSourcePort( graph, node, e, i );
		}
	}

	/**
	 * The default implementation uses the PortConstraint for the
	 * given edge to place the target port. It assigns the coordinates
	 * as int/inst point coordinates.
	 * e.g. <code>new YPoint( -nodeLayout.getWidth() * 0.5, 0.0 ));</code>
	 */
	protected void assignParentEdgeTargetPort( LayoutGraph graph, Node node, Edge edge )
	{
		EdgeLayout el = graph.getEdgeLayout( edge );
		switch( mode )
		{
			case MODE_PORT_CONSTRAINTS:
				PortConstraint tpc = getTargetPortConstraint( graph, edge );
				if( tpc != null && tpc.isStrong() )
				{
					return;
				}
				if( tpc == null || tpc.isAtAnySide() )
				{
					el.setTargetPoint( YPoint.ORIGIN );
					return;
				}
				NodeLayout nl = graph.getNodeLayout( node );
				if( tpc.isAtNorth() )
				{
					el.setTargetPoint( new YPoint( 0.0, -nl.getHeight() * 0.5 ) );
					return;
				}
				if( tpc.isAtEast() )
				{
					el.setTargetPoint( new YPoint( nl.getWidth() * 0.5, 0.0 ) );
					return;
				}
				if( tpc.isAtSouth() )
				{
					el.setTargetPoint( new YPoint( 0.0, nl.getHeight() * 0.5 ) );
					return;
				}
				//has to be at west;
				el.setTargetPoint( new YPoint( -nl.getWidth() * 0.5, 0.0 ) );
				break;
			default:
				el.setTargetPoint( YPoint.ORIGIN );
		}
	}

	/**
	 * The default implementation uses the PortConstraint for the
	 * given edge to place the source port. It assigns the coordinates
	 * as int/inst point coordinates.
	 * e.g. <code>new YPoint( -nodeLayout.getWidth() * 0.5, 0.0 ));</code>
	 */
	protected void assignChildEdgeSourcePort( LayoutGraph graph, Node node, Edge edge, int index )
	{
		EdgeLayout el = graph.getEdgeLayout( edge );
		switch( mode )
		{
			case MODE_PORT_CONSTRAINTS:
				PortConstraint spc = getSourcePortConstraint( graph, edge, index );
				if( spc != null && spc.isStrong() )
				{
					return;
				}
				if( spc == null || spc.isAtAnySide() )
				{
					el.setSourcePoint( YPoint.ORIGIN );
					return;
				}
				NodeLayout nl = graph.getNodeLayout( node );
				if( spc.isAtNorth() )
				{
					el.setSourcePoint( new YPoint( 0.0, -nl.getHeight() * 0.5 ) );
					return;
				}
				if( spc.isAtEast() )
				{
					el.setSourcePoint( new YPoint( nl.getWidth() * 0.5, 0.0 ) );
					return;
				}
				if( spc.isAtSouth() )
				{
					el.setSourcePoint( new YPoint( 0.0, nl.getHeight() * 0.5 ) );
					return;
				}
				//has to be at west;
				el.setSourcePoint( new YPoint( -nl.getWidth() * 0.5, 0.0 ) );
				break;
			default:
				el.setSourcePoint( YPoint.ORIGIN );
		}
	}

	/**
	 * Template method to retrieve the source PortConstraint for given
	 * edge and node.
	 * Subclasses may override this to directly use dp2D
	 * {@link y.layout.PortConstraintKeys#SOURCE_PORTCONSTRAINT_KEY}
	 * @return the PortConstraint to build for the source port of the given edge.
	 */
	protected PortConstraint getSourcePortConstraint( LayoutGraph graph, Edge edge, int index )
	{
		return PortConstraint.getSPC( graph, edge );
	}

	/**
	 * Template method to retrieve the target PortConstraint for given
	 * edge and node.
	 * Subclasses may override this to directly use dp2D
	 * {@link y.layout.PortConstraintKeys#TARGET_PORTCONSTRAINT_KEY}.
	 * @return the PortConstraint to build for the target port of the given edge.
	 */
	protected PortConstraint getTargetPortConstraint( LayoutGraph graph, Edge edge )
	{
		return PortConstraint.getTPC( graph, edge );
	}

	/**
	 * Gets the mode of port assignment.
	 * @return One of {@link #MODE_NONE}, {@link #MODE_PORT_CONSTRAINTS}
	 */
	public byte getMode()
	{
		return mode;
	}

	/**
	 * Sets the mode of port assignment.
	 * @param mode {@link #MODE_NONE} or {@link #MODE_PORT_CONSTRAINTS}
	 */
	public void setMode( byte mode )
	{
		this.mode = mode;
	}
}
