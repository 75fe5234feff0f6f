/*
 * Computes integer node ranks through two families of static entry points. The simplex overloads
 * delegate to SlackTreeRanking; the shorter ones pass null for the weight map and the node
 * argument, and false for loop handling. The simple overloads hand node ranks and integer edge
 * values to TightTreeSolver under a time limit and return its result. Overloads without a limit
 * pass Long.MAX_VALUE.
 */
package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

public class RankAssignments
{

    public static int simplex(Graph g, NodeMap rank, DataProvider id, DataProvider attr)
    {
        return simplex(g, rank, id, attr, null, null, false);
    }

    public static int simplex(Graph g, NodeMap rank, DataProvider id, DataProvider attr, long timeLimit)
    {
        return simplex(g, rank, id, attr, null, null, false, timeLimit);
    }

    public static int simplex(Graph g, NodeMap rank, DataProvider id, DataProvider minlen, EdgeMap w, Node nofix, boolean handleLoops)
    {
        return (new SlackTreeRanking()).rank(g, rank, id, minlen, w, nofix, handleLoops);
    }

    public static int simplex(Graph g, NodeMap rank, DataProvider id, DataProvider minlen, EdgeMap w, Node nofix, boolean handleLoops, long timeLimit)
    {
        return (new SlackTreeRanking()).rank(g, rank, id, minlen, w, nofix, handleLoops, timeLimit);
    }

    public static int simple(Graph g, NodeMap rank, EdgeMap attr)
    {
        return simple(g, rank, attr, 0x7fffffffffffffffL);
    }

    public static int simple(Graph g, NodeMap rank, EdgeMap attr, long l)
    {
        int globalShift;
        TightTreeSolver sr = new TightTreeSolver();
        // Both arrays are indexed by node.index() and edge.index(), so sizing them by the node and
        // edge counts assumes those indices run from zero to count minus one.
        int rs[] = new int[g.nodeCount()];
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
        {
            Node n = nc.node();
            rs[n.index()] = rank.getInt(n);
        }

        int as[] = new int[g.edgeCount()];
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
        {
            Edge e = ec.edge();
            as[e.index()] = attr.getInt(e);
        }

        // The solver updates rs in place; its int result is returned unchanged as the global
        // shift.
        globalShift = sr.solveWithTimeLimit(g, rs, as, l);
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
        {
            Node n = nc.node();
            // The solved ranks are copied back so that the caller's rank map holds the result.
            rank.setInt(n, rs[n.index()]);
        }

        return globalShift;
    }

    public static int simple(Graph g, int rs[], int as[])
    {
        return simple(g, rs, as, 0x7fffffffffffffffL);
    }

    public static int simple(Graph g, int rs[], int as[], long l)
    {
        TightTreeSolver sr = new TightTreeSolver();
        // No copying happens here: the caller's rs array is both the input and the output.
        return sr.solveWithTimeLimit(g, rs, as, l);
    }

}
