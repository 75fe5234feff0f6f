package y.layout;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.geom.AffineLine;
import y.geom.Geom;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;

public class LayoutTool {

	public final static int LEADING = 1; public final static int TRAILING = 2; 
	public final static int JUSTIFIED = 3; public final static int CENTER = 4;

	//----------------------------------------------------------------------
	// CONSTANTS
	//----------------------------------------------------------------------
	
	private static final double HALF = 0.5;
	
	/** Edge layout direction constant (up) */
	public final static byte FLOW_UP = 2;
	/** Edge layout direction constant (down) */
	public final static byte FLOW_DOWN = 0;
	/** Edge layout direction constant (left) */
	public final static byte FLOW_LEFT = 3;
	/** Edge layout direction constant (right) */
	public final static byte FLOW_RIGHT = 1;
	/** Edge layout direction constant (none) */
	public final static byte FLOW_NONE = -1;

	private static final YPointPath EMPTY_PATH = new YPointPath();
	private static final YPoint ORIGIN = YPoint.ORIGIN;
	
	//----------------------------------------------------------------------
	//  STATIC
	//----------------------------------------------------------------------

	/**
	 * automatically detects the "flow" direction that separates the layers of the 
	 * graph, by examining the length and direction of the edges.
	 * @param graph the graph
	 * @param edgeSelection the selection of edges that should be considered
	 * in the computation, may be null denoting all edges.
	 * @return one of the flow direction constants
	 */
	public static byte determineEdgeFlowDirection(
		LayoutGraph graph, DataProvider edgeSelection
	){
		int[] edgeCounts = new int[4];
		int totalLength = 0;
		
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			
			if(edgeSelection == null || edgeSelection.getBool(e))
			{
				YPointPath path = graph.getPath(e);
				totalLength += path.length() - 1;

				for(YLineSegmentCursor lsc = path.lineSegments(); lsc.ok(); lsc.next())
				{
					countSegmentDirections(lsc.lineSegment(), edgeCounts);
				}
			}
		}

		return dominantDirection(edgeCounts, totalLength);
	}

	/**
	 * checks whether the given edges are orthogonally routed.
	 * @param graph the graph
	 * @param edgeSelection the selection of edges which should be considered
	 * in the computation, may be null denoting all edges.
	 * @return true if all considered edges are drawn orthogonally, or if more than half
	 * of them and more than the number of single segment edges are drawn orthogonally;
	 * false otherwise
	 */
	public static boolean isUsingOrthogonalEdgeRoutes( LayoutGraph graph, DataProvider edgeSelection)
	{
		boolean isOrthogonal = true;
		int totalEdges = 0, orthogonalEdges = 0, degenerate = 0;
		int[] edgeCounts = new int[4];

		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();

			if(edgeSelection == null || edgeSelection.getBool(e))
			{
				totalEdges++;
				YPointPath points = graph.getPath(e);
				if(points.length() == 2) 
					degenerate++;
					
				isOrthogonal = true;
				for(YLineSegmentCursor lsc = points.lineSegments(); lsc.ok(); lsc.next())
				{
					LineSegment ls = lsc.lineSegment();
					countSegmentDirections(ls, edgeCounts);
					if(!isOrthogonalSegment(ls))
						isOrthogonal = false;
				}

				if(isOrthogonal)
					orthogonalEdges++;
			}
		}

		return orthogonalEdges == totalEdges || (orthogonalEdges > degenerate && orthogonalEdges > HALF * totalEdges);		
	}

	//----------------------------------------------------------------------
	// PRIVATE STATIC
	//----------------------------------------------------------------------
		
	/**
	 * returns the direction opposite to the least used direction if it clearly dominates.
	 */
	private static byte dominantDirection(int[] edgeCounts, int totalLength)
	{
		int least = FLOW_UP;
		int best = FLOW_DOWN;

		if(edgeCounts[least] > edgeCounts[FLOW_DOWN])
		{
			least = FLOW_DOWN;
			best = FLOW_UP;
		}
		if(edgeCounts[least] > edgeCounts[FLOW_LEFT])
		{
			least = FLOW_LEFT;
			best = FLOW_RIGHT;
		}
		if(edgeCounts[least] > edgeCounts[FLOW_RIGHT])
		{
			least = FLOW_RIGHT;
			best = FLOW_LEFT;
		}

		if(edgeCounts[best] > 0.3 * totalLength && edgeCounts[best] > 5 * edgeCounts[least])
			return (byte) best;
		else
			return FLOW_NONE;
	}
	
	private static boolean isOrthogonalSegment(LineSegment ls)
	{
		YPoint p1 = ls.getFirstEndPoint(), p2 = ls.getSecondEndPoint();
		return p1.x == p2.x || p1.y == p2.y;
	}
		
	/**
	 * helper function that increases counters for flow directions.
	 * @param ls the line segment to examine
	 * @param edgeCounts int[4] that contains a counter for each of the four 
	 * flow directions.
	 */
	private static void countSegmentDirections(LineSegment ls, int[] edgeCounts)
	{
		YPoint p1 = ls.getFirstEndPoint(), p2 = ls.getSecondEndPoint();

		if(p1.x < p2.x)
		{
			edgeCounts[FLOW_RIGHT]++;
		}
		if(p1.x > p2.x)
		{
			edgeCounts[FLOW_LEFT]++;
		}
		if(p1.y < p2.y)
		{
			edgeCounts[FLOW_DOWN]++;
		}
		if(p1.y > p2.y)
		{
			edgeCounts[FLOW_UP]++;
		}
	}

	//----------------------------------------------------------------------
	// node positions
	//----------------------------------------------------------------------

	/**
	 * computes the distance between two nodes in a graph using
	 * {@link YPoint#distance(double,double,double,double)}.
	 */
	public static double getNodeDistance(
		LayoutGraph graph, Node fromNode, Node toNode
	){
		return YPoint.distance(
			graph.getCenterX(fromNode), 
			graph.getCenterY(fromNode), 
			graph.getCenterX(toNode), 
			graph.getCenterY(toNode));
	}


	//----------------------------------------------------------------------
	// edge layout concerns
	//----------------------------------------------------------------------

	/**
	 * computes the length of the given edge.
	 * The length of the edge is the sum of the distances between
	 * all intermediate points of the edge.
	 */
	public static double getPathLength(LayoutGraph graph, Edge edge)
	{
		YPoint sp = graph.getSourcePointAbs(edge);
		
		double result = 0;
		double ox = sp.x, oy = sp.y;
		
			EdgeLayout el = graph.getLayout(edge);
			for(int i = 0; i < el.pointCount(); ++i)
		{
			YPoint lp = el.getPoint(i);
			double nx = lp.x, ny = lp.y;
			result += YPoint.distance(ox, oy, nx, ny);
			ox = nx; oy = ny;
			}

		
		YPoint tp = graph.getTargetPointAbs(edge);
		
		return result + YPoint.distance(ox, oy, tp.x, tp.y);
	}

	/**
	 * Reverses the given edge layout.
	 * @param el the EdgeLayout.
	*/
	public static void reverseEdgeLayout( final EdgeLayout el )
	{
		List points = null;
		if( el.pointCount() > 0 )
		{
			points = new ArrayList( el.pointCount() );
			for( int j = el.pointCount() - 1; j >= 0; j-- )
			{
				points.add( el.getPoint( j ) );
			}
			el.clearPoints();
			for( Iterator i = points.iterator(); i.hasNext(); )
			{
				YPoint p = (YPoint) i.next();
  			el.addPoint( p.getX(), p.getY() );
			}
		}		
		YPoint p = el.getSourcePoint();
		el.setSourcePoint( el.getTargetPoint() );
		el.setTargetPoint( p );	
	}

	/**
	 * Resets the paths and the ports of all edges.
	 */
 	public static void resetPaths(LayoutGraph graph)
	{		
		resetPaths(graph, true);
	}
	

   	public static void resetPaths(LayoutGraph graph, boolean resetPorts)
	{		
		if(resetPorts)
		{
			for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
			{
				Edge e = ec.edge();
				
				graph.setSourcePointRel(e, ORIGIN);
				graph.setTargetPointRel(e, ORIGIN);
				graph.setPoints(e, EMPTY_PATH);
			}
		}
		else
		{
			for(EdgeCursor ec1 = graph.edges(); ec1.ok(); ec1.next())
			{
				graph.setPoints(ec1.edge(), EMPTY_PATH);
			}			
		}
	}

   	public static void resetPath(LayoutGraph graph, Edge edge){
		
		graph.setSourcePointRel(edge, ORIGIN);
		graph.setTargetPointRel(edge, ORIGIN);
		graph.setPoints(edge, EMPTY_PATH);
	}
	


	/** remove duplicate bend points from edge paths
	  */
	public static void removeDuplicateBends(LayoutGraph graph)
	{
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
			removeDuplicateBends(graph, ec.edge());
	}
  
	/** remove duplicate bend points from the path of the given edge
	  */
	public static void removeDuplicateBends(LayoutGraph graph, Edge edge)
	{
		EdgeLayout el = graph.getEdgeLayout(edge);
		boolean foundRedundant = false;
		YPoint currentPoint, lastPoint = graph.getSourcePointAbs(edge);

		if (el.pointCount() > 0)
		{
			for (int i = 0; i < el.pointCount(); ++i)
			{
				currentPoint = el.getPoint(i);
				if (lastPoint.equals(currentPoint))
				{
					foundRedundant = true;
					break;
				}
				lastPoint = currentPoint;
			}

			if (foundRedundant || lastPoint.equals(graph.getTargetPointAbs(edge)))
			{
				YList points = graph.getPathList(edge);
				lastPoint = (YPoint)points.firstCell().getInfo();
				ListCell cell = points.firstCell().succ();
				while (cell != null)
				{
					currentPoint = (YPoint)cell.getInfo();
					if (currentPoint.equals(lastPoint) && points.size() > 2)
						points.removeCell(cell);
					lastPoint = currentPoint;
					cell = cell.succ();
				}
				graph.setPath(edge, points);
			}
		}
	}


	//----------------------------------------------------------------------
	// graph concerns
	//----------------------------------------------------------------------

	/**
	 * moves the bends of the given edge by the given delta.
	 */
	public static void moveEdge(LayoutGraph graph, Edge edge, double dx, double dy)
	{
		EdgeLayout el = graph.getEdgeLayout(edge);
		
		for(int i = el.pointCount() - 1; i >= 0; --i)
		{
			YPoint point = el.getPoint(i);
			el.setPoint(i, point.x + dx, point.y + dy);
		}
	}


	/**
	 * moves the bends of the given edges by the given delta.
	 */
	public static void moveEdges(LayoutGraph graph, EdgeCursor ec, double dx, double dy)
	{
		for(; ec.ok(); ec.next())
		{
	  		EdgeLayout el = graph.getEdgeLayout(ec.edge());
		
			for(int i = el.pointCount() - 1; i >= 0; --i)
			{
				YPoint point = el.getPoint(i);
				el.setPoint(i, point.x + dx, point.y + dy);
			}
		}
	}
	
	/**
	 * moves the given node by the given delta.
	 */
	public static void moveNode(LayoutGraph graph, Node node, double dx, double dy)
	{
		NodeLayout nl = graph.getNodeLayout(node);
		nl.setLocation(nl.getX() + dx, nl.getY() + dy);
	}

	/**
	 * moves the given nodes by the given delta.
	 */
	public static void moveNodes(LayoutGraph graph, NodeCursor nc, double dx, double dy)
	{
		for(; nc.ok(); nc.next())
		{
		NodeLayout nl = graph.getNodeLayout(nc.node());
		nl.setLocation(nl.getX() + dx, nl.getY() + dy);
	}
	}


	/**
	 * moves the graph subset, i.e., the given edge paths and their end nodes by the
	 * given delta.
	 */
	public static void moveSubgraph( LayoutGraph graph, EdgeCursor ec, 
		double dx, double dy )
	{
		Set nset = new HashSet();
		for(; ec.ok(); ec.next())
		{
			Edge edge = ec.edge();
			nset.add(edge.source()); 
			nset.add(edge.target());
			moveEdge(graph, edge, dx, dy);
		}
		
		for(Iterator it = nset.iterator(); it.hasNext(); )
			moveNode(graph, (Node)it.next(), dx, dy);
	}

	/**
	 * moves the graph subset, i.e., all edge paths and all nodes by the
	 * given delta. only edges between nodes contained in the moved subset are moved.
	 */
	public static void moveSubgraph( LayoutGraph graph, NodeCursor nc, final double dx, 
		final double dy )
	{
		Set nset = new HashSet();
		for( ; nc.ok(); nc.next())
		{
			moveNode(graph, nc.node(), dx, dy);
			nset.add( nc.node() );
		}

		for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
		{
			Edge edge = ec.edge();

			if( nset.contains(edge.source()) && nset.contains(edge.target()) )
			{
				moveEdge( graph, edge, dx, dy );
			}
		}		
		 	
	}


	/** 
	 * Determines the bounding box of the given nodes and edges.
	 */ 
	public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nc,  EdgeCursor ec )
	{
		Rectangle2D bb1 = getBoundingBox(graph, nc);
		Rectangle2D bb2 = getBoundingBox(graph, ec);

		if(bb1.getWidth() < 0)
			return bb2;
		else if(bb2.getWidth() < 0)
			return bb1;
		else
			bb1.add(bb2);

		return bb1;
	}
	
	/** 
	 * Determines the bounding box of the nodes of the graph based on <tt>NodeLayout</tt>
	 */ 
	public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nc )
	{
		if(!nc.ok())
			return new Rectangle2D.Double(0, 0, -1, -1);

		double left = Double.MAX_VALUE, top = Double.MAX_VALUE, right = -Double.MAX_VALUE, 
			bottom = -Double.MAX_VALUE;
		
		for(; nc.ok(); nc.next())
		{
			NodeLayout nl = graph.getLayout(nc.node());
			left = Math.min(left, nl.getX());
			top = Math.min(top, nl.getY());
			right = Math.max(right, nl.getX() + nl.getWidth());
			bottom = Math.max(bottom, nl.getY() + nl.getHeight());			
		}
		
		return new Rectangle2D.Double(left, top, right - left , bottom - top);
	}
	
	/** 
	 * Determines the bounding box of the edges of the graph based on <tt>EdgeLayout</tt>.
	 */ 
	public static Rectangle2D getBoundingBox( LayoutGraph graph, EdgeCursor ec )
	{
		if(!ec.ok())
			return new Rectangle2D.Double(0, 0, -1, -1);
		
		YPoint sp = graph.getSourcePointAbs(ec.edge());
		
		double left = sp.x, right = sp.x, 
			top = sp.y, bottom = sp.y;

		for(; ec.ok(); ec.next())
		{
			Edge e = ec.edge();

			EdgeLayout el = graph.getLayout(e);
		
			for(int i = el.pointCount() - 1; i >= 0; --i)
			{
				YPoint p = el.getPoint(i);
				left = Math.min(left, p.x);
				right = Math.max(right, p.x);
				top = Math.min(top, p.y);
				bottom = Math.max(bottom, p.y);			
			}
			
			sp = graph.getSourcePointAbs(e);
			double ll = Math.min(left, sp.x);
			double lr = Math.max(right, sp.x);
			double lt = Math.min(top, sp.y);
			double lb = Math.max(bottom, sp.y);	
			
			YPoint tp = graph.getTargetPointAbs(e);
			
			left = Math.min(ll, tp.x);
			right = Math.max(lr, tp.x);
			top = Math.min(lt, tp.y);
			bottom = Math.max(lb, tp.y);	
		}
		
		return new Rectangle2D.Double(left, top, right - left , bottom - top);
	}

	/**
	 * Determines the bounding box of all nodes and edges of the graph based on 
	 * <tt>NodeLayout</tt> and <tt>EdgeLayout</tt>.
	 * 
	 * @param graph				the graph
	 * @param nc				the cursor on the nodes
	 * @param ec				the cursor on the edges
	 * @param includeLabels		include node and edge labels ?
	 * 
	 * @return the bounding box of all nodes, edges, and optionally their labels
	 */
	public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nc, EdgeCursor ec, boolean includeLabels) {
		Rectangle2D bb = getBoundingBox(graph, nc, ec);
		if (includeLabels) {
			for (nc.toFirst(); nc.ok(); nc.next()) {
				NodeLabelLayout[] labels = graph.getNodeLabelLayout(nc.node());
				NodeLayout nodeLayout = graph.getLayout(nc.node());
				if (labels != null && labels.length > 0) 
					for (int i = 0; i < labels.length; i++) {
						final NodeLabelModel model = labels[i].getLabelModel();
						final YRectangle box = labels[i].getBox();
						YPoint loc = model.getLabelPlacement(box,
						nodeLayout,labels[i].getModelParameter()).getBoundingBox().getLocation();
						bb.add(loc.x, loc.y);
						bb.add(loc.x + box.width, loc.y + box.height);
					}
			}
			for (ec.toFirst(); ec.ok(); ec.next()) {
				final EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(ec.edge());
				final EdgeLayout edgeLayout = graph.getEdgeLayout(ec.edge());
				final NodeLayout source = graph.getNodeLayout(ec.edge().source());
				final NodeLayout target = graph.getNodeLayout(ec.edge().target());
				if (labels != null && labels.length > 0)
					for (int i = 0; i < labels.length; i++) {
						final EdgeLabelModel model = labels[i].getLabelModel();
						final YRectangle box = labels[i].getBox();
						YPoint loc = model.getLabelPlacement(box, edgeLayout, source,
							target, labels[i].getModelParameter()).getBoundingBox().getLocation();
						bb.add(loc.x, loc.y);
						bb.add(loc.x + box.width, loc.y + box.height);
					}
			}
		}
		return bb;
	}

	/**
	 * computes the label position given the label model, the label size,
	 * the layout of the owner node and the model parameter.
	 * @return the upper left corner of the label's bounding box
	 */
	public static YPoint getLabelPlacement(
			final NodeLabelModel model,
			final YDimension box,
			final NodeLayout owner, 
			final Object parameter)
	{
		return model.getLabelPlacement(box, owner, parameter).getBoundingBox().getLocation();
	}

	/**
	 * computes the label position given the label model, the label size,
	 * the layouts of the owner edge and its end nodes and the model parameter.
	 * @return the upper left corner of the label's bounding box
	 */
	public static YPoint getLabelPlacement(
			final EdgeLabelModel model,
			final YDimension box,
			final EdgeLayout owner, 
			final NodeLayout source,
			final NodeLayout target,
			final Object parameter)
	{
		return model.getLabelPlacement(box, owner, source, target, parameter).getBoundingBox().getLocation();
	}

	//----------------------------------------------------------------------
	// port concerns
	//----------------------------------------------------------------------
	
	/**
	 * Resets edge ports to a position of the edge's source
	 * and target node centers.
	 */
	public static void resetPorts(LayoutGraph graph)
	{
		final YPoint ORIGIN = YPoint.ORIGIN;

		EdgeCursor ec = graph.edges();
		for( ; ec.ok(); ec.next())
		{
			final Edge e = ec.edge();
			graph.setSourcePointRel(e, ORIGIN);
			graph.setTargetPointRel(e, ORIGIN);
		}
	}

	/**
	 * Returns the edge path clipped on the bounds of its source and target nodes.
	 */
	public static YPointPath getEdgeClippedOnBB(final EdgeLayout layout, final NodeLayout source, final NodeLayout target) {
		return getEdgeClippedOnBB(layout, source, target, 0.0);
	}

	/**
	 * computes the edge points for the given edge clipped on the bounding
	 * boxes of its source and target nodes.
	 * @return a <code>YPointPath</code> containing the computed edge points.
	 * if all points of the edge path lie within the bounding box of the source
	 * node the empty path is returned, which indicates to leave the
	 * edge path untouched.
	 */
	public static YPointPath getEdgeClippedOnBB(LayoutGraph graph, Edge edge) {
		return getEdgeClippedOnBB(graph.getLayout(edge), graph.getLayout(edge.source()), graph.getLayout(edge.target()));		
	}

	public static YPointPath getEdgeClippedOnBB(EdgeLayout layout, NodeLayout source, NodeLayout target, double margin)
	{	

		
		YPoint sourcePosition = new YPoint(source.getX() - margin, source.getY() - margin);
		YDimension sourceDimension = new YDimension(source.getWidth() + 2 * margin, source.getHeight() + 2 * margin);
			
		YPoint targetPosition = new YPoint(target.getX() - margin, target.getY() - margin);
		YDimension targetDimension = new YDimension(target.getWidth() + 2 * margin, target.getHeight() + 2 * margin);
		
			   
		// immediately create points containing absolute coordinates
		List points = new ArrayList(layout.pointCount() + 2);

		YPoint p = new YPoint(layout.getSourcePoint().getX() + sourcePosition.getX() + sourceDimension.getWidth() / 2, layout.getSourcePoint().getY() + sourcePosition.getY() + sourceDimension.getHeight() / 2);

		points.add(p);

		for(int i = 0; i < layout.pointCount(); ++i)
		{
			YPoint point = layout.getPoint(i);
			points.add(point);
		}
					
		p = new YPoint(layout.getTargetPoint().getX() + targetPosition.getX() + targetDimension.getWidth() / 2, layout.getTargetPoint().getY() + targetPosition.getY() + targetDimension.getHeight() / 2);
		points.add(p);
	
		// first and last point of the path
		YPoint firstPoint = (YPoint)points.get(0);
		YPoint lastPoint = (YPoint)points.get(points.size() - 1);

		List clippedPoints = new ArrayList();
		int start = 0;
		// find start point of clipped polygon
		while(containsPoint(sourcePosition, sourceDimension, (YPoint)points.get(start)))
		{
			start++;
			if(start == points.size())
				return new YPointPath();
		}
		if(start > 0) // possibly insert first point
		{
			clippedPoints.add(getRectangleIntersection(sourcePosition, sourceDimension, (YPoint)points.get(start - 1), (YPoint)points.get(start)));
		}
		// find end point of clipped polygon
		int end = points.size() - 1;		
		while(end >= start && containsPoint(targetPosition, targetDimension, (YPoint)points.get(end)))
		{
			end--;
		}
		// copy to clipped polygon
		for(int i = start; i <= end; ++i)
		{
			clippedPoints.add((YPoint)points.get(i));
		}
		if(end == points.size() - 1) 
			// no point on target!
			return new YPointPath(clippedPoints);
		else
		{
			// final step: insert last point
			if(!clippedPoints.isEmpty())
			{
				clippedPoints.add(getRectangleIntersection(targetPosition, targetDimension, (YPoint)points.get(end + 1), (YPoint)clippedPoints.get(clippedPoints.size() - 1)));
			}

		}
			
		YPointPath path = new YPointPath(clippedPoints.isEmpty() ? points : clippedPoints);
		return path;
	}
		
	public static boolean isEdgeOutsideNodes(LayoutGraph graph, Edge edge) {
		return isEdgeOutsideNodes(graph.getLayout(edge), graph.getLayout(edge.source()), graph.getLayout(edge.target()), 0.0D);
	}

	/**
	 * checks whether the edge path has points outside of the source node bounds
	 * and points outside of the target node bounds.
	 */
	public static boolean isEdgeOutsideNodes(EdgeLayout layout, NodeLayout source, NodeLayout target, double margin) {
		YPoint sourcePosition = new YPoint(source.getX() - margin, source.getY() - margin);
		YDimension sourceDimension = new YDimension(source.getWidth() + 2 * margin, source.getHeight() + 2 * margin);
			
		YPoint targetPosition = new YPoint(target.getX() - margin, target.getY() - margin);
		YDimension targetDimension = new YDimension(target.getWidth() + 2 * margin, target.getHeight() + 2 * margin);
		
			   
		List points = new ArrayList(layout.pointCount() + 2);
		YPoint p = new YPoint(layout.getSourcePoint().getX() + sourcePosition.getX() + sourceDimension.getWidth() / 2, layout.getSourcePoint().getY() + sourcePosition.getY() + sourceDimension.getHeight() / 2);
		points.add(p);
		for (int i = 0; i < layout.pointCount(); i++) {
			YPoint point = layout.getPoint(i);
			points.add(point);
		} 
		p = new YPoint(layout.getTargetPoint().getX() + targetPosition.getX() + targetDimension.getWidth() / 2, layout.getTargetPoint().getY() + targetPosition.getY() + targetDimension.getHeight() / 2);
		points.add(p);
		YPoint firstPoint = (YPoint) points.get(0);
		YPoint lastPoint = (YPoint) points.get(points.size() - 1);
		if (!containsPoint(sourcePosition, sourceDimension, firstPoint))
			points.add(0, new YPoint(sourcePosition.getX() + sourceDimension.getWidth() / 2.0D, sourcePosition.getY() + sourceDimension.getHeight() / 2.0D)); 
		if (!containsPoint(targetPosition, targetDimension, lastPoint))
			points.add(new YPoint(targetPosition.getX() + targetDimension.getWidth() / 2.0D, targetPosition.getY() + targetDimension.getHeight() / 2.0D)); 
		boolean outside = false;
		boolean outsideTarget = false;
		for (int i = 0; i < points.size(); i++) {
			YPoint currentPoint = (YPoint) points.get(i);
			if (!containsPoint(sourcePosition, sourceDimension, currentPoint)) {
				outside = true;
			} 
			if (!containsPoint(targetPosition, targetDimension, currentPoint)) {
				outsideTarget = true;
			} 
		} 
		return (outsideTarget && outside);
	}

	/**
	 * Clips the edges of the graph on BoundingBox of its source and target nodes
	 */
	public static void clipEdgesOnBB(LayoutGraph graph){
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) 
			clipEdgeOnBB(graph, ec.edge());
	}
	
	public static void clipEdgeOnBB(LayoutGraph graph, Edge edge){
		List clippedPoints = getEdgeClippedOnBB(graph, edge).toList();				
		if(!clippedPoints.isEmpty()){		
			graph.setSourcePointAbs(edge, (YPoint)clippedPoints.get(0));
			graph.setTargetPointAbs(edge, (YPoint)clippedPoints.get(clippedPoints.size() - 1));			
			clippedPoints.remove(clippedPoints.size() - 1);
			clippedPoints.remove(0);
				
			graph.setPoints(edge, new YPointPath(clippedPoints));
		}			
	}

	/**
	 * Helping Function for textual layout representation. Can be used during debugging
	 */
	public static String edgeLayoutString(LayoutGraph graph, Edge edge)
	{
		StringBuffer result = new StringBuffer();

		for(YCursor pointCursor = graph.getPoints(edge).cursor(); pointCursor.ok(); pointCursor.next())
		{			
			YPoint point = (YPoint) pointCursor.current();						
			result.append("X: " + point.getX() + " Y: " + point.getY() + "\n");
		}

		return result.toString();
	} 

	/**
	 * Rounds the coordinates of the node layout of <tt>node</tt>
	 */
	public static void roundNodeLayout( final LayoutGraph graph, final Node node){
		graph.setSize(node, roundDimension(graph.getSize(node)));
		graph.setLocation(node, roundPoint(graph.getLocation(node)));		
	}
	
	/**
	 * Rounds the coordinates of the edge layout of <tt>edge</tt>
	 */
	public static void roundEdgeLayout(LayoutGraph graph, Edge edge){		
		final List points = graph.getPoints(edge).toList();
		final List rentPoints = new ArrayList(points.size());
		for(int j = 0; j < points.size(); j++)
			rentPoints.add(roundPoint((YPoint)points.get(j)));
		
		graph.setPoints(edge, new YPointPath(rentPoints));
		graph.setSourcePointRel(edge, roundPoint(graph.getSourcePointRel(edge)));
		graph.setTargetPointRel(edge, roundPoint(graph.getTargetPointRel(edge)));					
	}
	
	/**
	 * Rounds the coordinates of all edge and node layouts of the graph
	 */
	public static void roundLayout( final LayoutGraph graph){		
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
			roundEdgeLayout(graph, ec.edge());
		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
			roundNodeLayout(graph, nc.node());
	}	

	
	public static void routeEdgesParallel(
		final LayoutGraph graph, 
		final Edge referenceEdge, 
		final Edge adjustedEdge, 
		final double distance)
	{
		routeEdgesParallel(graph, referenceEdge, adjustedEdge, distance, false, 0, 0);
	}
	
	/**This method creates an edge layout for the edge <code>adjustedEdge</code>
	 * so that it is routed parallel to the <code>referenceEdge</code>.
	 */
	public static void routeEdgesParallel(
		final LayoutGraph graph, 
		final Edge referenceEdge, 
		final Edge adjustedEdge, 
		final double distance,
		final boolean centeredEdgeEnds,
		final double minimalEndDistance,
		final double arrowLength)
	{
		int num = 0;
		// copy points and remove double points.
		int pathLength = graph.getPath(referenceEdge).length();
		final YPoint[] points = new YPoint[pathLength];
		for (YCursor yc = graph.getPath(referenceEdge).cursor(); yc.ok(); yc.next())
		{
			YPoint p = (YPoint)yc.current();
			if(num > 0 && p.equals(points[num - 1]))
			{
				continue;
			}
			if(num > 1 && Geom.collinear(points[num - 2], points[num - 1], p))
			{
				// collinear: replace the middle point
				points[num - 1] = new YPoint(p.getX(), p.getY());
				continue;
			}
			
			// not collinear or new point
			points[num] = new YPoint(p.getX(), p.getY());
			++num;
		}
		pathLength = num;
		if(num < 2)
			return;
			
		YList resultPath = new YList();

		// handle first end point.				
		YVector offset = new YVector(points[1], points[0]);
		YVector norm = YVector.orthoNormal(offset);
		norm.scale(distance);
		YPoint targetPoint = YVector.add(points[1], norm);
		YPoint startPoint;

		if(centeredEdgeEnds)
		{
			YVector sourceOffset = new YVector(offset);
			YVector targetOffset;
			double factor = 1.0;
			boolean firstAdded = true;
			double len = sourceOffset.length();
			factor = (arrowLength * len + minimalEndDistance) / len;
			if(pathLength == 2 && factor > HALF)
			{
				factor = HALF; 
			}
			
			sourceOffset.scale(factor); 
			sourceOffset.add(norm);
			
			if(pathLength > 2)
			{
				// get intersection with next segment and use it as new target point.
				AffineLine al1 = new AffineLine(YVector.add(points[1], norm), YVector.add(points[0], norm));
				targetOffset = new YVector(points[2], points[1]);
				targetOffset = YVector.orthoNormal(targetOffset);
				targetOffset.scale(distance);
				AffineLine al2 = new AffineLine(YVector.add(points[2], targetOffset), YVector.add(points[1], targetOffset));
				YPoint intersection = AffineLine.getCrossing(al1, al2);
				if(intersection != null)
				{
					// update only if closer than current targetPoint
					YVector al2Offset = new YVector(intersection, points[0]);
					
					if(sourceOffset.length() > al2Offset.length())
					{
						firstAdded = false;
						targetPoint = intersection;
					}
				}	
			}
			
			if(firstAdded)
			{
				// no better path found: step from source to end of arrow
				resultPath.add(YVector.add(points[0], sourceOffset));
			}
			
			startPoint = points[0];
			
			
		}
		else
		{
			startPoint = YVector.add(points[0], norm);
		}
					
		AffineLine oldLine = new AffineLine(startPoint, targetPoint);
		
		for(int i = 1; i < pathLength - 1; ++i)
		{
			
			YVector nn = new YVector(points[i + 1], points[i]);
			nn = YVector.orthoNormal(nn);
			nn.scale(distance);
			YPoint p1 = YVector.add(points[i], nn);
			YPoint p2 = YVector.add(points[i+1], nn);
			
			AffineLine newLine = new AffineLine(p1, p2);
			YPoint intersection = AffineLine.getCrossing(oldLine, newLine);
			
			if(intersection != null)
			{
				resultPath.add(intersection);
			}	
			oldLine = newLine;
		}
		
		// handle last end point.
		YVector lastSegment = new YVector(points[pathLength - 1], points[pathLength - 2]);  
		norm = YVector.orthoNormal(lastSegment);
		norm.scale(distance);
		final YPoint sourcePoint;								
				
		if(centeredEdgeEnds)
		{
			boolean firstAdded = true;
			
			final YVector targetOffset = new YVector(lastSegment);
			YVector sourceOffset;
			double factor = 1.0;
			double len = targetOffset.length();
			factor = (arrowLength * len + minimalEndDistance) / len;
			
			if(pathLength == 2 && factor > HALF)
			{
				firstAdded = false;
				factor = HALF; 
			}
			
			targetOffset.scale(-factor);
			targetOffset.add(norm);
			
			if(pathLength > 2)
			{
				// get intersection with previous segment
				sourceOffset = YVector.orthoNormal(new YVector(points[pathLength - 2], points[pathLength - 3]));
				sourceOffset.scale(distance);

				AffineLine al1 = new AffineLine(YVector.add(points[pathLength - 2], sourceOffset), YVector.add(points[pathLength - 3], sourceOffset));
				AffineLine al2 = new AffineLine(YVector.add(points[pathLength - 1], norm), YVector.add(points[pathLength - 2], norm));
				YPoint intersection = AffineLine.getCrossing(al1, al2);
				if(intersection != null)
				{
					// skip the end step if the intersection is closer
					YVector al2Offset = new YVector(intersection, points[pathLength - 1]);
					
					if(targetOffset.length() > al2Offset.length())
					{
						firstAdded = false;
					}
				}	
			}
			
			if(firstAdded)
			{
				resultPath.add(YVector.add(points[pathLength - 1], targetOffset));
			}			
			
			sourcePoint = points[pathLength - 1];
		}
		else
		{
			sourcePoint = YVector.add(points[pathLength - 1], norm);
		}
				
		if(referenceEdge.source().equals(adjustedEdge.source()))
		{		
			graph.setPoints(adjustedEdge, resultPath);
			graph.setEndPointsAbs(adjustedEdge, startPoint, sourcePoint);
					
		}
		else
		{
			resultPath.reverse();
			graph.setPoints(adjustedEdge, resultPath);
			graph.setEndPointsAbs(adjustedEdge, sourcePoint, startPoint);
					
		}

	}
	
	public static void routeEdgesParallel(
		final LayoutGraph graph, 
		final Edge referenceEdge,
		final EdgeList adjustedEdges,
		final double distance)
	{
		routeEdgesParallel(graph, referenceEdge, adjustedEdges, distance, false, false, 0, 0);
	}

	public static void routeEdgesParallel(
		final LayoutGraph graph, 
		final Edge referenceEdge,
		final EdgeList adjustedEdges,
		final double distance,
		final boolean middle,
		final boolean centeredEndDistance,
		final double minimalEndDistance,
		final double arrowLength)
	{
		double dist = distance;
		double shift = 0;
		if(middle && adjustedEdges.size() % 2 == 1)
			shift -= distance * HALF;

		// alternate the sides: distance, -distance, 2 * distance, -2 * distance, ...
		for(EdgeCursor ec = adjustedEdges.edges(); ec.ok(); ec.next())
		{
			LayoutTool.routeEdgesParallel(
				graph, 
				referenceEdge, 
				ec.edge(), 
				dist + shift,
				centeredEndDistance, minimalEndDistance, arrowLength);
			if(dist < 0)
				dist -= distance;
			dist = -dist;
		}
		
		
		if(middle && adjustedEdges.size() % 2 == 1)
			LayoutTool.routeEdgesParallel(graph,referenceEdge, referenceEdge, -distance * HALF, centeredEndDistance, minimalEndDistance, arrowLength);

		
	}
	
	/** routes a self-loop around the upper left corner of its node
	  */
	public static void routeSelfLoop(final LayoutGraph graph, final Edge edge)
	{
		final YPoint nodePos = graph.getLocation(edge.source());
		final YDimension nodeDim = graph.getSize(edge.source());

		final YPoint newSourcePoint = new YPoint(nodePos.getX() + nodeDim.getWidth() / 4.0, nodePos.getY() + nodeDim.getHeight() / 4.0);
		final List selfLoopPoints = new ArrayList();
		selfLoopPoints.add(new YPoint(nodePos.getX() + nodeDim.getWidth() / 4.0, nodePos.getY() - 20.0));
		selfLoopPoints.add(new YPoint(nodePos.getX() - 20.0, nodePos.getY() - 20.0));
		selfLoopPoints.add(new YPoint(nodePos.getX() - 20.0, nodePos.getY() + nodeDim.getHeight() / 4.0));

		graph.setPoints(edge, new YPointPath(selfLoopPoints));
		graph.setSourcePointAbs(edge, newSourcePoint);
		graph.setTargetPointAbs(edge, newSourcePoint); // same position!

	}
	
	public static void assignReverseLayout( final LayoutGraph graph, final Edge newEdge, final Edge oldEdge ){

		graph.setSourcePointAbs( newEdge, graph.getTargetPointAbs( oldEdge ) );
		graph.setTargetPointAbs( newEdge, graph.getSourcePointAbs( oldEdge ) );

		graph.setPoints(newEdge,  graph.getPoints( oldEdge ).createReverse());
	}
	
	
	/**
	 * Return a string representation of the node positions of the diagram
	 * @param graph the graph instance
	 * @return a string representation of the node positions
	 */
	public static String getNodePositions(final LayoutGraph graph)
	{
		StringBuffer buffer = new StringBuffer ("Node Positions:\n");
		for(NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next())
		{		
			buffer.append(nodeCursor.node() + " " + graph.getLocation(nodeCursor.node()) + "\n");
		}		
		
		return buffer.toString();
	}
	
	/**
	 * Returns all node positions to (0,0) and resets all edge path to an empty one
	 * @param graph the graph
	 */
	public static void initDiagram(final LayoutGraph graph)
	{
		for(NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next())
		{					
		  graph.setLocation(nodeCursor.node(), new YPoint(0,0));			
		}
		
		resetPaths(graph);
	}

   private static boolean containsPoint(YPoint topLeft, YDimension dimension, YPoint point)
   {
      return ((point.x >= topLeft.x) 
            && (point.y >= topLeft.y)
            && (point.x <= topLeft.x + dimension.getWidth())
            && (point.y <= topLeft.y + dimension.getHeight()));
   }

	private static YPoint getRectangleIntersection(YPoint topLeft, YDimension dim, YPoint innerPoint, YPoint outerPoint)
	{
		Point2D.Double intersection = computeRectangleIntersection(topLeft.x, topLeft.y, dim.getWidth(), dim.getHeight(), innerPoint.x, innerPoint.y, outerPoint.x, outerPoint.y, null);

		return new YPoint(intersection.x, intersection.y);
	}
  
	/**
   * Computes the intersection of a line from an inner point to an outer point with a rectangle and puts it into the provided point.
   * If the first point does not lie within the rectangle, the first point is returned.
	 */
	private static Point2D.Double computeRectangleIntersection(double rectx, double recty, double rectw, double recth, double x1, double y1, double x2, double y2, Point2D.Double result)
	{
   	if(result == null)
   		result = new Point2D.Double();


		if(x1 < rectx || y1 < recty || x1 > rectx + rectw || y1 > recty + recth)
		{
			result.x = x1;
			result.y = y1;

			return result;
      }

		double xout, yout;
      double dx = x2 - x1;
      double dy = y2 - y1;
      if (dx == 0.0)
      { 
      	// Vertical line
      	if (dy < 0.0)
      		yout = recty;
         else
            yout = (recty + recth);

            result.x = x1;
            result.y = yout;
            return result;
      }
      if (dy == 0.0)
   { /* Horizontal line */
         if (dx < 0.0)
            xout = rectx;
         else
            xout = (rectx + rectw);
   		
         result.x = xout;
         result.y = y1;

  		return result;
      }
      
      double slope = dy / dx;
      if(dx > 0) // Line going to the right ==> Use the right edge
      { 
      	double x = rectx + rectw;
         yout = y1 + slope * (x - x1);
         if (yout < recty)
         { // Top Edge
         		result.x = x1 + (recty - y1) / slope;
         		result.y = recty;
         		
         		return result;
         }
         else if(yout <= recty + recth)
         { // Middle HotSpot
         		result.x = x;
         		result.y = yout;

   			return result;
         }
         else	// Bottom Edge

         		result.x = x1 + ((recty + recth) - y1) / slope;
         		result.y = recty + recth;

   			return result;
      }
   
      double x = rectx;
      yout = y1 + slope * (x - x1);
      if (yout < recty)
      { // Top Edge
   		result.x = x1 + (recty - y1) / slope;
   		result.y = recty;
   		
   		return result;
      }
      
		if (yout <= recty + recth)
      { // Middle HotSpot
   		result.x = x;
   		result.y = yout;
   		return result;
		}
         	// Bottom Edge
   
   		result.x = x1 + ((recty + recth) - y1) / slope;
   		result.y = recty + recth;

		return result;
	}
	   
	private static YPoint roundPoint(final YPoint point)
	{
		return new YPoint(round(point.getX()), round(point.getY()));		
	}
	
	private static YDimension roundDimension(final YDimension dimension)
	{
		return new YDimension(round(dimension.getWidth()), round(dimension.getHeight()));		
	}
	

	private static double round(final double value)
	{
		return Math.floor(value + HALF);			
	}

	/**
	 * Given an array of rectangle bounds this method arranges
	 * these rectangles in a table like layout.
	 * <strong>Note:</strong> Both the array of rectangle bounds and
	 * the resulting rectangle bounds are changed!
	 *
	 * @param rects the rectangle bounds to arrange. The contents
	 * 		   of the array will be changed to hold the result.
	 * @param result holder for the dimension of the resulting table layout.
	 * @param aspectRatio desired aspect ratio for the table layout.
	 *
	 * @return the number of rows in the computed arrangement.
	 */
	public static int arrangeRectangleRows(Rectangle2D[] rects, Rectangle2D result, double aspectRatio)
	{
		return arrangeRectangleRows(rects, result, aspectRatio, LayoutTool.LEADING);
	}
  
  static void computeGridArrangement (Rectangle2D[] rects, Rectangle2D result, double aspectRatio, int[] numRowsColumns)
  {
    if(rects == null || rects.length < 1)
    {
      if(result != null)
        result.setFrame(0,0,0,0);
      numRowsColumns[1] = numRowsColumns[0] = 0;
      return;
    }
    
    // determine row height
    double maxwidth = 0, maxheight = 0;
    for(int i = 0; i < rects.length; ++i)
    {
      Rectangle2D r = rects[i];
      maxwidth = Math.max(maxwidth, r.getWidth());
      maxheight = Math.max(maxheight, r.getHeight());
    }

		// cell area
		int rectsWide = 0;
    int rectsHigh = 0;
    double width = 0;
    double height = 0;
    double area = maxwidth * maxheight * rects.length;
    double widthPlan = area / Math.sqrt(area / aspectRatio);
    rectsWide = Math.max(1, (int)Math.floor(widthPlan / maxwidth));
    int nc2 = (int)Math.ceil(widthPlan / maxwidth);
    int nr2 = (int)Math.ceil((double)rects.length / rectsWide);
    int nr1 = (int)Math.ceil((double)rects.length / nc2);

		if (rectsWide * nr2 < nc2 * nr1)
			rectsHigh = nr2;
		else
		{
			rectsWide = nc2;
			rectsHigh = nr1;
		}
    
    
    int numr = 0;
    int numc = 0;

    if(maxwidth > maxheight) // landscape format
    {
      for(int i = 0; i < rects.length; ++i)
      {
        rects[i].setFrame(numc * maxwidth, numr * maxheight, rects[i].getWidth(), rects[i].getHeight());
				width = Math.max(width, rects[i].getMaxX());
        height = Math.max(height, rects[i].getMaxY());

        // next index for row and col
        numc++;
				if(numc >= rectsWide)
        {
          numr++;
          numc = 0;
        }
      }
    }
    else // portrait format
    {
      for(int i = 0; i < rects.length; ++i)
      {
        rects[i].setFrame(numc * maxwidth, numr * maxheight, rects[i].getWidth(), rects[i].getHeight());
  			width = Math.max(width, rects[i].getMaxX());
        height = Math.max(height, rects[i].getMaxY());

        // next index for row and col
        numr++;
				if(numr >= rectsHigh)
        {
          numc++;
          numr = 0;
        }
      }
    }

    if(result != null)
      result.setFrame(0,0,width,height);
    numRowsColumns[0] = rectsHigh;
    numRowsColumns[1] = rectsWide;
  }
 
  public static Dimension arrangeRectangleGrid(Rectangle2D[] rects, Rectangle2D result, double aspectRatio)
	{
		int[] numRowsColumns = new int[2];
    computeGridArrangement(rects, result, aspectRatio, numRowsColumns);
    return new Dimension(numRowsColumns[0], numRowsColumns[1]);
  }

	/**
	 * Given an array of rectangle bounds this method arranges
	 * these rectangles in a table like layout.
	 * <strong>Note:</strong> Both the array of rectangle bounds and
	 * the resulting rectangle bounds are changed!
	 *
	 * @param rects the rectangle bounds to arrange. The contents
	 * 		   of the array will be changed to hold the result.
	 * @param result holder for the dimension of the resulting table layout.
	 * @param aspectRatio desired aspect ratio for the table layout.
	 * @param alignment the alignment of the elements within the table.
	 * Valid values are: LayoutTool.LEADING, LayoutTool.CENTER, LayoutTool.JUSTIFIED and LayoutTool.TRAILING.
	 *
	 * @return the number of rows in the computed arrangement.
	 */
	public static int arrangeRectangleRows(Rectangle2D[] rects, Rectangle2D result, double aspectRatio, int alignment)
	{
		if(rects == null || rects.length < 1)
		{
			if(result != null)
				result.setFrame(0,0,0,0);
			return 0;
		}

		// use a grid if all rectangles have nearly the same size
		double maximalWidth = rects[0].getWidth(), minimalWidth = rects[0].getWidth();
		double maximalHeight = rects[0].getHeight(), minimalHeight = rects[0].getHeight();

		for(int i = 1; i < rects.length; ++i)
		{
			minimalWidth = Math.min(minimalWidth, rects[i].getWidth());
			maximalWidth = Math.max(maximalWidth, rects[i].getWidth());
			minimalHeight = Math.min(minimalHeight, rects[i].getHeight());
			maximalHeight = Math.max(maximalHeight, rects[i].getHeight());
		}

		if(minimalHeight / maximalHeight > 0.95 && minimalWidth / maximalWidth > 0.95)
		{
      int[] numRowsColumns = new int[2];
			computeGridArrangement(rects, result, aspectRatio, numRowsColumns);
      return numRowsColumns[0];
		}

		final YList srcRects = new YList();
		double area = 0;

		// determine total area required for arrangement
		for(int i = 0; i < rects.length; ++i)
		{
			Rectangle2D next = rects[i];
			srcRects.add(rects[i]);
			area += next.getWidth() * next.getHeight();
		}

		// sort rects by decreasing height, then by decreasing width
		srcRects.sort(new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Rectangle2D r1 = (Rectangle2D)o1;
				Rectangle2D r2 = (Rectangle2D)o2;

				// sort in decreasing order
					int result = (int)r2.getHeight() - (int)r1.getHeight();
					if(result == 0)
						return (int)r2.getWidth() - (int)r1.getWidth();
					else
						return result;
			}
		});

		double height = 0;

		// initial row width:
		double rowWidth = 0.9 * (aspectRatio * Math.sqrt(area / aspectRatio));
		rowWidth = Math.max(rowWidth, minimalWidth);

		double bestAspectRatio = Double.MAX_VALUE;
		YList bestRows = null;
		YList rows = new YList();

		int iteration = 0;

		while(true)
		{
			++iteration;
			
			// initialize for next pass
			double minLength = Double.MAX_VALUE;
			YList row = new YList();
			rows.add(row);
			double maximumWidth = 0;
			double totalHeight = 0;
			double rowLength = 0;
			
			for(ListCell cell = srcRects.firstCell(); cell != null; cell = cell.succ())
			{
				Rectangle2D rect = (Rectangle2D)cell.getInfo();

				if(rowLength + rect.getWidth() > rowWidth && row.size() > 0)
				{
					// start a new row
					minLength = Math.min(rowLength + rect.getWidth(), minLength);
					maximumWidth = Math.max(maximumWidth, rowLength);
					
					row = new YList();
					row.add(rect);
					rows.add(row);
					rowLength = rect.getWidth();
				}
				else
				{
					row.add(rect);
					rowLength += rect.getWidth();
				}

				// the height of a row is counted by its first rectangle
				if(row.size() == 1)
					totalHeight += ((Rectangle2D)row.first()).getHeight();

				// compute maximum width
				maximumWidth = Math.max(maximumWidth, rowLength);
			}

			int currentNumberOfRows = rows.size();
			
			// check aspect ratio
			double tmpaspectRatio = (maximumWidth / totalHeight);

			if(tmpaspectRatio > 0)
			{
				double nar = Math.max(tmpaspectRatio, aspectRatio) / Math.min(tmpaspectRatio, aspectRatio);

				if(nar < bestAspectRatio)
				{
					bestAspectRatio = nar;
					bestRows = rows;
					rows = new YList();
				}
			}

			// widen the rows if the arrangement is still too high
			if(((aspectRatio * totalHeight) > maximumWidth) && (currentNumberOfRows > 1))
			{
				rows.clear();

				if(minLength < Double.MAX_VALUE)
					rowWidth = Math.max(1.1 * rowWidth, minLength);	
				else
					rowWidth = 1.1 * rowWidth;

				if(iteration <= 50)	// give up after 50 iterations
					continue;
			}

			if(bestRows != null)
				rows = bestRows;
			break;
		}

		// adjust positions

		// verticalPos
		double width2 = 0;
		double height2 = 0;
		
		for(YCursor rowCursor = rows.cursor(); rowCursor.ok(); rowCursor.next())
		{
			double cursorPos = 0;
			final YList row = (YList)rowCursor.current();
			
			// for each rect
			for(YCursor cellCursor = row.cursor(); cellCursor.ok(); cellCursor.next())
			{
				Rectangle2D rect = (Rectangle2D)cellCursor.current();
				rect.setFrame(cursorPos, height2, rect.getWidth(), rect.getHeight());
				cursorPos += rect.getWidth();
			}

			width2 = Math.max(width2, cursorPos);
			height2 += getMaxHeight(row);
			height = Math.max(height, height2);
		}

		// horizontal
		switch(alignment)
		{
		case LEADING:
			break;
			
		case CENTER:
			for(YCursor alignCursor = rows.cursor(); alignCursor.ok(); alignCursor.next())
			{
				final YList row = (YList)alignCursor.current();
				double delta = (width2 - getTotalWidth(row)) / 2.0;
				
				for(ListCell lcell = row.firstCell(); lcell != null; lcell = lcell.succ())
				{
					Rectangle2D rect = (Rectangle2D)lcell.getInfo();
					rect.setFrame(rect.getX() + delta, rect.getY(), rect.getWidth(), rect.getHeight());
				}
			}
			break;
			
		case JUSTIFIED:
			for(final YCursor alignCursor = rows.cursor(); alignCursor.ok(); alignCursor.next())
			{
				double cursorPos = 0;
				final YList row = (YList)alignCursor.current();
				
				if(row.size() > 1)
				{
					double delta = (width2 - getTotalWidth(row)) / (row.size() - 1);
					for(ListCell lcell = row.firstCell(); lcell != null; lcell = lcell.succ())
					{
						Rectangle2D rect = (Rectangle2D)lcell.getInfo();
						rect.setFrame(cursorPos, rect.getY(), rect.getWidth(), rect.getHeight());							
						cursorPos += rect.getWidth() + delta;
					}				
				} 
			}		
			break;
			
		case TRAILING:
			for(final YCursor alignCursor = rows.cursor(); alignCursor.ok(); alignCursor.next())
			{
				final YList row = (YList)alignCursor.current();
				final double delta = width2 - getTotalWidth(row);
				
				for(ListCell lcell = row.firstCell(); lcell != null; lcell = lcell.succ())
				{
					Rectangle2D rect = (Rectangle2D)lcell.getInfo();
					rect.setFrame(rect.getX() + delta, rect.getY(), rect.getWidth(), rect.getHeight());
				}
			}
		}

		if(result != null)
			result.setFrame(0, 0, width2, height);

		return rows.size();
	}

	

	private static double getMaxHeight(YList rowList)
	{
		double maxHeight = 0.0;

		for(ListCell lcell = rowList.firstCell(); lcell != null; lcell = lcell.succ())
		{
			Rectangle2D rect = (Rectangle2D)lcell.getInfo();
			maxHeight = Math.max(rect.getHeight(), maxHeight);
		}
		return maxHeight;
	}
	private static double getTotalWidth(YList rowList)
	{
		double w = 0.0;

		for(ListCell lcell = rowList.firstCell(); lcell != null; lcell = lcell.succ())
		{
			Rectangle2D rect = (Rectangle2D)lcell.getInfo();
			w+= rect.getWidth();
		}
		return w;
	}
	/**
	* Checks whether the path of the given edge intersects the given rectangle.
	* @return true if the path of edge e intersects the rectangle r, false otherwise
	*/	
	public static boolean pathIntersectsRect(LayoutGraph graph, Edge e, Rectangle2D r)
	{
		final YList points = graph.getPathList(e);
		YPoint lastPos = (YPoint)points.pop();
		while(!points.isEmpty())
		{
			YPoint pointPos = (YPoint)points.pop();
			
			if(r.intersectsLine(lastPos.x,lastPos.y,pointPos.x,pointPos.y))
				return true;
			lastPos = pointPos;
		}

		return false;
	}

	public static void applyGraphLayout(LayoutGraph toGraph, GraphLayout fromGraph)
	{
		for(NodeCursor nc = toGraph.nodes(); nc.ok(); nc.next())
		{
			Node n = nc.node();
			NodeLayout nl = fromGraph.getNodeLayout(n);

			if(nl != null)
			{
				NodeLayout nl2 = toGraph.getNodeLayout(n);
				toGraph.setSize(n, nl.getWidth(), nl.getHeight());
				toGraph.setLocation(n, nl.getX(), nl.getY());				
			}

			NodeLabelLayout[] nll = fromGraph.getNodeLabelLayout(n);
			NodeLabelLayout[] nl2 = toGraph.getNodeLabelLayout(n);

			if(nll != null && nl2 != null)
				for(int i = 0; i < nll.length && i < nl2.length; ++i)
				{
					nl2[i].setModelParameter(nll[i].getModelParameter());
			}
		}
		
		for(EdgeCursor ec = toGraph.edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			EdgeLayout el = fromGraph.getEdgeLayout(e);

			if(el != null)
			{
				EdgeLayout el2 = toGraph.getEdgeLayout(e);
				el2.setSourcePoint(el.getSourcePoint());
				el2.setTargetPoint(el.getTargetPoint());
				
				if(el2.pointCount() != el.pointCount())
				{
					el2.clearPoints();
					for(int i = 0; i < el.pointCount(); ++i)
					{
						YPoint p = el.getPoint(i);
						el2.addPoint(p.getX(), p.getY());
					}
				}
				else
				{
					for(int i = 0; i < el.pointCount(); ++i)
					{
						YPoint p = el.getPoint(i);
						el2.setPoint(i, p.getX(), p.getY());
					}
				}
			}

			EdgeLabelLayout[] ell = fromGraph.getEdgeLabelLayout(e);
			EdgeLabelLayout[] el2 = toGraph.getEdgeLabelLayout(e);

			if(ell != null && el2 != null)
				for(int i = 0; i < ell.length && i < el2.length; ++i)
				{
					el2[i].setModelParameter(ell[i].getModelParameter());
			}
		}
	}
 
	/**
	 * Aligns the given nodes. Alignment -1 aligns the leading borders, 0 the centers,
	 * 1 the trailing borders and 2 distributes the nodes evenly.
	 */
	public static void alignNodeLayouts(final LayoutGraph g, final NodeList list, final Node reference, final boolean vertical, final byte alignment)
	{
		if(list.size() <= 1)
			return;
	
		double start = Double.MAX_VALUE;
		double finish = -Double.MAX_VALUE;	
		double sumSize = 0;
				
		for(NodeCursor nc = list.nodes(); nc.ok(); nc.next())
		{
			NodeLayout nodeLayout = g.getNodeLayout(nc.node());
			
			if(vertical)
			{
			sumSize += nodeLayout.getHeight();							
			start = Math.min(start,  nodeLayout.getY());
			finish = Math.max(finish, nodeLayout.getY() + nodeLayout.getHeight());
			}
			else
			{
				sumSize += nodeLayout.getWidth(); 
				start = Math.min(start,  nodeLayout.getX());
				finish = Math.max(finish, nodeLayout.getX() + nodeLayout.getWidth());
			}
		}
		
		NodeLayout refLayout = 
			reference == null
			? null
			: g.getNodeLayout(reference);
			
		switch(alignment)
		{
			case 1: // trailing borders
				if(vertical)
				{
					start = 
						refLayout != null
						? refLayout.getY() + refLayout.getHeight()
						: finish; 			

					// for all nodes
					for(NodeCursor nc = list.nodes(); nc.ok(); nc.next())
					{					
						NodeLayout nodeLayout = g.getNodeLayout(nc.node());
						nodeLayout.setLocation(nodeLayout.getX(), start - nodeLayout.getHeight());
					} 			
				}
				else
				{
					start = 
						refLayout != null
						? refLayout.getX() + refLayout.getWidth()
						: finish; 			

					// for all nodes
					for(NodeCursor nc = list.nodes(); nc.ok(); nc.next())
					{					
						NodeLayout nodeLayout = g.getNodeLayout(nc.node());
						nodeLayout.setLocation(start - nodeLayout.getWidth(), nodeLayout.getY());
					} 			
					
				}
				return;
				
			case 0: // centers
				if(vertical)
				{
					double mid = 
							refLayout != null
							? refLayout.getY() + 0.5 * refLayout.getHeight()
							: (start + finish) * 0.5; 			

					// for all nodes
					for(NodeCursor nc = list.nodes(); nc.ok(); nc.next())
					{					
						NodeLayout nodeLayout = g.getNodeLayout(nc.node());
						nodeLayout.setLocation(nodeLayout.getX(), mid - 0.5 * nodeLayout.getHeight());
					} 			
				}
				else
				{
					double mid = 
						refLayout != null
						? refLayout.getX() + 0.5 * refLayout.getWidth()
						: (start + finish) * 0.5; 			

					// for all nodes
					for(NodeCursor nc = list.nodes(); nc.ok(); nc.next())
					{					
						NodeLayout nodeLayout = g.getNodeLayout(nc.node());
						nodeLayout.setLocation(mid - 0.5 * nodeLayout.getWidth(), nodeLayout.getY());
					} 			
				}			
				return;
				
			case -1: // leading borders
				
				if(vertical) 
				{
					start = 
						refLayout != null
						? refLayout.getY()
						: start;			

					// for all nodes
					for(NodeCursor nc = list.nodes(); nc.ok(); nc.next())
					{				
						NodeLayout nodeLayout = g.getNodeLayout(nc.node());
						nodeLayout.setLocation(nodeLayout.getX(), start);						
					} 		
				
				}
				else 
				{
					start = 
						refLayout != null
						? refLayout.getX()
						: start;
									
					// for all nodes
					for(NodeCursor nc = list.nodes(); nc.ok(); nc.next())
					{				
						NodeLayout nodeLayout = g.getNodeLayout(nc.node());
						nodeLayout.setLocation(start, nodeLayout.getY());						
					} 			
				} 
				return;

			case 2: // distribute evenly
				break;
	
			default:  // do nothing
				return;
		}

		list.sort(new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				NodeLayout nl1 = g.getNodeLayout(o1);
				NodeLayout nl2 = g.getNodeLayout(o2);

				if(vertical)
				{
					final double r = (nl1.getY() + nl1.getHeight() * 0.5) - (nl2.getY() + nl2.getHeight() * 0.5);
					return r > 0 ? 1 : (r < 0 ? -1 : 0);
				}

				final double r = (nl1.getX() + nl1.getWidth() * 0.5) - (nl2.getX() + nl2.getWidth() * 0.5);
				return r > 0 ? 1 : (r < 0 ? -1 : 0);
			}
	});	
	
		finish -=  start;
		finish -= sumSize;
		double distance;
		
		if(finish <= 0)
			distance = 0;
		else
			distance = finish / (list.size() - 1);
				
		// for all nodes
		if(vertical) 
		{
			start = g.getNodeLayout(list.firstNode()).getY();
			for(NodeCursor nc = list.nodes(); nc.ok(); nc.next())
			{
				NodeLayout nodeLayout = g.getNodeLayout(nc.node());
				nodeLayout.setLocation(nodeLayout.getX(), start);	
				start += nodeLayout.getHeight() + distance;
			} 		
		
		}
		else 
		{		
			start = g.getNodeLayout(list.firstNode()).getX();
			for(NodeCursor nc = list.nodes(); nc.ok(); nc.next())
			{
				NodeLayout nodeLayout = g.getNodeLayout(nc.node());	
				nodeLayout.setLocation(start, nodeLayout.getY());	
						start += nodeLayout.getWidth() + distance;
			} 			
		} 	
	}
	
	
	
	static boolean hasNaNCoordinates(OrientedRectangle orientedRectangle) {
		return 
			Double.isNaN(orientedRectangle.getAnchorX()	) || 
			Double.isNaN(orientedRectangle.getAnchorY()	) || 
			Double.isNaN(orientedRectangle.getWidth()	) || 
			Double.isNaN(orientedRectangle.getHeight()	) || 
			Double.isNaN(orientedRectangle.getUpX()		) || 
			Double.isNaN(orientedRectangle.getUpY()		);
	}
	/**
	 * No instances of this class should be created.
	 */
	private LayoutTool(){
	}
}
