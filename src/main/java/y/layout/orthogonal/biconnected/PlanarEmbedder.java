package y.layout.orthogonal.biconnected;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.orthogonal.g.b.o;
import y.layout.planar.FaceCursor;
import y.layout.planar.PlanarInformation;
import y.layout.planar.SelfLoopTool;
import y.layout.planar.SimpleEdgeRouter;
import y.util.D;
import y.util.EdgeMapAdapter;
import y.util.Timer;

/**
 * Computes a planar embedding of the graph held by a PlanarInformation
 * using an upward planarization and edge insertion.
 */
public class PlanarEmbedder implements EmbeddingStrategy
{
    private PlanarInformation planarInfo;
    private EdgeSubdivisionHandler directions = null;
    private EdgeMap edgeFlags = null;
    private EdgeMap edgeLabels = null;
    private EdgeMap edgeOrder = null;
    private EdgeMap edgeRoles = null;
    private NodeMap nodeLabels = null;
    private EdgeMap edgeRanks = null;
    private boolean allowRandomization = false;
    private boolean rerouteEnabled = false;
    private int rerouteIterations = -1;
    private int iterations = 50;

    /** TIMING */
    private Timer timer = new Timer();
    private int planarizationTime = 0;
    private int insertionTime = 0;
    private int reroutingTime = 0;
    private int pendingEdgeCount = 0;
    private int insertedEdgeCount = 0;

    private boolean debugChecks = false;


    /**
     * Sets the current PlanarInformation.
     * 
     * @param planarInfo
     *                    The planarInfo to set
     */
    public void setPlanarInformation(PlanarInformation planarInfo)
    {
        this.planarInfo = planarInfo;
    }


    /**
     * Enables rerouting of the edges after they have been inserted.
     * 
     * @param reroute
     */
    public void setRerouteEnabled(boolean reroute)
    {
        rerouteEnabled = reroute;
    }

    /**
     * Sets an upper bound for the number of rerouting iterations. This
     * settings is only used if <code>rerouteEnabled</code> is true.
     * 
     * @param rounds
     */
    public void setRerouteIterations(int rounds)
    {
        rerouteIterations = rounds;
    }

    /**
     * @see #setRerouteIterations
     */
    public int getRerouteIterations()
    {
        return rerouteIterations;
    }

    /**
     * Indicates whether or not the algorithm may use random numbers.
     * 
     * @param randomization
     */
    public void setAllowRandomization(boolean randomization)
    {
        allowRandomization = randomization;
    }

    /**
     * Returns whether the algorithm may use random numbers.
     */
    public boolean getAllowRandomization()
    {
        return allowRandomization;
    }

    /**
     * Returns the maximum number of iterations per run of the planarizer.
     */
    public int getIterations()
    {
        return iterations;
    }

    /**
     * Sets the maximum number of iterations per run of the planarizer.
     */
    public void setIterations(int iterations)
    {
        this.iterations = iterations;
    }

    /**
     * Sets the handler holding the edge directions.
     * 
     * @param edgeDirections
     */
    public void setDirections(EdgeSubdivisionHandler edgeDirections)
    {
        directions = edgeDirections;
    }

    /**
     * Sets the edge labels.
     * 
     * @param labels
     */
    public void setEdgeLabels(EdgeMap labels)
    {
        edgeLabels = labels;
    }

    /**
     * Sets the node labels.
     * 
     * @param labels
     */
    public void setNodeLabels(NodeMap labels)
    {
        nodeLabels = labels;
    }

    /**
     * Sets the edge flags.
     * 
     * @param flags
     */
    public void setEdgeFlags(EdgeMap flags)
    {
        edgeFlags = flags;
    }

    /**
     * Sets the edge roles.
     * 
     * @param roles
     */
    public void setEdgeRoles(EdgeMap roles)
    {
        edgeRoles = roles;
    }

    /**
     * Sets the edge map that is passed to the edge router as bend map.
     * 
     * @param order
     */
    public void setEdgeOrder(EdgeMap order)
    {
        edgeOrder = order;
    }

    /**
     * Sets the edge ranks.
     * 
     * @param ranks
     */
    public void setEdgeRanks(EdgeMap ranks)
    {
        edgeRanks = ranks;
    }

    public int getPlanarizationTime()
    {
        return planarizationTime;
    }

    public int getInsertionTime()
    {
        return insertionTime;
    }

    public int getReroutingTime()
    {
        return reroutingTime;
    }

    public int getPendingEdgeCount()
    {
        return pendingEdgeCount;
    }

    public int getInsertedEdgeCount()
    {
        return insertedEdgeCount;
    }


    /**
     * Embeds the graph of the current PlanarInformation: parallel edges are
     * merged, the graph is planarized, and the hidden edges are inserted again.
     */
    public void embed()
    {
        final int debug = EdgeSubdivisionHandler.debugFlag;

        logSettings();

        // if no PlanarInformation is set --> throw
        // exception
        if (planarInfo == null)
            throw new RuntimeException("Forgot to set PlanarInformation!");

        // register the planar information at the direction handler
        directions.setPlanarInformation(planarInfo);

        // marks the auxiliary edges of the planarization
        EdgeMap reversedEdges = planarInfo.getGraph().createEdgeMap();
        DataProvider isSubdivProvider = directions.getStateProvider();

        /* handle self-loops */
        SelfLoopTool selfLoopTool = new SelfLoopTool(planarInfo);
        selfLoopTool.hideSelfLoops();

        // collect the edges without direction
        EdgeList removedStubs = new EdgeList();
        int edgeCount;
        EdgeCursor edges = planarInfo.getGraph().edges();
        while (true)
        {
            if (!edges.ok())
            {
                edgeCount = planarInfo.getGraph().edgeCount();
                break;
            }
            Edge e = edges.edge();
            edgeCount = directions.getState(e);
            if (debug != 0)
                break;
            if (edgeCount == 0)
                removedStubs.add(e);
            edges.next();
        }

        // If the graph has no edges, don't try to embed but return.
        if (edgeCount == 0)
        {
            selfLoopTool.reinsertSelfLoops();
            planarInfo.setOuterFace(planarInfo.faces().face());
            return;
        }

        // MERGE PARALLEL EDGES AND HIDE THEM TO
        // PREVENT HANDLING IN THE FOLLOWING STEPS     
        o embedParallelThis = new o(planarInfo.getGraph(), isSubdivProvider, edgeLabels);
        embedParallelThis.c();

        // planarize the graph
        timer.reset();
        Planarization pl = new UpwardPlanarizer();
        ((UpwardPlanarizer) pl).setAllowRandomization(allowRandomization);
        ((UpwardPlanarizer) pl).setIterations(iterations);

        pl.setEdgeTypes(directions);
        pl.setEdgeDirections(edgeLabels);

        // calculate the planarization
        pl.createPlanarization(planarInfo);

        planarizationTime = (int) timer.getElapsedTime();
        checkInvariants(true, true);

        EdgeList hiddenEdgesOriginal = new EdgeList();
        EdgeList hiddenEdgesParallel = new EdgeList();

        splitting:
        {
            // sort the hidden edges by their state
            EdgeList realToRemove = new EdgeList();
            EdgeList virtualToRemove = new EdgeList();

            EdgeCursor hidden = pl.getHiddenEdges().edges();
            for (; hidden.ok(); hidden.next())
            {
                Edge e = hidden.edge();
                if (debug != 0)
                    break splitting;
                if (isSubdivProvider.getInt(e) == 0)
                {
                    realToRemove.add(e);
                    if (debug != 0)
                        virtualToRemove.add(e);
                }
                else
                {
                    virtualToRemove.add(e);
                }
            }

            hiddenEdgesOriginal = realToRemove;
            hiddenEdgesParallel = virtualToRemove;

            // split the merged parallel edges again
            embedParallelThis.b(planarInfo, hiddenEdgesOriginal, hiddenEdgesParallel);

            embedParallelThis.b();
            embedParallelThis = null;
        }

        // prepare the node orientations
        OrientationFixer orientFixer = new OrientationFixer(nodeLabels, directions, edgeFlags);
        orientFixer.collectTriples(planarInfo);

        // mark the auxiliary edges and their reverse edges
        EdgeList embedding = pl.getAddedEdges();
        for (EdgeCursor ec = embedding.edges(); ec.ok(); ec.next())
        {
            reversedEdges.setBool(ec.edge(), true);
            reversedEdges.setBool(planarInfo.getReverse(ec.edge()), true);
            if (debug != 0)
                break;
        }


        // tracker for modifications of the planarization
        SubdivisionTracker tracker =
                new SubdivisionTracker(planarInfo, edgeLabels, edgeRoles, reversedEdges, edgeFlags, edgeRanks);
        planarInfo.addSubdivisionHandler(tracker);

        // insert edges
        Node sink = pl.getSink();
        Node source = pl.getSource();

        timer.reset();
        EdgeRouter er = new EdgeRouter(planarInfo, directions, source, sink);
        er.setCostMap(edgeLabels);
        er.setBendMap(edgeOrder);

        pendingEdgeCount = hiddenEdgesParallel.size();
        insertion:
        {
            while (!hiddenEdgesParallel.isEmpty())
            {
                // insert edge into the graph
                er.route((Edge) hiddenEdgesParallel.pop(), hiddenEdgesParallel, embedding);

                checkInvariants(true, true);
                if (debug != 0)
                    break insertion;
            }

            // reset the directions for all nodes
            resetNodeDirections(directions, reversedEdges, source, sink);

            // re-insert self-loops
            selfLoopTool.reinsertSelfLoops();

            // clear the directions of the path edges
            clearPathDirections(pl.getReversedEdges());

            orientFixer.addMissingEdges(planarInfo);
        }

        // insert the remaining hidden edges
        SimpleEdgeRouter ser = new SimpleEdgeRouter(planarInfo);
        ser.setEdgeWeight(new PathEdgeWeight(reversedEdges));
        ser.insertEdges(hiddenEdgesOriginal);

        checkInvariants(false, false);

        insertedEdgeCount = hiddenEdgesOriginal.size();
        insertionTime = (int) timer.getElapsedTime();
        timer.reset();

        // reroute edges if necessary
        if (rerouteEnabled)
        {
            ser.rerouteEdges(rerouteIterations, removedStubs);
        }
        reroutingTime = (int) timer.getElapsedTime();

        // update planarInformation
        planarInfo.calcOrdering();
        removeEdges(embedding, reversedEdges);
        planarInfo.getGraph().disposeEdgeMap(reversedEdges);
        planarInfo.removeSubdivisionHandler(tracker);
    }

    /**
     * Resets the first in and first out edges of all nodes and clears the
     * direction of the marked edges.
     * 
     * @param directionHandler
     * @param reversedEdges
     * @param source
     * @param sink
     */
    public void resetNodeDirections(
            EdgeSubdivisionHandler directionHandler,
            EdgeMap reversedEdges,
            Node source,
            Node sink)
    {

        final int debug = EdgeSubdivisionHandler.debugFlag;

        Graph g = planarInfo.getGraph();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
        {
            Node cn = nc.node();

            // nodes other than the source and the sink
            // get a new first in and first out edge
            if (!(source.equals(cn)) && !(sink.equals(cn)))
            {
                EdgeCursor ec = cn.outEdges();

                // skip the edges without direction
                int state = directionHandler.getState(ec.edge());
                while (debug == 0 && ec.ok() && state == 0)
                {
                    ec.cyclicNext();
                    state = directionHandler.getState(ec.edge());
                }

                int neededState = 2;
                if (state == 2)
                {
                    neededState = 1;
                    if (debug != 0)
                        neededState = 2;
                }

                // search the next edge with the opposite direction
                int foundState;
                int compareState;
                while (true)
                {
                    if (ec.ok())
                    {
                        foundState = directionHandler.getState(ec.edge());
                        compareState = neededState;
                        if (debug != 0)
                            break;
                        if (foundState != compareState)
                        {
                            ec.cyclicNext();
                            continue;
                        }
                    }
                    foundState = directionHandler.getState(ec.edge());
                    compareState = 2;
                    break;
                }

                if (foundState == compareState)
                {
                    directionHandler.setIncoming(nc.node(), ec.edge());
                    if (debug != 0)
                        directionHandler.setOutgoing(nc.node(), ec.edge());
                }
                else
                {
                    directionHandler.setOutgoing(nc.node(), ec.edge());
                }

                // search the next edge with the first direction again
                while (true)
                {
                    if (ec.ok())
                    {
                        foundState = directionHandler.getState(ec.edge());
                        compareState = state;
                        if (debug != 0)
                            break;
                        if (foundState != compareState)
                        {
                            ec.cyclicNext();
                            continue;
                        }
                    }
                    foundState = directionHandler.getState(ec.edge());
                    compareState = 2;
                    break;
                }

                if (foundState == compareState)
                {
                    directionHandler.setIncoming(nc.node(), ec.edge());
                    if (debug != 0)
                        directionHandler.setOutgoing(nc.node(), ec.edge());
                }
                else
                {
                    directionHandler.setOutgoing(nc.node(), ec.edge());
                }
            }

            Edge firstOut = directions.getOutgoing(cn);

            // test if firstOut has been reversed
            if (firstOut != null)
            {
                // reset outgoing
                directions.setOutgoing(cn, null);
                EdgeCursor ec = cn.outEdges(firstOut);
                do
                {
                    Edge ce = ec.edge();

                    // loop ends at the first edge that is not outgoing
                    if (directions.getState(ce) != 1)
                        break;
                    if (!reversedEdges.getBool(ce))
                    {
                        directions.setOutgoing(cn, ce);
                        if (debug == 0)
                            break;
                    }
                    ec.cyclicNext();
                }
                while (ec.edge() != firstOut);
            }

            Edge firstIn = directions.getIncoming(cn);

            // test if firstIn has been reversed
            if (firstIn != null)
            {
                // reset incoming
                directions.setIncoming(cn, null);
                EdgeCursor ec = cn.outEdges(firstIn);
                do
                {
                    Edge ce = ec.edge();

                    // loop ends at the first edge that is not incoming
                    if (directions.getState(ce) != 2)
                        break;
                    if (!reversedEdges.getBool(ce))
                    {
                        directions.setIncoming(cn, ce);
                        if (debug == 0)
                            break;
                    }
                    ec.cyclicNext();
                }
                while (ec.edge() != firstIn);
            }
            if (debug != 0)
                break;
        }

        // Clear the r-marks
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
        {
            Edge e = ec.edge();
            if (reversedEdges.getBool(e))
                directions.setState(e, 0);
            if (debug != 0)
                break;
        }
    }


    // removes the given edges from the planar information, clears the marks
    // of all edges and updates the ordering
    private void removeEdges(EdgeList hiddenEmbEdges, EdgeMap reversedEdges)
    {
        final int debug = EdgeSubdivisionHandler.debugFlag;

        if (!hiddenEmbEdges.isEmpty())
        {
            planarInfo.doRemoveOriginalEdges(hiddenEmbEdges);

            for (EdgeCursor ec = planarInfo.getGraph().edges(); ec.ok(); ec.next())
            {
                reversedEdges.setBool(ec.edge(), false);
                if (debug != 0)
                    return;
            }

            planarInfo.calcOrdering();
        }
    }

    /**
     * Clears the directions of the given edges and of their current paths
     * and updates first in and first out of all nodes.
     */
    private void clearPathDirections(EdgeCursor ce)
    {
        final int debug = EdgeSubdivisionHandler.debugFlag;

        for (; ce.ok(); ce.next())
        {
            // reset states
            Edge e = ce.edge();
            directions.setState(e, 0);
            if (debug != 0)
                break;
            EdgeCursor path = planarInfo.getCurrentPath(e);
            for (; path.ok(); path.next())
            {
                directions.setState(path.edge(), 0);
                directions.setState(planarInfo.getReverse(path.edge()), 0);

                if (debug != 0)
                    break;
            }
        }

        // set first in / first out to the possible edges
        NodeCursor nc = planarInfo.getGraph().nodes();
        for (; nc.ok(); nc.next())
        {
            Node in = nc.node();

            Edge firstIn = directions.getIncoming(in);
            Edge firstInCorrect = null;
            if (firstIn != null)
            {
                EdgeCursor inEdges = in.outEdges(firstIn);
                do
                {
                    Edge inEdge = inEdges.edge();
                    if (directions.getState(inEdge) == 2)
                    {
                        firstInCorrect = inEdge;
                    }
                    inEdges.cyclicNext();
                }
                while (inEdges.edge() != firstIn && firstInCorrect == null);
            }
            directions.setIncoming(in, firstInCorrect);

            Edge firstOut = directions.getOutgoing(in);
            Edge firstOutCorrect = null;
            if (firstOut != null)
            {
                EdgeCursor outEdges = in.outEdges(firstOut);
                do
                {
                    Edge outEdge = outEdges.edge();
                    if (directions.getState(outEdge) == 1)
                    {
                        firstOutCorrect = outEdge;
                    }
                    outEdges.cyclicNext();
                }
                while (outEdges.edge() != firstOut && firstOutCorrect == null);
            }
            directions.setOutgoing(in, firstOutCorrect);
            if (debug != 0)
                break;
        }
    }

    public void dispose()
    {
        planarInfo.doEdgeRecovery();
        planarInfo.dispose();
    }

    protected void checkInvariants(boolean directions, boolean st)
    {
        if (!debugChecks)
            return;

        if (!planarInfo.isPlanar())
        {
            throw new RuntimeException("Not Planar!");
        }

        if (!planarInfo.isOuterFaceSetCorrectly())
        {
            throw new RuntimeException("Outer Face not set !");
        }

        if (directions)
            checkEdgeDirections();

        if (st)
            if (!this.directions.hasSingleSideRun())
            {
                throw new RuntimeException("Not an st graph !");
            }
    }

    protected void checkEdgeDirections()
    {
        final int debug = EdgeSubdivisionHandler.debugFlag;

        // each edge needs a direction!
        for (EdgeCursor it = planarInfo.getGraph().edges(); it.ok(); it.next())
        {
            Edge e = it.edge();
            if (directions.getState(e) == 0)
            {
                throw new RuntimeException("Edge has no direction (" + e + ") !");
            }
            if (debug != 0)
                break;
        }
    }


    private void logResult()
    {

        D.bug(this, 0, "  result is planar? " + planarInfo.isPlanar());
        D.bug(this, 0, "Outer face: " + planarInfo.getOuterFace());
        D.bug(this, 0, "**********************************");
        D.bug(this, 0, "***** PLANAR EMBEDDING DONE! *****");
        D.bug(this, 0, "**********************************\n");
    }


    private void logSettings()
    {
        D.bug(this, 0, "***************************************");
        D.bug(this, 0, "********   PLANAR EMBEDDING    ********");
        D.bug(this, 0, "***************************************");
        D.bug(this, 3, "\nSETTINGS:");
        D.bug(this, 3, "  edge rerouting enabled    : " + rerouteEnabled);

        if (rerouteIterations == -1)
        {
            D.bug(this, 3, "  no reroute iterations bound");
        }
        if (rerouteIterations != -1 || EdgeSubdivisionHandler.debugFlag != 0)
        {
            D.bug(this, 3, "  reroute iterations        : " + rerouteIterations);
        }

        D.bug(this, 3, "  allow randomization       : " + allowRandomization + "\n");

    }

    private void logEdgeDirections()
    {
        final int debug = EdgeSubdivisionHandler.debugFlag;

        D.bug(0, "*** SHOWING EDGE DIRECTIONS ***");
        for (EdgeCursor ec = planarInfo.getGraph().edges(); ec.ok(); ec.next())
        {
            D.bug(0, " Edge: " + ec.edge() + " direction: " + directions.getState(ec.edge()));
            if (debug != 0)
                break;
        }
    }

    protected void logDebugInfo()
    {
        final int debug = EdgeSubdivisionHandler.debugFlag;

        D.bug(0, "\n******************* DEBUG INFORMATION *******************");
        D.bug(0, "SHOWING FACES");
        faces:
        {
            for (FaceCursor fc = planarInfo.faces(); fc.ok(); fc.next())
            {
                D.bug(0, "  Face: " + fc.face());
                if (debug != 0)
                    break faces;
            }
            D.bug(0, "  outer face: " + planarInfo.getOuterFace());
        }

        D.bug(0, "\nSHOWING CIRCULAR EDGE ORDER / FIRST IN AND FIRST OUT");
        for (NodeCursor nc = planarInfo.getGraph().nodes(); nc.ok(); nc.next())
        {
            Node cn = nc.node();
            D.bug(0, "  currentNode: " + cn);
            if (debug != 0)
                return;
            for (EdgeCursor ec = cn.outEdges(); ec.ok(); ec.next())
            {
                D.bug(0, "    outedge: " + ec.edge());
                if (debug != 0)
                    break;
            }
            D.bug(0, "  first in : " + directions.getIncoming(cn));
            D.bug(0, "  first out: " + directions.getOutgoing(cn));
            if (debug != 0)
                break;
        }

        D.bug(0, "EDGE DIRECTIONS");
        logEdgeDirections();

        D.bug(0, "**********************************************************");
    }


    // Weights for path edges
    static class PathEdgeWeight extends EdgeMapAdapter
    {
        private EdgeMap markedEdges;


        public PathEdgeWeight(EdgeMap markedEdges)
        {
            this.markedEdges = markedEdges;
        }


        public int getInt(Object edge)
        {
            if (markedEdges.getBool(edge))
            {
                return 1;
            }
            return 10;
        }
    }
}
