/*
 * Groups the nodes of an input graph and builds a tree over the groups, so that each node here
 * stands for a group of input nodes and each edge stands for one or more input edges between two
 * groups. build picks the grouping mode, fills nodeToGroup and groupMembers, and records in
 * parallelEdges the input edges behind every group edge. It then derives per-group node lists,
 * partitions and intra-group edge lists, and directs the tree away from the largest group. In the
 * provider-based modes the non-tree group edges are hidden by a GraphHider and kept in
 * hiddenEdges, and computeChildOrder brings them back temporarily. In MODE_COMPONENTS helper edges
 * are added to the input graph, and dispose must be called to remove them.
 */
package org.priledor.circular;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.algo.Bfs;
import y.algo.GraphConnectivity;
import y.algo.Groups;
import y.algo.Paths;
import y.algo.SpanningTrees;
import y.algo.Trees;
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
import y.layout.DefaultLayoutGraph;
import y.util.D;
import y.util.GraphHider;
import y.util.GraphPartitionManager;
import y.util.Maps;

class NodeGroupGraph extends DefaultLayoutGraph {
    /**
     *  Group nodes according to biconnected components.
     */
    static final byte MODE_BICONNECTED = 0;

    /**
     *  Group nodes according to biconnected components, with a group
     *  of its own for every cut node.
     */
    static final byte MODE_COMPONENTS = 1;

    /**
     *  Use user-defined groups.
     *  
     *  @see #CUSTOM_GROUPS_KEY
     */
    static final byte MODE_CUSTOM_GROUPS = 2;

    /**
     *  Key of the DataProvider that maps each {@link Node} to the id of its
     *  custom group.
     *  This is to be used with {@link #MODE_CUSTOM_GROUPS}.
     *  
     *  @see #MODE_CUSTOM_GROUPS
     */
    static final Object CUSTOM_GROUPS_KEY = "y.layout.circular.CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY";
    /**
     * Input graph being grouped. nodeToGroup and visitedNodes are created on it, so dispose must
     * release them on this same graph.
     */
    private Graph graph;
    /**
     * Maps each group node of this graph to a NodeList of the input nodes it contains.
     */
    private NodeMap groupMembers;
    /**
     * Created on the first call to collectIntraGroupEdges. Maps each group node to the input edges
     * whose two endpoints both lie in that group.
     */
    private NodeMap intraGroupEdges;
    /**
     * Maps each input node to its group node. Created in build on the input graph.
     */
    private NodeMap nodeToGroup;
    /**
     * Maps each group node to those of its members that are an endpoint of at least one
     * represented inter-group edge. Filled by buildGroupNodeLists.
     */
    private NodeMap groupNodeLists;
    /**
     * Per-input-node flag so that buildGroupNodeLists adds each endpoint to a list only once.
     */
    private NodeMap visitedNodes;
    /**
     * Maps each edge of this graph to the EdgeList of input edges it represents.
     */
    private EdgeMap parallelEdges;

    /**
     * The child order in the tree of arbitrary groupings.
     */
    private EdgeMap childOrder;
    /**
     * Keys are the helper edges that initPartitionsAndFixEdges created on the input graph.
     * removeAddedEdges deletes exactly these.
     */
    private Map addedEdges;

    /**
     * Which method we were created with.
     */
    byte mode;
    byte spare;

    /**
     * The root node of the tree.
     */
    private Node rootNode;
    /**
     * Hides the group edges that are not in the spanning tree. Only reduceToSpanningTree sets it,
     * so it stays null after MODE_COMPONENTS.
     */
    private GraphHider edgeHider;
    /**
     * Partitions the input graph by group node. It is created in build once nodeToGroup is filled.
     */
    private GraphPartitionManager partitionManager;
    /**
     * Group edges left out of the spanning tree. They are kept here so they can be hidden again
     * after being unhidden.
     */
    private EdgeList hiddenEdges;

    /**
     * Starts as an empty group graph. Only groupMembers and parallelEdges exist until build runs.
     */
    public NodeGroupGraph(Graph graph) {
        super();
        this.graph = graph;
        this.groupMembers = createNodeMap();
        this.parallelEdges = createEdgeMap();
    }

    NodeList groupMembers(Node node) {
        return (NodeList) groupMembers.get(node);
    }

    void setGroupMembers(Node node, NodeList nodeList) {
        groupMembers.set(node, nodeList);
    }

    NodeList groupNodeList(Node node) {
        return (NodeList) groupNodeLists.get(node);
    }

    /**
     * Collects and memoizes the edges that are incident to
     * a group and connect nodes within the group. These edges
     * form the data for a group's instance of SingleCycle.
     * This method creates a node map holding one  Edgelist for
     * each super node, containing the edges. The map is of little
     * use to anyone but the callng group; other groups'
     * intra-group edge lists might contain the same edges.
     */
    public void collectIntraGroupEdges() {
        // For each group node, this fills intraGroupEdges with the input edges running between two
        // members of that group.
        int index;
        EdgeList theEdges;
        NodeList theNodes;

        // Here we use a trick to tell members
        // from different groups
        int[] map = new int[graph.nodeCount() + 1];
        // Tags start at 1. An untagged node keeps the array default 0, which never matches the
        // current tag, and nodes from earlier groups keep an older, different tag.
        int counter = 1;
        // The map is reused across calls, and each call overwrites the entry for every group.
        if (intraGroupEdges == null) {
            intraGroupEdges = createNodeMap();
        }

        // Tag nodes
        for (NodeCursor groups = nodes(); groups.ok(); groups.next()) {
            theNodes = this.groupMembers(groups.node());
            for (NodeCursor nodes = theNodes.nodes(); nodes.ok(); nodes.next()) {
                // Marks every member of the current group with the group's tag before any edge is
                // tested.
                map[nodes.node().index()] = counter;
            }
            theEdges = new EdgeList();
            // Collect edges
            for (NodeCursor nodes = theNodes.nodes(); nodes.ok(); nodes.next()) {
                Node x = nodes.node();
                // The group member we're at
                index = map[x.index()];
                // For all its outgoing edges
                for (EdgeCursor edges = x.outEdges(); edges.ok(); edges.next()) {
                    Edge e = edges.edge();
                    //If the target is in this group, save it
                    if (map[e.target().index()] == index) {
                        theEdges.push(e);
                    }
                }
            }
            // The same input edge can appear in no other group's list, because every input node is
            // tagged with one group only.
            intraGroupEdges.set(groups.node(), theEdges);
            counter++;
        }
    }

    void buildGroupNodeLists() {
        Node source;
        Node target;

        // Every group gets a list first, even a group without endpoints, so later lookups never
        // return null.
        groupNodeLists = createNodeMap();
        // Created on the input graph and released in dispose.
        visitedNodes = graph.createNodeMap();

        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            groupNodeLists.set(nc.node(), new NodeList());
        }

        // Runs over the group edges currently present. In the provider modes this is after the
        // non-tree edges were hidden, so only input edges behind tree edges contribute endpoints.
        for (EdgeCursor ec1 = edges(); ec1.ok(); ec1.next()) {
            for (EdgeCursor ec2 = parallelEdges(ec1.edge()).edges(); ec2.ok(); ec2
                    .next()) {
                Edge e = ec2.edge();
                source = e.source();
                target = e.target();
                // An input node touching several represented edges is added once, to its own
                // group's list. Nodes with no inter-group edge never appear in any list.
                if (!visitedNodes.getBool(source)) {
                    groupNodeList((Node) nodeToGroup.get(source)).add(source);
                    visitedNodes.setBool(source, true);
                }
                if (!visitedNodes.getBool(target)) {
                    groupNodeList((Node) nodeToGroup.get(target)).add(target);
                    visitedNodes.setBool(target, true);
                }
            }
        }
    }

    EdgeList intraGroupEdges(Node node) {
        return (EdgeList) intraGroupEdges.get(node);
    }

    /**
     * Returns null for a group edge whose list was never set.
     */
    EdgeList parallelEdges(Edge e) {
        return (EdgeList) parallelEdges.get(e);
    }

    void setParallelEdges(Edge e, EdgeList edges) {
        parallelEdges.set(e, edges);
    }

    /**
     * Must run before the accessors that read nodeToGroup, groupNodeLists or intraGroupEdges. The
     * order matters: the partition manager needs nodeToGroup, buildGroupNodeLists needs
     * parallelEdges, initPartitionsAndFixEdges needs the manager and mode, and rootTree needs the
     * final tree. An unknown method value leaves every input node without a group.
     */
    public void build(byte method) {
        this.mode = method;

        nodeToGroup = graph.createNodeMap();
        switch (method) {
        case MODE_BICONNECTED:
            // wrap it up
            NodeMap groupMap = graph.createNodeMap();
            Groups.biconnectedComponentGrouping(graph, groupMap);
            groupFromProvider(groupMap);
            graph.disposeNodeMap(groupMap);
            break;
        case MODE_COMPONENTS:
            // No spanning-tree reduction happens in this mode, so edgeHider and hiddenEdges stay
            // null.
            groupByBiconnected();
            break;
        case NodeGroupGraph.MODE_CUSTOM_GROUPS:
            // Group ids are read from the DataProvider registered on the input graph under
            // CUSTOM_GROUPS_KEY.
            groupFromProvider(graph.getDataProvider(
                    NodeGroupGraph.CUSTOM_GROUPS_KEY));
            break;
        }

        partitionManager = new GraphPartitionManager(graph, nodeToGroup);
        buildGroupNodeLists();
        initPartitionsAndFixEdges();
        collectIntraGroupEdges();
        rootTree();
    }

    protected void groupFromProvider(DataProvider provider) {
        // Groups first, then hides group edges until a spanning tree remains.
        this.groupByProvider(provider);
        reduceToSpanningTree();
    }

    void groupByProvider(DataProvider groupInfo) {
        Node tempNode;
        // Group ids are matched with equals/hashCode through the HashMap. For example, the ids A,
        // A, null, B on four nodes give the groups {n1,n2}, {n3} and {n4}, because every null id
        // gets a singleton group.
        Map groupMap = new HashMap();


        // Create a supernode for each group
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node current = nc.node();
            Object groupID = groupInfo.get(current);
            if (groupID != null) {
                if (!groupMap.containsKey(groupID)) { // group not encountered so far?
                    tempNode = createNode();
                    groupMap.put(groupID, tempNode);
                    NodeList nodeList = new NodeList();
                    groupMembers.set(tempNode, nodeList);
                    nodeList.add(current);
                    nodeToGroup.set(current, tempNode);
                } else { // add the node to an existing group
                    Object existingNode = groupMap.get(groupID);
                    ((NodeList) groupMembers.get(existingNode)).add(current);
                    nodeToGroup.set(current, existingNode);
                }
            } else { // no group information known, add a new group
                tempNode = createNode();
                NodeList nodeList = new NodeList();
                groupMembers.set(tempNode, nodeList);
                nodeList.add(current);
                nodeToGroup.set(current, tempNode);
            }
        }
        // Introduce a new edge for each edge between nodes from differnt groups
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge current = ec.edge();
            Node sourceGroup = (Node) nodeToGroup.get(current.source());
            Node targetGroup = (Node) nodeToGroup.get(current.target());

            // source and target endpoint of current are in different groups
            if (sourceGroup != targetGroup) {
                // Reuses the group edge that getEdge finds between the two group nodes, and
                // creates a new one only when none exists.
                Edge tempEdge = sourceGroup.getEdge(targetGroup);
                if (tempEdge == null) {
                    tempEdge = createEdge(sourceGroup, targetGroup);
                    EdgeList subEdges = new EdgeList();
                    subEdges.add(current);
                    setParallelEdges(tempEdge, subEdges);
                } else { // just an additional edge
                    parallelEdges(tempEdge).add(current);
                }
            }
        }
    }

    /**
     *  Makes sure that there is only 1 edge between 2 groups by including
     *  the edges along a spanning tree. All other edges between group-members
     *  are then included at this one edge representative. For every such representative,
     *  all additional edges are collected and can be used later on by the calling
     *  circular layouter, for example.
     */
    protected void reduceToSpanningTree() {

        // Reduce everything to a simple spanning tree
        EdgeMap weights = createEdgeMap();

        // Initialize edge weights
        EdgeList tree;
        Edge tempEdge;
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            tempEdge = ec.edge();
            tree = parallelEdges(tempEdge);
            int parallels = tree.size();
            // The weight is 1/k² for k bundled input edges, so heavily bundled group edges are
            // cheaper and the minimum spanning tree favours them. For example, k=1 gives 1, k=2
            // gives 0.25 and k=3 gives about 0.111. Each list holds at least one edge from
            // groupByProvider.
            weights.setDouble(tempEdge, 1d / (parallels * parallels));
        }

        tree = SpanningTrees.minimum(this, weights);
        // Indexed by edge index and sized by E() while all group edges are still present.
        boolean[] inSpanningTree = new boolean[E()];

        hiddenEdges = new EdgeList();
        for (EdgeCursor edges = tree.edges(); edges.ok(); edges.next()) {
            inSpanningTree[edges.edge().index()] = true;
        }
        for (EdgeCursor edges = edges(); edges.ok(); edges.next()) {
            Edge e = edges.edge();
            if (!inSpanningTree[e.index()]) {
                hiddenEdges.add(e);
            }
        }

        // The hidden edges leave this graph but stay listed in hiddenEdges, so computeChildOrder
        // can unhide and re-hide them.
        edgeHider = new GraphHider(this);
        edgeHider.hide(hiddenEdges);


        disposeEdgeMap(weights);

    }

    /**
     * Builds one singleton group per cut node and one group per block of non-cut nodes. It then
     * links each block group to the groups of the cut nodes in that block.
     */
    void groupByBiconnected() {
        // Variables needed:
        // eba = edges by area array
        // eba.length = number of areas
        // comp = node map marking every cut node with TRUE
        NodeMap comp = graph.createNodeMap();

        // cb = edges by area index, gCa = cut node or area -> group
        EdgeMap cb = Maps.createIndexEdgeMap(new int[graph.E()]);
        // cb receives each edge's block number and comp receives true for every cut node. The
        // return value is the block count.
        int numComps = GraphConnectivity.biconnectedComponents(graph, cb, comp);
        // eba[i] lists the input edges of block i.
        EdgeList[] eba = GraphConnectivity.toEdgeListArray(graph, cb, numComps);


        Map gCa = new HashMap();
        Node cutNode = null;
        Node current;
        Edge next;
        Node[] supNode;

        // Lets a non-cut node join only the first block that reaches it.
        boolean[] nodeSpent = new boolean[graph.nodeCount()];

        // First round: find all cutnodes
        for (NodeCursor cNodes = graph.nodes(); cNodes.ok(); cNodes.next()) {
            current = cNodes.node();
            // Look for cut nodes
            if (comp.getBool(current)) {
                // Have to create a supernode for the cut node also
                cutNode = createNode();
                NodeList tempNodeList = new NodeList();
                tempNodeList.add(current);
                groupMembers.set(cutNode, tempNodeList);
                gCa.put(current, cutNode);
                nodeToGroup.set(current, cutNode);
            }
        }

        // After that, the nodeToGroup and groupMembers map will hold the
        // blocks plus cut nodes.

        // Now handle the single biconnected components, i.e. those with
        // one edge only.
        for (int i = 0; i < eba.length; i++) {
            // list of edges
            EdgeList nextGroup = eba[i];
            int groupSize = nextGroup.size();
            // A one-edge block between two cut nodes gets no group of its own. It becomes a direct
            // edge between the two cut-node groups, and leaving gCa without an entry makes the
            // edge loop skip it. For example, a bridge c1–c2 yields one group edge representing
            // that bridge.
            if (groupSize == 1) {
                next = nextGroup.firstEdge();
                // is it really a single edge component ?
                // If the edge has one or more endpoints on a cutnode,
                // treat it like a handshake "component".
                if ((comp.getBool(next.source())) && (comp.getBool(next.target()))) {
                    // Both endpoints are cutnodes.
                    Edge newE = createEdge(((Node) gCa.get(next.source())),
                            ((Node) gCa.get(next.target())));
                    EdgeList subEdges = new EdgeList();
                    subEdges.add(next);
                    setParallelEdges(newE, subEdges);
                    continue;
                }
            }
            // Normal processing of a component
            cutNode = createNode();
            NodeList tempNodeList = new NodeList();

            for (EdgeCursor ec = nextGroup.edges(); ec.ok(); ec
                    .next()) {
                current = ec.edge().source();
                if ((!nodeSpent[current.index()]) && (!comp.getBool(current))) {
                    tempNodeList.add(current);
                    nodeSpent[current.index()] = true;
                    // Record group of node
                    nodeToGroup.set(current, cutNode);
                }
                current = ec.edge().target();
                if ((!nodeSpent[current.index()]) && (!comp.getBool(current))) {
                    tempNodeList.add(current);
                    nodeSpent[current.index()] = true;
                    // Record group of node
                    nodeToGroup.set(current, cutNode);
                }
            }
            groupMembers.set(cutNode, tempNodeList);
            // The block is registered so the edge loop can find its group node.
            gCa.put(nextGroup, cutNode);
        }

        // Holds the two endpoints of the block edge being scanned.
        supNode = new Node[2];
        // ebe maps each edge index to the edge list of its block
        EdgeList[] ebe = new EdgeList[graph.edgeCount()];

        // create edges
        for (int i = 0; i < eba.length; i++) {
            // Once for each block/cut pair
            EdgeList nextGroup = eba[i];

            // Skip if handshake/short cycle
            Node src = (Node) gCa.get(nextGroup);
            if (src == null) {
                continue;
            }

            // Index the edges of this block
            for (EdgeCursor ec = nextGroup.edges(); ec.ok(); ec
                    .next()) {
                // Filled before the scan that tests ebe against the current block. Only this
                // block's entries are compared.
                ebe[ec.edge().index()] = nextGroup;
            }

            for (EdgeCursor ec = nextGroup.edges(); ec.ok(); ec
                    .next()) {
                // For each cut-node endpoint of a block edge, the block group is linked to the
                // cut-node group once.
                supNode[0] = ec.edge().source();
                supNode[1] = ec.edge().target();
                for (int y = 0; y < 2; y++) {
                    Node x = supNode[y];
                    Node tar = (Node) gCa.get(x);
                    // Skip if not a cutnode
                    if (!comp.getBool(x)) {
                        continue;
                    }
                    // Skip if edge already exists
                    if (tar.getEdge(src) != null) {
                        continue;
                    }

                    // Now collect all edges between block and cut node
                    EdgeList ez = new EdgeList();

                    // Look for edges in block that were incident to x...
                    for (EdgeCursor ec2 = x.edges(); ec2.ok(); ec2.next()) {

                        //...and knock off all that pointed outside of the block.
                        Edge e = ec2.edge();
                        // Skips x's edges to other cut nodes, so ez holds only x's edges to
                        // non-cut nodes of this block. For a triangle {c,a,b} with cut node c, ez
                        // = {c-a, c-b}. ez is empty when every block neighbour of x is a cut node.
                        if (comp.getBool(e.opposite(x))) {
                            continue;
                        }
                        if (ebe[e.index()] == nextGroup) {
                            ez.add(e);
                        }
                    }
                    // Created from the block group to the cut-node group;
                    // initPartitionsAndFixEdges relies on that direction, and rootTree redirects
                    // it later.
                    Edge tempEdge = createEdge(src, tar);
                    setParallelEdges(tempEdge, ez);
                }
            }
        }
        graph.disposeNodeMap(comp);
    }

    /**
     * Workaround for parallel edges between groups in MODE_COMPONENTS:
     * connects the nodes at their other ends by helper edges, which
     * removeAddedEdges() takes out again.
     */
    void initPartitionsAndFixEdges() {
        // Recreated on every call, so only helper edges from the latest call are tracked.
        addedEdges = new HashMap();
        // for the biconnected-grouping we need this,
        // because outgoing edges of 1 vertex of different groups can be directly
        // encoded as edges with the node of the group and not each edge as an edge between
        // this group nodes of this edge.
        if (mode == MODE_COMPONENTS) {
            for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
                Edge next = ec.edge();
                EdgeList neighbours = parallelEdges(next);
                // Only group edges bundling two or more input edges get helper edges.
                if (neighbours.size() > 1) { // then we have parallel edges
                    EdgeCursor ecParallels = neighbours.edges();
                    // Group edges here still point from block to cut node, so the target group is
                    // the singleton cut node and the opposites are block nodes.
                    Node visited = groupMembers(next.target()).firstNode();
                    Node helpNode1 = ecParallels.edge().opposite(visited);
                    ecParallels.next();
                    // Chains the far endpoints in list order. For block edges c-a, c-b and c-d
                    // this adds the edges a-b and b-d, each unless getEdge already finds one.
                    for (; ecParallels.ok(); ecParallels.next()) {
                        Node thisNode = ecParallels.edge().opposite(visited);
                        // look if there is already an edge, else add one
                        Edge e = helpNode1.getEdge(thisNode);
                        if (e == null) {
                            Edge helpEdge = graph.createEdge(helpNode1,
                                    thisNode);
                            // The input graph stays modified until dispose calls removeAddedEdges.
                            addedEdges.put(helpEdge, Boolean.TRUE);
                        }
                        helpNode1 = thisNode;
                    }
                }
            }
        }
        // Partitions are set up after the helper edges exist, so those edges are part of the input
        // graph when it is partitioned.
        partitionManager.initPartitions(nodeToGroup);
    }

    void dumpNodesAndEdges() {
        D.bug("   Nodes " + new NodeList(graph.nodes()));
        D.bug("   Edges " + new EdgeList(graph.edges()));
    }

    /**
     * Scans every input edge and removes those recorded as helper edges, matching by edge
     * identity.
     */
    void removeAddedEdges() {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (addedEdges.containsKey(e)) {
                graph.removeEdge(e);
            }
        }
    }

    /**
     * Strict > keeps the first list of maximal size. Sizes 3, 5, 5 return the first list of size
     * 5, and an empty array returns null.
     */
    EdgeList largestList(NodeMap edgeGroup, EdgeList[] eba) {
        int i = -1;
        EdgeList bestOption = null;
        EdgeList current = null;
        for (int x = 0; x < eba.length; x++) {
            current = eba[x];
            if (current.size() > i) {
                bestOption = current;
                i = current.size();
            }
        }
        return bestOption;
    }

    /**
     * Prints each group's members and each group edge's input edges. Every visible group edge must
     * have a parallel list.
     */
    void dumpGroups() {
        for (NodeCursor ncur = this.nodes(); ncur.ok(); ncur.next()) {
            Node current = ncur.node();
            D.bu("node " + current + ", subnodes-> [");
            for (NodeCursor ncur2 = groupMembers(current).nodes(); ncur2.ok(); ncur2
                    .next()) {
                D.bu(" " + ncur2.node());
            }
            D.bug("]");
        }

        for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            Edge current = ec.edge();
            D.bu("edge " + current + ", subedges-> [");
            for (EdgeCursor ec2 = parallelEdges(current).edges(); ec2.ok(); ec2
                    .next()) {
                D.bu(" " + ec2.edge());
            }
            D.bug("]");
        }
    }

    /**
     * Undoes the input-graph changes made by build. Call it only after build.
     */
    void dispose() {
        // undo sneaky edges
        removeAddedEdges();
        // release node maps
        graph.disposeNodeMap(nodeToGroup);
        graph.disposeNodeMap(visitedNodes);
    }

    /**
     * In case of a tree it has to be called on the graph
     * to find a root which is by convention the group with the
     * most nodes.
     * The root is necessary to order the components.
     */
    protected void findRootNode() {
        // find the group with the most members
        int maxC = -1;
        // Strict > keeps the first group of maximal size, and an empty graph leaves the root null.
        Node best = null;
        for (NodeCursor groups = nodes(); groups.ok(); groups.next()) {
            Node next = groups.node();
            // has more nodes than previous best
            if (groupMembers(next).size() > maxC) {
                maxC = groupMembers(next).size();
                best = next;
            }
        }
        rootNode = best;

    }

    public Node getRootNode() {
        return rootNode;
    }

    /**
     * Roots the tree at the largest group and directs
     * every edge away from there
     */
    void rootTree() {
        findRootNode();
        // Directs the visible tree away from the largest group. In the provider modes the
        // spanning-tree reduction has already hidden the non-tree edges at this point.
        Trees.directTree(this, rootNode);
    }

    /*
     * Methods for ordering by child order
     *  
     */

    /**
     * Sorts the edges of the tree-graph by their child order.
     */
    void sortEdgesByChildOrder() {
        // The null first comparator leaves the order of in-edges alone, and out-edges are sorted
        // ascending by childOrder. childOrder is created by computeChildOrder.
        sortEdges(null, new Comparator() {
            public int compare(Object objEdge1, Object objEdge2) {
                Edge e1 = (Edge) objEdge1;
                Edge e2 = (Edge) objEdge2;
                int oe1 = childOrder.getInt(e1);
                int oe2 = childOrder.getInt(e2);
                // Returns -1, 0 or 1 from comparing the two order values directly.
                if (oe1 > oe2) {
                    return 1;
                }
                if (oe1 < oe2) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Computes the childOrder of the tree. This method must
     * be called before sorting by childOrder
     */
    private void computeChildOrder() {
        // Every non-root node needs exactly one predecessor, which the parent lookup below depends
        // on.
        if (!Trees.isRootedTree(this)) {
            throw new IllegalArgumentException("Graph must be rooted tree!");
        }

        // map every node except the root to its parent
        NodeMap parentFinder = createNodeMap();
        for (NodeCursor ncur = nodes(); ncur.ok(); ncur.next()) {
            Node n = ncur.node();
            if (n != rootNode) {
                // In a rooted tree a non-root node's first predecessor is its parent. The root
                // gets no entry.
                parentFinder.set(n, n.predecessors().node());
            }
        }
        // also we need levels to know where to place the segments
        NodeMap bfsNums = createNodeMap();
        NodeList tmp = new NodeList();
        tmp.add(rootNode);
        // levels[l] holds the nodes at BFS distance l from the root.
        NodeList[] levels = Bfs.getLayers(this, tmp, bfsNums);

        NodeList allNodes = new NodeList(nodes());

        // now do a "bfs" on the graph
        D.bug("Now calculating child order:");
        // Brings back the hidden non-tree edges so they can influence how siblings are ordered.
        edgeHider.unhideAll();
        // Partitions the nodes of this graph by parent, so displaying a node's partition shows
        // that node's children.
        GraphPartitionManager gpm = new GraphPartitionManager(this,
                parentFinder);
        childOrder = createEdgeMap();
        // after ordering we have to sort edges by this order in each node

        // childorder of nodegroups
        NodeMap orderMap = createNodeMap();
        for (int l = 0; l < levels.length; l++) {
            for (NodeCursor layers = levels[l].nodes(); layers.ok(); layers.next()) {
                Node next = layers.node();
                gpm.displayPartition(next);
                D.bug("   Visiting node " + next);
                D.bug("   Current partition ");
                dumpGroups();
                D.bug("-----------------------------------");
                // Orders the children of the current node, including the non-tree edges among
                // them. Each call writes order values into orderMap.
                orderComponents(orderMap);
            }
        }
        // hide level edges again
        gpm.unhideAll();
        // Restores the tree before the order values are copied onto edges.
        edgeHider.hide(hiddenEdges);
        // now assign childOrderValues
        for (NodeCursor cur = nodes(); cur.ok(); cur.next()) {
            Node next = cur.node();
            for (Edge e = next.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                // Each tree edge takes its child's order value, so sorting out-edges puts the
                // children in that order.
                childOrder.setInt(e, orderMap.getInt(e.target()));
            }
        }

        // dispose order map
        disposeNodeMap(orderMap);
    }

    /**
     * This simply reorders all components per node individually
     * Currently nothing special has to be done for edges between components
     * as they are reordered with both their endnodes.
     */
    private void orderComponents(NodeMap order) {
        // Splits the currently shown children into connected components, and each component is
        // ordered on its own.
        NodeMap components = createNodeMap();
        int numOfPartitions = GraphConnectivity.connectedComponents(this,
                components);
        D.bug("    - Reordering children");
        // order each component individually, store number of
        // nodes for offset
        GraphPartitionManager gpm = new GraphPartitionManager(this, components);
        int lastAssignedNumber = 0;
        for (int c = 0; c < numOfPartitions; c++) {
            gpm.displayPartition(new Integer(c));
            D.bug("    - Current Component " + c);
            dumpGroups();
            D.bug("---------------------------");
            orderComponent(order, lastAssignedNumber);
            // N() counts only the nodes shown, which is this component's size, so the components
            // get consecutive ranges. Components of 3 and 2 nodes get 0–2 and 3–4.
            lastAssignedNumber += N();
        }
        // enable every partition again
        gpm.unhideAll();
        dumpGroups();
        disposeNodeMap(components);
    }

    /**
     * Order a component with a planar path
     */
    private void orderComponent(NodeMap order, int lastAssignedNumber) {
        // first get a long path in the tree
        NodeList pathNodes = Paths.constructNodePath(Paths.findLongPath(this));
        D.bug(3, "      - Found path " + pathNodes);
        NodeList topNodes = new NodeList();

        boolean[] visited = new boolean[N()];
        int[] pathPosition = new int[N()];
        int pathCount = 0;
        for (NodeCursor cur = pathNodes.nodes(); cur.ok(); cur.next()) {
            Node next = cur.node();
            visited[next.index()] = true;
            pathPosition[next.index()] = pathCount++;
        }

        // curF is the next free slot before the front and curB the next free slot after the back.
        int curF = -1;
        int curB = pathNodes.size();

        for (NodeCursor cur = nodes(); cur.ok(); cur.next()) {
            Node next = cur.node();
            if (visited[next.index()]) {
                continue;
            }
            D.bug(4, "      - Augmenting node " + next);
            int leftW = 0;
            int rightW = 0;
            for (NodeCursor neighbors = next.neighbors(); neighbors.ok(); neighbors
                    .next()) {
                Node neighbor = neighbors.node();
                if (visited[neighbor.index()]) {
                    // Sums the distances from each placed neighbour to the two free ends. With
                    // path positions 0..3 (curF=-1, curB=4), a node next to position 0 gets
                    // leftW=1 and rightW=4, so it goes to the front at -1.
                    leftW += pathPosition[neighbor.index()] - curF;
                    rightW += curB - pathPosition[neighbor.index()];
                }
            }
            D.bug("       + Weight for front is " + leftW);
            D.bug("       + Weight for back is " + rightW);

            // A tie goes to the back.
            if (leftW < rightW) {
                pathPosition[next.index()] = curF--;
            } else {
                pathPosition[next.index()] = curB++;

            }
            D.bug("       + Set to position " + pathPosition[next.index()]);
            visited[next.index()] = true;
            D.bug("       + Free positions at " + curF + " and " + curB);
        }
        // have to relable to [0,numberOfnodes] *offset because we might have several
        // components
        for (NodeCursor cur = nodes(); cur.ok(); cur.next()) {
            Node defRoot = cur.node();
            // per convention, position can be (0,size)
            // offsets have to be added to
            order.setInt(defRoot,
                    pathPosition[defRoot.index()] - curF - 1
                            + lastAssignedNumber);
            D.bug("      - Current order for "
                    + defRoot
                    + " is "
                    + order.getInt(defRoot));
        }
    }

    /**
     * Partition visibility calls act on the input graph through the manager created in build.
     */
    public void hideAllPartitions() {
        partitionManager.hideAll();
    }

    public void unhideAllPartitions() {
        partitionManager.unhideAll();
    }

    public void unhidePartition(Node n) {
        partitionManager.unhidePartition(n);
    }

    public void hidePartition(Node n) {
        partitionManager.hidePartition(n);
    }

    /**
     * Returns the group node of an input node. Before build, nodeToGroup is null.
     */
    public Node getGroupNode(Node n) {
        return (Node) nodeToGroup.get(n);
    }
}
