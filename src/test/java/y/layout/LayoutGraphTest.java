/*
 * Tests reading and writing geometry on DefaultLayoutGraph and copying it, along with
 * CopiedLayoutGraph, BufferedLayouter and DefaultGraphLayout. createGraph is the shared fixture,
 * which LayoutToolTest also uses, and each test builds its own instance, so edits in one test
 * never reach another. CopiedLayoutGraph is checked in a fixed order: copy, edit, read the result
 * by original id, commit, copy again, then change the original's structure and sync.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.grouping.GroupingKeys;
import y.util.GraphCopier;

public class LayoutGraphTest {

  /** Two nodes, an edge with one bend and an edge label. */
  static DefaultLayoutGraph createGraph() {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node a = graph.createNode();
    Node b = graph.createNode();
    graph.setSize(a, 20, 10);
    // Location is the top left corner, so this 20x10 node has its center at (10,5).
    graph.setLocation(a, 0, 0);
    graph.setSize(b, 30, 30);
    // Centered at (100,100) with size 30, the node's location is (85,85) and its right and bottom
    // sides are at 115.
    graph.setCenter(b, 100, 100);
    Edge e = graph.createEdge(a, b);
    graph.setPoints(e, new YList(new Object[] {new YPoint(10, 100)}));
    // The source end lies (0,5) from the source center, which is (10,10) in absolute terms; the
    // target end stays at the target center.
    graph.setSourcePointRel(e, new YPoint(0, 5));
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    // A plain string parameter, checked verbatim in the copies and after commit.
    label.setModelParameter("param");
    graph.setLabelLayout(e, new EdgeLabelLayout[] {label});
    return graph;
  }

  @Test
  public void testGeometryReadBackAndCopy() {
    DefaultLayoutGraph graph = createGraph();
    Node a = graph.firstNode();
    Node b = graph.getNodeArray()[1];
    Edge e = graph.firstEdge();

    assertEquals(new YPoint(10, 5), graph.getCenter(a));
    assertEquals(new YPoint(85, 85), graph.getLocation(b));
    assertEquals(new YPoint(10, 10), graph.getSourcePointAbs(e));
    assertEquals(new YPoint(100, 100), graph.getTargetPointAbs(e));
    // The path lists both ends and the bend, 3 points.
    assertEquals(3, graph.getPath(e).length());
    assertEquals(new YPoint(10, 100), graph.getPointList(e).first());
    assertSame(e, graph.getFeature(graph.getLabelLayout(e)[0]));
    // The union of the node boxes and the path runs from (0,0) to b's far corner (115,115).
    assertEquals(new Rectangle(0, 0, 115, 115), graph.getBoundingBox());

    // a path round trip: end points are stored relative to the node centers
    YList path = graph.getPathList(e);
    // Moving the first path point to (20,5) must show as a source offset of (20,5) - (10,5) =
    // (10,0).
    path.set(0, new YPoint(20, 5));
    graph.setPath(e, path);
    assertEquals(new YPoint(10, 0), graph.getSourcePointRel(e));
    assertEquals(path, graph.getPathList(e));

    // the copy has the same geometry and labels, and is independent of the original
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, graph.createNodeMap());
    ((NodeMap) graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY)).set(a, "A");
    // Both the copy constructor and GraphCopier with the hierarchic factory must carry geometry,
    // labels and the NODE_ID_DPKEY map.
    DefaultLayoutGraph[] copies = {
        new DefaultLayoutGraph(graph),
        (DefaultLayoutGraph) new GraphCopier(new LayoutGraphCopyFactory.HierarchicGraphCopyFactory()).copy(graph)};
    for (int i = 0; i < copies.length; i++) {
      DefaultLayoutGraph copy = copies[i];
      Node ca = copy.firstNode();
      Edge ce = copy.firstEdge();
      assertEquals(2, copy.nodeCount());
      // Rectangles are compared through their strings.
      assertEquals(graph.getRectangle(b).toString(), copy.getRectangle(copy.getNodeArray()[1]).toString());
      assertEquals(graph.getPathList(e), copy.getPathList(ce));
      assertEquals("param", copy.getLabelLayout(ce)[0].getModelParameter());
      // The copied label must belong to the copied edge, not to the original.
      assertSame(ce, copy.getFeature(copy.getLabelLayout(ce)[0]));
      assertEquals("A", copy.getDataProvider(GroupingKeys.NODE_ID_DPKEY).get(ca));
      // Moving the copy's node must leave the original at (0,0).
      copy.setLocation(ca, 50, 50);
      assertEquals(new YPoint(0, 0), graph.getLocation(a));
    }
  }

  @Test
  public void testCopiedLayoutGraphCommitsToOriginal() {
    DefaultLayoutGraph graph = createGraph();
    Node a = graph.firstNode();
    Edge e = graph.firstEdge();
    graph.addDataProvider("weights", graph.createEdgeMap());
    ((y.base.EdgeMap) graph.getDataProvider("weights")).setInt(e, 7);
    NodeLabelLayoutImpl nodeLabel = new NodeLabelLayoutImpl();
    nodeLabel.setModelParameter("param");
    graph.setLabelLayout(a, new NodeLabelLayout[] {nodeLabel});

    // The copy links each node and edge to its original, both by lookup and through the
    // NODE_ID_DPKEY and EDGE_ID_DPKEY providers, and it reads the original's weights for copied
    // edges.
    CopiedLayoutGraph copy = new CopiedLayoutGraph(graph);
    Node ca = copy.getCopiedNode(a);
    Edge ce = copy.getCopiedEdge(e);
    assertSame(a, copy.getOriginalNode(ca));
    assertSame(a, copy.getDataProvider(Layouter.NODE_ID_DPKEY).get(ca));
    assertSame(e, copy.getDataProvider(Layouter.EDGE_ID_DPKEY).get(ce));
    assertEquals(7, copy.getDataProvider("weights").getInt(ce));

    // Node a is 20x10, so center 200 gives x 190; the edge gains a second bend, and both copied
    // labels get a new parameter.
    copy.setCenter(ca, 200, 200);
    copy.getLayout(ce).addPoint(150, 150);
    copy.getLabelLayout(ce)[0].setModelParameter("moved");
    copy.getLabelLayout(ca)[0].setModelParameter("moved");

    // the result by original id, while the original is untouched
    GraphLayout result = copy.getLayoutForOriginalGraph();
    assertEquals(190, result.getNodeLayout(a).getX(), 0);
    assertEquals(2, result.getEdgeLayout(e).pointCount());
    // Until commit the original keeps x 0 and both label parameters.
    assertEquals(0, graph.getX(a), 0);
    assertEquals("param", graph.getLabelLayout(e)[0].getModelParameter());
    assertEquals("param", nodeLabel.getModelParameter());

    // Commit writes geometry and label parameters back; nodeLabel itself now reports "moved", so
    // the original label objects receive the new values.
    copy.commitLayoutToOriginalGraph();
    assertEquals(new YPoint(200, 200), graph.getCenter(a));
    assertEquals(graph.getPathList(e), copy.getPathList(ce));
    assertEquals("moved", graph.getLabelLayout(e)[0].getModelParameter());
    assertEquals("moved", nodeLabel.getModelParameter());

    // a copy of the copy gets the nodes and edges, and the copy keeps its own
    LayoutGraph copyOfCopy = (LayoutGraph) copy.createCopy();
    assertEquals(2, copy.nodeCount());
    assertEquals(2, copyOfCopy.nodeCount());
    assertEquals(new YPoint(200, 200), copyOfCopy.getCenter(copyOfCopy.firstNode()));
    assertEquals(copy.getPathList(ce), copyOfCopy.getPathList(copyOfCopy.firstEdge()));

    // structure changes of the original reach the copy by syncStructure
    Node c = graph.createNode();
    // Removing a also removes e; after syncStructure the copy holds b and the new node c, no edge,
    // and a's copy belongs to no graph.
    graph.removeNode(a);
    copy.syncStructure();
    assertEquals(2, copy.nodeCount());
    assertEquals(0, copy.edgeCount());
    assertNull(ca.getGraph());
    assertTrue(copy.getCopiedNode(c) != null);
  }

  @Test
  public void testBufferedLayouterCalcLayoutLeavesInputAlone() {
    DefaultLayoutGraph graph = createGraph();
    Node a = graph.firstNode();
    BufferedLayouter buffered = new BufferedLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        return true;
      }

      public void doLayout(LayoutGraph g) {
        LayoutTool.moveNodes(g, g.nodes(), 5, 0);
      }
    });
    // calcLayout returns the core's result while the input keeps x 0; doLayout then moves the
    // input itself by 5.
    GraphLayout result = buffered.calcLayout(graph, graph);
    assertEquals(5, result.getNodeLayout(a).getX(), 0);
    assertEquals(0, graph.getX(a), 0);
    buffered.doLayout(graph);
    assertEquals(5, graph.getX(a), 0);
  }

  @Test
  public void testDefaultGraphLayout() {
    DefaultGraphLayout layout = new DefaultGraphLayout();
    // An empty layout reports a box of negative width.
    assertTrue(layout.getBoundingBox().width < 0);
    DefaultNodeLayout nl = new DefaultNodeLayout();
    nl.setLocation(-10.5, 0);
    nl.setSize(10, 10);
    layout.setNodeLayout("n", nl);
    DefaultEdgeLayout el = new DefaultEdgeLayout();
    el.addPoint(20.2, 30);
    layout.setEdgeLayout("e", el);
    // Label arrays are kept as given: the getters return the same instances.
    NodeLabelLayout[] labels = new NodeLabelLayout[0];
    layout.setNodeLabelLayout("n", labels);
    EdgeLabelLayout[] edgeLabels = {new EdgeLabelLayoutImpl()};
    layout.setEdgeLabelLayout("e", edgeLabels);

    assertSame(nl, layout.getNodeLayout("n"));
    assertSame(el, layout.getEdgeLayout("e"));
    assertSame(labels, layout.getNodeLabelLayout("n"));
    assertSame(edgeLabels, layout.getEdgeLabelLayout("e"));
    // The node spans x -10.5 to -0.5 and the edge point is (20.2,30); the integer box rounds
    // outward to -11 and 21, giving width 32, and covers y 0 to 30.
    assertEquals(new Rectangle(-11, 0, 32, 30), layout.getBoundingBox());
  }
}
