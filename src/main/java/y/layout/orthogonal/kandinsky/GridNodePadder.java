package y.layout.orthogonal.kandinsky;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.orthogonal.common.Direction;

/**
 * This class is used to apply the correct padding to nodes when created with
 * original sizes which are not a multiple of the minimum segment length.
 */
public class GridNodePadder
{
    /**
     * Data provider key under which the node boxes of the padded nodes
     * are registered with the graph.
     */
    public static final String MIN_DIST_KEY = "MIN_DIST_DP_KEY";

    /**
     * Creates and initializes the node padding helper.
     * @param graph the graph
     * @param gridSpacing the grid spacing to apply
     */
    public GridNodePadder(LayoutGraph graph, int gridSpacing)
    {
        this.graph = graph;
        this.gridSpacing = gridSpacing;

        sourceSides = graph.createEdgeMap();
        targetSides = graph.createEdgeMap();
        sourcePoints = graph.createEdgeMap();
        targetPoints = graph.createEdgeMap();
        nodeBoxes = graph.createNodeMap();

        graph.addDataProvider(MIN_DIST_KEY, nodeBoxes);
    }

    /**
     * Padding information of a single node.
     */
    public class PaddedNode
    {
        private static final byte NORTH = 0;
        private static final byte SOUTH = 1;
        private static final byte EAST = 2;
        private static final byte WEST = 3;

        private Node node;
        private YDimension originalSize;
        private int[] padding;

        public PaddedNode(Node node, double top, double bottom,
            double left, double right)
        {
            this.node = node;
            padding = new int[4];
            int pTop = Math.max(0, (int)Math.ceil(top));
            int pBottom = Math.max(0, (int)Math.ceil(bottom));
            int pLeft = Math.max(0, (int)Math.ceil(left));
            int pRight = Math.max(0, (int)Math.ceil(right));
            int topPad = (pTop % gridSpacing == 0 ? 0 :
                gridSpacing - (pTop % gridSpacing));
            int downPad = (pBottom % gridSpacing == 0 ? 0 :
                gridSpacing - (pBottom % gridSpacing));
            // keep the total vertical padding an even multiple of the grid spacing
            if (((pTop + topPad + pBottom + downPad) / gridSpacing) % 2 == 1) {
                if (topPad > downPad) {
                    downPad += gridSpacing;
                } else {
                    topPad += gridSpacing;
                }
            }
            int leftPad = (pLeft % gridSpacing == 0 ? 0 :
                gridSpacing - (pLeft % gridSpacing));
            int rightPad = (pRight % gridSpacing == 0 ? 0 :
                gridSpacing - (pRight % gridSpacing));
            // keep the total horizontal padding an even multiple of the grid spacing
            if (((pLeft + leftPad + pRight + rightPad) / gridSpacing) % 2 == 1) {
                if (leftPad > rightPad) {
                    rightPad += gridSpacing;
                } else {
                    leftPad += gridSpacing;
                }
            }

            padding[NORTH] = pTop + topPad;
            padding[SOUTH] = pBottom + downPad;
            padding[EAST] = pLeft + leftPad;
            padding[WEST] = pRight + rightPad;

            originalSize = graph.getSize(node);
        }

        public int getTop()
        {
            return padding[NORTH];
        }

        public int getBottom()
        {
            return padding[SOUTH];
        }

        public int getLeft()
        {
            return padding[EAST];
        }

        public int getRight()
        {
            return padding[WEST];
        }

        /**
         * Returns the dimension determining the padded size of the node.
         */
        public YDimension getPaddedSize()
        {
            LayoutGraph graph = (LayoutGraph)node.getGraph();
            double width = graph.getWidth(node);
            double height = graph.getHeight(node);
            for (int i = 0; i < padding.length; i++) {
                if (i==NORTH || i==SOUTH) {
                    height += padding[i];
                } else width += padding[i];
            }
            return new YDimension(width, height);
        }

        /**
         * Restores the original size of the node, shifts it by the top and left
         * padding and moves the end points of all adjacent edges accordingly.
         */
        public void applyToGraph()
        {
            if (!hasPadding()) return;
            YPoint pofs = graph.getLocation(node);
            YPoint nofs = new YPoint(pofs.getX() + getLeft(),
                pofs.getY() + getTop());

            graph.setSize(node, originalSize);
            graph.setLocation(node, nofs);

            // now adjust edge endpoints
            for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
                Edge srcEdge = ec.edge();
                YPoint srcPort = (YPoint)sourcePoints.get(srcEdge);
                Direction srcEdgeSide = (Direction)sourceSides.get(srcEdge);
                if (srcEdgeSide.matches(Direction.SOUTH)) {
                    graph.setSourcePointAbs(srcEdge, new YPoint(
                        srcPort.getX(),srcPort.getY() + getTop()));
                }
                else if (srcEdgeSide.matches(Direction.NORTH)) {
                    graph.setSourcePointAbs(srcEdge, new YPoint(
                        srcPort.getX(),srcPort.getY() - getBottom()));
                }
                else if (srcEdgeSide.matches(Direction.EAST)) {
                    graph.setSourcePointAbs(srcEdge, new YPoint(
                        srcPort.getX() + getLeft(),srcPort.getY()));
                }
                else if (srcEdgeSide.matches(Direction.WEST)) {
                    graph.setSourcePointAbs(srcEdge, new YPoint(
                        srcPort.getX() - getRight(),srcPort.getY()));
                }
            }
            for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
                Edge tgtEdge = ec.edge();
                YPoint tgtPort = (YPoint)targetPoints.get(tgtEdge);
                Direction tgtEdgeSide = (Direction)targetSides.get(tgtEdge);
                if (tgtEdgeSide.matches(Direction.SOUTH)) {
                    graph.setTargetPointAbs(tgtEdge, new YPoint(
                        tgtPort.getX(), tgtPort.getY() + getTop()));
                }
                else if (tgtEdgeSide.matches(Direction.NORTH)) {
                    graph.setTargetPointAbs(tgtEdge, new YPoint(
                        tgtPort.getX(), tgtPort.getY() - getBottom()));
                }
                else if (tgtEdgeSide.matches(Direction.EAST)) {
                    graph.setTargetPointAbs(tgtEdge, new YPoint(
                        tgtPort.getX() + getLeft(), tgtPort.getY()));
                }
                else if (tgtEdgeSide.matches(Direction.WEST)) {
                    graph.setTargetPointAbs(tgtEdge, new YPoint(
                        tgtPort.getX() - getRight(), tgtPort.getY()));
                }
            }
        }

        public YDimension getOriginalSize()
        {
            return originalSize;
        }

        public boolean hasPadding()
        {
            for (int i = 0; i < padding.length; i++) {
                if (padding[i] > 0)
                    return true;
            }
            return false;
        }
    }

    private LayoutGraph graph;
    private int gridSpacing;
    private EdgeMap sourceSides; // Direction
    private EdgeMap targetSides; // Direction
    private NodeMap nodeBoxes; // PaddedNode
    private EdgeMap sourcePoints; // YPoint
    private EdgeMap targetPoints; // YPoint

    /**
     * Creates a node box for the given node and enlarges the node to its
     * padded size.
     * @param node the node to process.
     * @param top the requested padding at the top.
     * @param bottom the requested padding at the bottom.
     * @param left the requested padding at the left.
     * @param right the requested padding at the right.
     */
    public PaddedNode createNodeBox(Node node, double top,
                                    double bottom, double left, double right)
    {
        if (nodeBoxes == null) return null;
        PaddedNode pn = new PaddedNode(node, top, bottom, left, right);
        nodeBoxes.set(node,pn);
        graph.setSize(node, pn.getPaddedSize());
        return pn;
    }

    private void disposeMaps()
    {
        graph.disposeEdgeMap(sourceSides);
        graph.disposeEdgeMap(targetSides);
        graph.disposeEdgeMap(sourcePoints);
        graph.disposeEdgeMap(targetPoints);
        graph.removeDataProvider(MIN_DIST_KEY);
        graph.disposeNodeMap(nodeBoxes);
    }

    /**
     * Determines the side at which the edge leaves its source (or target),
     * based on the first segment of its path.
     */
    private Direction computeEdgeSide(Edge e, boolean source)
    {
        YList path = graph.getPathList(e);
        if (!source) path.reverse();
        YPoint spoint = (YPoint)path.pop();
        YPoint second = (YPoint)path.pop();
        if (spoint.getX() == second.getX()) {
            if (spoint.getY() < second.getY()) return Direction.NORTH;
            else return Direction.SOUTH;
        } else {
            if (spoint.getX() < second.getX()) return Direction.WEST;
            else return Direction.EAST;
        }
    }

    /**
     * Applies the padding to all nodes that have a node box and disposes the
     * maps used by this instance.
     */
    public void applyPadding()
    {
        if (nodeBoxes == null) return;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            sourceSides.set(e, computeEdgeSide(e,true));
            targetSides.set(e, computeEdgeSide(e,false));
            sourcePoints.set(e, graph.getSourcePointAbs(e));
            targetPoints.set(e,graph.getTargetPointAbs(e));
        }

        for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
            Node n = nodes.node();
            PaddedNode node = (PaddedNode)nodeBoxes.get(n);
            if (node!=null) node.applyToGraph();
        }
        disposeMaps();
    }
}
