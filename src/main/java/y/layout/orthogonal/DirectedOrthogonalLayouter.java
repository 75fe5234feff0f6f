package y.layout.orthogonal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.algo.NodeOrders;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.NodeMap;
import y.base.YList;
import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.OrientationLayouter;
import y.layout.PortConstraintKeys;
import y.layout.RemoveColinearBendsStage;
import y.layout.grouping.GroupNodeHider;
import y.layout.orthogonal.g.e;
import y.layout.orthogonal.g.g;
import y.util.GraphHider;
import y.util.Maps;
import y.util.Tuple;

/**
 * Orthogonal layouter that takes edge directions into account.
 * <p>
 * Edges can be marked as directed by a boolean {@link y.base.DataProvider}
 * registered with the key {@link #DIRECTED_EDGE_DPKEY}. Edges that share a
 * source or target group id at the same node share a common edge style.
 * <p>
 * If edge labeling or node labeling is enabled, a
 * {@link y.layout.LabelLayoutTranslator} is used as label layouter.
 * <p>
 * After the core layout a {@link y.layout.RemoveColinearBendsStage}
 * removes unnecessary bends.
 */
public class DirectedOrthogonalLayouter extends CanonicMultiStageLayouter {
  private int grid = 20;
  private boolean useSketchDrawing;
  private boolean usePostprocessing = true;
  private boolean integratedEdgeLabelingEnabled = false;
  private boolean considerNodeLabelsEnabled = false;
  private LayoutStage labelTranslator = new LabelLayoutTranslator();

  /**
   * Key of a boolean data provider that marks edges as directed.
   */
  public static final Object DIRECTED_EDGE_DPKEY = "#DIRECTED_EDGE_DPKEY";

  /**
   * Creates a new DirectedOrthogonalLayouter instance.
   */
  public DirectedOrthogonalLayouter() {
    setParallelEdgeLayouterEnabled(false);
    setSelfLoopLayouterEnabled(false);
    final LayoutStage hider = getGroupNodeHider();
    if(hider instanceof GroupNodeHider) {
      ((GroupNodeHider)hider).setHidingEmptyGroupNodes(false);
    }
  }

  /**
   * Sets whether node labels have to be considered by the
   * {@link y.layout.LabelLayoutTranslator} or not.
   * @see #isConsiderNodeLabelsEnabled()
   */
  public void setConsiderNodeLabelsEnabled(boolean considerNodeLabelsEnabled) {
    this.considerNodeLabelsEnabled = considerNodeLabelsEnabled;
    setIntegratedEdgeLabelingEnabled(this.integratedEdgeLabelingEnabled);
  }

  /**
   * Gets whether node labels have to be considered by the
   * {@link y.layout.LabelLayoutTranslator} or not.
   * @return the setting of the registered label translator, or false if none
   * is registered. It is guaranteed that if this method returns true,
   * a label translator is registered in the context.
   */
  public boolean isConsiderNodeLabelsEnabled() {
    final LayoutStage translator = getLabelLayouter();
    if(translator instanceof LabelLayoutTranslator) {
      return ((LabelLayoutTranslator)translator).isTranslateNodeLabelsEnabled();
    } else if(this.considerNodeLabelsEnabled) {
      throw new IllegalStateException("No LabelLayoutTranslator registered");
    } else {
      return false;
    }
  }


  /**
   * Sets whether edge labels have to be considered by the
   * {@link y.layout.LabelLayoutTranslator} or not.
   * @see #isIntegratedEdgeLabelingEnabled()
   */
  public void setIntegratedEdgeLabelingEnabled(boolean enabled) {
    this.integratedEdgeLabelingEnabled = enabled;
    if(this.integratedEdgeLabelingEnabled || considerNodeLabelsEnabled) {
      setLabelLayouter(this.labelTranslator);
      final LayoutStage translator = getLabelLayouter();
      if(translator instanceof LabelLayoutTranslator) {
        ((LabelLayoutTranslator)translator).setTranslateEdgeLabelsEnabled(this.integratedEdgeLabelingEnabled);
        ((LabelLayoutTranslator)translator).setWriteBackEdgeLabelsEnabled(this.integratedEdgeLabelingEnabled);
        ((LabelLayoutTranslator)translator).setTranslateNodeLabelsEnabled(this.considerNodeLabelsEnabled);
      }
      setLabelLayouterEnabled(true);
    } else {
      setLabelLayouterEnabled(false);
    }
  }

  /**
   * Gets whether edge labels have to be considered by the
   * {@link y.layout.LabelLayoutTranslator} or not.
   * @return the setting of the registered label translator, or false if none
   * is registered. It is guaranteed that if this method returns true,
   * a label translator is registered in the context.
   */
  public boolean isIntegratedEdgeLabelingEnabled(){
    final LayoutStage translator = getLabelLayouter();
    if(translator instanceof LabelLayoutTranslator) {
      return  ((LabelLayoutTranslator)translator).isTranslateEdgeLabelsEnabled() &&
              ((LabelLayoutTranslator)translator).isWriteBackEdgeLabelsEnabled();
    } else if(this.integratedEdgeLabelingEnabled) {
      throw new IllegalStateException("No LabelLayoutTranslator registered");
    } else {
      return false;
    }
  }

  /**
   * Returns the grid spacing used for the layout.
   * @see y.layout.ComponentLayouter#setGridSpacing(int)
   */
  public int getGrid() {
    return grid;
  }

  /**
   * Sets the grid spacing used for the layout.
   * @see y.layout.ComponentLayouter#setGridSpacing(int)
   */
  public void setGrid(int grid) {
    this.grid = grid;
  }

  /**
   * Gets whether the sketch drawing should be used.
   */
  public boolean getUseSketchDrawing() {
    return useSketchDrawing;
  }

  /**
   * Sets whether the sketch drawing should be used.
   */
  public void setUseSketchDrawing(boolean useSketchDrawing) {
    this.useSketchDrawing = useSketchDrawing;
  }

  /**
   * Gets whether post processing is used at all.
   */
  public boolean isUsePostprocessing() {
    return usePostprocessing;
  }

  /**
   * Sets whether post processing should be used.
   */
  public void setUsePostprocessing(boolean usePostprocessing) {
    this.usePostprocessing = usePostprocessing;
  }

  public void doLayout(final LayoutGraph graph) {
    ((ComponentLayouter)getComponentLayouter()).setGridSpacing(getGrid());
    // components moved onto the grid may come a grid unit closer
    ((ComponentLayouter)getComponentLayouter()).setComponentSpacing(2 * getGrid());
    super.doLayout(graph);
  }

  protected void doLayoutCore( LayoutGraph graph) {
    final EdgeMap sourceStyles = graph.createEdgeMap();
    final EdgeMap targetStyles = graph.createEdgeMap();
    boolean directed = hasDominantTargetGroups(graph);

    if(!directed)
      reverseEdgeDirections(graph);
    assignEdgeStyles(graph, sourceStyles, targetStyles);
    hideBackEdges(graph, sourceStyles, targetStyles);
    hideDuplicateTargetEdges(graph, sourceStyles, targetStyles);

    graph.addDataProvider(e.h, sourceStyles);
    graph.addDataProvider(e.g, targetStyles);

    final g orth = new g();
    orth.h(graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) != null);
    orth.f(graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null);
    orth.f((short) 0);
    if(this.usePostprocessing) {
      orth.b((short) 2);
    } else {
      orth.b((short) 3);
    }
    orth.d(true);
    orth.e(getUseSketchDrawing());
    orth.c(getGrid());


    final OrientationLayouter orientationLayouter = new OrientationLayouter((byte)(directed ? 2 : 0));
    orientationLayouter.setCoreLayouter(orth);
    orientationLayouter.doLayout(graph);

    graph.removeDataProvider(e.h);
    graph.disposeEdgeMap(sourceStyles);
    graph.removeDataProvider(e.g);
    graph.disposeEdgeMap(targetStyles);


    if(!directed)
      reverseEdgeDirections(graph);

    (new RemoveColinearBendsStage()).doLayout(graph);
  }

  /**
   * Reverse the direction of all the edges in the graph and swaps the
   * source and target group id providers.
   */
  void reverseEdgeDirections(final LayoutGraph graph) {
    final DataProvider edgeLabels = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    EdgeCursor ec = graph.edges();
    for(; ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      YList path = graph.getPathList(edge);
      graph.reverseEdge(edge);
      path.reverse();
      graph.setPath(edge, path);
      if(edgeLabels != null) {
        final LabelLayoutData[] datas = (LabelLayoutData[]) edgeLabels.get(edge);
        if(datas != null)
          for(int i=0, n=datas.length; i < n; ++i) {
        	  final LabelLayoutData data = datas[i];
        	  // mirror the preferred placement to match the reversed edge
        	  int h = data.getPreferredPlacement() & 7;
        	  if(h == 1) {
        		  h = 2;
        	  } else if(h == 2) {
        		  h = 1;
        	  }
        	  int v = data.getPreferredPlacement() & 0x38;
	          if(v == 16) {
	            v = 32;
	          } else if(v == 32) {
	            v = 16;
	          }
	          data.setPreferredPlacement((byte)(h | v));
          }
      }
    }
    {
      DataProvider groupNodeIds;
      DataProvider target = groupNodeIds = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      groupNodeIds = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
      graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, groupNodeIds);
      graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, target);
    }
  }

  /**
   * Gives every edge that runs against the DFS completion order fresh copies
   * of its flagged styles. Edges without flagged styles are hidden meanwhile.
   */
  void hideBackEdges( final LayoutGraph graph, final EdgeMap sourceStyles, final EdgeMap targetStyles) {
    final GraphHider hider = new GraphHider(graph);
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {

      final e sourceStyle = (e) sourceStyles.get(ec.edge());
      final e targetStyle = (e) targetStyles.get(ec.edge());
      boolean bcUsed = sourceStyle.f();
      if(!bcUsed && !targetStyle.f())
        hider.hide(ec.edge());
    }
    final int[] order = new int[graph.N()];
    NodeOrders.dfsCompletion(graph, order);

    final Map bcDataCache = new HashMap();
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      if(order[edge.source().index()] < order[edge.target().index()]) {
        final e edgeSourceStyle = (e) sourceStyles.get(ec.edge());
        final e edgeSStyle = (e) bcDataCache.get(edgeSourceStyle);
        if(edgeSStyle == null && edgeSourceStyle.f()) {
          final e temp = edgeSStyle == null ? new e(
              edgeSourceStyle.e(),
              edgeSourceStyle.d(),
              (short)1, false, (short)1) :
              edgeSStyle;
          bcDataCache.put(edgeSourceStyle, temp);
        }
        final e edgeTargetStyle = (e) targetStyles.get(ec.edge());
        final e edgeTStyle = (e) bcDataCache.get(edgeTargetStyle);
        if(edgeTStyle == null && edgeTargetStyle.f()) {
          final e temp = edgeTStyle == null ? new e(
              edgeTargetStyle.e(),
              edgeTargetStyle.d(),
              (short)1, false, (short)1) :
              edgeTStyle;
          bcDataCache.put(edgeTargetStyle, temp);
        }
      }
    }

    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      final e sourceStyle = (e) sourceStyles.get(edge);
      if(sourceStyle != null && bcDataCache.containsKey(sourceStyle)) {
        sourceStyles.set(edge, bcDataCache.get(sourceStyle));
      }
      final e targetStyle = (e) targetStyles.get(edge);
      if(targetStyle != null && bcDataCache.containsKey(targetStyle)) {
        targetStyles.set(edge, bcDataCache.get(targetStyle));
      }
    }

    hider.unhideAll();
  }

  /**
   * Gives every edge but the first one into each target node fresh copies
   * of its flagged styles. Edges without flagged styles are hidden meanwhile.
   */
  void hideDuplicateTargetEdges( final LayoutGraph graph, final EdgeMap sourceStyles, final EdgeMap targetStyles) {
    final GraphHider hider = new GraphHider(graph);
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {

      final e sourceStyle = (e) sourceStyles.get(ec.edge());
      final e targetStyle = (e) targetStyles.get(ec.edge());
      boolean sharedBC = sourceStyle.h();
      if(!sharedBC && !targetStyle.h())
        hider.hide(ec.edge());
    }
    final EdgeMap firstIntoTarget = Maps.createIndexEdgeMap(new boolean[graph.edgeCount()]);
    final NodeMap targetSeen = Maps.createIndexNodeMap(new boolean[graph.nodeCount()]);
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      if(!targetSeen.getBool(edge.target())) {
        firstIntoTarget.setBool(edge, true);
        targetSeen.setBool(edge.target(), true);
      }
    }

    final Map bcDataCache = new HashMap();
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final boolean firstIn = firstIntoTarget.getBool(ec.edge());
      if(!firstIn) {
        final e edgeSourceStyle = (e) sourceStyles.get(ec.edge());
        final e edgeSStyle = (e) bcDataCache.get(edgeSourceStyle);
        if(edgeSStyle == null && edgeSourceStyle.h()) {
          final e temp = (edgeSStyle == null) ? new e(
              edgeSourceStyle.e(),
              edgeSourceStyle.d(),
              edgeSourceStyle.i(), false, (short)1) :
              edgeSStyle;
          bcDataCache.put(edgeSourceStyle, temp);
        }
        final e edgeTargetStyle = (e) targetStyles.get(ec.edge());
        final e edgeTStyle = (e) bcDataCache.get(edgeTargetStyle);
        if(edgeTStyle == null && edgeTargetStyle.h()) {
          final e temp = (edgeTStyle == null) ? new e(
              edgeTargetStyle.e(),
              edgeTargetStyle.d(),
              edgeTargetStyle.i(), false, (short)1) :
              edgeTStyle;
          bcDataCache.put(edgeTargetStyle, temp);
        }
      }
    }

    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      final e sourceStyle = (e) sourceStyles.get(edge);
      if(sourceStyle != null && bcDataCache.containsKey(sourceStyle)) {
        sourceStyles.set(edge, bcDataCache.get(sourceStyle));
      }
      final e targetStyle = (e) targetStyles.get(edge);
      if(targetStyle != null && bcDataCache.containsKey(targetStyle)) {
        targetStyles.set(edge, bcDataCache.get(targetStyle));
      }
    }

    hider.unhideAll();
  }

  /**
   * Initializes the edge maps. Every edge gets a style depending on whether
   * it is marked as directed; afterwards edges sharing a group id get a
   * common group style.
   */
  private void assignEdgeStyles(final LayoutGraph graph, final EdgeMap sourceStyles, final EdgeMap targetStyles){
    final DataProvider directedDP = graph.getDataProvider(DIRECTED_EDGE_DPKEY);
    final DataProvider sourceGroupDP = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    final DataProvider targetGroupDP = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      e style;
      if(directedDP != null && directedDP.getBool(edge)) {
        style = new e(
            (short)1,
            (short)2,
            (short)2,
            false, (short)1
        );
      } else {
        style = new e(
            (short)0,
            (short)2,
            (short)1,
            false, (short)1
        );
      }
      sourceStyles.set(edge, style);
      targetStyles.set(edge, style);
    }
    assignGroupEdgeStyles(graph, sourceGroupDP, true, directedDP, sourceStyles);
    assignGroupEdgeStyles(graph, targetGroupDP, false, directedDP, targetStyles);
  }

  private boolean hasDominantTargetGroups(final LayoutGraph graph){
    final DataProvider sourceGroupDP = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    final DataProvider targetGroupDP = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    if(sourceGroupDP == null)
      return true;
    if(targetGroupDP == null)
      return false;

    int sources = 0, targets = 0;
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      if(sourceGroupDP.get(edge) != null)
        ++sources;
      if(targetGroupDP.get(edge) != null)
        ++targets;
    }
    return targets >= sources;
  }

  private void assignGroupEdgeStyles(final Graph graph, final DataProvider groupIdDP, final boolean isSource, final DataProvider directedDP, final EdgeMap edgeStyles){
    if(groupIdDP == null)
      return;

    final Map edgeLists = new HashMap();
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      if(groupIdDP == null || groupIdDP.get(edge) == null)
        continue;
      final Tuple key = new Tuple(groupIdDP.get(edge), isSource ? edge.source() : edge.target());
      EdgeList edgeList = (EdgeList)edgeLists.get(key);
      if(edgeList == null) {
        edgeList = new EdgeList(edge);
        edgeLists.put(key, edgeList);
      } else
        edgeList.add(edge);
    }
    for(Iterator it = edgeLists.values().iterator(); it.hasNext();) {
      final EdgeList edges = (EdgeList) it.next();
      if(edges.size() <= 1)
        continue;
      boolean directed = false;
      for(EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        if(directedDP != null && directedDP.getBool(ec.edge())){
          directed = true;
          break;
        }
      }

      final e groupEdgeStyle = new e(
          directed ? (short)1 : (short)0,
          (short)1,
          directed ? (short)2 : (short)1,
          !isSource,
          (short)1
      );

      for(EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        edgeStyles.set(ec.edge(), groupEdgeStyle);
      }
    }
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }
}
