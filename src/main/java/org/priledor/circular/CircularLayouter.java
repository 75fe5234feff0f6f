package org.priledor.circular;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.AffineLine;
import y.geom.Geom;
import y.geom.IntersectionAlgorithm;
import y.geom.PlaneObject;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.NodeLabelLayout;
import y.layout.SelfLoopLayouter;
import y.layout.grouping.GroupNodeHider;
import y.layout.transformer.GraphTransformer;
import y.layout.tree.BalloonLayouter;
import y.util.D;
import y.util.IntValueSettable;
import y.util.Maps;

/**
 * Layouter that places the nodes of a graph on circles.
 * <br>
 * The nodes are partitioned into groups (biconnected components, custom groups
 * or a single cycle, see {@link #setLayoutStyle(byte)}). Each group is laid out
 * on a circle and the circles are arranged by a balloon layouter.
 * <br>
 * Features: <ul>
 * <li> Layout of biconnected components, custom groups or a single cycle </li>
 * <li> Optional consideration of node labels </li>
 * <li> Optional <em>Sketch</em> mode that tries to keep the edge directions of the input </li>
 * </ul>
 */
public class CircularLayouter extends CanonicMultiStageLayouter {
    private static final double EPSILON = 0.00001; // compensate for floating point inaccuracies
    
    /**
     * DataProvider key that is used for an integer id for the cycles
     * of the node groups. Each node's holder object that implements
     * <code>IntValueSettable</code> receives the id of its cycle.
     */
    public static final Object CIRCLE_ID_HOLDER_DPKEY
        = "y.layout.circular.CircularLayouter.CIRCLE_ID_HOLDER_DPKEY";

    /**
     * Layout style constant for biconnected components.
     * @see #setLayoutStyle(byte)
     */
    public static final byte BCC_COMPACT = 0;

    /**
     * Layout style constant for biconnected components that are drawn in isolation.
     * @see #setLayoutStyle(byte)
     */
    public static final byte BCC_ISOLATED = 1;

    /**
     * Layout style constant indicating that the nodes are grouped by custom groups.
     * @see #setLayoutStyle(byte)
     * @see #CIRCULAR_CUSTOM_GROUPS_DPKEY
     * @see #CIRCLE_ID_HOLDER_DPKEY
     */
    public static final byte CIRCULAR_CUSTOM_GROUPS = 2;

    /**
     * Layout style constant indicating that all nodes are placed on one cycle.
     * @see #setLayoutStyle(byte)
     * @see #CIRCULAR_CUSTOM_GROUPS_DPKEY
     * @see #CIRCLE_ID_HOLDER_DPKEY
     */
    public static final byte SINGLE_CYCLE = 3;    

    /**
     * DataProvider key that is used to assign each node of the input graph
     * to a custom group.
     * @see #CIRCULAR_CUSTOM_GROUPS
     */
    public static final Object CIRCULAR_CUSTOM_GROUPS_DPKEY
        = NodeGroupGraph.CUSTOM_GROUPS_KEY;

    /**
     * Partition layout style, see
     * {@link org.priledor.circular.CircularLayouter#setPartitionLayoutStyle(byte)}.
     */
    public static final byte PARTITION_LAYOUTSTYLE_CYCLIC = 0;
    /**
     * Partition layout style, see
     * {@link org.priledor.circular.CircularLayouter#setPartitionLayoutStyle(byte)}.
     */
    public static final byte PARTITION_LAYOUTSTYLE_DISK   = 1;
    /**
     * Partition layout style, see
     * {@link org.priledor.circular.CircularLayouter#setPartitionLayoutStyle(byte)}.
     */
    public static final byte PARTITION_LAYOUTSTYLE_ORGANIC= 2;

    /** distance by which the circle radius is reduced in the second shrinking pass */
    private static final int RADIUS_SHIFT_TERM = 5;
   
    private static final int SECOND_PASS_ITERATIONS = 10;
    private static final int FIRST_PASS_ITERATIONS = 20;
    private static final double SHRINK_FACTOR = 0.9;
   
    private byte layoutStyle = BCC_COMPACT;
    private LayoutGraph layoutGraph;

    private SingleCycleLayouter singleCycleLayouter;
    private SortedBalloonLayouter balloonLayouter;
    
    private byte partitionLayoutStyle = PARTITION_LAYOUTSTYLE_CYCLIC;

    private boolean fromSketchMode = false;
    private boolean placeChildrenOnCommonRadius = true;
    
    private boolean considerNodeLabels = false;
    private NodeMap originalNodeSizes;

    public boolean isConsiderNodeLabelsEnabled() {
        return considerNodeLabels;
    }

    public void setConsiderNodeLabelsEnabled(boolean enabled) {
        this.considerNodeLabels = enabled;
    }
    

    public boolean isPlaceChildrenOnCommonRadiusEnabled() {
        return placeChildrenOnCommonRadius;
    }
    
    public void setPlaceChildrenOnCommonRadiusEnabled(boolean enabled) {
        this.placeChildrenOnCommonRadius = enabled;
    }
    
    /**
     * Enables or disables the <em>Sketch</em> style influenced layout mode, which means that
     * this stage tries to preserve the directions of the edges as in the original graph.
     */
    public void setFromSketchModeEnabled(boolean enabled) {
        this.fromSketchMode = enabled;
    }
    
    /**
     * Indicates whether the <em>Sketch</em> style influenced layout mode is enabled or not.
     */
    public boolean isFromSketchModeEnabled() {
        return fromSketchMode;
    }
    
    /**
     * Creates a new instance of the CircularLayouter class. 
     */
    public CircularLayouter() {
        super();
        
        if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_CYCLIC) {
            singleCycleLayouter = new SingleCycleLayouter();
        }
        if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_DISK) {
            singleCycleLayouter = new CircularLayouter2();
            ((CircularLayouter2)singleCycleLayouter).setOrganicFirst(false);
        }
        if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_ORGANIC) {
            singleCycleLayouter = new CircularLayouter2();
            ((CircularLayouter2)singleCycleLayouter).setOrganicFirst(true);
        }
        
        balloonLayouter = new SortedBalloonLayouter();
        ((SelfLoopLayouter)getSelfLoopLayouter()).setLayoutStyle((byte) 1);
        LayoutStage ghLayouter = getGroupNodeHider();
        if (ghLayouter instanceof GroupNodeHider) {
            ((GroupNodeHider)ghLayouter).setHidingEmptyGroupNodes(false);
        }
    }
    
  
    public void setMaximalDeviationAngle(int angle) {
        balloonLayouter.setCurrentRadius(angle);
    }

    public int getMaximalDeviationAngle() {
        return (int) balloonLayouter.getCurrentRadius();
    }

    /**
     * Configures the layout style. The default setting is <code>BCC_COMPACT</code>.
     * The following styles are available: <ul>
     * <li><code>BCC_COMPACT</code></li>
     * <li><code>BCC_ISOLATED</code></li>
     * <li><code>CIRCULAR_CUSTOM_GROUPS</code></li>
     * <li><code>SINGLE_CYCLE</code></li>
     * </ul>
     * @see #BCC_COMPACT
     * @see #BCC_ISOLATED
     * @see #CIRCULAR_CUSTOM_GROUPS
     * @see #SINGLE_CYCLE
     * @see #CIRCULAR_CUSTOM_GROUPS_DPKEY
     * @see #CIRCLE_ID_HOLDER_DPKEY
     */
    public void setLayoutStyle(byte layoutStyle)
    {
        this.layoutStyle = layoutStyle;
    }

    /**
     * The currently configured layout style.
     * @return the configured layout style.
     * @see #BCC_COMPACT
     * @see #BCC_ISOLATED
     * @see #CIRCULAR_CUSTOM_GROUPS
     * @see #SINGLE_CYCLE
     */
    public byte getLayoutStyle()
    {
        return layoutStyle;
    }

    /**
     * Gets the cycle layouter.
     * @return the layouter used to lay out the nodes of a single group
     * @see #getBalloonLayouter()
     */
    public SingleCycleLayouter getSingleCycleLayouter() {
        return singleCycleLayouter;
    }

    /**
     * Gets the balloon layouter which is used to arrange the groups.
     * @return the balloon layouter
     * @see #getSingleCycleLayouter()
     */
    public BalloonLayouter getBalloonLayouter() {
        return balloonLayouter;
    }
    
    /**
     * Gets the PartitionLayoutStyle which specifies what kind of layouter is
     * applied to partition subgraphs.
     * @return one of <code>PARTITION_LAYOUTSTYLE_CYCLIC</code>,
     *    <code>PARTITION_LAYOUTSTYLE_DISK</code> or <code>PARTITION_LAYOUTSTYLE_ORGANIC</code>.  
     */
    public byte getPartitionLayoutStyle() {
        return partitionLayoutStyle;
    }
    
    /**
     * Configures the layout style used for partitions subgraphs.
     * @param layoutStyle must be either <code>PARTITION_LAYOUTSTYLE_CYCLIC</code>,
     *   <code>PARTITION_LAYOUTSTYLE_DISK</code> or <code>PARTITION_LAYOUTSTYLE_ORGANIC</code>.
     *   The default value is <code>PARTITION_LAYOUTSTYLE_CYCLIC</code>. 
     */
    public void setPartitionLayoutStyle(byte layoutStyle) {
        this.partitionLayoutStyle = layoutStyle;
        if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_CYCLIC) {
            singleCycleLayouter = new SingleCycleLayouter();
        }
        if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_DISK) {
            singleCycleLayouter = new CircularLayouter2();
            ((CircularLayouter2)singleCycleLayouter).setOrganicFirst(false);
        }
        if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_ORGANIC) {
            singleCycleLayouter = new CircularLayouter2();
            ((CircularLayouter2)singleCycleLayouter).setOrganicFirst(true);
        }        
    }

    public boolean canLayoutCore( LayoutGraph graph ) {
        return true;
    }
    
    /**
     * Augments the specified graph with DataProvider information that assigns
     * all nodes belonging to the same cycle with a unique id.
     */
    private void assignCircleIds(LayoutGraph graph, NodeGroupGraph ngg) {
        DataProvider circleIdHolder = graph.getDataProvider(CIRCLE_ID_HOLDER_DPKEY);
        int nextId = 0;
        if (circleIdHolder != null) {
            if (ngg != null)  {
                ngg.hideAllPartitions();
                NodeCursor nc = ngg.nodes();
                while (nc.ok()) {
                    Node ncActive =  nc.node();
                    ngg.unhidePartition(ncActive);
                    NodeCursor oncs = graph.nodes();
                    while (oncs.ok()) {
                        Object holder = circleIdHolder.get(oncs.node());
                        if (holder instanceof IntValueSettable) {
                            ((IntValueSettable)holder).setValue(nextId);
                        }
                        oncs.next();
                    }
                    nextId++;
                    ngg.hidePartition(ncActive);   
                    nc.next();
                }
                ngg.unhideAllPartitions();
            } else {
                NodeCursor oncs = graph.nodes();
                while (oncs.ok()) {
                    Object holderObj = circleIdHolder.get(oncs.node());
                    if (holderObj instanceof IntValueSettable) {
                        ((IntValueSettable)holderObj).setValue(nextId);
                    }
                    oncs.next();
                }
            }
        }
    }
    
    /**
     * Executes this layouter on the specified Graph.
     * With layout style <code>SINGLE_CYCLE</code> all nodes are placed by the
     * single cycle layouter. Otherwise the nodes are partitioned into groups,
     * the cycle of each group is laid out one by one and the groups are
     * arranged by the balloon layouter.
     * @param graph the input graph.
     */
    public void doLayoutCore(LayoutGraph graph) {
        if (graph.nodeCount() < 2) {
            return;
        }
        this.layoutGraph = graph;

        singleCycleLayouter.setFromSketchModeEnabled(fromSketchMode);
        balloonLayouter.setFromSketchModeEnabled(fromSketchMode);
        
        originalNodeSizes = graph.createNodeMap();
        
        if (getLayoutStyle() == SINGLE_CYCLE) {
            // consideration of labels?
            NodeMap labels = null;
            if (considerNodeLabels) {
                labels = createLabelBoxMap();
                adjustNodeSizesForLabels(labels);
            }
            
            // perform single cycle layout
            singleCycleLayouter.doLayoutCore(graph);
            
            // must adjust placement because of labels?
            if (considerNodeLabels) {
                restoreNodeSizes();
                NodeList circle = new NodeList(graph.nodes());
                NodeList outerCircle = circle;
                if (singleCycleLayouter instanceof CircularLayouter2) {
                    outerCircle = ((CircularLayouter2)singleCycleLayouter).getCircleNodes();
                }
                
                adjustCircleCenters(outerCircle, circle, labels);
            }
            
            assignCircleIds(graph, null);
            if (SingleCycleLayouter.z) {
                layoutCycles();
            }
        } else {
            // perform circular layout
            layoutCycles();
        }
        graph.disposeNodeMap(originalNodeSizes);
    }

    
    /**
     * Creates a NodeMap holding Lists of NodeLabelBox objects for each node of layoutGraph.
     */
    private NodeMap createLabelBoxMap() {
        NodeMap map = Maps.createHashedNodeMap();
        
        for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
            Node activeNode = nc.node();
            YRectangle bbox = layoutGraph.getRectangle(activeNode);
            NodeLabelLayout[] nodeLabels = layoutGraph.getNodeLabelLayout(activeNode);
            YList boxes = new YList(); // boxes of nodes labels
            for (int j = 0; j < nodeLabels.length ; j++) {
                YRectangle labelBB = nodeLabels[j].getBox();

                if (!bbox.contains(labelBB)) {
                    // the label box intersects or lies completely outside of the node
                    boxes.add(new NodeLabelBox(null, activeNode, labelBB));
                }
            }
            map.set(activeNode, boxes);
        }
        
        return map;
    }

    /**
     * Moves the nodes of the main cycle towards the cycle center as long as
     * no node or label overlaps occur.
     */
    private void adjustCircleCenters(NodeList main, NodeList subCycle, NodeMap labels) {
        if (main.size() < 2) {
            return;
        }
        // mark the nodes of the main cycle
        NodeMap priority = Maps.createHashedNodeMap();
        NodeCursor nc = main.nodes();
        for (; nc.ok(); nc.next()) {
            priority.setBool(nc.node(), true);
        }
        nc = main.nodes();
        
        YPoint main_center = computeCircleCenter(nc, layoutGraph);
        
        double distance = YPoint.distance(main_center,  layoutGraph.getCenter(main.firstNode()));
        NodeMap scaledMap = Maps.createHashedNodeMap();
        
        // number of iterations of the first pass
        int iterations = FIRST_PASS_ITERATIONS;
        // radius scaling factor 
        double factor = SHRINK_FACTOR;
        
        // shrink as long as no overlap occurs, then restore the last centers without overlap
        for (int i = 0; i < iterations && !scaleCentersWithoutOverlap(subCycle, priority, labels, main_center, factor, scaledMap); i++) {
        }
        
        applyCenters(main, scaledMap);
        
        iterations = SECOND_PASS_ITERATIONS;
        factor = 1.0 - RADIUS_SHIFT_TERM / distance;
        for (int i = 0; i < iterations && !scaleCentersWithoutOverlap(subCycle, priority, labels, main_center, factor, scaledMap); i++) {
        }

        applyCenters(main, scaledMap);
    }
        
    /**
     * Sets the centers of the given nodes to the points stored in the map.
     */
    private void applyCenters(NodeList subCycle, NodeMap centers_map) {
        for (NodeCursor nc = subCycle.nodes(); nc.ok(); nc.next()) {
            Node c =  nc.node();
            YPoint dc = (YPoint)centers_map.get(c);
            layoutGraph.setCenter(c, dc);
        }
    }
    
    private static YRectangle inflateRectangle(YRectangle rect, double amount) {
        return new YRectangle(rect.getX() - amount, rect.getY() - amount,
                rect.getWidth() + 2 * amount, rect.getHeight() + 2 * amount);
    }
    
    /**
     * Scales the positions of the prioritized nodes of subCycle relative to mainCenter
     * by factor. The previous centers of these nodes are stored in the map table.
     * @return true if there was at least one overlap using the specified factor
     */
    private boolean scaleCentersWithoutOverlap(NodeList subCycle, NodeMap priority, NodeMap labelMap, YPoint mainCenter, double factor, NodeMap centers_map) {
        double minDistance = singleCycleLayouter.getMinimalNodeDistance();
        double minLabelDistance = Math.min(minDistance, 2);
        
        YList circleObjects = new YList();

        for (NodeCursor nc1 = subCycle.nodes(); nc1.ok(); nc1.next()) {
            Node c1 =  nc1.node();

            if (priority.getBool(c1)) {
                YPoint center = layoutGraph.getCenter(c1);
                centers_map.set(c1, center);
                center = new YPoint((center.getX()-mainCenter.getX())*factor, (center.getY()-mainCenter.getY())*factor);
                layoutGraph.setCenter(c1, center);
            }
            // adjust bounding box for intersection computations
            YRectangle nodeBBox = layoutGraph.getRectangle(c1);
            
            circleObjects.add(new CircleObject(
                    inflateRectangle(nodeBBox, minDistance * 0.5), 
                    nodeBBox, c1,
                    CircleObject.TYPE_NODE));

            // add label boxes to circle objects list
            YList boxes = (YList)labelMap.get(c1);
            if (boxes != null) {
                for (YCursor cur = boxes.cursor(); cur.ok(); cur.next()) {
                    YRectangle labelBB = ((NodeLabelBox)cur.current()).getAbsoluteBox();
                    
                    circleObjects.add(new CircleObject(
                            inflateRectangle(labelBB, minLabelDistance * 0.5), 
                            labelBB, c1,
                            CircleObject.TYPE_LABEL));
                }
            }
        }

        OverlapDetector oh = new OverlapDetector(minDistance, minLabelDistance, priority);
        IntersectionAlgorithm.intersect(circleObjects, oh);

        return oh.hasIntersection();
    }
    
    private static YPoint computeCircleCenter(NodeCursor cycle, LayoutGraph graph) {
        if (cycle.size() < 2) {
            return null;
        }
            
        if (cycle.size() == 2) { 
            // segment
            YPoint p0 = graph.getCenter(cycle.node());
            cycle.next();
            YPoint p1 = graph.getCenter(cycle.node());
            return YPoint.midPoint(p0, p1);
        } else {
            YPoint p0 = graph.getCenter(cycle.node());
            cycle.next();
            YPoint p1 = graph.getCenter(cycle.node());
            cycle.next();
            YPoint p2 = graph.getCenter(cycle.node());

            YVector v10 = new YVector(p0, p1);
            YVector v12 = new YVector(p1, p2);
                
            AffineLine l0 = new AffineLine(YPoint.midPoint(p0, p1), YVector.orthoNormal(v10));
            AffineLine l1 = new AffineLine(YPoint.midPoint(p1, p2), YVector.orthoNormal(v12));
                
            return AffineLine.getCrossing(l0, l1);
        }
    }
    
    /*
     * Lays out the cycles of the node groups of the graph and arranges them.
     */
    void layoutCycles() {
        LayoutTool.resetPaths(layoutGraph);
        LayoutTool.resetPorts(layoutGraph);
        
        NodeGroupGraph ngg = new NodeGroupGraph(layoutGraph);
        ngg.build(layoutStyle);
        assignCircleIds(layoutGraph, ngg);
        
        // consideration of labels?
        NodeMap labels = null;
        if (considerNodeLabels) {
            labels = createLabelBoxMap();
            adjustNodeSizesForLabels(labels);
        }
        
        Node enclosingGraphGroupNode = ngg.getRootNode();

        //
        // layout the cycle of each group
        //
        EdgeMap ngg_outAngles = ngg.createEdgeMap();
        
        if (fromSketchMode) {
            computeOutEdgeAngles(ngg, ngg_outAngles);
        }
        
        NodeMap circularGroupNodes = ngg.createNodeMap();

        ngg.hideAllPartitions();
        for (NodeCursor nc = ngg.nodes(); nc.ok(); nc.next()) {
            Node ncActive = nc.node();
            ngg.unhidePartition(ncActive);
            if (layoutGraph.N() > 1) {
                
                if (singleCycleLayouter instanceof CircularLayouter2) {
                    ((CircularLayouter2)singleCycleLayouter).setPinnedNodes(ngg.groupNodeList(ncActive));
                }
                
                if (fromSketchMode) {
                    if (ncActive == enclosingGraphGroupNode) {
                        singleCycleLayouter.setAngleOffset(0d);
                    } else {
                        double angle = normalizeAngle(ngg_outAngles.getDouble(ncActive.firstInEdge()));
                        if (angle > 0) {
                            angle = Math.PI - angle;
                            if (SingleCycleLayouter.z) {
                                angle = -Math.PI - angle;
                            }
                        } else {
                            angle = -Math.PI - angle;
                        }
                        singleCycleLayouter.setAngleOffset(angle);
                    }
                }
                double a = Math.PI / layoutGraph.N();
                singleCycleLayouter.setInitialAngle(a);
                singleCycleLayouter.doLayoutCore(layoutGraph);
                // determine the boundings of the layouted cycle
                // ... and set the group nodes based on that computation
                Rectangle bbox = layoutGraph.getBoundingBox();

                ngg.setSize(ncActive, bbox.width, bbox.height);
                if (singleCycleLayouter instanceof CircularLayouter2) {
                    CircularLayouter2 cl2 = (CircularLayouter2)singleCycleLayouter;
                    NodeList circleNodes = cl2.getCircleNodes();

                    // remember the circle nodes of this group
                    circularGroupNodes.set(ncActive, circleNodes);
                }                               
            } else if (layoutGraph.N() == 1) {
                Node node = layoutGraph.firstNode();
                ngg.setSize(ncActive, layoutGraph.getSize(node));
                layoutGraph.setCenter(node, 0d, 0d);
                if (SingleCycleLayouter.z) {
                    ngg.setSize(ncActive, 1, 1);
                }
            } else {
                ngg.setSize(ncActive, 1, 1);
            }
            ngg.hidePartition(ncActive);
        }
        ngg.unhideAllPartitions();        
        
        NodeMap ngg_childIndices = ngg.createNodeMap();
        EdgeMap ngg_childAngles = ngg.createEdgeMap();
        computeChildIndices(ngg, ngg_childAngles, ngg_childIndices);
        sortOutEdgesByAngle(ngg, ngg_childAngles, ngg_outAngles, enclosingGraphGroupNode);
        
        double rotationAngle = normalizeEdgeAngles(ngg, enclosingGraphGroupNode, ngg_childAngles, ngg_outAngles);

        //
        // position the group nodes according to the computed sizes
        //
        balloonLayouter.setMaps(ngg_childAngles, ngg_childIndices);
        if (fromSketchMode) {
            balloonLayouter.setEdgeSortKeys(ngg_outAngles);
        }
        
        balloonLayouter.doLayoutCore(ngg);

        //
        // propagate positions of the children
        //
        propagateChildPositions(ngg, enclosingGraphGroupNode, ngg_childIndices);
        
        if (considerNodeLabels) {
            // restore original node sizes
            restoreNodeSizes();

            // for all group nodes
            for (NodeCursor nc = ngg.nodes(); nc.ok(); nc.next()) {
                Node indexNode = nc.node();

                // layout the children of this group node
                NodeList groupnodes = ngg.groupMembers(indexNode);
                int s = groupnodes.size();
                // no need to calculate center for a single node group
                if (s > 1) {
                    // search for a common center
                    NodeList circle = circularGroupNodes.get(indexNode) != null ? 
                            (NodeList)(circularGroupNodes.get(indexNode)) : groupnodes;
                    adjustCircleCenters(circle, groupnodes, labels);
                }
            }
            // set boundings and correct label centers
            positionNodeGroups(ngg);
        }
        ngg.disposeNodeMap(circularGroupNodes);
        
        boolean placeChildrenOnCommonCircle = placeChildrenOnCommonRadius;
        
        //
        // set labels?
        //
        if (!placeChildrenOnCommonCircle) {
            NodeMap ngg_nodeShape = ngg.createNodeMap();
            ngg.addDataProvider("NODE_SHAPE_DP", ngg_nodeShape);
            
            NodeMap ngg_labels = ngg.createNodeMap();
            ngg.addDataProvider("NODE_TO_LABEL_BOXES", ngg_labels);
            
            for (NodeCursor nc = ngg.nodes(); nc.ok(); nc.next()) {
                Node node = nc.node();
                
                if (ngg.groupMembers(node).size() > 1) { // group node
                    ngg_nodeShape.setInt(node, 1);
                    
                    if (SingleCycleLayouter.z) {
                        ngg_nodeShape.setInt(node, 0);
                    }
                } else {
                    ngg_nodeShape.setInt(node, 0);
                }
                
                ngg_labels.set(node, new YList());
            }
            
            // store multi-edges to update edge path afterwards
            EdgeMap multiEdges = ngg.createEdgeMap();
            ngg.addDataProvider("EDGE_TO_MULTI_EDGES", multiEdges);
            for (EdgeCursor ec = ngg.edges(); ec.ok(); ec.next()) {
                Edge edge = ec.edge();
                EdgeList toMerge = ngg.parallelEdges(edge);
                
                if (toMerge != null && !toMerge.isEmpty()) {
                    // reroute bundled edges
                    Edge simple = toMerge.popEdge();
                    Node src = edge.source();
                    Node simpleSrc = simple.source();
                    Node realSrc;
                    Node realTgt;
                    if (src == ngg.getGroupNode(simpleSrc)) {
                        realSrc = simple.source();
                    } else {
                        realSrc = simple.target();
                    }
                    if (edge.target() == ngg.getGroupNode(simple.target())) {
                        realTgt = simple.target();
                    } else {
                        realTgt = simple.source();
                    }
                    
                    ngg.setSourcePointRel(edge, layoutGraph.getCenter(realSrc));
                    ngg.setTargetPointRel(edge, layoutGraph.getCenter(realTgt));
                    
                    // collect the segments of the bundled edges
                    YList edgePath = new YList();
                    
                    for (EdgeCursor bec = toMerge.edges(); bec.ok(); bec.next()) {
                        Edge bundled = bec.edge();
                        src = edge.source();
                        simpleSrc = bundled.source();
                        
                        if (src == ngg.getGroupNode(simpleSrc)) {
                            realSrc = bundled.source();
                        } else {
                            realSrc = bundled.target();
                        }
                        
                        Node tgt = edge.target();
                        simpleSrc = bundled.target();
                        
                        if (tgt == ngg.getGroupNode(simpleSrc)) {
                            realTgt = bundled.target();
                        } else {
                            realTgt = bundled.source();
                        }
                        
                        edgePath.add(new h._c(edge, layoutGraph.getCenter(realSrc), layoutGraph.getCenter(realTgt)));
                    }
                    
                    multiEdges.set(edge, edgePath);
                }
            }
            
            // adjust labels informations for NodeLabelBox objects
            if (considerNodeLabels) {
                for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
                    Node node = nc.node();
                    YList boxes = (YList)labels.get(node);
                    
                    if (boxes != null) {
                        YPoint nodeCenter = layoutGraph.getCenter(node);
                        Node holder = ngg.getGroupNode(node);

                        for (YCursor cur = boxes.cursor(); cur.ok(); cur.next()) {
                            YRectangle labelBB = ((NodeLabelBox)cur.current()).getRelativeBox();
                            labelBB = new YRectangle(labelBB.getX() + nodeCenter.getX(), labelBB.getY() +
                                    nodeCenter.getY(), labelBB.getWidth(), labelBB.getHeight());
                            ((YList)ngg_labels.get(holder)).add(labelBB);
                        }
                    }
                }
            }
                
            runBalloonPasses(ngg, balloonLayouter);
            
            ngg.removeDataProvider("NODE_SHAPE_DP");
            ngg.disposeNodeMap(ngg_nodeShape);
            
            ngg.removeDataProvider("NODE_TO_LABEL_BOXES");
            ngg.disposeNodeMap(ngg_labels);
            
            ngg.removeDataProvider("EDGE_TO_MULTI_EDGES");
            ngg.disposeEdgeMap(multiEdges);
        }

        // and communicate the final node positions to the layout graph
        for (NodeCursor nc = ngg.nodes(); nc.ok(); nc.next()) {
            Node cycle = nc.node();
            YPoint circleCenter = ngg.getCenter(cycle);
            for (NodeCursor members = ngg.groupMembers(cycle).nodes(); members.ok(); members.next()) {
                Node ncMember = members.node();
                layoutGraph.setCenter(ncMember,
                        circleCenter.getX()+layoutGraph.getCenterX(ncMember),
                        circleCenter.getY()+layoutGraph.getCenterY(ncMember));
            }
        }

        // rotate all nodes to preserve initial drawing directions?
        if (fromSketchMode && rotationAngle != 0.0) {
            Rectangle2D bounds = LayoutTool.getBoundingBox(layoutGraph, ngg.groupMembers(enclosingGraphGroupNode).nodes());
            double centerX = bounds.getCenterX();
            double centerY = bounds.getCenterY();
            
            GraphTransformer transformer = new GraphTransformer();
            GraphTransformer.translate(layoutGraph, -centerX, -centerY);
            transformer.setOperation(2);
            transformer.setRotationAngle(-rotationAngle);
            transformer.doLayoutCore(layoutGraph);
            GraphTransformer.translate(layoutGraph, centerX, centerY);
        }
        ngg.dispose();
    }
    
    private void adjustNodeSizesForLabels(NodeMap labels) {
        for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) { // all nodes
            Node activeNode = nc.node();
            // merge boundings of node and its label boxes
            YRectangle bb = layoutGraph.getRectangle(activeNode);
            
            for (Iterator it = ((YList)labels.get(activeNode)).iterator(); it.hasNext(); ) {
                YRectangle rect = ((NodeLabelBox)it.next()).getAbsoluteBox();
                bb = e.b(bb, rect);
            }

            originalNodeSizes.set(activeNode, layoutGraph.getSize(activeNode));
            
            YPoint center = layoutGraph.getCenter(activeNode);
            
            // half extents of the merged bounds, symmetric around the node center
            double halfWidth = Math.floor(Math.max(center.getX()-bb.getX(), bb.getX()+bb.getWidth()-center.getX())+EPSILON);
            double halfHeight = Math.floor(Math.max(center.getY()-bb.getY(), bb.getY()+bb.getHeight()-center.getY())+EPSILON);
            
            layoutGraph.setSize(activeNode, 2.0 * halfWidth, 2.0 * halfHeight);
            layoutGraph.setCenter(activeNode, center);
        }
    }

    private void restoreNodeSizes() {
        for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) { // all nodes
            Node activeNode = nc.node();
            
            YPoint center = layoutGraph.getCenter(activeNode);
            layoutGraph.setSize(activeNode, (YDimension)originalNodeSizes.get(activeNode));
            layoutGraph.setCenter(activeNode, center);
        } 
    }
    
    private void positionNodeGroups(NodeGroupGraph ngg) {
        for (NodeCursor nc = ngg.nodes(); nc.ok(); nc.next()) { // all nodes
            Node activeNode = nc.node();
            // merge boundings of the group members, and then translate the group

            YPoint nodeCenter = ngg.getCenter(activeNode);
            NodeList groupNodes = ngg.groupMembers(activeNode); 
            YRectangle bb = null;
            for (NodeCursor ncg = groupNodes.nodes(); ncg.ok(); ncg.next()) {
                bb = e.b(bb, translatedBox(ncg.node(), nodeCenter));
            }
            if (bb == null) {
                continue; // the group of a block of cut nodes has no members to move
            }
            
            ngg.setSize(activeNode, bb);
            ngg.setLocation(activeNode, bb.getLocation());
            
            double dx = nodeCenter.getX() - ngg.getCenterX(activeNode);
            double dy = nodeCenter.getY() - ngg.getCenterY(activeNode);

            // move nodes accordingly
            for (NodeCursor ncg = groupNodes.nodes(); ncg.ok(); ncg.next()) {
                Node n = ncg.node();
                YPoint center = layoutGraph.getCenter(n);
                layoutGraph.setCenter(n, center.getX() + dx, center.getY() + dy);
            }
        }
    }
    
    private YRectangle translatedBox(Node n, YPoint translation) {
        YRectangle box = layoutGraph.getRectangle(n);
        return new YRectangle(translation.getX() + box.getX(), translation.getY() + box.getY(), box.getWidth(), box.getHeight());
    }

    private void runBalloonPasses(NodeGroupGraph ngg, SortedBalloonLayouter balloon) {
        h childLayouter = new h();
        childLayouter.u(balloon.getMinimalEdgeLength());
        childLayouter.t(balloon.getMinimalNodeDistance());
        
        childLayouter.doLayout(ngg);
        childLayouter.doLayout(ngg);
    }
    
    /*
     * Computes for each out edge of the group graph the angle at which it leaves
     * its source group, based on the centers of the groups in the input drawing.
     */
    private void computeOutEdgeAngles(NodeGroupGraph ngg, EdgeMap outAngles) {
        // first, compute a center position for each group node according to the layout of its members
        YPoint[] centers = new YPoint[ngg.N()];
        Node current = null;
        YPoint location = null;
        for (NodeCursor nc = ngg.nodes(); nc.ok(); nc.next()) {
            current = nc.node();
            NodeList nl = ngg.groupMembers(current);
            location = centers[current.index()];
            if (location == null) {
                if (nl.size() > 0) {
                    centers[current.index()] = computeGroupCenter(nl);
                } else {
                    // no members; use the mean center of the adjacent groups
                    double x = 0.0;
                    double y = 0.0;
                    int cnt = 0;
                    for (EdgeCursor ec = current.edges(); ec.ok(); ec.next()) { // all edges
                        Node opposite = ec.edge().opposite(current);
                        location = centers[opposite.index()];
                        if (location == null) {
                            centers[opposite.index()] = computeGroupCenter(ngg.groupMembers(opposite));
                        }
                        x += centers[opposite.index()].getX();
                        y += centers[opposite.index()].getY();
                        cnt++;
                    }
                    centers[current.index()] = new YPoint(x/cnt,y/cnt);
                }
            }
        }
        // now, use the center locations to compute the edge angles
        for (NodeCursor nc = ngg.nodes(); nc.ok(); nc.next()) { // all nodes
            current = nc.node();
            location = centers[current.index()];
            
            double ref_x = location.getX();
            double ref_y = centers[current.index()].getY();
            
            for (Edge e = current.firstOutEdge(); e != null; e = e.nextOutEdge()) { // all out-edges
                EdgeList toMerge = ngg.parallelEdges(e);
                NodeList mergers = new NodeList();
                Node node = null; 

                for (EdgeCursor ec = toMerge.edges(); ec.ok(); ec.next()) {
                    Edge simple = ec.edge();
                    node = ngg.getGroupNode(simple.source());
                    if (node == current) {
                        mergers.add(simple.source());
                        if (SingleCycleLayouter.z) {
                            mergers.add(simple.target());
                        }
                    } else {
                        mergers.add(simple.target());
                    }
                }
                node = current;
                
                // the angle of the first in edge serves as lower bound
                YPoint from = (node.inDegree() > 0) ? centers[node.firstInEdge().source().index()] : null;
                double min_angle = (from == null) ? Math.PI : Math.atan2(from.getY()-ref_y, -(from.getX()-ref_x));
                YPoint to = centers[e.target().index()];
                double angle = Math.atan2(to.getY()-ref_y, -(to.getX()-ref_x));
                if (angle < min_angle) {
                    angle += 2*Math.PI;
                }
                outAngles.setDouble(e, angle);
            }
        }
    }

    /**
     * Sorts the out edges of each node according to the angle at which the edge leaves
     * the parent node, and according to the input angle.
     */
    void sortOutEdgesByAngle(Graph ngg, EdgeMap outAngles, EdgeMap inAngles, Node root) {
        EdgeAngleComparator angleCompare = new EdgeAngleComparator(outAngles, inAngles, root);
        
        for (NodeCursor nc = ngg.nodes(); nc.ok(); nc.next()) { // all nodes
            Node active = nc.node();
            active.sortOutEdges(angleCompare);
        }
    }

    /**
     * Normalizes the edge angles (outgoing, in degrees) of the root and returns
     * the rotation angle that can be used to restore the drawing directions. 
     */
    double normalizeEdgeAngles(NodeGroupGraph ngg, Node outerRoot, EdgeMap outAngles, EdgeMap inAngles) {
        NodeList groupNodes = ngg.groupMembers(outerRoot);
        
        if (groupNodes.size() <= 1) {
            return 0.0;
        }
        
        double outRot = 0.0;
        
        // find the biggest gap between the angles of the outgoing edges and take its middle
        double gap = 0.0;
        double after = 0.0;
        double prv = 0.0;
        EdgeCursor ec;
        for (ec = outerRoot.outEdges(); ec.ok(); ec.next()) { // all out-edges
            Edge e = ec.edge();
            double cur = outAngles.getDouble(e);
            double d = cur-prv;
            if (d > gap) {
                gap = cur-prv;
                after = (prv + cur)/2;
            }
            prv = cur;
        }
        if ((360.0-prv) > gap) {
            after = (360.0 + prv)/2;
        }
        rotateChildren(ngg, outerRoot, after);

        outRot = after;
        ec = outerRoot.outEdges();
        while (ec.ok()) { // all out-edges
            Edge e = ec.edge();
            double a = outAngles.getDouble(e);
            a -= after;
            while (a < 0) {
                a += 360.0;
            }
            outAngles.setDouble(e, a);
            if (fromSketchMode) {
                a = inAngles.getDouble(e);
                a -= Geom.toRadians(after);
                inAngles.setDouble(e, normalizeAngle(a));
            }
            ec.next();
        } 
        outerRoot.sortOutEdges(new EdgeAngleComparator(outAngles, inAngles, outerRoot));

        return outRot;
    }

    /**
     * Propagates node center placements in a "top-down" procedure.
     * @param ncr current node to apply operation
     */
    void propagateChildPositions(NodeGroupGraph ngg, Node ncr, NodeMap ngg_childIndices) {
        YPoint parentCenter = ngg.getCenter(ncr);
        for (EdgeCursor ec = ncr.outEdges(); ec.ok(); ec.next()) { // all "out-edges"
            Edge e = ec.edge();
            Node nc = e.target();
            YPoint childCenter = ngg.getCenter(nc);
            double angle = Geom.toDegrees(Math.atan2(childCenter.getY()-parentCenter.getY(),childCenter.getX()-parentCenter.getX()));
            
            if (ngg_childIndices.get(nc) != null) {
                angle += ngg_childIndices.getDouble(nc);
            }
            
            rotateChildren(ngg, nc, angle);

            propagateChildPositions(ngg, nc, ngg_childIndices);
        }
    }

    /**
     * Rotates each member node of parent around the origin by the given
     * angle.
     * @param degree the rotation angle in degrees
     */
    void rotateChildren(NodeGroupGraph ngg, Node parent, double degree) {
        double angle = Geom.toRadians(degree);

        NodeList group = ngg.groupMembers(parent);
        if (group.size() <= 1) {
            return;
        }
        
        for (NodeCursor nc = group.nodes(); nc.ok(); nc.next()) {
            Node ncc = nc.node();
            double x = layoutGraph.getCenterX(ncc);
            double y = layoutGraph.getCenterY(ncc);
            
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            
            layoutGraph.setCenter(ncc, x*c-s*y, x*s+c*y);
        }
    }
    
    private void debugDumpAngles(Graph ngg, Object msg, EdgeMap outAngles, NodeMap inAngles) {
        D.bug(msg);
        D.bug("nodes: " + ngg.nodeCount());
        for (NodeCursor nc = ngg.nodes(); nc.ok(); nc.next()) { // all nodes
            Node na = nc.node();
            D.bug(na + " inAngle: " + inAngles.get(na));
            for (EdgeCursor ec = na.outEdges(); ec.ok(); ec.next()) { // all out-edges
                Edge e = ec.edge();
                Node node = e.target();
                D.bug(" >" + "edge to " + node + 
                        " outAngle: " + outAngles.get(e));
            }
        }
    }
    
    private void debugDumpGraph(Graph ngg, Object msg) {
        D.bug(msg);
        D.bug("nodes: " + ngg.nodeCount());
        for (NodeCursor nc = ngg.nodes(); nc.ok(); nc.next()) { // all nodes
            Node na = nc.node();
            D.bug(na);
        }
        D.bug("edges: " + ngg.edgeCount());
        for (EdgeCursor ec = ngg.edges(); ec.ok(); ec.next()) { // all edges
            Edge e = ec.edge();
            D.bug(e);
        }
    }

    
    
    /**
     * Maps each node of the layout graph to the index of its group node and
     * computes the edge and node angles of the group graph starting at its root.
     */
    void computeChildIndices(NodeGroupGraph ngg, EdgeMap outAngles, NodeMap childIndices) {
        // maintain lookup between "lower", and "upper" graphs 
        int[] hierarchyIndex = new int[layoutGraph.nodeCount()];
        for (NodeCursor nc = ngg.nodes(); nc.ok(); nc.next()) {
            Node nRoot = nc.node();
            NodeList group = ngg.groupMembers(nRoot);
            for (NodeCursor ncList = group.nodes(); ncList.ok(); ncList.next()) {
                Node nr = ncList.node();
                hierarchyIndex[nr.index()] = nRoot.index();
            }
        }
        
        assignEdgeAngles(ngg, ngg.getRootNode(), hierarchyIndex, outAngles, childIndices);
    }

    void assignEdgeAngles(NodeGroupGraph ngg, Node root, int[] rootGroupMap, EdgeMap outAngles, NodeMap childIndices) {
        int index = root.index();

        double od = childIndices.getDouble(root);
        
        EdgeCursor ec = root.outEdges();
        
        while (ec.ok()) {
            Edge e = ec.edge();
            // find the direction of the e edge by summing up the positions of the merged edges' end points
            EdgeList mergers = ngg.parallelEdges(e);

            NodeList group = ngg.groupMembers(e.target());

            int sz = group.size();
            int thres = 5;
            if (sz > thres && mergers.size() == sz) {
                mergers.remove(0);
            }
            
            double x = 0.0;
            double y = 0.0;
            double tx = 0.0;
            double ty = 0.0;
            
            for (EdgeCursor mec = mergers.edges(); mec.ok(); mec.next()) { // all merged edges
                Edge activeEdge = mec.edge();
                Node realSrc;
                Node realTgt;
                
                int impliedIndex = rootGroupMap[activeEdge.source().index()];
                if (impliedIndex == index) {
                    realSrc = activeEdge.source();
                    realTgt = activeEdge.target();
                } else {
                    realSrc = activeEdge.target();
                    realTgt = activeEdge.source();
                }

                x -= layoutGraph.getCenterX(realSrc);
                y += layoutGraph.getCenterY(realSrc);
                tx -= layoutGraph.getCenterX(realTgt);
                ty += layoutGraph.getCenterY(realTgt);
            }
            
            if (x != 0.0 || y != 0.0) {
                // angle in degrees relative to the angle of the root
                double g = Geom.toDegrees(Math.atan2(y, x));
                g -= od;
                while (g < 0) {
                    g += 360.0;
                }
                outAngles.setDouble(e, g);
            } 
            

            if (tx != 0f || ty != 0f) {
                // remember the direction of the edge end points within the target group (degrees)
                double g = Geom.toDegrees(Math.atan2(ty, tx));
                if (g < 0) g += 360.0;

                childIndices.setDouble(e.target(), g);
            }
            assignEdgeAngles(ngg, e.target(), rootGroupMap, outAngles, childIndices);

            ec.next();
        } 
    }

    public void doLayout(LayoutGraph graph) {
        if (fromSketchMode && isComponentLayouterEnabled()) {
            ((ComponentLayouter)getComponentLayouter()).setStyle((byte) 96);
        }
        // with custom groups, the component layouter is wrapped by an augmenting stage
        if (isComponentLayouterEnabled() && (layoutStyle == CIRCULAR_CUSTOM_GROUPS)) {
            LayoutStage delegate = getComponentLayouter();
            boolean compLayouterEnabled = singleCycleLayouter.isComponentLayouterEnabled();

            
            GroupAugmentationStage gas = new GroupAugmentationStage(delegate);
            gas.setAugmentationEnabled(true);
            setComponentLayouter(gas);
            
            singleCycleLayouter.setComponentLayouterEnabled(false);
            super.doLayout(graph);
            singleCycleLayouter.setComponentLayouterEnabled(compLayouterEnabled);
            
            setComponentLayouter(delegate);
            if (!SingleCycleLayouter.z) {
                return;
            }
        }
        // do default action...
        super.doLayout(graph);
    }
    
    /**
     * Returns the layout center of the node set specified by the <code>NodeList</code>
     * instance.
     */
    YPoint computeGroupCenter(NodeList nl) {
        double x = 0;
        double y = 0;
        if (nl.size() > 0) {
            // compute a center position for each (member) node
            for (NodeCursor nc = nl.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                x += layoutGraph.getCenterX(n);
                y += layoutGraph.getCenterY(n);
            }
            x /= nl.size();
            y /= nl.size();
        }
        return new YPoint(x,y);    
    }
        
    static double normalizeAngle(double degree) {
        while (degree < 0) {
            degree += 2*Math.PI;
        }
        while (degree >= 2*Math.PI) {
            degree -= 2*Math.PI;
        }
        return degree;
    }
    
    /** Orders edges by their out angle and, in sketch mode, by their in angle */
    class EdgeAngleComparator implements Comparator {
        EdgeMap outAngles;
        EdgeMap inAngles;
        Node node;
        EdgeAngleComparator(EdgeMap oa, EdgeMap ia, Node n) {
            outAngles = oa;
            inAngles = ia;
            node = n;
        }
        public int compare( Object object1, Object object2 ) {
            Edge e1 = (Edge)object1;
            Edge e2 = (Edge)object2;
            double d1 = outAngles.getDouble(e1);
            double d2 = outAngles.getDouble(e2);
            double d = d1-d2;

            if (d > 0f) {
                return 1;
            } else if (d < 0f) {
                return -1;
            } else
            { // equal out angles

                if (fromSketchMode) {
                    d1 = inAngles.getDouble(e1);
                    d2 = inAngles.getDouble(e2);
                    if (e1.source() == node) { // source or target ?
                        // normalize the in angles so that they are not smaller than
                        // the reflected out angle
                        double s = Geom.toRadians(outAngles.getDouble(e1)) + Math.PI;
                        s = normalizeAngle(s);
                        d1 = normalizeAngle(d1);
                        d2 = normalizeAngle(d2);
                        if (d1 < s) {
                            d1 += 2*Math.PI;
                        }
                        if (d2 < s) {
                            d2 += 2*Math.PI;
                        }
                    }
                    d = d1-d2;
                    if (d > 0) return 1;
                    else if (d < 0) return -1;
                } 
                else {
                    return 0;
                }
            } 
            return 0;
        }
    }

    /**
     * Handles intersections between <code>CircleObject</code>s
     * to detect overlaps.
     */
    static class OverlapDetector implements IntersectionAlgorithm.IntersectionHandler {
        private boolean intersectionFound = false;
        private double nodeDistance;
        private double labelDistance;
        private NodeMap nodeMap;
        
        OverlapDetector(double nodeDistance, double labelDistance,
                NodeMap nodeFilter) {
            this.nodeDistance = nodeDistance;
            this.labelDistance = labelDistance;
            this.nodeMap = nodeFilter;
        }

        public boolean hasIntersection() {
            return intersectionFound;
        }

        public void checkIntersection(Object circleObject1, Object circleObject2) {
            CircleObject co1 = (CircleObject)circleObject1;
            CircleObject co2 = (CircleObject)circleObject2;
            
            if (co1.getNode() == co2.getNode()) {
                return;
            }
            
            if (!nodeMap.getBool(co1.getNode()) && !nodeMap.getBool(co2.getNode())) {
                return;
            }
            
            // compute real distance between two objects
            double dist = e.c(co1.getBox2(), co2.getBox2());
            
            if (co1.isNodeObject() && co2.isNodeObject()) {
                // node <-> node overlap
                if (dist < nodeDistance) {
                    intersectionFound = true;
                }
                return;
            }
            
            // node <-> label or label <-> label overlap
            if (dist < labelDistance) {
                intersectionFound = true;
            }
        }
    }
    
    /**
     * Used to capture all information about a node label
     * and it's owner node. 
     */
    class NodeLabelBox {
        private Node ownerNode;
        private Node labelNode;
        private YRectangle relativeBox;
        
        /**
         * Creates a new <code>NodeLabelBox</code> instance.
         * @param owner the owner node - related to this label bounding box
         * @param label the node whose center is the reference of the relative box
         * @param box the absolute bounding box of the label
         */
        public NodeLabelBox(Node owner, Node label, YRectangle box) {
            this.ownerNode = owner;
            this.labelNode = label;
            YPoint labelCenter = layoutGraph.getCenter(label);
            relativeBox = new YRectangle(box.getX() - labelCenter.getX(),
                    box.getY() - labelCenter.getY(),
                    box.getWidth(), box.getHeight());
            
        }

        /**
         * Gets the node used as location holder for this label.
         */
        public Node getLabelNode() {
            return labelNode;
        }

        /**
         * Gets the relative bounding box, related to the label node.
         */
        public YRectangle getRelativeBox() {
            return relativeBox;
        }

        /**
         * Gets the absolute bounding box, based on the current center
         * of the label node.
         */
        public YRectangle getAbsoluteBox() {
            YPoint labelCenter = layoutGraph.getCenter(labelNode);
            return new YRectangle(labelCenter.getX() + relativeBox.getX(),
                    labelCenter.getY() + relativeBox.getY(),
                    relativeBox.getWidth(), relativeBox.getHeight());
        }

        public Node getOwnerNode() {
            return ownerNode;
        }
    }
    
    /**
     * An object on the plane (circle placement) that defines
     * a specific bounding box to detect overlaps and within which the
     * real node or real label must lie.
     */
    static class CircleObject implements PlaneObject {
        private YRectangle expandedBox;
        private YRectangle box;
        private Node node;
        private byte objectType;
        
        static final byte TYPE_NODE = 0;
        static final byte TYPE_LABEL = 1;
        
        /**
         * Creates a new instance of <code>CircleObject</code>.
         */
        CircleObject(YRectangle expandedBox, YRectangle box, Node node, byte objectType) {
            this.expandedBox = expandedBox;
            this.box = box;
            this.node = node;
            this.objectType = objectType;
        }
        
        /**
         * Returns <code>true</code> if this object represents a node
         * or <code>false</code> if it represents a node label.
         */
        public boolean isNodeObject() {
            return objectType == TYPE_NODE;
        }

        /**
         * Gets the owner node.
         */
        public Node getNode() {
            return node;
        }
        
        public YRectangle getBox2() {
            return box;
        }
        
        public YRectangle getBoundingBox() {
            return expandedBox;
        }
    }
}
