/*
 * Places a node's children in two lines below it and then hands the parent and its children to the
 * configured RootAlignment. placeSubtree handles the first child on its own, then walks the
 * remaining out-edges two at a time. Each new subtree is shifted against the childrenRight border
 * line, which builds up from everything placed so far, and its edge is routed. Every child and the
 * parent feed running minY and maxY bounds, which become a border line on the parent shape.
 * addParentConnectors ends every call and chooses router calls by the incoming direction and the
 * port constraint side.
 */
package y.layout.tree;

import y.base.Edge;
import y.base.Node;
import y.geom.BorderLine;
import y.layout.PortConstraint;

/**
 * This class provides functionality for a simple tree layout style.
 * It places the children of a node alternately in two lines below it
 * and the node itself above them according to its {@link RootAlignment}.
 */
public class DoubleLinePlacer extends AbstractRotatableNodePlacer
{
    /**
     * Set to CENTER by the matrix constructor, which the no-argument constructor delegates to;
     * read in placeSubtree only for nodes that have children.
     */
    private RootAlignment rootAlignment;

    /**
     * Creates a new instance of {@link y.layout.tree.DoubleLinePlacer}.
     */
    public DoubleLinePlacer()
    {
        this(Matrix.DEFAULT);
    }

    /**
     * Creates a new instance of {@link y.layout.tree.DoubleLinePlacer}
     * that uses the given transformation matrix.
     */
    public DoubleLinePlacer(final Matrix matrix)
    {
        super(matrix);

        // set default values
        rootAlignment = RootAlignment.CENTER;
    }

    /**
     * Returns the same value, 0, for every node, whatever its degree or position.
     */
    protected byte determineChildConnector(final Node rootNode)
    {
        return 0;
    }


    /**
     * The first child's router start y, read before any later child is handled, becomes the y of
     * the border line added to the parent at the end.
     */
    protected f placeSubtree(final Node rootNode, final byte childConnectorDirection)
    {
        final Node firstChild;

        final f parentNode = createRootNodeShape(rootNode);
        // A leaf skips all border-line work, but addParentConnectors still runs so that its
        // incoming side is handled.
        if (rootNode.outDegree() == 0) {
            // There are no children, so just return the root node.
            addParentConnectors(rootNode, childConnectorDirection, parentNode);
            return parentNode;
        }

        // left stays a constant 0 line that each child is measured against, childrenRight gathers
        // the region of the children already placed, and childrenRightMax is handed to each placed
        // child through m().
        final BorderLine left = new BorderLine(0);
        final BorderLine childrenRight = new BorderLine(0);
        final BorderLine childrenRightMax = new BorderLine(left.getMaxValue());

        parentNode.b(left, spacing);
        parentNode.g();

        // These start at the extreme doubles so that the first Math.min or Math.max takes the
        // first real value; afterwards they span the i() values of all children and the parent's
        // c() and f().
        double minY                  = Double.MAX_VALUE;
        double maxY                  = -Double.MAX_VALUE;

        final Edge firstEdge = rootNode.firstOutEdge();
        firstChild = (firstEdge.target());

        // The first child starts the upper line.

        final f firstChildShape = createSubtreeShape(firstChild);

        firstChildShape.n();
        firstChildShape.d(left, (spacing / 2.0));
        firstChildShape.c(childrenRight, (spacing / 2.0));

        c._b firstEdgeRouter = b(firstEdge, firstChildShape);
        firstEdgeRouter.h(0);
        firstEdgeRouter.f();

        minY = Math.min(minY, firstChildShape.i());
        maxY = Math.max(maxY, firstChildShape.i());

        final double firstEdgeRouterStartY                = firstEdgeRouter.h().getY();

        firstChildShape.n();
        firstChildShape.g(childrenRight);

        firstChildShape.m(childrenRightMax);

        // Holds the shape most recently added to the first child's line; each pair reads its m()
        // value to build siblingLeftBorder.
        f leftSibling = firstChildShape;

        // The remaining children are taken in pairs: the first of each pair is placed
        // below its upper neighbours, the second one joins the upper line.
        for (Edge sibling1 = rootNode.firstOutEdge(); sibling1 != null; ) {
            // Trace with children A, B, C, D: A is placed first; pass one uses B as pivot and C as
            // rightSibling and moves to C; pass two uses D as pivot with no rightSibling and sets
            // sibling1 to null, which ends the loop. With A, B, C the second pass finds no
            // sibling2 and breaks, so the first, third and fifth children form one line and the
            // second and fourth the other.
            final Edge sibling2 = sibling1.nextOutEdge();
            if (sibling2 != null) {
                final Edge sibling3 = sibling2.nextOutEdge();
                final f pivot = createSubtreeShape(sibling2.target());
                final f rightSibling;
                final BorderLine siblingLeftBorder;
                // With a following edge the constant border takes the larger of both neighbours'
                // m() values; without one, only the left neighbour's value counts.
                if (sibling3 != null) {
                    rightSibling = createSubtreeShape(sibling3.target());
                    rightSibling.d(left, (spacing / 2.0));
                    siblingLeftBorder = new BorderLine(Math.max(leftSibling.m(),rightSibling.m()));
                }
                else {
                    rightSibling = null;
                    siblingLeftBorder = new BorderLine(leftSibling.m());
                }
                // The shift below is the nearer of two distances from childrenRight, to the
                // pivot's b(3) line and to a segment from left's maximum to the border's maximum
                // at pivot.i(), less half the spacing: distances 40 and 25 with spacing 20 give 25
                // - 10 = 15.
                pivot.d(siblingLeftBorder, (spacing / 2.0));
                // move the pivot by keeping a safety distance to the border of the previous children
                pivot.f(
                    Math.min(
                        (childrenRight.getDistanceTo(pivot.b(3))),
                        (childrenRight.getDistanceTo(new BorderLine(left.getMaxValue(), siblingLeftBorder.getMaxValue(), pivot.i()))))
                    - spacing / 2.0
                );

                // Writing pivot.i() over the same interval means later pivots measure their
                // distance against this one as well.
                childrenRight.setMaxValue(left.getMaxValue(), siblingLeftBorder.getMaxValue(), pivot.i());
                // rightSibling is null only on the last pass when the child count is even.
                if (rightSibling != null)
                {
                    rightSibling.c(childrenRight, spacing / 2.0);

                    c._b edgeRouter2 = b(sibling3, rightSibling);
                    edgeRouter2.h(0);
                    edgeRouter2.f();

                    minY = Math.min(minY, rightSibling.i());
                    maxY = Math.max(maxY, rightSibling.i());

                    rightSibling.n();
                    rightSibling.g(childrenRight);
                    rightSibling.m(childrenRightMax);
                    firstChildShape.b(rightSibling);
                }
                c._b firstEdgeRouter2 = b(sibling2, pivot);
                firstEdgeRouter2.h(0);
                firstEdgeRouter2.f();

                minY = Math.min(minY, pivot.i());
                maxY = Math.max(maxY, pivot.i());

                pivot.n();
                pivot.m(childrenRightMax);
                pivot.g(childrenRight);
                firstChildShape.b(pivot);
                // When rightSibling is null, sibling1 also becomes null and the loop ends, so a
                // null leftSibling is never read.
                leftSibling = rightSibling;
                sibling1 = sibling3;
            } else {

                break;
            }
        }
        // Runs only after every child is placed; createdChildren is a member not declared in this
        // class.
        rootAlignment.b(
           parentNode,
           createdChildren,
           spacing / 2.0);

        minY = Math.min(minY, parentNode.c());
        maxY = Math.max(maxY, parentNode.f());

        // Example: child i() values 10 and 70 with a parent c() of 0 and f() of 40 give a line
        // spanning 0 to 70.
        parentNode.f(new BorderLine(minY, maxY, firstEdgeRouterStartY));
        parentNode.b(firstChildShape);
        addParentConnectors(rootNode, childConnectorDirection, parentNode);

        return parentNode;

    }

    private void addParentConnectors(final Node rootNode,
        final byte childConnectorDirection, final f parentNode)
    {
        // The router and the first n() call come before the in-edge check, so a root without
        // incoming edges still gets both.
        final c._c parentNodeEdgeRouter = b(rootNode, parentNode);
        parentNode.n();

        if(rootNode.firstInEdge() == null) {
            return;
        }

        //apply node port
        final PortConstraint pcon = getPortConstraint(rootNode);
        // Each direction case ends with one index-1 call (h, b, d or g), then n() and return; any
        // other direction value only calls n().
        switch(childConnectorDirection) {
            case 0:
                switch(pcon.getSide()) {
                    case PortConstraint.SOUTH:
                        parentNodeEdgeRouter.f(0, true);
                        parentNodeEdgeRouter.d(0, true);
                        break;
                    case PortConstraint.EAST:
                        parentNodeEdgeRouter.d(0, true);
                        break;
                    case PortConstraint.WEST:
                        parentNodeEdgeRouter.b(0, true);
                        break;
                    default:
                        break;
                }
                parentNodeEdgeRouter.h(1);
                parentNode.n();
                return;

            case 1:
                switch(pcon.getSide()) {
                    case PortConstraint.SOUTH:
                        parentNodeEdgeRouter.f(0, true);
                        parentNodeEdgeRouter.d(0, true);
                        parentNodeEdgeRouter.e(0, true);
                        break;
                    case PortConstraint.EAST:
                        parentNodeEdgeRouter.d(0, true);
                        parentNodeEdgeRouter.e(0, true);
                        break;
                    case PortConstraint.WEST:
                        parentNodeEdgeRouter.b(0, true);
                        parentNodeEdgeRouter.e(0, true);
                        break;
                    default:
                        parentNodeEdgeRouter.e(0, true);
                        break;
                }
                parentNodeEdgeRouter.b(1);
                parentNode.n();
                return;

            case 2:
                switch(pcon.getSide()) {
                    case PortConstraint.SOUTH:
                        parentNodeEdgeRouter.f(0, true);
                        parentNodeEdgeRouter.d(0, true);
                        parentNodeEdgeRouter.e(0, true);
                        parentNodeEdgeRouter.d(1, true);
                        break;
                    case PortConstraint.EAST:
                        parentNodeEdgeRouter.d(0, true);
                        parentNodeEdgeRouter.e(0, true);
                        parentNodeEdgeRouter.d(1, true);
                        break;
                    case PortConstraint.WEST:
                        parentNodeEdgeRouter.b(0, true);
                        parentNodeEdgeRouter.e(0, true);
                        parentNodeEdgeRouter.b(1, true);
                        break;
                    default:
                        parentNodeEdgeRouter.e(0, true);
                        parentNodeEdgeRouter.b(1, true);
                        break;
                }
                parentNodeEdgeRouter.d(1);
                parentNode.n();
                return;

            case 3:
                // In this direction NORTH has its own branch, while WEST falls into the default.
                switch(pcon.getSide()) {
                    case PortConstraint.NORTH:
                        parentNodeEdgeRouter.e(0, true);
                        break;
                    case PortConstraint.SOUTH:
                        parentNodeEdgeRouter.f(0, true);
                        parentNodeEdgeRouter.b(0, true);
                        parentNodeEdgeRouter.e(0, true);
                        break;
                    case PortConstraint.EAST:
                        parentNodeEdgeRouter.d(0, true);
                        parentNodeEdgeRouter.e(0, true);
                        break;
                    default:
                        parentNodeEdgeRouter.b(0, true);
                        parentNodeEdgeRouter.e(0, true);
                        break;
                }
                parentNodeEdgeRouter.g(1);
                parentNode.n();
                return;

            default:
                parentNode.n();
                return;
        }
    }

    /**
     * Gets a value describing the horizontal placement preference of parent nodes
     * over their respective children.
     * @return A constant describing the horizontal
     * placement of parent nodes over their respective children,
     * by default {@link RootAlignment#CENTER}.
     */
    public RootAlignment getRootAlignment()
    {
        return rootAlignment;
    }

    /**
     * Sets a value describing the horizontal placement preference of parent nodes
     * over their respective children.
     *
     * @param value A constant describing the horizontal placement of parent nodes
     * over their respective children, by default {@link RootAlignment#CENTER}.
     */
    public void setRootAlignment(RootAlignment value)
    {
        // The value is stored as given; a null is dereferenced at the alignment step of
        // placeSubtree once a node with children is placed.
        this.rootAlignment = value;
    }
}
