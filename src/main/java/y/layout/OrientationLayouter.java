package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.geom.YPoint;

/**
 * Lets a core layouter that lays out top to bottom produce a layout in another
 * orientation. The orientation is 0 top to bottom, 1 left to right, 2 bottom to
 * top or 3 right to left. Before the core runs, the graph is turned so that the
 * requested orientation becomes top to bottom (node widths and heights are
 * swapped for 1 and 3); afterwards it is turned back. The label data of
 * {@link LabelLayoutKeys}, if there is any, turns with it: each label keeps its
 * size, and its center turns.
 * Orientation 1 turns the top of the layout to the left and its left side to the
 * bottom; 2 mirrors it on the x axis; 3 is 1 mirrored on the y axis, with the top
 * of the layout at the right and its left side at the bottom.
 */
public class OrientationLayouter extends AbstractLayoutStage {

  private byte orientation;

  /** Creates a stage for top to bottom layouts. */
  public OrientationLayouter() {
    this((byte) 0);
  }

  public OrientationLayouter(byte orientation) {
    this.orientation = orientation;
  }

  public byte getOrientation() {
    return orientation;
  }

  public void setOrientation(byte orientation) {
    this.orientation = orientation;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    prepareOrientationChange(graph);
    doLayoutCore(graph);
    completeOrientationChange(graph);
  }

  /** Turns the graph so that the requested orientation becomes top to bottom. */
  public void prepareOrientationChange(LayoutGraph graph) {
    transform(graph, false);
  }

  /** Turns a top to bottom layout into the requested orientation. */
  public void completeOrientationChange(LayoutGraph graph) {
    transform(graph, true);
  }

  private void transform(LayoutGraph graph, boolean complete) {
    if (orientation == 0) {
      return;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      YPoint center = transform(graph.getCenter(v), complete);
      if (orientation == 1 || orientation == 3) {
        graph.setSize(v, graph.getHeight(v), graph.getWidth(v));
      }
      graph.setCenter(v, center);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeLayout el = graph.getLayout(e);
      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = transform(el.getPoint(i), complete);
        el.setPoint(i, p.x, p.y);
      }
      el.setSourcePoint(transform(el.getSourcePoint(), complete));
      el.setTargetPoint(transform(el.getTargetPoint(), complete));
    }
    transformLabels(graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY), graph.nodes(), complete);
    transformLabels(graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY), graph.edges(), complete);
  }

  /** Moves the label data of the elements so that their centers turn with the graph. */
  private void transformLabels(DataProvider labels, YCursor elements, boolean complete) {
    for (; labels != null && elements.ok(); elements.next()) {
      LabelLayoutData[] data = (LabelLayoutData[]) labels.get(elements.current());
      for (int i = 0; data != null && i < data.length; i++) {
        YPoint center = transform(new YPoint(data[i].getX() + data[i].getWidth() / 2,
            data[i].getY() + data[i].getHeight() / 2), complete);
        data[i].setLocation(center.x - data[i].getWidth() / 2, center.y - data[i].getHeight() / 2);
      }
    }
  }

  /**
   * Applies the turn from top to bottom into the orientation, or its inverse
   * while preparing.
   */
  private YPoint transform(YPoint p, boolean complete) {
    switch (orientation) {
      case 1:
        return complete ? new YPoint(p.y, -p.x) : new YPoint(-p.y, p.x);
      case 2:
        return new YPoint(p.x, -p.y);
      case 3:
        return new YPoint(-p.y, -p.x);
      default:
        return p;
    }
  }
}
