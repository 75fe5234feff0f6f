/*
 * Lets a core layouter see grouping as connectivity: for a grouped graph it temporarily adds an
 * edge from each node to its parent node, hands the augmented graph to the core layouter, then
 * removes those edges again. Parents are found by matching each node's value from the parent id
 * provider against the values from the node id provider. An ungrouped graph goes straight to the
 * core layouter without changes. canLayout and doLayout each build and remove their own temporary
 * edges, so no state is shared between calls.
 */
package y.layout.grouping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Optional Layout stage that ensures that edges between child and parent nodes
 * exist in the graph while the nodes are layouted.
 */
public class ParentEdgeAugmentationStage extends AbstractLayoutStage{

    public boolean canLayout(LayoutGraph graph) {
        // Ungrouped graphs skip augmentation; with no core layouter the stage reports that it can
        // lay out.
        if (!Grouping.isGrouped(graph)) {
            return getCoreLayouter() != null ? getCoreLayouter().canLayout(graph) : true;
        }
        
        Layouter coreLayouter = getCoreLayouter();
        if (coreLayouter == null) {
            return true;
        }
        
        boolean result = true;
        
        DataProvider dpId = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
        DataProvider dpParentId = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
        
        // Maps each node id to its node; if two nodes share an id, the later one in node order
        // wins.
        Map nodeIdToNodeMap = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            nodeIdToNodeMap.put(dpId.get(nc.node()), nc.node());
        }
        ArrayList parentEdges = new ArrayList(graph.N());
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Object parentId = dpParentId.get(n);
            // Nodes with no parent id, or whose parent id matches no node, get no edge; created
            // edges point from child to parent.
            if (parentId != null) {
                Node parent = (Node) nodeIdToNodeMap.get(parentId);
                if (parent != null) {
                    parentEdges.add(graph.createEdge(n, parent));
                }
            }
        }
        
        // The core check runs while the parent edges exist, so it judges the same graph that
        // doLayout would pass on.
        result &= coreLayouter.canLayout(graph);
        
        // Removes only the edges created above, restoring the caller's original edge set.
        for (int i = 0; i < parentEdges.size(); i++) {
            graph.removeEdge((Edge)parentEdges.get(i));
        }
        
        return result;
    }
    
    public void doLayout(LayoutGraph graph) {
        if (!Grouping.isGrouped(graph)) {
            if (getCoreLayouter() != null) {
                getCoreLayouter().doLayout(graph);
            }
            return;
        }
        
        Layouter coreLayouter = getCoreLayouter();
        // With no core layouter nothing is laid out and no temporary edges are created.
        if (coreLayouter == null) {
            return;
        }
        
        DataProvider dpId = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
        DataProvider dpParentId = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
        
        Map nodeIdToNodeMap = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            nodeIdToNodeMap.put(dpId.get(nc.node()), nc.node());
        }
        ArrayList parentEdges = new ArrayList(graph.N());
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Object parentId = dpParentId.get(n);
            if (parentId != null) {
                Node parent = (Node) nodeIdToNodeMap.get(parentId);
                if (parent != null) {
                    parentEdges.add(graph.createEdge(n, parent));
                }
            }
        }
        
        // The core layouter receives the temporary child-to-parent edges as ordinary edges of the
        // graph.
        coreLayouter.doLayout(graph);
        
        // Any layout the core assigned to these edges is discarded along with them.
        for (int i = 0; i < parentEdges.size(); i++) {
            graph.removeEdge((Edge)parentEdges.get(i));
        }
    }
}
