package y.layout.orthogonal.biconnected;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.orthogonal.g.b.n;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.layout.planar.FaceMap;
import y.layout.planar.PlanarInformation;
import y.util.EdgeMapAdapter;

public class RoutingGraphBuilder extends PlanarInformation {

    public final static double HEAVY_COST = 100;

    /**
     * the planar information object containing the graph to lay out
     */
    private PlanarInformation planarInfo;
    /**
     * the given graph
     */
    private Graph planarGraph;

    /**
     * a Face -> List map mapping each face f to the list of nodes that
     * have to be crossed to route a wire through f.
     *
     * The outer face is not contained in this map.
     */
    private FaceMap faceLists;
    /**
     * maps each face to its level, i.e. the minimum level of the nodes
     * on its border.
     */
    private FaceMap faceLevels;
    /**
     * the level of each node of the given graph
     */
    private NodeMap nodeLevels;

    /**
     * a mapping of faces to their corresponding nodes in the layout graph
     */
    private FaceMap faceNodes;

    /**
     * maps the edges of the layout graph to their weights
     */
    private EdgeMap edgeWeights;

    /**
     * edges whose connecting edges receive a huge edge cost
     */
    private EdgeMap forcedEdges = null;
    /**
     * edges whose connecting edges receive a low edge cost
     */
    private EdgeMap lowCostEdges = null;

    private final NodeMap nodeLabels;

    private EdgeSubdivisionHandler edgeSides;

    private List leftOuterNodes;
    private List rightOuterNodes;

    private EdgeMap mirrorEdges;

    /**
     * highest node level of the graph
     */
    protected int maxLevel = 0;

    public RoutingGraphBuilder(
            PlanarInformation subel,
            EdgeSubdivisionHandler edgeSides
    ) {
        super(new Graph());

        this.planarInfo = subel;
        this.planarGraph = planarInfo.getGraph();
        this.edgeSides = edgeSides;

        nodeLevels = planarGraph.createNodeMap();

        leftOuterNodes = new ArrayList();
        rightOuterNodes = new ArrayList();

        nodeLabels = super.getGraph().createNodeMap();
        edgeWeights = super.getGraph().createEdgeMap();
        faceLists = planarInfo.createFaceMap();
        faceNodes = planarInfo.createFaceMap();
        mirrorEdges = super.getGraph().createEdgeMap();
    }

    public void setForcedEdges( EdgeMap map )
    {
        forcedEdges = map;
    }

    public void setLowCostEdges( EdgeMap map )
    {
        lowCostEdges = map;
    }

    public void buildLayoutGraph(Edge edge, EdgeList path) {

        Graph g = super.getGraph();

        /**
         * Unhide the path
         */
        path.add( edge );
        for( EdgeCursor ec = path.edges(); ec.ok(); ec.next() ) {
            planarGraph.unhide( ec.edge() );
        }


        maxLevel = assignNodeLevels(nodeLevels);

        /**
         * hide the path again
         */
        for( EdgeCursor ec = path.edges(); ec.ok(); ec.next() ) {
            planarGraph.hide( ec.edge() );
        }

        /**
         * initialize the non-global maps
         */
        faceLevels = planarInfo.createFaceMap();

        /**
         * --------------------------------------------------------------
         * create nodes for the layout graph
         */

        /**
         * each face will correspond to its maxLevel-minLevel nodes in the
         * layout graph
         */

        FaceCursor fc = planarInfo.faces();
        Face f = null;
        Face lastFace = null;
        while( fc.ok() ) {
            f = fc.face();
            int minLevel = Integer.MAX_VALUE;
            int maxLevel = 0;
            lastFace = f;

            /**
             * determine min and max level of the face
             */
            for( EdgeCursor ec = lastFace.edges(); ec.ok(); ec.next() ) {
                Edge act_edge = ec.edge();
                Node source = act_edge.source();
                Node target = act_edge.target();

                minLevel = Math.min( minLevel, getNodeLevel( source ) );
                maxLevel = Math.max( maxLevel, getNodeLevel( target ) );
            }

            /**
             * store the level of the face
             */
            faceLevels.setInt( f, minLevel );

            /**
             * store the node - level incidence in the face structure
             */
            if( f == planarInfo.getOuterFace() ) {
                for( int i = 0; i < maxLevel-minLevel; ++i ) {
                    Node leftOuterNode = g.createNode();
                    leftOuterNodes.add( leftOuterNode );
                    nodeLabels.set( leftOuterNode, "LO"+(minLevel+i));

                    Node rightOuterNode = g.createNode();
                    rightOuterNodes.add( rightOuterNode );
                    nodeLabels.set( rightOuterNode, "RO"+(minLevel+i));
                }
            }
            else {
                List faceVector = new ArrayList(maxLevel-minLevel);

                for(int i = 0; i < maxLevel-minLevel; ++i ) {
                    Node act_node = g.createNode();
                    nodeLabels.setInt( act_node, minLevel+i );
                    faceVector.add( act_node );
                }

                setFaceList( f, faceVector );
            }

            fc.next();
        }

        /**
         * create an edge between consecutive nodes of each inner face list
         */
        fc = planarInfo.faces();
        while( fc.ok() ) {
            f = fc.face();
            lastFace = f;

            if( !lastFace.equals( planarInfo.getOuterFace() ) ) {

                List face_nodes = getFaceList( f );

                for( int i = 1; i < face_nodes.size(); ++i ) {
                    Node from = (Node)face_nodes.get( i-1 );
                    Node to = (Node)face_nodes.get( i );
                    Edge new_edge = g.createEdge( from, to );
                    setEdgeWeight( new_edge, 0 );
                }
            }

            fc.next();
        }

        /** connect the outer wall nodes */
        for( int i = 1; i < leftOuterNodes.size(); ++i) {
            Node from = (Node)leftOuterNodes.get(i-1);
            Node to = (Node)leftOuterNodes.get(i);
            Edge newEdge = g.createEdge( from, to );
            setEdgeWeight( newEdge, 0 );
        }
        for( int i = 1; i < rightOuterNodes.size(); ++i ) {
            Node from = (Node)rightOuterNodes.get( i-1 );
            Node to = (Node)rightOuterNodes.get( i );
            Edge new_edge = g.createEdge( from, to );
            setEdgeWeight( new_edge, 0 );
        }

        /**
         * Create the connecting edges
         */
        for( EdgeCursor ec = planarGraph.edges(); ec.ok(); ec.next() ) {
            Edge act_edge = ec.edge();
            Edge source = act_edge;
            Edge target = planarInfo.getReverse( ec.edge() );
            Face left_face = planarInfo.faceOf( source );
            Face right_face = planarInfo.faceOf( target );

            /**
             * get the node lists on each side, falling back to the
             * outer lists
             */
            List left_vector = getSideNodes( source );
            List right_vector = getSideNodes( target );

	    if( left_vector == null ) {
		left_vector = leftOuterNodes;
	    }
	    if( right_vector == null ) {
	        right_vector = rightOuterNodes;
	    }

            int leftLevel = faceLevels.getInt( left_face );
            int rightLevel = faceLevels.getInt( right_face );
            int minLevel = Math.min(
                    nodeLevels.getInt( act_edge.source() ),
                    nodeLevels.getInt( act_edge.target() )
            );
            int maxLevel = Math.max(
                    nodeLevels.getInt( act_edge.source() ),
                    nodeLevels.getInt( act_edge.target() )
            );

            for(int i = minLevel; i < maxLevel; ++i ) {
                int left_index = i - leftLevel;
                int right_index = i - rightLevel;

                Node from = (Node)left_vector.get( left_index );
                Node to = (Node)right_vector.get( right_index );

                Edge conn_front = g.createEdge( from, to );

                // Assign the edge-cost
                // Low cost edges receive a cost of 1, forced edges a
                // larger cost, all other edges a cost of 10.
                if( lowCostEdges != null && lowCostEdges.getBool( act_edge ) ) {
                    setEdgeWeight( conn_front, 1 );
                }
                else if( forcedEdges != null )
                {
                    if( forcedEdges.getBool( act_edge ) || forcedEdges.getBool( target ) ) {
                        setEdgeWeight( conn_front, HEAVY_COST );
                    }
                    else {
                        setEdgeWeight( conn_front, 10 );
                    }
                }
                else {
                    setEdgeWeight( conn_front, 10 );
                }

                setMirrorEdge( conn_front, act_edge );
            }
        }
        planarInfo.calcOrdering();

        path.remove( edge );
    }

    protected void setFaceNode( Face f, Node n ) {
        faceNodes.set( f, n );
    }

    protected Node getFaceNode( Face f ) {
        return (Node)faceNodes.get( f );
    }

    protected Edge getMirrorEdge( Edge poly_edge ) {
        return (Edge)mirrorEdges.get( poly_edge );
    }

    protected void setMirrorEdge( Edge poly_edge, Edge sub_edge ) {
        mirrorEdges.set( poly_edge, sub_edge );
    }

    public void setAllEdgeWeights(double defaultCost){
        EdgeCursor ec = getGraph().edges();

        for(; ec.ok(); ec.next() ) {
            edgeWeights.setDouble(ec.edge(), defaultCost);
        }
    }

    protected EdgeMap getEdgeWeights() {
        return edgeWeights;
    }

    protected double getEdgeWeight( Edge edge ) {
        return edgeWeights.getDouble( edge );
    }

    protected void setEdgeWeight(Edge edge, double weight){
    	edgeWeights.setDouble( edge, weight );
    }

    protected void setNodeLabel( Node node, Object label ) {
        nodeLabels.set( node, label );
    }

    protected Object getNodeLabel( Node node ) {
        return nodeLabels.get( node );
    }

    protected int getFaceLevel( Face face ) {
        return faceLevels.getInt( face );
    }

    protected int getNodeLevel( Node node ) {
        return nodeLevels.getInt( node );
    }

    private List getFaceList( Face f ) {
        return (List)faceLists.get( f );
    }

    private void setFaceList( Face f, List l ) {
        faceLists.set( f, l );
    }

    /**
     * returns the node list of the face of the given edge, or the outer
     * list of the edge's side if the face is the outer face
     */
    protected List getSideNodes( Edge element ) {
        List nodes = getFaceList( planarInfo.faceOf( element ) );

        if( nodes == null ) {
            if( edgeSides.getState( element ) == 1 ) {
                nodes = leftOuterNodes;
            }
            else {
                nodes = rightOuterNodes;
            }
        }

        return nodes;
    }

    protected List getLeftOuterNodes() {
        return leftOuterNodes;
    }

    protected List getRightOuterNodes() {
        return rightOuterNodes;
    }

    protected boolean isOuterList( List nodes ) {
        return nodes.equals( leftOuterNodes ) || nodes.equals( rightOuterNodes );
    }

    protected List getOppositeOuterList( List nodes ) {
        if( nodes.equals( leftOuterNodes )) {
            return rightOuterNodes;
        }
        else if( nodes.equals( rightOuterNodes ) ) {
            return leftOuterNodes;
        }
        else {
            throw new RuntimeException( "given vector equals neither the left "+
                    "nor the right outer face vector!" );
        }
    }

    /**
     * @return the maximum level of all nodes of this graph
     */
    int assignNodeLevels( NodeMap nodeLevels ) {
        EdgeMapAdapter edgeFilter = new EdgeMapAdapter() {
        public boolean getBool( Object edge ) {
                return edgeSides.getState( (Edge)edge ) == 1;
            }
        };
        NodeList topligicalOrder = n.b(planarGraph, edgeFilter);
        int maxLevel = 0;

        // init all topologicalLevels with -1
        for( NodeCursor nc = topligicalOrder.nodes(); nc.ok(); nc.next() ) {
            nodeLevels.setInt( nc.node(), -1 );
        }

        // determine the topological levels
        NodeCursor nc = topligicalOrder.nodes();
        while( nc.ok() ) {
            Node node = nc.node();
            int maxPredLevel = -1;

            // determine the highest level of all predecessors
            for( EdgeCursor pred = node.inEdges(); pred.ok(); pred.next() ) {
                if( edgeSides.getState( pred.edge() ) != 1 ) {
                    continue;
                }
                // in topological order the topLevels of all preds are already
                // set and therefore we can use them to calculate our own level
                maxPredLevel = Math.max(
                        maxPredLevel,
                        nodeLevels.getInt( pred.edge().source() )
                );
            }
            nodeLevels.setInt( node, maxPredLevel + 1 );
            maxLevel = Math.max( maxLevel, maxPredLevel + 1 );

            // go to the next node
            nc.next();
        }

        return maxLevel;
    }

    public void dispose() {
        Graph g = super.getGraph();
        planarGraph.disposeNodeMap( nodeLevels );
        g.disposeEdgeMap( edgeWeights );
        planarInfo.disposeFaceMap( faceLists );
        planarInfo.disposeFaceMap( faceLevels );
        planarInfo.disposeFaceMap( faceNodes );
        g.disposeEdgeMap( mirrorEdges );
        super.dispose();
    }
}
