package org.priledor.circular;

import java.util.Comparator;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Places the nodes of a graph on a circle around a given center. Each
 * candidate position on the circle is assigned to its nearest node unless
 * that node has been placed already.
 */
class CircularNodePlacer implements Layouter {
  private NodeMap placedNodes;
  private YPoint center = new YPoint();
  boolean autoRadius = true;
  boolean skipSingleCycle = false;
  double radiusOffset = 0;
  private double fixedRadius;
  private NodeList sortedNodes;
  double radius;

  public YPoint getCenter() {
    return center;
  }

  public void setCenter(YPoint center) {
    this.center = center;
  }

  boolean isAutoRadius() {
    return autoRadius;
  }

  void setAutoRadius(boolean autoPlacement) {
    this.autoRadius = autoPlacement;
  }

  public double getRadiusOffset() {
    return radiusOffset;
  }

  public void setRadiusOffset(double radiusOffset) {
    this.radiusOffset = radiusOffset;
  }

  void setFixedRadius(double fixed) {
    this.fixedRadius = fixed;
  }

  public NodeList getSortedNodes() {
    return sortedNodes;
  }

  /**
   * @return the candidate positions on the circle, in the order in which they are assigned.
   */
  private YList generateCandidatePositions(LayoutGraph g,double r,double fixedX, double fixedY) {
    YList list = new YList();
    list.add(candidatePoint(fixedX, fixedY, r, 0, 0));
    Node[] nodes = g.getNodeArray();
    // each round adds the points halfway between the points of the previous rounds
    for (int n = 1; n < 2 * nodes.length; n *= 2) {
      for (int k = 1; k < 2 * n; k += 2) {
        list.add(candidatePoint(fixedX, fixedY, r, k, n));
      }
    }
    return list;
  }

  /**
   * @return the angle between the line from (originX, originY) and (candidateX, candidateY) and the line specified by (originX, originY) and (directionX, directionY)
   */
  private double angleBetween(double originX, double originY, double candidateX, double candidateY, double directionX, double directionY) {
    /**
     * The angle of vectors u , v can be computed from the cosine
     * cos(angle) = (u*v) / (|u| |v|)
     */
    double xRay = candidateX - originX;
    double yRay = candidateY - originY;
    double xDir = directionX - originX;
    double yDir = directionY - originY;
    double dot = xRay * xDir + yRay * yDir;
    double rayLength = Math.sqrt(xRay * xRay + yRay * yRay);
    double dirLength = Math.sqrt(xDir * xDir + yDir * yDir);
    double denominator = rayLength * dirLength;
    if(denominator==0){
      return 0;
    }else{
      return Math.acos(dot / denominator);
    }
  }

  /**
   * @return the node with minimal distance to the candidate point, penalized by the angle
   * between the node and the orientation point as seen from the candidate, or null if none is found
   */
  private Node findNearestNode(YPoint candidate,LayoutGraph g,Node[] nodes,NodeMap visited, double orientationX, double orientationY) {
    Node best = null;
    double bestDistance = Double.MAX_VALUE;
    double bestAngle = Double.MAX_VALUE;
    for (int k = 0; k < nodes.length; k++) {
      Node outer = nodes[k];
      double centerX = g.getCenterX(outer);
      double centerY = g.getCenterY(outer);
      double distance = penalizedDistance(candidate.x, candidate.y, centerX, centerY, angleBetween(candidate.x, candidate.y, centerX, centerY, orientationX, orientationY));
      if(distance<bestDistance){
        bestDistance = distance;
        best = outer;
      }
    }
    return best;
  }

  /**
   * @return the euclidean distance of the candidate to the specified node
   */
  private double distanceToNode(LayoutGraph g, Node node, YPoint candidate) {
      return candidate.distanceTo(g.getCenterX(node), g.getCenterY(node));
  }

  /**
   * Heavily penalizes angles greater than Pi/4
   * @return straight line distance, heavily penalized if angle greater than PI/4
   */
  double penalizedDistance(double x0, double y0, double x1, double y1, double angle) {
    double d = YPoint.distance(x0, y0, x1, y1);
    if (d == 0) return d;
    return d * (1.0 + Math.pow((4 * angle) / Math.PI, 8));
  }

  private YPoint candidatePoint(double centerX, double centerY, double r, int k, int n) {
    //the point at angle PI*k/n on the circle
    double angle = k==0 ? 0 :Math.PI*k/n;
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    return new YPoint(centerX+cos*r, centerY+sin*r);
  }

  public boolean canLayout(LayoutGraph g) {
    return true;
  }

  public double getRadius() {
    return radius;
  }

  public boolean isSkipSingleCycle() {
    return skipSingleCycle;
  }

  public void setSkipSingleCycle(boolean skipSingleCycle) {
    this.skipSingleCycle = skipSingleCycle;
  }

  public void doLayout(final LayoutGraph g) {
    double centerX = center.getX();
    double centerY = center.getY();

    if(autoRadius){
      radius = maxDistanceFrom(g,centerX,centerY);
    }else{
      radius = fixedRadius;
    }

    YList candidates = generateCandidatePositions(g,radius+radiusOffset,centerX,centerY);
    final NodeMap newPos = g.createNodeMap();
    NodeMap visited = g.createNodeMap();
    Node[] nodes = g.getNodeArray();
    int positions = 0;
    sortedNodes = new NodeList();

    for (YCursor cursor = candidates.cursor(); cursor.ok()&&positions<=nodes.length; cursor.next()) {
      YPoint point = (YPoint) cursor.current();
      Node n = findNearestNode(point,g,nodes,visited,centerX,centerY);
      if (n != null && !visited.getBool(n)) {
        newPos.set(n, point);
        sortedNodes.add(n);
        if(placedNodes!=null){
          placedNodes.setBool(n, true);
        }
        positions++;
        visited.setBool(n, true);
      }
    }
    if(!skipSingleCycle && !sortedNodes.isEmpty()){
      //copy the assigned candidate positions into the nodes
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        YPoint candidate = (YPoint) newPos.get(n);
        if (candidate != null) {
          g.setCenter(n, candidate);
        }
      }
      //sort nodes clockwise
      sortedNodes.sort(new Comparator(){
        public int compare(Object a, Object b) {
          YPoint pa = (YPoint) newPos.get(a);
          YPoint pb = (YPoint) newPos.get(b);
          double angleA = Math.atan2(pa.y - center.y,pa.x - center.x);
          double angleB = Math.atan2(pb.y - center.y,pb.x - center.x);
          return angleA > angleB ? 1 : angleA < angleB ? -1 : 0;
        }
      });
    SingleCycleLayouter singleCycle = new SingleCycleLayouter();
      singleCycle.setAutomaticRadius(false);
      singleCycle.setFixedRadius(radius);

      //draw nodes on circle using single cycle with fixed initial angle
      Node firstNode = sortedNodes.firstNode();
      double initialAngle = Math.atan2(g.getCenterY(firstNode)-centerY,g.getCenterX(firstNode)-centerX);
      singleCycle.setInitialAngle(initialAngle);
      singleCycle.placeNodesEvenly(sortedNodes.nodes(),initialAngle);
    }
    g.disposeNodeMap(newPos);
    g.disposeNodeMap(visited);
  }

  /**
   * @return half of the largest distance between the centers of two nodes
   */
  private double maxPairwiseHalfDistance(LayoutGraph g) {
    double max = 0;
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; ++i) {
      YPoint center = g.getCenter(nodes[i]);
      for (int j = i + 1; j < nodes.length; ++j) {
        max = Math.max(max,distanceToNode(g,nodes[j],center));
      }
    }
    return max/2;
  }

  /**
   * @return the maximum distance of any node to the point with coordinates (x,y)
   */
  private double maxDistanceFrom(LayoutGraph g, double fixedX, double fixedY) {
    double max = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      max = Math.max(max,g.getCenter(nc.node()).distanceTo(fixedX,fixedY));
    }
    return max;
  }

  /**
   * @param placedNodes The placedNodes to set.
   */
  public void setPlacedNodes(final NodeMap placedNodes) {
    this.placedNodes = placedNodes;
  }
}
