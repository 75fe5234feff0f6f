package y.layout.orthogonal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YDimension;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.LabelLayoutTranslator;
import y.layout.grouping.GroupingKeys;
import y.layout.orthogonal.core.structure.NodeMapping;
import y.layout.orthogonal.core.structure.NodeMappingFactory;
import y.layout.orthogonal.core.structure.OrthogonalNode;
import y.layout.orthogonal.kandinsky.Compactor;
import y.util.DataProviders;
import y.util.DataProviderAdapter;

public class OrthogonalLayouterTest {

  /**
   * The cell hierarchy of setNodeInfo: the group node whose cell holds the cell
   * of a node grows to its minimum size, run after run; the edge from it into its
   * child cell goes round a helper node, which is gone afterwards, with the edge
   * back in the graph. Edge labels, also on the crossing edges of the K5 beside,
   * lie on their edges, and the graph keeps no maps or data of the run.
   */
  @Test
  public void laysOutCellHierarchyWithLabels() {
    final DefaultLayoutGraph g = y.layout.orthogonal.OrthogonalLayouterTest.graph(7, 30, 20, new int[][]{
        {0, 1}, {1, 2}, {0, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 6}, {3, 4}, {3, 5}, {3, 6}, {4, 5}, {4, 6}, {5, 6}});
    final Node group = g.firstNode();
    Node child = g.getNodeArray()[1];
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, new DataProviderAdapter() {
      public boolean getBool(Object node) {
        return node == group;
      }
    });
    g.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY, DataProviders.createConstantDataProvider(
        new YDimension(90, 70)));
    NodeMapping mapping = NodeMappingFactory.createDefaultMapping(g);
    OrthogonalNode groupCell = mapping.getCell(group);
    groupCell.addChild(mapping.createCell(groupCell, child));
    Edge[] edges = g.getEdgeArray();
    EdgeLabelLayoutImpl[] labels = new EdgeLabelLayoutImpl[edges.length];
    for (int i = 0; i < edges.length; i++) {
      labels[i] = y.layout.orthogonal.OrthogonalLayouterTest.edgeLabel(i % 3);
      g.setLabelLayout(edges[i], new EdgeLabelLayout[]{labels[i]});
    }
    int maps = g.getRegisteredEdgeMaps().length;

    OrthogonalLayouter layouter = new OrthogonalLayouter();
    layouter.setNodeInfo(mapping);
    LabelLayoutTranslator translator = new LabelLayoutTranslator();
    translator.setTranslateEdgeLabelsEnabled(true);
    translator.setWriteBackEdgeLabelsEnabled(true);
    layouter.setLabelLayouter(translator);
    layouter.setLabelLayouterEnabled(true);
    for (int run = 0; run < 2; run++) {
      g.setSize(group, 30, 20);
      layouter.setKeepBends(run == 0);
      layouter.setMergeMode(run);
      layouter.doLayout(g);
      assertTrue(g.getWidth(group) >= 90 && g.getHeight(group) >= 70);
      y.layout.orthogonal.OrthogonalLayouterTest.assertOrthogonal(g, 0);
      assertEquals(7, g.nodeCount());
      assertEquals(13, g.edgeCount());
      assertEquals(mapping.getCell(group), mapping.getCell(child).getParent());
      for (int i = 0; i < edges.length; i++) {
        YRectangle box = y.layout.orthogonal.OrthogonalLayouterTest.box(g, edges[i], labels[i]);
        assertTrue(y.layout.orthogonal.OrthogonalLayouterTest.onPath(g, edges[i],
            y.layout.orthogonal.OrthogonalLayouterTest.center(box)));
      }
      assertNull(g.getDataProvider(Compactor.PARAMETER_DPKEY));
      assertEquals(maps, g.getRegisteredEdgeMaps().length);
    }
  }
}
