/*
 * Picks label candidates from a conflict graph greedily by profit, keeping at most one node per
 * candidate group. The shared profits map is filled first and then read by the comparators and the
 * queue wrapper, so it must be set before either is used. One path keeps taking the most
 * profitable queued node and lowers the profit of each node sharing an edge with it, dropping
 * nodes that fall below the floor. The other sorts all nodes once and takes each node that has no
 * chosen neighbour.
 */
package y.layout.labeling;

import java.util.Comparator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LabelCandidate;
import y.util.pq.BHeapDoubleNodePQ;

public class GreedyMISLabeling extends MISLabelingAlgorithm {

    /**
     * The lower profit limit up to which costs can accumulate,
     * until they are considered to remove the node for good.
     */
    private final static double PROFIT_FLOOR = -100;

    /** Node map containing all profits of the current node config. */
    private NodeMap profits;

    /**
     * Groups are indexed through nodesToID, so selected holds one flag per group, and a second
     * node of a taken group is skipped when polled.
     */
    private NodeList greedyByQueue(LabelCandidateGroup[] groups) {
        profits = conflictGraph.createNodeMap();
        for (NodeCursor nc = conflictGraph.nodes(); nc.ok(); nc.next()) {
            LabelCandidate candidate = (LabelCandidate) nodesToBoxes.get(nc.node());
            profits.setDouble(nc.node(), getProfit(candidate));
        }

        NodeList selection = new NodeList();
        boolean[] selected = new boolean[groups.length];
        CandidateQueue queue = new ProfitQueue();
        queue.enqueueAll(new NodeList(conflictGraph.nodes()));
        // Indexed by node index; a set flag means the node was already polled or dropped from the
        // queue, so its profit is never lowered again.
        boolean[] hadEdgeToSelected = new boolean[conflictGraph.nodeCount()];
        while (!queue.isEmpty()) {
            Node n = queue.poll();
            if (!selected[nodesToID.getInt(n)]) {
                selection.add(n);
                selected[nodesToID.getInt(n)] = true;
                for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                    Edge edge = ec.edge();
                    Node opposite = edge.opposite(n);
                    if (!hadEdgeToSelected[opposite.index()]
                            && !selected[nodesToID.getInt(opposite)]) {
                        // The penalty is the edge overlap times the default weight. For example,
                        // profit 30 with a penalty of 150 gives -120, which is below the floor of
                        // -100, so the node is dropped. A penalty of 50 gives -20, and the node
                        // only moves back in the queue.
                        double costUnderNewAssignment =
                                profits.getDouble(opposite) - labelOverlaps.getDouble(edge) * getDefaultWeight();
                        if (costUnderNewAssignment < PROFIT_FLOOR) {
                            queue.remove(opposite);
                            hadEdgeToSelected[opposite.index()] = true;
                        } else {
                            queue.updateProfit(opposite, costUnderNewAssignment);
                        }
                    }
                }
            }
            // Set even when the group was already taken, since the node has left the queue and
            // must not be removed or updated there later.
            hadEdgeToSelected[n.index()] = true;
        }
        conflictGraph.disposeNodeMap(profits);
        return selection;
    }

    NodeList selectIndependentSet(LabelCandidateGroup[] groups) {
        // Any strategy other than 4 takes the queue path; strategy 4 ranks nodes once by
        // assignProfit values.
        if (getOptimizationStrategy() != 4) {
            return greedyByQueue(groups);
        }
        profits = assignProfit();
        NodeList sorted = new NodeList(conflictGraph.nodes());
        sorted.sort(new CandidateComparator(groups));

        NodeList selection = new NodeList();
        boolean[] selected = new boolean[groups.length];
        boolean[] hadNeighbourSelected = new boolean[conflictGraph.nodeCount()];
        for (NodeCursor nc = sorted.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // A node is taken only if no neighbour was taken before it and its group is still
            // free, so the result is independent in the conflict graph.
            if (!hadNeighbourSelected[n.index()] && !selected[nodesToID.getInt(n)]) {
                selection.add(n);
                selected[nodesToID.getInt(n)] = true;
                for (NodeCursor nc2 = n.neighbors(); nc2.ok(); nc2.next()) {
                    hadNeighbourSelected[nc2.node().index()] = true;
                }
            }
        }
        return selection;
    }

    class CandidateComparator implements Comparator {

        LabelCandidateGroup[] states;

        CandidateComparator(LabelCandidateGroup[] states) {
            this.states = states;
        }

        /**
         * Nodes whose group reports isEmpty() sort before all others; the rest follow in
         * descending profit order.
         */
        public int compare(Object o, Object o2) {
            Node n1 = (Node) o;
            Node n2 = (Node) o2;
            boolean empty1 = states[nodesToID.getInt(n1)].isEmpty();
            boolean empty2 = states[nodesToID.getInt(n2)].isEmpty();
            if (empty1 && empty2) {
                return 0;
            }
            if (empty1) {
                return -1;
            }
            if (empty2) {
                return 1;
            }

            if (profits.getDouble(n1) < profits.getDouble(n2)) {
                return 1;
            } else if (profits.getDouble(n2) < profits.getDouble(n1)) {
                return -1;
            }
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Equality depends on sharing the same groups array, matching hashCode.
            return (o instanceof CandidateComparator && states == ((CandidateComparator) o).states);
        }

        @Override
        public int hashCode() {
            return states != null ? states.hashCode() : 0;
        }
    }

    class ProfitDescendingComparator implements Comparator {

        /**
         * Orders nodes by descending value in the shared profits map, with ties equal.
         */
        public int compare(Object o, Object o2) {
            Node n1 = (Node) o;
            Node n2 = (Node) o2;
            double profit1 = profits.getDouble(n1);
            double profit2 = profits.getDouble(n2);

            if (profit1 > profit2) {
                return -1;
            } else if (profit1 < profit2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    class ProfitQueue implements CandidateQueue {

        BHeapDoubleNodePQ queue;

        public ProfitQueue() {
            queue = new BHeapDoubleNodePQ(conflictGraph);
        }

        public void enqueueAll(NodeList nodes) {
            for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
                enqueue(nc.node());
            }
        }

        // Priorities are inverted so that the min-heap yields the highest profit first.
        public void enqueue(Node n) {
            // For example, profit 30 gives key -130 and profit 10 gives -110, so removeMin returns
            // the node with profit 30 first.
            queue.add(n, PROFIT_FLOOR - profits.getDouble(n));
        }

        public void remove(Node n) {
            queue.remove(n);
        }

        public boolean isEmpty() {
            return queue.isEmpty();
        }

        public Node poll() {
            return queue.removeMin();
        }

        public void updateProfit(Node n, double newProfit) {
            // The map is written first so that later penalties start from the new value; a lower
            // profit gives a larger key.
            profits.setDouble(n, newProfit);
            queue.increasePriority(n, PROFIT_FLOOR - newProfit);
        }
    }
}
