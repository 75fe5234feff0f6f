package y.layout;

import y.base.YList;
import y.geom.AffineLine;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;

/**
 * An edge label model that places labels centered on or beside the segments
 * of an edge. In addition, the label can be rotated by an optional angle or
 * automatically along the segment it belongs to. The labels near target and
 * source node are placed beside the node shape.
 */
public class RotatedSliderEdgeLabelModel implements EdgeLabelModel
{

  /**
   * 
   * <p>
   * This constant specifies that a label should be placed centered at any segment of an edge.
   * </p>
   */
  public final static byte CENTER_SLIDER = 0;

  /**
   * 
   * <p>
   * This constant specifies that a label should be placed on either side of an
   * edge segment.
   * </p>
   */
  public final static byte SIDE_SLIDER = 1;

  /**
   * 
   * <p>
   * This constant specifies that a label should be placed on one side of an
   * edge segment. In contrast to the
   * {@link y.layout.RotatedSliderEdgeLabelModel#SIDE_SLIDER} mode, if this mode
   * is enabled, the labels will not flip to the other side of an edge.
   * </p>
   */
  public final static byte SINGLE_SIDE_SLIDER = 2;

  /**
   * The distance kept between a label and a node.
   */
  private final static double LABEL_GAP = 5.0d;

  /**
   * A small value between identical end points of an edge.
   */
  private final static double DISTANCE_EPSILON = 0.0001d;

  /**
   * A small value between points with identical x or y coordinates.
   */
  private final static double POSITION_EPSILON = 0.000001d;

  /**
   * Constant for the top side of a line segment.
   */
  private static final byte SIDE_TOP = 0;

  /**
   * Constant for the right side of a line segment.
   */
  private static final byte SIDE_RIGHT = 1;

  /**
   * Constant for the left side of a line segment.
   */
  private static final byte SIDE_LEFT = 2;

  /**
   * Constant for the bottom side of a line segment.
   */
  private static final byte SIDE_BOTTOM = 3;

  private double distance = LABEL_GAP;
  private boolean distanceRelativeToEdge = true;
  private boolean autoRotationEnabled = true;
  private double angle = 0;

  /**
   * Specifies the possible positions of a label relative to the edge it belongs to.
   * @see y.layout.RotatedSliderEdgeLabelModel#CENTER_SLIDER
   * @see y.layout.RotatedSliderEdgeLabelModel#SIDE_SLIDER
   * @see y.layout.RotatedSliderEdgeLabelModel#SINGLE_SIDE_SLIDER
   */
  private byte mode;

  private static final YVector xAxis = new YVector(1, 0);

  /**
   * Creates a new instance.
   * @param mode the mode for this label, must be one of
   * <code>CENTER_SLIDER</code>, <code>SIDE_SLIDER</code> or
   * <code>SINGLE_SIDE_SLIDER</code>.
   */
  public RotatedSliderEdgeLabelModel(byte mode)
  {
    this.mode = mode;
  }

  /**
   * 
   * <p>
   * Returns this label's preferred positioning scheme relative to the edge layout.
   * </p>
   * @return the layout mode, which will be one of <code>CENTER_SLIDER</code>, <code>SIDE_SLIDER</code> or
   * <code>SINGLE_SIDE_SLIDER</code>.
   * @see #CENTER_SLIDER
   * @see #SIDE_SLIDER
   * @see #SINGLE_SIDE_SLIDER
   */
  public byte getMode()
  {
    return mode;
  }

  /**
   * 
   * <p>
   * Specifies if the side on which a label is placed is determined relative to the direction of the edge.
   * </p>
   * <p>
   * If this value is <code>false</code> then the side is determined by the absolute orientation of the
   * edge segment.
   * </p>
   * <p>
   * This property is initially <code>true</code>.
   * </p>
   * @return if the side of the label is determined relative to the edge direction.
   */
  public boolean isDistanceRelativeToEdge()
  {
    return distanceRelativeToEdge;
  }

  /**
   * 
   * <p>
   * Specifies if the side on which a label is placed is determined relative to the direction of the edge.
   * </p>
   * <p>
   * If this value is <code>false</code> then the side is determined by the absolute orientation of the
   * edge segment.
   * </p>
   * <p>
   * This property is initially <code>true</code>.
   * </p>
   * @param distanceRelativeToEdge if the side of the label is determined relative to the edge direction.
   */
  public void setDistanceRelativeToEdge(boolean distanceRelativeToEdge)
  {
    this.distanceRelativeToEdge = distanceRelativeToEdge;
  }

  /**
   * 
   * <p>
   * Returns the distance between the edge and the label.
   * </p>
   * <p>
   * The default value is <code>5.0</code>
   * </p>
   * @return the distance the edge and the label
   */
  public double getDistance()
  {
    return distance;
  }

  /**
   * 
   * <p>
   * Sets the distance between the edge and the label.
   * </p>
   * @param distance the distance to set
   */
  public void setDistance(double distance)
  {
    this.distance = distance;
  }

  /**
   * 
   * <p>
   * Specifies if the label will be rotated automatically according to the current edge-segment to which the label will be attached to.
   * </p>
   * <p>
   * This property is initially enabled.<br>
   * </p>
   * @return true when the label will be rotated automatically
   */
  public boolean isAutoRotationEnabled()
  {
    return autoRotationEnabled;
  }

  /**
   * 
   * <p>
   * Specifies if the label will be rotated automatically according to the current edge-segment to which the label will be attached to.
   * </p>
   * <p>
   * This property is initially enabled.<br>
   * </p>
   * @param autoRotationEnabled true when the label will be rotated automatically
   */
  public void setAutoRotationEnabled(boolean autoRotationEnabled)
  {
    this.autoRotationEnabled = autoRotationEnabled;
  }

  /**
   * 
   * <p>
   * Returns the angle with which the label will be rotated.
   * </p>
   * @return the angle with which the label will be rotated
   */
  public double getAngle()
  {
    return angle;
  }

  /**
   * 
   * <p>
   * Sets the angle with which the label will be rotated.
   * </p>
   * @param angle the angle to set
   */
  public void setAngle(double angle)
  {
    this.angle = angle;
  }

  public Object getDefaultParameter()
  {
    return new ModelParameter(0, 0, false);
  }

  /**
   * Calculates a label placement according to the given parameter.
   * @see #createModelParameter(OrientedRectangle,EdgeLayout,NodeLayout,NodeLayout)
   */
  public OrientedRectangle getLabelPlacement(final YDimension labelSize,
      final EdgeLayout edge, final NodeLayout source, final NodeLayout target,
      Object labelParam)
  {
    // get the parameters
    ModelParameter param = labelParam != null ? (ModelParameter) labelParam
        : (ModelParameter) getDefaultParameter();
    int segPos = param.getSegment();
    double offset = param.getRatio();
    boolean invertSide = param.isInvertingSign();
    //setting up the bounding box
    OrientedRectangle box = new OrientedRectangle(new YPoint(0, 0), labelSize);
    box.setAngle(angle);
    YPointPath path = LayoutTool.getEdgeClippedOnBB(edge, source, target, 0d);
    //if no path just use source and target for best guess
    if (path.length() < 2
        || (path.length() == 2 && YPoint.distance(path.getFirst(), path
            .getLast()) < DISTANCE_EPSILON))
    {
      if (path.length() < 2)
      {
        YRectangle boundingBox = box.getBoundingBox();
        box.setCenter(source.getX() + (boundingBox.width * 0.5d), source.getY()
            + (boundingBox.height * 0.5d));
        return box;
      }
      YPoint point = path.getFirst();
      box.setCenter(point.x, point.y);
      return box;
    }
    //obtain segment
    if (segPos < 0)
    {
      segPos = (path.length() - 1) + segPos;
    }
    LineSegment segment = path.getLineSegment(segPos);

    if (segment == null)
    {
      YRectangle boundingBox = box.getBoundingBox();
      box.setCenter(source.getX() + (boundingBox.width * 0.5d), source.getY()
          + (boundingBox.height * 0.5d));
      return box;
    }
    //obtain source and target point of segment
    YPoint start = segment.getFirstEndPoint();
    YPoint end = segment.getSecondEndPoint();

    //zero length segment: derive a direction from the node centers and the
    // edge ports
    if (segment.length() == 0)
    {
      double dx = (source.getX() + (0.5d * source.getWidth()) + (edge
          .getSourcePoint().x))
          - (target.getX() + (0.5d * target.getWidth()) + edge.getTargetPoint().x);
      double dy = (source.getY() + (0.5d * source.getHeight()) + (edge
          .getSourcePoint().y))
          - (target.getY() + (0.5d * target.getHeight()) + edge.getTargetPoint().y);
      if (dx == 0 && dy == 0)
      {
        end = new YPoint(start.x + POSITION_EPSILON, start.y);
      } else
      {
        double len = Math.sqrt(dx * dx + dy * dy);
        end = new YPoint(start.x + POSITION_EPSILON * dx / len, start.y
            + POSITION_EPSILON * dy / len);
      }
      segment = new LineSegment(start, end);
    }
    if (autoRotationEnabled)
    {
      box.setAngle(normalizeAngle(YVector.angle(segment.toYVector(), xAxis)
          - angle));
    }
    double labelDistance = 0;
    if (mode != CENTER_SLIDER)
    {
      labelDistance = invertSide ? -distance : distance;
    }

    // calculate placement at start
    OrientedRectangle t = new OrientedRectangle(box);
    //segment pos is at source?
    if (segPos == 0 && nodeContainsPoint(source, start, LABEL_GAP))
    {
      placeNearFirstEnd(t, segment, source, labelDistance);
    } else
    {
      placeAlongSegment(t, segment, start, labelDistance);
    }

    // calculate placement at end
    OrientedRectangle t1 = new OrientedRectangle(box);
    if (segPos >= (path.length() - 2) && nodeContainsPoint(target, end, LABEL_GAP))
    {
      placeNearSecondEnd(t1, segment, target, labelDistance);
    } else
    {
      placeAlongSegment(t1, segment, end, labelDistance);
    }

    //calculate relative anchor position
    box.setAnchor(new YPoint(t.getAnchorX() * (1 - offset) + t1.getAnchorX()
        * offset, t.getAnchorY() * (1 - offset) + t1.getAnchorY() * offset));
    return box;
  }

  /**
   * Returns possible placements of labels along a given edge layout
   * in a <code>YList</code>.
   * @see y.layout.EdgeLabelModel#getLabelCandidates(EdgeLabelLayout,EdgeLayout,NodeLayout,NodeLayout)
   */
  public YList getLabelCandidates(final EdgeLabelLayout label,
      final EdgeLayout edge, final NodeLayout source, final NodeLayout target)
  {
    YList candidates = new YList();
    YPointPath path = LayoutTool.getEdgeClippedOnBB(edge, source, target, 0d);
    YPoint[] points = path.toArray();
    //if no path just use source and target for best guess
    if (points.length < 2
        || (points.length == 2 && YPoint.distance(points[0], points[1]) < DISTANCE_EPSILON))
    {
      //add candidate based on orientated box of label
      OrientedRectangle orientatedBox = new OrientedRectangle(label
          .getOrientedBox());
      if (points.length < 2)
      {
        orientatedBox.setCenter(source.getX() + (orientatedBox.getWidth() * 0.5d),
            source.getY() - (orientatedBox.getHeight() * 0.5d));
      } else
      {
        orientatedBox.setCenter(points[0].x, points[0].y);
      }

      candidates.add(new EdgeLabelCandidate(orientatedBox,
          null, label, false));
      return candidates;

    }

    for (int i = 0; i < points.length - 1; i++)
    {

      YPoint segStart = points[i];
      YPoint segEnd = points[i + 1];
      //identical end points: derive a direction from the node centers and
      // the edge ports
      if (segStart.equals(segEnd))
      {
        double dx = (source.getX() + (0.5d * source.getWidth()) + (edge
            .getSourcePoint().x))
            - (target.getX() + (0.5d * target.getWidth()) + edge.getTargetPoint().x);
        double dy = (source.getY() + (0.5d * source.getHeight()) + (edge
            .getSourcePoint().y))
            - (target.getY() + (0.5d * target.getHeight()) + edge.getTargetPoint().y);
        if (dx == 0 && dy == 0)
        {
          segEnd = new YPoint(segStart.x + DISTANCE_EPSILON, segStart.y);
        } else
        {
          double len = Math.sqrt(dx * dx + dy * dy);
          segEnd = new YPoint(segStart.x + DISTANCE_EPSILON * dx / len, segStart.y
              + DISTANCE_EPSILON * dy / len);
        }

      }
      LineSegment segment = new LineSegment(segStart, segEnd);
      double orientation = angle;
      if (autoRotationEnabled)
      {
        orientation = normalizeAngle(YVector.angle(segment.toYVector(), xAxis)
            - angle);
      }
      // segments in the second half are counted from the end of the edge
      int position = i > (points.length - 2) / 2 ? i + 1 - points.length
          : i;

      double defaultOffset = mode == CENTER_SLIDER ? 0 : distance;

      //add candidate based on orientated box of label
      OrientedRectangle orientatedBox = new OrientedRectangle(label
          .getOrientedBox());
      orientatedBox.setAngle(orientation);
      //segment pos is at source?
      if (i == 0 && nodeContainsPoint(source, segStart, LABEL_GAP))
      {
        placeNearFirstEnd(orientatedBox, segment, source, defaultOffset);
      } else
      {
        placeAlongSegment(orientatedBox, segment, segStart, defaultOffset);
      }
      ModelParameter parameter = new ModelParameter(position, 0, false);
      candidates.add(new EdgeLabelCandidate(orientatedBox, parameter, label));

      // calculate placement at end
      OrientedRectangle orientatedBox1 = new OrientedRectangle(label
          .getOrientedBox());
      orientatedBox1.setAngle(orientation);
      if (i == points.length - 2 && nodeContainsPoint(target, segEnd, LABEL_GAP))
      {
        placeNearSecondEnd(orientatedBox1, segment, target, defaultOffset);
      } else
      {
        placeAlongSegment(orientatedBox1, segment, segEnd, defaultOffset);
      }
      parameter = new ModelParameter(position, 1, false);
      candidates.add(new EdgeLabelCandidate(orientatedBox1, parameter, label));
      addCandidates(candidates, label, orientatedBox, orientatedBox1, segment,
          i, false);

      if (mode == SIDE_SLIDER)
      {
        // calculate placement at start on the other side
        OrientedRectangle t = new OrientedRectangle(label.getOrientedBox());
        t.setAngle(orientation);
        //segment pos is at source?
        if (i == 0 && nodeContainsPoint(source, segStart, LABEL_GAP))
        {
          placeNearFirstEnd(t, segment, source, -distance);
        } else
        {
          placeAlongSegment(t, segment, segStart, -distance);
        }
        parameter = new ModelParameter(position, 0, true);
        candidates.add(new EdgeLabelCandidate(t, parameter, label));

        // calculate placement at end on the other side
        OrientedRectangle t1 = new OrientedRectangle(label.getOrientedBox());
        t1.setAngle(orientation);
        if (i == points.length - 2 && nodeContainsPoint(target, segEnd, LABEL_GAP))
        {
          placeNearSecondEnd(t1, segment, target, -distance);
        } else
        {
          placeAlongSegment(t1, segment, segEnd, -distance);
        }
        parameter = new ModelParameter(position, 1, true);
        candidates.add(new EdgeLabelCandidate(t1, parameter, label));
        addCandidates(candidates, label, t, t1, segment, position, true);
      }
    }
    return candidates;
  }

  /**
   * Adds candidates between the given start and end placements.
   * @param candidates list to add created labels to
   * @param label prototypical label for size information
   * @param start placement at the start of the segment
   * @param end placement at the end of the segment
   * @param orientation the segment
   */
  private void addCandidates(YList candidates, EdgeLabelLayout label,
      OrientedRectangle start, OrientedRectangle end, LineSegment orientation,
      int position, boolean invertSign)
  {
    final YPoint[] first = OrientedRectangle.calcPoints(start);
    int index = nearestPointIndex(first, orientation);

    YPoint nextCorner;
    if (index > 0)
    {
      nextCorner = first[index - 1];
    } else
    {
      nextCorner = first[3];
    }
    LineSegment firstSegment = new LineSegment(first[index], nextCorner);

    YPoint second1;
    if (index < 3)
    {
      second1 = first[index + 1];
    } else
    {
      second1 = first[0];

    }
    LineSegment secondSegment = new LineSegment(first[index], second1);

    final YPoint[] second = OrientedRectangle.calcPoints(end);
    YVector v = firstSegment.toYVector();
    AffineLine firstShift = new AffineLine(first[index], v);
    AffineLine secondShift = new AffineLine(second[index], v);
    YVector orthoNormal = YVector.orthoNormal(v);
    AffineLine height = new AffineLine(first[index], orthoNormal);
    double firstSegmentDist = YPoint.distance(AffineLine
        .getCrossing(firstShift, height), AffineLine.getCrossing(secondShift,
        height));
    int firstSteps = (int) Math.floor((firstSegmentDist - secondSegment.length())
        / secondSegment.length());

    YVector v1 = secondSegment.toYVector();
    AffineLine firstShift1 = new AffineLine(first[index], v1);
    AffineLine secondShift1 = new AffineLine(second[index], v1);
    YVector orthoNormal1 = YVector.orthoNormal(v1);
    AffineLine height1 = new AffineLine(first[index], orthoNormal1);
    double secondSegmentDist = YPoint.distance(AffineLine
        .getCrossing(firstShift1, height1), AffineLine.getCrossing(secondShift1,
        height1));
    int secondSteps = (int) Math
        .floor((secondSegmentDist - firstSegment.length()) / firstSegment
            .length());

    boolean segment1 = firstSteps >= secondSteps;
    double dist = segment1 ? firstSegmentDist : secondSegmentDist;
    LineSegment origin = segment1 ? firstSegment : secondSegment;
    LineSegment source = segment1 ? secondSegment : firstSegment;

    int steps = segment1 ? firstSteps : secondSteps;
    double actual = (dist - ((steps + 1) * source.length())) / (steps + 1);

    YVector orientate = orientation.toYVector();
    orientate.norm();
    YVector direction = source.toYVector();
    direction.norm();
    direction.scale(actual + source.length());
    YPoint source1 = YVector.add(start.getAnchor(), direction);

    AffineLine pcSource;
    AffineLine nextAxis;

    pcSource = (new AffineLine(start.getAnchor(), orientation.toYVector()));
    nextAxis = (new AffineLine(source1, origin.toYVector()));
    YPoint target1 = AffineLine.getCrossing(nextAxis, pcSource);

    if (target1 == null)
    {
      target1 = source1;
    }
    double length = YPoint.distance(start.getAnchor(), target1);
    orientate.scale(length);
    YPoint lastAnchor = start.getAnchor();
    double maxDistance = YPoint.distance(start.getAnchor(), end.getAnchor());

    for (int j = 0; j < steps; j++)
    {
      OrientedRectangle candidate = new OrientedRectangle(start);

      YPoint sourceNew = YVector.add(lastAnchor, orientate);
      double distanceToEdge = YPoint.distance(start.getAnchor(), sourceNew);
      candidate.setAnchor(sourceNew);
      ModelParameter parameter = new ModelParameter(position,
          distanceToEdge / maxDistance, invertSign);
      candidates.add(new EdgeLabelCandidate(candidate, parameter, label));
      lastAnchor = sourceNew;
    }
  }

  /**
   * checks whether a point is below a given distance to a node
   */
  private static boolean nodeContainsPoint(final NodeLayout source,
      final YPoint point, final double distance)
  {
    return (source.getX() - distance < point.x)
        && (source.getX() + source.getWidth() + distance > point.x)
        && (source.getY() - distance < point.y)
        && (source.getY() + source.getHeight() + distance > point.y);
  }

  /**
   * Create a model parameter for the given <code>bounds</code> label
   * position relative to the given <code>edge</code> geometry. The bounds
   * and edge belong to the given source and target nodes.
   * <p>
   * The created model parameter object can than be used by
   * {@link #getLabelPlacement(YDimension,EdgeLayout,NodeLayout,NodeLayout,Object)}
   * to recreate the given label bounds positioned next the given edge geometry.
   * </p>
   * @param labelBounds the label bounds being positioned near the given edge.
   * @param edge the edge the label is associated with, containing the current
   * bend positions.
   * @param sourceNode the node that is at the source end of the given edge.
   * @param targetNode the node that is at the target end of the given edge.
   * @return a model parameter object to describe the given bounds next the edge.
   */
  public Object createModelParameter(final OrientedRectangle labelBounds,
      final EdgeLayout edge, final NodeLayout sourceNode,
      final NodeLayout targetNode)
  {
    if (LayoutTool.hasNaNCoordinates(labelBounds))
    {
      throw new IllegalArgumentException("Invalid label bounds: "
          + labelBounds);
    }
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    label.setOrientedBox(labelBounds);
    YList candidates = getLabelCandidates(label, edge, sourceNode, targetNode);
    if (candidates.isEmpty())
    {
      return getDefaultParameter();
    } else
    {
      LabelCandidate candidate = LabelCandidateChooser.choose(candidates,
          labelBounds.getCenter());
      return candidate != null ? candidate.getModelParameter() : getDefaultParameter();
    }
  }

  /**
   * Normalizes the given radian angle to an equivalent value within 0d-2*pi.
   */
  private static double normalizeAngle(double phi)
  {
    if (phi < 0)
    {
      phi += 2 * Math.PI;
    }
    while (phi > 2 * Math.PI)
    {
      phi = phi - 2 * Math.PI;
    }
    return phi;
  }

  /**
   * Calculate side for segment according to orientation of the segment
   */
  private static byte classifySide(LineSegment segment)
  {
    double angle = YVector.angle(segment.toYVector(), xAxis);
    if (angle >= 0.25 * Math.PI && angle < 0.75 * Math.PI)
    {
      return SIDE_TOP;
    }
    if (angle >= 0.75 * Math.PI && angle < 1.25 * Math.PI)
    {
      return SIDE_LEFT;
    }
    if (angle >= 1.25 * Math.PI && angle < 1.75 * Math.PI)
    {
      return SIDE_RIGHT;
    }
    return SIDE_BOTTOM;
  }

  /**
   * Calculates the alternative side for a given line <code>segment</code>
   * according to the orientation of the segment.
   * 
   * @param segment
   *          a <code>LineSegment</code> to find the side for
   * @return one of the side constants.
   */
  private static byte classifyOrientedSide(LineSegment segment)
  {
    double angle = YVector.angle(segment.toYVector(), xAxis);
    if (angle >= 0.25 * Math.PI && angle < 0.75 * Math.PI)
    {
      if (angle <= 0.5 * Math.PI)
      {
        return SIDE_BOTTOM;
      }
      return SIDE_LEFT;
    }

    if (angle >= 0.75 * Math.PI && angle < 1.25 * Math.PI)
    {
      if (angle <= Math.PI)
      {
        return SIDE_TOP;
      }
      return SIDE_RIGHT;
    }

    if (angle >= 1.25 * Math.PI && angle < 1.75 * Math.PI)
    {
      if (angle <= 1.5 * Math.PI)
      {
        return SIDE_LEFT;
      }
      return SIDE_BOTTOM;
    }

    if (angle <= Math.PI)
    {
      return SIDE_TOP;
    }
    return SIDE_RIGHT;
  }

  /**
   * Internal method to place a label right next to an edge segment.
   * The rectangle is placed using a translation vector perpendicular
   * to the line segment from the given point.
   * @param box the rectangle to place
   * @param segment the segment next to which the box is placed
   * @param startPoint the point near which the box is to be placed
   * @param labelDistance the distance to the segment; its sign selects the side
   */
  private void placeAlongSegment(OrientedRectangle box, LineSegment segment,
      final YPoint startPoint, double labelDistance)
  {
    //if center label early out
    if (CENTER_SLIDER == getMode())
    {
      box.setCenter(startPoint.x, startPoint.y);
      return;
    }

    YVector translate = YVector.orthoNormal(segment.toYVector());
    if (distanceRelativeToEdge)
    {
      if (isNegative(labelDistance))
      {
        translate = new YVector(-translate.getX(), -translate.getY());
      }
    } else
    {
      double angle = YVector.angle(xAxis, translate);

      if (angle == 2 * Math.PI)
      {
        angle = 0;
      }

      if (angle >= Math.PI && isNegative(labelDistance)
          || (angle < Math.PI && isPositiveOrZero(labelDistance)))
      {
        translate = new YVector(-translate.getX(), -translate.getY());
      }
    }
    // translate to far side ensures no overlap
    translate.scale(Math.abs(labelDistance) + box.getWidth()
        + box.getHeight());
    YPoint oEnd = YVector.add(startPoint, translate);
    box.setCenter(oEnd.x, oEnd.y);
    // now move back so that the nearest corner of the rectangle has the
    // label distance to the segment
    YPoint[] cornerPoints = OrientedRectangle.calcPoints(box);
    double distance = Double.MAX_VALUE;
    for (int i = 0; i < cornerPoints.length; i++)
    {
      distance = Math.min(distance, segmentPointDistance(segment,
          cornerPoints[i]));
    }

    YVector distancePerp = new YVector(-translate.getX(), -translate.getY());
    distancePerp.norm();
    distancePerp.scale(distance - Math.abs(labelDistance));
    YPoint newPoint = YVector.add(oEnd, distancePerp);
    box.setCenter(newPoint.x, newPoint.y);

  }

  /**
   * Internal method.
   */
  private void placeNearSecondEnd(OrientedRectangle box, LineSegment segment,
      final NodeLayout target, double offset)
  {
    placeBesideNode(box, segment.getSecondEndPoint(),
        segment.getFirstEndPoint(), target, false, offset);
  }

  /**
   * Internal method.
   */
  private void placeNearFirstEnd(OrientedRectangle box, LineSegment segment,
      final NodeLayout source, double offset)
  {
    placeBesideNode(box, segment.getFirstEndPoint(), segment
        .getSecondEndPoint(), source, true, offset);
  }

  /**
   * Internal method to place a label beside a node near a given edge
   * end point.
   * The rectangle is placed beside the node according to the
   * direction of the connecting edge with given offset to the node shape.
   * @param box the rectangle to place
   * @param endPoint the end point near which the box is to be placed
   * @param startPoint the opposite edge end point which lies on a connecting
   * line through endPoint
   * @param node the node next to which the edge and label are placed.
   * @param source whether the node is the source of the edge
   * @param offset the distance to the edge; its sign selects the side
   */
  private void placeBesideNode(OrientedRectangle box, final YPoint endPoint,
      final YPoint startPoint, final NodeLayout node, boolean source,
      double offset)
  {
    YRectangle nodeBox = new YRectangle(node.getX(), node.getY(), node
        .getWidth(), node.getHeight());
    LineSegment segment = new LineSegment(endPoint, startPoint);
    byte side = classifySide(segment);

    //try both orientations
    YPoint anchor = computeAnchorOnSide(side, segment, box, node, source,
        offset);
    box.setAnchor(anchor);
    double distance = RectangleDistance.rectangleToOrientedDistance(nodeBox, box);

    YRectangle rbox = box.getBoundingBox();
    boolean overlap = (distance < LABEL_GAP / 2.0)
        || (distance > LABEL_GAP * 1.2);
    boolean farFromNode = false;
    if ((side == SIDE_TOP || side == SIDE_RIGHT)
        && (startPoint.x < nodeBox.getX() - LABEL_GAP - rbox.getWidth() * 0.5 || startPoint.x > nodeBox
            .getX()
            + nodeBox.getWidth()
            + LABEL_GAP
            + rbox.getWidth() * 0.5))
    {
      farFromNode = true;
    }
    if ((side == SIDE_LEFT || side == SIDE_BOTTOM)
        && (startPoint.y < nodeBox.getY() - LABEL_GAP - rbox.getHeight() * 0.5 || startPoint.y > nodeBox
            .getY()
            + nodeBox.getHeight()
            + LABEL_GAP
            + rbox.getHeight() * 0.5))
    {
      farFromNode = true;
    }
    if (overlap && farFromNode)
    {
      //try other orientation
      byte side2 = classifyOrientedSide(segment);
      box.setAnchor(computeAnchorOnSide(side2, segment, box, node, source,
          offset));
      double distance2 = RectangleDistance.rectangleToOrientedDistance(nodeBox, box);
      if (distance2 < LABEL_GAP / 2.0 || distance2 > distance
          && distance > LABEL_GAP / 2.0)
      {
        box.setAnchor(anchor);
      }
    }
  }

  /**
   * Calculates (relative) anchor for label.
   */
  private YPoint computeAnchorOnSide(final byte side, LineSegment segment,
      OrientedRectangle box, final NodeLayout node, boolean source, double offset)
  {
    boolean precise = 0 == getMode();
    OrientedRectangle copy = new OrientedRectangle(box);
    YPoint segEndPoint = segment.getFirstEndPoint();
    YPoint otherPoint = segment.getSecondEndPoint();

    //Affine line of line segment
    AffineLine segLine = segment.toAffineLine();

    double angle = YVector.angle(segment.toYVector(), xAxis);


    YRectangle boundingBox = copy.getBoundingBox();
    switch (side)
    {
      case 0:
        boolean left = false;
        if (distanceRelativeToEdge)
        {
          left = (source && isNegative(offset)) || (!source && isPositiveOrZero(offset))? true:false;
        } else
        {
          left = (isPositiveOrZero(offset) && angle <= Math.PI * 0.5 )
          || (isNegative(offset) && angle > Math.PI * 0.5) ? true : false;
        }

        double y = (node.getY() - LABEL_GAP - boundingBox.getHeight() * 0.5);
        if (y < otherPoint.y)
        {
          y = otherPoint.y;
        }
        copy.setCenter(left? Math.min(segEndPoint.x, otherPoint.x) - boundingBox.width : Math.max(segEndPoint.x, otherPoint.x)
            + boundingBox.width, y);

        //x might be shifted, so adjust
        YPoint p = precise ? copy.getCenter() : nearestPoint(OrientedRectangle
            .calcPoints(copy), segment);
        YPoint on = AffineLine.getCrossing(segLine, new AffineLine(p,
            new YVector(1, 0)));
        copy.moveBy(on.x - p.x, 0);
        if(!precise)
        {
          double distance = computeOffsetDistance(segment, new YVector(1, 0), Math.abs(offset));
          if (left)
            distance = -distance;
          copy.moveBy(distance, 0);
        }
        break;
      case 1:
        left = false;
        if (distanceRelativeToEdge)
        {
          left = (source && isPositiveOrZero(offset)) || (!source && isNegative(offset)) ? true : false;
        } else
        {
          left = (isPositiveOrZero(offset) && angle <= Math.PI * 1.5 )
          || (isNegative(offset) && angle > Math.PI * 1.5) ? true : false;
        }

        y = (node.getY() + node.getHeight() + LABEL_GAP + boundingBox.getHeight() * 0.5);
        if (y > otherPoint.y)
        {
          y = otherPoint.y;
        }
        copy.setCenter(left? Math.min(segEndPoint.x, otherPoint.x) - boundingBox.width : Math.max(segEndPoint.x, otherPoint.x)
            + boundingBox.width, y);

        //x might be shifted, so adjust
        p = precise ? copy.getCenter() : nearestPoint(OrientedRectangle
            .calcPoints(copy), segment);
        on = AffineLine.getCrossing(segLine, new AffineLine(p,
            new YVector(1, 0)));
        copy.moveBy(on.x - p.x, 0);
        if(!precise)
        {
          double distance = computeOffsetDistance(segment, new YVector(1, 0), Math.abs(offset));
          if (!left)
            distance = -distance;
          copy.moveBy(distance, 0);
        }
        break;
      case 2:
        left = false;
        if (distanceRelativeToEdge)
        {
          left = (source && isNegative(offset)) || (!source && isPositiveOrZero(offset)) ? true : false;
        } else
        {
          left = isNegative(offset) ? true : false;
        }

        double x = (node.getX() - LABEL_GAP - boundingBox.getWidth() * 0.5);
        if (x < otherPoint.x)
        {
          x = otherPoint.x;
        }
        copy.setCenter(x, left? Math.max(segEndPoint.y, otherPoint.y)
            + boundingBox.height: Math.min(segEndPoint.y, otherPoint.y)
            - boundingBox.height);

        //y might be shifted, so adjust
        p = precise ? copy.getCenter() : nearestPoint(OrientedRectangle
            .calcPoints(copy), segment);
        on = AffineLine.getCrossing(segLine, new AffineLine(p,
            new YVector(0, 1)));
        copy.moveBy(0, on.y - p.y);
        if(!precise)
        {
          double distance = computeOffsetDistance(segment, new YVector(0, 1), Math.abs(offset));
          if (left)
            distance = -distance;
          copy.moveBy(0,distance);
        }
        break;
      case 3:
        left = false;
        if (distanceRelativeToEdge)
        {
          left = (source && isPositiveOrZero(offset)) || (!source && isNegative(offset)) ? true : false;
        } else
        {
          left = isNegative(offset) ? true : false;
        }
        x = (node.getX() + node.getWidth() + LABEL_GAP + boundingBox.getWidth() * 0.5);
        if (x > otherPoint.x)
        {
          x = otherPoint.x;
        }
        
        copy.setCenter(x,left? Math.max(segEndPoint.y, otherPoint.y)
            + boundingBox.height: Math.min(segEndPoint.y, otherPoint.y)
            - boundingBox.height);

        // y might be shifted, so adjust
        p = precise ? copy.getCenter() : nearestPoint(OrientedRectangle
            .calcPoints(copy), segment);
        on = AffineLine.getCrossing(segLine, new AffineLine(p,
            new YVector(0, 1)));
        copy.moveBy(0, on.y - p.y);
        if(!precise)
        {
          double distance = computeOffsetDistance(segment, new YVector(0, 1), Math.abs(offset));
          if (!left)
            distance = -distance;
          copy.moveBy(0,distance);
        }
        break;
    }

    // If the label center is nearer to the second end point of the segment,
    // place it along the segment at the segment's middle instead.
    if (YPoint.distance(copy.getCenter(), segEndPoint) > YPoint.distance(copy
        .getCenter(), otherPoint))
    {
      YPoint t1 = new YPoint((segEndPoint.x + otherPoint.x) / 2,
          (segEndPoint.y + otherPoint.y) / 2);
      if (source)
      {
        placeAlongSegment(copy, segment, t1, offset);
      } else
      {
        placeAlongSegment(copy, new LineSegment(segment.getSecondEndPoint(),
            segment.getFirstEndPoint()), t1, offset);
      }
    }

    return copy.getAnchor();
  }

  /**
   * Checks if x>0 or x=+0.0
   */
  private static boolean isPositiveOrZero(double x)
  {
    return x > 0 || x == 0 && Double.doubleToLongBits(x) == 0;
  }

  /**
   * Checks if x<0 or x=-0.0
   */
  private static boolean isNegative(double x)
  {
    return x < 0 || x == 0 && Double.doubleToLongBits(x) < 0;
  }

  /**
   * Computes the shift along the given axis that corresponds to the given
   * distance perpendicular to the segment.
   */
  private static double computeOffsetDistance(LineSegment segment, YVector axCenter,final double distance){
    double angle = YVector.angle(segment.toYVector(), axCenter);
    double d = 0;
    if(angle == 0.5 * Math.PI)
      d = distance;
    else
    {
      if(angle > 0.5 * Math.PI)
        angle = Math.PI - angle;
      d = Math.sin(angle);
      d = distance/d;
    }
    return d;
  }   
 
  /**
   * Internal method to get the point nearest to a given line segment
   * from a list points.
   */
  private static YPoint nearestPoint(YPoint[] points, LineSegment ls)
  {
    int index = nearestPointIndex(points, ls);
    return points[index];
  }

  /**
   * Internal method to get the index of the point nearest to a given line
   * segment from a list points.
   */
  private static int nearestPointIndex(YPoint[] points, LineSegment ls)
  {
    double min = Double.MAX_VALUE;
    int index = -1;
    for (int i = 0; i < points.length; i++)
    {
      double d = segmentPointDistance(ls, points[i]);
      if (d < min)
      {
        min = d;
        index = i;
      }
    }
    return index;
  }

  /**
   * Internal method to compute the distance between the line through a line
   * segment and a point.
   */
  private static double segmentPointDistance(LineSegment ls, YPoint p)
  {
    final YPoint q = ls.getFirstEndPoint();
    final YPoint r = ls.getSecondEndPoint();
    final double qrx = r.x - q.x;
    final double qry = r.y - q.y;
    final double qpx = p.x - q.x;
    final double qpy = p.y - q.y;
    final double prod = qpx * qrx + qpy * qry;
    double d = qpx * qpx + qpy * qpy - prod * prod / (qrx * qrx + qry * qry);
    if (d < 0.0d)
    {
      d = 0.0d;
    }
    return Math.sqrt(d);
  }

  /**
   * The model parameter of this label model.
   * @see #getLabelPlacement(YDimension,EdgeLayout,NodeLayout,NodeLayout,Object)
   */
  public static class ModelParameter
  {
    /**
     * The relative position between the start and the end of the segment.
     */
    private final double ratio;

    /**
     * The index of the segment; negative values count from the end.
     */
    private final int segment;

    /**
     * Whether the label is placed on the other side of the segment.
     */
    private final boolean invertingSign;

    public ModelParameter(final int segment, final double ratio,
        final boolean invertingSign)
    {
      this.segment = segment;
      this.ratio = ratio;
      this.invertingSign = invertingSign;
    }

    public int getSegment()
    {
      return segment;
    }

    public double getRatio()
    {
      return ratio;
    }

    public boolean isInvertingSign()
    {
      return invertingSign;
    }
  }
}
