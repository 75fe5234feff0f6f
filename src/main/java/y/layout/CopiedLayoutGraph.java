package y.layout;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.GraphInterface;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.util.DataProviderAdapter;
import y.util.GraphCopier;

/**
 * The CopiedLayoutGraph copies a given base graph.
 * Node and edge layouts of the base graph are only altered by
 * {@link #commitLayoutToOriginalGraph()}.
 * @see y.layout.DefaultLayoutGraph
 * @see y.layout.LayoutGraph
 * */
public class CopiedLayoutGraph extends LayoutGraph {

    // node layout decorator
    private NodeMap nodeLayouts;
    // edge layout decorator
    private EdgeMap edgeLayouts;
    // node label decorator
    private NodeMap nodeLabelLayouts;
    // edge label decorator
    private EdgeMap edgeLabelLayouts;
    
    private Map nodeLabelOwners = new HashMap();
    private Map edgeLabelOwners = new HashMap();
    
    // orignial nodes
    private NodeMap originalNodes;
    //original Edges
    private EdgeMap originalEdges;
    // map orignal nodes and edges to the corresponding copied nodes and edges
    private Map copiedElements;
    // graph which is copied
    private GraphInterface originalGraph;
    
    private GraphLayout originalLayout;
    
    /** Creates a new instance of CopiedLayoutGraph.
     * @param originalGraph the graph which neds to be copied
     */
    public CopiedLayoutGraph(LayoutGraph originalGraph) {
        this(originalGraph, originalGraph);
    }
    
    /**
     * Creates a new instance of CopiedLayoutGraph
     * @param originalGraph the graph which needs to be copied
     * @param originalLayout the <code>GraphLayout</code> of the original graph
     * @see   #getLayoutForOriginalGraph()
     */
    public CopiedLayoutGraph(GraphInterface originalGraph, GraphLayout originalLayout){
        this.originalGraph = originalGraph;
        this.originalLayout = originalLayout;
        nodeLayouts = createNodeMap();
        nodeLabelLayouts = createNodeMap();
        edgeLayouts = createEdgeMap();
        edgeLabelLayouts = createEdgeMap();
        originalNodes = createNodeMap();
        originalEdges = createEdgeMap();
        copiedElements = new HashMap();
        
        copyNodes(originalGraph);
        copyEdges(originalGraph);
        copyDataProviders(originalGraph);
        
        final DataProvider origNodeProvider = originalGraph.getDataProvider(Layouter.NODE_ID_DPKEY);
        addDataProvider(Layouter.NODE_ID_DPKEY, new DataProviderAdapter() {
            public Object get(Object node) {
                if(node instanceof Node){
                    Object orig = originalNodes.get(node);
                    if(orig != null) {
                        if(origNodeProvider != null) { 
                            return origNodeProvider.get(orig);
                        } else {
                            return orig;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        } );
        final DataProvider origEdgeProvider = originalGraph.getDataProvider(Layouter.EDGE_ID_DPKEY);
        addDataProvider(Layouter.EDGE_ID_DPKEY, new DataProviderAdapter() {
            public Object get(Object edge) {
                if(edge instanceof Edge){
                    Object orig = originalEdges.get(edge);
                    if(orig != null) {
                        if(origEdgeProvider != null) {
                            return origEdgeProvider.get(orig);
                        } else {
                            return orig;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        });
    }
    
    private void copyDataProviders(GraphInterface originalGraph){
        Object[] keys = originalGraph.getDataProviderKeys();
        for (int i = 0; i < keys.length; i++) {
            DataProvider dp = originalGraph.getDataProvider(keys[i]);
            addDataProvider(keys[i],new MappedDataProvider(dp));
        }
    }
    
    private void copyEdges(GraphInterface originalGraph){
        for (Iterator it = originalGraph.edgeObjects(); it.hasNext();) {
            this.createEdge(it.next());
        }
    }
    
    /**
     * Creates a new edge in this graph for a given edge id in the base graph.
     * The edge layout and the edge label layouts of the original edge are
     * copied as well.
     * @param edgeID   edge id of the base layout graph
     * @return   a new <code>Edge</code> object for the passed in edge id.
     */
    public Edge createEdge(Object edgeID){
        Edge result = createEdge((Node)this.copiedElements.get(this.originalGraph.getSource(edgeID)),
        (Node)this.copiedElements.get(this.originalGraph.getTarget(edgeID)));
        this.originalEdges.set(result,edgeID);
        this.copiedElements.put(edgeID,result);
        this.edgeLayouts.set(result,new DefaultEdgeLayout(this.originalLayout.getEdgeLayout(edgeID)));
        EdgeLabelLayout[] elll = this.originalLayout.getEdgeLabelLayout(edgeID);
        EdgeLabelLayout[] newLabels = new EdgeLabelLayout[elll.length];
        for (int i = 0; i < newLabels.length; i++){
            EdgeLabelLayoutImpl l = new EdgeLabelLayoutImpl();
            l.setOrientedBox(elll[i].getOrientedBox());
            l.setModelParameter(elll[i].getModelParameter());
            l.setEdgeLabelModel(elll[i].getLabelModel());
            l.setPreferredPlacement(elll[i].getPreferredPlacement());
            newLabels[i] = l;
            edgeLabelOwners.put(newLabels[i],result);
        }
        this.edgeLabelLayouts.set(result,newLabels);
        return result;
    }
    
    protected GraphCopier.CopyFactory createGraphCopyFactory() {
        return new GraphCopier.CopyFactory() {
            
            private final GraphCopier.CopyFactory layoutCopier = new LayoutGraphCopyFactory();

            public Node copyNode(Graph targetGraph, Node originalNode) {
                return layoutCopier.copyNode(targetGraph, originalNode);
            }
            
            public Edge copyEdge(Graph targetGraph, Node copiedSource, Node copiedTarget, Edge originalEdge) {
                return layoutCopier.copyEdge(targetGraph, copiedSource, copiedTarget, originalEdge);
            }
            
            public Graph createGraph() {
                return new CopiedLayoutGraph(new DefaultLayoutGraph());
            }
            
            public void preCopyGraphData(Graph original, Graph onTheFlyCopy) {
            }
            
            public void postCopyGraphData(Graph original, Graph copy, Map oldToNewNodes, Map oldToNewEdges) {
            }
            
        };
    }
    
    private void copyNodes(GraphInterface originalGraph){
        for (Iterator it = originalGraph.nodeObjects(); it.hasNext();){
            this.createNode(it.next());
        }
    }
    
    /**
     * Creates a new node in this graph for a given node id in the base graph.
     * The node layout and the node label layouts of the original node are
     * copied as well.
     * @return    a new <code>Node</code> object for the node id.
     */
    public Node createNode(Object nodeID){
        Node result = this.createNode();
        this.copiedElements.put(nodeID,result);
        this.originalNodes.set(result,nodeID);
        this.nodeLayouts.set(result,new DefaultNodeLayout(this.originalLayout.getNodeLayout(nodeID)));
        NodeLabelLayout[] oldLabels = this.originalLayout.getNodeLabelLayout(nodeID);
        NodeLabelLayout[] newLabels = new NodeLabelLayout[oldLabels.length];
        for (int i = 0; i < newLabels.length; i++){
            NodeLabelLayoutImpl l = new NodeLabelLayoutImpl();
            l.setOrientedBox(oldLabels[i].getOrientedBox());
            l.setModelParameter(oldLabels[i].getModelParameter());
            l.setNodeLabelModel(oldLabels[i].getLabelModel());
            newLabels[i] = l;
            nodeLabelOwners.put(newLabels[i],result);
        }
        this.nodeLabelLayouts.set(result,newLabels);
        return result;
    }
    
    /**
     * Synchronizes this graph with the base graph. 
     * Every node and edge of this graph whose original is no longer part of
     * the base graph is removed, and every node and edge of the base graph
     * without a copy in this graph is copied.
     */
    public void syncStructure() {
        syncNodes();
        syncEdges();
    }

    private void syncEdges() {
        Set validEdges = new HashSet(edgeCount());
        for (Iterator it = originalGraph.edgeObjects(); it.hasNext();){
            validEdges.add(it.next());
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            if (!validEdges.contains(getOriginalEdge(edge))) {
                removeEdge(edge);
            }
        }
        for (Iterator it = validEdges.iterator(); it.hasNext();) {
            Object original = it.next();
            Edge copied = getCopiedEdge(original);
            if (copied == null || copied.getGraph() == null) {
                createEdge(original);
            }
        }
    }

    private void syncNodes() {
        Set validNodes = new HashSet(nodeCount());
        for (Iterator it = originalGraph.nodeObjects(); it.hasNext();){
            validNodes.add(it.next());
        }
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            if (!validNodes.contains(getOriginalNode(node))) {
                removeNode(node);
            }
        }
        for (Iterator it = validNodes.iterator(); it.hasNext();) {
            Object original = it.next();
            Node copied = getCopiedNode(original);
            if (copied == null || copied.getGraph() == null) {
                createNode(original);
            }
        }
    }
    
    public NodeLayout getLayout(Node node) {
        NodeLayout l = (NodeLayout) nodeLayouts.get(node);
        if(l == null) {
            l = new DefaultNodeLayout();
            nodeLayouts.set(node, l);
        }
        return l;
    }

    public EdgeLayout getLayout(Edge edge) {
        EdgeLayout l = (EdgeLayout) edgeLayouts.get(edge);
        if(l == null) {
            l = new DefaultEdgeLayout();
            edgeLayouts.set(edge, l);
        }
        return l;
    }

    public NodeLabelLayout[] getLabelLayout(Node node) {
        NodeLabelLayout[] l = (NodeLabelLayout[]) nodeLabelLayouts.get(node);
        if(l == null) {
            l = new NodeLabelLayout[0];
            nodeLabelLayouts.set(node, l);
        }
        return l;
    }

    public EdgeLabelLayout[] getLabelLayout(Edge edge) {
        EdgeLabelLayout[] l = (EdgeLabelLayout[]) edgeLabelLayouts.get(edge);
        if(l == null) {
            l = new EdgeLabelLayout[0];
            edgeLabelLayouts.set(edge, l);
        }
        return l;
    }

    public Node getFeature(NodeLabelLayout label){
        return (Node) nodeLabelOwners.get(label);
    }
    
    public Edge getFeature(EdgeLabelLayout label){
        return (Edge) edgeLabelOwners.get(label);
    }
    
    /**
     * Returns a <code>GraphLayout</code> instance which operates on the original graph.
     * Modifications of nodes and edges are delegated to this copied graph.
     */
    public GraphLayout getLayoutForOriginalGraph(){
        return new GraphLayout() {
            public NodeLayout getNodeLayout(Object node) {
                Node n = (Node)copiedElements.get(node);
                return getLayout(n);
            }
            
            public EdgeLayout getEdgeLayout(Object edge) {
                Edge e = (Edge)copiedElements.get(edge);
                return getLayout(e);
            }
            
            public NodeLabelLayout[] getNodeLabelLayout(Object node) {
                Node n = (Node)copiedElements.get(node);
                return getLabelLayout(n);
            }
            
            public EdgeLabelLayout[] getEdgeLabelLayout(Object edge) {
                Edge e = (Edge)copiedElements.get(edge);
                return getLabelLayout(e);
            }
            
            public Rectangle getBoundingBox() {
                return CopiedLayoutGraph.this.getBoundingBox();
            }
        };
    }
    
    /**
     * This method transfers the layouts of nodes, edges, node and edge labels
     * to the original graph.
     */
    public void commitLayoutToOriginalGraph(){
        YPoint p;
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()){
            Node n = nc.node();
            Object original = this.originalNodes.get(n);
            NodeLayout l = this.getLayout(n);
            if (l != null){
                NodeLayout no = originalLayout.getNodeLayout(original);
                no.setSize(l.getWidth(),l.getHeight());
                no.setLocation(l.getX(),l.getY());
            }
            NodeLabelLayout[] nll = this.getLabelLayout(n);
            if (nll != null){
                NodeLabelLayout[] noll = originalLayout.getNodeLabelLayout(original);
                for (int i = 0; i < noll.length; i++){
                    noll[i].setModelParameter(nll[i].getModelParameter());
                }
            }
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()){
            Edge e = ec.edge();
            Object original = this.originalEdges.get(e);
            EdgeLayout l = this.getLayout(e);
            if (l != null){
                EdgeLayout lo = originalLayout.getEdgeLayout(original);
                lo.setSourcePoint(l.getSourcePoint());
                lo.setTargetPoint(l.getTargetPoint());
                if (lo.pointCount() != l.pointCount()){
                    lo.clearPoints();
                    for (int i = 0; i < l.pointCount(); i++){
                        p = l.getPoint(i);
                        lo.addPoint(p.getX(), p.getY());
                    }
                } else {
                    for (int i = 0; i < l.pointCount(); i++){
                        p = l.getPoint(i);
                        lo.setPoint(i, p.getX(), p.getY());
                    }
                }
            }
            EdgeLabelLayout[] lll = this.getLabelLayout(e);
            if (lll != null){
                EdgeLabelLayout[] loll = originalLayout.getEdgeLabelLayout(original);
                for (int i = 0; i < loll.length; i++){
                    loll[i].setModelParameter(lll[i].getModelParameter());
                }
            }
            
        }
    }
    
    /**
     * Returns the original node for a given copied node.
     */
    public Object getOriginalNode(Node copiedNode){
        return this.originalNodes.get(copiedNode);
    }
    
    /**
     * Returns the original edge for a given copied edge.
     */
    public Object getOriginalEdge(Edge copiedEdge){
        return this.originalEdges.get(copiedEdge);
    }
    
    /**
     * Returns the copied node for an original node id.
     */
    public Node getCopiedNode(Object originalNode){
        return (Node)this.copiedElements.get(originalNode);
    }
    
    /**
     * Returns the copied edge for an original edge id.
     */
    public Edge getCopiedEdge(Object originalEdge){
        return (Edge)this.copiedElements.get(originalEdge);
    }
    
    /**
     * Returns the original graph this graph is a copy of.
     */
    public GraphInterface getOriginalGraph() {
        return originalGraph;
    }
    
    /**
     * Returns the layout of the original grpah.
     */
    public GraphLayout getOriginalLayout() {
        return originalLayout;
    }
    
    class MappedDataProvider implements DataProvider {
        DataProvider delegate;
        MappedDataProvider(DataProvider delegate){
            this.delegate = delegate;
        }
        public Object get(Object dataHolder) {
            Object d = toOriginal(dataHolder);
            if(d != null) {
                return delegate.get(d);
            } else {
                return null;
            }
        }
        public int getInt(Object dataHolder) {
            Object d = toOriginal(dataHolder);
            if(d != null) {
                return delegate.getInt(d);
            } else {
                return 0;
            }
        }
        
        public double getDouble(Object dataHolder) {
            Object d = toOriginal(dataHolder);
            if(d != null) {
                return delegate.getDouble(d);
            } else {
                return 0;
            }
        }
        
        public boolean getBool(Object dataHolder) {
            Object d = toOriginal(dataHolder);
            if(d != null) {
                return delegate.getBool(d);
            } else {
                return false;
            }
        }
        Object toOriginal(Object dataHolder) {
            if(dataHolder instanceof Node) {
                return originalNodes.get((Node)dataHolder);
            } else if (dataHolder instanceof Edge){
                return originalEdges.get((Edge)dataHolder);
            } else {
                return dataHolder;
            }
        }
    }
}
