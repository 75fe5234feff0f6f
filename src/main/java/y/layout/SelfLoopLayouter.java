package y.layout;

import java.util.ArrayList;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.util.GraphHider;

/**
 * Layout stage that hides the self-loops of a graph while its core layouter
 * runs and routes them afterwards.
 * Each self-loop leaves its node above the upper left corner and returns on
 * the left side; several self-loops at one node are nested with a growing
 * distance.
 */
public class SelfLoopLayouter extends AbstractLayoutStage {
    /**
     * DataProvider key: self-loops for which it yields <code>true</code> keep
     * their current route, moved along with their node.
     */
    public static final Object KEEP_SELF_LOOP_LAYOUT_DPKEY
            = "y.layout.SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_DPKEY";

    /** distance between a node and its first self-loop, and between nested self-loops */
    private static final double LOOP_DISTANCE = 20.0;

    /** 0: orthogonal self-loops; 1: self-loops with a cut corner */
    private byte layoutStyle = 0;

    public SelfLoopLayouter() {
    }

    public SelfLoopLayouter(Layouter core) {
        super(core);
    }

    /**
     * Sets the style of the self-loops: 0 orthogonal, 1 rounded (the
     * corner above the node is cut).
     */
    public void setLayoutStyle(byte layoutStyle) {
        this.layoutStyle = layoutStyle;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        EdgeList loops = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (ec.edge().isSelfLoop()) {
                loops.add(ec.edge());
            }
        }
        if (loops.isEmpty()) {
            doLayoutCore(graph);
            return;
        }

        // remember where the nodes were, for the self-loops that keep their route
        YPoint[] oldCenters = new YPoint[loops.size()];
        int i = 0;
        for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
            oldCenters[i++] = graph.getCenter(ec.edge().source());
        }

        GraphHider hider = new GraphHider(graph);
        hider.hide(loops);
        try {
            doLayoutCore(graph);
        } finally {
            hider.unhideAll();
        }

        DataProvider keep = graph.getDataProvider(KEEP_SELF_LOOP_LAYOUT_DPKEY);
        NodeMap loopCount = graph.createNodeMap();
        i = 0;
        for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next(), i++) {
            Edge e = ec.edge();
            Node v = e.source();
            if (keep != null && keep.getBool(e)) {
                YPoint c = graph.getCenter(v);
                LayoutTool.moveEdge(graph, e, c.x - oldCenters[i].x, c.y - oldCenters[i].y);
            } else {
                int k = loopCount.getInt(v);
                loopCount.setInt(v, k + 1);
                routeSelfLoop(graph, e, LOOP_DISTANCE * (k + 1));
            }
        }
        graph.disposeNodeMap(loopCount);
    }

    /**
     * Routes the self-loop around the upper left corner of its node at the
     * given distance.
     */
    private void routeSelfLoop(LayoutGraph graph, Edge e, double d) {
        Node v = e.source();
        double x = graph.getX(v);
        double y = graph.getY(v);
        double px = x + graph.getWidth(v) / 4.0;
        double py = y + graph.getHeight(v) / 4.0;

        List points = new ArrayList();
        points.add(new YPoint(px, y - d));
        if (layoutStyle == 1) {
            points.add(new YPoint(x - d / 2.0, y - d));
            points.add(new YPoint(x - d, y - d / 2.0));
        } else {
            points.add(new YPoint(x - d, y - d));
        }
        points.add(new YPoint(x - d, py));

        graph.setPoints(e, new YPointPath(points));
        YPoint port = new YPoint(px, py);
        graph.setEndPointsAbs(e, port, port);
    }
}
