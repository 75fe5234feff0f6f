/*
 * Lays out two joined 4-cliques with PartitionLayouter once per inter-edge router, rebuilding the
 * graph each time because doLayout moves the nodes. Each run finds partitions by edge betweenness,
 * lays them out with HierarchicLayouter and sets them apart with ComponentPartitionPlacer. It then
 * checks that no nodes overlap, that the two cliques' boxes are disjoint and that the bridge is
 * routed. Last, the partition finder runs alone on the final graph.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YRectangle;
import y.layout.hierarchic.HierarchicLayouter;
import y.layout.router.RoutedPaths;

public class PartitionLayouterTest {

  /**
   * Set by createGraph; left and right hold the clique nodes in creation order.
   */
  DefaultLayoutGraph graph;
  NodeList left;
  NodeList right;
  Edge bridge;

  /** Two 4-cliques of 30x30 nodes, all at the origin, joined by one edge. */
  void createGraph() {
    graph = new DefaultLayoutGraph();
    left = new NodeList();
    right = new NodeList();
    for (int i = 0; i < 4; i++) {
      left.add(graph.createNode());
      right.add(graph.createNode());
      // All nodes stay at the origin, so any separation comes from the layouter.
      graph.setSize(left.lastNode(), 30, 30);
      graph.setSize(right.lastNode(), 30, 30);
    }
    for (int i = 0; i < 4; i++) {
      for (int j = i + 1; j < 4; j++) {
        graph.createEdge((Node) left.elementAt(i), (Node) left.elementAt(j));
        graph.createEdge((Node) right.elementAt(i), (Node) right.elementAt(j));
      }
    }
    // Joins the last left node to the first right one; every path between the cliques uses it.
    bridge = graph.createEdge(left.lastNode(), right.firstNode());
  }

  @Test
  public void testPartitionsLaidOutPlacedAndJoined() {
    PartitionLayouter.ChannelInterEdgeRouter interEdgesOnly = new PartitionLayouter.ChannelInterEdgeRouter();
    // The third router differs from the second only in routing inter-partition edges alone.
    interEdgesOnly.setRouteInterEdgesOnly(true);
    PartitionLayouter.InterEdgeRouter[] routers = {new PartitionLayouter.OrthogonalInterEdgeRouter(),
        new PartitionLayouter.ChannelInterEdgeRouter(), interEdgesOnly};
    for (int r = 0; r < routers.length; r++) {
      createGraph();
      PartitionLayouter layouter = new PartitionLayouter();
      layouter.setPartitionFinder(new PartitionLayouter.EdgeBetweennessPartitionFinder());
      layouter.setCoreLayouter(new HierarchicLayouter());
      layouter.setPartitionPlacer(new PartitionLayouter.ComponentPartitionPlacer());
      layouter.setInterEdgeRouter(routers[r]);
      layouter.doLayout(graph);
      // the core spreads the nodes of each partition, the placer puts the partitions apart
      Node[] nodes = graph.getNodeArray();
      for (int i = 0; i < nodes.length; i++) {
        for (int j = i + 1; j < nodes.length; j++) {
          // Every pair of distinct nodes must be disjoint.
          assertFalse(YRectangle.intersects(graph.getRectangle(nodes[i]), graph.getRectangle(nodes[j])));
        }
      }
      assertFalse(LayoutTool.getBoundingBox(graph, left.nodes()).intersects(LayoutTool.getBoundingBox(graph, right.nodes())));
      RoutedPaths.assertRouted(graph, bridge);
    }

    // edge betweenness cuts the bridge
    NodeMap partitions = graph.createNodeMap();
    // Each of the 16 shortest paths between a left and a right node crosses the bridge, and the
    // checks expect the split to fall there.
    new PartitionLayouter.EdgeBetweennessPartitionFinder().findPartitions(graph, partitions);
    assertEquals(partitions.getInt(left.firstNode()), partitions.getInt(left.lastNode()));
    assertTrue(partitions.getInt(left.lastNode()) != partitions.getInt(right.firstNode()));
  }
}
