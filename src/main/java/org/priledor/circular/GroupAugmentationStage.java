package org.priledor.circular;

import java.util.HashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;

/**
 * Helper stage that temporarily connects nodes of the same custom group
 * with additional edges while the wrapped stage performs the layout.
 */
class GroupAugmentationStage extends AbstractLayoutStage {
  /**
   * The stage that actually does the layout.
   */
  LayoutStage wrappedStage;

  /**
   * Flag indicating whether the added group edges are hidden while the
   * core layouter runs.
   */
  private boolean augmentationEnabled = false;

  /**
   * Returns whether the group augmentation algorithm is enabled.
   */
  boolean isAugmentationEnabled() {
    return augmentationEnabled;
  }

  /**
   * Sets whether the group augmentation algorithm is enabled.
   */
  void setAugmentationEnabled(boolean augmentationEnabled) {
    this.augmentationEnabled = augmentationEnabled;
  }

  /**
   * Creates a new GroupAugmentationStage for the given stage.
   */
  public GroupAugmentationStage(final LayoutStage stage) {
    this.wrappedStage = stage;
  }

  public boolean canLayout(final LayoutGraph graph) {
    return true;
  }

  public void doLayout(final LayoutGraph graph) {
    // temporarily connect nodes of the same custom group
    final EdgeMap groupAugmentationEdges = graph.createEdgeMap();
    final EdgeList addedEdges = new EdgeList();
    final DataProvider groupDP =
        graph.getDataProvider(CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY);
    if(groupDP != null) {
      final HashMap mappings = new HashMap();
      // add edges between each group member and the first node of its group
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        final Object groupRef = groupDP.get(node);
        if(groupRef != null) {
          if(!mappings.containsKey(groupRef)) {
            mappings.put(groupRef, node);
          } else {
            final Node other = (Node) mappings.get(groupRef);
            if(node.getEdge(other) == null) {
              final Edge newEdge = graph.createEdge(node, other);
              groupAugmentationEdges.setBool(newEdge, true);
              addedEdges.add(newEdge);
            }
          }
        }
      }
    }
    final Layouter wrappedCore = getCoreLayouter();

    // set a delegate core which hides the added group edges while the
    // original core runs, if enabled
    AbstractLayoutStage augmentationCore = new AbstractLayoutStage() {
          public boolean canLayout(final LayoutGraph graph) {
            return true;
          }

          public void doLayout(final LayoutGraph graph) {
            final EdgeList groupEdges = new EdgeList();
            if(GroupAugmentationStage.this.augmentationEnabled) {
              for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                if(groupAugmentationEdges.getBool(e)) {
                  groupEdges.add(e);
                  graph.hide(e);
                }
              }
            }
            // perform layout
            wrappedCore.doLayout(graph);
            if(GroupAugmentationStage.this.augmentationEnabled) {
              // unhide them back
              for(EdgeCursor ec = groupEdges.edges(); ec.ok(); ec.next()) {
                graph.unhide(ec.edge());
              }
            }
          }
        };
    wrappedStage.setCoreLayouter(augmentationCore);
    // and layout
    wrappedStage.doLayout(graph);

    // reset things
    for(EdgeCursor ec = addedEdges.edges(); ec.ok(); ec.next()) {
      graph.removeEdge(ec.edge());
    }
    graph.disposeEdgeMap(groupAugmentationEdges);
    wrappedStage.setCoreLayouter(wrappedCore);
  }
}
