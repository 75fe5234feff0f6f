/*
 * Removes node overlaps by running a ShuffleLayouter and measuring how far it moved the nodes from
 * their recorded centers. When the mean move is large compared with the drawing's size, the
 * recorded centers are spread apart around their mean, written back to the graph, and the shuffle
 * runs again. The arrays x, y, w and h hold node centers and sizes padded by minimalDistance,
 * indexed like nodes, and are shared by doLayout, OverlapHandler, spreadOverlaps, updatePos and
 * jitterCoincidentNodes. OverlapHandler turns overlapping padded boxes into weighted edges, and
 * spreadOverlaps uses those weights to push each overlapping component apart, changing only the
 * arrays.
 */
package y.layout.organic;

import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.IntersectionAlgorithm;
import y.geom.PlaneObject;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.util.BoundedQueue;
import y.util.YRandom;

/**
 * <p>
 * This class is a {@link LayoutStage} which can be used to remove overlaps between the
 * nodes of a graph. To do so it repeatedly runs a {@link ShuffleLayouter} and, as long as
 * that moves the nodes too far, scales the original node positions around their center.
 * </p>
 * 
 * <p>
 * An instance of this layouter can be configured to [1] use a core layouter
 * which is invoked before the removal of overlaps and [2] to specify a minimal
 * distance between two nodes.
 * </p>
 */

public class RemoveOverlapsLayoutStage implements LayoutStage
{

	/**
	 * Optional layouter run on the whole graph before overlaps are removed; null skips that step.
	 */
	private Layouter coreLayouter;


	protected LayoutGraph graph;
	protected YRandom random;
	
	/**
	 * Node centers, indexed like nodes; doLayout scales these recorded positions, not the shuffle
	 * result.
	 */
	protected double[] x;
	protected double[] y;
	
	/**
	 * Node sizes enlarged by minimalDistance when it is positive, so boxes built from them keep
	 * that gap.
	 */
	protected double[] w;
	protected double[] h;
	
	protected Node[] nodes;
	private Graph auxGraph;

	private Node[] nodeOrder;
	/**
	 * A node was reached in the current spreadOverlaps pass when its stamp equals visitEpoch;
	 * raising the epoch resets all marks without clearing the array.
	 */
	private int[] visitStamp;
	private int visitEpoch = 0;
	
	private BoundedQueue nodeQueue;

	
	private Node[] cachedNodes;
	private double[] tmpValues;
	
	private double minimalDistance;

	
	private static final boolean ENABLED = true;
	private static final boolean DISABLED = false;
	
	public RemoveOverlapsLayoutStage(double minimalDistance)
	{
		// The fixed seed makes repeated runs on the same input give the same result.
		this(new YRandom(42), minimalDistance);
	}
	
	public RemoveOverlapsLayoutStage(YRandom random, double minimalDistance)
	{
		// A null generator is replaced by a new YRandom created without an explicit seed.
		if(random==null)
			random = new YRandom();
		this.random = random;
		this.minimalDistance = minimalDistance;
	}
	
	public boolean canLayout(LayoutGraph graph)
	{
		// Without a core layouter any graph is accepted; otherwise the core layouter decides.
		return coreLayouter==null || coreLayouter.canLayout(graph);
	}
	
	public void doLayout(LayoutGraph graph)
	{
		if(coreLayouter != null)
			coreLayouter.doLayout(graph);
		// An empty graph still gets the core layout but nothing else.
		if(graph.N() < 1)
			return;
		
		this.graph = graph;
		this.nodes = graph.getNodeArray();
		this.x = new double[nodes.length];
		this.y = new double[nodes.length];
		this.w = new double[nodes.length];
		this.h = new double[nodes.length];
		
		double midx = 0.0;
		double midy = 0.0;
		double miny = Double.MAX_VALUE;
		double minx = Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;		
		
		double minimalDistance2 = 2*minimalDistance;
		for (int i = nodes.length - 1; i >= 0; i--)
		{
			NodeLayout nl = graph.getNodeLayout(nodes[i]);
			// Zero or negative distances leave the sizes unpadded.
			if (minimalDistance > 0)
				{
					w[i] = nl.getWidth() + minimalDistance;
					h[i] = nl.getHeight() + minimalDistance;
				}
				else
				{
					w[i] = nl.getWidth();
					h[i] = nl.getHeight();
				}
			
			// Node layouts store the top-left corner, so half the size is added to get the center.
			double X = nl.getX() + nl.getWidth() / 2;
			double Y = nl.getY() + nl.getHeight() / 2;
			
			x[i] = X;	
			midx += X;
			y[i] = Y;
			midy += Y;
			
			// Half of the unpadded size, used to grow the bounding box of all nodes.
			X = 0.5*nl.getWidth();
			Y = 0.5*nl.getHeight();
			if(X+x[i]>maxx)
				{maxx = X+x[i];}
			if(Y+y[i]>maxy)
				{maxy = Y+y[i];}
			if((x[i]-X)<minx)
				{minx = x[i]-X;}
			if((y[i]-Y)<miny)
				{miny = y[i]-Y;}
		}
		
		// Area of the bounding box; raising it to at least 1 keeps its square root, used as a
		// divisor later, above zero.
		double dimension = maxx - minx;
		dimension *= maxy - miny;
		dimension = Math.max(dimension, 1);
		
		// The shuffle keeps minimalDistance between nodes; the remaining settings are passed as
		// given.
		ShuffleLayouter layouter = new ShuffleLayouter();
		layouter.setMinimalNodeDistance(minimalDistance);
		layouter.setSimpleModeActive(false);
		layouter.setBarycenterModeActive(true);
		layouter.setHorizontalOverlapCriterium((byte) 2);
		
		/**
		 * Contains the desired relative maximum error in size approximation.
		 */
		final double epsilon = 0.025;
		/**
		 * Contains the maximum number of essentially useless calls we will put up with.
		 */
		int maxretry = 10;
		
		
		// Each rescaling uses up one of maxretry, so the loop runs at most eleven shuffles.
		for(;;)
		{
			layouter.doLayout(graph);


			
			int retry;
			double movedistance = 0.0;
			double maxdistance = 0.0;
			// check how far the shuffle layouter moved the nodes:
			for (int i = nodes.length - 1; i >= 0; i--)
				{
					double X = x[i] - graph.getCenterX(nodes[i]);
					double Y = y[i] - graph.getCenterY(nodes[i]);
					movedistance += X*X + Y*Y;
					maxdistance = Math.max(maxdistance, X*X+Y*Y);
				}
			
			// Mean squared displacement per node.
			movedistance /= nodes.length;

			
			retry = 0;

			/**
			 * Normalize in a way to determine, whether or not a scaling
			 * has to take place
			 */

			double norm = Math.sqrt(movedistance) / (epsilon*Math.sqrt(dimension) );
			// Short-circuiting means maxretry only drops when norm exceeds 1.01. The loop also
			// stops once no single node moved as far as minimalDistance. Example: area 10000 gives
			// a divisor of 0.025*100 = 2.5; a mean squared move of 25 gives norm 5/2.5 = 2, so a
			// rescale follows.
			if(norm > 1.01 && 
					maxretry-->0 && Math.sqrt(maxdistance)>=(minimalDistance))
			{
				retry = 1;
			}

			/**
			 * Now scale the original positions around their center and
			 * enlarge the area estimate accordingly.
			 */
			
			if(retry>0)
				{

					// midx and midy are re-summed after every rescale, so the center tracks the
					// scaled positions.
					double centerx = midx/nodes.length;
					double centery = midy/nodes.length;
					

					midx = 0;
					midy = 0;
					
					/**
					 * The growth depends on how far the nodes moved and is
					 * capped at 2
					 */
					
					double scale = Math.min(2.0, 1.05 + Math.sqrt(norm)*0.05);
					// The area grows with the square of the linear factor. For norm 2 the factor
					// is 1.05+0.05*1.414, about 1.12, and the area grows about 1.26 times.
					dimension *= scale*scale;
					
					
					for (int i = nodes.length - 1; i >= 0; i--)
					{
						x[i] = centerx+(x[i]-centerx) * scale;
						y[i] = centery+(y[i]-centery) * scale;
						
						midx += x[i];
						midy += y[i];
						
						// Writing the scaled centers back means the next shuffle starts from them,
						// and the previous shuffle result is discarded.
						graph.setCenter(nodes[i],x[i],y[i]);
						
						
					}
				}
			
			if(retry==0)
				break;
			
		}
		
	}
	
	
	/**
	* A node's bounding box together with the node's index
	*/
	 static class IndexedBox implements PlaneObject {
		 int index;
		 YRectangle boundingBox;
		 
		 IndexedBox(int index, YRectangle boundingBox)
		 {
			 this.index = index;
			 this.boundingBox = boundingBox;
		 }
		 
		public YRectangle getBoundingBox() {
			return boundingBox;
		}
	}
	 
	
	/**
	 * Builds the overlap graph: an edge for every pair of overlapping node
	 * boxes, weighted by the factor by which their distance has to grow to
	 * separate them.
	 */
	class OverlapHandler implements IntersectionAlgorithm.IntersectionHandler
	{
		Graph overlapGraph;
		Node[] nodes;
		YList rectangles;
		NodeMap distances;
		EdgeMap edgeWeights;
		double maxDistance;
		
		
		OverlapHandler(Graph overlapG, Node[] Nodes, NodeMap distances, EdgeMap weights)
		{
			rectangles = new YList();
			edgeWeights = weights;
			for (int i = x.length - 1; i >= 0; i--)
			{
				// Boxes are centered on x and y with the padded sizes; addFirst while counting
				// down leaves them in ascending index order.
				YRectangle tmp = new YRectangle(x[i] - (w[i]/2.0), y[i]
						- (h[i] / 2.0), w[i], h[i]);
				rectangles.addFirst(new IndexedBox(i,tmp));
			}
			nodes = Nodes;
			this.distances = distances;
			overlapGraph = overlapG;
		}

		/** Update the rectangles to reflect the current status of the input graph
		*/
		public void refreshRectangles()
		{
			int i = 0;
			// Relies on the list being in ascending index order, as the constructor builds it.
			for(ListCell rectcell = rectangles.firstCell(); rectcell!=null; rectcell=rectcell.succ(),++i)
			{
				YRectangle tmp = new YRectangle(x[i] - (w[i]/2.0), y[i]
						- (h[i] / 2.0), w[i], h[i]);
				((IndexedBox)rectcell.getInfo()).boundingBox = tmp;
			}
		}
		
		
		/**
		* Initialize the data structures with the rectangles from the input graph
		* 
		*/
		public void initialize()
		{
			// A factor of 1 means no node has to move, so it is the floor for the maximum and for
			// every node's distance.
			maxDistance = 1;

			// reset the overlap graph:
			if (overlapGraph.E() > 0)
			{
				for (EdgeCursor ec = overlapGraph.edges(); ec.ok(); ec.next())
					overlapGraph.removeEdge(ec.edge());
			}
	
			for (int i = nodes.length - 1; i >= 0; i--)
			{
				distances.setDouble(nodes[i], 1.0);
			}
			
			
			// Each overlapping pair of boxes is reported to checkIntersection, which adds an edge
			// and updates the factors.
			IntersectionAlgorithm.intersect(rectangles, this);
		}
	
		/**
		* @return the largest distance factor found so far
		*/
		public double getMaxDistance()
		{
			return this.maxDistance;
		}
		
		public void checkIntersection(Object o1, Object o2)
		{
			IndexedBox first = (IndexedBox)o1;
			IndexedBox second = (IndexedBox)o2;
			// One edge per overlapping pair, later weighted with the distance factor.
			Edge newEdge = overlapGraph.createEdge(nodes[first.index], nodes[second.index]);

			int firstidx = first.index;
			int secondidx = second.index;
			
			double midpointx = x[secondidx] - x[firstidx];
			double midpointy = y[secondidx] - y[firstidx];
			double widtha = w[firstidx];
			double heighta = h[firstidx];
			double widthb = w[secondidx];
			double heightb = h[secondidx];
			double distance, tmp1;
			tmp1 = Math.sqrt(midpointx * midpointx + midpointy * midpointy);
			// The factor is how much the center distance must grow to separate the padded boxes.
			// Straight above each other: heights 20 and 30 at vertical distance 10 give 25/10 =
			// 2.5.
			if (midpointx == 0)
			{
				distance = (heighta + heightb) / (2.0 * tmp1);
			}
			else
			{
				if (midpointy == 0)
					{ distance = (widtha + widthb) / (2.0 * tmp1); }
				else
				{
					// tmp2 is the horizontal offset where the line through the centers leaves the
					// combined box. Example: dx 10, dy 5, all sizes 20: slope 0.5, tmp2 = min(40,
					// 20) = 20, so the needed length is sqrt(500), about 22.4, against sqrt(125),
					// about 11.2, giving factor 2.
					double slope = midpointy / midpointx;
					double tmp2 = Math.min(Math.abs((heighta + heightb)
							/ (2.0 * slope)), (widtha + widthb) * 0.5);
					distance = Math.sqrt(tmp2 * tmp2 + tmp2 * tmp2 * slope * slope) / tmp1;
				}
			}
	
			// Each node keeps the largest factor of all its overlaps.
			if (distances.getDouble(nodes[firstidx]) < distance)
				distances.setDouble(nodes[firstidx], distance);
			if (distances.getDouble(nodes[secondidx]) < distance)
				distances.setDouble(nodes[secondidx], distance);
			if (distance > maxDistance)
				maxDistance = distance;
			edgeWeights.setDouble(newEdge, distance);
		}
	}

	/*
	 * For every connected component of the overlap graph, the area spanned
	 * by its nodes is enlarged around its center by the largest overlap
	 * weight of the component; outside that area the displacement fades out.
	 */
	private void spreadOverlaps(EdgeMap weights)
	{
		final double epsilon = 1.0 - 0.975;
		visitEpoch++;
		// Breadth-first search over the overlap graph, started from each node not yet visited that
		// has edges; each component is handled once.
		for (int nodeidx = nodeOrder.length - 1; nodeidx >= 0; --nodeidx)
		{
			Node n = nodeOrder[nodeidx];
			int idx = n.index();
			if (visitStamp[idx] != visitEpoch && n.degree() != 0)
			{
				if (n.degree() == 0)
					continue;
				nodeQueue.append(n);
				visitStamp[idx] = visitEpoch;

				double minspacex, minspacey, maxspacex, maxspacey;
				double globalcenterX, globalcenterY;
				globalcenterX = x[idx];
				globalcenterY = y[idx];
				minspacex = maxspacex = x[idx];
				minspacey = maxspacey = y[idx];
				// Starts at 1 so a component whose edges never exceed 1 is skipped.
				double maxweight = 1.00;
				while (!nodeQueue.isEmpty())
				{
					Node current = (Node) nodeQueue.pop();
					double centerX = x[current.index()];
					double centerY = y[current.index()];
					if(centerX > maxspacex)
						maxspacex = centerX;
					else if(centerX < minspacex)
						minspacex = centerX;
					if(centerY > maxspacey)
						maxspacey = centerY;
					else if(centerY < minspacey)
						minspacey = centerY;

					for (Edge e = current.firstInEdge(); e != null; e = e.nextInEdge())
					{
						Node opposite = e.source();
						int oppidx = opposite.index();
						if (visitStamp[oppidx] != visitEpoch)
						{
							visitStamp[oppidx] = visitEpoch;
							nodeQueue.append(opposite);
							double overlap = weights.getDouble(e);
							if(overlap > maxweight)
								maxweight = overlap;
							
						}
					}
					for (Edge e = current.firstOutEdge(); e != null;  e = e.nextOutEdge())
					{
						Node opposite = e.target();
						int oppidx = opposite.index();
						if (visitStamp[oppidx] != visitEpoch)
						{
							visitStamp[oppidx] = visitEpoch;
							nodeQueue.append(opposite);
							double overlap = weights.getDouble(e);
							if(overlap > maxweight)
								maxweight = overlap;
						}
					}
				}


				// if the component has no overlaps, don't do anything
				if(maxweight<=1.0)
					continue;
				
				
				// Widens an almost flat extent by 0.5 so the aspect ratio and radii stay finite.
				if(maxspacex - minspacex < 5.0)
				{
					maxspacex += 0.25;
					minspacex -= 0.25;
				}
				if(maxspacey - minspacey < 5.0)
				{
					maxspacey +=0.25;
					minspacey -=0.25;
				}
				// radius_a is the center-corner distance of the affected area
				double radius_a = Math.sqrt((maxspacex-minspacex)*(maxspacex-minspacex)+(maxspacey-minspacey)*(maxspacey-minspacey)) * 0.5;

				// Height-to-width ratio clamped to [0.2, 5]; vertical offsets are divided by it,
				// so the affected area follows the component's shape.
				double spacescale = Math.min((maxspacey-minspacey)/(maxspacex-minspacex),5.0);
				spacescale = Math.max(spacescale, 0.2);
				// With a non-negative minimalDistance the second term is always larger, so
				// radius_b is 1.5 times radius_a.
				double radius_b = Math.min(1.5*radius_a, radius_a*(1.05) + radius_a + 20 + minimalDistance * 2.0);
				double grow = maxweight*1.01;
				double h_center = (maxspacex+minspacex)*0.5;
				double v_center = (maxspacey+minspacey)*0.5;

				System.out.println("scaling "+h_center+" "+v_center+" "+grow);
				
				double a_unit = grow - 1.0;
				
				// Inside radius_a nodes move by factor grow. Between radius_a and radius_b the
				// curvature lowers the slope of the new distance from grow to 1 at radius_b.
				// Beyond that the move fades out until outer.
				double parabola = a_unit * (0.5 * (radius_a + radius_b));
				double curvature = a_unit/(2.0*(radius_b-radius_a));

				double extra = Math.sqrt(parabola / curvature);
				double outer;
				double outerCurvature;
				
				 // Example: maxweight 2, radius_a 100: grow 2.02, radius_b 150, curvature 0.0102,
				 // parabola 127.5, extra about 111.8; 127.5/111.8 exceeds 0.025, so this branch
				 // runs.
				 if (parabola / extra > epsilon)
				 {
				 // extend the middle domain until its slope has dropped to 1 - epsilon
				 double plateauwidth = epsilon / (2.0 * curvature);
				 extra = 2.0 * (parabola - curvature * plateauwidth) / epsilon;
				 radius_b += plateauwidth;
				 outer = radius_b + extra;
				 outerCurvature = epsilon / (2.0 * extra);
				 }
				 else
				 {
				 outer = radius_b + extra;
				 radius_b += extra / 2.0;
				 outerCurvature = curvature;
				 }
				
				
				double deltax, deltay, distance, newdistance;
				double culmination = grow * radius_b - curvature * (radius_b - radius_a) * (radius_b - radius_a);
				for (int i = x.length - 1; i >= 0; i--)
				{
					deltax = (x[i]-h_center);
					deltay = (y[i]-v_center) / spacescale;
					distance = Math.sqrt((deltax * deltax + deltay * deltay));
					// A node exactly at the center has no direction and stays put.
					if (distance != 0)
					{
						// if the distance is in the inner domain, scale linearly
						if (distance < radius_a)

						{
							newdistance = distance*grow;
							x[i] = h_center + deltax * newdistance
									/ distance;
							y[i] = v_center + spacescale * deltay * newdistance
									/ distance;
							continue;
						}
						if (distance < radius_b)
						{
							newdistance = distance*grow - (distance - radius_a)*
							(distance-radius_a)*curvature;
							x[i] = h_center + deltax * newdistance
							/ distance;	
							y[i] = v_center + spacescale * deltay * newdistance
								/ distance;
							continue;
						}						
						// Nodes at or beyond outer keep their positions.
						if(distance < outer)
						{
							newdistance = culmination + (distance - radius_b) * 0.975
									+ (distance - radius_b) * (distance - radius_b) * outerCurvature;
							x[i] = h_center + deltax * newdistance
									/ distance;
							y[i] = v_center + spacescale * deltay * newdistance
									/ distance;
							
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Copies the graph's current centers into the arrays, replacing any values spreadOverlaps or
	 * doLayout left there.
	 */
	protected void updatePos()
	{
		for(int i=nodes.length-1; i>=0; --i)
		{
			x[i] = graph.getCenterX(nodes[i]);
			y[i] = graph.getCenterY(nodes[i]);			
		}
	}
	
	
	private void jitterCoincidentNodes()
	{
		// it could be that multiple nodes are at the same position
		
		final ArrayList coincidents = new ArrayList(10 + nodes.length/8);
		// Repeats because random offsets can create new coincident pairs; ends only when every
		// center is distinct.
		do
		{
			coincidents.clear();
			for (int i = nodes.length - 1; i >= 0; i--)
			{
				for (int j = i-1; j >= 0; j--)
				{
					double tmpx = x[i] - x[j];
					double tmpy = y[i] - y[j];
					// The square root is zero only when both offsets are zero, meaning identical
					// centers.
					if (Math.sqrt((tmpx * tmpx + tmpy * tmpy)) <= 0)
					{
						coincidents.add(nodes[i]);
						// Only node i is moved, so among coincident nodes the one with the lowest
						// index stays fixed.
						break;
					}
				}
			}

			for (int i = coincidents.size() - 1; i >= 0; i--)
			{
				int idx =((Node)coincidents.get(i)).index();
				// Each coincident node is moved by a random offset between -1 and 1 on each axis.
				x[idx] += random.nextDouble(-1,1);
				y[idx] += random.nextDouble(-1,1);
			}
		}
		while (!coincidents.isEmpty());

		
	}
	

	
	public Layouter getCoreLayouter()
	{
		return coreLayouter;
	}

	
	public void setCoreLayouter(Layouter coreLayouter)
	{
		this.coreLayouter = coreLayouter;
	}
}
