package y.layout;

import java.util.ArrayList;

import y.base.YList;
import y.geom.AffineLine;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.geom.YVector;

/**
 * This edge label model places the label in a discrete position relative
 * to the source node, the target node or the middle of the edge. The position is combined
 * with a rotation that may depend on the edge geometry or may be set
 * fixed.
 * 
 * @see #HEAD
 * @see #THEAD
 * @see #SHEAD
 * @see #TAIL
 * @see #TTAIL
 * @see #STAIL
 * @see #CENTER
 * @see #TCENTER
 * @see #SCENTER
 */
public class RotatedDiscreteEdgeLabelModel implements EdgeLabelModel {

  /**
   * The candidate mask for the position near the source node on the head side of the edge.
   */
  public static final int SHEAD = 1;

  /**
   * The candidate mask for the position in the middle of the edge on the head side.
   */
  public static final int HEAD = 2;

  /**
   * The candidate mask for the position near the target node on the head side of the edge.
   */
  public static final int THEAD = 4;

  /**
   * The candidate mask for the position near the source node on the tail side of the edge.
   */
  public static final int STAIL = 8;

  /**
   * The candidate mask for the position in the middle of the edge on the tail side.
   */
  public static final int TAIL = 16;

  /**
   * The candidate mask for the position near the target node on the tail side of the edge.
   */
  public static final int TTAIL = 32;

  /**
   * The candidate mask for the position on the edge near the source node.
   */
  public static final int SCENTER = 1 << 6;

  /**
   * The candidate mask for the edge center.
   */
  public static final int CENTER = 1 << 7;

  /**
   * The candidate mask for the position on the edge near the target node.
   */
  public static final int TCENTER = 1 << 8;

  /**
   * An abbreviated candidate mask which takes into account the two candidate positions
   * beside the middle of the edge.
   */
  public static final int TWO_POS = HEAD | TAIL;

  /**
   * An abbreviated candidate mask which only takes into account the candidate position
   * at the center.
   */
  public static final int CENTERED = CENTER;

  /**
   * An abbreviated candidate mask which takes into account the six candidate positions
   * beside the edge.
   */
  public static final int SIX_POS = SHEAD | HEAD | THEAD | STAIL | TAIL | TTAIL;

  /**
   * A candidate mask to place the label on the edge.
   */
  public static final int THREE_CENTER = SCENTER | CENTER | TCENTER;

  /**
   * The default gap/offset.
   */
  private static final double DEFAULT_GAP = 5D;

// coarse directions of a segment

  private static final byte DIR_VERTICAL_UP = 0;
  private static final byte DIR_VERTICAL_DOWN = 1;
  private static final byte DIR_LEFT = 2;
  private static final byte DIR_RIGHT = 3;


  private int candidateMask = SIX_POS;
  private double distance = 2;
  private double angle;
  private boolean autoRotationEnabled = true;
  private boolean positionRelativeToSegment = false;

  /**
   * Constructs a new instance of this class.
   */
  public RotatedDiscreteEdgeLabelModel() {
    this(SIX_POS);
  }

  /**
   * Constructs a new instance of this class with the given candidate mask.
   *
   * @param candidateMask the candidate mask for the label positions
   */
  public RotatedDiscreteEdgeLabelModel(final int candidateMask) {
    this.candidateMask = candidateMask;
  }

  /**
   * Returns the candidate mask for the label positions.
   */
  public int getCandidateMask() {
    return candidateMask;
  }

  /**
   * Specifies whether the side of the edge on which a label is placed is
   * determined relative to the direction of the edge segment.
   * Otherwise it is determined by the absolute orientation of the segment.
   *
   * @param value if <code>true</code> the side is computed relative to the
   *              segment direction.
   */
  public void setPositionRelativeToSegment(final boolean value) {
    positionRelativeToSegment = value;
  }

  /**
   * Tests whether the side of the edge on which a label is placed is
   * determined relative to the direction of the edge segment.
   *
   * @return <code>true</code> if the side is computed relative to the segment
   * direction. The default value is <code>false</code>.
   */
  public boolean isPositionRelativeToSegment() {
    return positionRelativeToSegment;
  }

  /**
   * Specifies whether the label should be automatically rotated.
   *
   * @param enabled if <code>true</code> the label rotation will be computed
   *                automatically, otherwise the label will be placed with a fixed rotation specified by
   *                {@link #setAngle(double)}.
   */
  public void setAutoRotationEnabled(final boolean enabled) {
    autoRotationEnabled = enabled;
  }

  /**
   * Tests whether the label should be automatically rotated.
   *
   * @return <code>true</code> if the label rotation will be computed automatically,
   * otherwise the label will be placed with a fixed rotation specified by
   * {@link #getAngle()}.
   */
  public boolean isAutoRotationEnabled() {
    return autoRotationEnabled;
  }

  /**
   * Specifies the angle of rotation. If {@link #isAutoRotationEnabled() autoRotation}
   * is enabled, this angle is subtracted from the orientation of the edge segment.
   *
   * @param angle the angle of the label in radians
   */
  public void setAngle(final double angle) {
    this.angle = angle;
  }

  /**
   * Returns the specified angle of the label.
   * If {@link #isAutoRotationEnabled() autoRotation} is enabled, this angle is
   * subtracted from the orientation of the edge segment.
   *
   * @return the angle of the label in radians
   */
  public double getAngle() {
    return angle;
  }

  /**
   * Specifies the distance between the label and its owner.
   *
   * @param distance a distance in pixels; its absolute value is used
   */
  public void setDistance(final double distance) {
    this.distance = Math.abs(distance);
  }

  /**
   * Returns the specified distance between the label and its owner.
   *
   * @return the distance in pixels
   */
  public double getDistance() {
    return distance;
  }

  /**
   * Returns <code>new ModelParameter(CENTER)</code> or if not set <code>new ModelParameter(SCENTER)</code>,
   * <code>new ModelParameter(TAIL)</code> or <code>new ModelParameter(STAIL)</code>
   */
  public Object getDefaultParameter() {
    if ((candidateMask & CENTER) != 0) {
      return new ModelParameter(CENTER);
    } else if ((candidateMask & SCENTER) != 0) {
      return new ModelParameter(SCENTER);
    } else if ((candidateMask & TAIL) != 0) {
      return new ModelParameter(TAIL);
    } else if ((candidateMask & STAIL) != 0) {
      return new ModelParameter(STAIL);
    }
    return new ModelParameter(CENTER);
  }

  private Object[] getAllModelParameters() {
    final ArrayList list = new ArrayList();
    list.add(new ModelParameter(SHEAD));
    list.add(new ModelParameter(HEAD));
    list.add(new ModelParameter(THEAD));

    list.add(new ModelParameter(STAIL));
    list.add(new ModelParameter(TAIL));
    list.add(new ModelParameter(TTAIL));

    list.add(new ModelParameter(SCENTER));
    list.add(new ModelParameter(CENTER));
    list.add(new ModelParameter(TCENTER));

    return list.toArray();
  }

  public Object createModelParameter(
          final OrientedRectangle labelBounds,
          final EdgeLayout edgeLayout,
          final NodeLayout sourceNodeLayout,
          final NodeLayout targetNodeLayout
  ) {
    if (LayoutTool.hasNaNCoordinates(labelBounds)) {
      throw new IllegalArgumentException("Invalid label bounds: " + labelBounds);
    }
    final EdgeLabelLayoutImpl edgeLabelLayout = new EdgeLabelLayoutImpl();
    edgeLabelLayout.setOrientedBox(labelBounds);

    final YList candidates = getLabelCandidates(edgeLabelLayout, edgeLayout, sourceNodeLayout, targetNodeLayout);
    if (candidates.isEmpty()) {
      return getDefaultParameter();
    }

    return LabelCandidateChooser.choose(candidates, labelBounds.getCenter()).getModelParameter();
  }

  /**
   * Creates a model parameter for the given source or target label placement.
   *
   * @param position a single placement identifier
   * @throws IllegalArgumentException if the code parameter does not denote a position
   * @see #HEAD
   * @see #THEAD
   * @see #SHEAD
   * @see #TAIL
   * @see #TTAIL
   * @see #STAIL
   * @see #CENTER
   * @see #TCENTER
   * @see #SCENTER
   */
  public static Object createPositionParameter(final int position) {
    switch (position) {
      case SHEAD:
      case HEAD:
      case THEAD:
      case STAIL:
      case TAIL:
      case TTAIL:
      case SCENTER:
      case CENTER:
      case TCENTER:
        return new ModelParameter(position);
      default:
        throw new IllegalArgumentException("Invalid position: " + position);
    }
  }

  /**
   * Returns the position code for the given model parameter of this model.
   *
   * @see #HEAD
   * @see #THEAD
   * @see #SHEAD
   * @see #TAIL
   * @see #TTAIL
   * @see #STAIL
   * @see #CENTER
   * @see #TCENTER
   * @see #SCENTER
   */
  public static int getPosition(final Object modelParameter) {
    try {
      return ((ModelParameter) modelParameter).getPosition();
    } catch (ClassCastException cce) {
      throw new IllegalArgumentException("Invalid model parameter type.");
    }
  }

  public boolean isParameterValid(final Object parameter) {
    if (parameter instanceof ModelParameter) {
      final int pc = ((ModelParameter) parameter).getPosition();
      return (getCandidateMask() & pc) != 0;
    }
    return false;
  }

  public OrientedRectangle getLabelPlacement(
          final YDimension preferredSize,
          final EdgeLayout edgeLayout,
          final NodeLayout sourceNodeLayout,
          final NodeLayout targetNodeLayout,
          final Object modelParameter
  ) {
    return getLabelPlacement(preferredSize, edgeLayout, sourceNodeLayout, targetNodeLayout,
            ((ModelParameter) (modelParameter instanceof ModelParameter
                    ? modelParameter
                    : getDefaultParameter())).position
    );
  }

  public YList getLabelCandidates(
          final EdgeLabelLayout edgeLabelLayout,
          final EdgeLayout edgeLayout,
          final NodeLayout sourceNodeLayout,
          final NodeLayout targetNodeLayout
  ) {
    final YList list = new YList();
    Object cur;

    final Object[] modelParameters = getAllModelParameters();
    for (int i = 0; i < modelParameters.length; i++) {
      cur = modelParameters[i];
      final int pos = ((ModelParameter) cur).position;
      if ((candidateMask & pos) != 0) {
        boolean preferred = false;
        if (pos == CENTER) {
          preferred = true;
        }
        if (pos == SCENTER) {
          preferred = true;
        }
        if (pos == TCENTER) {
          preferred = true;
        }
        final OrientedRectangle rect = getLabelPlacement(edgeLabelLayout.getOrientedBox().getSize(),
                edgeLayout, sourceNodeLayout, targetNodeLayout,
                pos);

        list.add(new EdgeLabelCandidate(
                rect,
                modelParameters[i],
                edgeLabelLayout,
                preferred
        ));
      }
    }

    return list;
  }

  /**
   * Retrieves the discrete position of a label within the context
   * of the containing edge.
   *
   * @param preferredSize  the size of the label.
   * @param edgeLayout     the layout of the containing edge.
   * @param sourceLayout   the layout of the source node.
   * @param targetLayout   the layout of the target node.
   * @param position       the position code of the label.
   * @return the placement of the label wrt/context.
   */
  protected OrientedRectangle getLabelPlacement(
          final YDimension preferredSize,
          final EdgeLayout edgeLayout,
          final NodeLayout sourceLayout,
          final NodeLayout targetLayout,
          final int position
  ) {
    final OrientedRectangle labelBox = new OrientedRectangle(new YPoint(0, 0), preferredSize);

    // orientation angle 
    labelBox.setAngle(angle);

    final YPoint[] ps = LayoutTool.getEdgeClippedOnBB(edgeLayout, sourceLayout, targetLayout, 0).toArray();

    if (ps.length < 2) {
      // no line - place at source layout
      final YRectangle bb = labelBox.getBoundingBox();
      labelBox.setCenter(
              sourceLayout.getX() + bb.width * 0.5,
              sourceLayout.getY() - bb.height * 0.5);
      return labelBox;
    } else if (ps.length == 2 && YPoint.distance(ps[0], ps[1]) < 0.0001) {
      // very short edge segment - center label at the first point
      labelBox.setCenter(ps[0].x, ps[0].y);
      return labelBox;
    }

    // compute half of the path length
    double len = 0.0f;
    for (int i = 0; i < ps.length - 1; i++) {
      len += YPoint.distance(ps[i], ps[i + 1]);
    }
    len /= 2.0f;

    // find the segment with the mid point
    int midSeg = 0;
    double cur = 0;
    for (int i = 0; i < ps.length - 1; i++) {
      cur += YPoint.distance(ps[i], ps[i + 1]);
      if (cur > len) {
        midSeg = i;
        break;
      }
    }

    // first segment by default
    int seg = 0;
    if (position == HEAD || position == CENTER || position == TAIL) {
      seg = midSeg;
    }

    // last segment ?
    if (position == THEAD || position == TCENTER || position == TTAIL) {
      seg = ps.length - 2;
    }

    // get points for segment
    final YPoint p1 = ps[seg];
    YPoint p2 = ps[seg + 1];

    // check for "too small" segments
    if (p1.equals(p2)) {
      double dx = (sourceLayout.getX() + sourceLayout.getWidth() * 0.5 + edgeLayout.getSourcePoint().x)
              - (targetLayout.getX() + targetLayout.getWidth() * 0.5 + edgeLayout.getTargetPoint().x);
      double dy = (sourceLayout.getY() + sourceLayout.getHeight() * 0.5 + edgeLayout.getSourcePoint().y)
              - (targetLayout.getY() + targetLayout.getHeight() * 0.5 + edgeLayout.getTargetPoint().y);
      if (dx == 0 && dy == 0) {
        p2 = new YPoint(p1.x + .0001, p1.y);
      } else {
        len = Math.sqrt(dx * dx + dy * dy);
        p2 = new YPoint(p1.x + .0001 * dx / len, p1.y + .0001 * dy / len);
      }
    }

    if (autoRotationEnabled) {
      // set angle to path orientation
      double beta = YVector.angle(new YVector(p2, p1), X_AXIS);
      // subtract angle
      beta -= angle;
      // normalize angle
      beta = normalizeAngle(beta);
      // change orientation
      labelBox.setAngle(beta);
    }

    final LineSegment segment = new LineSegment(p1, p2);
    if (position == SHEAD || position == SCENTER || position == STAIL) {
      if (isPointNearNode(sourceLayout, p1, DEFAULT_GAP)) {
        placeNearNodeAtStart(labelBox, segment, sourceLayout, position, seg == midSeg);
        return labelBox;
      } else {
        placeAtPoint(labelBox, segment, p1, position);
        return labelBox;
      }
    }
    if (position == THEAD || position == TCENTER || position == TTAIL) {
      if (isPointNearNode(targetLayout, p2, DEFAULT_GAP)) {
        placeNearNodeAtEnd(labelBox, segment, targetLayout, position, seg == midSeg);
        return labelBox;
      } else {
        placeAtPoint(labelBox, segment, p2, position);
        return labelBox;
      }
    }
    placeAtPoint(labelBox, segment, new YPoint((p1.x + p2.x) / 2, (p1.y + p2.y) / 2), position);
    return labelBox;
  }

  private static boolean isPointNearNode(final NodeLayout nl, final YPoint point, final double maxDist) {
    return nl.getX() - maxDist < point.x && nl.getX() + nl.getWidth() + maxDist > point.x
            && nl.getY() - maxDist < point.y && nl.getY() + nl.getHeight() + maxDist > point.y;
  }

  private static double normalizeAngle(double angle) {
    if (angle < 0) {
      angle += 2 * Math.PI;
    }
    while (angle > 2 * Math.PI) {
      angle -= 2 * Math.PI;
    }
    return angle;
  }

  private static byte getCoarseDirection(final LineSegment segment) {
    final double angle = YVector.angle(segment.toYVector(), X_AXIS);
    if (angle >= Math.PI * 0.25d && angle < Math.PI * 0.75d) {
      // vertical
      return DIR_VERTICAL_UP;
    } else if (angle >= Math.PI * 0.75d && angle < Math.PI * 1.25d) {
      // left
      return DIR_LEFT;
    } else if (angle >= Math.PI * 1.25d && angle < Math.PI * 1.75d) {
      // vertical
      return DIR_VERTICAL_DOWN;
    } else {
      // default: right
      return DIR_RIGHT;
    }
  }

  private static byte getFineDirection(final LineSegment segment) {
    final double angle = YVector.angle(segment.toYVector(), X_AXIS);
    if (angle >= Math.PI * 0.25d && angle < Math.PI * 0.75d) {
      // vertical
      if (angle <= Math.PI * 0.5d) {
        return DIR_RIGHT;
      } else {
        return DIR_LEFT;
      }
    } else if (angle >= Math.PI * 0.75d && angle < Math.PI * 1.25d) {
      // left
      if (angle <= Math.PI) {
        return DIR_VERTICAL_UP;
      } else {
        return DIR_VERTICAL_DOWN;
      }

    } else if (angle >= Math.PI * 1.25d && angle < Math.PI * 1.75d) {
      // vertical
      if (angle <= Math.PI * 1.5d) {
        return DIR_LEFT;
      } else {
        return DIR_RIGHT;
      }
    } else {
      // default: right
      if (angle <= Math.PI) {
        return DIR_VERTICAL_UP;
      } else {
        return DIR_VERTICAL_DOWN;
      }
    }
  }


  private static final double EPSILON = 0.0001;
  private static final YVector X_AXIS = new YVector(1, 0);

  private void placeAtPoint(
          final OrientedRectangle labelBox,
          final LineSegment segment,
          final YPoint point,
          final int position
  ) {
    if (position == CENTER || position == TCENTER || position == SCENTER) {
      labelBox.setCenter(point.x, point.y);
      return;
    }
    YVector normalVec = YVector.orthoNormal(segment.toYVector());

    boolean right = true;
    if (positionRelativeToSegment) {
      if (position == TAIL || position == STAIL || position == TTAIL) {
        // reverse
        right = false;
      }
    } else {
      double angle = YVector.angle(X_AXIS, normalVec);
      if ((angle >= Math.PI && (position == TAIL || position == TTAIL || position == STAIL))
              || (angle < Math.PI && (position == HEAD || position == SHEAD || position == THEAD))) {
        // reverse
        right = false;
      }
    }
    if (!right) {
      normalVec = new YVector(-normalVec.getX(), -normalVec.getY());
    }

    normalVec.scale(distance + labelBox.getWidth() + labelBox.getHeight());

    YPoint p = YVector.add(point, normalVec);
    labelBox.setCenter(p.x, p.y);

    double mindist = Double.MAX_VALUE;

    final YPoint[] corners = OrientedRectangle.calcPoints(labelBox);
    for (int i = 0; i < corners.length; i++) {
      mindist = Math.min(mindist, distanceToSegment(segment, corners[i]));
    }
    normalVec = new YVector(-normalVec.getX(), -normalVec.getY());
    normalVec.norm();
    normalVec.scale(mindist - distance);

    p = YVector.add(p, normalVec);
    labelBox.setCenter(p.x, p.y);
  }

  // returns the point closest to the line through the segment
  private static YPoint findClosestPoint(
          final YPoint[] pts,
          final LineSegment segment
  ) {
    double mindist = Double.MAX_VALUE;
    YPoint result = null;
    for (int i = 0; i < pts.length; i++) {
      double dist = distanceToSegment(segment, pts[i]);
      if (dist < mindist) {
        mindist = dist;
        result = pts[i];
      }
    }
    return result;
  }

  private void placeNearNodeAtEnd(final OrientedRectangle labelBox, final LineSegment segment, final NodeLayout layout, final int placement, final boolean adjust) {
    placeNearNode(labelBox, segment.getSecondEndPoint(), segment.getFirstEndPoint(), layout, placement, false, adjust);
  }

  private void placeNearNodeAtStart(final OrientedRectangle labelBox, final LineSegment segment, final NodeLayout layout, final int placement, final boolean adjust) {
    placeNearNode(labelBox, segment.getFirstEndPoint(), segment.getSecondEndPoint(), layout, placement, true, adjust);
  }

  private void placeNearNode(
          final OrientedRectangle labelBox,
          final YPoint startPoint,
          final YPoint endPoint,
          final NodeLayout layout,
          final int placement,
          final boolean toTheRight,
          final boolean adjust
  ) {
    final YRectangle nlRectangle = new YRectangle(layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight());
    final LineSegment segment = new LineSegment(startPoint, endPoint);
    final byte dir = getCoarseDirection(segment);
    final YPoint res = computeAnchorOnSide(dir, segment, labelBox, layout, placement, toTheRight, adjust);
    labelBox.setAnchor(res);

    final double dist = RectangleDistance.rectangleToOrientedDistance(nlRectangle, labelBox);
    final YRectangle bb = labelBox.getBoundingBox();
    // retry if the distance is off and the end point lies beside the node
    boolean retry = ((dist < DEFAULT_GAP * 0.5) || (dist > DEFAULT_GAP * 1.2))
            && (((dir == DIR_VERTICAL_UP || dir == DIR_VERTICAL_DOWN) && (endPoint.x < nlRectangle.getX() - DEFAULT_GAP - bb.width * 0.5 || endPoint.x > nlRectangle.getX() + nlRectangle.getWidth() + DEFAULT_GAP + bb.width * 0.5))
            || ((dir == DIR_LEFT || dir == DIR_RIGHT) && (endPoint.y < nlRectangle.getY() - DEFAULT_GAP - bb.height * 0.5 || endPoint.y > nlRectangle.getY() + nlRectangle.getHeight() + DEFAULT_GAP + bb.height * 0.5)));
    if (retry) {
      // try harder with the finer direction
      final byte dir2 = getFineDirection(segment);

      final YPoint res2 = computeAnchorOnSide(dir2, segment, labelBox, layout, placement, toTheRight, adjust);
      labelBox.setAnchor(res2);
      final double dist2 = RectangleDistance.rectangleToOrientedDistance(nlRectangle, labelBox);
      if (dist2 < DEFAULT_GAP * 0.5 || (dist2 > dist && dist > DEFAULT_GAP * 0.5)) {
        // take original calculated position
        labelBox.setAnchor(res);
      }
    }
  }

  private YPoint computeAnchorOnSide(
          final byte dir,
          final LineSegment segment,
          final OrientedRectangle labelBox,
          final NodeLayout layout,
          final int placement,
          final boolean toTheRight,
          final boolean floatingEnd
  ) {
    final OrientedRectangle rect = new OrientedRectangle(labelBox);// work on a copy

    final YPoint p1 = segment.getFirstEndPoint();
    final YPoint p2 = segment.getSecondEndPoint();
    final AffineLine line = segment.toAffineLine();

    double angle = YVector.angle(segment.toYVector(), X_AXIS);
    final YRectangle bb = rect.getBoundingBox();
    if (dir == DIR_VERTICAL_UP) {
      final boolean tmpFlag;
      if (positionRelativeToSegment) {
        tmpFlag = (toTheRight && placement == SHEAD) || (!toTheRight && placement == THEAD);
      } else {
        tmpFlag = ((placement == SHEAD || placement == THEAD) && angle <= Math.PI * 0.5f) ||
                ((placement == STAIL || placement == TTAIL) && angle > Math.PI * 0.5f);
      }
      // up
      double y = layout.getY() - DEFAULT_GAP - bb.getHeight() * 0.5f;
      if (y < p2.y) {
        y = p2.y;
      }
      rect.setCenter(
              (tmpFlag) ? Math.min(p1.x, p2.x) - bb.width : Math.max(p1.x, p2.x) + bb.width,
              y
      );

      final YPoint proj = (placement == SCENTER || placement == TCENTER) ? rect.getCenter() : findClosestPoint(OrientedRectangle.calcPoints(rect), segment);
      final AffineLine line2 = new AffineLine(proj, new YVector(1, 0));
      final YPoint res = AffineLine.getCrossing(line, line2);
      rect.moveBy(res.x - proj.x, 0);

      if (placement != SCENTER && placement != TCENTER) {
        if (tmpFlag) {
          rect.moveBy(-distance, 0);
        } else {
          rect.moveBy(+distance, 0);
        }
      }
    }
    if (dir == DIR_VERTICAL_DOWN) {
      //down
      final boolean tmpFlag;
      if (positionRelativeToSegment) {
        tmpFlag = (toTheRight && placement == STAIL) || (!toTheRight && placement == TTAIL);
      } else {
        tmpFlag = ((placement == STAIL || placement == TTAIL) && angle > Math.PI * 1.5f) ||
                ((placement == SHEAD || placement == THEAD) && angle <= Math.PI * 1.5f);
      }
      double y = layout.getY() + layout.getHeight() + DEFAULT_GAP + bb.getHeight() * 0.5f;
      if (y > p2.y) {
        y = p2.y;
      }
      rect.setCenter(
              (tmpFlag) ? Math.min(p1.x, p2.x) - bb.width : Math.max(p1.x, p2.x) + bb.width,
              y
      );

      final YPoint proj = (placement == SCENTER || placement == TCENTER) ? rect.getCenter() : findClosestPoint(OrientedRectangle.calcPoints(rect), segment);
      final AffineLine line2 = new AffineLine(proj, new YVector(1, 0));
      final YPoint res = AffineLine.getCrossing(line, line2);
      rect.moveBy(res.x - proj.x, 0);

      if (placement != SCENTER && placement != TCENTER) {
        if (tmpFlag) {
          rect.moveBy(-distance, 0);
        } else {
          rect.moveBy(+distance, 0);
        }
      }

    }
    if (dir == DIR_LEFT) {
      //left
      final boolean tmpFlag;
      if (positionRelativeToSegment) {
        tmpFlag = (toTheRight && placement == SHEAD) || (!toTheRight && placement == THEAD);
      } else {
        tmpFlag = placement == STAIL || placement == TTAIL;
      }
      double x = layout.getX() - DEFAULT_GAP - bb.getWidth() * 0.5f;
      if (x < p2.x) {
        x = p2.x;
      }
      rect.setCenter(
              x,
              (tmpFlag) ? Math.max(p1.y, p2.y) + bb.height : Math.min(p1.y, p2.y) - bb.height
      );

      final YPoint proj = (placement == SCENTER || placement == TCENTER) ? rect.getCenter() : findClosestPoint(OrientedRectangle.calcPoints(rect), segment);
      final AffineLine line2 = new AffineLine(proj, new YVector(0, 1));
      final YPoint res = AffineLine.getCrossing(line, line2);
      rect.moveBy(0, res.y - proj.y);

      if (placement != SCENTER && placement != TCENTER) {
        if (tmpFlag) {
          rect.moveBy(0, +distance);
        } else {
          rect.moveBy(0, -distance);
        }
      }
    }
    if (dir == DIR_RIGHT) {
      //right
      final boolean tmpFlag;
      if (positionRelativeToSegment) {
        tmpFlag = (toTheRight && placement == STAIL) || (!toTheRight && placement == TTAIL);
      } else {
        tmpFlag = placement == STAIL || placement == TTAIL;
      }

      double x = layout.getX() + layout.getWidth() + DEFAULT_GAP + bb.getWidth() * 0.5f;
      if (x > p2.x) {
        x = p2.x;
      }
      rect.setCenter(
              x,
              (tmpFlag) ? Math.max(p1.y, p2.y) + bb.height : Math.min(p1.y, p2.y) - bb.height
      );

      final YPoint proj = (placement == SCENTER || placement == TCENTER) ? rect.getCenter() : findClosestPoint(OrientedRectangle.calcPoints(rect), segment);
      final AffineLine line2 = new AffineLine(proj, new YVector(0, 1));
      final YPoint res = AffineLine.getCrossing(line, line2);
      rect.moveBy(0, res.y - proj.y);

      if (placement != SCENTER && placement != TCENTER) {
        if (tmpFlag) {
          rect.moveBy(0, +distance);
        } else {
          rect.moveBy(0, -distance);
        }
      }
    }
    if (floatingEnd && YPoint.distance(rect.getCenter(), p1) > YPoint.distance(rect.getCenter(), p2)) {
      if (placement <= THEAD) {
        placeAtPoint(rect, segment, new YPoint((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f), HEAD);
      } else if (placement <= TTAIL) {
        placeAtPoint(rect, segment, new YPoint((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f), TAIL);
      } else {
        placeAtPoint(rect, segment, new YPoint((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f), CENTER);
      }
    }
    return rect.getAnchor();
  }

  /**
   * Calculates the distance of a point to the line through a segment
   *
   * @param s segment
   * @param ep end point
   * @return shortest distance to the line through the segment
   */
  private static double distanceToSegment(
          final LineSegment s,
          final YPoint ep
  ) {
    final YPoint p1 = s.getFirstEndPoint();
    final YPoint p2 = s.getSecondEndPoint();

    // orthogonal projection of point onto line
    final double x1x2 = p2.x - p1.x;
    final double y1y2 = p2.y - p1.y;
    final double t1t2 = ep.x - p1.x;
    final double t2t3 = ep.y - p1.y;
    final double d1t3 = x1x2 * t1t2 + y1y2 * t2t3;
    final double t1t3 = t1t2 * t1t2 + t2t3 * t2t3;
    final double x1x3 = x1x2 * x1x2 + y1y2 * y1y2;
    double dist = t1t3 - d1t3 * d1t3 / x1x3;
    if (dist < 0) {
      dist = 0.0;
    }

    return Math.sqrt(dist);
  }

  /**
   * Simple model parameter implementation for {@link RotatedDiscreteEdgeLabelModel}
   */
  public static class ModelParameter {
    private final int position;

    public ModelParameter(final int position) {
      this.position = position;
    }

    public int getPosition() {
      return position;
    }
  }
}
