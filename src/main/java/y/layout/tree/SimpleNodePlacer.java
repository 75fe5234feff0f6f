/*
 * Places a node's child subtrees one after another in out-edge order, aligns the root over them
 * with the configured RootAlignment, and routes every child edge through one shared bus point.
 * placeSubtree runs in order: it builds and positions each child shape against two BorderLines,
 * lets rootAlignment place the root against createdChildren, and derives the bus point. It then
 * connects each child edge to that point, merges the children and a bounding line into the root
 * shape, and finally applies the incoming port constraint. The createBus flag changes both the
 * root offset and the bus point height.
 */
package y.layout.tree;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.PortConstraint;

/**
 * Node placer that places the children of a node next to each other in a row and connects
 * their edges through a common bus point.
 */
public class SimpleNodePlacer extends AbstractRotatableNodePlacer {
  private AbstractRotatableNodePlacer.RootAlignment rootAlignment;
  /**
   * Defaults to false.
   */
  private boolean createBus;
  /**
   * Creates an instance of this placer.
   */
  public SimpleNodePlacer() {
    this(AbstractRotatableNodePlacer.Matrix.DEFAULT);
  }

  /**
   * Creates an instance of this placer with the given matrix.
   * @param matrix the orientation of the bus
   */
  public SimpleNodePlacer( AbstractRotatableNodePlacer.Matrix matrix ) {
    // Without an explicit alignment, TRAILING is used.
    this(matrix, AbstractRotatableNodePlacer.RootAlignment.TRAILING);
  }

  /**
   * Creates an instance of this placer with the given matrix and root alignment.
   * @param matrix the orientation of the bus
   * @param rootAlignment the alignment of the root node relative to its children
   */
  public SimpleNodePlacer( AbstractRotatableNodePlacer.Matrix matrix, AbstractRotatableNodePlacer.RootAlignment rootAlignment ) {
    super(matrix);
    this.rootAlignment = rootAlignment;
  }

  /**
   * Retrieves the <code>RootAlignment</code> to use with this placer.
   */
  public AbstractRotatableNodePlacer.RootAlignment getRootAlignment() {
    return rootAlignment;
  }

  /**
   * Specifies the <code>RootAlignment</code> to use with this placer.
   */
  public void setRootAlignment( AbstractRotatableNodePlacer.RootAlignment rootAlignment ) {
    this.rootAlignment = rootAlignment;
  }

  /**
   * Every child gets connector code 0, whatever the child.
   */
  protected byte determineChildConnector(Node child) {
    return 0;
  }

  public boolean isCreateBus() {
    return createBus;
  }

  public void setCreateBus(boolean createBus) {
    this.createBus = createBus;
  }

  protected f placeSubtree(Node node, byte parentEdgeDirection) {
    f result = createRootNodeShape(node);
    if (node.outDegree() == 0) {
      applyPortConstraints(node, parentEdgeDirection, result);
      return result;
    }
    // With createBus, the root is shifted by an extra spacing. For m() = 30 and spacing = 20, the
    // argument is -50 instead of -30.
    if (createBus) {
      result.c(-result.m()-spacing);
    } else result.c(-result.m());

    // Both lines start at 0 across the whole axis. Each child is placed against leftBus and
    // rightBus with spacing and then merged into rightBus, so it is positioned relative to the
    // children placed before it.
    BorderLine rightBus = new BorderLine(-Double.MAX_VALUE,Double.MAX_VALUE,0d);
    BorderLine leftBus = new BorderLine(-Double.MAX_VALUE,Double.MAX_VALUE,0d);
    f first = null, last = null;
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      Edge childEdge = ec.edge();
      Node childNode = childEdge.target();
      f childShape = createSubtreeShape(childNode);
      // first and last keep the first and last child shapes in edge order for the bounding line
      // built after the loop.
      if (first == null) first = childShape;
      last = childShape;
      childShape.d(leftBus,spacing);
      childShape.c(rightBus,spacing);
      childShape.g(rightBus);
      childShape.n();
      childShape.g();
    }
    // A null RootAlignment, which setRootAlignment accepts, makes this line throw a
    // NullPointerException.
    rootAlignment.b(result, createdChildren, spacing);
    result.g();
    // With createBus, the bus point sits at leftBus's maximum. Otherwise it is lifted by half of
    // result.b(): a maximum of 100 with b() = 40 gives y = 80.
    c._d busPoint;
    if (createBus) busPoint = new c._d(
        new YPoint(0,leftBus.getMaxValue())
    );
    else busPoint = new c._d(
        new YPoint(0,leftBus.getMaxValue()-result.b()/2d)
    );
    // Runs a second pass so that every edge uses the bus point, which is known only after all
    // children are placed and the root is aligned.
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      Edge childEdge = ec.edge();
      Node childNode = childEdge.target();
      f childShape = createSubtreeShape(childNode);
      c._b con = b(childEdge, childShape);
      con.f(busPoint);
      con.h(1);
      con.g(0);
      con.g();
    }
    result.b(createdChildren);
    // The line runs from the lesser of result.c() and first.i() to the greater of result.f() and
    // last.i(). The guard matters only when no child was seen.
    if (first != null)
    result.f(new BorderLine(
        Math.min(result.c(),first.i()),
        Math.max(result.f(),last.i()),
        first.r()));
    applyPortConstraints(node, parentEdgeDirection, result);
    return result;
  }

  private void applyPortConstraints(Node node, byte parentEdgeDirection, f result) {
    // A root has no incoming edge, so its shape is returned without port handling.
    if (node.firstInEdge() == null) return;
    PortConstraint pc = getPortConstraint(node);
    c._c con = b(node,result);
    // Each direction first applies side-specific calls and then one call that does not depend on
    // the side. For direction 1 with side NORTH, the default adds con.e(1,true) and then con.b(1)
    // follows.
    switch (parentEdgeDirection) {
      case 0:
        switch (pc.getSide()) {
          case PortConstraint.WEST:
            con.b(0,true);
            break;
          case PortConstraint.SOUTH:
            con.f(0,true);
            con.b(0,true);
            break;
          case PortConstraint.EAST:
            con.d(0,true);
            break;
        }
        con.h(1);
        break;
      case 1:
        switch (pc.getSide()) {
          case PortConstraint.SOUTH:
            con.f(0,true);
            con.b(0,true);
            con.e(1,true);break;
          case PortConstraint.EAST:
            con.d(0,true);
            con.e(1,true);break;
          case PortConstraint.WEST:
            con.b(0,true);
            con.e(1,true);break;
          default:
            con.e(1,true);break;
        }
        con.b(1);
        break;
      case 2:
        switch (pc.getSide()) {
          case PortConstraint.NORTH:
            con.e(0,true);
            con.b(1,true);
            break;
          case PortConstraint.SOUTH:
            con.f(0,true);
            con.b(1,true);break;
          case PortConstraint.EAST:
            con.d(0,true);
            con.e(0,true);
            con.b(1,true);break;
          default:
            con.b(1,true);break;
        }
        con.d(1);
        break;
      case 3:
        switch (pc.getSide()) {
          case PortConstraint.NORTH:
            con.e(0,true);
            break;
          case PortConstraint.SOUTH:
            con.f(0,true);
            break;
          case PortConstraint.EAST:
            con.d(0,true);con.e(1,true);
            break;
        }
        con.g(1);
        break;
    }
    // Runs whether or not any side case matched.
    result.n();
  }

}
