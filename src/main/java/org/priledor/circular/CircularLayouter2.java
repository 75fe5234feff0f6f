/*
 * Lays out a graph as one circle of chosen nodes, with the remaining nodes arranged inside it, and
 * hands the circle itself to the SingleCycleLayouter superclass. Graphs with at most 8 nodes, or
 * with no more nodes than the minimum circle size, go entirely onto the circle. Otherwise nodes
 * are either picked by how far apart their neighbors sit in the node sequence (or taken from a
 * sketch) and then pushed apart by a force pass, or the graph is first laid out organically and
 * the nodes on its rim become the circle. Both paths end in layoutWithSpacing, which reruns forces
 * with spacing, takes the outermost nodes by angle as the final circle, places them, and grows the
 * drawing while overlaps remain. All radii and angles are measured from the origin, and
 * placedNodes, circleNodes and layoutNodes are shared state rebuilt during each call.
 */
package org.priledor.circular;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import y.algo.GraphChecker;
import y.algo.GraphConnectivity;
import y.algo.NodeSequencer;
import y.algo.Trees;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.IntersectionAlgorithm;
import y.geom.PlaneObject;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.organic.RemoveOverlapsLayoutStage;
import y.layout.organic.SmartOrganicLayouter;
import y.layout.organic.group.ab;
import y.layout.organic.group.eb;
import y.layout.organic.group.gc;
import y.layout.organic.group.mb;
import y.layout.organic.group.rb;
import y.layout.organic.group.sb;
import y.layout.organic.group.tb;
import y.layout.organic.group.xb;
import y.layout.organic.group.zb;
import y.layout.transformer.GraphTransformer;
import y.util.Comparators;
import y.util.GraphHider;
import y.util.YRandom;

class CircularLayouter2 extends SingleCycleLayouter {
	
	/**
	 * Caps the number of radius-growth steps in the overlap loop of layoutWithSpacing.
	 */
	private static final int MAX_ITERATIONS = 5;
	/** 
	 * flag indicating whether the first stage should be the circular or
	 * organic layouter
	 */
	private boolean organicFirst = false;
	
	/**
	 * Boolean per node marking circle membership; created by the two entry methods and disposed
	 * before they return, so it is only valid during a layout call.
	 */
	private NodeMap placedNodes;
	/**
	 * Circle nodes in the circular order the superclass places them in; several methods replace
	 * the whole list.
	 */
	private NodeList circleNodes = new NodeList();
	/**
	 * Pinned nodes are always marked as circle nodes, and their count is a lower bound on the
	 * circle size.
	 */
	private NodeList pinnedNodes;
	/**
	 * Values written by WeightedForceModel and read by RadialPullStage; the map exists only inside
	 * layoutCircularPass.
	 */
	private NodeMap nodeWeights;
	/**
	 * Nodes in sequence order; selectNodes uses positions in this list as sequence indices.
	 */
	private NodeList layoutNodes;
	/**
	 * RadialPullStage raises this model's t value to the grown radius, so it must be the same
	 * instance that was passed into the force set.
	 */
	private xb forceModel;
	/**
	 * Node count at the start of a call; insertRemainingNodes stops once the circle holds this
	 * many.
	 */
	private int nodeCount;
	
	/**
	 * @return the organicFirst
	 */
	public boolean isOrganicFirst() {
		return organicFirst;
	}

	/**
	 * @param organicFirst the organicFirst to set
	 */
	public void setOrganicFirst(boolean organicFirst) {
		this.organicFirst = organicFirst;
	}

	/**
	 * @return the circleNodes
	 */
	public NodeList getCircleNodes() {
		return circleNodes;
	}
	
	public void setPinnedNodes(NodeList pinnedNodes) {
		this.pinnedNodes = pinnedNodes;
	}
	
	/**
	 * Upper bound for an automatic radius, set in placeNodesWithSpans; layoutWithSpacing shrinks
	 * the drawing down to it.
	 */
	private double maxRadius;
	/**
	 * layoutWithSpacing calls this with a limit of at least 200.
	 */
	public void setIterationLimit(zb ol, long limit) {
		ol.gd().c(limit);
	}

	double placeNodesWithSpans(NodeCursor nc, double pRadius) {
		
		// Example: totalSpan 628 gives 628/2π = 100, so with pRadius 80 the bound is 100.
		maxRadius = Math.max(this.totalSpan / (2*Math.PI), pRadius);
		
		// An empty list lets size() be used here and in selectNodes without null checks.
		if (this.pinnedNodes == null) {
			this.pinnedNodes = new NodeList();
		}
		
		// define the number of nodes to be treated as circle part 
		int minCircleSize = Math.max( this.pinnedNodes.size(), 
				(int)(4*(Math.sqrt(g.N())-1)+1.0) );

		this.nodeCount = g.N();
		this.layoutNodes = new NodeList(nc);
		// Example: with 25 nodes the minimum is 4*(5-1)+1 = 17, so 25 nodes take this all-circle
		// path only if at least 26 nodes are pinned.
		if (g.N() <= 8 ||
				g.N() <= minCircleSize-1) {
			setInitialAngle(Math.PI / g.N());
			this.circleNodes = layoutNodes;
			// This path never creates placedNodes; every node is a circle node.
			return super.placeNodesWithSpans(layoutNodes.nodes(), pRadius);
		}
		
		// Created here and disposed only after both passes have finished.
		placedNodes = g.createNodeMap();
		
		zb ol = new zb(false);
		eb etdc = new eb();
		ol.b(etdc);
		ol.p(true);
		// Example: with 16 non-circle nodes this is 1000*16^0.75 = 8000; the floor is 500. At this
		// point circleNodes still holds the list from any previous call, or an empty list.
		long maxRefineIterations = Math.max(
				(long)(1000 * Math.pow(g.N() - this.circleNodes.size(), 0.75)),
				500);
		y.layout.organic.b.i ss = new y.layout.organic.b.i();
		ss.c(maxRefineIterations);
		ss.g(0.05);
		ss.f(0.03);
		ol.b(ss);
		ol.i(new NodeSizeStage());
		ol.i(new CircleNodeStage());
		
		double r_organic;
		double result;
		// Each branch yields a start radius, and layoutWithSpacing then refines the drawing with
		// minimalNodeDistance as the spacing.
		if (this.organicFirst) {
			r_organic = layoutOrganically(ol, etdc);
			result = layoutWithSpacing(ol, r_organic, etdc, this.minimalNodeDistance);
		} else {
			r_organic = layoutCircularPass(ol, pRadius, minCircleSize, etdc);
			result = layoutWithSpacing(ol, r_organic, etdc, this.minimalNodeDistance);
		}

		g.disposeNodeMap(placedNodes);
		return result;
	}

	private double layoutOrganically(zb ol, eb etdc) {

		// In sketch mode the existing positions are kept and only the circle is extracted from
		// them.
		if (!this.fromSketchModeEnabled) {
			this.circleNodes = new NodeList();
			EdgeList removed = new EdgeList();
			if( !GraphChecker.isConnected(g)) {
				// Temporary edges join the components for the organic run; they are removed again
				// right after it.
				removed = GraphConnectivity.makeConnected(g);
			}
			SmartOrganicLayouter mol = new SmartOrganicLayouter();
			mol.setCompactness(0.3);
			mol.setDeterministic(true);
			mol.setNodeSizeAware(true);
			mol.setQualityTimeRatio(0.5);
			mol.setPreferredEdgeLength(this.minimalNodeDistance);
			mol.setMinimalNodeDistance(this.minimalNodeDistance);
			mol.enableOnlyCore();
			mol.doLayout(g);
			if (removed.size() > 0) {
				for(EdgeCursor ec = removed.edges(); ec.ok(); ec.next()) {
					Edge e = ec.edge();
					g.removeEdge(e);
				}
			}
			
			// Scales the drawing so that the farthest node center lies at fixedRadius; for
			// example, a farthest distance of 200 and a fixed radius of 100 give a factor of 0.5.
			if (!this.automaticRadius) {
				double curRadius = this.getMaxRadius();
				GraphTransformer gt = new GraphTransformer();
				gt.setScaleFactor(this.fixedRadius / curRadius);
				gt.doLayoutCore(g);
			}
		}
		
		CircularNodePlacer cnp = new CircularNodePlacer();
		cnp.setPlacedNodes(this.placedNodes);
		cnp.setAutoRadius(this.automaticRadius);
		// The bounding-box center is moved to the origin because getMaxRadius, sortOuterNodes and
		// the angle computations all measure from (0,0).
		Rectangle2D bb = LayoutTool.getBoundingBox(g, g.nodes());
		YPoint center = new YPoint(bb.getCenterX(), bb.getCenterY());
		double xc = center.getX();
		double yc = center.getY();
		for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			g.moveBy(n, -xc, -yc);
		}
		
		if (!this.fromSketchModeEnabled) {
			cnp.setRadiusOffset(this.maxNodeSize);
			cnp.setSkipSingleCycle(false);
		} else {
			// In sketch mode the offset is the half-diagonal of the bounding box; for a 300x400
			// box that is sqrt(150²+200²) = 250.
			double halfH = bb.getHeight() / 2.0;
			double halfW = bb.getWidth() / 2.0;
			cnp.setRadiusOffset(Math.sqrt(halfH * halfH + halfW * halfW));
			cnp.setSkipSingleCycle(false);
		}
		if (!this.automaticRadius) {
			cnp.setFixedRadius(this.fixedRadius);
		} 		
		cnp.doLayout(g);
		
		// The placer's sorted nodes become the circle, and its radius becomes the start radius for
		// layoutWithSpacing.
		this.circleNodes = cnp.getSortedNodes();	
		return cnp.getRadius();
	}

	private double layoutCircularPass(zb ol, double pRadius, int minCircSize, eb etdc) {
		// Filled by WeightedForceModel during the force run below, and disposed right after that
		// run.
		nodeWeights = g.createNodeMap();
		NodeSequencer ns = this.getNodeSequencer();
		double minimumRadius;
		// The sketch branch needs an AngleNodeSequencer because the angle offset is measured
		// around its center.
		if (this.fromSketchModeEnabled && 
				ns instanceof SingleCycleLayouter.AngleNodeSequencer) {
			// start from the circle found in the sketch
			this.refineLayout();
			Node lcn = circleNodes.firstNode();
			double xc = ((SingleCycleLayouter.AngleNodeSequencer)ns).getCenter().getX();
			double yc = ((SingleCycleLayouter.AngleNodeSequencer)ns).getCenter().getY();
			// Using the angle of the first circle node around the sequencer center keeps the
			// rotation of the sketch.
			double offset = Math.atan2(g.getCenterY(lcn) - yc, 
					g.getCenterX(lcn) - xc);
			this.setInitialAngle(offset);
			
			minimumRadius = super.placeNodesWithSpans(circleNodes.nodes(), pRadius);
		} else {
			// selectNodes marks the circle in placedNodes and sets circleNodes; the start angle is
			// π divided by the circle size.
			selectNodes(minCircSize, g.N());
			setInitialAngle(Math.PI / this.circleNodes.nodes().size());
			minimumRadius = super.placeNodesWithSpans(circleNodes.nodes(), pRadius);
			
		}
		
		// Free nodes start at the origin, which is the center of the circle just placed.
		clearUnplacedNodes();	
		
		forceModel = new WeightedForceModel();
		// Example: with a radius of 100 the model gets t = 100 and u = 20, and RadialPullStage
		// gets the same radius with a threshold of 20.
		forceModel.t(minimumRadius);		
		forceModel.u(0.2 * minimumRadius);
		mb crfs = new mb(forceModel, mb.ic,
				0, 1);
		crfs.q(1.0);
		crfs.b(mb.vb);
		ol.c(crfs);

		tb spns = new RadialPullStage();
		ol.e(spns);
		((RadialPullStage)spns).setRadius(minimumRadius);
		((RadialPullStage)spns).setThreshold(0.2*minimumRadius);
		
		ol.d(this.minimalNodeDistance);
		ol.e(this.minimalNodeDistance);
		etdc.b(2.0);
		ol.doLayoutCore(g);

		ol.g(spns);
		
		ol.b(crfs);
		
		// remove temporary node data map
		g.disposeNodeMap(nodeWeights);
		
		double pm = this.getMaxRadius();
		// Nodes within max(maxNodeSize/2, minimalNodeDistance) of the farthest radius join the
		// circle; for example pm 120, size 30 and distance 20 give a cutoff of 120-20 = 100.
		sortOuterNodes(pm, Math.max(this.maxNodeSize / 2.0, this.minimalNodeDistance));
		// Free nodes whose two circle neighbors now sit next to each other on the circle are
		// inserted between them.
		this.insertRemainingNodes();
		Node lcn = circleNodes.firstNode();
		double cx = g.getCenterX(lcn);
		double cy = g.getCenterY(lcn);
		// The start angle comes from the first circle node's current angle, so the rotation
		// reached by the force run is kept.
		this.setInitialAngle(Math.atan2(cy, cx));
		minimumRadius = super.placeNodesWithSpans(circleNodes.nodes(), pm);
		
		return minimumRadius;
	}

	private double layoutWithSpacing(zb ol, double minimumRadius,
			eb etdc, double targetSpacing) {
		
		if (this.automaticRadius && this.fromSketchModeEnabled) {
			// With sketch mode and an automatic radius, the radius is never below what totalSpan
			// needs.
			minimumRadius = Math.max(minimumRadius, this.totalSpan / (2*Math.PI));
		}
		if (this.automaticRadius && minimumRadius > this.maxRadius) {
			// Example: a radius of 200 with maxRadius 150 scales centers about the origin by 0.75,
			// while node sizes stay as they are.
			double scale = this.maxRadius / minimumRadius;
			GraphTransformer gt = new GraphTransformer();
			gt.setScaleFactor(scale);
			gt.setScaleNodeSize(false);
			gt.doLayoutCore(this.g);
			minimumRadius = this.maxRadius;
		}
		
		etdc.f(3.0);
		ol.e(targetSpacing);
		ol.d(targetSpacing);
		// Spacing forces act over a range of max(targetSpacing, maxNodeSize).
		mb rforces = new mb(
				new sb(), mb.bc,  0,  Math.max(targetSpacing, maxNodeSize));
		((sb) rforces.jb()).s(targetSpacing);
		rforces.q(0.25);
		rforces.b(mb.yb);
		ol.c(rforces);
		forceModel = new xb();
		double outerRadius = minimumRadius;
		double targetRadius = outerRadius;
		// Example: radius 100, spacing 20 and maxNodeSize 30 give t = 100-15 = 85 and u = 15.
		forceModel.t(targetRadius - Math.max(targetSpacing/2, maxNodeSize/2));
		forceModel.u(Math.max(targetSpacing/2, maxNodeSize/2));
		mb crfs = new mb(forceModel, mb.ic, 0, 1);
		ol.c(crfs);
		crfs.q(1.0);
		

		// With an automatic radius and the circular path first, the count comes from ol.jd().i();
		// otherwise from the free-node count, for example 81 free nodes give 1000*27 = 27000.
		long iterations = (automaticRadius && !this.organicFirst ? ol.jd().i() : 
			(long)(1000 * Math.pow(g.N() - this.circleNodes.size(), 0.75)));
		setIterationLimit(ol, Math.max(200, iterations));
		ol.doLayoutCore(g);
				
		if (this.automaticRadius) {
			// The fixed seed makes overlap removal repeat the same way for the same input.
			YRandom rnd = new YRandom(42);
					
			RemoveOverlapsLayoutStage remover = new RemoveOverlapsLayoutStage(rnd, targetSpacing);
			remover.doLayout(g);
		}
		
		// Keeps the radius from before the force run as the reference for scaling the free nodes.
		double allowedRadius = outerRadius;

		outerRadius = this.getMaxRadius();
		// placedNodes marks accumulate, so earlier circle nodes stay on the circle even if they
		// now lie inside the cutoff.
		sortOuterNodes(outerRadius, this.maxNodeSize / 2.0);
		
		Node lcn = circleNodes.firstNode();
		double cx = g.getCenterX(lcn);
		double cy = g.getCenterY(lcn);
		double offset = Math.atan2(cy, cx);
		// With an automatic radius the superclass derives the radius from the spans; with a fixed
		// one the nodes are spaced evenly.
		if (this.automaticRadius) {
			this.setInitialAngle(offset);
			outerRadius = super.placeNodesWithSpans(circleNodes.nodes(), outerRadius);
		} else {
			this.setInitialAngle(offset);
			super.placeNodesEvenly(circleNodes.nodes(), 0);
		}
		
		// pm ends as the largest width or height among the circle nodes.
		double pm = 0;
		for (NodeCursor nc = circleNodes.nodes(); nc.ok(); nc.next()) {
			final YDimension bb = g.getRectangle(nc.node());
			pm = Math.max(pm, bb.getHeight());
			pm = Math.max(pm, bb.getWidth());
		}
		// if the circle ended up larger than the allowed radius,
		// the free (non-circle) nodes are spread out by the same ratio
		double fd = (outerRadius-pm) / allowedRadius;
		if (fd > 1) {
			scaleFreeNodes( fd );
		}
		
		if (this.automaticRadius) {
			// Boxes are inflated by half the spacing each, so any pair with a gap below
			// targetSpacing is reported, and filterOverlaps keeps the pairs that overlaps(d) still
			// confirms.
			YList results = findIntersections(g.nodes(), targetSpacing);
			filterOverlaps(results, targetSpacing);

			double radiusTmp = outerRadius;
			// Example: pm 40 gives steps of 8, and pm 10 gives the floor of 5.
			double radiusDelta = Math.max(pm / 5.0, 5.0);
			
			// grow the layout step by step while overlaps remain
			int i = 0;
			while (!results.isEmpty() && i < MAX_ITERATIONS) {
				double radiusNext = radiusTmp + radiusDelta;
				// Example: radius 200 with a step of 8 scales every center by 1.04 while node
				// sizes stay the same. Only the pairs found by the first search are re-checked
				// after each step.
				scaleAllNodes( radiusNext / radiusTmp );

				filterOverlaps(results, targetSpacing);
				radiusTmp = radiusNext;
				++i;
			}
		}
		
		return outerRadius;
	}

	/**
	 * Moves centers away from the origin by factor f while node sizes stay the same.
	 */
	private void scaleAllNodes(double f) {
		for (NodeCursor ncTmp = g.nodes(); ncTmp.ok(); ncTmp.next()) {
			final Node n = ncTmp.node();
			final double cx = g.getCenterX(n);
			final double cy = g.getCenterY(n);
			g.setCenter(n, cx * f, cy * f);
		}		
	}
	
	/**
	 * Grows the rectangle by d on every side; for example 10x10 at (0,0) with d=3 becomes 16x16 at
	 * (-3,-3).
	 */
	private static YRectangle inflate(YRectangle r, double d) {
		return new YRectangle(r.getX() - d, r.getY() - d,
				r.getWidth() + 2 * d, r.getHeight() + 2 * d);
	}

	/**
	 * Keeps only the pairs for which overlaps(d) still holds at the nodes' current positions.
	 */
	private void filterOverlaps(YList results, double d) {
		for (YCursor c = results.cursor(); c.ok(); ) {
			if (!((OverlapPair)c.current()).overlaps(d)) {
				results.removeAt(c);
			}
			c.next();
		}
	}

	private YList findIntersections(NodeCursor nc, double d) {
		YList input = new YList();
		
		// Each box grows by half the spacing, so two boxes meet when their gap equals d; for
		// example d=20 grows each side by 10.
		d = d * 0.5;
		while ( nc.ok() ) {
			Node n = nc.node();
			input.add(new NodeBox(n, inflate(g.getRectangle(n),d)));
			nc.next();
		}
		
		OverlapCollector oc = new OverlapCollector();
		IntersectionAlgorithm.intersect(input, oc);
		
		return oc.getResults();
	}

	/**
	 * Marks the pinned nodes and the nodes with the smallest span along the
	 * node sequence as circle nodes, at least <code>minCircleCount</code> of them.
	 */
	private void selectNodes(int minCircleCount, int limit) {
		NodeMap spans = g.createNodeMap();
		int n = g.N();
		// Pinned nodes are pre-marked here and later get a span of -1, which sorts them first.
		if (this.pinnedNodes != null) {
			for (Iterator it = pinnedNodes.iterator(); it.hasNext();) {
				Node pinned = (Node)it.next();
				placedNodes.setBool(pinned, true);
			}
		}
		Node[] nodes = layoutNodes.toNodeArray();
		NodeMap indices = g.createNodeMap();
		int index = 0;
		for (NodeCursor nc = layoutNodes.nodes(); nc.ok(); nc.next()) {
			indices.setInt(nc.node(), index);
			index++;
		}
		// In a tree each leaf gets span 0, and any span of 0 or less is selected below regardless
		// of the count.
		boolean tree = Trees.isTree(g);
		for (int k = 0; k < nodes.length; k++) {
			Node node = nodes[k];
			if (placedNodes.getBool(node)) {
				spans.setInt(node, -1);
			} else if (tree && node.degree() == 1) {
				spans.setInt(node, 0);
			} else {
				// sum of the cyclic distances to all neighbors in the sequence
				int span = 0;
				for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
					int other = indices.getInt(ec.edge().opposite(node));
					int distance;
					if (k > other) {
						// Cyclic gap minus one. Example with n=10, k=1 and a neighbor at index 8:
						// min(7, 3)-1 = 2, while neighbors adjacent in the sequence add 0.
						distance = Math.min(k - other, other + n - k) - 1;
					} else {
						distance = Math.min(other - k, n + k - other) - 1;
					}
					span += distance;
				}
				spans.setInt(node, span);
			}
		}
		// Sorts in ascending span order, so nodes whose neighbors lie close in the sequence come
		// first.
		Arrays.sort(nodes, Comparators.createIntDataComparator(spans));
		int selected = 0;
		for (int k = 0; k < limit; k++) {
			Node node = nodes[k];
			// Takes the first minCircleCount nodes in span order, plus any later node with a span
			// of 0 or less.
			if (selected < minCircleCount || spans.getInt(node) <= 0) {
				placedNodes.setBool(node, true);
				selected++;
			}
		}
		NodeList selectedNodes = new NodeList();
		// Collected in layoutNodes order, so the circle keeps the sequence order.
		for (NodeCursor nc = layoutNodes.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			if (placedNodes.getBool(node)) {
				selectedNodes.add(node);
			}
		}
		this.circleNodes = selectedNodes;
		if (circleNodes.size() <= limit) {
			insertRemainingNodes();
		}
		g.disposeNodeMap(spans);
		g.disposeNodeMap(indices);
	}

	/**
	 * Inserts free nodes into the circle when their two circle neighbors
	 * are adjacent on it, until no more nodes can be inserted.
	 */
	private void insertRemainingNodes() {
		// Nothing is left to insert once every node is on the circle.
		if (circleNodes.size() >= nodeCount) {
			return;
		}
		NodeList freeNodes = new NodeList();
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			if (!placedNodes.getBool(node)) {
				freeNodes.add(node);
			}
		}
		boolean changed;
		do {
			changed = false;
			for (NodeCursor nc = freeNodes.nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();
				NodeList placedNeighbors = new NodeList();
				for (NodeCursor nbc = node.neighbors(); nbc.ok(); nbc.next()) {
					Node neighbor = nbc.node();
					if (placedNodes.getBool(neighbor)) {
						placedNeighbors.add(neighbor);
					}
				}
				// Only a node with exactly two circle neighbors that are adjacent on the circle,
				// in either direction, is inserted between them. Example: circle A,B,C with free X
				// joined to B and C becomes A,B,X,C. Passes repeat because each insertion can make
				// other nodes qualify.
				if (placedNeighbors.size() == 2) {
					Node first = placedNeighbors.firstNode();
					Node last = placedNeighbors.lastNode();
					ListCell firstCell = circleNodes.findCell(first);
					ListCell lastCell = circleNodes.findCell(last);
					if (circleNodes.cyclicSucc(firstCell) == lastCell) {
						circleNodes.insertAfter(node, firstCell);
						placedNodes.setBool(node, true);
						freeNodes.remove(node);
						changed = true;
					} else if (circleNodes.cyclicSucc(lastCell) == firstCell) {
						circleNodes.insertAfter(node, lastCell);
						placedNodes.setBool(node, true);
						freeNodes.remove(node);
						changed = true;
					}
				}
				if (circleNodes.size() >= nodeCount) {
					return;
				}
			}
		} while (changed);
	}

	/**
	 * Scales only the non-circle nodes about the origin, leaving the circle in place.
	 */
	private void scaleFreeNodes(double f) {
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			if (!placedNodes.getBool(n)) {
				double cx = g.getCenterX(n);
				double cy = g.getCenterY(n);
				g.setCenter(n, cx * f, cy * f);
			}
		}
	}
	
	/**
	 * The intersection search passes NodeBox objects, and each reported pair is kept as an
	 * OverlapPair of their nodes.
	 */
	class OverlapCollector implements IntersectionAlgorithm.IntersectionHandler {
		
		private YList results = new YList();
		/**
		 * @return the results
		 */
		public YList getResults() {
			return results;
		}

		public void checkIntersection(Object obj1, Object obj2) {
			NodeBox n1 = (NodeBox)obj1;
			NodeBox n2 = (NodeBox)obj2;
			
			results.add(new OverlapPair(n1.getNode(), n2.getNode()));
		}
	}

	/**
	 * The box is fixed when created, which is why OverlapPair re-reads the current rectangles.
	 */
	static class NodeBox implements PlaneObject {
		
		private Node node;
		private YRectangle box;
		
		NodeBox(Node n, YRectangle b) {
			this.node = n;
			this.box = b;
		}
		
		/**
		 * @return the node
		 */
		public Node getNode() {
			return node;
		}
		
		public YRectangle getBoundingBox() {
			return box;
		}
	}
	
	class OverlapPair {
		Node from;
		Node to;
		
		OverlapPair(Node f, Node t) {
			this.from = f;
			this.to = t;			
		}
		
		/**
		 * Uses the nodes' current rectangles, so moves made after the pair was found count; a
		 * minDist of zero or less falls back to a plain intersection test.
		 */
		boolean overlaps(double minDist) {
			if (minDist > 0) {			
				return e.c(g.getRectangle(from), 
						g.getRectangle(to)) < minDist;
			} else {
				return YRectangle.intersects(g.getRectangle(from),
						g.getRectangle(to));
			}
		}
	}
	
	/**
	 * Largest center distance from the origin; for example centers (30,40) and (0,10) give 50, and
	 * an empty graph gives 0.
	 */
	private double getMaxRadius() {
		double r = 0;
		for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			double cx = g.getCenterX(n);
			double cy = g.getCenterY(n);
			r = Math.max(r, Math.sqrt(cx*cx+cy*cy));
		}
		return r;
	}
	/**
	 * Marks all nodes whose distance to the origin is at least
	 * <b>radius - dia</b> as placed and makes the placed nodes, sorted
	 * by their angle around the origin, the circle nodes.
	 * 
	 * @param radius
	 * @param dia
	 */
	private void sortOuterNodes(double radius, double dia) {
		// Nodes already marked stay in the list even if they lie inside the cutoff.
		NodeList outerNodes = new NodeList();
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node x = nc.node();

			double cx = g.getCenterX(x);
			double cy = g.getCenterY(x);
			double r = Math.sqrt(cx * cx + cy * cy);
			if (r >= radius - dia) 	{
				placedNodes.setBool(x, true);
			}
			if (placedNodes.getBool(x)) {
				outerNodes.add(x);
			}
		}
		
		// atan2 yields angles in (-π, π], so the list runs counterclockwise starting just below
		// the negative x-axis.
		Collections.sort(outerNodes, new Comparator() {
	          public int compare(Object o1, Object o2) {
	              final Node n1 = (Node)o1;
	              final Node n2 = (Node)o2;
	              final double a1 = Math.atan2(g.getCenterY(n1), 
	            		  g.getCenterX(n1));
	              final double a2 = Math.atan2(g.getCenterY(n2),
	            		  g.getCenterX(n2));
	              if (a1 < a2) {
	            	  return -1;
	              }
	              if (a1 > a2) {
	            	  return 1;
	              }
	              return 0;
	          }
	    });
				
		this.circleNodes = outerNodes;		
	}
	
	/**
	 * Places the nodes on a circle with the fixed radius and arranges
	 * the remaining nodes inside it.
	 */
	void placeNodesEvenly(NodeCursor nc, double angleOffset) {

		// Created here and disposed on both return paths.
		placedNodes = g.createNodeMap();
		this.layoutNodes = new NodeList(nc);
		
		zb ol = new zb(false);
		eb etdc = new eb();
		ol.b(etdc);
		ol.p(true);		
		ol.i(new NodeSizeStage());
		ol.i(new CircleNodeStage());
		
		nodeCount = g.N();
		
		if (!this.organicFirst) {
			// Selects at least 8 circle nodes, with all nodes allowed as candidates.
			selectNodes(8, this.nodeCount);
			// If selection puts every node on the circle, the superclass places all of them
			// evenly.
			if (g.N() <= 8
					|| g.N() <= this.circleNodes.size()) {
				setInitialAngle(Math.PI / g.N());
				super.placeNodesEvenly(layoutNodes.nodes(), 0);
				this.circleNodes = layoutNodes;
				g.disposeNodeMap(placedNodes);
				return;
			}
			setInitialAngle(Math.PI / this.circleNodes.size());
			super.placeNodesEvenly(circleNodes.nodes(), 0);
			clearUnplacedNodes();
			double minRadius = this.fixedRadius;
			// Example: a fixed radius of 300 with 100 nodes gives a spacing of 30.
			double d = minRadius / Math.sqrt(g.N()); 
			layoutWithSpacing(ol, minRadius, etdc, d);
		} else {
			this.layoutOrganically(ol, etdc);
			this.layoutWithSpacing(ol, this.fixedRadius, etdc,
					this.fixedRadius/Math.sqrt(g.N()));
		}
		
		g.disposeNodeMap(placedNodes);
	}


	/**
	 * Needs placedNodes to exist; every unmarked node is moved to the origin.
	 */
	void clearUnplacedNodes() {
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node x = nc.node();
			if (!placedNodes.getBool(x)) {			
				g.setCenter(x, 0, 0);
			}
		}
	}
	
	private void refineLayout() {		
		YPoint pLast = computeCentroid(g.nodes());		
		double distAvg = 0;
		double sdTmp = 0;
		double n = g.N();
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node x = nc.node();
			YPoint p = g.getCenter(x);
			double d = pLast.distanceTo(p);
			distAvg += d;
			sdTmp += d*d;
		}
		
		// Sample variance computed as (nΣd² − (Σd)²)/(n(n−1)); for distances 9, 10 and 11 this is
		// (906−900)/6 = 1. Rounding can make it negative, hence the clamp below.
		double sd = (n*sdTmp - distAvg*distAvg) / (n*(n-1));
		distAvg = distAvg/n;
		if (sd < 0) {
			sd = 0;
		}
		double standardDev = Math.sqrt(sd);
		
		NodeList outNodes = new NodeList();
		
		// Nodes more than two standard deviations from the mean distance are hidden; with a
		// deviation of 0.1 or less none are.
		if (standardDev > 0.1) {
			for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
				Node x = nc.node();
				YPoint p = g.getCenter(x);
				double d = pLast.distanceTo(p);
				if (d < distAvg - 2 * standardDev || d > distAvg + 2*standardDev) {
					outNodes.add(x);
				}
			}
		}
			
		// hide nodes not lying near the circle
		GraphHider gh = new GraphHider(g);
		// Hiding keeps outliers away from the placer; unhideAll restores them after the placement.
		gh.hide(outNodes);
		
		// re-layout on circle, outNodes hidden
		CircularNodePlacer pl = new CircularNodePlacer();
		pl.setSkipSingleCycle(true);
		pl.setCenter(pLast);
		pl.setPlacedNodes(this.placedNodes);

		pl.setAutoRadius(false);
		// The circle keeps the mean distance from the centroid as its radius.
		pl.setFixedRadius(distAvg);
		pl.setRadiusOffset(distAvg);
		pl.setSkipSingleCycle(true);
		
		pl.doLayout(g);
		NodeList sortedNodes = pl.getSortedNodes();
		gh.unhideAll();

		// Centroid and mean radius are recomputed from the newly placed circle.
		pLast = computeCentroid(sortedNodes.nodes());		
		distAvg = 0;
		n = sortedNodes.size();
		for (NodeCursor nc = sortedNodes.nodes(); nc.ok(); nc.next()) {
			Node x = nc.node();
			YPoint p = g.getCenter(x);
			double d = pLast.distanceTo(p);
			
			distAvg += d;
		}
		distAvg = distAvg / n;
		
		for (NodeCursor nc = g.nodes(); nc.ok(); ) {
			Node x = nc.node();
			YPoint p = g.getCenter(x);
			double d = pLast.distanceTo(p);
			
			// Any node, including the ones hidden earlier, counts as a circle node if its distance
			// is at least the mean minus maxNodeSize.
			if (d >= distAvg - maxNodeSize) {
				this.placedNodes.setBool(x, true);
			}
			nc.next();
		}
		
		if (this.pinnedNodes != null) {
			for (Iterator it = pinnedNodes.iterator(); it.hasNext();) {
				Node n2 = (Node)it.next();
				placedNodes.setBool(n2, true);
			}
		}
		
		this.circleNodes = new NodeList();
		
		NodeSequencer nseq = this.getNodeSequencer();
		// Re-centering the sequencer on the new centroid makes its angular order match the circle.
		if (nseq instanceof SingleCycleLayouter.AngleNodeSequencer) {
			((SingleCycleLayouter.AngleNodeSequencer)nseq).setCenter(
					new YPoint(pLast.getX(), pLast.getY()));
		}
		this.layoutNodes = new NodeList(nseq.nodes(g));
		for (NodeCursor nc = layoutNodes.nodes(); nc.ok(); nc.next())	{
			Node x = nc.node();
			if (this.placedNodes.getBool(x)) {
				circleNodes.addLast(x);
			}
		}
	}

	private YPoint computeBoundingBoxCenter() {
		Rectangle2D bb = LayoutTool.getBoundingBox(g, g.nodes());
		return new YPoint(bb.getCenterX(), bb.getCenterY());
	}

	private YPoint computeCentroid(NodeCursor nc) {
		double cxTmp = 0;
		double cyTmp = 0;
		
		nc.toFirst();
		while (nc.ok()) {
			final Node n = nc.node();
			cxTmp += g.getCenterX(n);
			cyTmp += g.getCenterY(n);
			nc.next();
		}
		
		// An empty cursor gives 0/0, so both coordinates become NaN.
		cxTmp /= (double)nc.size();
		cyTmp /= (double)nc.size();
		
		return new YPoint(cxTmp, cyTmp);
	}

	/**
	 * Sets each node's value to its larger side; for example a 40x20 node gets 40.
	 */
	static class NodeSizeStage implements tb {

		/** Uses the larger node dimension as the node size. */ 
		public void b(gc ctx, rb dp) {
			
			final LayoutGraph lg = dp.h();
			for (NodeCursor nc = lg.nodes(); nc.ok(); nc.next()) {
				final Node tmp = nc.node();
				dp.c(tmp).e(
						Math.max(lg.getWidth(tmp),lg.getHeight(tmp)));
			}		
		}
		
	}
	
	/**
	 * Reads the outer circleNodes when run, so it always sees the current list.
	 */
	class CircleNodeStage implements tb {
		
		/** Sets the value 1.0 on the data of every circle node. */ 
		public void b(gc ctx, rb dp) {
			
			for (NodeCursor nc = circleNodes.nodes(); nc.ok(); nc.next()) {
				final Node tmp = nc.node();
				dp.c(tmp).c(1.0);
			}		
		}
		
	}
	
	class WeightedForceModel extends xb {

		public y.layout.organic.b.g b(y.layout.organic.b.h dp,
				gc ctx, ab result) {				
			// Stores result.f() per node in nodeWeights, which exists only during
			// layoutCircularPass.
			super.b(dp, ctx, result);
			nodeWeights.setDouble(dp.n(), result.f());			
			return result;
		}
	}
	
	/**
	 * Enlarges the circle radius when the weighted pull of the free nodes
	 * is strong enough and moves the circle nodes out accordingly.
	 */
	class RadialPullStage implements tb {
		
		/**
		 * Threshold that the energy must reach before the radius grows.
		 */
		private double t;
		/**
		 * Current circle radius; it grows with each accepted step.
		 */
		private double kRadius;
		
		public double getThreshold() {
			return t;
		}

		public void setThreshold(double threshold) {
			this.t = threshold;
		}

		public double getRadius() {
			return kRadius;
		}

		public void setRadius(double radius) {
			this.kRadius = radius;
		}

		public void b(gc ctx, rb dp) {
			final Graph lg = dp.h();
			// Without free nodes there is no pull to average.
			if (lg.N() - circleNodes.size() <= 0) {
				return;
			}
			final double strength = 1.0 / dp.f();	
			
			double pull = 0.0;
			for (NodeCursor nc = lg.nodes(); nc.ok(); nc.next()) {
				final Node n = nc.node();
				if (!placedNodes.getBool(n)) {
					final double s = 
						dp.b(n).t() * strength;
					pull += nodeWeights.getDouble(n) * s;
				}
			}
			// Average weighted pull over the free nodes.
			pull = pull / (double)(lg.N()-circleNodes.size());
			
			final double threshold = t;
			final double energy = t * pull * (1-ctx.j());
			
			// Example: t=20, pull 2 and ctx.j() 0.25 give an energy of 30 ≥ 20, so a radius of 100
			// becomes 130 and every circle node's data is scaled by 1.3. The factor 1−ctx.j()
			// shrinks the energy as j grows.
			if (pull != 0 && energy >= threshold) {
				final double lastRadius = kRadius;
				kRadius = kRadius + energy;
				forceModel.t(kRadius);
				double fd = kRadius / lastRadius;
				for (NodeCursor nc = circleNodes.nodes(); nc.ok(); nc.next()) {
					rb._b p = dp.c(nc.node());
					p.b(p.e()*fd,p.j()*fd,0.0);
				}
			}
		}
	}	
}
