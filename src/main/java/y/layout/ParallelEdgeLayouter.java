package y.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.util.GraphHider;

/**
 * Layout stage for parallel edges, i.e. edges that connect the same two
 * nodes, in either direction.
 * Of each group of parallel edges only one edge is handed to the core
 * layouter; the others are hidden meanwhile and afterwards routed parallel
 * to it.
 */
public class ParallelEdgeLayouter extends AbstractLayoutStage {
    /**
     * DataProvider key: if a provider is registered, only the edges for which
     * it yields <code>true</code> are handled by this stage.
     */
    public static final Object SCOPE_DPKEY = "y.layout.ParallelEdgeLayouter.SCOPE_DPKEY";

    /** distance between two neighbouring parallel edges */
    private static final double LINE_DISTANCE = 10.0;

    public ParallelEdgeLayouter() {
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        DataProvider scope = graph.getDataProvider(SCOPE_DPKEY);
        // the edges of each node pair; the first one is handed to the core
        Map pairs = new HashMap();
        List groups = new ArrayList();
        EdgeList hidden = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e.isSelfLoop() || (scope != null && !scope.getBool(e))) {
                continue;
            }
            Node s = e.source();
            Node t = e.target();
            List key = new ArrayList(2);
            key.add(s.index() < t.index() ? s : t);
            key.add(s.index() < t.index() ? t : s);
            EdgeList group = (EdgeList) pairs.get(key);
            if (group == null) {
                group = new EdgeList();
                pairs.put(key, group);
                groups.add(group);
            } else {
                hidden.add(e);
            }
            group.add(e);
        }
        if (hidden.isEmpty()) {
            doLayoutCore(graph);
            return;
        }

        GraphHider hider = new GraphHider(graph);
        hider.hide(hidden);
        try {
            doLayoutCore(graph);
        } finally {
            hider.unhideAll();
        }

        for (Iterator it = groups.iterator(); it.hasNext();) {
            EdgeList group = (EdgeList) it.next();
            if (group.size() > 1) {
                Edge reference = group.popEdge();
                LayoutTool.routeEdgesParallel(graph, reference, group, LINE_DISTANCE,
                        true, false, 0, 0);
            }
        }
    }
}
