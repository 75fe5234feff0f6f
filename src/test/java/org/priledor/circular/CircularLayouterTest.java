package org.priledor.circular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.util.IntValueSettable;

public class CircularLayouterTest {

  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  /** a: a ring of 12 with chords; b: a 5-cycle through the cut node a[0]; t: a path hanging at b[2]. */
  Node[] a = new Node[12], b = new Node[5], t = new Node[2];
  /** the circle id of each node, from CIRCLE_ID_HOLDER_DPKEY */
  Map ids = new HashMap();

  public CircularLayouterTest() {
    for (int i = 0; i < 12; i++) {
      a[i] = node(200 * Math.cos(i * Math.PI / 6), 200 * Math.sin(i * Math.PI / 6));
    }
    for (int i = 0; i < 12; i++) {
      graph.createEdge(a[i], a[(i + 1) % 12]);
      if (i % 3 == 0) {
        graph.createEdge(a[i], a[(i + 5) % 12]);
      }
    }
    b[0] = a[0];
    for (int i = 1; i < 5; i++) {
      b[i] = node(300 + 80 * Math.cos(i * 1.2), 80 * Math.sin(i * 1.2));
    }
    for (int i = 0; i < 5; i++) {
      graph.createEdge(b[i], b[(i + 1) % 5]);
    }
    t[0] = node(450, 0);
    t[1] = node(550, 0);
    graph.createEdge(b[2], t[0]);
    graph.createEdge(t[0], t[1]);
    NodeMap groups = graph.createNodeMap();
    NodeMap holders = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      holders.set(n, new IntValueSettable() {
        public void setValue(int value) {
          ids.put(n, new Integer(value));
        }
      });
      groups.set(n, n.index() < 12 ? "A" : n.index() < 16 ? "B" : null);
    }
    graph.addDataProvider(CircularLayouter.CIRCLE_ID_HOLDER_DPKEY, holders);
    graph.addDataProvider(CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY, groups);
  }

  Node node(double x, double y) {
    Node n = graph.createNode();
    graph.setSize(n, 30, 30);
    graph.setCenter(n, x, y);
    return n;
  }

  /** Lists the nodes of each circle id. */
  List partitions() {
    Map byId = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object id = ids.get(nc.node());
      if (!byId.containsKey(id)) {
        byId.put(id, new ArrayList());
      }
      ((List) byId.get(id)).add(graph.getCenter(nc.node()));
    }
    return new ArrayList(byId.values());
  }

  /**
   * Returns center x, center y, radius and the number of points on the circle through the most
   * of the points that holds all others inside; for fewer than 3 points, the circle around them.
   */
  static double[] circle(List points) {
    YPoint p = (YPoint) points.get(0);
    YPoint q = (YPoint) points.get(points.size() - 1);
    double[] best = {(p.x + q.x) / 2, (p.y + q.y) / 2, p.distanceTo(q) / 2, points.size()};
    for (int i = 0; points.size() > 2 && i < points.size(); i++) {
      for (int j = i + 1; j < points.size(); j++) {
        for (int k = j + 1; k < points.size(); k++) {
          double[] c = circumcircle((YPoint) points.get(i), (YPoint) points.get(j), (YPoint) points.get(k));
          int on = 0;
          boolean inside = c != null;
          for (Iterator it = points.iterator(); inside && it.hasNext();) {
            double d = ((YPoint) it.next()).distanceTo(c[0], c[1]);
            inside = d < c[2] + 0.5;
            on += d > c[2] - 0.5 ? 1 : 0;
          }
          if (inside && (best.length == 4 && points.size() > 2 || on > best[3])) {
            best = new double[] {c[0], c[1], c[2], on, 0};
          }
        }
      }
    }
    return best;
  }

  static double[] circumcircle(YPoint p, YPoint q, YPoint r) {
    double d = 2 * (p.x * (q.y - r.y) + q.x * (r.y - p.y) + r.x * (p.y - q.y));
    if (Math.abs(d) < 1e-9) {
      return null;
    }
    double pp = p.x * p.x + p.y * p.y, qq = q.x * q.x + q.y * q.y, rr = r.x * r.x + r.y * r.y;
    double x = (pp * (q.y - r.y) + qq * (r.y - p.y) + rr * (p.y - q.y)) / d;
    double y = (pp * (r.x - q.x) + qq * (p.x - r.x) + rr * (q.x - p.x)) / d;
    return new double[] {x, y, p.distanceTo(x, y)};
  }

  /**
   * Asserts that the nodes of each partition lie on a circle (all of them for cyclic partitions,
   * at least three and the others inside for disks) and that the disks of the partitions, node
   * sizes included, don't overlap.
   */
  void assertCircles(boolean cyclic, String message) {
    List circles = new ArrayList();
    for (Iterator it = partitions().iterator(); it.hasNext();) {
      List points = (List) it.next();
      double[] c = circle(points);
      assertTrue(message, points.size() < 3 || c.length == 5);
      assertTrue(message, cyclic ? c[3] == points.size() : c[3] >= Math.min(3, points.size()));
      for (Iterator ic = circles.iterator(); ic.hasNext();) {
        double[] o = (double[]) ic.next();
        assertTrue(message, Math.hypot(c[0] - o[0], c[1] - o[1]) >= c[2] + o[2] + 30 - 1e-6);
      }
      circles.add(c);
    }
  }

  void assertSamePartition(String message, boolean same, Node n, Node m) {
    assertEquals(message, same, ids.get(n).equals(ids.get(m)));
  }

  @Test
  public void testStyles() {
    for (byte style = 0; style <= CircularLayouter.SINGLE_CYCLE; style++) {
      for (byte partitionStyle = 0; partitionStyle <= 2; partitionStyle++) {
        for (int sketch = 0; sketch < 2; sketch++) {
          CircularLayouter layouter = new CircularLayouter();
          layouter.setLayoutStyle(style);
          layouter.setPartitionLayoutStyle(partitionStyle);
          layouter.setFromSketchModeEnabled(sketch == 1);
          layouter.doLayout(graph);
          String message = style + " " + partitionStyle + " " + sketch;
          assertCircles(partitionStyle == CircularLayouter.PARTITION_LAYOUTSTYLE_CYCLIC, message);
          assertEquals(18, graph.N());
          assertEquals(23, graph.E());
          // the partitions of each style
          assertSamePartition(message, true, a[1], a[11]);
          assertSamePartition(message, style == CircularLayouter.SINGLE_CYCLE, a[1], b[1]);
          // the cut node a[0] has a partition of its own only in BCC_ISOLATED
          assertSamePartition(message, style != CircularLayouter.BCC_ISOLATED, a[0], ids.get(a[0]).equals(ids.get(a[1])) ? a[1] : b[1]);
          assertSamePartition(message, style >= CircularLayouter.CIRCULAR_CUSTOM_GROUPS, b[1], b[2]);
        }
      }
    }
  }

  @Test
  public void testSketchKeepsDirections() {
    // a ring of 12 with a triangle hanging outward at three of its nodes; in the second set the
    // positive x axis lies between two triangles, not in the widest gap between them
    int[][] sets = {{0, 2, 7}, {11, 2, 5}};
    for (int s = 0; s < sets.length; s++) {
      graph = new DefaultLayoutGraph();
      for (int i = 0; i < 12; i++) {
        a[i] = node(200 * Math.cos(i * Math.PI / 6), 200 * Math.sin(i * Math.PI / 6));
      }
      for (int i = 0; i < 12; i++) {
        graph.createEdge(a[i], a[(i + 1) % 12]);
      }
      Node[] tips = new Node[6];
      for (int k = 0; k < 3; k++) {
        double angle = sets[s][k] * Math.PI / 6;
        tips[2 * k] = node(300 * Math.cos(angle - 0.1), 300 * Math.sin(angle - 0.1));
        tips[2 * k + 1] = node(300 * Math.cos(angle + 0.1), 300 * Math.sin(angle + 0.1));
        graph.createEdge(a[sets[s][k]], tips[2 * k]);
        graph.createEdge(tips[2 * k], tips[2 * k + 1]);
        graph.createEdge(tips[2 * k + 1], a[sets[s][k]]);
      }
      CircularLayouter layouter = new CircularLayouter();
      layouter.setFromSketchModeEnabled(true);
      layouter.doLayout(graph);
      double x = 0, y = 0;
      for (int i = 0; i < 12; i++) {
        x += graph.getCenterX(a[i]) / 12;
        y += graph.getCenterY(a[i]) / 12;
      }
      // each triangle keeps its direction from the middle of the ring
      for (int k = 0; k < 3; k++) {
        YPoint tip = YPoint.midPoint(graph.getCenter(tips[2 * k]), graph.getCenter(tips[2 * k + 1]));
        double angle = Math.toDegrees(Math.atan2(tip.y - y, tip.x - x)) - 30 * sets[s][k];
        assertEquals("" + s + k, 0, Math.IEEEremainder(angle, 360), 30);
      }
    }
  }

  double edgeLengths() {
    double sum = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      sum += graph.getCenter(ec.edge().source()).distanceTo(graph.getCenter(ec.edge().target()));
    }
    return sum;
  }

  @Test
  public void testChildrenNotOnCommonRadius() {
    CircularLayouter layouter = new CircularLayouter();
    layouter.setLayoutStyle(CircularLayouter.BCC_ISOLATED);
    layouter.doLayout(graph);
    double common = edgeLengths();
    // each child partition is pulled toward its parent as far as it goes
    layouter.setPlaceChildrenOnCommonRadiusEnabled(false);
    layouter.doLayout(graph);
    assertCircles(true, "");
    assertTrue(edgeLengths() < common / 2);
  }

  @Test
  public void testCustomGroupOverComponents() {
    // a[1..11] and the rest are two components; custom group "A" spans both
    graph.removeNode(a[0]);
    ((NodeMap) graph.getDataProvider(CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY)).set(t[1], "A");
    CircularLayouter layouter = new CircularLayouter();
    layouter.setLayoutStyle(CircularLayouter.CIRCULAR_CUSTOM_GROUPS);
    layouter.doLayout(graph);
    assertCircles(true, "");
    assertSamePartition("", true, a[1], t[1]);
    assertEquals(18, graph.E());
  }

  /** A label of 60x20 right of its node. */
  class Label implements NodeLabelLayout {
    Node node;

    Label(Node node) {
      this.node = node;
      graph.setLabelLayout(node, this);
    }

    public YRectangle getBox() {
      return new YRectangle(graph.getX(node) + 30, graph.getY(node), 60, 20);
    }

    public OrientedRectangle getOrientedBox() {
      return null;
    }

    public NodeLabelModel getLabelModel() {
      return null;
    }

    public Object getModelParameter() {
      return null;
    }

    public void setModelParameter(Object parameter) {
    }
  }

  @Test
  public void testNodeLabels() {
    List boxes = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      boxes.add(new Label(nc.node()));
    }
    for (byte style = CircularLayouter.BCC_COMPACT; style <= CircularLayouter.SINGLE_CYCLE; style += 3) {
      CircularLayouter layouter = new CircularLayouter();
      layouter.setLayoutStyle(style);
      layouter.setConsiderNodeLabelsEnabled(true);
      // labels hold children off their parents too
      layouter.setPlaceChildrenOnCommonRadiusEnabled(false);
      layouter.doLayout(graph);
      assertCircles(true, "" + style);
      // no label overlaps a node or another label
      for (Iterator it = boxes.iterator(); it.hasNext();) {
        Label label = (Label) it.next();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          assertFalse(YRectangle.intersects(label.getBox(), graph.getRectangle(nc.node())));
          assertTrue(nc.node() == label.node || !YRectangle.intersects(label.getBox(), new Label(nc.node()).getBox()));
        }
      }
    }
  }

  /** A triangle with a node hanging at each corner: its block holds cut nodes only, so its group has no members. */
  @Test
  public void testBlockOfCutNodesWithNodeLabels() {
    graph.clear();
    Node[] n = {node(0, 0), node(100, 0), node(50, 80), node(-100, 0), node(200, 0), node(50, 180)};
    for (int i = 0; i < 3; i++) {
      graph.createEdge(n[i], n[(i + 1) % 3]);
      graph.createEdge(n[i], n[i + 3]);
    }
    CircularLayouter layouter = new CircularLayouter();
    layouter.setLayoutStyle(CircularLayouter.BCC_ISOLATED);
    layouter.setConsiderNodeLabelsEnabled(true);
    layouter.doLayout(graph);
    for (int i = 0; i < 6; i++) {
      for (int k = 0; k < i; k++) {
        assertFalse(YRectangle.intersects(graph.getRectangle(n[i]), graph.getRectangle(n[k])));
      }
    }
  }
}
