package org.priledor.circular;

import java.util.Comparator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.tree.BalloonLayouter;

/**
 * Balloon layouter whose out-edge order can be defined using sort keys and
 * whose children can be placed according to given edge values.
 */
class SortedBalloonLayouter extends BalloonLayouter {
  NodeMap nodeWeights;
  /** assigns to each edge a length */
  EdgeMap edgeLengths;
  /** Used for sorting outgoing edges of a node */
  EdgeMap edgeSortKeys;

  public EdgeMap getEdgeSortKeys() {
    return edgeSortKeys;
  }

  public void setEdgeSortKeys(EdgeMap edgeSortKeys) {
    this.edgeSortKeys = edgeSortKeys;
  }

  boolean mapsSet = false;
  double currentRadius = 90;
  public boolean isSortDisabled() {
    return sortDisabled;
  }

  private boolean sortDisabled = false;
  protected void sortChildNodes(Node node) {
    if (sortDisabled) {
      return;
    }

    // use alternative sorting method if fromSketch is used
    if (isFromSketchModeEnabled()) {
      node.sortOutEdges(new Comparator() {
        public int compare(Object o1, Object o2) {
          double l1 = edgeSortKeys.getDouble(o1);
          double l2 = edgeSortKeys.getDouble(o2);
          return (l1>l2 ? 1 : l1 < l2 ? -1 : 0); //just use the natural order!
        }
      });
      return;
    }
    super.sortChildNodes(node);
  }
  public void setSortDisabled(boolean enable) {
    sortDisabled = enable;
  }
  void setCurrentRadius(double r) {
    currentRadius = r;
  }
  double getCurrentRadius() {
    return currentRadius;
  }
  void setMaps(EdgeMap lengths, NodeMap weights) {
    nodeWeights = weights;
    edgeLengths = lengths;
    mapsSet = true;
  }

  protected void calcChildArrangement(Node node) {
    if (!hasChildLengths(node)) {
      super.calcChildArrangement(node);
      return;
    }
    double factor = getCompactnessFactor();
    double wedge = getPreferredChildWedge(node);
    double r0 = getCurrentRadius();
    EdgeList lengthSorted = new EdgeList(node.outEdges());

    while (true) { //each iteration that does not fit enlarges the child distances

      double maxAngle = (360 - wedge) / 2 + wedge;
      double minAngle = maxAngle - wedge;

      // compute angle allocations for children
      calcAngles(node);

      // position the child subtrees according to their length
      double pos = (360 - wedge) / 2;
      NodeInfo maxAdjust = null;
      ListCell maxAdjCell = null;

      for (ListCell cell = lengthSorted.firstCell(); cell != null; cell = cell.succ()) {
        Edge e = (Edge) cell.getInfo();
        NodeInfo childInfo = getInfo(e.target());

        double length = edgeLengths.getDouble(e);

        double slack = length - (pos + childInfo.lowerAngle);
        if (slack >= 0 && length + childInfo.upperAngle >= maxAngle) {
          if (pos + childInfo.getAngleSum() <= maxAngle) {    //child subtree fits within the wedge ?
            slack = maxAngle - pos - childInfo.getAngleSum(); //shift whole subtree to the left
          } else {
            slack = 2 * (maxAngle - (length + childInfo.upperAngle));
            //the rightmost leaf would be on the far right of the wedge
          }
        }
        //the child can be placed here, but may be adjusted to the right in the next step

        childInfo.gapAngle = 0;
        if (slack >= 0) {
          childInfo.gapAngle = slack;
          maxAdjust = childInfo;
          maxAdjCell = cell;
        } else {  //child cannot be placed here, adjust previous ones to the right
          //we have to shift the nodes to fix the gap of 2*slack starting at pos

          //first, make sure we shift all subsequent nodes by exactly -2*slack
          if (-slack > childInfo.upperAngle + childInfo.lowerAngle) {
            //we can't shift as much as necessary
            slack = (childInfo.upperAngle + childInfo.lowerAngle) / 2;
          } else {
            slack /= -2;
          }
          pos -= slack;
          if (pos <= maxAngle && pos + childInfo.getAngleSum() > maxAngle) {
            pos = pos+slack;
            slack = pos + childInfo.getAngleSum() - maxAngle;
            pos -= slack;
          }

          // find suitable node to shift (can either be the last placed node)
          // or the subtree containing this node (or even one further back)
          while (maxAdjCell != null) {
            if (slack <= maxAdjust.gapAngle) {
              break;
            }
            slack -= maxAdjust.gapAngle;
            maxAdjust.gapAngle = 0;

            maxAdjCell = maxAdjCell.pred();
            maxAdjust = maxAdjCell == null ? null :
              getInfo(((Edge)maxAdjCell.getInfo()).target());
          }

          if (maxAdjCell != null) {
            // we need to shift a complete subtree by the specified amount
            maxAdjust.gapAngle -= slack;
          } else {
            // up to now nodes have been shifted by sum of all gapAngle's
            // now they have to be shifted by slack too
            pos += slack; //next node is one step to the right
          }
        }

        pos += childInfo.getAngleSum();
      }
      // did all children fit in the wedge ?
      if (pos <= maxAngle) {
        // distribute the slack in the allocation of the children
        double shift = 0.0;
        double lower_slack = (360 - wedge) / 2.0;
        //first, find out which subtree is farthest left
        for (EdgeCursor first = node.outEdges(); first.ok(); first.next()) {
          Edge e = first.edge();

          Node child = e.target();
          double slack = edgeLengths.getDouble(e);
          NodeInfo childInfo = getInfo(child);

          double lower_pos = lower_slack + childInfo.gapAngle + childInfo.lowerAngle;
          double diff = Math.abs(lower_pos - slack);
          if (shift < diff) {
            shift = Math.abs(lower_pos - slack);
          }

          lower_slack += childInfo.getAngleSum();
        }

        // Found a layout that fits ?
        if (shift <= getCurrentRadius()) {
          break;
        }
      }

      // otherwise enlarge the distances of the children
      boolean infiniteDistance = false;
      for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
        Node child = nc.node();
        double dist = getInfo(child).dist * (1.0 + factor);
        if (Double.isInfinite(dist)) {
          dist = getMinimalEdgeLength();
          infiniteDistance = true;
        }
        getInfo(child).dist = dist;
      }
      // the radius only grows if a distance could not be enlarged any further
      if (infiniteDistance) {
        setCurrentRadius(getCurrentRadius() + 10);
      }
      // and start again
    }
  }

  protected double getPreferredChildWedge(Node v) {
    if (!hasChildLengths(v)) {
      return super.getPreferredChildWedge(v);
    }
    if (v.inDegree()==0) { //is root
      return getPreferredRootWedge();
    } else {
      return getPreferredChildWedge();
    }
  }

  boolean hasChildLengths(Node v) {
    return mapsSet && v.outDegree()!=0 && edgeLengths.get(v.firstOutEdge())!=null;
  }
}
