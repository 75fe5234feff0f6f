package y.layout.labeling;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.LabelCandidate;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.ProfitModel;

/**
 * Assigns a profit value to a label candidate based on some given criteria and weighting factors.
 * The following criteria will be considered for profit calculation:
 * <ul>
 *   <li>
 *     <b>Node Overlaps</b>
 *     <p>
 *       The area of overlapping node assigned to a label candidate. The larger the overlapping
 *       area the lower is the profit value assigned to that label candidate.
 *     </p>
 *   </li>
 *   <li>
 *     <b>Edge Overlaps</b>
 *     <p>
 *       The area of overlapping edges assigned to a label candidate. The larger the overlapping
 *       area the lower is the profit value assigned to that label candidate.
 *     </p>
 *   </li>
 *   <li>
 *     <b>Bounding Box Area</b>
 *     <p>
 *       The area of the bounding box of a label candidate relative to the largest candidate area.
 *       The larger the area the higher is the profit value assigned to that label candidate.
 *     </p>
 *   </li>
 *   <li>
 *     <b>Candidate Count</b>
 *     <p>
 *       The number of label candidates assigned to a label group. The higher the number of
 *       available label candidates the lower is the profit value assigned to those label
 *       candidates. This encourages better placement for label groups which offer only a small
 *       number of label candidates.
 *     </p>
 *   </li>
 *   <li>
 *     <b>Preferred Placement</b>
 *     <p>
 *       The similarity of candidates location with the preferred placement. The closer the
 *       location the higher is the profit value assigned to that candidate.
 *     </p>
 *   </li>
 *   <li>
 *     <b>Path Proximity</b>
 *     <p>
 *       The proximity of the label position and its corresponding edge path. The closer the
 *       candidate is placed to the edge path the higher is the profit value assigned to that
 *       candidate.
 *     </p>
 *   </li>
 * </ul>
 */
class LabelProfitModel implements ProfitModel {

  /**
   * The supremum of distances between path and label.
   * If the distance is larger than <code>MAX_PROFIT_DISTANCE</code>
   * the label's category for determining the profit factor is 0.
   * If the distance is zero, this factor has value 1.
   * For every other distance <code>d</code>, 0 &lt; <code>d</code> &lt; <code>MAX_PROFIT_DISTANCE</code>,
   * the factor is defined by a linear function:
   * factor = 1 - <code>d</code> / <code>MAX_PROFIT_DISTANCE</code>.
   */
  private static final double MAX_PROFIT_DISTANCE = 100;

  /**
   * Weight for node overlaps. The higher the weight the more likely the label placements
   * are placed in a manner to minimize node overlaps.
   */
  private double nodeOverlapWeight = 3.0d;

  /**
   * Weight for edge overlaps. The higher the weight the more likely the label placements
   * are placed in a manner to minimize edge overlaps.
   */
  private double edgeOverlapWeight = 1.5d;

  /**
   * Weight for bounding box area.
   */
  private double areaWeight = 1.0d;

  /**
   * Weight for candidate counts. The higher the weight the more likely label placing algorithms
   * place labels with small number of candidate labels.
   */
  private double candidateCountWeight = 2.0d;

  /**
   * Weight for preferred placement. The higher the weight the higher the influence of the preferred
   * placement on the quality metric of a labeling.
   */
  private double preferredPlacementWeight = 1.0d;

  /**
   * Weight for path proximity of the label. The higher the weight the higher the influence of the
   * path proximity on the labeling quality metric.
   */
  private double pathPositionWeight = 1.0d;

  /**
   * Defines the <code>modelBlendFactor</code> of this profit model within a blending
   * of the calculated profit value and the profit value returned by the <code>baseModel</code>.
   */
  private double modelBlendFactor = 0.1d;

  /**
   * Maps candidates to their index in the metric arrays.
   */
  private Map candidateIndices = new HashMap();
  
  private Map candidateOwners = new HashMap();

  private double[] nodeOverlaps;
  private double[] edgeOverlaps;
  private double[] pathProximities;
  private double[] preferredPlacements;

  private double maxArea;

  private ProfitModel baseModel;

  public double getModelBlendFactor() {
    return modelBlendFactor;
  }

  public void setModelBlendFactor(double modelBlendFactor) {
    if (modelBlendFactor < 0) {
      this.modelBlendFactor = 0.0d;
      return;
    }
    if (modelBlendFactor > 1.0) {
      this.modelBlendFactor = 1.0d;
      return;
    }
    this.modelBlendFactor = modelBlendFactor;
  }

  /**
   * Prepares this profit model for quickly determining a profit value for the candidates of the
   * specified label groups.
   */
  public LabelProfitModel(LabelCandidateGroup[] labelGroups, LayoutGraph graph) {
    maxArea = maxCandidateArea(labelGroups);

    int maxCandidates = countCandidates(labelGroups);
    nodeOverlaps = new double[maxCandidates];
    edgeOverlaps = new double[maxCandidates];

    pathProximities = new double[maxCandidates];
    preferredPlacements = new double[maxCandidates];

    computeCandidateMetrics(labelGroups, graph);
  }

  public double getNodeOverlapWeight() {
    return nodeOverlapWeight;
  }

  public void setNodeOverlapWeight(double nodeOverlapWeight) {
    this.nodeOverlapWeight = nodeOverlapWeight;
  }

  public double getPathPositionWeight() {
    return pathPositionWeight;
  }

  public void setPathPositionWeight(double pathPositionWeight) {
    this.pathPositionWeight = pathPositionWeight;
  }

  public double getEdgeOverlapWeight() {
    return edgeOverlapWeight;
  }

  public void setEdgeOverlapWeight(double edgeOverlapWeight) {
    this.edgeOverlapWeight = edgeOverlapWeight;
  }

  public double getAreaWeight() {
    return areaWeight;
  }

  public void setAreaWeight(double areaWeight) {
    this.areaWeight = areaWeight;
  }

  public double getCandidateCountWeight() {
    return candidateCountWeight;
  }

  public void setCandidateCountWeight(double candidateCountWeight) {
    this.candidateCountWeight = candidateCountWeight;
  }

  public double getPreferredPlacementWeight() {
    return preferredPlacementWeight;
  }

  public void setPreferredPlacementWeight(double preferredPlacementWeight) {
    this.preferredPlacementWeight = preferredPlacementWeight;
  }

  public double getProfit(LabelCandidate candidate) {
    double totalProfit = 0.0d;
    double totalWeight =
      nodeOverlapWeight +
        + edgeOverlapWeight +
          + preferredPlacementWeight +
            + candidateCountWeight +
              + areaWeight +
                + pathPositionWeight;

    if (totalWeight == 0.0d) {
      return 0.0d;
    }

    int idx = ((Integer) candidateIndices.get(candidate)).intValue();

    // factor profit of overall label positioning
    totalProfit += preferredPlacements[idx] * preferredPlacementWeight;

    totalProfit += pathProximities[idx] * pathPositionWeight;

    // calculate penalty of edge overlaps
    double minEdgeOver = edgeOverlaps[idx];
    if (minEdgeOver > 1.0d) {
      minEdgeOver = 0.0d;
    } else {
      minEdgeOver = 1.0d - minEdgeOver;
    }
    totalProfit += minEdgeOver * edgeOverlapWeight;

    // calculate penalty for node overlaps
    double minNodeOver = nodeOverlaps[idx];
    if (minNodeOver > 1.0d) {
      minNodeOver = 0.0d;
    } else {
      minNodeOver = 1.0d - minNodeOver;
    }
    totalProfit += minNodeOver * nodeOverlapWeight;

    // calculate importance of ambiguity
    totalProfit += (1.0d / ((LabelCandidateGroup)candidateOwners.get(candidate)).getCandidates().size()) * candidateCountWeight;

    totalProfit += (candidate.getBox().getHeight() * candidate.getBox().getWidth() / maxArea) * areaWeight;

    // normalize the weighted profit factors
    totalProfit /= totalWeight;

    if (baseModel != null && modelBlendFactor > 0) {
      totalProfit = baseModel.getProfit(candidate) * modelBlendFactor +
          + totalProfit * (1.0d - modelBlendFactor);
    }

    return totalProfit;
  }

  String describeCandidate(LabelCandidate candidate) {
    double totalProfit = 0.0d;
    double totalWeight =
      nodeOverlapWeight +
        + edgeOverlapWeight +
          + preferredPlacementWeight +
            + candidateCountWeight +
              + areaWeight +
                + pathPositionWeight;

    if (totalWeight == 0.0d) {
      return "-";
    }

    StringBuffer result = new StringBuffer();
    int idx = ((Integer) candidateIndices.get(candidate)).intValue();

    // factor profit of overall label positioning
    totalProfit += preferredPlacements[idx] * preferredPlacementWeight;
    result.append(preferredPlacements[idx] + "; ");

    totalProfit += pathProximities[idx] * pathPositionWeight;
    result.append(pathProximities[idx] + "; ");

    // calculate penalty of edge overlaps
    double minEdgeOver = edgeOverlaps[idx];
    if (minEdgeOver > 1.0d) {
      minEdgeOver = 0.0d;
    } else {
      minEdgeOver = 1.0d - minEdgeOver;
    }
    result.append(minEdgeOver + "; ");
    totalProfit += minEdgeOver * edgeOverlapWeight;

    // calculate penalty for node overlaps
    double minNodeOver = nodeOverlaps[idx];
    if (minNodeOver > 1.0d) {
      minNodeOver = 0.0d;
    } else {
      minNodeOver = 1.0d - minNodeOver;
    }
    result.append(minNodeOver + "; ");
    totalProfit += minNodeOver * nodeOverlapWeight;

    // calculate importance of ambiguity
    double candCount = (1.0d / ((LabelCandidateGroup)candidateOwners.get(candidate)).getCandidates().size());
    result.append(candCount + "; ");
    totalProfit += candCount * candidateCountWeight;

    double areaProfit = candidate.getBox().getHeight() * candidate.getBox().getWidth() / maxArea;
    result.append(areaProfit + "; ");
    totalProfit += areaProfit * areaWeight;

    // normalize the weighted profit factors
    totalProfit /= totalWeight;

    if (baseModel != null && modelBlendFactor > 0) {
      totalProfit = baseModel.getProfit(candidate) * modelBlendFactor +
          + totalProfit * (1.0d - modelBlendFactor);
      result.append(" (" + baseModel.getProfit(candidate) + "); ");
    }

    result.append(" -> " + totalProfit);

    return result.toString();
  }

  /**
   * Assigns a path proximity value of between 0 and 1 to a label candidate. If the candidate is no
   * edge label then 0 will be assigned. Otherwise the returned value depends on the proximity of
   * the label candidate's corners to the associated edge path (line). If the smallest distance of
   * the four corners to the path's line segments is larger than {@link #MAX_PROFIT_DISTANCE} then
   * a value of 0 will be returned. If a corner lies on the path the proximity value will be 1.
   * Otherwise a linear interpolation between 1 and 0 will be returned.
   *
   * @param graph the layout graph instance
   * @param candidate the label to calculate the path proximity for
   * @return a value between 0 and 1 which denotes the path proximity.
   */
  private double calcPathProximity(LayoutGraph graph, LabelCandidate candidate) {
    LabelLayout ll = candidate.getOwner();
    if (!(ll instanceof EdgeLabelLayout)) {
      return 0;
    }

    YPoint[] corners = OrientedRectangle.calcPoints(candidate.getBox());

    double minimumPathDistance = Double.MAX_VALUE;
    YPointCursor pointCursor = graph.getPath(getEdgeOf(ll, graph)).points();
    YPoint previousPoint = pointCursor.point();
    for (pointCursor.next(); pointCursor.ok(); pointCursor.next()) {
      LineSegment pathLineSegment = new LineSegment(previousPoint, pointCursor.point());
      for (int i = 0; i < corners.length; i++) {
        double distance = LabelDistances.segmentPointDistance(pathLineSegment, corners[i]);
        if (distance < minimumPathDistance) {
          minimumPathDistance = distance;
        }
      }
      previousPoint = pointCursor.point();
    }

    if (minimumPathDistance > MAX_PROFIT_DISTANCE) {
      return 0.0d;
    } else {
      return 1.0d - minimumPathDistance / MAX_PROFIT_DISTANCE;
    }
  }

  /**
   * Calculates the length of the specified edge path.
   *
   * @param graph the layout graph instance
   * @param edge the edge to calculate the length of.
   * @return the path length of the specified edge.
   */
  private double pathLength(LayoutGraph graph, Edge edge) {
    YPointPath path = graph.getPath(edge);
    double pathLength = 0.0d;

    YLineSegmentCursor lsc = path.lineSegments();
    for (; lsc.ok(); lsc.next()) {
      LineSegment sct = lsc.lineSegment();
      pathLength += sct.length();
    }
    return pathLength;
  }

  /**
   * Utility method to retrieve the edge associated with a given edge label.
   */
  private static Edge getEdgeOf(LabelLayout ll, LayoutGraph graph) {
    return graph.getFeature(((EdgeLabelLayout) ll));
  }

  /**
   * Calculates the profit to be added to the overall profit category if the label candidate <code>c</code>
   * is at the preferred placement region. If the distance from <code>c</code> to the preferred placement region
   * is less than 0.2 times the label path's length, but at least {@link #MAX_PROFIT_DISTANCE}, a profit
   * depending on the distance between <code>c</code> and the preferred placement region is added, for larger
   * distances there is no profit added.
   *
   * @param graph the layout graph instance
   * @param c the label candidate to calculate the profit for
   * @return a value between 0 and 1 depending on the <code>c</code>'s preferred placement.
   */
  private double calcPlacementProfit(LayoutGraph graph, LabelCandidate c) {
    LabelLayout ll = c.getOwner();
    if (!(ll instanceof EdgeLabelLayout)) {
      return 0;
    }
    Edge e = getEdgeOf(ll, graph);
    // the considered distance is at least MAX_PROFIT_DISTANCE or 20% of the whole path's length
    double maxProfit = Math.max(MAX_PROFIT_DISTANCE, pathLength(graph, e) * 0.2);
    OrientedRectangle cobb = c.getBox();

    int preferredPlacement = ((EdgeLabelLayout) ll).getPreferredPlacement();
    // the lowest three bits hold the placement along the edge: 1 source, 2 target, 4 center
    switch (preferredPlacement & 7) {
      case 1:
        YRectangle sl = graph.getRectangle(e.source());
        double rectGap = LabelDistances.distanceToOriented(sl, cobb);
        // If the candidate is close enough to the corresponding
        // edge endpoint, add a profit depending on its distance.
        if (rectGap > maxProfit) {
          return 0;
        } else {
          // the closer the candidate is to the source node the higher is the profit value
          return 1.0d - rectGap / maxProfit;
        }
      case 2:
        YRectangle tl = graph.getRectangle(e.target());
        rectGap = LabelDistances.distanceToOriented(tl, cobb);
        if (rectGap > maxProfit) {
          return 0;
        } else {
          return 1.0d - rectGap / maxProfit;
        }
      case 4:
        YPointPath path = graph.getPath(e);
        double index = path.length() - 1;
        LineSegment ls = path.getLineSegment((int) Math.floor(index * 0.5));
        double centerGap = LabelDistances.orientedPointDistance(cobb, YPoint.midPoint(ls.getFirstEndPoint(), ls.getSecondEndPoint()));

        if (centerGap > maxProfit) {
          return 0;
        } else {
          return 1.0d - centerGap / maxProfit;
        }
    }
    return 0.0d;
  }

  public void setBaseModel(ProfitModel baseModel) {
    this.baseModel = baseModel;
  }

  private void computeCandidateMetrics(LabelCandidateGroup[] labelGroups, LayoutGraph graph) {
    for (int groupIdx = 0; groupIdx < labelGroups.length; groupIdx++) {
      if (labelGroups[groupIdx].isEmpty()) continue;
      YCursor cc = labelGroups[groupIdx].getCandidates().cursor();
      for (; cc.ok(); cc.next()) {
        LabelCandidate candidate = (LabelCandidate) cc.current();
        int idx = ((Integer) candidateIndices.get(candidate)).intValue();

        pathProximities[idx] = calcPathProximity(graph, candidate);
        preferredPlacements[idx] = calcPlacementProfit(graph, candidate);
      }
    }
  }

  private int countCandidates(LabelCandidateGroup[] labelGroups) {
    int idx = 0;
    for (int groupIdx = 0; groupIdx < labelGroups.length; groupIdx++) {
      LabelCandidateGroup lg = labelGroups[groupIdx];
      if (lg.isEmpty()) continue;
      for (YCursor cc = lg.getCandidates().cursor(); cc.ok(); cc.next()) {
        LabelCandidate c = (LabelCandidate) cc.current();
        candidateIndices.put(c, new Integer(idx++));
        candidateOwners.put(c, lg);
      }
    }
    return idx;
  }

  /**
   * Returns the maximum bounding box area of any group's first label candidate in a list of label
   * candidate groups.
   */
  private double maxCandidateArea(LabelCandidateGroup[] labelGroups) {
    double maxArea = 0;
    for (int groupIdx = 0; groupIdx < labelGroups.length; groupIdx++) {
      YList list = labelGroups[groupIdx].getCandidates();
      if (list != null && !list.isEmpty()) {
        LabelCandidate candidate = (LabelCandidate) list.first();
        double area = candidate.getBox().getHeight() * candidate.getBox().getWidth();
        if (area > maxArea) {
          maxArea = area;
        }
      }
    }
    return maxArea;
  }

  void addNodeOverlap(LabelCandidate candidate, Node node, YRectangle rect) {
    int idx = ((Integer) candidateIndices.get(candidate)).intValue();
    double nodeOverlap = OverlapCalculator.rectangleOverlap(candidate.getBox(), rect);
    nodeOverlaps[idx] += nodeOverlap;
  }

  void addEdgeOverlap(LabelCandidate candidate, Edge edge, LineSegment lineSegment) {
    int idx = ((Integer) candidateIndices.get(candidate)).intValue();
    double edgeOverlap = OverlapCalculator.segmentOverlap(candidate.getBox(), lineSegment);
    if (candidate.getOwner() != null
            && candidate.getOwner() instanceof EdgeLabelLayout) {
      EdgeLabelLayout owner = (EdgeLabelLayout) candidate.getOwner();
      if (edge.getGraph() != null && edge.getGraph() instanceof LayoutGraph && edge.equals(((LayoutGraph)edge.getGraph()).getFeature(owner))) {
        edgeOverlap = edgeOverlap / 2;
      }
    }
    edgeOverlaps[idx] += edgeOverlap;
  }
}
