package y.layout;

import java.awt.Rectangle;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;

/**
 * A graph that also holds the geometry of its nodes, edges and labels.
 * Every accessor of this class reads or writes the {@link NodeLayout} and
 * {@link EdgeLayout} objects that the subclass returns from
 * {@link #getLayout(Node)} and {@link #getLayout(Edge)}.
 * This graph is its own {@link GraphLayout}; the element ids are the nodes and
 * edges themselves.
 * @see DefaultLayoutGraph
 * @see CopiedLayoutGraph
 */
public abstract class LayoutGraph extends Graph implements GraphLayout {

  /**
   * Creates an empty graph.
   */
  public LayoutGraph() {
    super();
  }

  /**
   * Creates a graph that holds copies of the given nodes of <code>graph</code>
   * and of the edges between them; the copy is made by the factory of
   * {@link #createGraphCopyFactory()}.
   */
  public LayoutGraph(LayoutGraph graph, YCursor nodesToCopy) {
    super(graph, nodesToCopy);
  }

  /** Returns the layout of the given node. */
  public abstract NodeLayout getLayout(Node node);

  /** Returns the layout of the given edge. */
  public abstract EdgeLayout getLayout(Edge edge);

  /** Returns the label layouts of the given node. */
  public abstract NodeLabelLayout[] getLabelLayout(Node node);

  /** Returns the label layouts of the given edge. */
  public abstract EdgeLabelLayout[] getLabelLayout(Edge edge);

  /** Returns the node that owns the given label. */
  public abstract Node getFeature(NodeLabelLayout labelLayout);

  /** Returns the edge that owns the given label. */
  public abstract Edge getFeature(EdgeLabelLayout labelLayout);

  //----------------------------------------------------------------------
  // GraphLayout
  //----------------------------------------------------------------------

  public NodeLayout getNodeLayout(Object node) {
    return getLayout((Node) node);
  }

  public EdgeLayout getEdgeLayout(Object edge) {
    return getLayout((Edge) edge);
  }

  public NodeLabelLayout[] getNodeLabelLayout(Object node) {
    return getLabelLayout((Node) node);
  }

  public EdgeLabelLayout[] getEdgeLabelLayout(Object edge) {
    return getLabelLayout((Edge) edge);
  }

  /**
   * Returns the smallest integer rectangle that holds every node, bend and
   * edge end point; the rectangle has a negative width if the graph is empty.
   */
  public Rectangle getBoundingBox() {
    return LayoutTool.getBoundingBox(this, nodes(), edges()).getBounds();
  }

  //----------------------------------------------------------------------
  // nodes
  //----------------------------------------------------------------------

  /** Returns the x coordinate of the upper left corner of the node. */
  public double getX(Node node) {
    return getLayout(node).getX();
  }

  /** Returns the y coordinate of the upper left corner of the node. */
  public double getY(Node node) {
    return getLayout(node).getY();
  }

  public double getWidth(Node node) {
    return getLayout(node).getWidth();
  }

  public double getHeight(Node node) {
    return getLayout(node).getHeight();
  }

  public double getCenterX(Node node) {
    NodeLayout nl = getLayout(node);
    return nl.getX() + nl.getWidth() / 2;
  }

  public double getCenterY(Node node) {
    NodeLayout nl = getLayout(node);
    return nl.getY() + nl.getHeight() / 2;
  }

  public YPoint getCenter(Node node) {
    return new YPoint(getCenterX(node), getCenterY(node));
  }

  /** Returns the upper left corner of the node. */
  public YPoint getLocation(Node node) {
    return new YPoint(getX(node), getY(node));
  }

  public YDimension getSize(Node node) {
    return new YDimension(getWidth(node), getHeight(node));
  }

  public YRectangle getRectangle(Node node) {
    NodeLayout nl = getLayout(node);
    return new YRectangle(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
  }

  public void setCenter(Node node, double x, double y) {
    NodeLayout nl = getLayout(node);
    nl.setLocation(x - nl.getWidth() / 2, y - nl.getHeight() / 2);
  }

  public void setCenter(Node node, YPoint center) {
    setCenter(node, center.x, center.y);
  }

  /** Moves the upper left corner of the node. */
  public void setLocation(Node node, double x, double y) {
    getLayout(node).setLocation(x, y);
  }

  public void setLocation(Node node, YPoint location) {
    setLocation(node, location.x, location.y);
  }

  /** Moves the node by the given distances. */
  public void moveBy(Node node, double dx, double dy) {
    setLocation(node, getX(node) + dx, getY(node) + dy);
  }

  /** Sets the size of the node; its upper left corner stays. */
  public void setSize(Node node, double width, double height) {
    getLayout(node).setSize(width, height);
  }

  public void setSize(Node node, YDimension size) {
    setSize(node, size.width, size.height);
  }

  //----------------------------------------------------------------------
  // edges
  //----------------------------------------------------------------------

  /** Returns the source end point in absolute coordinates. */
  public YPoint getSourcePointAbs(Edge edge) {
    YPoint p = getLayout(edge).getSourcePoint();
    return new YPoint(getCenterX(edge.source()) + p.x, getCenterY(edge.source()) + p.y);
  }

  /** Returns the target end point in absolute coordinates. */
  public YPoint getTargetPointAbs(Edge edge) {
    YPoint p = getLayout(edge).getTargetPoint();
    return new YPoint(getCenterX(edge.target()) + p.x, getCenterY(edge.target()) + p.y);
  }

  /** Returns the source end point relative to the center of the source node. */
  public YPoint getSourcePointRel(Edge edge) {
    return getLayout(edge).getSourcePoint();
  }

  /** Returns the target end point relative to the center of the target node. */
  public YPoint getTargetPointRel(Edge edge) {
    return getLayout(edge).getTargetPoint();
  }

  public void setSourcePointAbs(Edge edge, YPoint point) {
    getLayout(edge).setSourcePoint(
        new YPoint(point.x - getCenterX(edge.source()), point.y - getCenterY(edge.source())));
  }

  public void setTargetPointAbs(Edge edge, YPoint point) {
    getLayout(edge).setTargetPoint(
        new YPoint(point.x - getCenterX(edge.target()), point.y - getCenterY(edge.target())));
  }

  public void setSourcePointRel(Edge edge, YPoint point) {
    getLayout(edge).setSourcePoint(point);
  }

  public void setTargetPointRel(Edge edge, YPoint point) {
    getLayout(edge).setTargetPoint(point);
  }

  public void setEndPointsAbs(Edge edge, YPoint source, YPoint target) {
    setSourcePointAbs(edge, source);
    setTargetPointAbs(edge, target);
  }

  /** Returns the absolute path of the edge: source point, bends and target point. */
  public YPointPath getPath(Edge edge) {
    return new YPointPath(getPathList(edge));
  }

  /** Returns the absolute path of the edge as a list of YPoint: source point, bends and target point. */
  public YList getPathList(Edge edge) {
    YList path = getPointList(edge);
    path.addFirst(getSourcePointAbs(edge));
    path.addLast(getTargetPointAbs(edge));
    return path;
  }

  /** Returns the bends of the edge as a list of YPoint. */
  public YList getPointList(Edge edge) {
    EdgeLayout el = getLayout(edge);
    YList points = new YList();
    for (int i = 0; i < el.pointCount(); i++) {
      points.add(el.getPoint(i));
    }
    return points;
  }

  /** Returns the bends of the edge. */
  public YPointPath getPoints(Edge edge) {
    return new YPointPath(getPointList(edge));
  }

  /**
   * Sets the absolute path of the edge: the first point of the list is the
   * source point, the last one the target point, those between are the bends.
   */
  public void setPath(Edge edge, YList path) {
    YList points = new YList(path);
    setSourcePointAbs(edge, (YPoint) points.pop());
    setTargetPointAbs(edge, (YPoint) points.popLast());
    setPoints(edge, points);
  }

  /** Replaces the bends of the edge by the YPoints of the list. */
  public void setPoints(Edge edge, YList points) {
    setPoints(edge, new YPointPath(points));
  }

  /** Replaces the bends of the edge by the points of the path. */
  public void setPoints(Edge edge, YPointPath points) {
    EdgeLayout el = getLayout(edge);
    el.clearPoints();
    for (YPointCursor pc = points.points(); pc.ok(); pc.next()) {
      el.addPoint(pc.point().x, pc.point().y);
    }
  }
}
