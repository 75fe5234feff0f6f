/*
 * Splits a node's children into two groups and lets a separate placer arrange each group. The
 * first outDegree/2 children form the upper-left group and the rest form the lower-right group.
 * Before layout, the processor adds one dummy node per group with the root's size and location,
 * and marks each dummy with its group's placer in the select map. It then hangs each group's edges
 * from its dummy. After layout, postProcess moves the edges back to the root and deletes the
 * dummies, while placeSubtree lines up each group's subtree shapes against the root shape by
 * orientation.
 */
package y.layout.tree;

import java.util.ArrayList;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * This placer delegates placement of the children in the upper left corner
 * to one placer, and of those in the lower right corner to another placer.
 *
 */
public class DelegatingNodePlacer extends AbstractRotatableNodePlacer
{
	/**
	 * The orientation field starts at 0, so HORIZONTAL is the default.
	 */
	public final static byte HORIZONTAL = 0;
	public final static byte VERTICAL = 1;

	/**
	 * These placers reach the dummy nodes through the select map in preProcess; placeSubtree
	 * itself never calls them.
	 */
	private final NodePlacer upperLeftPlacer;
	private final NodePlacer lowerRightPlacer;

	private byte orientation;

	/**
	 * Creates a new instance of DelegatingNodePlacer.
	 */
	public DelegatingNodePlacer( Matrix matrix, NodePlacer upperLeftPlacer, NodePlacer lowerRightPlacer )
	{
		super( matrix );
		this.upperLeftPlacer = upperLeftPlacer;
		this.lowerRightPlacer = lowerRightPlacer;
	}

	public Processor createProcessor( final GenericTreeLayouter layouter, final LayoutGraph graph, final Node root )
	{
		return new DelegatingProcessor(graph,root);
	}

	public void determineChildConnectors( Node node, DataMap connectors )
	{
		//default implementation does not change anything	
	}

	/**
	 * A leaf returns its own node shape unchanged. Otherwise the providers and graph are stored in
	 * the inherited fields before the inherited shape helpers run below.
	 */
	public GenericTreeLayouter.SubtreeShape placeSubtree( DataProvider nodeShapes, DataProvider subtreeShapes, LayoutGraph graph, Node root, byte incomingConnector )
	{
		if( root.outDegree() == 0 )
		{
			return (GenericTreeLayouter.SubtreeShape) nodeShapes.get( root );
		}
		this.nodeShapeProvider = nodeShapes;
		this.subtreeShapeProvider = subtreeShapes;
		this.graph = graph;
		this.createdChildren = new ArrayList();

		f rootShape = createRootNodeShape( root );
		double southBound = rootShape.c();
		double northBound = rootShape.j();
		double eastBound = rootShape.f();
		double westBound = rootShape.m();
		double cbound = rootShape.h();
		double rcbound = rootShape.q();

		// Both lists split on outDegree/2. With 5 children, the first 2 go upper-left and the last
		// 3 go lower-right.
		NodeList upperLeft = getUpperLeftChildren( root );
		NodeList lowerRight = getLowerRightChildren( root );

		for( int i = 0; i < upperLeft.size(); i++ )
		{
			final Node next = (Node) upperLeft.get( i );
			final f subShape = createSubtreeShape( next );
			final f nextNodeShape = createRootNodeShape( next );

			// HORIZONTAL lines up upper-left subtrees against southBound and rcbound. VERTICAL and
			// any other value use cbound with northBound.
			switch( orientation )
			{
				case HORIZONTAL:
					subShape.i( -nextNodeShape.c() + southBound );
					subShape.c( -nextNodeShape.q() + rcbound );
					break;
				case VERTICAL:
				default:

					subShape.i( -nextNodeShape.h() + cbound );
					subShape.c( -nextNodeShape.j() + northBound );
					break;
			}
			rootShape.b( subShape );
		}

		for( int i = 0; i < lowerRight.size(); i++ )
		{
			final Node next = (Node) lowerRight.get( i );
			final f subShape = createSubtreeShape( next );
			final f nextNodeShape = createRootNodeShape( next );
			// In HORIZONTAL mode lower-right subtrees use eastBound in place of southBound;
			// otherwise they use westBound in place of northBound.
			switch( orientation )
			{
				case HORIZONTAL:
					subShape.i( -nextNodeShape.f() + eastBound );
					subShape.c( -nextNodeShape.q() + rcbound );
					break;
				case VERTICAL:
				default:
					subShape.i( -nextNodeShape.h() + cbound );
					subShape.c( -nextNodeShape.m() + westBound );
					break;
			}
			rootShape.b( subShape );
		}
		rootShape.g();
		return rootShape.k();
	}

	protected NodeList getLowerRightChildren( Node root )
	{
		NodeList right = new NodeList();
		int half = root.outDegree() / 2;
		int rightCount = root.outDegree() - half;
		int i = 0;

		// Walks back from the last out edge, so the list holds the lower-right children in reverse
		// edge order; rightCount gives the odd child to this group.
		for( Edge e = root.lastOutEdge(); e != null && i < rightCount; e = e.prevOutEdge(), i++ )
		{
			right.add( e.target() );
		}

		return right;
	}

	protected NodeList getUpperLeftChildren( Node root )
	{
		NodeList left = new NodeList();
		final int half = root.outDegree() / 2;
		int i = 0;
		for( Edge e = root.firstOutEdge(); e != null && i < half; e = e.nextOutEdge(), i++ )
		{
			left.add( e.target() );
		}
		return left;
	}

	/**
	 * This placer overrides the provider-based placeSubtree and leaves connectors unchanged, so
	 * both single-node hooks throw if reached.
	 */
	protected byte determineChildConnector( Node root )
	{
		throw new IllegalArgumentException( "Should not reach" );
	}

	protected f placeSubtree( Node root, byte incomingConnector )
	{
		throw new IllegalArgumentException( "Should not reach" );
	}

	/**
	 * Sets the orientation.
	 * @param orientation	Either {@link #HORIZONTAL} or {@link #VERTICAL}
	 */
	public void setOrientation( byte orientation )
	{
		this.orientation = orientation;
	}

	/**
	 * Gets the orientation.
	 * @return Either {@link #HORIZONTAL} or {@link #VERTICAL}, default is {@link #HORIZONTAL}
	 */
	public byte getOrientation()
	{
		return this.orientation;
	}

	public NodePlacer getPlacerLowerRight()
	{
		return this.lowerRightPlacer;
	}

	public NodePlacer getPlacerUpperLeft()
	{
		return this.upperLeftPlacer;
	}

	private class DelegatingProcessor implements Processor
	{
		private LayoutGraph graph;
		private Node node;
		private Node upperLeftNode;
		private Node lowerRightNode;

		DelegatingProcessor( LayoutGraph graph, Node root )
		{
			this.graph = graph;
			this.node = root;
		}

		public void preProcess( DataMap selectDataMap, DataMap portDataMap, DataMap delegatePlacerDPK )
		{
			NodeLayout rootLayout = graph.getNodeLayout( node );
			// Each dummy copies the root's size and location, and the select map gives it the
			// placer for its group.
			this.upperLeftNode = this.graph.createNode();
			NodeLayout lul = this.graph.getLayout( upperLeftNode );
			lul.setSize( rootLayout.getWidth(), rootLayout.getHeight() );
			lul.setLocation( rootLayout.getX(), rootLayout.getY() );
			selectDataMap.set( upperLeftNode, upperLeftPlacer );
			this.lowerRightNode = this.graph.createNode();
			NodeLayout llr = this.graph.getLayout( lowerRightNode );
			llr.setSize( rootLayout.getWidth(), rootLayout.getHeight() );
			llr.setLocation( rootLayout.getX(), rootLayout.getY() );
			selectDataMap.set( lowerRightNode, lowerRightPlacer );

			int i = 0;
			final int NQ = node.outDegree() / 2;
			Edge nextUp;
			// nextUp is read before changeEdge moves e to a dummy, because after the move e's next
			// out edge lies in the dummy's list, not node's.
			for( Edge e = node.firstOutEdge(); e != null; e = nextUp )
			{
				nextUp = e.nextOutEdge();
				if( i < NQ )
				{
					graph.changeEdge( e, upperLeftNode, e.target() );
				} else
				{
					graph.changeEdge( e, lowerRightNode, e.target() );
				}
				i++;
			}
			// Since every original out edge has been moved, these two edges make the dummies
			// node's only children.
			graph.createEdge( node, upperLeftNode );
			graph.createEdge( node, lowerRightNode );
		}

		public void postProcess()
		{
			// Moves every child edge back to node, reading nextUp first for the same reason as in
			// preProcess; removing a dummy also deletes its edge from node.
			Edge nextUp;
			for( Edge e = upperLeftNode.firstOutEdge(); e != null; e = nextUp )
			{
				nextUp = e.nextOutEdge();
				graph.changeEdge( e, node, e.target() );
			}
			graph.removeNode( upperLeftNode );
			for( Edge e = lowerRightNode.firstOutEdge(); e != null; e = nextUp )
			{
				nextUp = e.nextOutEdge();
				graph.changeEdge( e, node, e.target() );
			}
			graph.removeNode( lowerRightNode );
		}
	}
}
