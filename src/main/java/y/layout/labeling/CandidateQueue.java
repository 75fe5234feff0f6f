package y.layout.labeling;

import y.base.Node;
import y.base.NodeList;

/**
 * A queue of conflict graph nodes, i.e. label candidates, ordered by their profit.
 */
interface CandidateQueue {
    void enqueueAll(NodeList nodes);

    boolean isEmpty();

    /**
     * Removes and returns the candidate with the highest profit.
     */
    Node poll();

    void remove(Node n);

    void updateProfit(Node n, double newProfit);
}
