package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.BorderLine;
import y.layout.LayoutGraph;

/**
 * This class provides functionality for a dendrogram-like tree layout style.
 * It places the children of a node side by side below it and the node
 * itself above them, routing the edges orthogonally over a common bus line.
 */
public class DendrogramPlacer implements NodePlacer
{
    private double minimumSubtreeDistance = 30;
    private double minimumRootDistance = 30;

    /**
     * Gets the minimum vertical distance (used for edge routing) between the root node
     * and the closest of its children, in case the node has any children.
     * @return the minimum vertical distance (used for edge routing) between the root node
     * and the closest of its children, in case the node has any children.
     */
    public double getMinimumRootDistance()
    {
        return minimumRootDistance;
    }

    /**
     * Sets the minimum vertical distance (used for edge routing) between the root
     * node and the closest of its children, in case the node has any children.
     * @param minimumRootDistance the minimum vertical distance (used for edge routing) between the root
     * node and the closest of its children, in case the node has any children.
     */
    public void setMinimumRootDistance(final double minimumRootDistance)
    {
        this.minimumRootDistance = minimumRootDistance;
    }

    /**
     * Gets the minimum horizontal distance (used for edge routing) between two sibling children nodes.
     * @return the minimum horizontal distance between two sibling children nodes.
     */
    public double getMinimumSubtreeDistance()
    {
        return minimumSubtreeDistance;
    }

    /**
     * Sets the minimum horizontal distance (used for edge routing) between two sibling children nodes.
     * @param minimumSubtreeDistance the minimum horizontal distance between two sibling children nodes.
     * @see #getMinimumSubtreeDistance
     */
    public void setMinimumSubtreeDistance(final double minimumSubtreeDistance)
    {
        this.minimumSubtreeDistance = minimumSubtreeDistance;
    }

    public void determineChildConnectors(final Node root, final DataMap childConnectors) {
        for(Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            childConnectors.setInt(e.target(), 0);
        }
    }

    /**
     *
     * @return an instance of {@link XCoordComparator}
     */
    public Comparator createComparator()
    {
        return new XCoordComparator();
    }

    /**
     * Places the root node's subtree and adds edge routing information to all
     * outgoing edges
     * @param subtreeData provides the shape of the root node
     * @param layoutData provides the shapes of the children's subtrees
     * @param layoutGraph the graph to layout
     * @param rootNode the current root node, whose subtree will be laid out.
     * @param childConnectorDirection direction of the connectionPoint on the node
     * @return <code>SubtreeShape</code> object representing the placed <code>rootNode</code> subtree.
     */
    public GenericTreeLayouter.SubtreeShape placeSubtree(
        final DataProvider subtreeData, 
        final DataProvider layoutData,
        final LayoutGraph layoutGraph,
        final Node rootNode,
        final byte childConnectorDirection)
    {
        final GenericTreeLayouter.SubtreeShape subtree = (GenericTreeLayouter.SubtreeShape)subtreeData.get(rootNode);

        // if there are no children, return the shape of the root node
        if(rootNode.outDegree() == 0) {
            return subtree;
        }

        // here we actually do layout work
        final BorderLine left = new BorderLine(0);
        final BorderLine childrenRight = new BorderLine(0);
        final double minimalNodeGap = minimumSubtreeDistance;
        double rightContour;
        double averageConnectorX;
        double maxLowerYCoord = Double.MAX_VALUE;
        for(Edge e = rootNode.firstOutEdge() ; ; e = e.nextOutEdge()) {
            if (e == null)
            {
                rightContour = childrenRight.getMaxValue();
                break;
            }
            final Node targetNode = e.target();

            // delete the routing path information from the last layout phase
            layoutGraph.setPoints(e, new YList());

            final GenericTreeLayouter.SubtreeShape currentSubtree = (GenericTreeLayouter.SubtreeShape)layoutData.get(targetNode);
            // move the current subtree vertically relative to the base line
            final double yShift = currentSubtree.getBorderLine(2).getDistanceTo(left);
            currentSubtree.move(0, yShift);
//          move the current subtree to the left, keeping a safe distance from the right
//          border of the previous children and from their connectors.
            final double leftDist = childrenRight.getDistanceTo(currentSubtree.getBorderLine(3));
            final double connectorDist = currentSubtree.getConnectorX() - childrenRight.getMaxValue();
            final double xShift = - (Math.min(leftDist, connectorDist) - minimalNodeGap);

            currentSubtree.move(xShift, 0);

            //merge the children's border lines
            childrenRight.mergeWithMax(currentSubtree.getBorderLine(1));
            // merge a border line that reaches from "-Max Double" up to the
            // connector of the current subtree
            childrenRight.mergeWithMax(new BorderLine(-Double.MAX_VALUE, 20, currentSubtree.getConnectorX()));

            // check, whether the current childs lowest point (may be part of a contour line)
            // is lower than any previous
            maxLowerYCoord = Math.min(maxLowerYCoord, currentSubtree.getMinY());
        }
        averageConnectorX = (rightContour + minimalNodeGap) * 0.5;

        // move the parent over the children
        // parentY < (maxLowerYCoord - minimumRootDistance)

        final double currentX = layoutGraph.getCenterX(rootNode);
        final double currentY = subtree.getMaxY();
        final double parentShiftX = averageConnectorX - currentX;
        final double parentShiftY = maxLowerYCoord - currentY - minimumRootDistance;
        subtree.move(parentShiftX, parentShiftY);

        // bottom of the moved root node
        rightContour = currentY + parentShiftY;

        // now add the edge routing information to all out going edges of
        // the root node
        final double inclinedY = maxLowerYCoord - minimumRootDistance*0.5;
        for(Edge e = rootNode.firstOutEdge() ; ; e = e.nextOutEdge()) {
            if (e == null) {
                break;
            }
            final Node current = e.target();
            final GenericTreeLayouter.SubtreeShape currentSubtree = (GenericTreeLayouter.SubtreeShape)layoutData.get(current);

            // vertical segment from the child's connector up to the bus line
            currentSubtree.addLineSegment(
                    currentSubtree.getConnectorX(),
                    currentSubtree.getConnectorY(),
                    currentSubtree.getConnectorX(),
                    inclinedY);
            currentSubtree.addTargetPoint(currentSubtree.getConnectorX(), inclinedY);

            // horizontal part along the bus line to the source point of the edge
            currentSubtree.addLineSegment(
                    currentSubtree.getConnectorX(),
                    currentSubtree.getConnectorY(),
                    layoutGraph.getSourcePointAbs(e).x,
                    inclinedY);
            currentSubtree.addTargetPoint(layoutGraph.getSourcePointAbs(e).x, inclinedY);

            currentSubtree.appendTargetPoints(layoutGraph.getEdgeLayout(e));

            subtree.mergeWith(currentSubtree);
        }


        // determine connector position of root node
        // add the root node edge routing
        if(rootNode.inDegree() > 0) {
            switch(childConnectorDirection) {
                case 1:
                    subtree.addTargetPoint(subtree.getConnectorX(), subtree.getMinY() -getMinimumSubtreeDistance());
                    subtree.addTargetPoint(subtree.getMaxX(), subtree.getConnectorY());
                    subtree.updateConnectorShape();
                    break;
                case 3:
                    subtree.addTargetPoint(subtree.getConnectorX(), subtree.getMinY() -getMinimumSubtreeDistance());
                    subtree.addTargetPoint(subtree.getMinX(), subtree.getConnectorY());
                    subtree.updateConnectorShape();
                    break;
                case 2:
                    subtree.addTargetPoint(subtree.getConnectorX(), subtree.getMinY() - getMinimumSubtreeDistance());
                    subtree.addTargetPoint(subtree.getMinX() - getMinimumSubtreeDistance(), subtree.getConnectorY());
                    subtree.addTargetPoint(subtree.getConnectorX(), subtree.getMaxY());
                    subtree.updateConnectorShape();
                    break;
            }
        }

        return subtree;
    }

    public Processor createProcessor(final GenericTreeLayouter layouter,
                                     final LayoutGraph layoutGraph,
                                     final Node root) {
        return null;
    }
}
