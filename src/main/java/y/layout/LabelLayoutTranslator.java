/*
 * Lets a core layouter place labels itself. doLayout saves any providers already under the two
 * LabelLayoutKeys keys. For each enabled kind it fills a fresh node or edge map with
 * LabelLayoutData arrays and registers that map. It then runs the core, turns the core's edge
 * label boxes back into model parameters, restores the saved providers and disposes the maps. Only
 * edge label data is written back.
 */
package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YRectangle;

/**
 * Hands the labels to a core layouter that places them itself: while the core
 * runs, the data providers of {@link LabelLayoutKeys} give a
 * {@link LabelLayoutData} array per node and per edge, and afterwards the places
 * that the core gave the edge labels are written back as model parameters.
 */
public class LabelLayoutTranslator extends AbstractLayoutStage {

  /**
   * By default only edge labels are handed to the core.
   */
  private boolean translateNodeLabels = false;
  private boolean translateEdgeLabels = true;
  private boolean writeBackEdgeLabels = true;

  public LabelLayoutTranslator() {
  }

  public boolean isTranslateNodeLabelsEnabled() {
    return translateNodeLabels;
  }

  public void setTranslateNodeLabelsEnabled(boolean enabled) {
    translateNodeLabels = enabled;
  }

  public boolean isTranslateEdgeLabelsEnabled() {
    return translateEdgeLabels;
  }

  public void setTranslateEdgeLabelsEnabled(boolean enabled) {
    translateEdgeLabels = enabled;
  }

  /** Tells whether the edge label places are written back after the core has run. */
  public boolean isWriteBackEdgeLabelsEnabled() {
    return writeBackEdgeLabels;
  }

  public void setWriteBackEdgeLabelsEnabled(boolean enabled) {
    writeBackEdgeLabels = enabled;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // Saved so that providers already under these keys return once the core is done.
    DataProvider oldNodeData = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    DataProvider oldEdgeData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    NodeMap nodeData = null;
    EdgeMap edgeData = null;
    if (translateNodeLabels) {
      nodeData = graph.createNodeMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        NodeLabelLayout[] labels = graph.getLabelLayout(v);
        // Slot i holds label i; the write-back pairs them by this index.
        LabelLayoutData[] data = new LabelLayoutData[labels.length];
        for (int i = 0; i < labels.length; i++) {
          // Data starts at the label's axis-parallel bounds, so a rotated label gets its bounding
          // box's size.
          data[i] = createData(labels[i].getBox());
        }
        nodeData.set(v, data);
      }
      graph.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, nodeData);
    }
    if (translateEdgeLabels) {
      edgeData = graph.createEdgeMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        EdgeLabelLayout[] labels = graph.getLabelLayout(e);
        LabelLayoutData[] data = new LabelLayoutData[labels.length];
        for (int i = 0; i < labels.length; i++) {
          data[i] = createData(labels[i].getBox());
          // The preferred placement is copied for edge labels only.
          data[i].setPreferredPlacement(labels[i].getPreferredPlacement());
        }
        edgeData.set(e, data);
      }
      graph.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, edgeData);
    }

    doLayoutCore(graph);

    // Non-null only when edge translation was enabled as this run began.
    if (edgeData != null) {
      if (writeBackEdgeLabels) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          EdgeLabelLayout[] labels = graph.getLabelLayout(e);
          // data[i] matches labels[i] only while the edge keeps the labels it had when the map was
          // filled.
          LabelLayoutData[] data = (LabelLayoutData[]) edgeData.get(e);
          for (int i = 0; i < labels.length; i++) {
            // getBounds rebuilds an upright box with its anchor at the lower left: data at (10,
            // 20) sized 30 by 8 gives an anchor of (10, 28). The label's own model then turns that
            // box into its parameter.
            labels[i].setModelParameter(labels[i].getLabelModel().createModelParameter(data[i].getBounds(),
                graph.getLayout(e), graph.getLayout(e.source()), graph.getLayout(e.target())));
          }
        }
      }
      // The key is reset before the map is disposed, so it never points at a disposed map.
      restore(graph, LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, oldEdgeData);
      graph.disposeEdgeMap(edgeData);
    }
    if (nodeData != null) {
      restore(graph, LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, oldNodeData);
      graph.disposeNodeMap(nodeData);
    }
  }

  private static LabelLayoutData createData(YRectangle box) {
    LabelLayoutData data = new LabelLayoutData(box.width, box.height);
    data.setLocation(box.x, box.y);
    return data;
  }

  /**
   * A key that had no provider before is removed rather than left pointing at this stage's map.
   */
  private static void restore(LayoutGraph graph, Object key, DataProvider old) {
    if (old != null) {
      graph.addDataProvider(key, old);
    } else {
      graph.removeDataProvider(key);
    }
  }
}
