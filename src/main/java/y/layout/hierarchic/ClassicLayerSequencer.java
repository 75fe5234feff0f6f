/*
 * Orders the nodes inside each layer of a layered graph to reduce edge crossings and returns the
 * layers as node lists. getLayers drives a run: init builds per-run state, assignLayers fills the
 * layers in depth-first order, and optimize alternates downward and upward weight sweeps with
 * neighbour transpositions, keeping the best order. Randomized restarts follow until the round
 * count, the time budget or zero crossings stops them. Every step shares the positions array,
 * which holds each node's slot in its layer and must be kept in step with the layer lists. The
 * counters read adjacency lists in order, so edges are re-sorted after positions change.
 */
package y.layout.hierarchic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import y.algo.AlgorithmAbortedException;
import y.algo.Dfs;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.Maps;
import y.util.YRandom;

/**
 * Settings persist across calls, while everything a run builds is set up by init and mostly
 * released at the end of getLayers. One instance can order several graphs in turn, but the run
 * state lives in fields, so calls must not overlap.
 */
public class ClassicLayerSequencer
implements LayerSequencer
{

    /**
     * Layer index of each node as given by the caller; read when filling the layers and when
     * measuring layer distances along chains.
     */
    private NodeMap nodeLayer;
    /**
     * Per node index, the cell of the most recent entry countNodeCrossings appended for that node
     * to a sweep list, or null once the node has been met and its entries removed.
     */
    private ListCell[] nodeCells;
    /**
     * Slot of each node within its own layer, indexed by node index; in a consistent state the
     * nodes of one layer hold exactly 0 to size minus 1. Comparators, crossing counters and weight
     * functions all read it.
     */
    int[] positions;
    /**
     * Scratch array for reordering one layer at a time: slot i receives the node that ends up at
     * position i.
     */
    private Node[] nodeAtPosition;

    /**
     * Sort key per node index used by weightComparator; filled by the sweeps, or with random
     * values, before a layer is sorted.
     */
    private float[] weights;
    /**
     * Buffer for the neighbour values of one node in barycenter; init sizes it from the largest
     * in- or out-degree, so one node's edges always fit.
     */
    private float[] scratchWeights;
    /**
     * Ascending order by weights, read at compare time, so it always uses the latest weights.
     */
    private Comparator weightComparator;
    /**
     * In-edge order for the port aware count, set only when a port constraint provider exists.
     */
    private Comparator sourceEdgeOrder;
    /**
     * Out-edge order for the port aware count, set together with sourceEdgeOrder.
     */
    private Comparator targetEdgeOrder;
    LayoutGraph graph;
    int layerCount;
    /**
     * One list per layer in current left to right order; the list cells are reused and only their
     * contents move.
     */
    NodeList[] layers;
    /**
     * Created with a fixed seed in init; supplies random weights and edge orders for the restarts.
     */
    private YRandom random;

    /**
     * Time budget in milliseconds, measured from the start of init; it is checked between sweeps
     * and restarts, so work already begun is finished before the check.
     */
    private long maximalDuration = 1000L;
    private long startTime;

    /**
     * Reusable sweep lists for the crossing counters: one collects entries opened from the upper
     * layer, the other entries opened from the lower layer.
     */
    private YList tmpList1;
    private YList tmpList2;

    /**
     * One cell per edge, kept outside any list between counts; a null info means the edge has not
     * been met yet in the current layer pair.
     */
    private ListCell[] edgeCells;
    /**
     * Crossing count of the arrangement returned by the last getLayers call.
     */
    private int crossings;
    /**
     * Chooses the weight function of the sweeps, BARYCENTER_HEURISTIC or MEDIAN_HEURISTIC.
     */
    private byte weightHeuristic = 0;
    private boolean removeFalseCrossings = false;
    private boolean useTransposition = true;
    private boolean skipSweep = false;
    private static final boolean DEBUG = false;
    /**
     * The side constants are ordered: comparators subtract them and the counters compare them with
     * greater-than. Side plus 2 indexes portCounts, giving north 0, west 1, none 2 and east 3.
     */
    static final int SIDE_NORTH = -2;
    static final int SIDE_WEST = -1;
    static final int SIDE_NONE = 0;
    static final int SIDE_EAST = 1;
    /**
     * Side and rank of each edge end, indexed by edge index; each pair stays null when the graph
     * has no constraint provider for that end. A rank of 0 means the end is unranked.
     */
    int[] sourceSides;
    int[] targetSides;
    int[] sourceRanks;
    int[] targetRanks;


    /**
     * Enables the transposition steps inside each sweep and the full transposition pass after it.
     */
    public void setUseTransposition(boolean useTransposition)
    {
        this.useTransposition = useTransposition;
    }

    public boolean getUseTransposition()
    {
        return useTransposition;
    }

    /**
     * BARYCENTER_HEURISTIC and MEDIAN_HEURISTIC pick a weight function; with any other value the
     * sweeps leave a node's previous weight in place and only add the tie-breaking term.
     */
    public void setWeightHeuristic(byte weightHeuristic)
    {
        this.weightHeuristic = weightHeuristic;
    }

    public byte getWeightHeuristic()
    {
        return weightHeuristic;
    }

    /**
     * When set, optimize also aligns chains of nodes with one in-edge and one out-edge after the
     * sweeps.
     */
    public void setRemoveFalseCrossings(boolean removeFalseCrossings)
    {
        this.removeFalseCrossings = removeFalseCrossings;
    }

    public boolean getRemoveFalseCrossings()
    {
        return removeFalseCrossings;
    }

    /**
     * Budget in milliseconds, compared with the time elapsed since init; once it is exceeded, no
     * new sweep, straightening pass or restart is started.
     */
    public void setMaximalDuration(long maximalDuration)
    {
        this.maximalDuration = maximalDuration;
    }

    /**
     * Zero until the first getLayers call finishes.
     */
    public int getRecentCrossingNumber() {
        return crossings;
    }

    /**
     * Only settings are copied, and only from another ClassicLayerSequencer; other sequencer types
     * leave this one unchanged. setUsingGroups marks the group flag as explicit, so after copying,
     * init no longer derives it from the GROUP_KEY provider.
     */
    public void adoptValues(LayerSequencer sequencer) {
        if(sequencer instanceof ClassicLayerSequencer) {
            ClassicLayerSequencer s = (ClassicLayerSequencer) sequencer;
            setRemoveFalseCrossings(s.getRemoveFalseCrossings());
            setUseTransposition (s.getUseTransposition());
            setUsingGroups (s.isUsingGroups());
            setMaximalDuration (s.getMaximalDuration());
            setWeightHeuristic(s.getWeightHeuristic());
            setRandomizationRounds(s.getRandomizationRounds());
        }
    }

    /**
     * Orders the nodes within the layers given by the base layering.
     *
     * @param  graph  the graph to be processed.
     * @param  nodeLayer  a mapping of nodes to layer indices.
     * @param  layerCount  the number of layers provided by the base
     *         layering.
     * @return  an array of nodes specifying the final layering.
     */    
    public NodeList[] getLayers(LayoutGraph graph, NodeMap nodeLayer, int layerCount) 
    {
        // Must come first: it records the start time, allocates the per-run arrays, assigns port
        // sides and picks the edge comparators that the later steps use.
        init(graph, nodeLayer, layerCount);
        passCounter = 0;

        //initial order of graph
        assignLayers(false);

        // Needs filled layers, so it follows the initial assignment; the group data it builds is
        // used by every later sweep.
        prepareGroups();

        //optimize the found order with the standard method
        int bestCross = optimize();
        // Restarts only run while crossings remain and the budget allows; otherwise the optimized
        // start order is kept.
        if (hasTimeLeft() && bestCross > 0) {
            // Snapshot of the best order so far; each restart overwrites positions, so this copy
            // is what survives.
            int[] bestPositions = copyPositions();

            // now do some nested descents
            int start = 0;
            while (start < randomizationRounds && bestCross > 0 && hasTimeLeft()) {
                // Rounds alternate two kinds of restart in pairs. Rounds with start mod 4 equal to
                // 0 or 1 rebuild the layers from a depth-first search over shuffled edges; rounds
                // with 2 or 3 sort each existing layer by random weights. For start 5, 5 mod 4 is
                // 1, so round 5 rebuilds.
                if (start % 4 < 2) {
                    assignLayers(true);
                } else {
                    // Random weights per node; sortLayer then reorders each layer by them and
                    // renumbers positions.
                    for (int i = 0; i < weights.length; i++) {
                        weights[i] = random.nextFloat();
                    }
                    for (int i = 0; i < layers.length; i++) {
                        sortLayer(layers[i], weightComparator);
                    }
                }
                // Each restart is optimized fully from its perturbed order, and its result is kept
                // only if it beats the best count.
                int currentCross = optimize();

                if (currentCross < bestCross) {
                    // Copies the current positions into the snapshot.
                    savePositions(bestPositions);
                    bestCross = currentCross;
                }
                start++;
            }

            // The last restart may be worse than the best, so the snapshot is copied back and the
            // layer lists are rebuilt from it.
            restorePositions(bestPositions);
            updateLayersFromPositions();
        }

        crossings = bestCross;
        
        // Drops the references to the graph and most per-run data and hands back the layer lists.
        return release();
    }
    
    /**
     * Scans the node to group data provider and stores, for each layer,
     * the sorted values of all groups that have more than one member in that
     * layer, and for each node the group value it belongs to in its layer.
     */
     void prepareGroups()
    {
        // Without groups neither array is built; the group checks elsewhere test usingGroups
        // before reading them.
        if (this.usingGroups) {
            
            // Group value per node index, or Integer.MIN_VALUE for nodes that share no group with
            // another node of their layer.
            this.groupIds = new int[graph.nodeCount()];
            this.groupValues = new int[layers.length][];
            
            for (int i = 0; i < layers.length; i++)
            {
                // A value seen a second time in the layer moves to multiples. For group values 3,
                // 5 and 3, singles ends as 3 and 5 and multiples as 3, so only group 3 counts in
                // this layer.
                Set singles = new HashSet();
                Set multiples = new HashSet();
                NodeCursor nc = layers[i].nodes();
                while (nc.ok()) {
                    Object groupValue = getGroupValue(nc.node());
                    // Only Number values count, cut to int by intValue; any other value, or a
                    // missing one, leaves the node ungrouped.
                    if (groupValue instanceof Number) {
                        Integer intValue = new Integer(((Number) groupValue).intValue());
                        if (!singles.add(intValue)) {
                            multiples.add(intValue);
                        }
                    }
                    nc.next();
                }
                
                // Layers without a repeated value keep a null entry, which sortGroupedNodes treats
                // as nothing to do.
                if (multiples.size() > 0) {
                    List orderedGroups = new ArrayList(multiples);
                    // Sorted so that the binary search below works and sortGroupedNodes handles
                    // groups in ascending value order.
                    Collections.sort(orderedGroups);
                    groupValues[i] = new int[orderedGroups.size()];
                    for (int j = 0; j < orderedGroups.size(); j++) {
                        groupValues[i][j] = ((Integer) orderedGroups.get(j)).intValue();
                    }                        
                }
                
                // for each node in each layer, set groupId
                for (nc = layers[i].nodes(); nc.ok(); nc.next()) {
                    Node n = nc.node();
                    Object groupValue = getGroupValue(n);
                    // Set to the default first, so a node whose group has no other member in this
                    // layer is treated as ungrouped.
                    groupIds[n.index()] = Integer.MIN_VALUE;
                    if (groupValue instanceof Number) {                                
                        // The null test covers layers without any multi-member group.
                        if (groupValues[i] != null && Arrays.binarySearch(groupValues[i], ((Number) groupValue).intValue()) >= 0) {
                            groupIds[n.index()] = ((Number) groupValue).intValue();
                        }
                        else {
                            groupIds[n.index()] = Integer.MIN_VALUE;
                        }
                    }
                }
            }
        }
    }

    /**
     * Calculates the edge side preferences described by the port constraint
     * data providers.
     * For the source side of an edge (and likewise for the target side)
     * <code>sourceSides</code> assigns one of the values <code>SIDE_NORTH</code>,
     * <code>SIDE_WEST</code>, <code>SIDE_NONE</code>, or <code>SIDE_EAST</code>
     * to each edge, and <code>sourceRanks</code> assigns a rank to each edge
     * with a strong port constraint, derived from the port coordinates.
     * A rank of 0 is considered as "no value".
     */
    private void assignPortSides()
    {
        // Reset first, so a graph without providers leaves all four arrays null and the counters
        // take their plain paths.
        this.targetSides = null;
        this.sourceSides = null;
        this.targetRanks = null;
        this.sourceRanks = null;
        DataProvider spcp =
                graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        DataProvider tpcp =
                graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);

        // Nothing more happens when neither end has a constraint provider.
        if(spcp != null || tpcp != null) {
            // Scratch array large enough for any node's edge list; each side list is copied into
            // its front and sorted there.
            Edge[] edges = new Edge[graph.E()];
            // Per node, the strongly constrained edges are grouped by side, so each group gets its
            // own sequence of ranks.
            ArrayList east = new ArrayList(31);
            ArrayList west = new ArrayList(31);
            ArrayList northSouthWest = new ArrayList(31);
            ArrayList northSouth = new ArrayList(31);
            // Created whenever either provider exists, but countCrossings only uses them when both
            // side arrays are set.
            sourceEdgeOrder = new InEdgeSideComparator();
            targetEdgeOrder = new OutEdgeSideComparator();
            Comparator cComparator;
            Comparator cComparatorY;
            PortConstraint pc;

            if (spcp != null) {
                // Both compare relative port coordinates in descending order, one by x and the
                // other by y.
                cComparator = new PortLocationComparator(true, true);
                cComparatorY = new PortLocationComparator(true, false);
                sourceSides = new int[graph.edgeCount()];
                sourceRanks = new int[graph.edgeCount()];

                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    Node node = nc.node();
                    east.clear();
                    west.clear();
                    northSouthWest.clear();
                    northSouth.clear();

                    // Weak constraints set only the side; strong ones also join a side list for
                    // ranking. A strong constraint on any side other than east, west or north is
                    // stored as SIDE_NONE.
                    for (Edge edge = node.firstOutEdge(); edge != null;
                              edge = edge.nextOutEdge()) {
                        pc = (PortConstraint) spcp.get(edge);
                        if (pc == null || !pc.isStrong()) {
                            // weak constraints only determine the side
                            if (pc == null) {
                                sourceSides[edge.index()] = SIDE_NONE;
                            } else if (pc.isAtEast()) {
                                sourceSides[edge.index()] = SIDE_EAST;
                            } else if (pc.isAtWest()) {
                                sourceSides[edge.index()] = SIDE_WEST;
                            } else if (pc.isAtNorth()) {
                                sourceSides[edge.index()] = SIDE_NORTH;
                            } else {
                                sourceSides[edge.index()] = SIDE_NONE;
                            }
                        } else {
                            // strong constraints are ranked as well
                            if (pc.isAtEast()) {
                                sourceSides[edge.index()] = SIDE_EAST;
                                east.add(edge);
                            } else if (pc.isAtWest()) {
                                sourceSides[edge.index()] = SIDE_WEST;
                                west.add(edge);
                            } else if (pc.isAtNorth()) {
                                sourceSides[edge.index()] = SIDE_NORTH;
                                northSouth.add(edge);
                            } else {
                                sourceSides[edge.index()] = SIDE_NONE;
                                northSouthWest.add(edge);
                            }
                        }
                    } // for edges

                    // compute ranks from the port coordinates
                    if (east.size() > 0) {
                        // Ranks grow by one for each new coordinate, and edges with equal
                        // coordinates share a rank, so the first rank is 1 and 0 stays free for
                        // unranked edges. East source ports are walked from the largest y: y
                        // values 10, 10 and -5 get ranks 1, 1 and 2.
                        east.toArray(edges);
                        Arrays.sort(edges, 0, east.size(), cComparatorY);
                        int drawPos = 0;
                        // Starts below any real coordinate, so the first edge always opens rank 1.
                        double diffCoord = -Double.MAX_VALUE;

                        for (int i = 0; i < east.size(); i++) {
                            Edge currentEdge = edges[i];
                            double currentCoord =
                                    graph.getSourcePointRel(currentEdge).y;
                            if (currentCoord != diffCoord) {
                                diffCoord = currentCoord;
                                drawPos++;
                            }
                            sourceRanks[currentEdge.index()] = drawPos;
                        }
                    }
                    if (west.size() > 0) {
                        west.toArray(edges);
                        Arrays.sort(edges, 0, west.size(), cComparatorY);
                        int drawPos = 0;
                        double diffCoord = -Double.MAX_VALUE;

                        // West source ports are walked backwards, from the smallest y, so for y
                        // values 10, 10 and -5 the ranks are 2, 2 and 1.
                        for (int i = west.size() - 1; i >= 0; i--) {
                            Edge currentEdge = edges[i];
                            double currentCoord =
                                    graph.getSourcePointRel(currentEdge).y;
                            if (currentCoord != diffCoord) {
                                diffCoord = currentCoord;
                                drawPos++;
                            }
                            sourceRanks[currentEdge.index()] = drawPos;
                        }
                    }
                    // Strong constraints without east, west or north are ranked by x, walked from
                    // the smallest x.
                    if (northSouthWest.size() > 0) {
                        northSouthWest.toArray(edges);
                        Arrays.sort(edges, 0, northSouthWest.size(),
                                        cComparator);
                        int drawPos = 0;
                        double diffCoord = -Double.MAX_VALUE;

                        for (int i = northSouthWest.size() - 1; i >= 0; i--) {
                            Edge currentEdge = edges[i];
                            double currentCoord =
                                    graph.getSourcePointRel(currentEdge).x;
                            if (currentCoord != diffCoord) {
                                diffCoord = currentCoord;
                                drawPos++;
                            }
                            sourceRanks[currentEdge.index()] = drawPos;
                        }
                    }
                    // North source ports are ranked by x, from the largest x down.
                    if (northSouth.size() > 0) {
                        northSouth.toArray(edges);
                        Arrays.sort(edges, 0, northSouth.size(), cComparator);
                        int drawPos = 0;
                        double diffCoord = -Double.MAX_VALUE;

                        for (int i = 0; i < northSouth.size(); i++) {
                            Edge currentEdge = edges[i];
                            double currentCoord =
                                    graph.getSourcePointRel(currentEdge).x;
                            if (currentCoord != diffCoord) {
                                diffCoord = currentCoord;
                                drawPos++;
                            }
                            sourceRanks[currentEdge.index()] = drawPos;
                        }
                    }
                } // for nodes
            }

            // Without target constraints, targetSides and targetRanks stay null, which also
            // disables the full port aware count.
            if (tpcp == null) {
                return;
            }

            cComparator = new PortLocationComparator(false, true);
            cComparatorY = new PortLocationComparator(false, false);
            targetSides = new int[graph.edgeCount()];
            targetRanks = new int[graph.edgeCount()];

            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node node = nc.node();
                east.clear();
                west.clear();
                northSouthWest.clear();
                northSouth.clear();

                for (Edge edge = node.firstInEdge(); edge != null;
                          edge = edge.nextInEdge()) {
                    // At the target end a south constraint is stored as SIDE_NORTH, the same
                    // constant a north constraint gets at the source end.
                    pc = (PortConstraint) tpcp.get (edge);
                    if (pc == null || !pc.isStrong()) {
                        // weak constraints only determine the side
                        if (pc == null) {
                            targetSides[edge.index()] = SIDE_NONE;
                        } else if (pc.isAtEast()) {
                            targetSides[edge.index()] = SIDE_EAST;
                        } else if (pc.isAtWest()) {
                            targetSides[edge.index()] = SIDE_WEST;
                        } else if (pc.isAtSouth()) {
                            targetSides[edge.index()] = SIDE_NORTH;
                        } else {
                            targetSides[edge.index()] = SIDE_NONE;
                        }
                    } else {
                        // strong constraints are ranked as well
                        if (pc.isAtEast()) {
                            targetSides[edge.index()] = SIDE_EAST;
                            east.add(edge);
                        } else if (pc.isAtWest()) {
                            targetSides[edge.index()] = SIDE_WEST;
                            west.add(edge);
                        } else if (pc.isAtSouth()) {
                            targetSides[edge.index()] = SIDE_NORTH;
                            northSouth.add(edge);
                        } else {
                            targetSides[edge.index()] = SIDE_NONE;
                            northSouthWest.add(edge);
                        }
                    }
                } // for edges

                // compute ranks from the port coordinates
                if (east.size() > 0) {
                    // The walk directions for east and west mirror the source side: east target
                    // ports are ranked from the smallest y and west ones from the largest y. The
                    // two x based lists keep the source directions.
                    east.toArray(edges);
                    Arrays.sort(edges, 0, east.size(), cComparatorY);
                    int drawPos = 0;
                    double diffCoord = -Double.MAX_VALUE;

                    for (int i = east.size() - 1; i >= 0; i--) {
                        Edge currentEdge = edges[i];
                        double currentCoord =
                                graph.getTargetPointRel(currentEdge).y;
                        if (currentCoord != diffCoord) {
                            diffCoord = currentCoord;
                            drawPos++;
                        }
                        targetRanks[currentEdge.index()] = drawPos;
                    }
                }
                if (west.size() > 0) {
                    west.toArray(edges);
                    Arrays.sort(edges, 0, west.size(), cComparatorY);
                    int drawPos = 0;
                    double diffCoord = -Double.MAX_VALUE;

                    for (int i = 0; i < west.size(); i++) {
                        Edge currentEdge = edges[i];
                        double currentCoord =
                                graph.getTargetPointRel(currentEdge).y;
                        if (currentCoord != diffCoord) {
                            diffCoord = currentCoord;
                            drawPos++;
                        }
                        targetRanks[currentEdge.index()] = drawPos;
                    }
                }
                if (northSouthWest.size() > 0) {
                    northSouthWest.toArray(edges);
                    Arrays.sort(edges, 0, northSouthWest.size(),
                                    cComparator);
                    int drawPos = 0;
                    double diffCoord = -Double.MAX_VALUE;

                    for (int i = northSouthWest.size() - 1; i >= 0; i--) {
                        Edge currentEdge = edges[i];
                        double currentCoord =
                                graph.getTargetPointRel(currentEdge).x;
                        if (currentCoord != diffCoord) {
                            diffCoord = currentCoord;
                            drawPos++;
                        }
                        targetRanks[currentEdge.index()] = drawPos;
                    }
                }
                if (northSouth.size() > 0) {
                    northSouth.toArray(edges);
                    Arrays.sort(edges, 0, northSouth.size(), cComparator);
                    int drawPos = 0;
                    double diffCoord = -Double.MAX_VALUE;

                    for (int i = 0; i < northSouth.size(); i++) {
                        Edge currentEdge = edges[i];
                        double currentCoord =
                                graph.getTargetPointRel(currentEdge).x;
                        if (currentCoord != diffCoord) {
                            diffCoord = currentCoord;
                            drawPos++;
                        }
                        targetRanks[currentEdge.index()] = drawPos;
                    }
                }
            } // for nodes
        }
    }

    /**
     * Initializes the data structures used by the sequencer.
     */
    void init(LayoutGraph graph, NodeMap nodeLayer, int layerCount) 
    {
        // The time budget starts here, so the setup itself counts against maximalDuration.
        startTime = System.currentTimeMillis();

        this.graph = graph;
        this.nodeLayer = nodeLayer;
        this.tmpList1 = new YList();
        this.tmpList2 = new YList();
        this.layerCount = layerCount;
        // Maps a positive, negative or zero weight difference to 1, -1 or 0.
        weightComparator = new Comparator() 
        {
            public int compare(Object obj1, Object obj2) 
            {
                float diff = weights[((Node) obj1).index()] -
                             weights[((Node) obj2).index()];
                if (diff > 0.0f) {
                  return 1;
                } else if (diff < 0.0f) {
                  return -1;
                } else {
                  return 0;
                }
              }
            };
        this.random = new YRandom(666L);
        layers = new NodeList[layerCount];
        
        // Largest in- or out-degree over all nodes, used to size scratchWeights.
        int maxDegree = 0;
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new NodeList();
        }

        // Fresh arrays start at 0, so every node reads position 0 until a layer assignment numbers
        // them.
        positions = new int[graph.nodeCount()];
        nodeAtPosition = new Node[graph.nodeCount()];

        weights = new float[graph.nodeCount() + 1];

        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            maxDegree = Math.max(maxDegree, Math.max(n.inDegree(), n.outDegree()));
        }

        // one detached list cell per edge, used by the port crossing count
        this.edgeCells = new ListCell[graph.E()];
        // Each cell is created by the helper list and popped again. This leaves one detached cell
        // per edge with a null info, the unseen state that the port aware countInCrossings
        // expects.
        YList helpList = new YList();
        for (EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            ListCell lc = helpList.addFirst(e);
            lc.setInfo(null);
            this.edgeCells[e.index()] = lc;
            helpList.pop();
        }
        this.scratchWeights = new float[maxDegree + 2];
        this.nodeCells =  new ListCell[graph.nodeCount()];
        
        // Position comparators built on the positions array; they order edges for the initial sort
        // and for randomized layer assignments.
        this.forwardEdgeComparator =
                new PositionComparator(positions, (byte) 3);
        this.backwardEdgeComparator =
                new PositionComparator(positions, (byte) 4);
        // Unless setUsingGroups was called, groups are used exactly when the graph carries a
        // GROUP_KEY provider.
        if (!usingGroupsSet) {
            this.usingGroups = graph.getDataProvider(GROUP_KEY) != null;
        }
        
        // Runs before assignPortSides and the layer assignment, so it sees all positions at 0.
        graph.sortEdges(backwardEdgeComparator, forwardEdgeComparator);
        // Must precede the choice below, which depends on whether rank arrays were built.
        assignPortSides();
        // With source ranks, in-edges are ordered by source slot, then by side and rank; otherwise
        // a plain position comparator orders them.
        if (this.sourceRanks == null) {
            this.inEdgeComparator =
                    new PositionComparator(positions, (byte) 1);
        } else {
            inEdgeComparator = new InEdgePortComparator();
        }
        // Same choice for out-edges, based on the target ranks.
        if (this.targetRanks == null) {
            this.outEdgeComparator =
                    new PositionComparator(positions, (byte) 0);
        } else {
            outEdgeComparator = new OutEdgePortComparator();
        }
    }
    
    /**
     * Releases datastructures not needed anymore.
     */
    NodeList[] release()
    {
        // References to the graph and most per-run data are dropped; settings such as the
        // heuristic and the time budget stay for the next call.
        nodeLayer = null;
        nodeCells = null;
        nodeAtPosition = null;
        weights = null;
        scratchWeights = null;
        weightComparator = null;
        inEdgeComparator = null;
        outEdgeComparator = null;
        graph = null;
        // The caller owns the returned lists; the field is cleared so this sequencer no longer
        // refers to them.
        NodeList[] result = this.layers;
        
        layers = null;
        
        groupIds = null;
        tmpList1 = null;
        tmpList2 = null;
        
        sourceEdgeOrder = targetEdgeOrder = null;
        
        return result;
    }

    /**
     * Compares the time elapsed since init with the budget. Exactly reaching the budget still
     * counts as time left: for a budget of 1000, only 1001 milliseconds or more stop the loops.
     */
    private boolean hasTimeLeft() {
        if ((System.currentTimeMillis() - startTime) > maximalDuration) {
            return false;
        }
        return true;
    }
    
    /**
     * Gives each node a random weight and sorts every in-edge list by source weight and every
     * out-edge list by target weight, so a following depth-first search explores neighbours in
     * random order.
     */
    private void sortRandomly() {
        // Random ints stored as floats; only their relative order matters.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            weights[nc.node().index()] = random.nextInt();
        }

        graph.sortEdges(
                new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return Float.compare(weights[((Edge)o1).source().index()],
                                weights[((Edge)o2).source().index()]);
                    }
                }, 
                new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return Float.compare(weights[((Edge)o1).target().index()],
                                weights[((Edge)o2).target().index()]);
                    }
                });
    }

    /**
     * Rebuilds all layer lists from a depth-first search, so connected nodes start near each
     * other, then numbers positions from the list order.
     */
    void assignLayers(boolean randomize) 
    {
        // Lists are cleared because the search appends every node again.
        for (int i = 0; i < layers.length; i++) {
            layers[i].clear();
        }
        
        // initial sorting of edges
        if (randomize) {
            // Randomized: the adjacency order is shuffled first, then positions are reset to 0 and
            // the out-edges are re-sorted with forwardEdgeComparator under those zero positions.
            sortRandomly();
            Arrays.fill(positions, 0);
            graph.sortEdges(null, forwardEdgeComparator);
        }

        //start with lowest layer
        Node start = graph.firstNode();
        // Picks a node of the smallest layer index and stops early at the first node found in
        // layer 0.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (nodeLayer.getInt(start) > nodeLayer.getInt(nc.node())) {
                start = nc.node();
                if (nodeLayer.getInt(start) == 0) {
                    break;
                }
            }
        }

        //and now add the nodes to their layers in dfs order
        Dfs dfs = new Dfs() {
            public void preVisit (Node node, int dfsNum) {
                // Nodes enter their layer in discovery order, which becomes the initial left to
                // right order.
                int layer = nodeLayer.getInt(node);
                layers[layer].addLast(node);
            }
        };
        // The undirected search follows edges both ways, and look-further mode restarts it at
        // nodes not yet visited, so nodes of every component reach a layer.
        dfs.setDirectedMode(false);
        dfs.setLookFurtherMode(true);
        dfs.start(graph, start);

        // Positions follow the new list order.
        updatePositionsFromLayers();
    }

    private void sortAllEdges()
    {
        // Brings each adjacency list into the order of the current in- and out-edge comparators,
        // which the crossing counters rely on.
        graph.sortEdges(inEdgeComparator, outEdgeComparator);
    }

    /**
     * Counts the edge crossings in the current arrangement.
     * Without port sides on both ends, the crossings between the layers are
     * counted and crossings caused by the port sides at each node are added.
     *
     * @return the number of crossings
     */
    int countCrossings() 
    { 
        // With both ends constrained, the port aware count handles sides and ranks itself.
        if (sourceSides != null && targetSides != null) {
            return countCrossingsWithPorts();
        }
        // The counters append entries in adjacency order, so edges are sorted by position first.
        sortAllEdges();

        int crossings = 0;
        // Sums the crossings of each pair of neighbouring layers.
        for (int i = 1; i < layers.length; i++) {
            crossings += countLayerCrossings(layers[i - 1], layers[i]);
        }
        int sideCrossings = 0;
        // Adds crossings inside each node's fan of edges: walking the sorted edges, an edge on a
        // smaller side that follows edges on larger sides crosses each of them. Out-edge sides
        // east then west give one crossing; west then east give none.
        for (NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();

            if (sourceSides != null) {
                int eastCount = 0;
                int northWestCount = 0;
                int noneCount = 0;
                for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    // North and west count together; each crosses every none and east edge seen
                    // before it, and a none edge crosses every earlier east edge.
                    switch (sourceSides[e.index()]) {
                        case SIDE_NORTH:
                        case SIDE_WEST:
                            northWestCount++;
                            sideCrossings += noneCount + eastCount;
                            break;
                        case SIDE_NONE:
                            noneCount++;
                            sideCrossings += eastCount;
                            break;
                        case SIDE_EAST:
                            eastCount++;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Same count over the in-edges, using the target sides.
            if (targetSides != null) {
                int eastCount = 0;
                int northWestCount = 0;
                int noneCount = 0;
                for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                    switch (targetSides[e.index()]) {
                        case SIDE_NORTH:
                        case SIDE_WEST:
                            northWestCount++;
                            sideCrossings += noneCount + eastCount;
                            break;
                        case SIDE_NONE:
                            noneCount++;
                            sideCrossings += eastCount;
                            break;
                        case SIDE_EAST:
                            eastCount++;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        crossings += sideCrossings;
        return crossings;
    }

    /**
     * Sweeps both layers left to right, alternating the upper and lower node at each slot; each
     * edge is opened by the endpoint met first and closed at the other. For upper u0, u1, lower
     * l0, l1 and edges u0 to l1 and u1 to l0: u0 opens an entry for l1, l0 opens one for u1, u1
     * closes its entry and crosses the one open entry for l1, and l1 closes with none left, giving
     * 1 crossing.
     */
    private int countLayerCrossings(YList upperLayer, YList lowerLayer)
    {
        int crossCount = 0;

        ListCell it1 = upperLayer.firstCell();
        ListCell it2 = lowerLayer.firstCell();

        // The shared lists must start empty, since leftover entries would count as open edges.
        tmpList1.clear();
        tmpList2.clear();

        // iterate over both layers in parallel
        while (it1 != null && it2 != null) {
            // The upper node goes first, so an edge between equal slots is opened from above.
            crossCount += countNodeCrossings((Node) it1.getInfo(),
                                             tmpList1, tmpList2, true)
                        + countNodeCrossings((Node) it2.getInfo(),
                                             tmpList2, tmpList1, false);
            it1 = it1.succ();
            it2 = it2.succ();
        }
        // The remaining nodes of the longer layer are still processed, so their open entries get
        // closed and counted.
        while (it1 != null) {
            crossCount += countNodeCrossings((Node) it1.getInfo(),
                                             tmpList1, tmpList2, true);
            it1 = it1.succ();
        }
        while (it2 != null) {
            crossCount += countNodeCrossings((Node) it2.getInfo(),
                                             tmpList2, tmpList1, false);
            it2 = it2.succ();
        }

        return crossCount;
    }
    
    /**
     * Removes the entries of the given node from <code>fixList</code>,
     * counting the open entries passed on the way, and appends the
     * neighbours of the node that are not yet visited to <code>changingList</code>.
     */
    private int countNodeCrossings(Node node, YList fixList,
                                   YList changingList, boolean posSearch)
    {
        int found = 0;
        int posAdd = 0;
        int passed = 0;

        int index = node.index();
        int pos = positions[index];

        // A non-null cell marks entries for this node in fixList, that cell being the last one
        // added, so the scan ends right after it.
        if (nodeCells[index] != null) {
            ListCell currListCell = nodeCells[index].succ();
            ListCell changeCell = fixList.firstCell();
            while (changeCell != currListCell) {
                // Every entry for this node crosses the foreign entries passed before it: at each
                // match, passed adds posAdd, the number of foreign entries seen so far.
                if (changeCell.getInfo() == node) {
                    found++;
                    passed += posAdd;
                    fixList.removeCell(changeCell);
                } else {
                    posAdd++;
                }
                changeCell = changeCell.succ();
            }
            // Cleared so a later call sees no pending entries for this node.
            nodeCells[index] = null;
        }

        // Each closed edge also crosses every edge currently open from the other side. With 2
        // entries closed, 3 open in changingList and 1 foreign entry passed, the node adds 2 times
        // 3 plus 1, which is 7.
        int crossCount = found * changingList.size() + passed;

        if (posSearch) {
            for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node target = e.target();
                int index1 = target.index();
                // Only targets at this slot or to the right are still ahead in the sweep; edges to
                // targets further left were opened there and are closed now.
                if (positions[index1] >= pos) {
                    // Overwrites the target's cell, so nodeCells always keeps the latest entry.
                    nodeCells[index1] = changingList.addLast(target);
                }
            }
            return crossCount;
        }

        for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
            Node source = e.source();
            int index1 = source.index();
            // Strictly greater here, because an upper node at the same slot was already processed
            // and opened that edge.
            if (positions[index1] > pos) {
                nodeCells[index1] = changingList.addLast(source);
            }
        }

        return crossCount;
    }

    private int countCrossingsWithPorts()
    {
        // In-edges are ordered by their target side and rank first, and out-edges by their source
        // side and rank, which is the order the port aware countInCrossings assumes.
        graph.sortEdges(sourceEdgeOrder, targetEdgeOrder);

        int crossings = 0;
        // Sums the pair counts over all neighbouring layers; the order of the pairs does not
        // change the sum.
        for (int i = this.layers.length - 1; i > 0; i--) {
            crossings += countPairCrossings(layers[i - 1], layers[i]);
        }
        return crossings;
    }

    /**
     * Same interleaved sweep as countLayerCrossings, but the entries are the per-edge cells, so
     * the side and rank of each edge can be checked.
     */
    private int countPairCrossings(YList upperLayer, YList lowerLayer)
    {
        int crossCount = 0;

        ListCell it1 = upperLayer.firstCell();
        ListCell it2 = lowerLayer.firstCell();

        tmpList1.clear();
        tmpList2.clear();

        // iterate over both layers in parallel
        while (it1 != null && it2 != null) {
            crossCount += countInCrossings((Node) it1.getInfo(), tmpList1,
                                           tmpList2, true)
                        + countInCrossings((Node) it2.getInfo(), tmpList2,
                                           tmpList1, false);
            it1 = it1.succ();
            it2 = it2.succ();
        }
        while (it1 != null) {
            crossCount += countInCrossings((Node) it1.getInfo(), tmpList1,
                                           tmpList2, true);
            it1 = it1.succ();
        }
        while (it2 != null) {
            crossCount += countInCrossings((Node) it2.getInfo(), tmpList2,
                                           tmpList1, false);
            it2 = it2.succ();
        }

        return crossCount;
    }

    /**
     * Port aware variant of the node crossing count: each edge cell is
     * appended to <code>changingList</code> when the edge is met first and
     * removed from <code>fixList</code> when it is met the second time.
     */
    private int countInCrossings(Node node, YList fixList,
                                   YList changingList, boolean posSearch)
    {
        int crossCount = 0;

        int pos = positions[node.index()];
        // Edges opened at this node per side, reset for each node, so only its own fan is excluded
        // below.
        portCounts[3] = 0;
        portCounts[2] = 0;
        portCounts[1] = 0;
        portCounts[0] = 0;

        if(posSearch) {
            for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                int index = e.index();
                ListCell currentCell = edgeCells[index];
                // First meeting of the edge in this pair: its cell is appended to the open list of
                // this side and its side is tallied.
                if(currentCell.getInfo() == null) {
                    changingList.addLastCell(currentCell);
                    currentCell.setInfo(e);
                    portCounts[sourceSides[index] + 2]++;
                } else {
                    // The second meeting closes the edge; its info goes back to null, so the next
                    // layer pair starts from the unseen state.
                    fixList.removeCell(currentCell);
                    currentCell.setInfo(null);
                    // A ranked edge counts one crossing for each predecessor reachable from its
                    // cell, plus every edge still open from this side.
                    if(sourceRanks[index] > 0) {
                        ListCell backCell = currentCell;
                        while(backCell.pred() != null) {
                            crossCount++;
                            backCell = backCell.pred();
                        }
                        crossCount += changingList.size();
                    } else {
                        // An unranked edge counts only those earlier entries whose source lies
                        // right of this node or whose side is larger. It then adds every open
                        // entry from this side except those this node opened on the same side.
                        int modeSide = sourceSides[index];
                        ListCell backCell1 = currentCell.pred();
                        while(backCell1 != null) {
                            Edge edge1 = (Edge)backCell1.getInfo();
                            int pos1 = positions[edge1.source().index()];
                            if(pos1 > pos || sourceSides[edge1.index()] > modeSide) {
                                crossCount++;
                            }
                            backCell1 = backCell1.pred();
                        }
                        switch(modeSide) {
                            case SIDE_NORTH:
                                // The subtraction reads the tally at side plus 2, so north reads
                                // portCounts 0 and east reads portCounts 3.
                                crossCount += changingList.size() - portCounts[0];
                                break;
                            case SIDE_WEST:
                                crossCount += changingList.size() - portCounts[1];
                                break;
                            case SIDE_NONE:
                                crossCount += changingList.size() - portCounts[2];
                                break;
                            case SIDE_EAST:
                                crossCount += changingList.size() - portCounts[3];
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            return crossCount;
        }

        // Lower layer node: the same procedure over in-edges, with target sides, target ranks and
        // target positions.
        for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
            int index = e.index();
            ListCell currentCell = edgeCells[index];
            if(currentCell.getInfo() == null) {
                changingList.addLastCell(currentCell);
                currentCell.setInfo(e);
                portCounts[targetSides[index] + 2]++;
            } else {
                fixList.removeCell(currentCell);
                currentCell.setInfo(null);
                if(targetRanks[index] > 0) {
                    ListCell backCell = currentCell;
                    while(backCell.pred() != null) {
                        crossCount++;
                        backCell = backCell.pred();
                    }
                    crossCount += changingList.size();
                } else {
                    int modeSide = targetSides[index];
                    ListCell backCell1 = currentCell.pred();
                    while(backCell1 != null) {
                        Edge edge1 = (Edge)backCell1.getInfo();
                        int pos1 = positions[edge1.target().index()];
                        if(pos1 > pos || targetSides[edge1.index()] > modeSide) {
                            crossCount++;
                        }
                        backCell1 = backCell1.pred();
                    }
                    switch(modeSide) {
                        case SIDE_NORTH:
                            crossCount += changingList.size() - portCounts[0];
                            break;
                        case SIDE_WEST:
                            crossCount += changingList.size() - portCounts[1];
                            break;
                        case SIDE_NONE:
                            crossCount += changingList.size() - portCounts[2];
                            break;
                        case SIDE_EAST:
                            crossCount += changingList.size() - portCounts[3];
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        return crossCount;
    }

    
    /**
     * Optimizes the current order by alternating layer sweeps and
     * (optionally) by straightening chains to remove false crossings.
     * It returns the number of crossings of the best arrangement found.
     */
    int optimize() 
    {
        int currentCross;
        int bestCross;
        boolean first = true;
        int countNonDecreasingImprovements = 0;
        int[] bestPositions;

        // Packs group members together first, so the sweeps start from contiguous groups.
        if (usingGroups) {
            sortGroups();
        }
        // Stops the run with an exception here if the running layout has been asked to abort.
        AlgorithmAbortedException.check();
        bestPositions = copyPositions();
        // Baseline count of the starting order; a sweep must beat it to be kept.
        bestCross = countCrossings();

        // The failure counter is never reset, so optimize stops after four non-improving sweeps in
        // total. Starting at 10, counts of 8, 9, 7, 7, 8 and 9 keep 8 and then 7 and fail four
        // times, so the loop ends after the sixth sweep with 7.
        while (countNonDecreasingImprovements < 4 && hasTimeLeft() && bestCross > 0) {
            currentCross = sweep(first);
            if (currentCross < bestCross) {
                savePositions(bestPositions);
                bestCross = currentCross;
            } else {
                countNonDecreasingImprovements++;
            }
            // Directions alternate, and the first sweep goes down.
            first = !first;
        }
        // The last sweep may be worse than the best one, so the best positions are restored and
        // the lists rebuilt from them.
        restorePositions(bestPositions);
        updateLayersFromPositions();

        // if necessary remove false crossings by straightening paths
        if (removeFalseCrossings && bestCross > 0) {
            // Straightening repeats while it lowers the count; the first pass that does not
            // improve ends the loop, and its result is undone below.
            boolean improved = true;
            while (improved && bestCross > 0) {
                // Forward alignment runs first, then backward, both working on the current
                // positions.
                straightenPaths();
                straightenPathsBackward();
                currentCross = countCrossings();
                if (currentCross < bestCross) {
                    savePositions(bestPositions);
                    bestCross = currentCross;
                } else {
                    improved = false;
                }
            }
            restorePositions(bestPositions);
            updateLayersFromPositions();
        }
        return bestCross;
    }

    /**
     * Straightens the chains of nodes with in- and out-degree one that start
     * at a node with several such chains.
     */
    private void straightenPaths()
    {
        YCursor layerIterator;
        Node currentNode;

        // Maps each chain edge to the node its chain starts from; the map is disposed at the end.
        EdgeMap processedEdges = createChainMap();

        // Saved positions are read while positions is rewritten, so each reassignment uses slots
        // from before this pass.
        int[] bestPositions = new int[this.positions.length];
        savePositions(bestPositions);

        // Per start node, one edge list per layer below it; the list at index k holds chain edges
        // entering the layer k plus 1 below the start.
        YList[][] edgeLists = new YList[graph.nodeCount()][];

        // Layers are scanned from the last one upward, so the first chain node met for a start is
        // its deepest, and its layer distance sizes the lists.
        for (int i1 = layers.length - 1; i1 >= 0; i1--) {
            layerIterator = layers[i1].cursor();
            while (layerIterator.ok()) {
                currentNode = (Node)(layerIterator.current());
                // Only ungrouped chain nodes size the lists, matching the group test that
                // createChainMap applies to the first node of each chain.
                if (currentNode.inDegree() == 1 && currentNode.outDegree() == 1
                    && (!this.usingGroups || this.groupIds[currentNode.index()] == Integer.MIN_VALUE)) {
                    Node endNode = (Node) processedEdges.get(currentNode.firstOutEdge());
                    if (endNode != null && edgeLists[endNode.index()] == null) {
                        // positionDelta gives the layer distance here; a chain node three layers
                        // below its start gets four lists.
                        int localSize = positionDelta(currentNode, endNode);
                        YList[] collectedEdges = edgeLists[endNode.index()] = new YList[localSize + 1];
                        for (int i = collectedEdges.length-1; i >=0; i--) {
                            collectedEdges[i] = new YList();
                        }
                    }
                }
                layerIterator.next();
            }
        }

        // The second scan goes top down in list order, so each list fills with edges sorted by the
        // slot of their target.
        for (int i1 = 0; i1 < layers.length; i1++) {
            layerIterator = layers[i1].cursor();
            while (layerIterator.ok()) {
                currentNode = (Node)(layerIterator.current());
                if (currentNode.inDegree() == 1 && currentNode.outDegree() == 1) {
                    Node endNode = (Node) processedEdges.get(currentNode.firstOutEdge());
                    if (endNode != null) {
                        int index = endNode.index();
                        // A chain node's single in-edge goes into the list for its layer.
                        int index2 = positionDelta(currentNode, endNode) - 1;
                        edgeLists[index][index2].addLast(currentNode.firstInEdge());
                    }
                } else {
                    // Any other node may be the end of chains; its in-edges that belong to a chain
                    // go into the list for its layer.
                    for (Edge currentEdge = currentNode.firstInEdge();
                         currentEdge != null; currentEdge = currentEdge.nextInEdge()) {
                        Node endNode = (Node) processedEdges.get(currentEdge);
                        if (endNode != null) {
                            int index = endNode.index();
                            int index2 = positionDelta(currentNode, endNode) - 1;
                            edgeLists[index][index2].addLast(currentEdge);
                        }
                    }
                }
                layerIterator.next();
            }
        }

        // For each start, a chain is picked by the leftmost entry that ends at a non-chain node,
        // and its nodes, walking up, take the saved slots of the leftmost unused entries in their
        // layers. With start S, layer 1 holding b1 then a1, layer 2 holding a2 then b2, and chains
        // S, a1, a2 to X and S, b1, b2 to Y, round one gives a1 the slot of b1 and round two gives
        // b1 the slot of a1, so the crossing between layers 1 and 2 disappears.
        for (NodeCursor ni = graph.nodes(); ni.ok(); ni.next()) {
            Node sn = ni.node();
            if (edgeLists[sn.index()] != null) {
                for (Edge currentEdge = sn.firstOutEdge();
                     currentEdge != null;
                     currentEdge = currentEdge.nextOutEdge()) {
                    // Each out-edge of a start maps back to the start itself, so this reaches the
                    // start's own lists.
                    Node currentEndNode = (Node) processedEdges.get(currentEdge);
                    if (currentEndNode != null) {
                        YList[] edges = edgeLists[currentEndNode.index()];
                        // Rounds repeat until the list for the first layer is used up.
                        while (edges[0].size() > 0) {
                            // find the first entry whose edge does not end in a chain node
                            int fix = 0;
                            Edge fixEdge1 = (Edge) edges[fix].first();
                            Node endNode = fixEdge1.target();
                            // Moves to deeper lists while the leftmost entry still ends in a chain
                            // node, stopping at the first list whose leftmost edge leaves the
                            // chain.
                            while (endNode.inDegree() == 1 && endNode.outDegree() == 1) {
                                fix++;
                                fixEdge1 = (Edge) edges[fix].first();
                                endNode = fixEdge1.target();
                            }
                            // That end edge is consumed; its source is the last chain node to
                            // place.
                            edges[fix].pop();
                            fix--;
                            Node startNode = fixEdge1.source();
                            fixEdge1 = (Edge) edges[fix].pop();
                            endNode = fixEdge1.target();
                            // walk the chain upwards and align it
                            while (fix >= 0) {
                                // The chain node gets the saved slot of the popped entry's target,
                                // which lies in the same layer.
                                int pos1 = bestPositions[startNode.index()];
                                int pos2 = bestPositions[endNode.index()];
                                if (pos1 != pos2) {
                                    positions[startNode.index()] = bestPositions[endNode.index()];
                                }
                                // Moves one layer up along the chain; the start node itself is
                                // never moved, because the walk ends before reaching it.
                                startNode = startNode.firstInEdge().source();
                                if (--fix >= 0) {
                                    fixEdge1 = (Edge) edges[fix].pop();
                                    endNode = fixEdge1.target();
                                }
                            }
                        }
                    }
                }
            }
        }

        // The lists follow the rewritten positions.
        updateLayersFromPositions();
        graph.disposeEdgeMap(processedEdges);
    }


    /**
     * Straightens the chains of nodes with in- and out-degree one that end
     * at a node with several such chains.
     */
    private void straightenPathsBackward()
    {
        YCursor layerIterator;
        Node currentNode;

        // Maps each chain edge to the node its chain ends at.
        EdgeMap processedEdges = createReverseChainMap();

        int[] bestPositions = new int[this.positions.length];
        savePositions(bestPositions);

        // Per end node, one edge list per layer above it; the list at index k holds chain edges
        // leaving the layer k plus 1 above the end.
        YList[][] edgeLists = new YList[graph.nodeCount()][];

        // Layers are scanned top down, so the first chain node met for an end is the farthest from
        // it and sizes its lists.
        for (int i1 = 0; i1 < layers.length; i1++) {
            layerIterator = layers[i1].cursor();
            while (layerIterator.ok()) {
                currentNode = (Node)(layerIterator.current());
                if (currentNode.inDegree() == 1 && currentNode.outDegree() == 1
                    && (!this.usingGroups || this.groupIds[currentNode.index()] == Integer.MIN_VALUE)) {
                    Node endNode = (Node) processedEdges.get(currentNode.firstInEdge());
                    if (endNode != null && edgeLists[endNode.index()] == null) {
                        int localSize = positionDelta(endNode, currentNode);
                        YList[] collectedEdges = edgeLists[endNode.index()] = new YList[localSize + 1];
                        for (int i = collectedEdges.length-1; i >=0; i--) {
                            collectedEdges[i] = new YList();
                        }
                    }
                }
                layerIterator.next();
            }
        }

        // The second scan goes bottom up in list order, so each list is sorted by the slot of the
        // edge sources.
        for (int i1 = layers.length - 1; i1 >= 0; i1--) {
            layerIterator = layers[i1].cursor();
            while (layerIterator.ok()) {
                currentNode = (Node)(layerIterator.current());
                if (currentNode.inDegree() == 1 && currentNode.outDegree() == 1) {
                    Node endNode = (Node) processedEdges.get(currentNode.firstInEdge());
                    if (endNode != null) {
                        int index = endNode.index();
                        int index2 = positionDelta(endNode, currentNode) - 1;
                        edgeLists[index][index2].addLast(currentNode.firstOutEdge());
                    }
                } else {
                    for (Edge currentEdge = currentNode.firstOutEdge();
                         currentEdge != null; currentEdge = currentEdge.nextOutEdge()) {
                        Node endNode = (Node) processedEdges.get(currentEdge);
                        if (endNode != null) {
                            int index = endNode.index();
                            int index2 = positionDelta(endNode, currentNode) - 1;
                            edgeLists[index][index2].addLast(currentEdge);
                        }
                    }
                }
                layerIterator.next();
            }
        }

        // Mirror of the forward walk: the chain whose leftmost entry starts at a non-chain node is
        // placed first, and its nodes, walking down, take the saved slots of the leftmost unused
        // entries in their layers.
        for (NodeCursor ni = graph.nodes(); ni.ok(); ni.next()) {
            Node sn = ni.node();
            if (edgeLists[sn.index()] != null) {
                for (Edge currentEdge = sn.firstInEdge();
                     currentEdge != null;
                     currentEdge = currentEdge.nextInEdge()) {
                    Node currentEndNode = (Node) processedEdges.get(currentEdge);
                    if (currentEndNode != null) {
                        YList[] edges = edgeLists[currentEndNode.index()];
                        while (edges[0].size() > 0) {
                            // find the first entry whose edge does not start in a chain node
                            int fix = 0;
                            Edge fixEdge1 = (Edge) edges[fix].first();
                            Node endNode = fixEdge1.source();
                            // Moves to farther lists while the leftmost entry still starts in a
                            // chain node.
                            while (endNode.inDegree() == 1 && endNode.outDegree() == 1) {
                                fix++;
                                fixEdge1 = (Edge) edges[fix].first();
                                endNode = fixEdge1.source();
                            }
                            edges[fix].pop();
                            fix--;
                            Node startNode = fixEdge1.target();
                            fixEdge1 = (Edge) edges[fix].pop();
                            endNode = fixEdge1.source();
                            // walk the chain downwards and align it
                            while (fix >= 0) {
                                int pos1 = bestPositions[startNode.index()];
                                int pos2 = bestPositions[endNode.index()];
                                if (pos1 != pos2) {
                                    positions[startNode.index()] = bestPositions[endNode.index()];
                                }
                                // Moves one layer down along the chain; the end node itself keeps
                                // its slot.
                                startNode = startNode.firstOutEdge().target();
                                if (--fix >= 0) {
                                    fixEdge1 = (Edge) edges[fix].pop();
                                    endNode = fixEdge1.source();
                                }
                            }
                        }
                    }
                }
            }
        }

        updateLayersFromPositions();
    }

    /**
     * Returns a layer distance, not a slot distance: the layer index of the first node minus that
     * of the second, so layers 5 and 2 give 3.
     */
    private int positionDelta(Node source, Node target) {
        return nodeLayer.getInt(source) - nodeLayer.getInt(target);
    }

    /**
     * Maps each edge of a chain of degree-one nodes to the node the chain
     * starts at, for nodes with more than one such chain.
     */
    private EdgeMap createChainMap() {
        // Index based map with one node slot per edge; edges outside any chain stay null.
        EdgeMap processedEdges = Maps.createIndexEdgeMap(new Node[graph.edgeCount()]);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node currentNode = nc.node();
            // Only nodes with several out-edges can start two or more chains.
            if (currentNode.outDegree() > 1) {
                // Counts ungrouped out-neighbours with one in-edge and one out-edge; at least two
                // are needed before chains are marked.
                int lc = 0;
                for (Edge currentEdge = currentNode.firstOutEdge(); currentEdge != null;
                           currentEdge = currentEdge.nextOutEdge()) {
                    Node targetNode = currentEdge.target();
                    if (targetNode.inDegree() == 1 && targetNode.outDegree() == 1
                        && (!usingGroups || groupIds[targetNode.index()] == Integer.MIN_VALUE)) {
                        lc++;
                    }
                }
                if (lc > 1) {
                    for (Edge firstEdge = currentNode.firstOutEdge(); firstEdge != null;
                               firstEdge = firstEdge.nextOutEdge()) {
                        Edge currentEdge = firstEdge;
                        Node targetNode = currentEdge.target();
                        // This follow-up test ignores groups, so once a node qualifies, chains
                        // through grouped nodes are marked too.
                        if (targetNode.inDegree() == 1 && targetNode.outDegree() == 1) {
                            // follow the path to its end
                            while (targetNode.inDegree() == 1 && targetNode.outDegree() == 1) {
                                // Marks every chain edge and finally the edge into the first node
                                // that is not a chain node. With S qualifying, the chain S to a to
                                // b to X maps edges S a, a b and b X to S.
                                processedEdges.set(currentEdge, currentNode);
                                currentEdge = targetNode.firstOutEdge();
                                targetNode = currentEdge.target();
                            }
                            processedEdges.set(currentEdge, currentNode);
                        }
                    }
                }
            }
        }
        return processedEdges;
    }

    /**
     * Maps each edge of a chain of degree-one nodes to the node the chain
     * ends at, for nodes with more than one such chain.
     */
    private EdgeMap createReverseChainMap() {
        EdgeMap processedEdges = Maps.createIndexEdgeMap(new Node[graph.edgeCount()]);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node currentNode = nc.node();
            // Mirror image: nodes with several in-edges that receive at least two chains.
            if (currentNode.inDegree() > 1) {
                int lc = 0;
                for (Edge currentEdge = currentNode.firstInEdge();
                     currentEdge != null;
                     currentEdge = currentEdge.nextInEdge()) {
                    Node targetNode = currentEdge.source();
                    if (targetNode.inDegree() == 1 && targetNode.outDegree() == 1
                        && (!usingGroups || groupIds[targetNode.index()] == Integer.MIN_VALUE)) {
                        lc++;
                    }
                }
                if (lc > 1) {
                    for (Edge firstEdge = currentNode.firstInEdge();
                         firstEdge != null;
                         firstEdge = firstEdge.nextInEdge()) {
                        Edge currentEdge = firstEdge;
                        Node targetNode = currentEdge.source();
                        if (targetNode.inDegree() == 1 && targetNode.outDegree() == 1) {
                            // follow the path to its start
                            while (targetNode.inDegree() == 1 && targetNode.outDegree() == 1) {
                                // Marks chain edges walking backwards, ending with the edge out of
                                // the first non-chain node. With E qualifying, the chain X to a to
                                // b to E maps edges X a, a b and b E to E.
                                processedEdges.set(currentEdge, currentNode);
                                currentEdge = targetNode.firstInEdge();
                                targetNode = currentEdge.source();
                            }
                            processedEdges.set(currentEdge, currentNode);
                        }
                    }
                }
            }
        }
        return processedEdges;
    }

    /**
     * Random reorder of every layer: the drawn array gives the target slot of each node in list
     * order, then the list cells and positions are rewritten from nodeAtPosition.
     */
    private void shufflePositions()
    {
        int i, layer;
        YList list;
        ListCell currentListCell;
        Node currentNode;

        for (layer = 0; layer < layers.length; layer++) {
            list = layers[layer];
            int[] array = random.getUniqueArray(list.size(), 0, list.size());
            i = 0;
            currentListCell = list.firstCell();

            while (currentListCell != null) {
                currentNode = (Node) currentListCell.getInfo();
                nodeAtPosition[array[i]] = currentNode;
                currentListCell = currentListCell.succ();
                i++;
            }

            i = 0;
            currentListCell = list.firstCell();

            while (currentListCell != null) {
                currentNode = nodeAtPosition[i];
                currentListCell.setInfo(currentNode);
                positions[currentNode.index()] = i;
                currentListCell = currentListCell.succ();
                i++;
            }
        }
    }


    /**
     * One pass in the given direction. Going down, each layer from the second onward is reordered
     * against the one above; going up, each layer from the second to last upward is reordered
     * against the one below.
     */
    private int sweep(boolean down)
    {
        if (down) {
            for (int layer = 1; layer < layers.length; layer++) {
                sweepDown(layer);
            }
        } else {
            for (int layer = layers.length - 2; layer >= 0; layer--) {
                sweepUp(layer);
            }
        }

        // A full transposition over all layers follows the layer-by-layer pass.
        if (useTransposition) {
            sweepAllLayers();
        }

        // The returned count is what optimize compares against its best.
        return countCrossings();
    }

    /**
     * Reorders the nodes of this layer according to the weights computed
     * from the layer above. Then sorts the edges and uses a local
     * transposition heuristic.
     */
    void sweepDown(int layer)
    {
        NodeList topLayer = layers[layer - 1];
        NodeList bottomLayer = layers[layer];
        
        int ts = topLayer.size();
        int bs = bottomLayer.size();

        // Weights come from the layer above; nodes without in-edges get their own slot scaled to
        // the size of the top layer.
        for (ListCell cell = bottomLayer.firstCell(); cell != null; cell =
                 cell.succ()) {
            Node n = (Node) cell.getInfo();
            int index = n.index();
            // BARYCENTER_HEURISTIC uses the mean neighbour slot from averagePosition, and
            // MEDIAN_HEURISTIC the median from barycenter. The tie term added after the switch is
            // the node's position divided by 200 times the top layer size: with 5 nodes above,
            // slot 3 adds 0.003.
            switch (weightHeuristic) {
            case BARYCENTER_HEURISTIC:
                weights[index] = averagePosition(n, bs, false, ts);
                break;
            case MEDIAN_HEURISTIC:
                weights[index] = barycenter(n, bs, false, ts);
                break;
            default:
                break;
            }
            // keeps the previous order of nodes with the same weight
            weights[index] += positions[index] / (float) (ts * 200);
        }
        // Sorting also renumbers positions, which the edge re-sorts below depend on.
        sortLayer(bottomLayer, weightComparator);

        if (useTransposition) {
            // After reordering, the in-edges of this layer are re-sorted and adjacent pairs are
            // swapped where that lowers in-edge crossings. The out-edges of the layer above are
            // then re-sorted, because their targets moved.
            sortLayerEdgesSelective(bottomLayer, true, false);
            transposeLayer(bottomLayer, true, false);
            sortLayerEdgesSelective(topLayer, false, true);
        }

        if (usingGroups) {
            // Re-packs the groups in this layer, judging moves by in-edge crossings only.
            sortGroupedNodes(layer, true, false);
        }
    }

    /**
     * Reorders the nodes of this layer according to the weights computed
     * from the layer below. Then sorts the edges and uses a local
     * transposition heuristic.
     */
    void sweepUp(int layer)
    {
        // Here ts is the size of the layer below and bs the size of this layer, which are the
        // roles they play in the weight functions.
        NodeList bottomLayer = layers[layer + 1];
        NodeList topLayer = layers[layer];
        int ts = bottomLayer.size();
        int bs = topLayer.size();

        // Weights come from out-neighbours in the layer below; the tie term scales by the size of
        // the layer below.
        for (ListCell cell = topLayer.firstCell(); cell != null; cell =
             cell.succ()) {
            Node n = (Node) cell.getInfo();
            int index = n.index();
            switch(weightHeuristic) {
            case BARYCENTER_HEURISTIC:
                weights[index] = averagePosition(n, bs, true, ts);
                break;
            case MEDIAN_HEURISTIC:
                weights[index] = barycenter(n, bs, true, ts);
                break;
            default:
                break;
            }
            // keeps the previous order of nodes with the same weight
            weights[index] += positions[index] / (float) (ts * 200);
        }
        sortLayer(topLayer, weightComparator);

        if (useTransposition) {
            // Mirror of sweepDown: out-edges of this layer are re-sorted, transposition uses
            // out-crossings, and the in-edges of the layer below are re-sorted.
            sortLayerEdgesSelective(topLayer, false, true);
            transposeLayer(topLayer, false, true);
            sortLayerEdgesSelective(bottomLayer, true, false);
        }

        // Group re-packing is judged by out-edge crossings only.
        if (usingGroups) {
            sortGroupedNodes(layer, false, true);
        }
    }

    /**
     * Returns the weighted median of the positions of n's successors
     * (or predecessors if upEdges is false), adjusted by port sides and ranks.
     *
     * @param n the node to process
     */
    private float barycenter (Node n, int bs, boolean upEdges, int ts)
    {
        int currentSize;
        float barycenter;

        currentSize = 0;
        if (upEdges) {
            // Collects one value per edge into scratchWeights: the neighbour's slot, shifted by
            // port side and rank when the far end has sides.
            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                barycenter = positions[(e.target()).index()];
                if (targetSides != null) {
                    // East adds 0.3, west subtracts 0.3 and north subtracts 0.31, then each rank
                    // step adds 0.01. A neighbour at slot 2 reached through a west port of rank 3
                    // counts as 1.73.
                    switch (targetSides[e.index()]) {
                    case SIDE_EAST:
                        barycenter += 0.3f;
                        break;
                    case SIDE_NORTH:
                        barycenter -= 0.31f;
                        break;
                    case SIDE_WEST:
                        barycenter -= 0.3f;
                        break;
                    default:
                        break;
                    }
                    barycenter += targetRanks[e.index()] * 0.01f;
                }
                scratchWeights[currentSize] = barycenter;
                currentSize++;
            }
        } else {
            for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                barycenter = positions[(e.source()).index()];
                if (sourceSides != null) {
                    switch (sourceSides[e.index()]) {
                    case SIDE_EAST:
                        barycenter += 0.3f;
                        break;
                    case SIDE_NORTH:
                        barycenter -= 0.31f;
                        break;
                    case SIDE_WEST:
                        barycenter -= 0.3f;
                        break;
                    default:
                        break;
                    }
                    barycenter += sourceRanks[e.index()] * 0.01f;
                }
                scratchWeights[currentSize] = barycenter;
                currentSize++;
            }
        }
        // Only the filled prefix is sorted; older values behind it are ignored.
        Arrays.sort(scratchWeights, 0, currentSize);
        int middle = currentSize >> 1;

        // Without neighbours, the node keeps its relative place scaled to the other layer: slot 2
        // of a 3 node layer maps to 4 when the other layer has 5 nodes.
        if (currentSize == 0) {
            return (float) ((ts-1) * positions[n.index()]) / (bs-1);
        } else if (currentSize % 2 == 1) {
            // Odd count: the middle value, so 1, 4 and 9 give 4.
            return scratchWeights[middle];
        } else {
            if (currentSize == 2) {
                // Two values: their mean.
                return (scratchWeights[0] + scratchWeights[1]) * 0.5f;
            } else {
                    // Even counts above two weight the two middle values by the spread of the
                    // opposite half, pulling toward the tighter side. For 0, 2, 3 and 9, left is 2
                    // and right is 6, giving 2 times 6 plus 3 times 2 over 8, which is 2.25.
                    float left = scratchWeights[middle - 1] - scratchWeights[0];
                    float right = scratchWeights[currentSize - 1] - scratchWeights[middle];
                    // Both halves flat: the plain mean of the two middle values.
                    if (left == 0.0f && right == 0.0f) {
                        return (scratchWeights[middle - 1] + scratchWeights[middle]) * 0.5f;
                    } else {
                        return (scratchWeights[middle - 1] * right + scratchWeights[middle] * left) / (left + right);
                    }
            }
        }
    }

    /**
     * Returns the average position of n's successors (or predecessors if
     * upEdges is false), adjusted by port sides and ranks.
     * Nodes without such neighbours keep their relative position, scaled
     * to the size of the other layer.
     *
     * @param n the node to process
     */
    private float averagePosition (Node n, int bs, boolean upEdges, int ts)
    {
        float mpos = 0.0f;
        // Degree toward the other layer; the edge values are summed and divided by it.
        int es = upEdges ? n.outDegree() : n.inDegree();
        if (es == 0) {
            // No neighbours: the node's own slot is scaled to the other layer, as in barycenter.
            mpos = ((ts-1) * positions[n.index()]) / (float) (bs-1);
        } else {
            mpos = 0.0f;
            // Each edge adds the neighbour's slot plus the same side and rank offsets that
            // barycenter uses; neighbours at 1 and 4 without ports give 2.5.
            if (upEdges) {
                for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    mpos += positions[(e.target()).index()];
                    if (targetSides != null) {
                        switch (targetSides[e.index()]) {
                        case SIDE_EAST:
                            mpos += 0.3f;
                            break;
                        case SIDE_NORTH:
                            mpos -= 0.31f;
                            break;
                        case SIDE_WEST:
                            mpos -= 0.3f;
                            break;
                        default:
                            break;
                        }
                        mpos += targetRanks[e.index()] * 0.01f;
                    }
                }
            } else {
                for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                    mpos += positions[(e.source()).index()];
                    if (sourceSides != null) {
                        switch (sourceSides[e.index()]) {
                        case SIDE_EAST:
                            mpos += 0.3f;
                            break;
                        case SIDE_NORTH:
                            mpos -= 0.31f;
                            break;
                        case SIDE_WEST:
                            mpos -= 0.3f;
                            break;
                        default:
                            break;
                        }
                        mpos += sourceRanks[e.index()] * 0.01f;
                    }
                }
            }
            mpos /= es;
        }
        return mpos;
    }

    /**
     * Copies as many entries as the backup holds; callers pass arrays as long as positions.
     */
    private void savePositions(int[] backup)
    {
        System.arraycopy(positions, 0, backup, 0, backup.length);
    }

    private void restorePositions(int[] backup)
    {
        System.arraycopy(backup, 0, positions, 0, backup.length);
    }

    private int[] copyPositions()
    {
        int[] backup = new int[positions.length];
        savePositions(backup);
        return backup;
    }

    /**
     * List order to positions: the j-th node of each layer gets slot j.
     */
    private void updatePositionsFromLayers()
    {
        for (int i = 0; i < layers.length; i++) {
            int j = 0;
            for (ListCell cell = layers[i].firstCell(); cell != null; cell =
                     cell.succ()) {
                positions[((Node) cell.getInfo()).index()] = j++;
            }
        }
    }

    /**
     * Updates the layer data structure using a given order of nodes.
     */
    private void updateLayersFromPositions()
    {
        // Each node is first placed at its slot, then the list cells are refilled in slot order;
        // this needs the positions within a layer to be exactly 0 to size minus 1.
        for (int i = 0; i < layers.length; i++) {
            ListCell currentListCell;
            Node currentNode;

            currentListCell = layers[i].firstCell();

            while (currentListCell != null) {
                currentNode = (Node) currentListCell.getInfo();
                nodeAtPosition[ positions[currentNode.index()] ] = currentNode;
                currentListCell = currentListCell.succ();
            }

            int j = 0;

            currentListCell = layers[i].firstCell();

            while (currentListCell != null) {
                currentListCell.setInfo(nodeAtPosition[j]);
                currentListCell = currentListCell.succ();
                j++;
            }
        }
    }

    /**
     * Sorts the given layer using the specified comparator and modifies
     * the positions array accordingly.
     */
    private void sortLayer(YList layer, Comparator comp) 
    {
        int i = 0;
        YCursor nodeIt = layer.cursor();
        while (i < layer.size()) 
        {
            nodeAtPosition[i] = (Node) nodeIt.current();
            i++;
            nodeIt.next();
        }

        // Arrays.sort on objects is stable, so nodes with equal weights keep their list order.
        Arrays.sort(nodeAtPosition, 0, layer.size(), comp);

        i = 0; 
        ListCell currentListCell = layer.firstCell();
                
        Node currentNode;
        while (currentListCell != null)
        {
            currentNode = nodeAtPosition[i];
            currentListCell.setInfo(currentNode);
            // Positions are renumbered as the cells are refilled, keeping both views in step.
            positions[currentNode.index()] = i;
            currentListCell = currentListCell.succ();
            i++;
        }
    }

    private void log(String s) {
        System.out.println(s);
    }

    /**
     * Transposition over every layer, top to bottom.
     */
    private void sweepAllLayers() {
        sweepRange(0, layers.length-1);
    }

    /**
     * Applies the transposition heuristic to the layers from
     * <code>minlayer</code> to <code>maxlayer</code> until the last processed
     * layer no longer improves.
     */
    void sweepRange(int minlayer, int maxlayer) {
        boolean improved = true;
        // The range ascends when minlayer is not above maxlayer and descends otherwise.
        if (minlayer <= maxlayer) {
            while (improved) {
                improved = false;
                // improved is reassigned for each layer, so only the last layer of a pass decides
                // whether another pass runs.
                for (int i = minlayer; i <= maxlayer; i++) {
                    NodeList layer = layers[i];
                    // Edges are re-sorted before each layer's transposition, because earlier
                    // layers in the pass moved nodes that are neighbours here.
                    sortNeighbourEdges(layer);
                    improved = transposeLayer(layer, true, true);
                } // for layers
            } // while improved
        } else {
            while (improved) {
                improved = false;
                for (int i = minlayer; i >= maxlayer; i--) {
                    NodeList layer = layers[i];
                    sortNeighbourEdges(layer);
                    improved = transposeLayer(layer, true, true);
                } // for layers
            } // while improved
        }
    }

    /**
     * Re-sorts both edge lists of every node in the layer with the current comparators.
     */
    private void sortNeighbourEdges(NodeList layer) {
        for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
            nc.node().sortOutEdges(this.outEdgeComparator);
            nc.node().sortInEdges(this.inEdgeComparator);
        }
    }

    /**
     * Like sortNeighbourEdges, but only for the selected directions.
     */
    private void sortLayerEdgesSelective(NodeList layer, boolean selectIn, boolean selectOut) {
        for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
            if (selectOut) {
                nc.node().sortOutEdges(this.outEdgeComparator);
            }
            if (selectIn) {
                nc.node().sortInEdges(this.inEdgeComparator);
            }
        }
    }

    /**
     * Applies a local search heuristic on the nodes of the given layer
     * by exchanging the order of neighboured nodes in the layer if the number
     * of crossings decreases (or stays equal when both edge directions are
     * considered).
     *
     * @param layer the layer to process
     * @return true if the number of crossings has been decreased, false otherwise
     */
    boolean transposeLayer(NodeList layer, boolean in, boolean out) {
        boolean improved = false;
        ListCell vic = layer.firstCell();
        // Left to right pass over adjacent pairs.
        for (int i = 0; i < layer.size() - 1; i++) {
            ListCell topCell = vic;
            // After a swap, vic holds the moved node, so it is compared with its new right
            // neighbour next and can travel several slots in one pass.
            vic =  vic.succ();
            int current = 0;
            int exc = 0;
            Node topNode = (Node) topCell.getInfo();
            Node bottomNode = (Node) vic.getInfo();

            // don't allow to transpose nodes that belong to different groups
            if (this.usingGroups) {
                int n1GroupId = groupIds[topNode.index()];
                int n2GroupId = groupIds[bottomNode.index()];
                // A pair is skipped if either node is grouped and their groups differ: ids 7 and
                // ungrouped are skipped, while two ungrouped nodes or two members of group 7 may
                // swap.
                if ((n1GroupId != Integer.MIN_VALUE || n2GroupId != Integer.MIN_VALUE) && n1GroupId != n2GroupId) {
                    continue;
                }
            }

            if (in) {
                // current counts crossings in the present order and exc the crossings after a
                // swap, found by calling the counters with the roles exchanged.
                current = countInCrossings(topNode,
                        topNode.firstInEdge(),
                        bottomNode,
                        bottomNode.firstInEdge());
                // With only in-edges in play, a pair without crossings cannot improve, so the
                // second count is skipped.
                if (out || current > 0) {
                    exc = countInCrossings(bottomNode,
                            bottomNode.firstInEdge(),
                            topNode,
                            topNode.firstInEdge());
                }
            }
            if (out) {
                current += countOutCrossings(topNode,
                        topNode.firstOutEdge(),
                        bottomNode,
                        bottomNode.firstOutEdge());
                if (in || current > 0) {
                    exc += countOutCrossings(bottomNode,
                            bottomNode.firstOutEdge(),
                            topNode,
                            topNode.firstOutEdge());
                }
            }

            // Swaps on a strict decrease, and also on ties when both directions count; only a
            // strict decrease reports an improvement.
            if (current > exc	// improved
                || (in && out && exc == current)) {	// solve "ties"
                if (current > exc) {
                    improved = true;
                }
                // Exchanges slots and cell contents; no other node's position changes.
                int backup = positions[topNode.index()];
                positions[topNode.index()] = positions[bottomNode.index()];
                positions[bottomNode.index()] = backup;

                vic.setInfo(topNode);
                topCell.setInfo(bottomNode);
            }
        }

        // the same from the end of the layer
        vic = layer.lastCell();
        // Right to left pass that always computes both counts, so nodes can also drift left by
        // several slots.
        for (int i = layer.size() - 1; i > 0; i--) {
            ListCell bottomCell = vic;
            vic =  vic.pred();
            int current = 0;
            int exc = 0;
            Node topNode = (Node) vic.getInfo();
            Node bottomNode = (Node) bottomCell.getInfo();

            // don't allow to transpose nodes that belong to different groups
            if (this.usingGroups) {
                int n1GroupId = groupIds[topNode.index()];
                int n2GroupId = groupIds[bottomNode.index()];
                if ((n1GroupId != Integer.MIN_VALUE || n2GroupId != Integer.MIN_VALUE) && n1GroupId != n2GroupId) {
                    continue;
                }
            }

            if (in) {
                current = countInCrossings(topNode,
                        topNode.firstInEdge(),
                        bottomNode,
                        bottomNode.firstInEdge());
                exc = countInCrossings(bottomNode,
                        bottomNode.firstInEdge(),
                        topNode,
                        topNode.firstInEdge());
            }
            if (out) {
                current += countOutCrossings(topNode,
                        topNode.firstOutEdge(),
                        bottomNode,
                        bottomNode.firstOutEdge());
                exc += countOutCrossings(bottomNode,
                        bottomNode.firstOutEdge(),
                        topNode,
                        topNode.firstOutEdge());
            }

            if (current > exc	// improved
                || (in && out && exc == current)) {	// solve "ties"
                if (current > exc) {
                    improved = true;
                }
                int backup = positions[topNode.index()];
                positions[topNode.index()] = positions[bottomNode.index()];
                positions[bottomNode.index()] = backup;

                bottomCell.setInfo(topNode);
                vic.setInfo(bottomNode);
            }
        }
                
        return improved;
    }

    /**
     * Computes the count once and caches it in groupCount, where -1 means not yet computed.
     */
    private int getGroupCount() {
        if (this.groupCount < 0) {
            this.groupCount = computeGroupCount();
        }
        return this.groupCount;
    }

    /**
     * Largest Number group value plus one: values 2 and 5 give 6, and no numeric group value gives
     * 0.
     */
    private int computeGroupCount() {
        int result = -1;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Object groupValue = getGroupValue(nc.node());
            if (groupValue instanceof Number) {
                result = Math.max(result, ((Number) groupValue).intValue());
            }
        }
        return result + 1;
    }

    /**
     * Packs groups in every layer without any crossing criterion: evaluateGroupMove returns 0
     * here, so each group's foreign nodes split in half, with the first half moved in front. Five
     * foreign nodes put two in front and three behind, and a single foreign node goes behind,
     * unless a run of a smaller valued group starts at the split, which then moves wholly in
     * front.
     */
    private void sortGroups()
    {
        for (int i = 0; i < layers.length; i++) {
            sortGroupedNodes(i, false, false);
        }
    }

    /**
     * Attempts to arrange the members of each group with more than one
     * member in the given layer consecutively.
     * The foreign nodes between the first and the last member of a group are
     * moved either before or after the group; the split point is chosen by
     * evaluating the crossing differences of the foreign nodes.
     */
    private void sortGroupedNodes(int layer, boolean considerIn, boolean considerOut) {
        // This local array shadows the field and holds the sorted multi-member groups of this
        // layer.
        int[] groupValues = this.groupValues[layer];
        if (groupValues == null) {
            return;
        }
        YList list = this.layers[layer];
        // groupCells holds the layer cells themselves as entries, so an entry's info is a layer
        // cell and that cell's info is the node.
        YList groupCells = new YList();
        YList otherCells = new YList();
        // Groups are handled in ascending value order, each working on the list as the previous
        // ones left it.
        for (int groupNo = 0; groupNo < groupValues.length; groupNo++) {
            int groupValue = groupValues[groupNo];
            ListCell first = null;
            ListCell last = null;
            groupCells.clear();
            otherCells.clear();
            // find the first and the last member of the group in this layer
            for (ListCell lc = list.firstCell(); lc != null; lc = lc.succ())
            {
                // The first member is found, then the rest of the layer is scanned for the last
                // one.
                if (inGroup(groupValue, (Node)lc.getInfo())) {
                    first = last = lc;
                    for (ListCell lc2 = lc.succ(); lc2 != null; lc2 = lc2.succ()) {
                        if (inGroup(groupValue, (Node)lc2.getInfo())) {
                            last = lc2;
                        }
                    }
                    break;
                }
            }

            // Only a span of at least two cells can contain foreign nodes.
            if (first != last) {
                // collect the group members and the foreign nodes between them
                ListCell cell = first;
                groupCells.addFirst(cell);

                cell = cell.succ();
                // Members inside the span go to groupCells and foreign nodes to otherCells.
                while (cell != last) {
                    if (inGroup(groupValue, (Node)cell.getInfo())) {
                        groupCells.addLast(cell);
                    } else {
                        otherCells.addLast(cell);
                    }
                    cell = cell.succ();
                }
                groupCells.addLast(cell);

                // An uninterrupted group needs no move.
                if (otherCells.size() > 0) {

                    // candidate will be the number of foreign nodes, counted from the left, that
                    // move in front of the group; the rest go behind it.
                    ListCell[] leftOthers = new ListCell[otherCells.size()];
                    otherCells.toArray(leftOthers);
                    int[] evaluations = new int[leftOthers.length];
                    int candidate;
                    // Integer.MAX_VALUE marks an evaluation not yet computed.
                    Arrays.fill(evaluations, Integer.MAX_VALUE);

                    // The value is the crossings from placing the node before the members left of
                    // it minus the crossings from placing it after the members right of it; a
                    // negative value favours the front.
                    int lastValue = evaluateGroupMove(groupValue,
                            list,
                            groupCells,
                            leftOthers[leftOthers.length - 1],
                            considerIn,
                            considerOut);
                    boolean negative2 = lastValue < 0;
                    evaluations[leftOthers.length - 1] = lastValue;

                    // With one foreign node, it goes in front on a negative value and behind
                    // otherwise.
                    if (leftOthers.length == 1) {
                        if (negative2) {
                            candidate = 1;
                        } else {
                            candidate = 0;
                        }
                    } else if (negative2) {
                        // move all to the start
                        candidate = leftOthers.length;
                    } else {
                        // Reached only when the rightmost foreign node does not favour the front;
                        // the leftmost one is evaluated next.
                        lastValue = evaluateGroupMove(groupValue,
                                list,
                                groupCells,
                                leftOthers[0],
                                considerIn,
                                considerOut);
                        boolean negative1 = lastValue < 0;
                        evaluations[0] = lastValue;
                        // Both ends exactly 0 means no preference, which is handled by splitting
                        // the foreign nodes in half.
                        boolean negative3 =
                                evaluations[0] == 0 &&
                                evaluations[evaluations.length - 1] == 0;
                        // If the leftmost node does not favour the front either and the ends are
                        // not both 0, all foreign nodes go behind the group.
                        if (!negative1 && !negative3) {
                            // move all to the end
                            candidate = 0;
                        } else {
                            if (negative3) {
                                candidate = leftOthers.length / 2;
                            } else {
                                // binary search for the split point
                                int lowPos = 0;
                                // Binary search for the split between nodes favouring the front
                                // and nodes favouring the back, narrowing until the bounds touch;
                                // a value of 0 sides with the front in the left half of the array.
                                // For five nodes with values -2, -1, 3, unknown and 1, block 2
                                // gives 3 and sets highPos to 2, then block 1 gives -1 and sets
                                // lowPos to 1, so candidate is 1.
                                int highPos = leftOthers.length - 1;

                                while (highPos - lowPos > 1) {
                                    int block = lowPos + ( (highPos - lowPos) / 2);

                                    lastValue = evaluateGroupMove(groupValue,
                                            list,
                                            groupCells,
                                            leftOthers[block],
                                            considerIn,
                                            considerOut);
                                    evaluations[block] = lastValue;
                                    boolean b1;
                                    if (lastValue == 0) {
                                        b1 = block < leftOthers.length / 2;
                                    } else {
                                        b1 = lastValue < 0;
                                    }

                                    if (b1) {
                                        lowPos = block;
                                    } else {
                                        highPos = block;
                                    }
                                }
                                // The lower bound becomes the split, so the node at lowPos goes
                                // behind the group.
                                candidate = lowPos;
                            }

                            // avoid splitting a smaller group at the split point
                            Node potentiallySmallGroupNode = (Node)leftOthers[candidate].getInfo();
                            // If the node at the split belongs to a group with a smaller value,
                            // its run of nodes is kept on one side instead of being cut.
                            int potentiallyImprovingGroup = groupIds[potentiallySmallGroupNode.index()];
                            if (potentiallyImprovingGroup != Integer.MIN_VALUE && potentiallyImprovingGroup < groupValue) {
                                // lastValue is the most recent evaluation. When it is positive,
                                // the split moves back to the start of the run, sending the run
                                // behind, unless the first run node's value is negative and the
                                // run's values sum to less than 0, which sends the whole run in
                                // front.
                                if (lastValue > 0) {
                                    while (candidate > 0 && inGroup(potentiallyImprovingGroup, (Node)leftOthers[candidate - 1].getInfo())) {
                                        candidate--;
                                    }
                                    if (evaluations[candidate] == Integer.MAX_VALUE) {
                                        evaluations[candidate] = evaluateGroupMove(groupValue,
                                                list,
                                                groupCells,
                                                leftOthers[candidate],
                                                considerIn,
                                                considerOut);
                                    }
                                    if (evaluations[candidate] < 0) {
                                        int foreignNodesCost = 0;
                                        int i = candidate;
                                        while (i < leftOthers.length && inGroup(potentiallyImprovingGroup, (Node)leftOthers[i].getInfo())) {
                                            if (evaluations[i] == Integer.MAX_VALUE) {
                                                evaluations[i] = evaluateGroupMove(groupValue,
                                                        list,
                                                        groupCells,
                                                        leftOthers[i],
                                                        considerIn,
                                                        considerOut);
                                            }
                                            foreignNodesCost += evaluations[i];
                                            i++;
                                        }
                                        if (foreignNodesCost < 0) {
                                            candidate = i;
                                        }
                                    }
                                } else {
                                    // Otherwise the split moves to the end of the run, sending it
                                    // in front, unless the last run node's value is not negative
                                    // and the run's values sum to more than 0, which sends the
                                    // whole run behind.
                                    while (candidate < leftOthers.length && inGroup(potentiallyImprovingGroup, (Node)leftOthers[candidate].getInfo())) {
                                        candidate++;
                                    }
                                    if (evaluations[candidate - 1] == Integer.MAX_VALUE) {
                                        evaluations[candidate - 1] = evaluateGroupMove(groupValue,
                                                list,
                                                groupCells,
                                                leftOthers[candidate - 1],
                                                considerIn,
                                                considerOut);
                                    }
                                    if (evaluations[candidate - 1] >= 0) {
                                        int foreignNodesCost = 0;
                                        int i = candidate - 1;
                                        while (i >= 0 && inGroup(potentiallyImprovingGroup, (Node)leftOthers[i].getInfo())) {
                                            if (evaluations[i] == Integer.MAX_VALUE) {
                                                evaluations[i] = evaluateGroupMove(groupValue,
                                                        list,
                                                        groupCells,
                                                        leftOthers[i],
                                                        considerIn,
                                                        considerOut);
                                            }
                                            foreignNodesCost += evaluations[i];
                                            i--;
                                        }
                                        if (foreignNodesCost > 0) {
                                            candidate = i + 1;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // move the cells before the candidate in front of the group
                    for (int i = 0; i < candidate; i++) {
                        // Each cell is inserted right before the first member in turn, so the
                        // moved cells keep their order.
                        list.removeCell(leftOthers[i]);
                        list.insertCellBefore(leftOthers[i], first);
                    }

                    // move the remaining cells behind the group
                    for (int i = leftOthers.length - 1; i >= candidate; i--) {
                        // Walking from the right and inserting each cell right after the last
                        // member also keeps their order.
                        list.removeCell(leftOthers[i]);
                        list.insertCellAfter(leftOthers[i], last);
                    }
                    // Renumbers the layer's positions after the moves.
                    sortLayerEdges(list);
                }
            }
        }
    }

    /**
     * Returns the crossing difference between placing the checked cell
     * before and after the group cells in <code>intermediateList</code>.
     * The cell is restored to its original place afterwards.
     */
    private int evaluateGroupMove(int group,
                                  YList topList,
                                  YList intermediateList,
                                  ListCell checkedCell,
                                  boolean considerIn,
                                  boolean considerOut) {
        // With neither direction considered there is nothing to compare; sortGroups relies on this
        // 0.
        if (!considerIn && !considerOut) {
            return 0;
        }
        int leftCosts = 0;
        int rightCosts = 0;

        Node checkedNode = (Node)checkedCell.getInfo();
        // The successor is kept so the cell can be put back later; a foreign node inside the span
        // always has one.
        ListCell succ = checkedCell.succ();

        // One past the original slot. After the move in front, the members that were left of the
        // node sit at slots up to the original one, while the members right of it stay above it.
        int checkedPos = positions[((Node)checkedCell.getInfo()).index()] + 1;
        // move temporarily in front of the group
        topList.removeCell(checkedCell);
        // intermediateList holds layer cells, so first returns the cell of the first member. After
        // the move, positions are renumbered and the neighbours' edge lists re-sorted, so the
        // counters see the new order.
        topList.insertCellBefore(checkedCell, (ListCell)intermediateList.first());
        sortLayerEdges(topList);
        sortNeighbourEdges(checkedNode, considerIn, considerOut);

        ListCell currentCell = intermediateList.firstCell();
        // Covers exactly the members originally left of the node and adds the crossings between
        // the node and each of them, with the node on the left.
        while (positions[((Node)((ListCell)currentCell.getInfo()).getInfo()).index()] < checkedPos) {
            Node currentNode = (Node)((ListCell)currentCell.getInfo()).getInfo();
            if (inGroup(group, currentNode)) {
                if (considerIn) {
                    leftCosts += countInCrossings(checkedNode,
                            checkedNode.firstInEdge(),
                            currentNode,
                            currentNode.firstInEdge());
                }
                if (considerOut) {
                    leftCosts += countOutCrossings(checkedNode,
                            checkedNode.firstOutEdge(),
                            currentNode,
                            currentNode.firstOutEdge());
                }
            }
            currentCell = currentCell.succ();
        }

        // move temporarily behind the group
        topList.removeCell(checkedCell);
        // Now behind the group; the scan continues with the members originally right of the node,
        // counting crossings with the node on their right.
        topList.insertCellAfter(checkedCell, (ListCell)intermediateList.last());
        sortLayerEdges(topList);
        sortNeighbourEdges(checkedNode, considerIn, considerOut);

        while (currentCell != null) {
            Node currentNode = (Node)((ListCell)currentCell.getInfo()).getInfo();
            if (inGroup(group, currentNode)) {
                if (considerIn) {
                    rightCosts += countInCrossings(currentNode, currentNode.firstInEdge(), checkedNode, checkedNode.firstInEdge());
                }
                if (considerOut) {
                    rightCosts += countOutCrossings(currentNode, currentNode.firstOutEdge(), checkedNode, checkedNode.firstOutEdge());
                }
            }
            currentCell = currentCell.succ();
        }
        // restore:
        topList.removeCell(checkedCell);
        // Restores the original place and order so the caller's state is unchanged, then returns
        // the difference of the two costs.
        topList.insertCellBefore(checkedCell, succ);
        sortLayerEdges(topList);
        sortNeighbourEdges(checkedNode, considerIn, considerOut);
        
        return leftCosts - rightCosts;
    }

    /**
     * Moving n changes the edge order at its neighbours, so the out-edges of its sources and the
     * in-edges of its targets are re-sorted.
     */
    private void sortNeighbourEdges(Node n, boolean considerIn, boolean considerOut) {
        if (considerIn) {
            for (EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
                ec.edge().source().sortOutEdges(this.outEdgeComparator);
            }
        }
        if (considerOut) {
            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                ec.edge().target().sortInEdges(this.inEdgeComparator);
            }
        }
    }
    
    /**
     * Renumbers the positions of the nodes in the given list.
     */
    private void sortLayerEdges(YList topList) {
        // Only renumbers positions from list order; no edges are sorted.
        ListCell cell = topList.firstCell();
        int i = 0;
        while (cell != null) {
            Node node = (Node)cell.getInfo();
            positions[node.index()] = i++;
            cell = cell.succ();
        }
    }

    private boolean inGroup(int groupValue, Node n) {
        // Integer.MIN_VALUE never matches, so ungrouped nodes are in no group.
        return groupValue != Integer.MIN_VALUE && groupIds[n.index()] == groupValue;
    }

    private Object getGroupValue(Node n) {
        // Looked up on each call; returns null without a GROUP_KEY provider.
        DataProvider dp = graph.getDataProvider(GROUP_KEY);
        return dp != null ? dp.get(n) : null;
    }
            
    /**
     * Counts the crossings between the edges of the two nodes.
     */
    private int crossingsBetween(Node n1, Node n2) {
        // Counts both directions with n1 placed left of n2.
        return
                countInCrossings(n1, n1.firstInEdge(), n2, n2.firstInEdge()) +
                countOutCrossings(n1, n1.firstOutEdge(), n2, n2.firstOutEdge());
    }
    
    /**
     * Counts crossings between the out-edges of a left node and a right node by merging two lists
     * sorted by target slot: each left edge crosses every right edge whose target lies strictly
     * left of its own. Left targets 1 and 3 against right targets 0 and 2 give 1 plus 2, which is
     * 3.
     */
    private int countOutCrossings(Node n1first, Edge f1, Node n2first, Edge f2) {
        int crossings = 0;
        // Number of right node edges whose target lies left of the current left edge's target.
        int ownValues = 0;
        while (f1 != null && f2 != null) {
            int node1Pos = positions[f1.target().index()];
            int node2Pos = positions[f2.target().index()];
            // Targets at the same slot are the same node, and there the edges are ordered by
            // target side, then by rank when both are ranked; a left edge on a larger side, or
            // with a larger rank, adds one crossing.
            if (targetSides != null && node1Pos == node2Pos) {
                int side1 = targetSides[f1.index()];
                int side2 = targetSides[f2.index()];
                if (side1 > side2) {
                    crossings++;
                } else if (side1 == side2) {
                    int rank1 = targetRanks[f1.index()];
                    int rank2 = targetRanks[f2.index()];
                    if (rank1 != 0 && rank2 != 0 && rank1 > rank2) {
                        crossings++;
                    }
                }
            }
            // A left edge at or before the current right target takes the count and advances;
            // equal slots do not count as a crossing here.
            if (node1Pos <= node2Pos) {
                crossings += ownValues;
                f1 = f1.nextOutEdge();
                continue;
            }
            if (node1Pos < node2Pos) {
                continue;
            }
            // This right edge lies left of the current left target, so it crosses this left edge
            // and every later one.
            ownValues++;
            f2 = f2.nextOutEdge();
        }
        // The remaining left edges cross all counted right edges.
        while (f1 != null) {
            crossings += ownValues;
            f1 = f1.nextOutEdge();
        }
        return crossings;
    }
    
    /**
     * Same merge over in-edges, by source slot, using source sides and ranks for edges from one
     * source.
     */
    private int countInCrossings(Node n1first, Edge f1, Node n2first, Edge f2) {
        int crossings = 0;
        int ownValues = 0;
        while (f1 != null && f2 != null) {
            int node1Pos = positions[f1.source().index()];
            int node2Pos = positions[f2.source().index()];
            if (sourceSides != null && node1Pos == node2Pos) {
                int side1 = sourceSides[f1.index()];
                int side2 = sourceSides[f2.index()];
                if (side1 > side2) {
                    crossings++;
                } else if (side1 == side2) {
                    int rank1 = sourceRanks[f1.index()];
                    int rank2 = sourceRanks[f2.index()];
                    if (rank1 != 0 && rank2 != 0 && rank1 > rank2) {
                        crossings++;
                    }
                }
            }
            if (node1Pos <= node2Pos) {
                crossings += ownValues;
                f1 = f1.nextInEdge();
                continue;
            }
            if (node1Pos < node2Pos) {
                continue;
            }
            ownValues++;
            f2 = f2.nextInEdge();
        }
        while (f1 != null) {
            crossings += ownValues;
            f1 = f1.nextInEdge();
        }
        return crossings;
    }

    public boolean isUsingGroups() {
        return usingGroups;
    }
    
    /**
     * Marks the flag as set explicitly, so init no longer derives it from the provider.
     */
    public void setUsingGroups(boolean state)
    {
        usingGroups = state;
        usingGroupsSet = true;
    }

    public long getMaximalDuration() {
        return this.maximalDuration;
    }

    /**
     * @return  Returns the randomizationRounds.
     */
    public int getRandomizationRounds() {
        return randomizationRounds;
    }
    /**
     * @param randomizationRounds  The randomizationRounds to set.
     */
    public void setRandomizationRounds(int randomizationRounds) {
        // Number of restart rounds after the first optimization; 0 means none.
        this.randomizationRounds = randomizationRounds;
    }

    /**
     * Orders edges descending by the x or y coordinate of their source or
     * target port.
     */
    class PortLocationComparator implements Comparator
    {

        /**
         * Compares source ports when true and target ports otherwise.
         */
        boolean atSource;
        boolean useX;

        PortLocationComparator(boolean atSource, boolean x) {
            this.atSource = atSource;
            this.useX = x;
        }

        public int compare(Object p1, Object p2)
        {
            // The arguments are swapped, which turns the ascending difference into a descending
            // order: for y values 5 and 2, the edge at 5 sorts first.
            Edge e1 = (Edge) p2;
            Edge e2 = (Edge) p1;
            double diff;
            if(atSource) {
                if(useX) {
                    diff =
                    graph.getSourcePointRel(e1).x -
                    graph.getSourcePointRel(e2).x ;
                } else {
                    diff =
                    graph.getSourcePointRel(e1).y -
                    graph.getSourcePointRel(e2).y;
                }
            } else {
                if (useX) {
                    diff =
                        graph.getTargetPointRel(e1).x -
                        graph.getTargetPointRel(e2).x;
                } else {
                    diff =
                        graph.getTargetPointRel(e1).y -
                        graph.getTargetPointRel(e2).y;
                }
            }
            // Returns the sign of the difference; equal coordinates compare as 0.
            return diff > 0.0 ? 1 : diff< 0.0 ? -1 : 0;
        }

    }

    /**
     * Orders in-edges for the port aware count: by side at the target end, ranked before unranked
     * with ranks ascending, then by source slot, source side and source rank. Target ranks 2 and 0
     * put the ranked edge first, and ranks 1 and 3 order by their difference.
     */
    class InEdgeSideComparator implements Comparator
    {
        public int compare(Object p1, Object p2)
        {
            Edge e1 = (Edge)p1;
            Edge e2 = (Edge)p2;
            int diff = 0;
           
            diff =
                    ClassicLayerSequencer.this.targetSides[e1.index()] -
                    ClassicLayerSequencer.this.targetSides[e2.index()];
            if (diff != 0) {
                return diff;
            }

            int l1 = ClassicLayerSequencer.this.targetRanks[e1.index()];
            int l2 = ClassicLayerSequencer.this.targetRanks[e2.index()];
            if(l1 > 0) {
                if(l2 > 0) {
                    return l1 - l2;
                } else {
                    return -1;
                }
            } else
            if(l2 > 0) {
                return 1;
            } else {

            // Unranked target ends fall through to the far end's slot, side and rank.
            diff =
                    ClassicLayerSequencer.this.positions[e1.source().index()] -
                    ClassicLayerSequencer.this.positions[e2.source().index()];
            if (diff != 0) {
                return diff;
            }

                diff =
                        ClassicLayerSequencer.this.sourceSides[e1.index()] -
                        ClassicLayerSequencer.this.sourceSides[e2.index()];
                if (diff != 0) {
                    return diff;
                }

            l1 = ClassicLayerSequencer.this.sourceRanks[e1.index()];
            l2 = ClassicLayerSequencer.this.sourceRanks[e2.index()];
            if(l1 > 0) {
                if(l2 > 0) {
                    return l1 - l2;
                } else {
                    return -1;
                }
            } else
            if(l2 > 0) {
                return 1;
            }

                return 0;
            }
        }
    }

    /**
     * Mirror for out-edges: side and rank at the source end first, then target slot, target side
     * and target rank.
     */
    class OutEdgeSideComparator implements Comparator
    {
        public int compare(Object p1, Object p2)
        {
            Edge e1 = (Edge)p1;
            Edge e2 = (Edge)p2;
            int diff = 0;

            diff =
                    ClassicLayerSequencer.this.sourceSides[e1.index()] -
                    ClassicLayerSequencer.this.sourceSides[e2.index()];
            if (diff != 0) {
                return diff;
            }

            int l1 = ClassicLayerSequencer.this.sourceRanks[e1.index()];
            int l2 = ClassicLayerSequencer.this.sourceRanks[e2.index()];
            if(l1 > 0) {
                if(l2 > 0) {
                    return l1 - l2;
                } else {
                    return -1;
                }
            } else
            if(l2 > 0) {
                return 1;
            } else {

            diff =
                    ClassicLayerSequencer.this.positions[e1.target().index()] -
                    ClassicLayerSequencer.this.positions[e2.target().index()];
            if (diff != 0) {
                return diff;
            }

                diff =
                        ClassicLayerSequencer.this.targetSides[e1.index()] -
                        ClassicLayerSequencer.this.targetSides[e2.index()];
                if (diff != 0) {
                    return diff;
                }

            l1 = ClassicLayerSequencer.this.targetRanks[e1.index()];
            l2 = ClassicLayerSequencer.this.targetRanks[e2.index()];
            if(l1 > 0) {
                if(l2 > 0) {
                    return l1 - l2;
                } else {
                    return -1;
                }
            } else
            if(l2 > 0) {
                return 1;
            }

                return 0;
            }
        }
    }

    /**
     * Out-edge order when target ranks exist: target slot first, then target side and rank, then
     * the source end in the same way; ranked ends sort before unranked ones.
     */
    class OutEdgePortComparator implements Comparator
    {
        public int compare(Object p1, Object p2) {
            Edge e1 = (Edge) p1;
            Edge e2 = (Edge) p2;
            int diff;

            diff = (positions[e1.target().index()] -
                    positions[e2.target().index()]);
            if (diff != 0) {
                return diff;
            }

            diff = (targetSides[e1.index()] -
                    targetSides[e2.index()]);
            if (diff != 0) {
                return diff;
            }

            int l1 = targetRanks[e1.index()];
            int l2 = targetRanks[e2.index()];
            if(l1 > 0) {
                if(l2 > 0) {
                    return l1 - l2;
                } else {
                    return -1;
                }
            } else
            if(l2 > 0) {
                return 1;
            } else {

                diff = (positions[e1.source().index()] -
                        positions[e2.source().index()]);
                if (diff != 0) {
                    return diff;
                }

                diff = (sourceSides[e1.index()] -
                        sourceSides[e2.index()]);
                if (diff != 0) {
                    return diff;
                }

                l1 = sourceRanks[e1.index()];
                l2 = sourceRanks[e2.index()];
                if(l1 > 0) {
                    if(l2 > 0) {
                        return l1 - l2;
                    } else {
                        return -1;
                    }
                } else
                if(l2 > 0) {
                    return 1;
                }
                return 0;
            }

        }
    }

    /**
     * In-edge order when source ranks exist: source slot, source side and source rank, then the
     * target end in the same way.
     */
    class InEdgePortComparator implements Comparator
    {
        public int compare(Object p1, Object p2)
        {
            Edge e1 = (Edge) p1;
            Edge e2 = (Edge) p2;

            int diff =
                    positions[e1.source().index()] -
                    positions[e2.source().index()];
            if (diff != 0) {
                return diff;
            }

            diff = (sourceSides[e1.index()] - sourceSides[e2.index()]);
            if (diff != 0) {
                return diff;
            }

            int l1 = sourceRanks[e1.index()];
            int l2 = sourceRanks[e2.index()];
            if(l1 > 0) {
                if(l2 > 0) {
                    return l1 - l2;
                } else {
                    return -1;
                }
            } else
            if(l2 > 0) {
                return 1;
            } else {
                diff =
                        positions[e1.target().index()] -
                        positions[e2.target().index()];
                if (diff != 0) {
                    return diff;
                }

                diff = (targetSides[e1.index()] -
                        targetSides[e2.index()]);
                if (diff != 0) {
                    return diff;
                }
                l1 = targetRanks[e1.index()];
                l2 = targetRanks[e2.index()];
                if(l1 > 0) {
                    if(l2 > 0) {
                        return l1 - l2;
                    } else {
                        return -1;
                    }
                } else
                if(l2 > 0) {
                    return 1;
                }
                return 0;
            }
        }
    }

    /**
     * Per-side tally of edges opened at the current node in the port aware count, indexed by side
     * plus 2; the instance initializer gives it four slots.
     */
    final int[] portCounts;
    {
        portCounts = new int[4];
    }

    private static final int unitValue = 1;
    private static final int negativeUnitValue = -1;
    /**
     * -1 until getGroupCount computes it.
     */
    private int groupCount = -1;

    /**
     * Chosen in init, either position based or port aware when the far end is ranked; used for all
     * adjacency sorts during the sweeps.
     */
    Comparator outEdgeComparator;
    Comparator inEdgeComparator;
    /**
     * Position comparators used by the initial edge sort and by randomized layer assignments.
     */
    private Comparator forwardEdgeComparator;
    private Comparator backwardEdgeComparator;

    /**
     * Per layer, the sorted group values that have at least two members there; null for layers
     * without such a group.
     */
    private int[][] groupValues;
    /**
     * Integer.MIN_VALUE marks nodes outside any multi-member group of their layer.
     */
    private int[] groupIds; // avoids multiple calls to the groups data provider
    private boolean usingGroups = false;
    private boolean usingGroupsSet = false; // whether setUsingGroups overrides the data provider test

    /**
     * Values for setWeightHeuristic; 0 is also the default.
     */
    public static final byte BARYCENTER_HEURISTIC = 0,
                             MEDIAN_HEURISTIC = 1;
    
    /**
     * Default number of restart rounds in getLayers.
     */
    private int randomizationRounds = 40;

    /**
     * Data provider key for node group values; only Number values are read, as ints.
     */
    public static final Object GROUP_KEY = "y.layout.hierarchic.ClassicLayerSequencer.GROUP_KEY";
    

    int passCounter;
}
