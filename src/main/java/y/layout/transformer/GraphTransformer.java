package y.layout.transformer;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.Geom;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.RecursiveGroupLayouter;

/**
 * Subclass of the multistage layouter that allows for simple transformations
 * of an already laid out graph. In particular, the following operations
 * are supported:
 * <ul>
 * <li> rotate graph for a given angle
 * <li> the graph can be flipped at the x or y axis
 * <li> the graph can be resized by scaling each coordinate by a given factor
 * </ul>
 * Moreover, this class allows to determine a rotation angle for a layout that results in a best fit for a
 * specified aspect ratio.
 * <br/>
 * The transformed layouters can be used either in conjunction with an associated
 * layout graph by calling {@link #doLayoutCore} or in order to determine 
 * an optimal restricted rotation for a single rigid graph by calling {@link #findBestFitRotationAngle} or 
 * {@link #setBestFitRotationEnabled}.
 */
public class GraphTransformer extends CanonicMultiStageLayouter implements LayoutStage {
  
  //operation types
  public static final int MIRROR_XAXIS = 0;
  public static final int MIRROR_YAXIS = 1;
  public static final int ROTATE = 2;
  public static final int SCALE = 3;
  public static final int TRANSLATE = 4;
  
  //current operation member
  private int operation = SCALE;
  //angle of rotation if operation type is ROTATE
  private double rotationAngle = 0.0d;
  //flag for scaling the size of the node
  private boolean scaleNodeSize = false;
  
  //factor of scaling if operation type is SCALE
  private double scaleFactorX = 1.0d;
  private double scaleFactorY = 1.0d;
  
  //translation in x and y if operation type is TRANSLATE
  private double translateX = 0.0d;
  private double translateY = 0.0d;
  
  //flag for seaching best fitting rotation respecting a preferred aspect ratio
  private boolean bestFitRotationEnabled = false;  
  //preferred aspect ratio
  private double preferredWidth = 1.41d;
  private double preferredHeight = 1.0d;
  
  private Layouter coreLayouter; 
  
  //when non-zero, the transformation loops stop early
  public static int stopFlag;
  
  /**
   * Creates a new instance of GraphTransformer 
   */
  public GraphTransformer() {
    setComponentLayouterEnabled(false);
    setSelfLoopLayouterEnabled(false);
    setParallelEdgeLayouterEnabled(false);
    setGroupNodeHidingEnabled(false);
  }
  
  /**
   * Sets a core (sub) layout algorithm that computes the initial layout to transform.
   * If this algorithm is <code>null</code>, the initial layout is taken as determined 
   * by the current coordinates of the graph's nodes and edges when {@link #doLayoutCore(LayoutGraph) doLayoutCore} is called.
   * @param coreLayouter the (sub) layout algorithm to be used
   */
  public void setCoreLayouter(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }
  
  /**
   * Returns the core (sub) layout algorithm used by this instance.
   * @return the core (sub) layout algorithm that computes 
   * the initial layout
   */
  public Layouter getCoreLayouter() {
    return coreLayouter;
  }
  
  /**
   * Sets the transformation type to be used.
   * <p> The transformations can be one of the following: <br>
   *   <code>MIRROR_XAXIS</code> mirror graph at x axis <br>
   *   <code>MIRROR_YAXIS</code> mirror graph at y axis <br>
   *   <code>ROTATE</code> rotate graph by angle <br>
   *   <code>SCALE</code> scale graph <br>
   *   <code>TRANSLATE</code> translate (move) graph 
   * </p>
   */
  public void setOperation(int operation) {
    this.operation = operation;
    if (operation != ROTATE) {
      bestFitRotationEnabled = false;
    }
  }
  /**
   * Returns the transformation type currently used.
   */
  public int  getOperation () {
    return operation;
  }
  
  /**
   * Sets the rotation angle used for rotation.
   */
  public void setRotationAngle (double rotationAngle) {
    this.rotationAngle = rotationAngle;
  }
  
  /**
   * Returns the rotation angle currently used.
   */
  public double getRotationAngle () {
    return rotationAngle;
  }
    
  /**
   * Specifies whether a bounded rotation should be applied for an 
   * appropriately chosen rotationAngle of {@link #ROTATE}. Since this option is independent of 
   * the current operation, please ensure to set the operation to {@link #ROTATE} 
   * when it is used.
   * @param enabled if true the algorithm tries to find a rooted rotation from all possible rotations that best fits the 
   * preferred aspect ratio specified with {@link #setPreferedLayoutSize}
   * @see #findBestFitRotationAngle
   */
  public void setBestFitRotationEnabled(boolean enabled){
    this.bestFitRotationEnabled = enabled;
  }
  
  /**
   * Returns whether the rotation angle is computed on the convex hull.
   * @return the <code>boolean</code> that indicates whether the rotation angle is computed on the convex hull.
   */
  public boolean isBestFitRotationEnabled(){
    return bestFitRotationEnabled; 
  }
  
  /**
   * Specifies optimization parameter for a rooted rotation. 
   */
  public void setPreferedLayoutSize(double preferredWidth, double preferredHeight) {
    this.preferredWidth = preferredWidth;
    this.preferredHeight = preferredHeight;
  }
  
  /**
   * This parameter determines if the node dimensions are changed also
   * in case of scaling.
   * This parameter is only effective if the current operation
   * set via {@link #setOperation} is {@link #SCALE}.
   */
  public void setScaleNodeSize(boolean scaleNodeSize) {
    this.scaleNodeSize = scaleNodeSize;
  }
  
  /**
   * Returns the current setting of the scale node size option.
   */
  public boolean getScaleNodeSize(){
    return this.scaleNodeSize;
  }
  
  /**
   * Specifies an uniform scale factor.
   */
  public void setScaleFactor(double scaleFactor) {
    this.scaleFactorX = this.scaleFactorY = scaleFactor;
  }
  
  /**
   * Specifies the explicit scale factor for both x and y direction.
   * Only works when operation is set to SCALE
   */
  public void setScaleFactors(double scaleFactorX, double scaleFactorY) {
    this.scaleFactorX = scaleFactorX;
    this.scaleFactorY = scaleFactorY;
  }
  
  /**
   * Returns the current scale factor
   */
  public double getScaleFactorY() {
    return this.scaleFactorY;
  }
  
  /**
   * Returns the current scale factor
   */
  public double getScaleFactorX() {
    return this.scaleFactorX;
  }
  
  /**
   * Returns current translate factor
   */
  public double getTranslateX() {
    return this.translateX;
  }
  
  /**
   * Specify factor to translate in x direction.
   * Only works when operation is set to TRANSLATE
   */
  public void setTranslateX(double translateX) {
    this.translateX = translateX;
  }
  
  /**
   * Returns current translate factor
   */
  public double getTranslateY() {
    return this.translateY;
  }
  
  /**
   * Specify factor to translate in y direction.
   * Only works when operation is set to TRANSLATE
   */
  public void setTranslateY(double translateY) {
    this.translateY = translateY;
  }
  
  public boolean canLayoutCore(LayoutGraph graph) {    
    return true;
  }
  
  public void doLayoutCore(LayoutGraph graph) {
    
    // compute the coordinates of the given layout by the 
    // core layout algorithm, if there is any
    if (getCoreLayouter() != null)
      getCoreLayouter().doLayout(graph);
        
    //special handling for empty graphs
    Rectangle r = graph.getBoundingBox();
    if (r.width <= 0 || r.height <= 0) {
      return;
    }

    //main loop for applying geometric transformations 
    switch(operation){
      case MIRROR_XAXIS:
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
          Node n = nc.node();
          graph.setCenter(n, mirrorPointY(graph.getCenter(n), r));
          nc.next();
          if (GraphTransformer.stopFlag != 0) return;
        }
        ArrayList bends = new ArrayList();
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
          Edge e = ec.edge();
          YPoint dp = graph.getSourcePointRel(e);
          graph.setSourcePointRel(e, new YPoint(dp.getX(),-dp.getY()));
          dp = graph.getTargetPointRel(e);
          graph.setTargetPointRel(e, new YPoint(dp.getX(),-dp.getY()));

          bends.clear();
          for (YPointCursor c = graph.getPoints(e).points();c.ok(); c.next()) {
            bends.add(mirrorPointY(c.point(),r));
            if (GraphTransformer.stopFlag != 0) return;
          }
          graph.setPoints(e,new YPointPath(bends));
          ec.next();
          if (GraphTransformer.stopFlag != 0) return;
        }
        break;

      case MIRROR_YAXIS:
        nc = graph.nodes();
        while (nc.ok()) {
          Node n = nc.node();
          graph.setCenter(n, mirrorPointX(graph.getCenter(n), r));
          nc.next();
          if (GraphTransformer.stopFlag != 0) return;
        }
        ec = graph.edges();
        while (ec.ok()) {
          Edge e = ec.edge();
          YPoint dp = graph.getSourcePointRel(e);
          graph.setSourcePointRel(e, new YPoint(-dp.getX(),dp.getY()));
          dp = graph.getTargetPointRel(e);
          graph.setTargetPointRel(e, new YPoint(-dp.getX(),dp.getY()));

          bends = new ArrayList();
          for (YPointCursor c = graph.getPoints(e).points();c.ok(); c.next()) { 
            bends.add(mirrorPointX(c.point(), r));
            if (GraphTransformer.stopFlag != 0) return;
          }
          graph.setPoints(e, new YPointPath(bends));
          ec.next();
          if (GraphTransformer.stopFlag != 0) return;
        }
        break;

      case ROTATE:
        //either rotate by the best fitting angle or by the given angle
        if (bestFitRotationEnabled) {
          applyBestFitRotationAngle(graph, preferredWidth, preferredHeight);
        } else {
          rotateGraph(graph, rotationAngle, r);
        }
        break;

      case SCALE:
        //  set up scale transformation
        AffineTransform at = new AffineTransform();
        double cx = (double) (r.x + r.width/2);
        double cy = (double) (r.y + r.height/2);
        Point2D.Double pt = new Point2D.Double();
        at.translate(cx,cy);
        at.scale(scaleFactorX,scaleFactorY);
        at.translate(-cx,-cy);

        // scale node positions and optionally dimensions
        nc = graph.nodes();
        while (nc.ok()) {
          Node n = nc.node();
          pt.setLocation(graph.getCenterX(n), graph.getCenterY(n));
          at.transform(pt,pt);
          if (this.scaleNodeSize) {
            //scale node size
            graph.setSize(n, graph.getWidth(n) * this.scaleFactorX,
                             graph.getHeight(n) * this.scaleFactorY);

            // adapt edges at node
            EdgeCursor adjacentEdges = n.edges();
            while(adjacentEdges.ok()) {
              Edge adjacentEdge = adjacentEdges.edge();
              Node otherNode = adjacentEdge.source();
              if(GraphTransformer.stopFlag != 0)
                return;

              if (otherNode == n) {
                YPoint edgePoint = graph.getSourcePointRel(adjacentEdge);
                graph.setSourcePointRel(adjacentEdge, new YPoint(edgePoint.x * this.scaleFactorX, edgePoint.y * this.scaleFactorY));
              }
              otherNode = adjacentEdge.target();
              if (otherNode == n) {
                YPoint edgePoint = graph.getTargetPointRel(adjacentEdge);
                graph.setTargetPointRel(adjacentEdge, new YPoint(edgePoint.x * this.scaleFactorX, edgePoint.y * this.scaleFactorY));
              }
              adjacentEdges.next();
              if(GraphTransformer.stopFlag != 0)
                return;
            }
          }
          graph.setCenter(n,pt.getX(),pt.getY());
          nc.next();
          if (GraphTransformer.stopFlag != 0) return;
        }

        // scale edge bends 
        bends = new ArrayList();
        ec = graph.edges();
        while (ec.ok()) {
          Edge e = ec.edge();
          bends.clear();
          for (YPointCursor c = graph.getPoints(e).points();c.ok(); c.next()) {
            YPoint pt2 = c.point();
            pt.setLocation(pt2.getX(),pt2.getY());
            at.transform(pt,pt);
            bends.add(new YPoint(pt.getX(),pt.getY()));
          }
          graph.setPoints(e,new YPointPath(bends));

          ec.next();
          if (GraphTransformer.stopFlag != 0) return;
        }
        break;

      case TRANSLATE:
        LayoutTool.moveSubgraph(graph, graph.nodes(), getTranslateX(), getTranslateY());
        break;

      default:
        break;
    }
    
    //do not norm groups if layout is already flat 
    if (!Grouping.isFlat(graph)) {
      new RecursiveGroupLayouter().doLayout(graph);
    }
    
  }
  
  /**
   * Rotate all points by the specified rotationAngle.
   */
  private static void rotateGraph(LayoutGraph graph, double rotationAngle,
          Rectangle r) {
    AffineTransform at = new AffineTransform();
    //rotation around the center of the boundingbox
    double cx = (double) (r.x + r.width/2);
    double cy = (double) (r.y + r.height/2);
    Point2D.Double pt = new Point2D.Double();
    at.translate(cx,cy);
    at.rotate(Geom.toRadians(rotationAngle));
    at.translate(-cx,-cy);

    NodeCursor nc;
    EdgeCursor ec;
    YPointCursor pcur;
    nc = graph.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      pt.setLocation(graph.getCenterX(n),graph.getCenterY(n));
      at.transform(pt,pt);
      graph.setCenter(n,pt.getX(),pt.getY());
      nc.next();
      if (GraphTransformer.stopFlag != 0) return;
    }

    ArrayList bends = new ArrayList();
    ec = graph.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      bends.clear();
      for (pcur = graph.getPoints(e).points();pcur.ok(); pcur.next()) {
        YPoint pt2 = pcur.point();
        pt.setLocation(pt2.getX(),pt2.getY());
        at.transform(pt,pt);
        bends.add(new YPoint(pt.getX(),pt.getY()));
      }
      graph.setPoints(e,new YPointPath(bends));
      ec.next();
      if (GraphTransformer.stopFlag != 0) return;
    }    
  }
  
  
  /**
   * Applies a rotation to the specified graph that best fits the target aspectration of the layout.
   * More precisely, a rotation angle out of [0,360) is chosen for the rotation of the graph determined by 
   * the layout for the given nodes and edges that minimizes the deviation between the aspect ratio and  
   * the aspect ratio specified with the parameters preferredWidth, preferredHeight. 
   * @param graph the graph to be rotated
   * @param preferredWidth if <code>rotatedWidth/rotatedHeight==preferredWidth/preferredHeight</code> for the 
   * optimal rotated width and height of the layout, the aspect ratio of the layout is ideal.
   * @param preferredHeight parameter for the aspect ratio 
   * @return the optimal rotation angle
   */
  public static double applyBestFitRotationAngle(LayoutGraph graph, double preferredWidth, double preferredHeight) {
    double bestAngle = findBestFitRotationAngle(graph, preferredWidth, preferredHeight);
    rotateGraph(graph, bestAngle, graph.getBoundingBox());
    return bestAngle;
  }
  
  /**
   * Determines a rotation angle that best fits the target aspect ratio of the layout. 
   * More precisely, a rotation angle out of [0,360) is chosen for the rotation of the graph determined by 
   * the layout for the given nodes and edges that minimizes the deviation between the aspect ratio and  
   * the aspect ratio specified with the parameters preferredWidth, preferredHeight. 
   * @param graph the graph to be rotated
   * @param preferredWidth parameter for the preferred aspect ratio. 
   * @param preferredHeight if <code>rotatedWidth/rotatedHeight==preferredWidth/preferredHeight</code> for the 
   * rotated width and height of the layout, the aspect ratio of the layout is optimal.
   * @return the optimal rotation angle
   */
  public static double findBestFitRotationAngle(LayoutGraph graph, double preferredWidth, double preferredHeight) {
    YDimension d;
    double angle;
    double minDiff = Double.MAX_VALUE;
    double bestAngle = 0.0d;

    //compute best angle only if layout is not trivial
    if (graph.nodeCount() > 1) {
      //compute convex hull of the given layout
      YList hull = convexHull(graph);
    
      //check all angles out of [0,360) in units of 10 degrees for the smallest deviation from the preferred aspect ratio
      for (angle = 0.0d; angle < 360.0d; angle += 10.0d) {
        //get bounding box of hull rotated by angle
        d = rotatedBounds(hull, angle);
        double diff = Math.abs(d.getWidth() * preferredHeight
                - preferredWidth * d.getHeight());
        if (GraphTransformer.stopFlag != 0) return bestAngle;
        if (diff < minDiff) { 
          minDiff = diff;
          bestAngle = angle;
        }
        if (GraphTransformer.stopFlag != 0) break;
      }
    }
    return bestAngle;
  }
  
  /**
   * Applies a scaling to the specified layout such that the layout is placed into
   * given bounding box without changing the node sizes.
   * @param graph the graph to be scaled
   * @param boundingBox nodes should maintain their positions within this bounding box
   * @return two element array containing the x and y component of 
   * the scale factors that has been applied during the transformation.
   */
  public static double[] scaleToRect(LayoutGraph graph, Rectangle boundingBox) {
    
    double[] scaleFactors = new double[2];

    if (graph.nodeCount() == 0)
      return scaleFactors;
    
    // first determine actual boundingbox of layout
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;

    Node minXNode = null;
    Node maxXNode = null;
    Node minYNode = null;
    Node maxYNode = null;

    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      NodeLayout r = graph.getLayout(n);
      if (r.getX() < minX) {
        minX = r.getX();
        minXNode = n;
      }
      if (r.getX() + r.getWidth() > maxX) {
        maxX = r.getX() + r.getWidth();
        maxXNode = n;
      }
      if (r.getY() < minY) {
        minY = r.getY();
        minYNode = n;
      }
      if (r.getY() + r.getHeight() > maxY) {
        maxY = r.getY() + r.getHeight();
        maxYNode = n;
      }
      
      nc.next();
      if (GraphTransformer.stopFlag != 0) break;
    }
    Rectangle r = new Rectangle((int)graph.getCenterX(minXNode), (int)graph.getCenterY(minYNode), 
            (int)(graph.getCenterX(maxXNode) - graph.getCenterX(minXNode)), 
            (int)(graph.getCenterY(maxYNode) - graph.getCenterY(minYNode)));

    double gap = graph.getWidth(minXNode)/2.0;
    double gap2 = graph.getWidth(maxXNode)/2.0;
    double gap3 = graph.getHeight(minYNode)/2.0;
    double gap4 = graph.getHeight(maxYNode)/2.0;
    
    //compute bounding box for node centers to be placed in
    Rectangle centerBox = new Rectangle((int)(boundingBox.x + gap), (int)(boundingBox.y + gap2), 
            (int)(boundingBox.width - gap - gap2), 
            (int)(boundingBox.height - gap3 - gap4));
    
    double scaleFactorX = 1.0d;
    double scaleFactorY = 1.0d;
    if (r.width > 1 && r.height > 1) {
      scaleFactorX = centerBox.width/ (double) r.width;
      scaleFactorY = centerBox.height/ (double) r.height;
    } else {
      scaleFactors[0] = scaleFactorX;
      scaleFactors[1] = scaleFactorY;
      return scaleFactors;
    }

    scaleFactors[0] = scaleFactorX;
    scaleFactors[1] = scaleFactorY;
    
    //apply scaling to all nodes and edges of given layout
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node n = nodes.node();
      graph.setCenter(n, graph.getCenterX(n) * scaleFactorX, graph.getCenterY(n) * scaleFactorY);
      if (GraphTransformer.stopFlag != 0) break;
    }

    ArrayList bends = new ArrayList();
    for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()){
      Edge e = edges.edge();
      bends.clear();
      if (GraphTransformer.stopFlag != 0) break;
      for (YPointCursor c = graph.getPoints(e).points(); c.ok(); c.next()){
        YPoint pt2 = c.point();
        bends.add(new YPoint(pt2.x * scaleFactorX, pt2.y * scaleFactorY));
      }
      graph.setPoints(e,new YPointPath(bends));
    }
    
    r = graph.getBoundingBox();
    // translate graph to upper left corner defined by given bounding box
    GraphTransformer.translate(graph, boundingBox.x - r.x, boundingBox.y - r.y);
    return scaleFactors;
  }

  
  /**
   * Resizes the graph to fit into the given bounding box maximizing the space used.
   * @param graph the graph to rescale
   * @param x x position of the upper-left corner of the bounding box
   * @param y y position of the upper-left corner of the bounding box
   * @param width width of the bounding box
   * @param height height of the bounding box
   */
  public static void setMaximalBounds(LayoutGraph graph, double x, double y, double width, double height){
    Rectangle2D.Double bounds = new Rectangle2D.Double(x, y, width, height);
    Rectangle2D layoutBounds;
    Node n;
    
    // check input parameters
    if (graph.N() == 0) return;
    
    //determine bounds of layout
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    
    //estimate bounds of layout
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
      n = nc.node();
      if(graph.getWidth(n) > width || graph.getHeight(n) > height)
        return;
      minX = Math.min(minX, graph.getCenterX(n));
      minY = Math.min(minY, graph.getCenterY(n));
      maxX = Math.max(maxX, graph.getCenterX(n));
      maxY = Math.max(maxY, graph.getCenterY(n));
    }
    
    double layoutCenterX = minX + (maxX - minX) / 2;
    double layoutCenterY = minY + (maxY - minY) / 2;
    
    //compute scale factors that maximize space use
    double halfWidth = width / 2;
    double halfHeight = height / 2;
    double scaleX = 1.0d;
    double scaleY = 1.0d;
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
      n = nc.node();
      double dx = Math.abs(layoutCenterX - graph.getCenterX(n));
      double dy = Math.abs(layoutCenterY - graph.getCenterY(n));
      double deltaX = halfWidth - graph.getWidth(n) / 2;
      double deltaY = halfHeight - graph.getHeight(n) / 2;
      scaleX = Math.min(scaleX, deltaX / dx);
      scaleY = Math.min(scaleY, deltaY / dy);
    }
    
    //apply the scale transformation to the layout
    if(scaleX < 1.0d || scaleY < 1.0d){
      GraphTransformer transformer = new GraphTransformer();
      transformer.setOperation(SCALE);
      transformer.setScaleFactors(scaleX, scaleY);
      transformer.setScaleNodeSize(false);
      transformer.doLayoutCore(graph);
    }
    
    //compute bounds of the scaled layout
    layoutBounds = LayoutTool.getBoundingBox(graph, graph.nodes(), graph.edges());
    
    //move center of layout bounds to center of the specified bounds
    if(!bounds.contains(layoutBounds)){
      LayoutTool.moveSubgraph(graph, graph.nodes(), bounds.getCenterX() - layoutBounds.getCenterX(),
              bounds.getCenterY() - layoutBounds.getCenterY());
    }
  }
  
  
  /**
   * Translates graph by (dx, dy).
   */
  public static void translate(LayoutGraph graph, double dx, double dy) {
    //set new node positions
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node n = nodes.node();
      graph.setCenter(n, graph.getCenterX(n) + dx, graph.getCenterY(n) + dy);
      if (GraphTransformer.stopFlag != 0) break;
    }

    ArrayList bends = new ArrayList();
    for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()){
      Edge e = edges.edge();
      bends.clear();
      for (YPointCursor c = graph.getPoints(e).points(); c.ok(); c.next()){
        YPoint pt = c.point();
        bends.add(new YPoint(pt.x + dx, pt.y + dy));  
      }
      graph.setPoints(e,new YPointPath(bends));
      if (GraphTransformer.stopFlag != 0) return;
    }

  }

  /**
   * Returns the given point with the y axis mirrored at the center of the
   * specified rectangle 
   */
  private static YPoint mirrorPointY(YPoint point, Rectangle rect) {
    double x = point.x;
    double y = 2 * rect.y + rect.height - point.y;
    return new YPoint(x,y);
  }
  
  
  /**
   * Returns the given point with the x axis mirrored at the center of the
   * specified rectangle 
   */
  private static YPoint mirrorPointX(YPoint point, Rectangle rect) {
    double x = 2 * rect.x + rect.width - point.x;
    double y = point.y;
    return new YPoint(x,y);
  }
  
  /**
   * Returns a list of points with coordinates describing the convex hull of the layout of the given graph.
   * For each edge, the intermediate bend points are used for approximation of 
   * the edges geometry.
   * @param graph the graph whose convex hull should be determined
   */
  private static YList convexHull(LayoutGraph graph) {
    YList list = new YList();
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      NodeLayout l = graph.getLayout(n);
      list.add(new YPoint(l.getX() + l.getWidth() / 2.0, l.getY() + l.getHeight() / 2.0));
      if (GraphTransformer.stopFlag != 0) break;
    }    
    
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLayout edgeLayout = graph.getLayout(ec.edge());
      //check for bendpoints
      for(int i = 0; i < edgeLayout.pointCount(); i++){
        list.add(edgeLayout.getPoint(i));
        if (GraphTransformer.stopFlag != 0) return Geom.calcConvexHull(list);
      }
    }
    
    return Geom.calcConvexHull(list);
  }
  
  /**
   * Returns dimension of smallest axis parallel rectangle containing 
   * All points on the given list when rotated by rotationAngle
   */
  private static YDimension rotatedBounds(YList list, double rotationAngle) {
    double minX, maxX, minY, maxY, x, y, alpha, cosA, sinA;

    minX = minY = Double.MAX_VALUE;
    maxX = maxY = -Double.MAX_VALUE;

    alpha = Geom.toRadians(rotationAngle); 
    cosA = Math.cos(alpha);
    sinA = Math.sin(alpha);

    for (YCursor cur = list.cursor(); cur.ok(); cur.next()) {
      YPoint pt = (YPoint)cur.current();
      x = pt.getX()*cosA - pt.getY()*sinA;
      y = pt.getX()*sinA + pt.getY()*cosA;
      if (x < minX)
        minX = x;
      if (y < minY)
        minY = y;
      if (x > maxX)
        maxX = x;
      if (y > maxY)
        maxY = y;
      if (GraphTransformer.stopFlag != 0) break;
    }
    return new YDimension(maxX-minX, maxY-minY);
  }
    
}
