/*
 * Places an edge label on a point of the edge's path and turns it to follow the direction of the
 * segment under that point, plus a fixed extra angle. A SegmentParameter picks the point: with a
 * negative segment index its ratio is a fraction of the whole path length, otherwise a fraction of
 * one segment. getLabelPlacement and getRotationAngle run computeLabelPosition, which fills a
 * fresh PlacementState through setPlacement, and createLabelBox turns that state into an
 * OrientedRectangle. getLabelCandidates reuses the same steps to sample several positions per
 * segment, and the nested Handler reads and writes the model settings and parameters as GraphML
 * elements.
 */
package y.view;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.LabelCandidate;
import y.layout.LayoutTool;
import y.layout.NodeLayout;

/**
 * The model itself holds the settings shared by all of its labels. Each label's position lives in
 * its own SegmentParameter, so one model instance can serve many labels.
 */
public class AutoRotationSliderEdgeLabelModel implements EdgeLabelModel
{
  /**
   * Offset of the anchor perpendicular to the segment direction, applied in setPlacement. Zero
   * keeps the anchor on the path.
   */
  private double distance = 0.0d;
  /**
   * Fraction of the label width, measured from its left side, that lands on the anchor point. See
   * createLabelBox.
   */
  private double anchorRatioX = 0.5d;
  /**
   * Fraction of the label height that lands on the anchor. Together with anchorRatioX's 0.5
   * default, the label is centred on the anchor.
   */
  private double anchorRatioY = 0.5d;
  /**
   * Extra rotation in radians added on top of the segment direction, both when building the box
   * and in getRotationAngle.
   */
  private double angle;
  /**
   * Distance handed to LayoutTool.getEdgeClippedOnBB when the path is clipped at the end nodes.
   */
  private double clipDistance = 0.0d;
  /**
   * Factor on the number of candidate positions per segment in getLabelCandidates. Larger values
   * give more candidates, up to a cap of 100 per segment.
   */
  private double density = 1.0d;

  public double getDensity() {
    return density;
  }

  public void setDensity(double density) {
    this.density = density;
  }


  public double getAngle() {
    return angle;
  }
  
  public void setAngle(double angle){
    this.angle = angle;
  }
  
  public double getAnchorRatioX() {
    return anchorRatioX;
  }
  
  public void setAnchorRatioX(double anchorRatioX) {
    this.anchorRatioX = anchorRatioX;
  }
  
  public double getAnchorRatioY() {
    return anchorRatioY;
  }
  
  public void setAnchorRatioY(double anchorRatioY) {
    this.anchorRatioY = anchorRatioY;
  }

  public double getDistance() {
    return distance;
  }


  public void setDistance(double distance) {
    this.distance = distance;
  }

  public Object getDefaultParameter(){
    // Ratio 0.5 with segment -1 means halfway along the total path length, not the middle of any
    // single segment.
    return new SegmentParameter(0.5d, -1);
  }
  
  
  public OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout edge,
                                             NodeLayout source, NodeLayout target,
                                             Object modelParameter){
    // Any other parameter type, null included, falls back to the default midpoint instead of
    // failing the cast below.
    if (!(modelParameter instanceof SegmentParameter)){
      modelParameter = getDefaultParameter();
    }
    
    SegmentParameter segmentParameter = (SegmentParameter) modelParameter;
    PlacementState state = new PlacementState();
    computeLabelPosition(edge, source, target, segmentParameter, state);
    return createLabelBox(labelSize.width, labelSize.height, state);
  }

  /**
   * The rectangle's up vector (c, s) is the angle's direction turned by -90 degrees, so angle 0
   * gives up vector (0,-1). The corner is found by rotating the offset (-w*ratioX, h*(ratioY-1))
   * about the anchor. Example: for a 40x20 label, ratios 0.5 and anchor (100,50) at angle 0, the
   * corner is (80,60), leaving the anchor at the box centre.
   */
  private OrientedRectangle createLabelBox(double w, double h, PlacementState state){
    double angle = state.rotation + getAngle();
    
    double c = Math.sin(angle);
    double s = -Math.cos(angle);

    double topleftX = -w * getAnchorRatioX();
    double topleftY = h * (getAnchorRatioY() - 1);

    
    //transform
    double x = state.anchorX + c * topleftY - s * topleftX;
    double y = state.anchorY + s * topleftY + c * topleftX;
    
    return new OrientedRectangle(x,y,w,h, c, s);
  }

  /**
   * Creates and returns the YPointPath that is used internally by this label model to place the label.
   * By default this method returns the path of the edge clipped on the bounding boxes of its end nodes.
   * <p>
   * Subclasses may override this method in order to return other paths that are more suitable
   * to describe the logical label layout trajectory.
   * </p>
   * @param edgeLayout  The layout of the edge for which a label will be placed.
   * @param sourceNodeLayout The layout of the source node of the edge for which a label will be placed.
   * @param targetNodeLayout The layout of the target node of the edge for which a label will be placed.
   * @return a new instance of YPointPath.
   */
  protected YPointPath getPointPath(EdgeLayout edgeLayout, NodeLayout sourceNodeLayout, NodeLayout targetNodeLayout){
    return LayoutTool.getEdgeClippedOnBB(edgeLayout, sourceNodeLayout, targetNodeLayout, clipDistance);
  }

  
  /**
   * Writes the anchor and rotation into state and returns nothing. There are three cases: an empty
   * path interpolates between the edge's end points, a negative segment walks the path by length,
   * and otherwise the given segment is used directly.
   */
  private void computeLabelPosition(EdgeLayout edgeLayout,
                                    NodeLayout sourceNodeLayout, NodeLayout targetNodeLayout, SegmentParameter segmentParameter,
                                    PlacementState state){
    double anchorX;
    double anchorY;
    
    final int segment = segmentParameter.getSegment();

    YPointPath path = getPointPath(edgeLayout, sourceNodeLayout, targetNodeLayout);
    // An empty clipped path (for example when the end nodes overlap) falls back to the straight
    // line between the edge's source and target points.
    if(path.length() <= 0){
      YPoint source = edgeLayout.getSourcePoint();
      YPoint target = edgeLayout.getTargetPoint();

      double x_pos = source.x * (1.0d - segmentParameter.getRatio()) + target.x * segmentParameter.getRatio();
      double y_pos = source.y * (1.0d - segmentParameter.getRatio()) + target.y * segmentParameter.getRatio();

      //position
      anchorX = x_pos;
      anchorY = y_pos;
      //rotation
      double deltaX = target.x - source.x;
      double deltaY = target.y - source.y;
      double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
      // A zero-length line gives no direction, so the horizontal axis (1,0) is used instead, which
      // yields rotation 0.
      double xAxis = length > 0 ? deltaX / length : 1.0d;
      double yAxis = length > 0 ? deltaY / length : 0.0d;
      if (NodeRealizer.TESTBIT) {
        xAxis = 1.0d;
        yAxis = 0.0d;
      }

      setPlacement(state, anchorX, anchorY, xAxis, yAxis);

      if (!NodeRealizer.TESTBIT) {
        return;
      }
    }
    // Walks the segments, summing their lengths until the target distance ratio*total is reached.
    // Example: points (0,0),(30,0),(30,40) with ratio 0.5 give a target of 35. The first segment
    // brings the sum to 30, the second gives relDist 5/40, so the anchor is (30,5) and the axis
    // (0,1) means a rotation of pi/2.
    if (segment < 0) {
      double segLength = path.calculateLength();
      //do not find segment index, just compute the corresponding location
      double dest_dist = segLength * segmentParameter.getRatio();
      double sum_dist = 0;
      YPointCursor cursor = path.points();
      YPoint a, b;
      for (a = cursor.point(), cursor.next();
           cursor.ok(); a = b, cursor.next()) {
        b = cursor.point();
        double lengthAB = Math.sqrt((b.x - a.x) * (b.x - a.x)
                                    + (b.y - a.y) * (b.y - a.y));
        if (NodeRealizer.TESTBIT) {
          break;
        }
        // Using >= lets a target that falls exactly on a bend land at the end of the earlier
        // segment.
        if (sum_dist + lengthAB >= dest_dist) {
          // if this segment is longer than the rest of the distance to dest
          double relDist = (dest_dist - sum_dist) / lengthAB;
          //interpolate anchor
          anchorX = (a.x) * (1.0d - relDist) + (b.x) * relDist;
          anchorY = (a.y) * (1.0d - relDist) + (b.y) * relDist;
          //interpolate angle
          double xAxis = lengthAB > 0 ? (b.x - a.x) / lengthAB : 1.0d;
          double yAxis = lengthAB > 0 ? (b.y - a.y) / lengthAB : 0.0d;
          if (NodeRealizer.TESTBIT) {
            xAxis = 1.0d;
            yAxis = 0.0d;
          }

          setPlacement(state, anchorX, anchorY, xAxis, yAxis);
          return;
        }
        //reduce length to destination by the length of this segment
        sum_dist += lengthAB;
      }

      // past the end of the path: place at its last point
      setPlacement(state, a.x, a.y, 1.0d, 0.0d);

      if (!NodeRealizer.TESTBIT) {
        return;
      }
    }
    // Segment indices past the last segment are clamped to it. The ratio then interpolates between
    // that segment's two end points.
    LineSegment segmentObject =
        path.getLineSegment(Math.min(segment, path.length() - 2));
    YPoint source = segmentObject.getFirstEndPoint();
    YPoint target = segmentObject.getSecondEndPoint();

    double x_pos = source.x * (1.0d - segmentParameter.getRatio()) + target.x * segmentParameter.getRatio();
    double y_pos = source.y * (1.0d - segmentParameter.getRatio()) + target.y * segmentParameter.getRatio();

    //position
    anchorX = x_pos;
    anchorY = y_pos;
    //rotation
    double deltaX = target.x - source.x;
    double deltaY = target.y - source.y;
    double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    double xAxis = length > 0 ? deltaX / length : 1.0d;
    double yAxis = length > 0 ? deltaY / length : 0.0d;
    if (NodeRealizer.TESTBIT) {
      xAxis = 1.0d;
      yAxis = 0.0d;
    }

    setPlacement(state, anchorX, anchorY, xAxis, yAxis);
  }

  /**
   * Moves the anchor along the left-hand normal (-yAxis, xAxis) by the model distance. Example: on
   * a segment pointing in +x with distance 10, the anchor moves 10 units in +y. The rotation is
   * then taken from the same direction vector.
   */
  void setPlacement(PlacementState state, double anchorX, double anchorY, double xAxis, double yAxis) {
    double distance = getDistance();
    //position
    state.anchorX = anchorX - yAxis * distance;
    state.anchorY = anchorY + xAxis * distance;
    //rotation
    state.rotation = determineRotationAngle(xAxis, yAxis);
  }

  /**
   * Calculates the rotation angle from the given x and y components.
   * <p>
   * The resulting angle is implicitly added to the metric angle of this label model.
   * By default the angle in radians for the atan2(y,x) method is returned.
   * </p>
   *
   * @param x The x component of the vector used to determine the label rotation angle.
   * @param y The y component of the vector used to determine the label rotation angle.
   * @return the angle in radians.
   */
  protected double determineRotationAngle(double x, double y){
    return Math.atan2(y,x);
  }
  
  
  /**
   * Every segment longer than 0.1 yields candidates at ratio 0, at evenly spaced interior ratios
   * and at ratio 1, each tagged with that segment's index. The label size comes from the label's
   * current oriented box.
   */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge,
                                  NodeLayout source, NodeLayout target){
    YList candidates = new YList();

    OrientedRectangle labelBox = label.getOrientedBox();
    PlacementState state = new PlacementState();

    YPointPath path = getPointPath(edge, source, target);

    YLineSegmentCursor cursor;
    YPoint a, b;
    int segmentNumber = 0;

    double more = getDensity();
    double labelWidth = labelBox.getWidth();
    double labelHeight = labelBox.getHeight();
    double imageWidth = labelWidth;
    double imageHeight = labelHeight;
    OrientedRectangle labelAligned = new OrientedRectangle(0, 0, labelWidth, labelHeight);
    // l is the width of the label's axis-aligned bounding box after rotating it by the negated
    // model angle. It serves as the spacing unit for candidates.
    labelAligned.setAngle(-getAngle());
    double l = labelAligned.getBoundingBox().getWidth();


    for (cursor = path.lineSegments();
         cursor.ok(); ++segmentNumber, cursor.next()) {
      a = cursor.lineSegment().getFirstEndPoint();
      b = cursor.lineSegment().getSecondEndPoint();
      double length = cursor.lineSegment().length();

      if (length > 0.1) {
        double deltaX = b.x - a.x;
        double deltaY = b.y - a.y;
        double xAxis = length > 0 ? deltaX / length : 1.0d;
        double yAxis = length > 0 ? deltaY / length : 0.0d;

        setPlacement(state, a.x, a.y, xAxis, yAxis);
        SegmentParameter dp = new SegmentParameter(0.0d, segmentNumber);
        candidates.add(new LabelCandidate(createLabelBox(imageWidth, imageHeight, state), dp, label, false));
        // Example: a 200-long segment, l = 50 and density 1 give howMany 4 and deltaRatio 0.25.
        // The loop below adds ratios 0.25, 0.5 and 0.75, so together with the two end candidates
        // the segment gets 5. When howMany is 0 or 1, only the end candidates are added.
        int howMany = (int) Math.floor(more * length / l);
        if (howMany > 100) {
          howMany = 100;
        }
        double deltaRatio =
            howMany == 0 ? 1.0d : 1.0d / (double) (howMany);
        double ratio = deltaRatio;
        for (int i = 0; i < howMany - 1; ++i) {
          double x_pos = a.x * (1.0d - ratio) + b.x * ratio;
          double y_pos = a.y * (1.0d - ratio) + b.y * ratio;

          setPlacement(state, x_pos, y_pos, xAxis, yAxis);
          dp = new SegmentParameter(ratio, segmentNumber);
          candidates.add(new LabelCandidate(createLabelBox(imageWidth, imageHeight, state), dp, label, false));

          ratio += deltaRatio;

          if (NodeRealizer.TESTBIT) {
            break;
          }
        }
        if (!NodeRealizer.TESTBIT) {
          setPlacement(state, b.x, b.y, xAxis, yAxis);
          dp = new SegmentParameter(1.0d, segmentNumber);
        }

        candidates.add(new LabelCandidate(createLabelBox(imageWidth, imageHeight, state), dp, label, false));
      }
    }

    // When no segment was long enough, for instance an empty or degenerate path, one candidate at
    // the default midpoint is still returned.
    if (candidates.isEmpty()) {
      SegmentParameter dp = (SegmentParameter) getDefaultParameter();
      computeLabelPosition(edge, source, target, dp, state);
      candidates.add(new LabelCandidate(createLabelBox(imageWidth, imageHeight, state), dp, label, false));
    }

    return candidates;
  }

  public Object createModelParameter(OrientedRectangle labelBox, EdgeLayout edgeLayout, NodeLayout from, NodeLayout to){
    // The given box is not examined, so every label placed through this method gets the path
    // midpoint parameter.
    return getDefaultParameter();
  }
  
  /**
   * Return the rotation angle to apply to the given EdgeLabel
   * @return rotation angle
   */
  public double getRotationAngle(EdgeLabel label){
    // An explicit null check throws before any work is done. A label without an owner edge, or an
    // edge missing either end realizer, gets rotation 0 instead.
    if( label == null )
      throw new NullPointerException();

    EdgeRealizer owner = label.getOwner();
    if( owner == null )
      return 0;

    NodeRealizer source = owner.getSourceRealizer();
    if( source == null )
      return 0;

    NodeRealizer target = owner.getTargetRealizer();
    if( target == null )
      return 0;

    Object parameter = label.getModelParameter();
    // The realizers are passed as the layout interfaces, so the same path computation as
    // getLabelPlacement applies.
    return getRotationAngle(owner, source, target, parameter);

  }

  /**
   * Return the rotation angle to be applied to the label at the given edge
   * with the given label model parameter.
   * @return rotation angle
   */
  public double getRotationAngle(EdgeLayout edgeLayout,
                                 NodeLayout source, NodeLayout target,
                                 Object modelParameter){
    if (!(modelParameter instanceof SegmentParameter)) {
      modelParameter = getDefaultParameter();
    }

    SegmentParameter segmentParameter = (SegmentParameter) modelParameter;

    PlacementState state = new PlacementState();

    computeLabelPosition(edgeLayout, source, target, segmentParameter, state);

    // Runs the full position computation but keeps only the rotation, so it matches the angle used
    // by createLabelBox for the same parameter.
    return state.rotation + getAngle();
  }


  //==================================================
  //inner classes

  private static final class PlacementState{
    /**
     * Scratch result of one placement. Each public method creates its own instance, while
     * getLabelCandidates reuses one across its candidates and reads it right after each
     * setPlacement call.
     */
    double anchorX, anchorY, rotation;
  }

  /**
   * Immutable position of a label. A segment of -1 or lower makes the ratio a fraction of the
   * whole path length; zero or higher selects that segment, and the ratio runs from its first to
   * its second end point.
   */
  static final class SegmentParameter{
    private final double ratio;
    private final int segment;

    SegmentParameter(double ratio, int segment){
      this.segment = segment;
      this.ratio = ratio;
    }

    public double getRatio(){
      return ratio;
    }

    public int getSegment(){
      return segment;
    }
    
  }
  //================================================================
  //io handling

  public static final class Handler implements SerializationHandler, DeserializationHandler{
    private static final String MODEL_ELEMENT =
        "AutoRotationSliderEdgeLabelModel";
    private static final String PARAMETER_ELEMENT =
        "AutoRotationSliderEdgeLabelModelParameter";

    /**
     * Reacts only to elements in the yWorks GraphML namespace whose local name is one of the two
     * element names. Each attribute that is missing or does not parse keeps the default, and those
     * defaults match the field initialisers and getDefaultParameter.
     */
    public void onHandleDeserialization(DeserializationEvent deserializationEvent) throws GraphMLParseException {
      Node node = deserializationEvent.getXmlNode();


      if (node.getNodeType() == Node.ELEMENT_NODE){
        if ("http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI())){
          String nodeName = node.getLocalName();

          if (MODEL_ELEMENT.equals(nodeName)){
            NamedNodeMap attributes = node.getAttributes();

            double ratioX = .5d;
            Node attribute = attributes.getNamedItem("anchorRatioX");
            if (attribute != null){
              try{
                ratioX = Double.parseDouble(attribute.getNodeValue());
              }catch(NumberFormatException ignored){}
            }

            double ratioY = .5d;
            attribute = attributes.getNamedItem("anchorRatioY");
            if (attribute != null){
              try{
                ratioY = Double.parseDouble(attribute.getNodeValue());
              }catch(NumberFormatException ignored){}
            }

            double angle = 0.0d;
            attribute = attributes.getNamedItem("angle");
            if (attribute != null){
              try{
                angle = Double.parseDouble(attribute.getNodeValue());
              }catch(NumberFormatException ignored){}
            }

            double density = 1.0d;
            attribute = attributes.getNamedItem("density");
            if (attribute != null){
              try{
                density = Double.parseDouble(attribute.getNodeValue());
              }catch(NumberFormatException ignored){}
            }

            double distance = 0.0d;
            attribute = attributes.getNamedItem("distance");
            if (attribute != null){
              try{
                distance = Double.parseDouble(attribute.getNodeValue());
              }catch(NumberFormatException ignored){}
            }

            AutoRotationSliderEdgeLabelModel model = new AutoRotationSliderEdgeLabelModel();
            model.setAnchorRatioX(ratioX);
            model.setAnchorRatioY(ratioY);
            model.setAngle(angle);
            model.setDensity(density);
            model.setDistance(distance);

            deserializationEvent.setResult(model);

            // Unless NodeRealizer.TESTBIT is set, handling stops after the model element, so the
            // parameter branch is not also checked.
            if (!NodeRealizer.TESTBIT) {
              return;
            }
          }

          if (PARAMETER_ELEMENT.equals(nodeName))
          {
            NamedNodeMap attributes = node.getAttributes();

            double r = .5d;
            Node attribute = attributes.getNamedItem("ratio");
            if (attribute != null) {
              try {
                r = Double.parseDouble(attribute.getNodeValue());
              } catch (NumberFormatException ignored) {
              }
            }

            // A missing or malformed segment attribute gives -1, the whole-path mode.
            int s = -1;
            attribute = attributes.getNamedItem("segment");
            if (attribute != null) {
              try {
                s = Integer.parseInt(attribute.getNodeValue());
              } catch (NumberFormatException ignored) {
              }
            }

            deserializationEvent.setResult(new SegmentParameter(r,s));
          }
        }
      }
    }

    /**
     * Writes one element with five attributes for a model, or one with ratio and segment for a
     * parameter. setHandled marks the event as done once something has been written; other item
     * types are left untouched.
     */
    public void onHandleSerialization(SerializationEvent serializationEvent) throws GraphMLWriteException {
      Object item = serializationEvent.getItem();

      if (item instanceof AutoRotationSliderEdgeLabelModel){
        AutoRotationSliderEdgeLabelModel model = (AutoRotationSliderEdgeLabelModel) item;

        XmlWriter writer = serializationEvent.getWriter();

        writer.writeStartElement(MODEL_ELEMENT, "http://www.yworks.com/xml/graphml");
        writer.writeAttribute("anchorRatioX", model.getAnchorRatioX());
        writer.writeAttribute("anchorRatioY", model.getAnchorRatioY());
        writer.writeAttribute("angle", model.getAngle());
        writer.writeAttribute("density", model.getDensity());
        writer.writeAttribute("distance", model.getDistance());
        writer.writeEndElement();

        serializationEvent.setHandled(true);

        if (!NodeRealizer.TESTBIT) {
          return;
        }
      }

      if (item instanceof SegmentParameter){
        SegmentParameter parameter = (SegmentParameter) item;

        XmlWriter writer = serializationEvent.getWriter();

        writer.writeStartElement(PARAMETER_ELEMENT, "http://www.yworks.com/xml/graphml");
        writer.writeAttribute("ratio", parameter.getRatio());
        writer.writeAttribute("segment", parameter.getSegment());
        writer.writeEndElement();

        serializationEvent.setHandled(true);
      }
    }
  }
}
