package y.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.awt.Rectangle;

import y.base.NodeCursor;
import y.layout.DefaultLayoutGraph;

public class CompactOrthogonalLayouterTest {

  /**
   * Three dense parts joined by single edges: each part is laid out
   * orthogonally, the parts are packed, and the edges between them are routed
   * orthogonally too.
   */
  @Test
  public void laysOutPacksAndRoutesParts() {
    DefaultLayoutGraph g = OrthogonalLayouterTest.graph(12, 30, 20, new int[][]{
        {0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 1}, {3, 0},
        {4, 5}, {5, 6}, {6, 7}, {7, 4}, {4, 6}, {5, 7},
        {8, 9}, {9, 10}, {10, 11}, {11, 8}, {8, 10},
        {3, 4}, {7, 8}});
    CompactOrthogonalLayouter layouter = new CompactOrthogonalLayouter();
    layouter.setGridSpacing(10);
    layouter.doLayout(g);
    OrthogonalLayouterTest.assertOrthogonal(g, 0);
    assertEquals(19, g.edgeCount());
    double area = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      area += g.getWidth(nc.node()) * g.getHeight(nc.node());
    }
    Rectangle box = g.getBoundingBox();
    assertTrue(box.getWidth() * box.getHeight() < 20 * area);
  }
}
