/*
 * Stores node and edge layouts and label-layout arrays in maps created from this graph, creating a
 * default entry the first time a getter finds none. The label setters also keep reverse maps from
 * each label to its owning node or edge, which the getFeature methods read. The copying
 * constructors create the four maps and then run a GraphCopier over the given nodes of the source
 * graph.
 */
package y.layout;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.util.GraphCopier;

/**
 * The DefaultLayoutGraph is the standard implementation of LayoutGraph.
 * It manages the layout of a Graph object:
 *  - DefaultLayoutGraph creates a default layout (node, edge and label layout)
 *    for each node or edge on first access, delivers standard layout 
 *    classes (e.g. <code>DefaultNodeLayout</code>) 
 * @see y.layout.LayoutGraph
 * @see y.layout.CopiedLayoutGraph
 */
public class DefaultLayoutGraph extends LayoutGraph {

    // node layout decorator
    private NodeMap nodeLayouts;
    // edge layout decorator
    private EdgeMap edgeLayouts;
    // node label decorator
    protected NodeMap nodeLabelMap;
    // edge label decorator
    protected EdgeMap edgeLabelMap;
    /**
     * Reverse lookup from a label layout to its owner; entries are added and removed only by the
     * setLabelLayout methods.
     */
    protected Map nodeLabelFeatureMap = new HashMap();
    protected Map edgeLabelFeatureMap = new HashMap();

    /**
     * Initializes all instance fields. Each DefaultLayouGraph
     * object contains own empty node and edge layout decorators (maps).
     * @see LayoutGraph#LayoutGraph()
     */
    public DefaultLayoutGraph() {
        // Maps are created from this graph, so they hold entries for its nodes and edges.
        super();
        nodeLayouts = createNodeMap();
        nodeLabelMap = createNodeMap();
        edgeLayouts = createEdgeMap();
        edgeLabelMap = createEdgeMap();
    }

    /** Creates a new instance of DefaultLayoutGraph */
    public DefaultLayoutGraph(LayoutGraph graph){
        this(graph, graph.nodes());
    }

    /**
     * The cursor is wrapped in a YList and then a NodeList so the copier receives a node cursor
     * over exactly these nodes.
     */
    public DefaultLayoutGraph(LayoutGraph graph, YCursor nodesToCopy) {
        super();
        nodeLayouts = createNodeMap();
        edgeLayouts = createEdgeMap();
        nodeLabelMap = createNodeMap();
        edgeLabelMap = createEdgeMap();
        // copied only now: the copy factory writes the layouts into the maps above
        new GraphCopier(getGraphCopyFactory()).copy(graph, new NodeList(new YList(nodesToCopy)).nodes(), this);
    }

    /**
     * Supplies the copy factory for this graph; overriding it changes how elements and their
     * layouts are copied.
     */
    protected GraphCopier.CopyFactory createGraphCopyFactory() {
        return new LayoutGraphCopyFactory.HierarchicGraphCopyFactory(); 
    }

    /**
     * The cast makes the call resolve to the LayoutGraph overload rather than to this constructor
     * itself.
     */
    public DefaultLayoutGraph(DefaultLayoutGraph graph, YCursor nodesToCopy) {
        this((LayoutGraph)graph, nodesToCopy);
    }

    /**
     * The lazily created layout is stored, so later calls return the same instance and changes
     * made to it persist.
     */
    public NodeLayout getLayout(Node v) {
        NodeLayout l = (NodeLayout) nodeLayouts.get(v);
        if(l == null) {
            l = createNodeLayout();
            nodeLayouts.set(v, l);
        }
        return l;
    }

    public void setLayout(Node node, NodeLayout layout) {
        nodeLayouts.set(node, layout);
    }

    public void setLayout(Edge edge, EdgeLayout layout) {
        edgeLayouts.set(edge, layout);
    }

    public EdgeLayout getLayout(Edge e) {
        EdgeLayout l = (EdgeLayout) edgeLayouts.get(e);
        if(l == null) {
            l = createEdgeLayout();
            edgeLayouts.set(e, l);
        }
        return l;
    }

    /**
     * An empty array is stored on first access, so a node without labels never yields null.
     */
    public NodeLabelLayout[] getLabelLayout(Node v) {
        NodeLabelLayout[] l = (NodeLabelLayout[]) nodeLabelMap.get(v);
        if(l == null) {
            l = new NodeLabelLayout[0];
            nodeLabelMap.set(v, l);
        }
        return l;
    }

    /**
     * Wraps the label in a one-element array so the reverse map is updated by the same path as for
     * arrays.
     */
    public void setLabelLayout(Node v, NodeLabelLayout l) {
        NodeLabelLayout[] labels = new NodeLabelLayout[1];
        labels[0] = l;
        setLabelLayout(v, labels);
    }

    /**
     * Old labels are unregistered first, so getFeature returns null for replaced labels; replacing
     * [a, b] with [c] leaves only c mapped to v.
     */
    public void setLabelLayout(Node v, NodeLabelLayout[] l){
        Object obj = nodeLabelMap.get(v);
        if (obj instanceof NodeLabelLayout[]){
            NodeLabelLayout[] nla = (NodeLabelLayout[])obj;
            for (int i = 0; i < nla.length; i++){
                NodeLabelLayout ll = nla[i];
                nodeLabelFeatureMap.remove(ll);
            }
        }
        nodeLabelMap.set(v, l);
        for (int i = 0; i < l.length; i++){
            NodeLabelLayout ll = l[i];
            nodeLabelFeatureMap.put(ll, v);
        }
    }

    /**
     * Same replace-then-register order as for node labels, applied to the edge reverse map.
     */
    public void setLabelLayout(Edge e, EdgeLabelLayout[] l){
        Object obj = edgeLabelMap.get(e);
        if (obj instanceof EdgeLabelLayout[]){
            EdgeLabelLayout[] ell = (EdgeLabelLayout[])obj;
            for (int i = 0; i < ell.length; i++){
                EdgeLabelLayout el = ell[i];
                edgeLabelFeatureMap.remove(el);
            }
        }
        edgeLabelMap.set(e,l);
        for (int i = 0; i < l.length; i++){
            edgeLabelFeatureMap.put(l[i], e);
        }
    }

    public EdgeLabelLayout[] getLabelLayout(Edge e) {
        EdgeLabelLayout[] l = (EdgeLabelLayout[]) edgeLabelMap.get(e);
        if(l == null) {
            l = new EdgeLabelLayout[0];
            edgeLabelMap.set(e, l);
        }
        return l;
    }

    /**
     * Returns null for labels that were never registered through setLabelLayout.
     */
    public Node getFeature(NodeLabelLayout label){
        return (Node) nodeLabelFeatureMap.get(label);
    }

    public Edge getFeature(EdgeLabelLayout label){
        return (Edge) edgeLabelFeatureMap.get(label);
    }

    /**
     * Hook used by getLayout(Edge) when no layout is stored yet; subclasses can supply another
     * EdgeLayout type.
     */
    protected EdgeLayout createEdgeLayout() {
        return new DefaultEdgeLayout();
    }

    /**
     * Hook used by getLayout(Node) for missing layouts, in the same way.
     */
    protected NodeLayout createNodeLayout() {
        return new DefaultNodeLayout();
    }

}
