/*
 * Computes a maximum flow and the matching minimum cut of a directed network with integer
 * capacities by push-relabel. maxFlow first calls initialize, which copies capacities into arrays
 * indexed by edge index, scales unbounded capacities to a large finite value, saturates every
 * source arc and runs globalRelabel to set labels to residual distances to the sink. The main loop
 * then takes active nodes from a NodePriorityQueue, pushes their excess along residual arcs toward
 * lower labels and relabels, with periodic global relabels and gap lifting. A second phase,
 * prepared by labelFromSource, sends stranded excess back to the source. checkFlow then verifies
 * the flow, and the flows are written to the caller's EdgeMap.
 */
package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.WrongGraphStructure;
import y.util.Timer;

/**
 * Max-flow min-cut algorithm.
 * This is a push-relabel implementation with gap and global relabeling
 * heuristics.
 */
class MaxFlow {
    /**
     * Statistics about the last call to maxFlow.
     */
    static class Statistics {
        /**
         * Timer text captured by recordTime; reset sets it to "0".
         */
        private String elapsedTime;
        private Timer timer = new Timer();

        /* package */int relabels;

        /* package */int pushes;

        /* package */int inspections;

        /* package */int globalRelabels;

        /* package */int gaps;

        /* package */Statistics() {
            // do nothing
        }

        /**
         * Zeroes all counters and restarts the timer; maxFlow calls it first, so the numbers
         * always describe only the latest run.
         */
        public void reset() {
            relabels = 0;
            pushes = 0;
            inspections = 0;
            globalRelabels = 0;
            gaps = 0;
            elapsedTime = "0";

            timer.start();
            timer.reset();
        }

        /**
         * Freezes the elapsed time as text; maxFlow calls it on both of its return paths,
         * including the early return for a source without out-edges or a sink without in-edges.
         */
        public void recordTime() {
            elapsedTime = timer.toString();
        }

        public String toString() {
            return new StringBuffer().append("\nMaxFlow-Statistics:\n   Time: ").append(elapsedTime)
                    .append("\n   Pushes: ").append(pushes).append("\n   Inspections: ").append(inspections)
                    .append("\n   Relabels: ").append(relabels).append("\n   GlobalRelabels: ").append(globalRelabels)
                    .append("\n   Gaps: ").append(gaps).toString();

        }
    }

    private final static int INFINITY = Integer.MAX_VALUE;

    private Node[] nodes;

    private Edge[] edges;

    /**
     * Label per node index. globalRelabel sets these to residual distances to the sink; nodeCount
     * marks a node that cannot reach the sink, and dead nodes use values from nodeCount up to
     * maxLabel.
     */
    private int[] labels;

    /**
     * Excess per node index, inflow minus outflow; the source goes negative in initialize, and a
     * positive value marks a node that still has to be discharged.
     */
    private int[] excesses;

    /**
     * Current flow per edge index, kept between 0 and the matching capacities entry; the caller's
     * EdgeMap is written only at the end of maxFlow.
     */
    private int[] flows;

    /**
     * Capacity per edge index, with Integer.MAX_VALUE entries replaced by the scaled
     * maxFiniteCapacity.
     */
    private int[] capacities;

    /**
     * Number of nodes per label below nodeCount, maintained only in phase 1; its length is
     * nodeCount, so labels of nodeCount and above are never counted. globalRelabel reallocates it
     * on every call.
     */
    private int[] labelCounts;

    // number of nodes
    private int nodeCount;

    // number of edges
    private int edgeCount;

    private Node source;

    private Node sink;

    private Graph graph;

    // 1 or 2
    private int phase;

    /**
     * Highest label, 2 * nodeCount - 1; dead nodes carry it until labelFromSource relabels those
     * that can still reach the source.
     */
    private int maxLabel;

    // max finite capacity, scaled to stand for infinity if needed
    private int maxFiniteCapacity;

    /**
     * Queue of nodes with excess, keyed by label; removeNext supplies the next node to discharge
     * and returns null when none is left.
     */
    private NodePriorityQueue listener;

    /**
     * True until setListener is called; while true, initialize creates a new BucketPriorityQueue
     * on every run.
     */
    private boolean usesDefaultListener;

    /**
     * Nodes found unable to reach the sink when phase 1 ends; global relabels in phase 2 reset
     * their labels to maxLabel before calling labelFromSource.
     */
    private NodeList deadNodes;

    /**
     * Breadth-first work list shared by globalRelabel, labelFromSource and gap lifting in maxFlow.
     */
    private NodeList activeNodes;

    // Information about performance metrics of the last maxFlow search.
    private Statistics stats;

    /**
     * Set by initialize when some capacity equals Integer.MAX_VALUE; it enables the scaling and
     * the mapping back to Integer.MAX_VALUE in maxFlow.
     */
    private boolean hasUnboundedCapacity;

    // global relabeling parameters:
    // relabeling increment
    private int relabelIncrement;

    /**
     * Multiplied by edgeCount to give relabelIncrement, the number of edge inspections between
     * global relabels; for example, factor 5 with 200 edges allows 1000 more inspections before
     * each global relabel.
     */
    private int globalRelabelFactor = 5; // see setGlobalRelabelFactor()

    // next global relabeling threshold
    private int nextGlobalRelabel;

    public MaxFlow() {
        this.stats = new Statistics();
        this.usesDefaultListener = true;
    }

    /**
     * Returns information about the previous call to maxFlow.
     * 
     * @return a description of the statistics of the last call to maxFlow.
     */
    public String getStatistics() {
        return this.stats.toString();
    }

    /**
     * Returns the current global relabel factor.
     * See setGlobalRelabelFactor(int) for a detailed explanation.
     * 
     * @return the global relabel factor.
     */
    public int getGlobalRelabelFactor() {
        return this.globalRelabelFactor;
    }

    /**
     * Changes the frequency of the so called global relabel updates.
     * A global relabel is performed each time the number of edge inspections
     * exceeds a threshold, which is raised by factor * edgeCount after every
     * global relabel.
     * 
     * @param factor
     *            the global relabel factor.
     */
    public void setGlobalRelabelFactor(int factor) {
        // Takes effect at the next maxFlow call, because initialize derives relabelIncrement from
        // it; no range check is made.
        this.globalRelabelFactor = factor;
    }

    /**
     * Installs the queue that selects the next active node.
     * If none is installed, a BucketPriorityQueue is created for each run.
     */
    void setListener(NodePriorityQueue listener) {
        // An installed queue is reused across runs and initialize does not recreate it; maxFlow
        // clears it only at global relabels.
        this.usesDefaultListener = false;
        this.listener = listener;
    }

    /**
     * Runs the max-flow min-cut algorithm on a given network.
     * 
     * @param graph
     *            the network - a directed graph.
     * @param source
     *            the node that represents the input.
     * @param sink
     *            the node that represents the output.
     * @param capacities
     *            the integer capacities for each edge. Infinity edges
     *            (Integer.MAX_VALUE) are allowed.
     * @param flows
     *            the result map: once the method terminates, it contains the
     *            flow values for all edges.
     * @return the value of the max-flow.
     * @exception WrongGraphStructure
     *                if source==sink or a capacity is negative.
     * @see #setGlobalRelabelFactor
     */
    public int maxFlow(Graph graph, Node source, Node sink, DataProvider capacities, EdgeMap flows) {
        // The abort flag is copied once here, and every abort check below tests this copy.
        int abortFlag = GraphConnectivity.abortFlag;

        stats.reset();

        if (sink == source) {
            throw new WrongGraphStructure("source == sink");
        }
        // With no arc leaving the source or entering the sink the flow is 0; this return also
        // keeps initialize from dividing by a zero out-degree in its overflow check.
        if (source.outDegree() == 0 || sink.inDegree() == 0) // disconnected ?
        {
            stats.recordTime();
            return 0;
        }

        initialize(graph, source, sink, capacities);

        Node w;
        NodeCursor nc;
        EdgeCursor ec;

        int v;

        // Each pass takes one node with excess and discharges it in the inner loop; the labeled
        // continue statements restart node selection after a phase change, a global relabel or gap
        // lifting.
        loop: while (true) {
            w = listener.removeNext();
            // An empty queue ends phase 1 and switches to phase 2, or, in phase 2, ends the whole
            // computation.
            if (w == null) {
                // end of phase 1: nodes that cannot reach the sink become dead
                if (this.phase != 2) {
                    // reset all labels before relabeling from the sink
                    for (v = 0; v < nodeCount; v++) {
                        labels[v] = nodeCount;

                        if (abortFlag != 0)
                            break loop;
                    }
                    // This backward search leaves nodeCount only on nodes with no residual path to
                    // the sink; the next loop marks those dead and raises them to maxLabel, the
                    // value labelFromSource looks for.
                    globalRelabel();
                    for (v = 0; v < nodeCount; v++) {
                        if (labels[v] == nodeCount) {
                            this.deadNodes.add(this.nodes[v]);
                            labels[v] = maxLabel;
                        }

                        if (abortFlag != 0)
                            break loop;
                    }
                    this.phase = 2;
                    // Gives dead nodes that can reach the source labels nodeCount plus their
                    // distance and queues those with excess, so phase 2 can return it.
                    labelFromSource();
                    continue;
                }
                break;
            } else {
                v = w.index();
            }

            // The sink is never discharged: flow that reaches it stays as its excess, which
            // becomes the result.
            while (w != sink) {
                int l = labels[v];
                // In phase 1 a node lifted to nodeCount cannot reach the sink; it is skipped and
                // its excess is left for phase 2.
                if (l == nodeCount && this.phase == 1)
                    break;

                int e = excesses[v];
                int ll = labels[v];
                // l1 collects the smallest label among residual neighbors that were not pushed to;
                // it becomes the base of a relabel.
                int l1 = Integer.MAX_VALUE;
                Edge a;
                Node neighbor;
                int neighborIndex;

                ec = w.outEdges();

                // push flow into outgoing non-saturated arcs
                if (labels[v] < nodeCount) {
                    // Forward pushes happen only while the label is below nodeCount, so a node
                    // labeled from the source in phase 2 only returns flow along its in-edges.
                    while (ec.ok()) {
                        stats.inspections++;

                        a = ec.edge();
                        int ai = a.index();

                        // residual capacity
                        int r = this.capacities[ai] - this.flows[ai];

                        if (abortFlag != 0)
                            break;

                        if (r != 0) {
                            neighbor = a.target();
                            neighborIndex = neighbor.index();
                            l = labels[neighborIndex];

                            // Any neighbor with a lower label receives flow, not only one at ll -
                            // 1. The neighbor is activated before its excess grows, because zero
                            // excess means it is not queued yet.
                            if (l < ll) {
                                stats.pushes++;
                                if (excesses[neighborIndex] == 0) {
                                    listener.activate(neighbor, l);
                                }

                                // If the whole excess fits, it is pushed and the scan stops;
                                // otherwise the arc is saturated and the scan goes on. Example: e
                                // = 7 and r = 4 push 4 and leave e = 3.
                                if (e <= r) {
                                    excesses[neighborIndex] += e;
                                    this.flows[ai] += e;
                                    e = 0;
                                    break;
                                }
                                e -= r;
                                excesses[neighborIndex] += r;
                                this.flows[ai] += r;
                            } else if (l < l1) {
                                l1 = l;
                            }
                        }
                        ec.next();

                        if (abortFlag != 0)
                            break;
                    } // while
                }

                // pull flow from incoming non-saturated arcs
                if (e > 0) {
                    ec = w.inEdges();

                    while (ec.ok()) {
                        stats.inspections++;

                        a = ec.edge();
                        int ai = a.index();
                        if (abortFlag != 0)
                            break;

                        // An in-edge u -> v that carries flow is a residual arc from v back to u;
                        // pushing along it lowers that edge's flow.
                        if (this.flows[ai] != 0) {
                            neighbor = a.source();
                            neighborIndex = neighbor.index();
                            l = labels[neighborIndex];
                            if (l < ll) {
                                stats.pushes++;
                                if (excesses[neighborIndex] == 0) {
                                    listener.activate(neighbor, l);
                                }

                                // Same split as the forward case: if the edge's flow covers e, e
                                // is cancelled and the scan stops, else all of the edge's flow is
                                // cancelled. Example: e = 5 against flow 2 leaves flow 0 and e =
                                // 3.
                                if (e <= this.flows[ai]) {
                                    this.flows[ai] -= e;
                                    excesses[neighborIndex] += e;
                                    e = 0;
                                    break;
                                }
                                excesses[neighborIndex] += this.flows[ai];
                                e -= this.flows[ai];
                                this.flows[ai] = 0;
                            } else if (l < l1) {
                                l1 = l;
                            }
                        }
                        ec.next();

                        if (abortFlag != 0)
                            break;
                    }
                }
                // The excess is stored before a possible global relabel, because globalRelabel
                // reads excesses to decide which nodes, this one included, go back into the queue.
                excesses[v] = e;
                if (e <= 0) {
                    break;
                }

                // The threshold grows by relabelIncrement each time. The queue is cleared because
                // globalRelabel and labelFromSource requeue every node they reach that has excess,
                // under its new label.
                if (stats.inspections > nextGlobalRelabel) {
                    nextGlobalRelabel += relabelIncrement;
                    stats.globalRelabels++;
                    listener.clear();

                    if (phase == 1) {
                        // reset all labels before relabeling from the sink
                        for (int i = 0; i < nodeCount; i++) {
                            labels[i] = nodeCount;

                            if (abortFlag != 0)
                                break loop;
                        }
                        globalRelabel();

                        // If no node with excess can reach the sink any more, phase 1 ends here in
                        // the same way as when the queue runs empty.
                        if (listener.isEmpty()) {
                            for (int i = 0; i < nodeCount; i++) {
                                if (labels[i] == nodeCount) {
                                    deadNodes.add(nodes[i]);
                                    labels[i] = maxLabel;
                                }

                                if (abortFlag != 0)
                                    break loop;
                            }
                            this.phase = 2;
                            labelFromSource();
                        }
                    } else {
                        // In phase 2, dead nodes go back to maxLabel so that labelFromSource
                        // recomputes their distances from the source; all other labels are kept.
                        nc = this.deadNodes.nodes();
                        while (nc.ok()) {
                            labels[nc.node().index()] = maxLabel;

                            nc.next();
                            if (abortFlag != 0)
                                break loop;
                        }
                        labelFromSource();
                    }
                    // The interrupted node is not resumed directly; it returns only if the relabel
                    // requeued it.
                    continue loop;
                }

                stats.relabels++;
                // In phase 1 the old label's count is always decremented first. The node is lifted
                // to nodeCount when it was the last node at label ll, which leaves a gap, or when
                // l1 + 1 would reach nodeCount anyway.
                if (this.phase == 1 && (--labelCounts[ll] == 0 || l1 >= nodeCount - 1)) {
                    labels[v] = nodeCount;
                    // With l1 < nodeCount, lifting spreads to every node reachable from this one
                    // over residual arcs and keeps labelCounts in step. With l1 >= nodeCount,
                    // including Integer.MAX_VALUE when there is no residual arc at all, only this
                    // node is lifted.
                    if (l1 < nodeCount) {

                        // lift all nodes reachable from this node in the
                        // residual graph to nodeCount
                        activeNodes.add(w);

                        // gaps are processed fifo
                        while (!activeNodes.isEmpty()) {
                            Node gapNode = activeNodes.popNode();
                            stats.gaps++;

                            if (abortFlag != 0)
                                break loop; // emergency exit

                            ec = gapNode.outEdges();
                            while (ec.ok()) {
                                a = ec.edge();
                                int ai = a.index();
                                neighbor = a.target();
                                neighborIndex = neighbor.index();
                                // Forward residual arc: an unsaturated out-edge. A node is added
                                // only while its label is below nodeCount and is then raised to
                                // nodeCount, so each node enters the list at most once.
                                if (this.flows[ai] < this.capacities[ai] && this.labels[neighborIndex] < nodeCount) {

                                    activeNodes.add(neighbor);
                                    labelCounts[this.labels[neighborIndex]]--;
                                    this.labels[neighborIndex] = nodeCount;
                                }
                                ec.next();

                                if (abortFlag != 0)
                                    break loop; // emergency exit
                            }
                            ec = gapNode.inEdges();
                            while (ec.ok()) {
                                a = ec.edge();
                                int ai = a.index();
                                neighbor = a.source();
                                neighborIndex = neighbor.index();
                                // Backward residual arc: an in-edge that carries flow.
                                if (this.flows[ai] > 0 && this.labels[neighborIndex] < nodeCount) {

                                    activeNodes.add(neighbor);
                                    labelCounts[this.labels[neighborIndex]]--;
                                    this.labels[neighborIndex] = nodeCount;
                                }
                                ec.next();
                                if (abortFlag != 0)
                                    break loop; // emergency exit

                            }
                        } // while
                    }
                    // The lifted node keeps its excess but is not requeued.
                    continue loop;
                }

                // Ordinary relabel to one above the lowest residual neighbor; for example, ll = 3
                // with residual neighbors at 3 and 5 gives l1 = 3 and a new label of 4.
                ll = l1;
                this.labels[v] = ++ll;
                // labelCounts is kept only in phase 1, matching the decrement in the gap test.
                if (this.phase == 1)
                    this.labelCounts[ll]++;
                // Requeues the node under its new label; the outer loop then picks the next node,
                // which may be this one again.
                listener.updateLabel(w, ll);

                // continue with the next active node
                break;
            } // inner while-loop
        } // while-loop

        // checkFlow only reports; the flows are written whether or not it passes.
        if (!checkFlow())
            System.err.println("checkMaxFlow failed !");

        // write the flows, mapping scaled infinite flows back to infinity
        for (int a = 0; a < edgeCount; a++) {
            if (abortFlag != 0)
                break;

            // Finite capacities never exceed the largest finite capacity before scaling, which is
            // below the scaled value, so only an unbounded edge can carry exactly
            // maxFiniteCapacity. Such an edge is reported as Integer.MAX_VALUE. Example: a finite
            // maximum of 10 over 4 edges scales to 41.
            if (this.hasUnboundedCapacity && this.flows[a] == this.maxFiniteCapacity) {
                flows.setInt(edges[a], Integer.MAX_VALUE);

                if (abortFlag != 0) {
                    flows.setInt(edges[a], this.flows[a]);
                    break;
                }

            } else {
                flows.setInt(edges[a], this.flows[a]);
            }
        }

        this.stats.recordTime();
        int result = this.excesses[sink.index()];
        // Any cut made only of finite edges holds at most edgeCount times the largest finite
        // capacity, which is below the scaled value. A sink excess that reaches the scaled value
        // therefore means no finite cut exists, and the result is reported as Integer.MAX_VALUE.
        if (this.hasUnboundedCapacity && result >= this.maxFiniteCapacity)
            return Integer.MAX_VALUE;
        else
            return result;
    }

    /**
     * Builds all per-run state and must run before the main loop: it allocates the arrays, sets
     * phase 1, creates the starting preflow and computes the first labels.
     */
    private void initialize(Graph graph, Node source, Node sink, DataProvider capacities) {
        int abortFlag = GraphConnectivity.abortFlag;

        this.graph = graph;
        this.source = source;
        this.sink = sink;
        this.nodeCount = this.graph.nodeCount();
        this.edgeCount = this.graph.edgeCount();
        // Phase 1 labels stay at or below nodeCount, and phase 2 labels count up from nodeCount at
        // the source, so 2 * nodeCount - 1 bounds them.
        this.maxLabel = 2 * nodeCount - 1;
        this.phase = 1;

        this.nodes = this.graph.getNodeArray();
        this.edges = new Edge[edgeCount];
        this.labels = new int[nodeCount];
        this.excesses = new int[nodeCount];
        this.flows = new int[edgeCount];
        this.capacities = new int[edgeCount];

        if (this.usesDefaultListener) {
            this.listener = new BucketPriorityQueue(this.maxLabel);
        }
        this.activeNodes = new NodeList();
        this.deadNodes = new NodeList();

        // The first global relabel is due after relabelIncrement edge inspections.
        this.relabelIncrement = this.globalRelabelFactor * edgeCount;
        this.nextGlobalRelabel = this.relabelIncrement;

        this.maxFiniteCapacity = 0;
        this.hasUnboundedCapacity = false;

        Edge a;
        int ai;

        EdgeCursor ec;

        for (EdgeCursor ecc = this.graph.edges(); ecc.ok(); ecc.next()) {
            a = ecc.edge();
            ai = a.index();

            int c = capacities.getInt(a);

            if (abortFlag != 0)
                break;

            // Negative capacities are rejected; a zero capacity is accepted, and such an edge
            // never carries flow.
            if (c < 0)
                throw new WrongGraphStructure("found negative capacity");

            // Unbounded edges are left out of the finite maximum.
            if (c == Integer.MAX_VALUE) {
                hasUnboundedCapacity = true;
                if (abortFlag != 0)
                    break;
            } else if (c > maxFiniteCapacity) {
                maxFiniteCapacity = c;
            }

            this.edges[ai] = a;
            this.capacities[ai] = c;
        }

        if (hasUnboundedCapacity) {
            // Unbounded capacities become one more than edgeCount times the largest finite
            // capacity, which exceeds every cut made of finite edges. Example: a finite maximum of
            // 7 with 3 edges gives 22; with no finite capacity at all the value is 1. A product
            // that wraps to a negative value raises the exception.
            maxFiniteCapacity = maxFiniteCapacity * (edgeCount) + 1;
            if (maxFiniteCapacity < 0)
                throw new RuntimeException("MaxFlow Error:  Integer-Overflow by infinity scaling!");

            for (ai = 0; ai < edgeCount; ai++) {
                if (abortFlag != 0)
                    break;

                if (this.capacities[ai] == Integer.MAX_VALUE) {
                    this.capacities[ai] = maxFiniteCapacity;
                }
            }
        }

        // check if we have an Integer-Overflow
        if (Integer.MAX_VALUE / this.source.outDegree() < maxFiniteCapacity)
            System.err.println("Warning: Integer-Overflow possible!");

        int c;

        ec = this.source.outEdges();
        while (ec.ok()) {
            a = ec.edge();
            ai = a.index();

            if (abortFlag != 0)
                break;

            // Starting preflow: every source arc with nonzero capacity is saturated, its target
            // gains that amount as excess, and the source's excess drops by the same amount.
            if ((c = this.capacities[ai]) != 0) {
                this.flows[ai] = c;
                this.excesses[a.target().index()] += c;
                this.excesses[this.source.index()] -= c;
            }
            ec.next();
        }

        // All labels start at nodeCount, the value globalRelabel treats as not yet reached.
        for (int i = 0; i < nodeCount; i++) {
            labels[i] = nodeCount;

            if (abortFlag != 0)
                return;
        }

        // Sets labels to residual distances to the sink and queues the nodes that already hold
        // excess.
        globalRelabel();
    }

    /**
     * Computes exact distance labels by a backward breadth-first search from
     * the sink in the residual graph.
     */
    private void globalRelabel() {
        int abortFlag = GraphConnectivity.abortFlag;

        // Callers set every label to nodeCount first; a node counts as unvisited while its label
        // is nodeCount or more.
        activeNodes.add(this.sink);
        labels[this.sink.index()] = 0;
        // labelCounts is rebuilt from scratch to match the new labels, with the sink counted at
        // label 0.
        labelCounts = new int[this.nodeCount];
        labelCounts[0] = 1;

        int a, l, ln, c, w_index;
        Edge ae;
        Node w, vn;
        EdgeCursor ec;

        while (!activeNodes.isEmpty()) {

            vn = activeNodes.popNode();
            a = vn.index();
            l = labels[a];
            ln = l + 1;

            ec = vn.outEdges();
            while (ec.ok()) {
                ae = ec.edge();

                c = this.flows[ae.index()];

                if (abortFlag != 0)
                    break;

                // Flow on vn -> w gives w a residual arc back to vn, so w is one step farther from
                // the sink than vn.
                if (c != 0) {
                    w = ae.target();

                    w_index = w.index();
                    if (labels[w_index] >= nodeCount) {
                        labels[w_index] = ln;
                        activeNodes.add(w);
                        labelCounts[ln]++;
                        // Only nodes with excess are handed to the queue, under their new label.
                        if (excesses[w_index] > 0) {
                            listener.updateLabel(w, ln);
                        }
                    }
                }
                ec.next();

                if (abortFlag != 0)
                    return;
            } // while

            ec = vn.inEdges();
            while (ec.ok()) {
                ae = ec.edge();
                // An unsaturated in-edge w -> vn is a forward residual arc from w.
                if (this.capacities[ae.index()] != this.flows[ae.index()]) {
                    w = ae.source();

                    w_index = w.index();
                    if (labels[w_index] >= nodeCount) {
                        labels[w_index] = ln;
                        activeNodes.add(w);
                        labelCounts[ln]++;
                        if (excesses[w_index] > 0) {
                            listener.updateLabel(w, ln);
                        }
                    }
                }
                ec.next();
                if (abortFlag != 0)
                    break;
            }
        }
    }

    /**
     * Labels the dead nodes reachable from the source, starting with
     * nodeCount at the source.
     */
    private void labelFromSource() {
        int abortFlag = GraphConnectivity.abortFlag;

        // The source takes label nodeCount, and dead nodes are recognised by the label maxLabel;
        // all other labels are left unchanged.
        activeNodes.add(this.source);
        this.labels[this.source.index()] = this.nodeCount;

        int a, l0, l1, w_index;
        Edge ae;
        Node vn, w;
        EdgeCursor ec;

        while (!activeNodes.isEmpty() && abortFlag == 0) {
            vn = activeNodes.popNode();
            a = vn.index();
            l1 = labels[a] + 1;

            ec = vn.outEdges();
            while (ec.ok()) {
                ae = ec.edge();
                int ai = ae.index();
                l0 = this.flows[ai];

                if (abortFlag != 0)
                    break;

                // Flow on vn -> w means w can send flow back to vn, so w is one step farther from
                // the source; a dead node two such steps away gets nodeCount + 2.
                if (l0 != 0) {
                    w = ae.target();

                    w_index = w.index();
                    // Only nodes still at maxLabel are relabeled, which also keeps any node from
                    // being queued twice.
                    if ((l0 = labels[w_index]) == this.maxLabel) {
                        labels[w_index] = l1;
                        if (excesses[w_index] > 0) {
                            listener.updateLabel(w, l1);
                        }
                        activeNodes.add(w);
                    }
                }
                ec.next();

                if (abortFlag != 0)
                    break;
            }
        }
    }

    /**
     * Checks the final flow apart from the main loop's bookkeeping: it checks capacity bounds and
     * conservation at every node except source and sink, and that no residual path leads from
     * source to sink, which makes the flow maximal. It prints the first failure it finds and
     * returns false.
     */
    private boolean checkFlow() {
        int abortFlag = GraphConnectivity.abortFlag;

        // check flow values, check excesses
        int[] excesses = new int[this.nodeCount];

        int n0, n1;
        for (int e = 0; e < edgeCount; e++) {
            if (abortFlag != 0) {
                e = edgeCount;
                break;
            }
            if (this.flows[e] < 0 || this.flows[e] > this.capacities[e]) {
                System.err.println("checkMaxFlow: found wrong flow value!");
                return false;
            }
            n0 = edges[e].source().index();
            n1 = edges[e].target().index();
            excesses[n0] -= this.flows[e];
            excesses[n1] += this.flows[e];
        }

        for (int v = 0; v < nodeCount && abortFlag == 0; v++) {
            if (nodes[v] != source && nodes[v] != sink && excesses[v] != 0) {
                System.err.println("checkMaxFlow: found wrong excess!");
                return false;
            }
        }

        // Breadth-first search from the source over residual arcs, the same arcs as in gap
        // lifting: unsaturated out-edges and in-edges that carry flow.
        boolean[] reached = new boolean[this.nodeCount];
        NodeList l = new NodeList();
        l.add(source);
        reached[source.index()] = true;

        Node w, vn;
        int a;
        EdgeCursor ec;

        while (!l.isEmpty() && abortFlag == 0) {
            vn = l.popNode();
            a = vn.index();

            ec = vn.outEdges();

            while (ec.ok()) {
                Edge ae = ec.edge();
                int ai = ae.index();
                w = ae.target();

                n1 = w.index();
                if (this.flows[ai] < this.capacities[ai] && !reached[n1]) {
                    reached[n1] = true;
                    l.add(w);
                }

                ec.next();
                if (abortFlag != 0)
                    break;
            }

            ec = vn.inEdges();
            while (ec.ok()) {
                Edge ae = ec.edge();
                int ai = ae.index();
                w = ae.source();

                n1 = w.index();
                if (this.flows[ai] > 0 && !reached[n1]) {
                    reached[n1] = true;
                    l.add(w);
                }

                ec.next();
                if (abortFlag != 0)
                    break;
            }
        }
        if (reached[this.sink.index()]) {
            System.err.println("checkMaxFlow: t reachable from s!");
            return false;
        }

        return true;
    }

}
