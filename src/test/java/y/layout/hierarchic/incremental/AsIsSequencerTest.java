package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.util.DataProviders;

public class AsIsSequencerTest {

  /**
   * A connector between two edge group nodes that has no edge of its own: the sequencer
   * looks for an edge of the same groups among the in-edges of the source group node and,
   * when none fits, among the out-edges of the target group node.
   */
  @Test
  public void connectorFindsItsEdgeAtTheTargetGroup() {
    LayoutGraph g = new DefaultLayoutGraph();
    final Map nodeData = new HashMap();
    final Map edgeData = new HashMap();
    LayoutDataProvider ldp = new LayoutDataProvider() {
      public NodeData getNodeData(Node node) {
        return (NodeData) nodeData.get(node);
      }

      public EdgeData getEdgeData(Edge edge) {
        return (EdgeData) edgeData.get(edge);
      }
    };
    HierarchicLayouter.LayersImpl layers = new HierarchicLayouter.LayersImpl(ldp);
    byte[] types = {0, 6, 1, 7, 0};
    String[] groups = {null, "a", null, "x", null};
    Node[] n = new Node[5];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setCenter(n[i], 0, 100 * i);
      HierarchicLayouter.NodeDataImpl data = new HierarchicLayouter.NodeDataImpl(types[i]);
      data.groupId = groups[i];
      nodeData.put(n[i], data);
      layers.insert(i == 1 ? (byte) 2 : i == 3 ? (byte) 3 : (byte) 0, i).add(n[i]);
    }
    // two edges from 0 to 4, one of the groups a and b, one of a and x, and the connector
    Edge ab = edge(g, edgeData, n[0], n[4], (byte) 0, null, "a", "b");
    Edge ax = edge(g, edgeData, n[0], n[4], (byte) 0, null, "a", "x");
    Edge connector = edge(g, edgeData, n[1], n[3], (byte) 3, null, null, null);
    g.getEdgeLayout(ab).addPoint(-70, 5);
    g.getEdgeLayout(ab).addPoint(-70, 395);
    g.getEdgeLayout(ax).addPoint(70, 5);
    g.getEdgeLayout(ax).addPoint(70, 395);
    edge(g, edgeData, n[0], n[1], (byte) 0, ab, null, null);
    edge(g, edgeData, n[1], n[2], (byte) 0, connector, null, null);
    edge(g, edgeData, n[2], n[3], (byte) 0, connector, null, null);
    edge(g, edgeData, n[3], n[4], (byte) 0, ax, null, null);
    ((HierarchicLayouter.NodeDataImpl) nodeData.get(n[2])).associatedEdge = connector;
    g.hide(ab);
    g.hide(ax);
    g.hide(connector);
    g.addDataProvider(HierarchicLayouter.GROUPING_SUPPORT_KEY, DataProviders.createConstantDataProvider(new GroupingSupport(g, ldp)));
    new AsIsSequencer().sequenceNodeLayers(g, layers, ldp, null);
    // the dummy of the connector follows the path of the edge of the groups a and x, on the right
    assertTrue(g.getCenterX(n[2]) > 0);
  }

  private static Edge edge(LayoutGraph g, Map edgeData, Node s, Node t, byte type, Edge orig, Object sg, Object tg) {
    Edge e = g.createEdge(s, t);
    HierarchicLayouter.EdgeDataImpl data = new HierarchicLayouter.EdgeDataImpl(type, orig);
    data.sourceGroup = sg;
    data.targetGroup = tg;
    edgeData.put(e, data);
    return e;
  }
}
