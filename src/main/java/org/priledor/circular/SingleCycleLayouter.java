package org.priledor.circular;

import java.awt.geom.Rectangle2D;

import y.algo.NodeSequencer;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.Geom;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.util.Comparators;

public class SingleCycleLayouter extends CanonicMultiStageLayouter
{
  static boolean z;
  LayoutGraph g;
  private NodeSequencer nodeSequencer;
  double fixedRadius;
  int minimalNodeDistance;
  boolean automaticRadius;
  private double lastAppliedRadius;
  private double minimalRadius;

  double maxNodeSize;
  private double[] nodeSpans;
  double totalSpan;

  boolean fromSketchModeEnabled = false;

  /**
   * double valued offset for all angles.
   */
  private double angleOffset = 0;
  private boolean sequencerExplicitlySet = false;
  private NodeSequencer defaultNodeSequencer;
  private double initialAngle = 0;

  public double getInitialAngle() {
    return initialAngle;
  }

  public void setInitialAngle(double initialAngle) {
    this.initialAngle = initialAngle;
  }

  double getAngleOffset() {
    return angleOffset;
  }

  void setAngleOffset(double angleOffset) {
    this.angleOffset = angleOffset;
  }

  /**
   * Returns whether the ordering of nodes will be determined from a previous
   * ("sketch") CircularLayout of the graph.
   * @return whether the ordering of nodes will be determined from a previous
   * ("sketch") CircularLayout of the graph.
   */
  public boolean isFromSketchModeEnabled() {
    return fromSketchModeEnabled;
  }

  /**
   * Whether the ordering of nodes will be determined from a previous
   * ("sketch") CircularLayout of the graph.
   * If set to <code>true</code> the nodes are ordered by their angle
   * around the center of the bounding box of the graph.
   */
  public void setFromSketchModeEnabled(boolean fromSketchModeEnabled) {
    this.fromSketchModeEnabled = fromSketchModeEnabled;
    defaultNodeSequencer = null;
  }

  public SingleCycleLayouter() {
    fixedRadius = 200;
    minimalNodeDistance  = 30;
    automaticRadius    = true;
    minimalRadius = 5;
  }

  /**
   * Sets the minimal distance between any two nodes in pixels.
   * In general this doesn't need to be positive.
   */
  public void setMinimalNodeDistance(int distance) {
    minimalNodeDistance = distance;
  }

  public int getMinimalNodeDistance() {
    return minimalNodeDistance;
  }

  /**
   * Sets the radius used if 'fixed radius' is enabled.
   */
  public void setFixedRadius(double radius) {
    if (radius < 0) radius = 0;
    fixedRadius = radius;
  }

  /**
   * Returns the fixed radius used for drawing the layout if 'fixed radius'
   * is enabled.
   */
  public double getFixedRadius() {
    return fixedRadius;
  }

  /**
   * Sets the minimal radius.
   * If 'automaticRadius' is enabled the automatically computed radius
   * will be at least 'minimumRadius'.
   */
  public void setMinimalRadius(double rad) {
    minimalRadius = rad;
  }

  public double getMinimalRadius() {
    return minimalRadius;
  }

  /**
   * Enables/disables computing a drawing radius that most
   * space-efficient (not overlapping). If disabled the (non-overlapping)
   * radius used for drawing can be set with 'setFixedRadius'.
   */
  public void setAutomaticRadius(boolean b) {
    automaticRadius = b;
  }

  /**
   * Returns whether computing a drawing radius that most
   * space-efficient (not overlapping) or using a fixed radius.
   */
  public boolean getAutomaticRadius() {
    return automaticRadius;
  }

  /**
   * Sets the node sequencer used to obtain the sequence
   * of nodes to lay out.
   */
  public void setNodeSequencer(NodeSequencer nodeSequencer) {
    this.nodeSequencer = nodeSequencer;
    this.sequencerExplicitlySet = true;
  }

  /**
   * Returns the node sequencer used to obtain the sequence
   * of nodes to lay out.
   */
  public NodeSequencer getNodeSequencer() {
    if(sequencerExplicitlySet) {
      return nodeSequencer;
    } else {
      if(defaultNodeSequencer == null) {
        if(fromSketchModeEnabled) {
          defaultNodeSequencer = new AngleNodeSequencer();
        } else {
          defaultNodeSequencer = new CycleNodeSequencer();
        }
      }
      return defaultNodeSequencer;
    }
  }

  /**
   * Returns the radius that actually has been used
   * for layouting the nodes.
   */
  public double getLastAppliedRadius() {
    return lastAppliedRadius;
  }


  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }


  public void doLayoutCore(LayoutGraph graph) {
    g = graph;

    y.layout.LayoutTool.resetPaths(g);

    NodeSequencer sequencer = getNodeSequencer();
    if(!sequencerExplicitlySet && fromSketchModeEnabled) {
      // set as center point the center of the bounding box of the
      // subgraph
      Rectangle2D bounds = LayoutTool.getBoundingBox(graph, graph.nodes());
      ((AngleNodeSequencer)sequencer).setCenter(new YPoint(
              bounds.getCenterX(), bounds.getCenterY()));
    }
    NodeCursor nc = sequencer.nodes(graph);

    double radius;

    if (getAutomaticRadius()) {
      computeSpans(nc);

      if (maxNodeSize < minimalRadius)
        maxNodeSize = minimalRadius;
      radius = placeNodesWithSpans(nc, maxNodeSize);

    } else {
      radius = fixedRadius;
      placeNodesEvenly(nc, 0);
    }
    lastAppliedRadius = radius;
  }

  /**
   * Places the nodes taking into account their size. Larger
   * nodes will get a larger "span" between them (margin).
   * @param nc The nodes to be placed on the circle
   * @param minRadius the smallest radius that may be used
   * @return the radius that was produced
   */
  double placeNodesWithSpans(NodeCursor nc, double minRadius) {    
    int nodeCount = nc.size();
    double equalAngle = Geom.toRadians(360.0 / nodeCount);

    computeSpans(nc);
    double avgspan = totalSpan / nodeCount;

    double rad = totalSpan / (2 * Math.PI); // circumference = sum of all spans
    if (rad < minRadius) rad = minRadius;

    nc.toFirst();
    double angl = initialAngle;
    if (nodeSpans.length > 0) {
      angl -= (equalAngle / avgspan) * nodeSpans[0] / 2.0d;
    }

    for (int i = 0; i < nodeCount; i++) {
      double anglForNode = (equalAngle / avgspan) * nodeSpans[i];
      angl += anglForNode / 2.0d;

      double xx = Math.cos(angl) * rad;
      double yy = Math.sin(angl) * rad;

      angl += anglForNode / 2.0d;
      g.setCenter(nc.node(), xx, yy);
      nc.next();
    }
    return rad;
  }

  void placeNodesEvenly(NodeCursor nc, double angle) {
    int nodeCount = nc.size();
    double equalAngle = Geom.toRadians(360.0 / nodeCount);
    double angl = initialAngle;

    nc.toFirst();
    while (nc.ok()) {
      double xx = Math.cos(angl) * fixedRadius;
      double yy = Math.sin(angl) * fixedRadius;
      angl += equalAngle;
      if(g == null) {
        g = (LayoutGraph)nc.node().getGraph();
      }
      g.setCenter(nc.node(), xx, yy);
      nc.next();
    }
  }


  double nodeSize(Node n) {
    double w = g.getWidth(n);
    double h = g.getHeight(n);
    return w > h ? w : h;
  }


  void computeSpans(NodeCursor nc) {
    totalSpan = 0;
    nodeSpans = new double[nc.size()];

    maxNodeSize = 0;
    nc.toFirst();
    for(int i = 0, nodeCount = nodeSpans.length; i < nodeCount; ++i, nc.next()) {
      double m = nodeSize(nc.node());
      nodeSpans[i] = m + minimalNodeDistance;
      maxNodeSize = Math.max(maxNodeSize,m);
      totalSpan += nodeSpans[i];
    }
  }

  /**
   * A node sequencer that orders nodes by their angle relative to a
   * center point.
   */
  class AngleNodeSequencer implements NodeSequencer
  {
    /**
     * The center for angle computation w.r.t. to which the sorting of the
     * nodes should be performed.
     */
    private YPoint center = new YPoint();

    public YPoint getCenter() {
      return center;
    }

    public void setCenter(YPoint center) {
      this.center = center;
    }

    public NodeCursor nodes(Graph graph) {
      if(!(graph instanceof LayoutGraph))
        throw new IllegalArgumentException("This sequencer only works for LayoutGraphs");

      LayoutGraph graph1 = (LayoutGraph) graph;
      NodeList nodes = new NodeList(graph1.nodes());
      NodeMap map = graph1.createNodeMap();

      double cx = center.getX();
      double cy = center.getY();

      NodeCursor nc = graph1.nodes();
      while(nc.ok()) {
        Node n = nc.node();
        double angle = Math.atan2(
              graph1.getCenterY(n) - cy,
              graph1.getCenterX(n) - cx);
        // save the found angle (keep in mind, to decrement with the offset)
        map.setDouble(n, CircularLayouter.normalizeAngle(angle - angleOffset));
        nc.next();
      }
      nodes.sort(Comparators.createDoubleDataComparator(map));
      graph1.disposeNodeMap(map);
      return nodes.nodes();
    }

  }
}
