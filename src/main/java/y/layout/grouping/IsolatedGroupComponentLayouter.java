package y.layout.grouping;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.ComponentLayouter;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Component layouter that treats the contents of isolated group nodes, i.e.,
 * group nodes without incident edges, as separate components.
 * Each such component is laid out on its own, the size of its group node is
 * adjusted to the calculated group bounds and the component is finally moved
 * to the location of its group node.
 */
public class IsolatedGroupComponentLayouter extends ComponentLayouter {
    private Grouping grouping;
    private GroupBoundsCalculator groupBounds = new MinimumSizeGroupBoundsCalculator();
    
    /**
     * Creates a new instance of IsolatedGroupComponentLayouter
     */
    public IsolatedGroupComponentLayouter(Layouter coreLayouter) {
        super(coreLayouter);
    }
    
    /**
     * Creates a new instance of IsolatedGroupComponentLayouter
     */
    public IsolatedGroupComponentLayouter() {
        super();
    }
    
    /**
     * Determines whether this stage can perform the current
     * layout task and returns <code>true</code> if the attached core 
     * layouter is able to layout the graph.
     * @param graph the graph
     */
    public boolean canLayout(LayoutGraph graph) {
        return super.canLayout(graph);
    }
    
    /**
     * Determines the isolated components of a given graph.
     * During the graph traversal only nodes on the top level and isolated group
     * nodes are considered.
     * @param graph the given graph
     * @param indices the component indices
     * @return the number of isolated components
     */
    protected int findIsolatedGraphComponents(LayoutGraph graph, NodeMap indices) {
        // set indices to "unassigned"
        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            indices.setInt(nc.node(), -1);
        }
        
        NodeList groupNodes = grouping.getDescendants(grouping.getRoot());
        // loop through group nodes in descending depth order
        groupNodes.reverse();
        
        int numberOfComponents = 0;
        for(NodeCursor nc = groupNodes.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if(grouping.isGroupNode(n) && grouping.getEdgesGoingIn(n).isEmpty() && grouping.getEdgesGoingOut(n).isEmpty()) {                
                // found group node that is isolated -> assign indices to all reachable nodes
                if(assignComponentIndex(graph, n, indices, numberOfComponents) > 0) {
                    numberOfComponents++;
                }
            }
        }
        // finally, do the same with the top level nodes
        if(assignComponentIndex(graph, null, indices, numberOfComponents) > 0) {
            numberOfComponents++;
        }
        
        return numberOfComponents;
    }
    
    /**
     * Assigns the component index to all children of the given group node that
     * have not been assigned to already.
     * @param graph the graph
     * @param n the group node whose children are to be assigned
     * @param indices maps the assigned indices
     * @param componentIndex the current component index
     * @return the number of assigned children 
     */
    int assignComponentIndex(Graph graph, Node n, NodeMap indices, int componentIndex) {
        int numberAssigned = 0;
        for(NodeCursor nc = grouping.getChildren(n).nodes(); nc.ok(); nc.next()) {
            Node p = nc.node();
            if(indices.getInt(p) < 0) {
                indices.setInt(p, componentIndex);
                numberAssigned++;
                if(grouping.isGroupNode(p)) {
                    // assign indices also to nodes contained in the child group node
                    numberAssigned += assignComponentIndex(graph, p, indices, componentIndex);
                }
            }
        }
        return numberAssigned;
    }
    
    
    
    public void doLayout(LayoutGraph graph) {
        if(graph.isEmpty()) {
            // make sure that we properly handle an empty graph
            return;
        }
        double nodeMovementGranularity = getGridSpacing();
        grouping = new Grouping(graph);
        
        NodeMap indices = graph.createNodeMap();
        int numberOfComponents = findIsolatedGraphComponents(graph, indices);
        
        NodeList[] componentNodes = new NodeList[numberOfComponents];
        EdgeList[] componentEdges = new EdgeList[numberOfComponents];
        YRectangle[] originalRects = new YRectangle[numberOfComponents];
        Node[] resultNodes = new Node[numberOfComponents];
        
        for(int i = 0; i < numberOfComponents; i++) {
            componentNodes[i] = new NodeList();
            componentEdges[i] = new EdgeList();
        }
        // populate edge and node lists with component elements and hide them
        for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            componentEdges[indices.getInt(e.source())].add(e);
            graph.hide(e);
        }
        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            componentNodes[indices.getInt(nc.node())].add(nc.node());
            graph.hide(nc.node());
        }
        
        // lay out each component on its own, with all other components hidden
        for(int i = 0; i < numberOfComponents; i++) {
            for(NodeCursor nc = componentNodes[i].nodes(); nc.ok(); nc.next()) {
                graph.unhide(nc.node());
            }
            for(EdgeCursor ec = componentEdges[i].edges(); ec.ok(); ec.next()) {
                graph.unhide(ec.edge());
            }
            
            // core layout
            super.doLayout(graph);

            // loop through current component nodes and try to find ancestor that is
            // isolated group node. has to be deep enough.
            Node groupParent = null;
            for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                groupParent = grouping.getParent(nc.node());
                if(groupParent != null && indices.getInt(groupParent) > i) {
                    // resulting group already identified
                    resultNodes[i] = groupParent;
                    break;
                }
            }
            groupParent = resultNodes[i];
            if(groupParent != null) {
                Rectangle bounds = graph.getBoundingBox();
                
                Rectangle2D groupBounds = this.groupBounds.calculateBounds(graph, resultNodes[i], grouping.getChildren(resultNodes[i]));
                
                // snap insets on node grid, if there is one
                if(nodeMovementGranularity > 0.0d) {
                double insetsRight = Math.round(groupBounds.getCenterX() / nodeMovementGranularity) * nodeMovementGranularity - groupBounds.getCenterX();
                double insetsTop = Math.round(groupBounds.getCenterY() / nodeMovementGranularity) * nodeMovementGranularity - groupBounds.getCenterY();
                if(insetsRight < 0) {
                    groupBounds.setFrame(groupBounds.getX() + 2.0d*insetsRight, groupBounds.getY(), groupBounds.getWidth()-2.0d*insetsRight, groupBounds.getHeight());
                } else {
                    groupBounds.setFrame(groupBounds.getX(), groupBounds.getY(), groupBounds.getWidth()+2.0d*insetsRight, groupBounds.getHeight());
                }
                if(insetsTop < 0) {
                    groupBounds.setFrame(groupBounds.getX(), groupBounds.getY() + 2.0d*insetsTop, groupBounds.getWidth(), groupBounds.getHeight()-2.0d*insetsTop);
                } else {
                    groupBounds.setFrame(groupBounds.getX(), groupBounds.getY(), groupBounds.getWidth(), groupBounds.getHeight()+2.0d*insetsTop);
                }
                }
                
                originalRects[i] = new YRectangle(groupBounds.getX(), groupBounds.getY(), bounds.width, bounds.height);
                graph.setSize(resultNodes[i], groupBounds.getWidth(), groupBounds.getHeight());
            }
            
            for(EdgeCursor ec = componentEdges[i].edges(); ec.ok(); ec.next()) {
                graph.hide(ec.edge());
            }
            for(NodeCursor nc = componentNodes[i].nodes(); nc.ok(); nc.next()) {
                graph.hide(nc.node());
            }
        }
        
        // restore all nodes and edges
        for(int i = 0; i < numberOfComponents; i++) {
            for(NodeCursor nc = componentNodes[i].nodes(); nc.ok(); nc.next()) {
                graph.unhide(nc.node());
            }
        }
        for(int i = 0; i < numberOfComponents; i++) {
            for(EdgeCursor ec = componentEdges[i].edges(); ec.ok(); ec.next()) {
                graph.unhide(ec.edge());
            }
        }
        
        if(nodeMovementGranularity <= 0.0d) {
            // no node movement granularity
            // move each component to the location of its group node
            for(int i = numberOfComponents - 2; i >= 0; i--) {
                Node groupParent = resultNodes[i];
                
                setOrigin(graph, componentNodes[i], componentEdges[i], graph.getLocation(groupParent), originalRects[i]);
            }
        } else {
            // there is a node grid -> move each component to its group node, aligned on the grid
            for(int i = numberOfComponents - 2; i >= 0; i--) {
                Node groupParent = resultNodes[i];
                
                // align component with original location on grid
                double xOffset = Math.round((graph.getX(groupParent) - originalRects[i].getX()) / nodeMovementGranularity) * nodeMovementGranularity;
                double yOffset = Math.round((graph.getY(groupParent) - originalRects[i].getY()) / nodeMovementGranularity) * nodeMovementGranularity;
                
                double x = originalRects[i].getX() + xOffset;
                double y = originalRects[i].getY() + yOffset;
                
                setOrigin(graph, componentNodes[i], componentEdges[i], new YPoint(x, y), originalRects[i]);
            }
        }
        
        grouping.dispose();
        graph.disposeNodeMap(indices);
    }
}
