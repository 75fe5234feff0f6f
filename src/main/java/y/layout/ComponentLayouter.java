package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import y.algo.GraphConnectivity;
import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.grouping.Grouping;

/**
 * Layout stage that lays out each connected component of a graph on its own
 * with the core layouter and then arranges the components.
 * <p>
 * Nodes for which the {@link #GIVEN_COMPONENT_ID_DPKEY} provider yields the same
 * non-null id belong to one component, and so do a group node and its children.
 * </p>
 * The style is a bit set. Its low four bits choose the arrangement:
 * 0 leaves the components where the core put them, every other value arranges
 * them in rows that fit the preferred layout size. Bit 0x20 keeps every
 * component at the place of its original layout instead, and bit 0x40 then
 * moves components to the right until they don't overlap.
 */
public class ComponentLayouter extends AbstractLayoutStage {
    /**
     * DataProvider key: nodes with the same non-null id belong to the same component.
     */
    public static final Object GIVEN_COMPONENT_ID_DPKEY
            = "y.layout.ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY";

    private static final byte ARRANGEMENT_MASK = 0x0F;
    private static final byte FROM_SKETCH = 0x20;
    private static final byte NO_OVERLAP = 0x40;

    private double componentSpacing = 10.0;
    private double gridSpacing = 0.0;
    private byte style = 1;
    private double preferredWidth = 1.0;
    private double preferredHeight = 1.0;

    public ComponentLayouter() {
    }

    public ComponentLayouter(Layouter core) {
        super(core);
    }

    public double getComponentSpacing() {
        return componentSpacing;
    }

    /**
     * Sets the minimal distance between two arranged components.
     */
    public void setComponentSpacing(double componentSpacing) {
        this.componentSpacing = componentSpacing;
    }

    public double getGridSpacing() {
        return gridSpacing;
    }

    /**
     * Sets the grid on which components are moved; 0 means no grid.
     */
    public void setGridSpacing(double gridSpacing) {
        this.gridSpacing = gridSpacing;
    }

    public byte getStyle() {
        return style;
    }

    public void setStyle(byte style) {
        this.style = style;
    }

    /**
     * Sets the size whose aspect ratio the arrangement of the components aims at.
     */
    public void setPreferredLayoutSize(double width, double height) {
        this.preferredWidth = width;
        this.preferredHeight = height;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        boolean fromSketch = (style & FROM_SKETCH) != 0;
        NodeMap compNum = graph.createNodeMap();
        int count = findComponents(graph, compNum);
        if (count <= 1 && !fromSketch) {
            graph.disposeNodeMap(compNum);
            doLayoutCore(graph);
            return;
        }
        NodeList[] nodes = GraphConnectivity.toNodeListArray(graph, compNum, count);
        EdgeList[] edges = new EdgeList[count];
        for (int i = 0; i < count; i++) {
            edges[i] = new EdgeList();
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            edges[compNum.getInt(ec.edge().source())].add(ec.edge());
        }
        graph.disposeNodeMap(compNum);

        Rectangle2D[] before = new Rectangle2D[count];
        for (int i = 0; i < count; i++) {
            before[i] = LayoutTool.getBoundingBox(graph, nodes[i].nodes(), edges[i].edges());
        }

        // lay out each component with all others hidden
        for (int i = 0; i < count; i++) {
            setHidden(graph, nodes[i], edges[i], true);
        }
        YRectangle[] after = new YRectangle[count];
        for (int i = 0; i < count; i++) {
            setHidden(graph, nodes[i], edges[i], false);
            doLayoutCore(graph);
            Rectangle2D r = LayoutTool.getBoundingBox(graph, nodes[i].nodes(), edges[i].edges());
            after[i] = new YRectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight());
            setHidden(graph, nodes[i], edges[i], true);
        }
        for (int i = 0; i < count; i++) {
            setHidden(graph, nodes[i], edges[i], false);
        }

        Rectangle2D[] places = arrange(before, after, fromSketch);
        if (places == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            double x = places[i].getX();
            double y = places[i].getY();
            if (gridSpacing > 0) {
                x = after[i].getX() + Math.round((x - after[i].getX()) / gridSpacing) * gridSpacing;
                y = after[i].getY() + Math.round((y - after[i].getY()) / gridSpacing) * gridSpacing;
            }
            setOrigin(graph, nodes[i], edges[i], new YPoint(x, y), after[i]);
        }
    }

    /**
     * Returns the new bounds of each component, or null if the components stay where they are.
     */
    private Rectangle2D[] arrange(Rectangle2D[] before, YRectangle[] after, boolean fromSketch) {
        int count = after.length;
        Rectangle2D[] places = new Rectangle2D[count];
        if (fromSketch) {
            for (int i = 0; i < count; i++) {
                places[i] = new Rectangle2D.Double(
                        before[i].getCenterX() - after[i].getWidth() / 2,
                        before[i].getCenterY() - after[i].getHeight() / 2,
                        after[i].getWidth(), after[i].getHeight());
            }
            if ((style & NO_OVERLAP) != 0) {
                removeOverlaps(places);
            }
            return places;
        }
        if ((style & ARRANGEMENT_MASK) == 0) {
            return null;
        }
        for (int i = 0; i < count; i++) {
            places[i] = new Rectangle2D.Double(0, 0,
                    after[i].getWidth() + componentSpacing, after[i].getHeight() + componentSpacing);
        }
        LayoutTool.arrangeRectangleRows(places, new Rectangle2D.Double(),
                preferredWidth / preferredHeight);
        return places;
    }

    /**
     * Moves each rectangle to the right until it keeps the component spacing to
     * all rectangles before it.
     */
    private void removeOverlaps(Rectangle2D[] places) {
        for (int i = 1; i < places.length; i++) {
            Rectangle2D r = places[i];
            for (boolean moved = true; moved;) {
                moved = false;
                for (int j = 0; j < i; j++) {
                    Rectangle2D o = places[j];
                    if (r.getX() < o.getMaxX() + componentSpacing && o.getX() < r.getMaxX() + componentSpacing
                            && r.getY() < o.getMaxY() + componentSpacing && o.getY() < r.getMaxY() + componentSpacing) {
                        r.setRect(o.getMaxX() + componentSpacing, r.getY(), r.getWidth(), r.getHeight());
                        moved = true;
                    }
                }
            }
        }
    }

    private static void setHidden(LayoutGraph graph, NodeList nodes, EdgeList edges, boolean hide) {
        if (hide) {
            for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
                graph.hide(ec.edge());
            }
            for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
                graph.hide(nc.node());
            }
        } else {
            for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
                graph.unhide(nc.node());
            }
            for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
                graph.unhide(ec.edge());
            }
        }
    }

    /**
     * Labels the components from 0 and returns their number: connected
     * components, joined where they share a given component id or a group
     * node and its child.
     */
    private int findComponents(LayoutGraph graph, NodeMap compNum) {
        int count = GraphConnectivity.connectedComponents(graph, compNum);
        DataProvider given = graph.getDataProvider(GIVEN_COMPONENT_ID_DPKEY);
        Grouping grouping = Grouping.isGrouped(graph) ? new Grouping(graph) : null;
        if (given == null && grouping == null) {
            return count;
        }
        int[] root = new int[count];
        for (int i = 0; i < count; i++) {
            root[i] = i;
        }
        Map idComponent = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Object id = given != null ? given.get(n) : null;
            if (id != null) {
                Integer c = (Integer) idComponent.get(id);
                if (c == null) {
                    idComponent.put(id, new Integer(compNum.getInt(n)));
                } else {
                    join(root, c.intValue(), compNum.getInt(n));
                }
            }
            Node parent = grouping != null ? grouping.getParent(n) : null;
            if (parent != null) {
                join(root, compNum.getInt(parent), compNum.getInt(n));
            }
        }
        if (grouping != null) {
            grouping.dispose();
        }
        int[] number = new int[count];
        int joined = 0;
        for (int i = 0; i < count; i++) {
            if (find(root, i) == i) {
                number[i] = joined++;
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            compNum.setInt(nc.node(), number[find(root, compNum.getInt(nc.node()))]);
        }
        return joined;
    }

    private static int find(int[] root, int i) {
        while (root[i] != i) {
            i = root[i];
        }
        return i;
    }

    private static void join(int[] root, int a, int b) {
        root[find(root, a)] = find(root, b);
    }

    /**
     * Moves the nodes and bends of one component so that the upper left
     * corner of its bounds comes to lie on the given origin.
     */
    protected void setOrigin(LayoutGraph graph, NodeList nodes, EdgeList edges, YPoint origin, YRectangle bounds) {
        double dx = origin.getX() - bounds.getX();
        double dy = origin.getY() - bounds.getY();
        LayoutTool.moveNodes(graph, nodes.nodes(), dx, dy);
        LayoutTool.moveEdges(graph, edges.edges(), dx, dy);
    }
}
