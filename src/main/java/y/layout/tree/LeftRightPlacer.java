/*
 * Places a node's children alternately on a left and a right side of a shared bus, and optionally
 * puts the last child in a bottom slot. determineChildConnectors and placeSubtree walk the
 * out-edges in the same order with the same rule: the first child goes left, sides then alternate,
 * and the last child goes to the bottom when placeLastOnBottom is set. This keeps the connector
 * chosen for each child in step with where it is placed. placeSubtree grows four BorderLines as
 * children are placed, so each new child is positioned against the earlier ones on its side. It
 * then applies the node's port constraint for its incoming edge.
 */
package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Node placer that places the children of a node alternately to the left and to the right of a common bus.
 * Optionally the last child is placed below the other children.
 */
public class LeftRightPlacer extends AbstractRotatableNodePlacer {
  /**
   * Defaults to true, so unless changed the child of the last out-edge gets connector code 0 and
   * its own placement branch instead of joining the alternation.
   */
  private boolean placeLastOnBottom = true;
  /**
   * Both distances default to 20 and are overwritten together by setSpacing.
   */
  private double horizontalDistance = 20d;
  private double verticalDistance = 20d;
  /**
   * Creates an instance of this placer.
   */
  public LeftRightPlacer() {
    this(AbstractRotatableNodePlacer.Matrix.DEFAULT);
  }

  public LeftRightPlacer(AbstractRotatableNodePlacer.Matrix matrix) {
    super(matrix);
  }

  public double getHorizontalDistance() {
    return horizontalDistance;
  }

  public void setHorizontalDistance(double horizontalDistance) {
    this.horizontalDistance = horizontalDistance;
  }

  public double getVerticalDistance() {
    return verticalDistance;
  }

  public void setVerticalDistance(double verticalDistance) {
    this.verticalDistance = verticalDistance;
  }

  /**
   * Calls the superclass first, then copies the same value into both distances. A later
   * setHorizontalDistance or setVerticalDistance call is needed to make them differ, and setting
   * either distance alone leaves the inherited spacing unchanged.
   */
  public void setSpacing(double spacing) {
    super.setSpacing(spacing);
    setHorizontalDistance(spacing);
    setVerticalDistance(spacing);
  }

  public void determineChildConnectors(Node node, DataMap childConnectors) {
    // The graph field is set only while this loop runs and is reset to null in the finally block
    // even if a call throws, so translateDirectionToReal always runs with it set.
    graph = (LayoutGraph) node.getGraph();
    try {
      int lastIndex = node.outDegree()-1;
      int a = 0;
      boolean left = true;
      for (Edge outEdge = node.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge(), a++) {
        Node child = outEdge.target();
        byte c;
        // For four children with placeLastOnBottom true, the codes are 1, 3, 1, 0; with it false,
        // they are 1, 3, 1, 3. The last index comes from outDegree, so it matches the loop counter
        // a on the final edge.
        if ((placeLastOnBottom)&&(a==lastIndex)) c = 0; else c = (byte) ((left)?1:3);
        left = !left;
        childConnectors.setInt(child, translateDirectionToReal(c));
      }
    } finally {
      graph = null;
    }
  }

  /**
   * Throws if invoked, because this placer assigns connectors only in bulk through
   * determineChildConnectors.
   */
  protected byte determineChildConnector(Node child) {
    throw new IllegalStateException("Should not be called");
  }

  protected f placeSubtree(Node node, byte parentEdgeDirection) {
    f nodeShape = createRootNodeShape(node);
    f desiredNodeShape = createRootNodeShape(node);
    if (node.outDegree() == 0) {
      applyPortConstraints(node, parentEdgeDirection, nodeShape);
      return desiredNodeShape;
    }
    Edge firstEdge = node.firstOutEdge();
    if (firstEdge == null) return nodeShape;
    YPoint sourcePointAtNode = getSourcePointAbs(firstEdge);
    // All four lines span the whole axis. The two WhenLeft lines start at desiredNodeShape.m() and
    // the two WhenRight lines start at the x of the first edge's absolute source point. Each side
    // branch positions the child using one line and then merges it into the line it used with
    // verticalDistance, so later children on that side are placed relative to earlier ones.
    BorderLine rightBusWhenLeft = new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, desiredNodeShape.m());
    BorderLine bottomBusWhenLeft = new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, desiredNodeShape.m());
    BorderLine leftBusWhenRight = new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, sourcePointAtNode.getX());
    BorderLine bottomBusWhenRight = new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, sourcePointAtNode.getX());
    boolean left = true;
    int lastIndex = node.outDegree()-1;
    int a = 0;
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next(), a++) {
      Edge childEdge = ec.edge();
      Node childNode = childEdge.target();
      f childShape = createSubtreeShape(childNode);
      // The bottom child is offset by the first edge's source x and by the smaller of the values
      // from rightBusWhenLeft and bottomBusWhenLeft, less verticalDistance. It merges into no
      // line.
      if ((placeLastOnBottom)&&(a==lastIndex)) {
        childShape.i(sourcePointAtNode.getX()-childShape.i());
        childShape.e(Math.min(childShape.b(0,rightBusWhenLeft),childShape.b(0,bottomBusWhenLeft))-verticalDistance);
        c._b con = b(childEdge, childShape);
        childShape.n();
        con.f();
      } else if (left) {
        childShape.e(bottomBusWhenRight,horizontalDistance);
        c._b con = b(childEdge, childShape);
        con.b(0);
        childShape.n();
        childShape.d(bottomBusWhenLeft,verticalDistance);
        con.f();
        childShape.m(bottomBusWhenLeft);
        // Flipping only here is enough, because the bottom branch can only be taken on the final
        // edge.
        left = !left;
      } else {
        childShape.c(leftBusWhenRight,horizontalDistance);
        c._b con = b(childEdge, childShape);
        con.g(0);
        childShape.n();
        childShape.d(rightBusWhenLeft,verticalDistance);
        con.f();
        childShape.m(rightBusWhenLeft);
        left = !left;
      }
      // Every child shape, including the bottom one, is added to nodeShape in out-edge order.
      nodeShape.b(childShape);
    }
    applyPortConstraints(node, parentEdgeDirection, nodeShape);
    return nodeShape;
  }

  private void applyPortConstraints(Node node, byte parentEdgeDirection, f nodeShape) {
    // A root has no incoming edge, so it has no port constraint to honour and its shape is left as
    // is.
    if (node.firstInEdge() == null) return;
    PortConstraint pc = getPortConstraint(node);
    c._c con = b(node,nodeShape);
    // Dispatches first on parentEdgeDirection (0 to 3) and then on the port side. A combination
    // with no matching case adds no constraint, for example direction 0 with side NORTH.
    switch (parentEdgeDirection) {
      case 0:
        switch (pc.getSide()) {
          case PortConstraint.WEST:
            con.b(0,true);
            break;
          case PortConstraint.SOUTH:
            con.f(0,true);
            con.d(0,true);
            break;
          case PortConstraint.EAST:
            con.d(0,true);
            break;
        }
        break;
      case 1:
        switch (pc.getSide()) {
          case PortConstraint.NORTH:
            con.e(0,true);
            break;
          case PortConstraint.SOUTH:
            con.f(0,true);break;
          case PortConstraint.WEST:
            con.b(0,true);
            con.e(1,true);break;
        }
        break;
      case 2:
        switch (pc.getSide()) {
          case PortConstraint.NORTH:
            con.e(0,true);
            con.b(1,true);
            break;
          case PortConstraint.SOUTH:
            con.f(0,true);
            con.d(1,true);break;
          case PortConstraint.WEST:
            con.b(1,true);break;
          // Only direction 2 has a default, so EAST or any other unlisted side ends in
          // con.d(1,true) here.
          default:
            con.d(1,true);break;
        }
        break;
      case 3:
        switch (pc.getSide()) {
          case PortConstraint.EAST:
            con.d(0,true);
            con.e(0,true);
            break;
          case PortConstraint.SOUTH:
            con.f(0,true);
            break;
          case PortConstraint.NORTH:
            con.e(0,true);
            break;
        }
        break;
    }
    // Runs whether or not any case matched.
    nodeShape.n();
  }

  /**
    * Gets the information whether the last child of this instance's owner node is placed
    * at the bottom rather than inline with the other children of the node.
    * @see #setPlaceLastOnBottom(boolean)
    */
  public boolean isPlaceLastOnBottom() {
    return placeLastOnBottom;
  }

  /**
    * Specifies whether the last child of this instance's owner node should be placed
    * at the bottom rather than inline with the other children of the node.
    * Default behavior is to place the last child at the bottom.
    */
  public void setPlaceLastOnBottom(boolean placeLastOnBottom) {
    this.placeLastOnBottom = placeLastOnBottom;
  }

  public Comparator createComparator() {
    return null;
  }
}
