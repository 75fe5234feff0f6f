package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

public class BusPlacer extends AbstractRotatableNodePlacer
{

	public BusPlacer()
	{
		super( Matrix.DEFAULT );
	}

	public BusPlacer( Matrix matrix )
	{
		super( matrix );
	}

	protected byte determineChildConnector( Node node )
	{
		throw new IllegalStateException( "Should not reach" );
	}

	public void determineChildConnectors( Node node, DataMap connectors )
	{
		int half = node.outDegree() / 2;
		int i = 0;
		graph = (LayoutGraph) node.getGraph();
		try
		{
			for( Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge(), i++ )
			{
				Node child = e.target();
				byte connector = 0;
				if( i < half )
				{
					connector = 2;
				}
				connectors.setInt( child, translateDirectionToReal( connector ) );
			}
		} finally
		{
			graph = null;
		}
	}

	protected f placeSubtree( Node node, byte connector )
	{
		f rootShape = createRootNodeShape( node );

		if( node.outDegree() == 0 )
		{
			applyPortSides( node, connector, rootShape );
			return rootShape;
		}

		//position bounds for left side subnodes
		BorderLine northBound = new BorderLine( rootShape.m() );
		BorderLine centerBound = new BorderLine( rootShape.m() + spacing + spacing );
		BorderLine southBound = new BorderLine( rootShape.f() );
		BorderLine centerSouthBound = new BorderLine( rootShape.c() );
		BorderLine cbound = new BorderLine( rootShape.i() - ( spacing / 2 ) );
		//position bounds for right side subnodes
		BorderLine rcbound = new BorderLine( rootShape.i() + ( spacing / 2 ) );
		PortConstraint pc = getPortConstraint( node );
		if( pc.isAtEast() || pc.isAtSouth() )
		{
			southBound.addValueOffset( spacing );
		}
		if( pc.isAtWest() )
		{
			centerSouthBound.addValueOffset( -spacing );
		}
		c._d anchor = new c._d( new YPoint( rootShape.i(), rootShape.m() + spacing ) );
		int topLeft = node.outDegree() / 2;
		int topRight = node.outDegree() - topLeft;
		int topSubLeft = topLeft / 2;
		int topSubRight = topRight / 2;
		EdgeList arrangedEdges0_Part0 = new EdgeList();
		EdgeList arrangedEdges0_Part1 = new EdgeList();
		EdgeList arrangedEdges1_Part0 = new EdgeList();
		EdgeList arrangedEdges1_Part1 = new EdgeList();

		int i = 0;
		for( EdgeCursor ec = node.outEdges(); ec.ok(); ec.next(), i++ )
		{
			final Edge actEdge = ec.edge();
			if( i < topLeft )
			{
				if( i < topSubLeft )
				{
					arrangedEdges0_Part0.add( actEdge );
				} else
				{
					arrangedEdges0_Part1.add( ec.edge() );
				}
			} else if( i < ( topLeft + topSubRight ) )
			{
				arrangedEdges1_Part0.add( ec.edge() );
			} else
			{
				arrangedEdges1_Part1.add( ec.edge() );
			}
		}

		f firstShapeInternal = null;
		f firstShapeExternal = null;

		//sort edges in bounds
		for( EdgeCursor ec = arrangedEdges0_Part1.edges(); ec.ok(); ec.next() )
		{
			final Edge currentEdge = ec.edge();
			final f sourceShape = createSubtreeShape( currentEdge.target() );

			final c._b sourcePath = b( currentEdge, sourceShape );
			//only firsts need to take care where to go from, the rests are just a continuing transformation
			sourcePath.f( anchor );
			//set border for new node
			sourceShape.n( northBound );
			//set height
			sourceShape.d( sourcePath.f( 1 ) );
			//set bounds
			sourceShape.c( southBound, spacing );
			//alignment: at bounds
			sourceShape.g( southBound );

			sourcePath.d( 1 );
			sourcePath.g( 0 );
			sourcePath.f();
			sourceShape.n();

			firstShapeInternal = sourceShape;
			rootShape.b( sourceShape );
		}

		//sort edges in bounds
		for( EdgeCursor ec = arrangedEdges0_Part0.edges(); ec.ok(); ec.next() )
		{
			//get next node	for branching
			final Edge currentEdge = ec.edge();
			final f sourceShape = createSubtreeShape( currentEdge.target() );

			final c._b sourcePath = b( currentEdge, sourceShape );

			//only firsts need to take care where to go from, the rests are just a continuing transformation
			sourcePath.f( anchor );
			//set border for new node
			sourceShape.n( northBound );
			//set height
			sourceShape.d( sourcePath.f( 1 ) );
			//set bounds
			sourceShape.e( centerSouthBound, spacing );
			//alignment: at bounds
			sourceShape.k( centerSouthBound );

			sourcePath.d( 1 );
			sourcePath.g( 0 );
			sourcePath.f();
			sourceShape.n();

			firstShapeExternal = sourceShape;
			rootShape.b( sourceShape );
		}

		//this actually might trigger a resizing since the siblings might have gotten larger
		if( ( firstShapeInternal != null ) && ( firstShapeExternal != null ) && ( firstShapeExternal != firstShapeInternal ) )
		{
			rootShape.l( new BorderLine( firstShapeExternal.f(), firstShapeInternal.c(), northBound.getMaxValue() + spacing ) );
		}
		firstShapeInternal = null;
		firstShapeExternal = null;

		//sort edges in bounds
		for( EdgeCursor ec = arrangedEdges1_Part1.edges(); ec.ok(); ec.next() )
		{
			//get next node	for branching
			final Edge currentEdge = ec.edge();
			final f sourceShape = createSubtreeShape( currentEdge.target() );

			final c._b sourcePath = b( currentEdge, sourceShape );

			//only firsts need to take care where to go from, the rests are just a continuing transformation
			sourcePath.f( anchor );
			//set border for new node
			sourceShape.e( centerBound );
			//set height
			sourceShape.d( sourcePath.e( 1 ) );
			//set bounds
			sourceShape.c( cbound, spacing );
			//alignment: at bounds
			sourceShape.g( cbound );

			sourcePath.h( 1 );
			sourcePath.g( 0 );
			sourcePath.f();
			sourceShape.n();
			firstShapeInternal = sourceShape;
			rootShape.b( sourceShape );
		}

		//sort edges in bounds
		for( EdgeCursor ec = arrangedEdges1_Part0.edges(); ec.ok(); ec.next() )
		{
			//get next node	for branching
			final Edge currentEdge = ec.edge();
			final f sourceShape = createSubtreeShape( currentEdge.target() );

			final c._b sourcePath = b( currentEdge, sourceShape );

			//only firsts need to take care where to go from, the rests are just a continuing transformation
			sourcePath.f( anchor );
			//set border for new node
			sourceShape.e( centerBound );
			//set height
			sourceShape.d( sourcePath.e( 1 ) );
			//set bounds
			sourceShape.e( rcbound, spacing );
			//alignment: at bounds
			sourceShape.k( rcbound );

			sourcePath.h( 1 );
			sourcePath.g( 0 );
			sourcePath.f();
			sourceShape.n();

			firstShapeExternal = sourceShape;
			rootShape.b( sourceShape );
		}
		if( ( firstShapeInternal != null ) && ( firstShapeExternal != null ) && ( firstShapeExternal != firstShapeInternal ) )
		{
			double left = firstShapeExternal.f();
			double right = firstShapeInternal.c();
			if( left < right )
			{
				rootShape.l( new BorderLine( left, right, northBound.getMaxValue() + spacing ) );
			}
		}
		applyPortSides( node, connector, rootShape );
		return rootShape;
	}

	private void applyPortSides( Node node, byte connector, f rootShape )
	{
		c._c nodeConnector = b( node, rootShape );

		rootShape.n();

		if( node.firstInEdge() == null )
		{
			return;
		}
		PortConstraint pc = getPortConstraint( node );
		switch( connector )
		{
			case 0:
				switch( pc.getSide() )
				{
					case 8:
						nodeConnector.b( 0, true );
						break;
					case 4:
						nodeConnector.d( 0, true );
						break;
					case 2:
						nodeConnector.f( 0, true );
						nodeConnector.d( 0, true );
					default:
						break;
				}
				nodeConnector.h( 1 );
				break;
			case 1:
				switch( pc.getSide() )
				{
					case 2:
						nodeConnector.f( 0, true );
						nodeConnector.d( 0, true );
						nodeConnector.e( 1, true );
						break;
					case 4:
						nodeConnector.d( 0, true );
						nodeConnector.e( 1, true );
						break;
					case 8:
						nodeConnector.b( 0, true );
						nodeConnector.e( 1, true );
						break;
					default:
						nodeConnector.e( 1, true );
						break;
				}
				nodeConnector.b( 1 );
				break;
			case 2:
				switch( pc.getSide() )
				{
					case 2:
						nodeConnector.f( 0, true );
						nodeConnector.d( 0, true );
						nodeConnector.e( 1, true );
						nodeConnector.d( 1, true );
						break;
					case 4:
						nodeConnector.d( 0, true );
						nodeConnector.e( 1, true );
						nodeConnector.d( 1, true );
						break;
					case 8:
						nodeConnector.b( 0, true );
						nodeConnector.e( 1, true );
						nodeConnector.b( 1, true );
						break;
					default:
						//around the node's own children and its stem to their bus; a leaf is entered straight from the south
						if( node.outDegree() > 0 )
						{
							nodeConnector.e( 1, true );
							nodeConnector.b( 1, true );
						}
						break;
				}
				nodeConnector.d( 1 );
				break;
			case 3:
				switch( pc.getSide() )
				{
					case 2:
						nodeConnector.f( 0, true );
						nodeConnector.d( 0, true );
						nodeConnector.e( 1, true );
						break;
					case 4:
						nodeConnector.d( 0, true );
						nodeConnector.e( 1, true );
						break;
					case 8:
						nodeConnector.b( 0, true );
						nodeConnector.e( 1, true );
						break;
					default:
						nodeConnector.e( 1, true );
						break;
				}
				nodeConnector.g( 1 );
				break;

		}
		rootShape.n();
	}

	public Comparator createComparator()
	{
		return null;
	}

}
