/*
 * Picks one position for each label out of its candidate positions by building a conflict graph
 * with one node per candidate and an edge between every two candidates whose boxes overlap. A
 * plane sweep over node rectangles, edge path segments and candidate boxes finds all overlaps.
 * Label-label pairs become conflict edges. Label-node and label-edge pairs are passed to the
 * LabelProfitModel, which lowers that candidate's profit. runLabeling can split the conflict graph
 * into connected components, lets the subclass's selectIndependentSet choose candidate nodes for
 * each, and applySelection turns that choice into placed or deselected labels; the shared graph
 * and map fields hold data only while runLabeling runs.
 */
package y.layout.labeling;

import java.util.HashMap;
import java.util.Map;

import y.algo.GraphConnectivity;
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
import y.geom.IntersectionAlgorithm;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.PlaneObject;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.LabelCandidate;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.ProfitModel;
import y.layout.grouping.Grouping;
import y.util.D;
import y.util.Maps;
import y.util.Timer;

public abstract class MISLabelingAlgorithm extends AbstractLabelingAlgorithm
{
    /**
     * Weight table with one row per optimization strategy 0 to 3, read by createProfitModel and
     * getDefaultWeight. For example, the balanced row gives a node overlap weight of 5, an edge
     * overlap weight of 1, an area weight of 8, a candidate count weight of 3, a preferred
     * placement weight of 5 and a path position weight of 2.
     */
    private static final double[][] strategyWeights = new double[][]{{5.0D, 1.0D, 1.0D, 8.0D, 3.0D, 5.0D, 2.0D}, {5.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D}, {1.0D, 1.0D, 1.0D, 8.0D, 3.0D, 1.0D, 1.0D}, {1.0D, 5.0D, 1.0D, 1.0D, 1.0D, 1.0D, 0.0D}};
    private static final byte PROFIT_COLUMN = 0;
    private static final byte NODE_OVERLAP_COLUMN = 1;
    private static final byte LABEL_OVERLAP_COLUMN = 2;
    private static final byte EDGE_OVERLAP_COLUMN = 3;
    private static final byte LABEL_PENALTY_COLUMN = 4;
    private static final byte BOUNDARY_COLUMN = 5;
    private static final byte GROUP_COLUMN = 6;
    public static final byte OPTIMIZATION_BALANCED = 0;
    public static final byte OPTIMIZATION_NODE_OVERLAP = 1;
    public static final byte OPTIMIZATION_LABEL_OVERLAP = 2;
    public static final byte OPTIMIZATION_EDGE_OVERLAP = 3;
    public static final byte OPTIMIZATION_NONE = 4;
    /**
     * Indexes the row of strategyWeights. Value 4 turns off profit model replacement and overlap
     * recording, because every found*Overlap hook checks for it.
     */
    private byte optimizationStrategy = 0;
    /**
     * When true, runLabeling solves each connected component of the conflict graph on its own
     * instead of solving the whole label array at once.
     */
    private boolean decomposeComponents = true;
    private Grouping grouping = null;
    /**
     * Share of the user's own profit model when it is blended into the generated LabelProfitModel,
     * as passed to setModelBlendFactor.
     */
    private double customProfitModelRatio = 0.1D;
    /**
     * Graph being labeled; set at the start of runLabeling and set back to null after a run that
     * completes.
     */
    protected LayoutGraph graph;
    /**
     * One node per label candidate, with an edge for every pair of overlapping candidates; later,
     * createComponents briefly adds one helper node per label.
     */
    protected Graph conflictGraph;
    protected NodeMap nodesToBoxes;
    protected Map boxesToNodes;
    protected NodeMap nodesToID;
    /**
     * Overlap amount stored on each conflict edge by foundLabelOverlap; left unset under strategy
     * 4.
     */
    EdgeMap labelOverlaps;

    public double getCustomProfitModelRatio()
    {
        return this.customProfitModelRatio;
    }

    /**
     * When debugFlag is zero, the ratio is clamped to the range 0 to 1: for example, 1.7 is stored
     * as 1.0 and -0.2 as 0.0.
     */
    public void setCustomProfitModelRatio(double ratio)
    {
        int debug = AbstractLabelingAlgorithm.debugFlag;
        if (ratio > 1.0D) {
            this.customProfitModelRatio = 1.0D;
            if (debug == 0) {
                return;
            }
        }

        if (ratio < 0.0D) {
            this.customProfitModelRatio = 0.0D;
            if (debug == 0) {
                return;
            }
        }

        this.customProfitModelRatio = ratio;
    }

    public byte getOptimizationStrategy()
    {
        return this.optimizationStrategy;
    }

    /**
     * Under strategy 4, and with debugFlag zero, component decomposition is turned off; every
     * other strategy turns it back on.
     */
    public void setOptimizationStrategy(byte strategy)
    {
        this.optimizationStrategy = strategy;
        if (strategy == 4) {
            this.decomposeComponents = false;
            if (AbstractLabelingAlgorithm.debugFlag == 0) {
                return;
            }
        }

        this.decomposeComponents = true;
    }

    /**
     * Runs one labeling pass. The generated profit model has to be installed before
     * buildConflictGraph, because the overlap hooks called during the sweep cast getProfitModel()
     * to LabelProfitModel. The finally block puts back the caller's profit model and customization
     * flag and disposes the Grouping, even when the selection throws.
     */
    void runLabeling(LayoutGraph graph, LabelCandidateGroup[] groups)
    {
        int debug = AbstractLabelingAlgorithm.debugFlag;
        this.graph = graph;
        this.boxesToNodes = new HashMap();
        this.grouping = new Grouping(graph);
        ProfitModel originalModel = this.getProfitModel();
        boolean originalCustomized = this.setCustomizedProfitModel;

        try {
            if (this.optimizationStrategy != 4) {
                this.setProfitModel(this.createProfitModel(groups));
            }

            this.buildConflictGraph(groups);
            if (this.decomposeComponents) {
                // For each component, isolate hides the rest of the conflict graph, and
                // assignIndices renumbers candidate ids to match the order of getLabels, so
                // applySelection can index the component's label array. This order has to be kept.
                MISLabelingAlgorithm.Component2[] components = this.createComponents(groups);

                for(int i = 0; i < components.length; ++i) {
                    MISLabelingAlgorithm.Component2 component = components[i];
                    component.isolate();
                    component.assignIndices();
                    LabelCandidateGroup[] labels = component.getLabels();
                    this.applySelection(labels, this.selectIndependentSet(labels));
                    if (debug != 0) {
                        return;
                    }
                }
            } else {
                this.applySelection(groups, this.selectIndependentSet(groups));
            }

            this.conflictGraph.clear();
            this.graph = null;
        } finally {
            this.setProfitModel(originalModel);
            this.setCustomizedProfitModel = originalCustomized;
            this.grouping.dispose();
        }

    }

    /**
     * Picks the LabelPlacer grid cell size from the number of nodes, edges and labels: more than
     * 5000 gives 20, more than 1000 gives 10, and anything else gives 5. For example, 800 nodes,
     * 900 edges and 400 labels add up to 2100, so the cell size is 10. Edge overlap is avoided
     * only under the balanced and none strategies.
     */
    void createSettings(LayoutGraph graph, DataProvider provider, int labelCount)
    {
        int debug = AbstractLabelingAlgorithm.debugFlag;
        LabelPlacer placer = new LabelPlacer();
        int elementCount = graph.nodeCount() + graph.edgeCount() + labelCount;
        if (elementCount > 5000) {
            placer.setCellSize(20.0D);
            if (debug == 0) {
                placer.setLabelRadius(35.0D);
                placer.setGap(5.0D);
                placer.setRequireOverlap(true);
                placer.setExactOrientation(true);
                placer.setAvoidEdgeOverlap(this.optimizationStrategy == 0 || this.optimizationStrategy == 4);
                placer.placeLabels(graph, provider);
                return;
            }
        }

        if (elementCount > 1000) {
            placer.setCellSize(10.0D);
            if (debug != 0) {
                placer.setCellSize(5.0D);
            }
        } else {
            placer.setCellSize(5.0D);
        }

        placer.setLabelRadius(35.0D);
        placer.setGap(5.0D);
        placer.setRequireOverlap(true);
        placer.setExactOrientation(true);
        placer.setAvoidEdgeOverlap(this.optimizationStrategy == 0 || this.optimizationStrategy == 4);
        placer.placeLabels(graph, provider);
    }

    /**
     * Makes fresh edge and node maps on a new conflict graph. Candidate nodes must exist before
     * createEdges, because the overlap handler looks up candidate nodes through boxesToNodes.
     */
    void buildConflictGraph(LabelCandidateGroup[] groups)
    {
        this.conflictGraph = new Graph();
        this.labelOverlaps = this.conflictGraph.createEdgeMap();
        this.nodesToBoxes = this.conflictGraph.createNodeMap();
        this.nodesToID = this.conflictGraph.createNodeMap();
        this.createConflictNodes(groups);
        this.createEdges();
    }

    /**
     * Splits the conflict graph into connected components in which every label lies wholly inside
     * one component. Candidate nodes are linked to their label's helper node by edges whose source
     * is the helper. Reading only each candidate's out-edges therefore collects every conflict
     * edge once and never a helper edge. Removing the helper nodes at the end also removes those
     * edges.
     */
    private MISLabelingAlgorithm.Component2[] createComponents(LabelCandidateGroup[] groups)
    {
        int debug = AbstractLabelingAlgorithm.debugFlag;
        NodeMap isGroupNode = this.conflictGraph.createNodeMap();
        Node[] groupNodes = new Node[groups.length];

        // one temporary node per label ties all its candidates into the same component
        for(int i = 0; i < groups.length; ++i) {
            groupNodes[i] = this.conflictGraph.createNode();
            isGroupNode.setBool(groupNodes[i], true);
            if (debug != 0) {
                break;
            }
        }

        NodeCursor cursor = this.conflictGraph.nodes();

        while(cursor.ok()) {
            Node node = cursor.node();
            boolean groupNode = isGroupNode.getBool(node);
            if (debug != 0) {
                break;
            }

            if (!groupNode) {
                int id = this.nodesToID.getInt(node);
                this.conflictGraph.createEdge(groupNodes[id], node);
            }

            cursor.next();
            if (debug != 0) {
                break;
            }
        }

        int nodeCount = this.conflictGraph.nodeCount();
        // The id array is sized to the node count including helper nodes, since the helpers take
        // part in the component search.
        NodeMap componentIds = Maps.createIndexNodeMap(new int[nodeCount]);
        int componentCount = GraphConnectivity.connectedComponents(this.conflictGraph, componentIds);
        MISLabelingAlgorithm.Component2[] components = new MISLabelingAlgorithm.Component2[componentCount];

        for(int i = 0; i < componentCount; ++i) {
            components[i] = this.new Component2();
            if (debug != 0) {
                break;
            }
        }

        // A label with no candidate nodes never gets an entry here, so it keeps the default 0 and
        // is added to the first component.
        int[] groupComponents = new int[groups.length];
        cursor = this.conflictGraph.nodes();

        while(cursor.ok()) {
            Node node = cursor.node();
            if (!isGroupNode.getBool(node)) {
                int componentId = componentIds.getInt(node);
                groupComponents[this.nodesToID.getInt(node)] = componentId;
                components[componentId].addNode(node);
                EdgeCursor edgeCursor = node.outEdges();

                while(edgeCursor.ok()) {
                    Edge edge = edgeCursor.edge();
                    if (componentIds.getInt(edge.target()) == componentId) {
                        components[componentId].addEdge(edge);
                    }

                    edgeCursor.next();
                    if (debug != 0) {
                        break;
                    }
                }
            }

            cursor.next();
        }

        this.conflictGraph.disposeNodeMap(isGroupNode);

        for(int i = 0; i < groups.length; ++i) {
            components[groupComponents[i]].addLabel(groups[i]);
            if (debug != 0) {
                break;
            }
        }

        for(int i = 0; i < groupNodes.length; ++i) {
            this.conflictGraph.removeNode(groupNodes[i]);
            if (debug != 0) {
                break;
            }
        }

        return components;
    }

    /**
     * Returns the chosen conflict graph nodes. The ids of these nodes must index into the given
     * groups array.
     */
    abstract NodeList selectIndependentSet(LabelCandidateGroup[] groups);

    /**
     * Each chosen node leads to its label through nodesToID, and to its candidate through
     * nodesToBoxes. The candidate is propagated and its label is marked selected. Any label that
     * is still not marked selected afterwards is deselected.
     */
    void applySelection(LabelCandidateGroup[] groups, NodeList selection)
    {
        int debug = AbstractLabelingAlgorithm.debugFlag;
        NodeCursor cursor = selection.nodes();

        while(cursor.ok()) {
            int id = this.nodesToID.getInt(cursor.node());
            LabelCandidateGroup group = groups[id];
            LabelCandidate candidate = (LabelCandidate)this.nodesToBoxes.get(cursor.node());
            candidate.propagate();
            group.setSelected(true);
            cursor.next();
            if (debug != 0) {
                break;
            }
        }

        for(int i = 0; i < groups.length; ++i) {
            if (!groups[i].isSelected()) {
                groups[i].deselect();
            }

            if (debug != 0) {
                break;
            }
        }
    }

    /**
     * Creates one conflict node for each candidate and records the mappings in both directions,
     * along with the index of the owning label in groups. Labels with a null candidate list add no
     * nodes.
     */
    void createConflictNodes(LabelCandidateGroup[] groups)
    {
        int debug = AbstractLabelingAlgorithm.debugFlag;

        for(int i = 0; i < groups.length; ++i) {
            YList candidates = groups[i].getCandidates();
            if (candidates != null) {
                YCursor cursor = candidates.cursor();

                while(cursor.ok()) {
                    LabelCandidate candidate = (LabelCandidate)cursor.current();
                    Node node = this.conflictGraph.createNode();
                    this.nodesToBoxes.set(node, candidate);
                    this.boxesToNodes.put(candidate, node);
                    this.nodesToID.setInt(node, i);
                    cursor.next();
                    if (debug != 0) {
                        return;
                    }
                }
            }

            if (debug != 0) {
                return;
            }
        }
    }

    /**
     * Conflict edges come only from the overlap sweep. The timer output goes to the debug log
     * around findOverlaps.
     */
    protected void createEdges()
    {
        Timer timer = new Timer();
        D.bug(this, "create edges in conflict graph");
        this.findOverlaps(this.graph);
        D.bug(this, "Time: " + timer);
    }

    /**
     * Net profit of each candidate is its profit-model value minus its overlap penalty. For
     * example, a profit of 0.8 with a penalty of 0.3 gives 0.5. The returned map belongs to the
     * conflict graph.
     */
    protected NodeMap assignProfit()
    {
        int debug = AbstractLabelingAlgorithm.debugFlag;
        NodeMap profits = this.conflictGraph.createNodeMap();

        NodeCursor cursor;
        for(cursor = this.conflictGraph.nodes(); cursor.ok(); cursor.next()) {
            Node node = cursor.node();
            LabelCandidate candidate = (LabelCandidate)this.nodesToBoxes.get(node);
            profits.setDouble(node, this.getProfit(candidate) - candidate.getOverlapPenalty());
            if (debug != 0) {
                break;
            }
        }

        return profits;
    }

    /**
     * Gathers three kinds of sweep items: node rectangles, one segment for each pair of
     * consecutive edge path points (so a path of n points gives n-1 segments), and candidate
     * bounding boxes tagged with the node or edge that owns the label. A candidate whose owner is
     * neither keeps a null element.
     */
    private void findOverlaps(LayoutGraph graph)
    {
        int debug = AbstractLabelingAlgorithm.debugFlag;
        YList items = new YList();

        NodeCursor nodeCursor;
        for(nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            Node node = nodeCursor.node();
            items.add(new MISLabelingAlgorithm.ConflictItem(node, graph.getRectangle(node), (byte)0));
            if (debug != 0) {
                break;
            }
        }

        EdgeCursor edgeCursor = graph.edges();

        while(edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            YCursor pathCursor = graph.getPath(edge).cursor();
            YPoint point = (YPoint)pathCursor.current();

            for(pathCursor.next(); pathCursor.ok(); ) {
                YPoint nextPoint = (YPoint)pathCursor.current();
                items.add(new MISLabelingAlgorithm.ConflictItem(edge, new LineSegment(point, nextPoint), (byte)1));
                point = nextPoint;
                pathCursor.next();
                if (debug != 0) {
                    break;
                }
            }

            edgeCursor.next();
            if (debug != 0) {
                break;
            }
        }

        for(nodeCursor = this.conflictGraph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            LabelCandidate candidate = (LabelCandidate)this.nodesToBoxes.get(nodeCursor.node());
            LabelLayout owner = candidate.getOwner();
            if (debug != 0) {
                return;
            }

            if (owner instanceof EdgeLabelLayout) {
                Edge feature = graph.getFeature((EdgeLabelLayout)owner);
                items.add(new MISLabelingAlgorithm.ConflictItem(feature, candidate, (byte)2));
                if (debug == 0) {
                    continue;
                }
            }

            if (owner instanceof NodeLabelLayout) {
                Node feature = graph.getFeature((NodeLabelLayout)owner);
                items.add(new MISLabelingAlgorithm.ConflictItem(feature, candidate, (byte)2));
                if (debug == 0) {
                    continue;
                }
            }

            items.add(new MISLabelingAlgorithm.ConflictItem(null, candidate, (byte)2));
        }

        // The handler sees pairs of items, turns label-label pairs into conflict edges and reports
        // label-node and label-edge pairs to the profit model.
        IntersectionAlgorithm.intersect(items, this.new OverlapHandler());
    }

    /**
     * Reads column 2 of the current strategy's row; the balanced strategy gives 1.0.
     */
    double getDefaultWeight()
    {
        return strategyWeights[this.optimizationStrategy][2];
    }

    /**
     * Copies the current strategy's weights into a new LabelProfitModel. If the user installed a
     * custom profit model, it is kept as the base model and blended in at customProfitModelRatio.
     * For example, with the default 0.1 the custom model counts for a tenth.
     */
    ProfitModel createProfitModel(LabelCandidateGroup[] groups)
    {
        LabelProfitModel profitModel = new LabelProfitModel(groups, this.graph);
        profitModel.setNodeOverlapWeight(strategyWeights[this.optimizationStrategy][0]);
        profitModel.setEdgeOverlapWeight(strategyWeights[this.optimizationStrategy][1]);
        profitModel.setCandidateCountWeight(strategyWeights[this.optimizationStrategy][4]);
        profitModel.setAreaWeight(strategyWeights[this.optimizationStrategy][3]);
        profitModel.setPreferredPlacementWeight(strategyWeights[this.optimizationStrategy][5]);
        profitModel.setPathPositionWeight(strategyWeights[this.optimizationStrategy][6]);
        if (this.setCustomizedProfitModel) {
            profitModel.setBaseModel(this.getProfitModel());
            profitModel.setModelBlendFactor(this.customProfitModelRatio);
        }

        return profitModel;
    }

    /**
     * Stores how much two candidate boxes overlap on their conflict edge; the edge itself is
     * created even under strategy 4.
     */
    protected void foundLabelOverlap(LabelCandidate candidate, LabelCandidate other, Edge edge)
    {
        if (this.optimizationStrategy != 4) {
            double overlap = BoxOverlap.computeOverlap(candidate.getBox(), other.getBox());
            this.labelOverlaps.setDouble(edge, overlap);
        }
    }

    /**
     * Group nodes never penalize a candidate. The sweep compared only axis-aligned bounding boxes,
     * so the candidate's oriented box is tested again against the node rectangle with a tolerance
     * of 0.001 before the overlap is recorded.
     */
    protected void foundNodeOverlap(LabelCandidate candidate, Node node, YRectangle rectangle)
    {
        if (this.optimizationStrategy != 4 && (this.grouping == null || !this.grouping.isGroupNode(node)) && OrientedRectangle.intersects(candidate.getBox(), rectangle, 0.001D)) {
            ((LabelProfitModel)this.getProfitModel()).addNodeOverlap(candidate, node, rectangle);
        }

    }

    /**
     * Like the node case, the oriented candidate box is tested against the segment itself, because
     * the sweep used only the candidate's bounding box.
     */
    protected void foundEdgeOverlap(LabelCandidate candidate, Edge edge, LineSegment segment)
    {
        if (this.optimizationStrategy != 4 && OrientedRectangle.intersects(candidate.getBox(), segment, 0.001D)) {
            ((LabelProfitModel)this.getProfitModel()).addEdgeOverlap(candidate, edge, segment);
        }

    }

    /**
     * Links a sweep shape to its kind and to the graph element or label owner it came from. For
     * labels, the shape is the candidate's axis-aligned bounding box, and the candidate itself is
     * kept for the exact tests that follow.
     */
    static class ConflictItem implements PlaneObject
    {
        static final byte KIND_NODE = 0;
        static final byte KIND_EDGE = 1;
        static final byte KIND_LABEL = 2;
        private LabelCandidate candidate;
        private Object element;
        private PlaneObject shape;
        private byte kind;

        ConflictItem(Object element, PlaneObject shape, byte kind)
        {
            this.element = element;
            this.shape = shape;
            this.kind = kind;
            this.candidate = null;
        }

        ConflictItem(Object element, LabelCandidate candidate, byte kind)
        {
            this.element = element;
            this.candidate = candidate;
            this.shape = candidate.getBoundingBox();
            this.kind = kind;
        }

        public Object getElement()
        {
            return this.element;
        }

        public PlaneObject getShape()
        {
            return this.shape;
        }

        public byte getKind()
        {
            return this.kind;
        }

        public LabelCandidate getCandidate()
        {
            return this.candidate;
        }

        public YRectangle getBoundingBox()
        {
            return this.shape.getBoundingBox();
        }
    }

    /**
     * Collects the candidate nodes, the conflict edges and the labels of one connected component
     * of the conflict graph.
     */
    class Component2
    {
        private NodeList nodes = new NodeList();
        private EdgeList edges = new EdgeList();
        private YList labels = new YList();

        public Component2()
        {
        }

        public void addNode(Node node)
        {
            this.nodes.add(node);
        }

        public void addEdge(Edge edge)
        {
            this.edges.add(edge);
        }

        public void addLabel(LabelCandidateGroup group)
        {
            this.labels.add(group);
        }

        public String toString()
        {
            int debug = AbstractLabelingAlgorithm.debugFlag;
            LabelCandidateGroup[] groups = this.getLabels();
            StringBuffer buffer = new StringBuffer();

            for(int i = 0; i < groups.length; ++i) {
                buffer.append(groups[i].toString() + "\n");
                if (debug != 0) {
                    break;
                }
            }

            return buffer.toString();
        }

        public LabelCandidateGroup[] getLabels()
        {
            int debug = AbstractLabelingAlgorithm.debugFlag;
            // The array follows the order in which labels were added, and assignIndices numbers
            // them in the same order.
            LabelCandidateGroup[] groups = new LabelCandidateGroup[this.labels.size()];
            int index = 0;
            YCursor cursor = this.labels.cursor();

            while(cursor.ok()) {
                groups[index++] = (LabelCandidateGroup)cursor.current();
                cursor.next();
                if (debug != 0) {
                    break;
                }
            }

            return groups;
        }

        // renumbers the candidates so that the ids index into this component's label array
        public void assignIndices()
        {
            int debug = AbstractLabelingAlgorithm.debugFlag;
            // The same index is given to every candidate of one label and goes up by one per
            // label. For example, the second label in this component gets id 1, whatever its
            // global position.
            int index = 0;
            YCursor cursor = this.labels.cursor();

            while(cursor.ok()) {
                YList candidates = ((LabelCandidateGroup)cursor.current()).getCandidates();
                YCursor candidateCursor = candidates != null ? candidates.cursor() : new YList().cursor();

                while(candidateCursor.ok()) {
                    LabelCandidate candidate = (LabelCandidate)candidateCursor.current();
                    Node node = (Node)MISLabelingAlgorithm.this.boxesToNodes.get(candidate);
                    MISLabelingAlgorithm.this.nodesToID.setInt(node, index);
                    candidateCursor.next();
                    if (debug != 0) {
                        break;
                    }
                }

                ++index;
                cursor.next();
                if (debug != 0) {
                    return;
                }
            }

        }

        // hides everything in the conflict graph except this component
        public void isolate()
        {
            // Visible nodes are hidden together with their edges, so conflict edges leading to
            // other components stay hidden. Only edges recorded for this component are brought
            // back.
            int debug = AbstractLabelingAlgorithm.debugFlag;
            NodeCursor cursor = MISLabelingAlgorithm.this.conflictGraph.nodes();

            while(cursor.ok()) {
                MISLabelingAlgorithm.this.conflictGraph.hide(cursor.node());
                cursor.next();
                if (debug != 0) {
                    break;
                }
            }

            cursor = this.nodes.nodes();

            while(cursor.ok()) {
                if (debug != 0) {
                    break;
                }

                MISLabelingAlgorithm.this.conflictGraph.unhide(cursor.node());
                cursor.next();
            }

            EdgeCursor edgeCursor = this.edges.edges();

            while(edgeCursor.ok()) {
                MISLabelingAlgorithm.this.conflictGraph.unhide(edgeCursor.edge());
                edgeCursor.next();
                if (debug != 0) {
                    break;
                }
            }
        }
    }

    class OverlapHandler implements IntersectionAlgorithm.IntersectionHandler
    {
        /**
         * Only pairs with at least one label item are handled; when both are labels, the first one
         * counts as the label. A node overlap is skipped when the label has no owner, or when the
         * node is the label's own node. Two overlapping candidates always get a new conflict edge,
         * even when both belong to the same label. Any other item must be an edge segment.
         */
        public void checkIntersection(Object first, Object second)
        {
            int debug = AbstractLabelingAlgorithm.debugFlag;
            MISLabelingAlgorithm.ConflictItem firstItem = (MISLabelingAlgorithm.ConflictItem)first;
            MISLabelingAlgorithm.ConflictItem secondItem = (MISLabelingAlgorithm.ConflictItem)second;
            MISLabelingAlgorithm.ConflictItem labelItem = null;
            MISLabelingAlgorithm.ConflictItem otherItem = null;
            if (firstItem.getKind() == 2) {
                labelItem = firstItem;
                otherItem = secondItem;
            } else if (secondItem.getKind() == 2) {
                labelItem = secondItem;
                otherItem = firstItem;
            }

            if (labelItem != null) {
                LabelCandidate candidate = labelItem.getCandidate();
                if (otherItem.getKind() == 0) {
                    if (labelItem.getElement() == null || labelItem.getElement() == otherItem.getElement()) {
                        return;
                    }

                    MISLabelingAlgorithm.this.foundNodeOverlap(candidate, (Node)otherItem.getElement(), otherItem.getBoundingBox());
                    if (debug == 0) {
                        return;
                    }
                }

                if (otherItem.getKind() == 2) {
                    LabelCandidate otherCandidate = otherItem.getCandidate();
                    Node node = (Node)MISLabelingAlgorithm.this.boxesToNodes.get(candidate);
                    Node otherNode = (Node)MISLabelingAlgorithm.this.boxesToNodes.get(otherCandidate);
                    Edge edge = MISLabelingAlgorithm.this.conflictGraph.createEdge(node, otherNode);
                    MISLabelingAlgorithm.this.foundLabelOverlap(candidate, otherCandidate, edge);
                    if (debug == 0) {
                        return;
                    }
                }

                MISLabelingAlgorithm.this.foundEdgeOverlap(candidate, (Edge)otherItem.getElement(), (LineSegment)otherItem.getShape());
            }
        }
    }
}
