/*
 * Builds a parent's shape by merging each child's shape into it and routing each out-edge, and
 * computes no offsets for the children. addParentConnectors then chooses router calls by the
 * incoming direction and the node's port constraint side. createProcessor returns a processor
 * whose preProcess maps every descendant of the given root to this same placer instance, so the
 * whole subtree below that root is handled by it.
 */
package y.layout.tree;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * This class provides functionality for a simple tree layout style.
 * It leaves the subtrees of the children where they are and only merges
 * their shapes and routes the edges to them.
 * Its processor assigns this placer to all descendants of the current root.
 */
public class FreePlacer extends AbstractRotatableNodePlacer
{
    /**
     * Creates a new instance of {@link y.layout.tree.FreePlacer}
     */
    public FreePlacer()
    {
        // This class offers only this constructor, which uses the default matrix.
        super(Matrix.DEFAULT);
    }

    protected byte determineChildConnector(final Node rootNode)
    {
        // Returns -2 for every node, regardless of its edges.
        return -2;
    }

    protected f placeSubtree(final Node rootNode, final byte childConnectorDirection)
    {
        final f parentNode = createRootNodeShape(rootNode);

        // A leaf skips the merge loop but still gets its parent connectors.
        if (rootNode.outDegree() == 0) {
            // There are no children, so just return the root node.
            addParentConnectors(rootNode, childConnectorDirection, parentNode);
            return parentNode;
        }

        // Out-edges are visited in list order; each child shape is merged into the parent before
        // its router is created, and no shift is computed for it.
        for (EdgeCursor ec = rootNode.outEdges(); ec.ok(); ec.next() ) {
            final Edge sibling1 = ec.edge();
            final f pivot = createSubtreeShape(sibling1.target());

            parentNode.b(pivot);
            c._b edgeRouter2 = b(sibling1, pivot);
            edgeRouter2.h(0);
            pivot.n();

            edgeRouter2.f();

        }


        addParentConnectors(rootNode, childConnectorDirection, parentNode);

        return parentNode;

    }

    private void addParentConnectors(final Node rootNode,
        final byte childConnectorDirection, final f parentNode)
    {
        // The check comes before the router is created, so a node without incoming edges gets
        // neither a router nor an n() call.
        if(rootNode.firstInEdge() == null) {
            return;
        }
        final PortConstraint pcon = getPortConstraint(rootNode);

        final c._c parentNodeEdgeRouter = b(rootNode, parentNode);
        // Each numbered case ends with one index-1 call (h, b, d or g), then n() and return; other
        // values, such as -2, go past the switch to the final n().
        switch(childConnectorDirection) {
            case 0:
                switch(pcon.getSide()) {
                    case PortConstraint.SOUTH:
                        parentNodeEdgeRouter.f(0, true);
                        parentNodeEdgeRouter.b(0, true);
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
                // For this direction NORTH and WEST both add e(1, true), and SOUTH and WEST add an
                // index-0 call.
                switch(pcon.getSide()) {
                    case PortConstraint.NORTH:
                        parentNodeEdgeRouter.e(1, true);
                        break;
                    case PortConstraint.SOUTH:
                        parentNodeEdgeRouter.f(0, true);
                        break;
                    case PortConstraint.WEST:
                        parentNodeEdgeRouter.b(0, true);
                        parentNodeEdgeRouter.e(1, true);
                        break;
                    default:
                        break;
                }
                parentNodeEdgeRouter.b(1);
                parentNode.n();
                return;

            case 2:
                switch(pcon.getSide()) {
                    case PortConstraint.NORTH:
                        parentNodeEdgeRouter.e(0, true);
                        parentNodeEdgeRouter.b(1, true);
                        break;
                    case PortConstraint.EAST:
                        parentNodeEdgeRouter.d(0, true);
                        break;
                    case PortConstraint.WEST:
                        parentNodeEdgeRouter.b(1, true);
                        break;
                    default:
                        break;
                }
                parentNodeEdgeRouter.d(1);
                parentNode.n();
                return;

            case 3:
                switch(pcon.getSide()) {
                    case PortConstraint.NORTH:
                        parentNodeEdgeRouter.e(0, true);
                        break;
                    case PortConstraint.SOUTH:
                        parentNodeEdgeRouter.f(0, true);
                        break;
                    case PortConstraint.EAST:
                        parentNodeEdgeRouter.d(0, true);
                        parentNodeEdgeRouter.e(1, true);
                        break;
                    default:
                        break;
                }
                parentNodeEdgeRouter.g(1);
                parentNode.n();
                return;

        }
        // Reached only for direction values outside 0 to 3.
        parentNode.n();
    }

    public Processor createProcessor(final GenericTreeLayouter layouter,
                                     final LayoutGraph layoutGraph,
                                     final Node currentRoot) {
        return new Processor() {
            public void preProcess(final DataMap placerMap, final DataMap childConnectorDirections,
                                   final DataMap subtreeShapes) {
                // currentRoot itself is not written to placerMap; only the nodes below it are.
                assignPlacer(currentRoot, placerMap);
            }

            // Depth-first recursion over out-edges with no visited set, so it relies on the graph
            // below node being acyclic; on a tree each descendant is written once, and
            // FreePlacer.this makes them all share this instance and its settings.
            private void assignPlacer(final Node node, final DataMap placerMap) {
                for(Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    placerMap.set(e.target(), FreePlacer.this);
                    assignPlacer(e.target(), placerMap);
                }
            }

            public void postProcess() {

            }
        };
    }
}
