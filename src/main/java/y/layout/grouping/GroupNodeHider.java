package y.layout.grouping;

import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.util.GraphHider;

/**
 * Layout stage that hides the group nodes of a grouped graph, together with
 * their edges, while the core layouter runs.
 * Afterwards the group nodes are restored and fitted around their children,
 * and the edges at group nodes get straight paths.
 */
public class GroupNodeHider extends AbstractLayoutStage {
    private boolean hidingEmptyGroupNodes = true;

    public GroupNodeHider() {
    }

    /**
     * Specifies whether group nodes without children are hidden as well. If not,
     * the core layouter places them like normal nodes. The default is <code>true</code>.
     */
    public void setHidingEmptyGroupNodes(boolean hidingEmptyGroupNodes) {
        this.hidingEmptyGroupNodes = hidingEmptyGroupNodes;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        NodeList groups = new NodeList();
        if (Grouping.isGrouped(graph)) {
            Grouping grouping = new Grouping(graph);
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                if (grouping.isGroupNode(n) && (hidingEmptyGroupNodes || !grouping.getChildren(n).isEmpty())) {
                    groups.add(n);
                }
            }
            grouping.dispose();
        }
        if (groups.isEmpty()) {
            doLayoutCore(graph);
            return;
        }

        EdgeList groupEdges = new EdgeList();
        for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
            groupEdges.addAll(nc.node().edges());
        }
        GraphHider hider = new GraphHider(graph);
        hider.hide(groups);
        try {
            doLayoutCore(graph);
        } finally {
            hider.unhideAll();
        }

        new RecursiveGroupLayouter().doLayout(graph);
        for (EdgeCursor ec = groupEdges.edges(); ec.ok(); ec.next()) {
            LayoutTool.resetPath(graph, ec.edge());
        }
    }
}
