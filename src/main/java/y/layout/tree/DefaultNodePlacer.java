/*
 * Lays out one tree node and its children. The children go in a single row below, above, left of
 * or right of the parent, with a bus line at coordinate 0 between the parent and that row.
 * placeSubtree takes each child's subtree shape from getSubtreeShape and moves it to the far side
 * of the bus. It packs each child against the merged border of the siblings placed before it and
 * merges the children into one shape. It then shifts the root's shape according to rootAlignment
 * and merges everything together. After that, calcSourceEdgeLayout adds bends to each child edge
 * according to routingStyle, and calcParentConnector adds the points through which the edge from
 * this node's own parent enters. Every method reads the five settings fields on each call, and
 * createComparator picks the child order axis from the same childPlacement.
 */
package y.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.PortConstraint;

/**
 * The DefaultNodePlacer places the children of a node in a horizontal or vertical
 * row and provides different alignment options for the parent node.
 *
 * @see #setRootAlignment
 * @see y.layout.tree.DefaultNodePlacer#setRoutingStyle
 * @see y.layout.tree.DefaultNodePlacer#setChildPlacement
 * @see y.layout.tree.GenericTreeLayouter
 */

public class DefaultNodePlacer extends AbstractNodePlacer
        implements NodePlacer, Cloneable {
    /**
     * This constant describes to place all child nodes on a vertical line to the left of
     * their parent node. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setChildPlacement}.
     */
    public final static byte PLACEMENT_VERTICAL_TO_LEFT = 1;
    /**
     * This constant describes to place all child nodes on a vertical line to the right of
     * their parent node. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setChildPlacement}.
     */
    public final static byte PLACEMENT_VERTICAL_TO_RIGHT = 3;
    /**
     * This constant describes to place all child nodes on a horizontal line above
     * their parent node. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setChildPlacement}.
     */
    public final static byte PLACEMENT_HORIZONTAL_UPWARD = 2;
    /**
     * This constant describes to place all child nodes on a horizontal line beneath
     * their parent node. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setChildPlacement}.
     */
    public final static byte PLACEMENT_HORIZONTAL_DOWNWARD = 0;
    /**
     * This constant describes the placement of the parent node in front of its children,
     * keeping the distance between parent and child. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setRootAlignment}.
     */
    public final static byte ALIGNMENT_LEADING_OFFSET = 0;
    /**
     * This constant describes the placement of the parent node aligned with the leading
     * border of its children. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setRootAlignment}.
     */
    public final static byte ALIGNMENT_LEADING = 1;
    /**
     * This constant describes the placement of the parent node in the center of its
     * children. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setRootAlignment}.
     */
    public final static byte ALIGNMENT_CENTER = 2;
    /**
     * This constant describes the placement of the parent node at the median of its
     * children's connectors. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setRootAlignment}.
     */
    public final static byte ALIGNMENT_MEDIAN = 3;
    /**
     * This constant describes the placement of the parent node aligned with the trailing
     * border of its children. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setRootAlignment}.
     */
    public final static byte ALIGNMENT_TRAILING = 4;
    /**
     * This constant describes the placement of the parent node behind its children,
     * keeping the distance between parent and child. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setRootAlignment}.
     */
    public final static byte ALIGNMENT_TRAILING_OFFSET = 5;
    /**
     * This constant describes the placement of the parent node behind its children, on the
     * bus linking all child nodes. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setRootAlignment}.
     */
    public final static byte ALIGNMENT_TRAILING_ON_BUS = 6;
    /**
     * This constant describes the placement of the parent node in front of its children, on the
     * bus linking all child nodes. This is an option to be used for {@link y.layout.tree.DefaultNodePlacer#setRootAlignment}.
     */
    public final static byte ALIGNMENT_LEADING_ON_BUS = 7;
    /**
     * This constant describes to create edge routing styles with orthogonal bends on every 
     * layer of the hierarchy.
     *
     * @see y.layout.tree.DefaultNodePlacer#setRoutingStyle
     */
    public final static byte ROUTING_FORK = 1;
    /**
     * This constant describes to create edge routing styles with orthogonal bends to a horizontal 
     * line at the root of the tree.
     *
     * @see y.layout.tree.DefaultNodePlacer#setRoutingStyle
     */
    public final static byte ROUTING_FORK_AT_ROOT = 2;
    /**
     * This constant describes to create totally straight edge routing styles.
     *
     * @see y.layout.tree.DefaultNodePlacer#setRoutingStyle
     */
    public final static byte ROUTING_STRAIGHT = 3;
    /**
     * This constant describes to create edge routing styles that do not contain
     * any additional orthogonal bends.
     *
     * @see y.layout.tree.DefaultNodePlacer#setRoutingStyle
     */
    public final static byte ROUTING_POLY_LINE = 4;

    // save parameters
    private double verticalDistance;
    /**
     * Paired with verticalDistance above. For horizontal placements, verticalDistance is the full
     * gap between the root and the row of children, split in half on either side of the bus at y =
     * 0, and horizontalDistance is the gap between neighbouring sibling subtrees. For vertical
     * placements the two roles swap. Both also set the margins used by the offset alignments and
     * by calcParentConnector.
     */
    private double horizontalDistance;

    /**
     * These initializers never survive construction, because every constructor chains to the
     * five-argument one and overwrites them. Any childPlacement other than the two
     * PLACEMENT_HORIZONTAL_* values takes the vertical branch of placeSubtree, and an unknown
     * value there behaves like PLACEMENT_VERTICAL_TO_RIGHT because leftTurn is false.
     */
    private byte childPlacement = PLACEMENT_HORIZONTAL_DOWNWARD;
    /**
     * Any value that matches no case is handled by the default label in placeSubtree and therefore
     * acts as ALIGNMENT_CENTER.
     */
    private byte rootAlignment = ALIGNMENT_LEADING;
    /**
     * ROUTING_STRAIGHT adds no bends and makes determineChildConnector return -2.
     * ROUTING_POLY_LINE, and any value not listed in calcSourceEdgeLayout's switch, only copies
     * the child's target points.
     */
    private byte routingStyle = ROUTING_FORK;

    /**
     * Creates a DefaultNodePlacer with default parameters. The default value for the
     * vertical and horizontal distances between child and parent node is 40.
     * The default value for the child placement is <code>PLACEMENT_HORIZONTAL_DOWNWARD</code>.
     * The default value for the parent alignment is <code>ALIGNMENT_CENTER</code>.
     */
    public DefaultNodePlacer() {
        // Both distances are 40.0, with center alignment and fork routing. The field initializer's
        // ALIGNMENT_LEADING is therefore replaced.
        this(PLACEMENT_HORIZONTAL_DOWNWARD, ALIGNMENT_CENTER, ROUTING_FORK, 40.0, 40.0);
    }

    /**
     * Creates a DefaultNodePlacer. The default value for the parent alignment is
     * <code>ALIGNMENT_CENTER</code>.
     * @param childPlacement One of the <code>PLACEMENT_*</code>-Flags specifying the placement of
     * the children with respect to the parent.
     * @param verticalDistance The vertical distance between the topmost point of a child (excl. its subtree)
     * and the bottommost point of its parent.
     * @param horizontalDistance The horizontal distance between the leftmost point of a child (excl. its subtree)
     * and the rightmost point of its preceding sibling and vice versa.
     */
    public DefaultNodePlacer(byte childPlacement, double verticalDistance, double horizontalDistance) {
        // Uses center alignment and fork routing.
        this(childPlacement, ALIGNMENT_CENTER, ROUTING_FORK, verticalDistance, horizontalDistance);
    }

    /**
     * Creates a DefaultNodePlacer.
     * @param childPlacement One of the <code>PLACEMENT_*</code>-Flags specifying the placement of
     * the children with respect to the parent.
     * @param rootAlignment One of the <code>ALIGNMENT_*</code>-Flags specifying the alignment of
     * the parent with respect to the children.
     * @param verticalDistance The vertical distance between the topmost point of a child (excl. its subtree)
     * and the bottommost point of its parent.
     * @param horizontalDistance The horizontal distance between the leftmost point of a child (excl. its subtree)
     * and the rightmost point of its preceding sibling and vice versa.
     */
    public DefaultNodePlacer(byte childPlacement, byte rootAlignment, double verticalDistance, double horizontalDistance) {
        // Routing falls back to ROUTING_FORK.
        this(childPlacement, rootAlignment, ROUTING_FORK, verticalDistance, horizontalDistance);
    }

    /**
     * Creates a DefaultNodePlacer.
     * @param childPlacement One of the <code>PLACEMENT_*</code>-Flags specifying the placement of
     * the children with respect to the parent.
     * @param rootAlignment One of the <code>ALIGNMENT_*</code>-Flags specifying the alignment of
     * the parent with respect to the children.
     * @param routingStyle One of the <code>ROUTING_*</code>-Flags specifying the style of 
     * edge routing to use.
     * @param verticalDistance The vertical distance between the topmost point of a child (excl. its subtree)
     * and the bottommost point of its parent.
     * @param horizontalDistance The horizontal distance between the leftmost point of a child (excl. its subtree)
     * and the rightmost point of its preceding sibling and vice versa.
     */
    public DefaultNodePlacer(byte childPlacement, byte rootAlignment,
                             byte routingStyle, double verticalDistance,
                             double horizontalDistance) {
        // No argument is range-checked. Flags outside the declared constants are stored as given
        // and end up on the default paths described at the fields.
        this.childPlacement = childPlacement;
        this.rootAlignment = rootAlignment;
        this.routingStyle = routingStyle;
        this.verticalDistance = verticalDistance;
        this.horizontalDistance = horizontalDistance;
    }

    /**
     * Builds the shape of the whole subtree rooted at subtreeRoot. It moves the shape objects
     * returned by getSubtreeShape for each child, merges them, aligns and merges the root, adds
     * the edge routes, and finally attaches the incoming edge's connector for targetLocation. A
     * leaf skips the placement block and only gets its node shape plus the parent connector.
     */
    protected GenericTreeLayouter.SubtreeShape placeSubtree(Node subtreeRoot, byte targetLocation) {
        // The shared static flag is read once, so every branch in this call sees the same value.
        final boolean skip = AbstractRotatableNodePlacer.skipFlag;

        Edge currentChildEdge = null;
        GenericTreeLayouter.SubtreeShape currentChildShape = null;
        GenericTreeLayouter.SubtreeShape childrenShape = null;
        GenericTreeLayouter.SubtreeShape resultShape = null;
        // Holds the merged trailing border of all siblings placed so far. It stays null until the
        // first child is handled, and that child then starts it without being moved.
        BorderLine prevBorderLine = null;

        final NodeLayout rootLayout = graph.getNodeLayout(subtreeRoot);
        // The connector coordinate of the median child, or the mean of the two middle children. It
        // is read only by ALIGNMENT_MEDIAN.
        double childConnectorDiff = 0d;
        int currentChildIndex = 0;
        // centerIndex is the middle child for an odd count and the lower of the two middle ones
        // for an even count. For 3 children it is (3 - 1) / 2 = 1. For 4 children it is 4 / 2 - 1
        // = 1, and child 2 is averaged in as well. With no children it is -1, but the loop never
        // runs in that case.
        int centerIndex = subtreeRoot.outDegree() % 2 == 1 ? (subtreeRoot.outDegree() - 1) / 2 : (subtreeRoot.outDegree() / 2) - 1;
        boolean evenOutDegree = (subtreeRoot.outDegree() % 2 == 0);

        // A leaf's result is just its own node shape, with no children to merge and no bends to
        // compute.
        if (subtreeRoot.outDegree() == 0) {
            resultShape = getNodeShape(subtreeRoot);
        }
        if (subtreeRoot.outDegree() != 0 || skip) {

            resultShape = getNodeShape(subtreeRoot);
            // place all successors of subtreeRoot
            Rectangle2D bbox = resultShape.getBounds();

            // border line indices: 0 top, 1 right, 2 bottom, 3 left
            if (childPlacement == PLACEMENT_HORIZONTAL_UPWARD
             || childPlacement == PLACEMENT_HORIZONTAL_DOWNWARD) {
                double minX = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE;

                // A border line spanning the whole axis at value 0. It acts as the bus that
                // separates the root from its children, and all distances to it are measured from
                // the shapes' current borders.
                BorderLine rootBl = new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, 0);

                // True when the children go below. The root is then pushed above the bus and the
                // children below it.
                boolean upperBound = (childPlacement == PLACEMENT_HORIZONTAL_DOWNWARD);

                // Moves the root so that its facing border sits half of verticalDistance from the
                // bus. With verticalDistance 40 and children downward, the root's bottom border
                // ends at y = -20. For upward placement, its top border ends at y = 20.
                resultShape.move(0, (upperBound ?
                    (resultShape.getBorderLine(2).getDistanceTo(rootBl) - verticalDistance * 0.5) :
                    (-rootBl.getDistanceTo(resultShape.getBorderLine(0)) + verticalDistance * 0.5)));
                if (skip && upperBound) {
                    resultShape.move(0, -rootBl.getDistanceTo(resultShape.getBorderLine(0)) + verticalDistance * 0.5);
                }
                // Children are handled in their out-edge order, and that order alone decides their
                // left-to-right sequence in the row.
                currentChildEdge = subtreeRoot.firstOutEdge();

                while (currentChildEdge != null) {
                    // fetch the shape of the child's subtree
                    currentChildShape = getSubtreeShape(currentChildEdge.target());
                    if (skip) break;

                    // Mirrors the root's move on the other side of the bus. With verticalDistance
                    // 40 and children downward, the child's top border ends at y = 20, which gives
                    // the full 40 between the root and the child.
                    currentChildShape.move(0, (upperBound ?
                        (-rootBl.getDistanceTo(currentChildShape.getBorderLine(0)) + verticalDistance * 0.5) :
                        (currentChildShape.getBorderLine(2).getDistanceTo(rootBl) - verticalDistance * 0.5)));
                    if (skip && upperBound) {
                        currentChildShape.move(0, currentChildShape.getBorderLine(2).getDistanceTo(rootBl) - verticalDistance * 0.5);
                    }
                    // Adds the straight stub from the child's connector to the bus at y = 0 to the
                    // child's shape before it is packed and merged, so the packing and the merged
                    // shape include it.
                    currentChildShape.addLineSegment(currentChildShape.getConnectorX(),
                                currentChildShape.getConnectorY(),
                                currentChildShape.getConnectorX(),
                                0);

                    // compute merged borderline
                    if (prevBorderLine == null) {
                        // The first child keeps its horizontal position, and its right border
                        // (index 1) starts the running border of the row.
                        prevBorderLine = currentChildShape.getBorderLine(1);
                        if (skip) {
                            currentChildShape.move(-prevBorderLine.getDistanceTo(currentChildShape.getBorderLine(3)) + horizontalDistance, 0);
                            prevBorderLine.mergeWithMax(currentChildShape.getBorderLine(1));
                        }
                    } else {
                        // Slides the child along x so its left border line ends horizontalDistance
                        // beyond the running right border of all earlier siblings. It then folds
                        // the child's own right border into that running border with mergeWithMax,
                        // so the next sibling has to clear every sibling placed before it.
                        currentChildShape.move(-prevBorderLine.getDistanceTo(currentChildShape.getBorderLine(3)) + horizontalDistance, 0);
                        prevBorderLine.mergeWithMax(currentChildShape.getBorderLine(1));
                    }

                    minX = Math.min(minX, currentChildShape.getConnectorX());
                    maxX = Math.max(maxX, currentChildShape.getConnectorX());

                    // merge shapes
                    if (childrenShape == null) {
                        // The first child's shape object is reused as the accumulator, and every
                        // later child is merged into it.
                        childrenShape = currentChildShape;
                        if (skip) {
                            childrenShape.mergeWith(currentChildShape);
                        }
                    } else {
                        childrenShape.mergeWith(currentChildShape);
                    }

                    // calculate connector shift
                    if (evenOutDegree) {
                        if (currentChildIndex == centerIndex) {
                            childConnectorDiff = currentChildShape.getConnectorX();
                        }
                        if (currentChildIndex == centerIndex + 1) {
                            childConnectorDiff = (childConnectorDiff + currentChildShape.getConnectorX()) * 0.5d;
                        }
                    } else if (currentChildIndex == centerIndex) {
                        childConnectorDiff = currentChildShape.getConnectorX();
                    }
                    // calculate edge layout
                    calcTargetEdgeLayout(null, currentChildShape, currentChildEdge);

                    // proceed with the next child
                    currentChildEdge = currentChildEdge.nextOutEdge();
                    currentChildIndex++;
                }

                // an edge is only left over when the loop was cut short
                if (currentChildEdge == null) {
                    double shiftX;
                    double shiftY = 0d;

                    // with skip set, every case falls through to the next one
                    switch (rootAlignment) {
                        case ALIGNMENT_CENTER:
                        default:
                            // place in the middle of the children
                            shiftX = (childrenShape.getMaxX() + childrenShape.getMinX()) * 0.5d - bbox.getCenterX();
                            if (!skip) break;
                        case ALIGNMENT_MEDIAN:
                            // place at the median connector
                            shiftX = childConnectorDiff - bbox.getCenterX();
                            if (!skip) break;
                        case ALIGNMENT_LEADING:
                            // place root aligned with first child
                            shiftX = childrenShape.getMinX() - bbox.getX();
                            if (!skip) break;
                        case ALIGNMENT_TRAILING:
                            // place root aligned with last child
                            shiftX = childrenShape.getMaxX() - bbox.getMaxX();
                            if (!skip) break;
                        case ALIGNMENT_TRAILING_OFFSET:
                            // place root behind the children
                            shiftX = childrenShape.getMaxX() - bbox.getMinX() + horizontalDistance;
                            if (!skip) break;
                        case ALIGNMENT_LEADING_OFFSET:
                            // place root in front of the children
                            shiftX = childrenShape.getMinX() - bbox.getMaxX() - horizontalDistance;
                            if (!skip) break;
                        case ALIGNMENT_TRAILING_ON_BUS:
                            // place root on the bus behind the children
                            shiftX = childrenShape.getMaxX() - bbox.getMinX() + horizontalDistance;
                            // Besides the trailing offset in x, moves the root vertically by the
                            // negated center y that graph reports for subtreeRoot.
                            shiftY = -graph.getCenterY(subtreeRoot);
                            if (!skip) break;
                        case ALIGNMENT_LEADING_ON_BUS:
                            // place root on the bus in front of the children
                            shiftX = childrenShape.getMinX() - bbox.getMaxX() - horizontalDistance;
                            // Besides the leading offset in x, moves the root vertically by the
                            // negated center y that graph reports for subtreeRoot.
                            shiftY = -graph.getCenterY(subtreeRoot);
                            break;
                    }

                    // place root node
                    resultShape.move(shiftX, shiftY);
                    // merge shapes
                    resultShape.mergeWith(childrenShape);
                }
            } else {
                // Vertical placement follows the same scheme with the axes swapped. The bus is the
                // line x = 0 and siblings are stacked top to bottom.
                BorderLine rootBl = new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, 0);
                // With horizontalDistance 40 and children to the left, the root's left border ends
                // at x = 20. With children to the right, the root's right border ends at x = -20.
                boolean leftTurn = childPlacement == PLACEMENT_VERTICAL_TO_LEFT;

                resultShape.move((leftTurn ?
                    -rootBl.getDistanceTo(resultShape.getBorderLine(3)) + horizontalDistance * 0.5d :
                    resultShape.getBorderLine(1).getDistanceTo(rootBl) - horizontalDistance * 0.5d),
                0);
                if (skip && leftTurn) {
                    resultShape.move(resultShape.getBorderLine(1).getDistanceTo(rootBl) - horizontalDistance * 0.5d, 0);
                }
                currentChildEdge = subtreeRoot.firstOutEdge();

                while (currentChildEdge != null) {
                    // fetch the shape of the child's subtree
                    currentChildShape = getSubtreeShape(currentChildEdge.target());
                    if (skip) break;

                    // Places the child on the opposite side of x = 0. A child on the left gets its
                    // right border at x = -20 for horizontalDistance 40, and a child on the right
                    // gets its left border at x = 20.
                    currentChildShape.move((leftTurn ?
                            currentChildShape.getBorderLine(1).getDistanceTo(rootBl) - horizontalDistance * 0.5d :
                            -rootBl.getDistanceTo(currentChildShape.getBorderLine(3)) + horizontalDistance * 0.5d),
                    0);
                    if (skip && leftTurn) {
                        currentChildShape.move(-rootBl.getDistanceTo(currentChildShape.getBorderLine(3)) + horizontalDistance * 0.5d, 0);
                    }
                    // Records the horizontal stub from the child's connector to the bus at x = 0
                    // in the child's shape.
                    currentChildShape.addLineSegment(currentChildShape.getConnectorX(),
                            currentChildShape.getConnectorY(),
                            0,
                            currentChildShape.getConnectorY());

                    // compute merged borderline
                    if (prevBorderLine == null) {
                        // The first child stays put, and its bottom border (index 2) starts the
                        // running border of the column.
                        prevBorderLine = currentChildShape.getBorderLine(2);
                        if (skip) {
                            currentChildShape.move(0, -prevBorderLine.getDistanceTo(currentChildShape.getBorderLine(0)) + verticalDistance);
                            prevBorderLine.mergeWithMax(currentChildShape.getBorderLine(2));
                        }
                    } else {
                        // Moves the child down so its top border ends verticalDistance below the
                        // merged bottom border of all earlier siblings, then merges its own bottom
                        // border into that running border.
                        currentChildShape.move(0, -prevBorderLine.getDistanceTo(currentChildShape.getBorderLine(0)) + verticalDistance);
                        prevBorderLine.mergeWithMax(currentChildShape.getBorderLine(2));
                    }

                    // merge shapes
                    if (childrenShape == null) {
                        childrenShape = currentChildShape;
                        if (skip) {
                            childrenShape.mergeWith(currentChildShape);
                        }
                    } else {
                        childrenShape.mergeWith(currentChildShape);
                    }

                    // calculate connector shift
                    if (evenOutDegree) {
                        if (currentChildIndex == centerIndex) {
                            childConnectorDiff = currentChildShape.getConnectorY();
                        }
                        if (currentChildIndex == centerIndex + 1) {
                            childConnectorDiff = (childConnectorDiff + currentChildShape.getConnectorY()) * 0.5d;
                        }
                    } else {
                        if (currentChildIndex == centerIndex) {
                            childConnectorDiff = currentChildShape.getConnectorY();
                        }
                    }

                    // calculate edge layout
                    calcTargetEdgeLayout(null, currentChildShape, currentChildEdge);

                    // proceed with the next child
                    currentChildEdge = currentChildEdge.nextOutEdge();
                    currentChildIndex++;
                }

                // an edge is only left over when the loop was cut short
                if (currentChildEdge == null) {
                    double shiftX = 0d;
                    double shiftY;

                    // with skip set, every case falls through to the next one
                    switch (rootAlignment) {
                        case ALIGNMENT_CENTER:
                        default:
                            // place in the middle of the children
                            shiftY = (childrenShape.getMaxY() + childrenShape.getMinY()) * 0.5d - bbox.getCenterY();
                            if (!skip) break;
                        case ALIGNMENT_MEDIAN:
                            // place at the median connector
                            shiftY = childConnectorDiff - bbox.getCenterY();
                            if (!skip) break;
                        case ALIGNMENT_LEADING:
                            // place root aligned with first child
                            shiftY = childrenShape.getMinY() - bbox.getY();
                            if (!skip) break;
                        case ALIGNMENT_TRAILING:
                            // place root aligned with last child
                            shiftY = childrenShape.getMaxY() - bbox.getMaxY();
                            if (!skip) break;
                        case ALIGNMENT_TRAILING_OFFSET:
                            // place root behind the children
                            shiftY = childrenShape.getMaxY() - bbox.getMinY() + verticalDistance;
                            if (!skip) break;
                        case ALIGNMENT_LEADING_OFFSET:
                            // place root in front of the children
                            shiftY = childrenShape.getMinY() - bbox.getMaxY() - verticalDistance;
                            if (!skip) break;
                        case ALIGNMENT_TRAILING_ON_BUS:
                            // place root on the bus behind the children
                            shiftY = childrenShape.getMaxY() - bbox.getMinY() + verticalDistance;
                            // Besides the vertical offset, moves the root horizontally by the
                            // negated center x that graph reports for subtreeRoot.
                            shiftX = -graph.getCenterX(subtreeRoot);
                            if (!skip) break;
                        case ALIGNMENT_LEADING_ON_BUS:
                            // place root on the bus in front of the children
                            shiftY = childrenShape.getMinY() - bbox.getMaxY() - verticalDistance;
                            shiftX = -graph.getCenterX(subtreeRoot);
                            break;
                    }

                    // place root node
                    resultShape.move(shiftX, shiftY);
                    // merge shapes
                    resultShape.mergeWith(childrenShape);
                }
            }

            // calculate edge layout
            currentChildEdge = subtreeRoot.firstOutEdge();
            while (currentChildEdge != null) {
                currentChildShape = getSubtreeShape(currentChildEdge.target());
                calcSourceEdgeLayout(rootLayout, currentChildShape, currentChildEdge);
                resultShape.addEdgeSegments(graph, currentChildEdge);
                currentChildEdge = currentChildEdge.nextOutEdge();
                if (skip) return resultShape;
            }
        }
        // calculate parent edge layout
        if (subtreeRoot.firstInEdge() != null) {
            currentChildEdge = subtreeRoot.firstInEdge();
            EdgeLayout currentChildLayout = graph.getEdgeLayout(currentChildEdge);
            // Passes the placer's own graph as g together with the root's layout and the target
            // location supplied by the caller.
            calcParentConnector(graph, subtreeRoot, rootLayout, resultShape, currentChildEdge, currentChildLayout, targetLocation);
        }
        return resultShape;
    }

    /**
     * Adds target points to resultShape that describe how the edge from the parent enters this
     * subtree. targetLocation selects the approach, and the edge's target port constraint selects
     * the side of the root. updateConnectorShape runs after all points are added, on every path
     * that gets past the early return.
     */
    protected void calcParentConnector(LayoutGraph g, Node subtreeRoot, NodeLayout rootLayout, GenericTreeLayouter.SubtreeShape resultShape,
                                       Edge currentChildEdge, EdgeLayout currentChildLayout, byte targetLocation) {
        final boolean skip = AbstractRotatableNodePlacer.skipFlag;

        // For -1 and -2, no points are added and updateConnectorShape is not called. -2 is also
        // the value determineChildConnector returns for ROUTING_STRAIGHT.
        if (targetLocation == -2 || targetLocation == -1) {
            return;
        }
        // An edge without a target port constraint is handled as if it allowed any side.
        PortConstraint targetPc = PortConstraint.getTPC(g, currentChildEdge);
        if (targetPc == null) {
            targetPc = PortConstraint.create(PortConstraint.ANY_SIDE);
        }

        // The right and bottom edges of the root's layout, used as anchors for bends on the east
        // and south sides.
        final double rootLayoutX2 = rootLayout.getX() + rootLayout.getWidth();
        final double rootLayoutY2 = rootLayout.getY() + rootLayout.getHeight();
        // The margins are half and a quarter of each distance. With verticalDistance =
        // horizontalDistance = 40, d1 = d2 = 20 and d3 = d4 = 10.
        final double d1 = verticalDistance * 0.5d;
        final double d2 = horizontalDistance * 0.5d;
        final double d3 = verticalDistance * 0.25d;
        final double d4 = horizontalDistance * 0.25d;

        // with skip set, the cases fall through to the next one
        switch (childPlacement) {
            case PLACEMENT_VERTICAL_TO_LEFT:
                // Children lie left of the root here, so a bend at the shape's maxX + d2 lies past
                // the root's side of the subtree.
                switch (targetLocation) {
                    case 0:
                    case 3:
                        if (targetPc.isAtEast()) {
                            resultShape.addTargetPoint(resultShape.getMaxX() + d2, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtSouth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d1);
                                    resultShape.addTargetPoint(resultShape.getMaxX() + d2, resultShape.getConnectorY());
                                }
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d4, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtSouth()) {
                            // For a south port, the edge first drops d1 below the root at the
                            // connector's x, then turns to the right of the whole shape at
                            // connector height.
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d1);
                            resultShape.addTargetPoint(resultShape.getMaxX() + d2, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d4, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtWest()) {
                            // For a west port, the single bend lies a quarter of
                            // horizontalDistance left of the root, at connector height.
                            resultShape.addTargetPoint(rootLayout.getX() - d4, resultShape.getConnectorY());
                        }
                        if (targetLocation != 3) break;
                        // For targetLocation 3, two more points lead over the top of the subtree,
                        // d1 above minY, first at the connector's x and then at the shape's left
                        // edge.
                        resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMinY() - d1);
                        resultShape.addTargetPoint(resultShape.getMinX(), resultShape.getMinY() - d1);
                        if (!skip) break;
                    case 1:
                        // A west port for targetLocation 1 needs two bends: one d4 left of the
                        // root, then one d1 above the root at the connector's x.
                        if (targetPc.isAtNorth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                            if (skip) {
                                if (targetPc.isAtSouth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d1);
                                }
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d4, resultShape.getConnectorY());
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                                }
                            }
                        } else if (targetPc.isAtSouth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d1);
                            if (skip) {
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d4, resultShape.getConnectorY());
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                                }
                            }
                        } else if (targetPc.isAtWest()) {
                            resultShape.addTargetPoint(rootLayout.getX() - d4, resultShape.getConnectorY());
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                        }
                        if (!skip || !targetPc.isAtWest()) break;
                    // For targetLocation 2, the east and north choices go around the right side of
                    // the whole shape, as in case 0.
                    case 2:
                        if (targetPc.isAtEast()) {
                            resultShape.addTargetPoint(resultShape.getMaxX() + d2, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtNorth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                                    resultShape.addTargetPoint(resultShape.getMaxX() + d2, resultShape.getConnectorY());
                                }
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d4, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtNorth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                            resultShape.addTargetPoint(resultShape.getMaxX() + d2, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d4, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtWest()) {
                            resultShape.addTargetPoint(rootLayout.getX() - d4, resultShape.getConnectorY());
                        }
                        break;
                }
                if (!skip) break;

            // This mirrors PLACEMENT_VERTICAL_TO_LEFT. The children lie right of the root, so the
            // east bend hugs the root at rootLayoutX2 + d4, and the fallback bends go d2 past the
            // shape's left edge.
            case PLACEMENT_VERTICAL_TO_RIGHT:
                switch (targetLocation) {
                    case 0:
                    case 1:
                        if (targetPc.isAtEast()) {
                            resultShape.addTargetPoint(rootLayoutX2 + d4, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtSouth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d1);
                                    resultShape.addTargetPoint(resultShape.getMinX() - d2, resultShape.getConnectorY());
                                }
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtSouth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d1);
                            resultShape.addTargetPoint(resultShape.getMinX() - d2, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtWest()) {
                            resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                        }
                        if (targetLocation != 1) break;
                        // For targetLocation 1, the extra points run over the top of the subtree,
                        // d1 above minY, toward the shape's right edge.
                        resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMinY() - d1);
                        resultShape.addTargetPoint(resultShape.getMaxX(), resultShape.getMinY() - d1);
                        if (!skip) break;
                    // For targetLocation 3, an east port needs two bends, one d4 right of the root
                    // and one d1 above it.
                    case 3:
                        if (targetPc.isAtNorth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                            if (skip) {
                                if (targetPc.isAtSouth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d1);
                                }
                                if (targetPc.isAtEast()) {
                                    resultShape.addTargetPoint(rootLayoutX2 + d4, resultShape.getConnectorY());
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                                }
                            }
                        } else if (targetPc.isAtSouth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d1);
                            if (skip) {
                                if (targetPc.isAtEast()) {
                                    resultShape.addTargetPoint(rootLayoutX2 + d4, resultShape.getConnectorY());
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                                }
                            }
                        } else if (targetPc.isAtEast()) {
                            resultShape.addTargetPoint(rootLayoutX2 + d4, resultShape.getConnectorY());
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                        }
                        if (!skip || !targetPc.isAtEast()) break;
                    case 2:
                        if (targetPc.isAtEast()) {
                            resultShape.addTargetPoint(rootLayoutX2 + d4, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtNorth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                                    resultShape.addTargetPoint(resultShape.getMinX() - d2, resultShape.getConnectorY());
                                }
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(resultShape.getMinX() - d4, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtNorth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                            resultShape.addTargetPoint(resultShape.getMinX() - d2, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(resultShape.getMinX() - d4, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtWest()) {
                            resultShape.addTargetPoint(resultShape.getMinX() - d4, resultShape.getConnectorY());
                        }
                        break;
                }
                if (!skip) break;

            // With children below, a south bend only drops d3 (a quarter of verticalDistance)
            // under the root before turning to d2 left of the root.
            case PLACEMENT_HORIZONTAL_DOWNWARD:
                switch (targetLocation) {
                    case 0:
                        if (targetPc.isAtEast()) {
                            resultShape.addTargetPoint(rootLayoutX2 + d2, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtSouth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d3);
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                }
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtSouth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d3);
                            resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtWest()) {
                            resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                        }
                        if (!skip || !targetPc.isAtWest()) break;
                    case 1:
                        // For targetLocation 1, a west port bends d2 left of the root and then d1
                        // above the whole shape at the connector's x.
                        if (targetPc.isAtNorth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                            if (skip) {
                                if (targetPc.isAtSouth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d3);
                                }
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMinY() - d1);
                                }
                            }
                        } else if (targetPc.isAtSouth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d3);
                            if (skip) {
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMinY() - d1);
                                }
                            }
                        } else if (targetPc.isAtWest()) {
                            resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                            resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMinY() - d1);
                        }
                        if (!skip || !targetPc.isAtWest()) break;
                    case 2:
                    case 3:
                        // Cases 2 and 3 share the side handling. An east port bends d2 right of
                        // the root and then d1 above the shape.
                        if (targetPc.isAtEast()) {
                            resultShape.addTargetPoint(rootLayoutX2 + d2, resultShape.getConnectorY());
                            resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMinY() - d1);
                            if (skip) {
                                if (targetPc.isAtNorth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                                }
                                if (targetPc.isAtSouth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d3);
                                }
                            }
                        } else if (targetPc.isAtNorth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d1);
                            if (skip) {
                                if (targetPc.isAtSouth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d3);
                                }
                            }
                        } else if (targetPc.isAtSouth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d3);
                        }
                        if (targetLocation == 2) {
                            // For targetLocation 2, the edge also passes d2 left of the shape's
                            // minX, first at connector height and then down at the shape's maxY.
                            resultShape.addTargetPoint(resultShape.getMinX() - d2, resultShape.getConnectorY());
                            resultShape.addTargetPoint(resultShape.getMinX() - d2, resultShape.getMaxY());
                        }
                        break;
                }
                if (!skip) break;

            // This mirrors PLACEMENT_HORIZONTAL_DOWNWARD vertically. The north bend uses the short
            // d3 above the root, and the far-side bends go d1 below the shape's maxY.
            case PLACEMENT_HORIZONTAL_UPWARD:
                switch (targetLocation) {
                    case 2:
                        if (targetPc.isAtEast()) {
                            resultShape.addTargetPoint(rootLayoutX2 + d2, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtNorth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d3);
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                }
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtNorth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d3);
                            resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                            if (skip) {
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                }
                            }
                        } else if (targetPc.isAtWest()) {
                            resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                        }
                        if (!skip || !targetPc.isAtWest()) break;
                    case 1:
                        if (targetPc.isAtNorth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d3);
                            if (skip) {
                                if (targetPc.isAtSouth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMaxY() + d1);
                                }
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMaxY() + d1);
                                }
                            }
                        } else if (targetPc.isAtSouth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMaxY() + d1);
                            if (skip) {
                                if (targetPc.isAtWest()) {
                                    resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMaxY() + d1);
                                }
                            }
                        } else if (targetPc.isAtWest()) {
                            resultShape.addTargetPoint(rootLayout.getX() - d2, resultShape.getConnectorY());
                            resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMaxY() + d1);
                        }
                        if (!skip || !targetPc.isAtWest()) break;
                    case 0:
                    case 3:
                        if (targetPc.isAtEast()) {
                            resultShape.addTargetPoint(rootLayoutX2 + d2, resultShape.getConnectorY());
                            resultShape.addTargetPoint(resultShape.getConnectorX(), resultShape.getMaxY() + d1);
                            if (skip) {
                                if (targetPc.isAtNorth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d3);
                                }
                                if (targetPc.isAtSouth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d1);
                                }
                            }
                        } else if (targetPc.isAtNorth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayout.getY() - d3);
                            if (skip) {
                                if (targetPc.isAtSouth()) {
                                    resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d1);
                                }
                            }
                        } else if (targetPc.isAtSouth()) {
                            resultShape.addTargetPoint(resultShape.getConnectorX(), rootLayoutY2 + d1);
                        }
                        if (targetLocation == 0) {
                            // For targetLocation 0, the edge passes d2 left of the shape's minX,
                            // at connector height and then at the shape's minY.
                            resultShape.addTargetPoint(resultShape.getMinX() - d2, resultShape.getConnectorY());
                            resultShape.addTargetPoint(resultShape.getMinX() - d2, resultShape.getMinY());
                        }
                        break;
                }
                break;
        }
        resultShape.updateConnectorShape();
    }

    /**
     * Only removes the edge's bends. rootLayout and subtreeShape are not read. placeSubtree calls
     * this with a null rootLayout for each child edge during packing, so no edge keeps bends from
     * an earlier layout.
     */
    protected void calcTargetEdgeLayout(NodeLayout rootLayout, GenericTreeLayouter.SubtreeShape subtreeShape, Edge edge) {
        EdgeLayout el = graph.getEdgeLayout(edge);
        el.clearPoints();
    }

    /**
     * Rebuilds one child edge's bends from the root's absolute source point and the child's
     * connector, then appends the child shape's target points, which include those added by
     * calcParentConnector.
     */
    protected void calcSourceEdgeLayout(NodeLayout rootLayout, final GenericTreeLayouter.SubtreeShape subtreeShape, Edge edge) {
        final boolean skip = AbstractRotatableNodePlacer.skipFlag;

        // Returns before clearing or appending anything. After placeSubtree the edge already has
        // no bends, so it stays a straight segment and ignores the child's target points.
        if(routingStyle == ROUTING_STRAIGHT)
            return;

        final EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
        edgeLayout.clearPoints();

        switch(routingStyle) {

            // Example with a row of children: the source is at x = 100 and the child connector at
            // x = 30. The bends are (100, 0) and (30, 0), down to the bus, along it, then into the
            // child's target points.
            case ROUTING_FORK: {
                YPoint sourceConnectorAbs = graph.getSourcePointAbs(edge);

                if (childPlacement == PLACEMENT_HORIZONTAL_DOWNWARD
                    || childPlacement == PLACEMENT_HORIZONTAL_UPWARD) {
                    edgeLayout.addPoint(sourceConnectorAbs.x, 0);
                    edgeLayout.addPoint(subtreeShape.getConnectorX(), 0);
                    if (!skip) {
                        subtreeShape.appendTargetPoints(edgeLayout);
                        return;
                    }
                }
                // For a column of children, the fork runs along the bus x = 0: first at the
                // source's y, then at the child connector's y.
                edgeLayout.addPoint(0, sourceConnectorAbs.y);
                edgeLayout.addPoint(0, subtreeShape.getConnectorY());
                if (!skip) {
                    subtreeShape.appendTargetPoints(edgeLayout);
                    return;
                }
            }
            // with skip set, continue with the fork at root routing

            case ROUTING_FORK_AT_ROOT: {

                // Puts a single bend next to the root instead of on the bus.
                YPoint sourceConnectorAbs = graph.getSourcePointAbs(edge);

                if (childPlacement == PLACEMENT_HORIZONTAL_DOWNWARD
                    || childPlacement == PLACEMENT_HORIZONTAL_UPWARD) {
                    // Example: source (100, -30) and child connector x = 30 give one bend at (30,
                    // -30). The edge runs level with the source, then turns straight toward the
                    // child.
                    edgeLayout.addPoint(subtreeShape.getConnectorX(), sourceConnectorAbs.y);
                    if (skip) edgeLayout.addPoint(sourceConnectorAbs.x, subtreeShape.getConnectorY());
                } else {
                    // For a column of children, the bend sits at the source's x and the child
                    // connector's y.
                    edgeLayout.addPoint(sourceConnectorAbs.x, subtreeShape.getConnectorY());
                }
                subtreeShape.appendTargetPoints(edgeLayout);
            }
            break;

            default: {
                // Poly-line and unknown styles add no bends of their own, so the edge goes
                // straight from its source to the first target point.
                subtreeShape.appendTargetPoints(edgeLayout);
            }
            break;
        }
    }

    /**
     * Gets the placement for child nodes.
     */
    public byte getChildPlacement() {
        return childPlacement;
    }

    /**
     * Specifies the placement for child nodes.
     */
    public void setChildPlacement(byte childPlacement) {
        // Also changes which comparator createComparator returns and what determineChildConnector
        // reports. It takes effect at the next placeSubtree call.
        this.childPlacement = childPlacement;
    }

    /**
     * Gets the root alignment of the subtree.
     */
    public byte getRootAlignment() {
        return rootAlignment;
    }

    /**
     * Specifies the root alignment of the subtree.
     */
    public void setRootAlignment(byte rootAlignment) {
        // An unknown value behaves as ALIGNMENT_CENTER in placeSubtree.
        this.rootAlignment = rootAlignment;
    }

    protected byte determineChildConnector(Node parent) {
        // Reports -2 for straight routing, and the raw childPlacement otherwise. Values 0 to 3
        // line up with the targetLocation cases in calcParentConnector.
        return (routingStyle == ROUTING_STRAIGHT) ? -2 : (childPlacement);
    }

    /**
     * Gets the style used for edge routing.
     */
    public byte getRoutingStyle() {
        return routingStyle;
    }

    /**
     * Specifies the style used for edge routing.
     */
    public void setRoutingStyle(byte routingStyle){
        // Switching to or from ROUTING_STRAIGHT also changes determineChildConnector's result.
        this.routingStyle = routingStyle;
    }

    /**
     * Gets the vertical distance between parent and child node.
     */
    public double getVerticalDistance() {
        return verticalDistance;
    }

    /**
     * Specifies the vertical distance between parent and child node.
     */
    public void setVerticalDistance(double verticalDistance) {
        // Besides the gap, this scales the d1 and d3 margins in calcParentConnector and the
        // vertical offsets of the offset alignments in column placements.
        this.verticalDistance = verticalDistance;
    }

    /**
     * Gets the horizontal distance between parent and child node.
     */
    public double getHorizontalDistance() {
        return horizontalDistance;
    }

    /**
     * Specifies the horizontal distance between parent and child node.
     */
    public void setHorizontalDistance(double horizontalDistance) {
        // Besides the gap, this scales the d2 and d4 margins in calcParentConnector and the
        // horizontal offsets of the offset alignments in row placements.
        this.horizontalDistance = horizontalDistance;
    }

    public Comparator createComparator() {
        // Vertical placements order child edges by the targets' center y, and any other placement
        // orders them by center x. Every placer returns the same two static instances.
        return (childPlacement != PLACEMENT_HORIZONTAL_DOWNWARD &&
                childPlacement != PLACEMENT_HORIZONTAL_UPWARD)?
                yOrderComparator:xOrderComparator;
    }
    private final static Comparator yOrderComparator =
          new CenterCoordinateComparator(true);
    private final static Comparator xOrderComparator =
          new CenterCoordinateComparator(false);

    /**
     * Orders edges by the center coordinate of their target nodes, using the LayoutGraph that the
     * first edge belongs to.
     */
    static final class CenterCoordinateComparator implements Comparator {
        private final boolean useY;
        /**
         * Multiplies every result. It is 1 by default, and -1 reverses the order.
         */
        private int sign = 1;

        public int getSign() {
            return sign;
        }

        public void setSign(int sign) {
            this.sign = sign;
        }

        CenterCoordinateComparator(boolean useY) {
            this.useY = useY;
        }

        /**
         * Example: targets centered at x = 10 and x = 50 give diff -40, so the result is -1 and
         * the first edge sorts first. Edges with equal centers compare as 0.
         */
        public int compare(final Object o1, final Object o2) {
            final Edge e1 = (Edge)o1;
            final Edge e2 = (Edge)o2;
            final LayoutGraph g = (LayoutGraph)e1.getGraph();
            double diff;
            if (useY) {
                diff = g.getCenterY(e1.target()) - g.getCenterY(e2.target());
                if (AbstractRotatableNodePlacer.skipFlag)
                    diff = g.getCenterX(e1.target()) - g.getCenterX(e2.target());
            } else {
                diff = g.getCenterX(e1.target()) - g.getCenterX(e2.target());
            }
            // Only the sign of the double difference is returned, which avoids truncating small
            // differences when converting to int. A NaN difference yields 0.
            return sign* (diff > 0 ? 1 : (diff < 0 ? -1 : 0));
        }
    }
}
