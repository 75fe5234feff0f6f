/*
 * Runs a seeded RandomLayouter with IsolatedGroupComponentLayouter as its component layouter. The
 * graph has a group g with no edges of its own that holds the edge c1->c2, next to a separate
 * top-level edge a->b. The test then checks that g's box is exactly the bounding box of c1 and c2,
 * widened by the 10-unit insets on every side.
 */
package y.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Node;
import y.base.NodeMap;
import y.geom.YInsets;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.random.RandomLayouter;
import y.util.DataProviders;

public class IsolatedGroupComponentLayouterTest {

  @Test
  public void testIsolatedGroupInGroupLayout() {
    // group g without edges holds c1 -> c2; a -> b at the top level
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    NodeMap ids = graph.createNodeMap();
    NodeMap parents = graph.createNodeMap();
    NodeMap groups = graph.createNodeMap();
    Node[] n = new Node[5];
    for (int i = 0; i < n.length; i++) {
      n[i] = graph.createNode();
      graph.setSize(n[i], 30, 30);
      // Each node is its own id, so parent ids can be the group node itself.
      ids.set(n[i], n[i]);
    }
    Node g = n[0], c1 = n[1], c2 = n[2];
    groups.setBool(g, true);
    parents.set(c1, g);
    parents.set(c2, g);
    graph.createEdge(c1, c2);
    graph.createEdge(n[3], n[4]);
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY,
        DataProviders.createConstantDataProvider(new YInsets(10, 10, 10, 10)));

    RandomLayouter layouter = new RandomLayouter();
    // A fixed seed gives the same random positions on every run.
    layouter.setSeed(7);
    // With group node hiding off, g stays in the graph that the random layouter and the component
    // layouter see.
    layouter.setGroupNodeHidingEnabled(false);
    layouter.setComponentLayouter(new IsolatedGroupComponentLayouter());
    layouter.setComponentLayouterEnabled(true);
    layouter.doLayout(graph);

    // the group is fitted around its contents with the insets, and the contents lie inside it
    YRectangle r1 = graph.getRectangle(c1), r2 = graph.getRectangle(c2), rg = graph.getRectangle(g);
    // Worked: with 30x30 nodes, c1 at (0,0) and c2 at (50,40) give a bounding box of 80x70, so g
    // must be at (-10,-10) with size 100x90.
    double minX = Math.min(r1.getX(), r2.getX()), minY = Math.min(r1.getY(), r2.getY());
    double maxX = Math.max(r1.getX(), r2.getX()) + 30, maxY = Math.max(r1.getY(), r2.getY()) + 30;
    assertEquals(minX - 10, rg.getX(), 1e-6);
    assertEquals(minY - 10, rg.getY(), 1e-6);
    assertEquals(maxX - minX + 20, rg.getWidth(), 1e-6);
    assertEquals(maxY - minY + 20, rg.getHeight(), 1e-6);
    assertTrue(rg.contains(r1) && rg.contains(r2));
  }
}
