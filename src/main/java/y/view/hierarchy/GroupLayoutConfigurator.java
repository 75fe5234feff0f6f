package y.view.hierarchy;

import java.util.HashMap;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YDimension;
import y.geom.YInsets;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.util.Maps;
import y.view.Graph2D;
import y.view.SizeConstraintProvider;

/**
 * Utility class that allows to temporarily change the state of the graph nodes
 * in order to layout the graph using any non-hierarchic layout algorithm.
 * 
 * <p>
 * In order to use any non-hierarchic layouter the layouter has to know which node 
 * is child of which other node and which node is actually a group node. The 
 * corresponding information is kept by the HierarchyManager and can be temporarily 
 * added to the graph by calling the 'prepareGroupDataProviders()' method. The 
 * previous data providers are restored as soon as 'restoreGroupDataProviders()' 
 * is called.
 * 
 */
public class GroupLayoutConfigurator {
  
  //the related graph (holding data and information)
  private Graph2D graph;

  //the associated hierarchy manager that holds the grouping information
  private HierarchyManager hierarchyManager;
  
  //the data providers that were registered before they were replaced for the layout calculation
  private DataProvider savedGroupDataProvider;
  private DataProvider savedNodeIdDataProvider;
  private DataProvider savedParentNodeIdDataProvider;
  private DataProvider savedGroupNodeInsetsDataProvider;
  private DataProvider savedMinNodeSizeDataProvider;
  
  //nodes whose auto bounds feature was already switched off are listed here
  private HashMap savedAutoBoundsStates;

  /**
   * Tells whether empty group nodes should be considered as normal nodes during
   * a layout run.
   * @see #setTreatEmptyGroupNodesAsNormalNodesEnabled
   */
  private boolean treatEmptyGroupNodesAsNormalNodesEnabled = false;
  
	
  /**
   * Creates a new instance of GroupLayoutConfigurator
   * @param graph the graph instance utilized by this configurator
   */
  public GroupLayoutConfigurator( Graph2D graph ) {
    this.graph = graph;
    this.hierarchyManager = HierarchyManager.getInstance( graph );
  }
  
  
  /**
   * Sets whether empty group nodes should be considered as normal nodes during
   * a layout run.
   * <p>
   * If enabled, the group data provider created by <code>createGroupDP</code> marks
   * only those group nodes as group nodes that have at least one child.
   *  
   * @param treatEmptyGroupNodesAsNormalNodesEnabled true if empty group nodes should be treated 
   *  as normal nodes during layout calculations, false otherwise (default)
   */
  public void setTreatEmptyGroupNodesAsNormalNodesEnabled(boolean treatEmptyGroupNodesAsNormalNodesEnabled) {
    this.treatEmptyGroupNodesAsNormalNodesEnabled = treatEmptyGroupNodesAsNormalNodesEnabled;
  }
  
  /**
   * Returns whether empty group nodes should be considered as normal nodes. 
   * @return true if empty group nodes should be treated as normal nodes during layout
   *  calculations, false otherwise (default)
   * @see #setTreatEmptyGroupNodesAsNormalNodesEnabled
   */
  public boolean isTreatEmptyGroupNodesAsNormalNodesEnabled() {
    return treatEmptyGroupNodesAsNormalNodesEnabled;
  }

  /**
   * Adds additional data providers to the graph instance of this configurator 
   * object. These data providers are needed to call some non-hierarchic layout
   * algorithm in order to get certain information about the implied hierarchy 
   * of this graph and especially it's group nodes.
   */
  public void prepareGroupDataProviders() {
    if (hierarchyManager != null) {
      savedGroupDataProvider = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
      savedNodeIdDataProvider = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
      savedParentNodeIdDataProvider = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);

      // remove already registered dps, they are restored later
      if (savedGroupDataProvider != null) {
        graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      }
      if (savedNodeIdDataProvider != null) {
        graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
      }
      if (savedParentNodeIdDataProvider != null) {
        graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      }

      //add the data providers that we need for layout
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, createGroupDP(graph));
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY,hierarchyManager.getParentNodeIdDataProvider());
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, hierarchyManager.getNodeIdDataProvider());
      
    }
  }
  
  protected DataProvider createGroupDP(Graph2D g) {
    boolean z = HierarchyManager.z;
    DataProvider groupDP = hierarchyManager.getGroupNodeDataProvider();
    if (isTreatEmptyGroupNodesAsNormalNodesEnabled() && groupDP != null) {
      NodeMap normalNodeNodeMap = Maps.createHashedNodeMap();
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        boolean isGroupNode = groupDP.getBool(n);
        normalNodeNodeMap.setBool(n, isGroupNode && hierarchyManager.getChildren(n).size() > 0);
        if(z) break;
      }
      groupDP = normalNodeNodeMap;
    }
    return groupDP;
  }
  

  /**
   * Adds a data provider to the graph that returns the insets of the 
   * AutoBoundsFeature of each node, or default insets of 15 on each side
   * for nodes without such a feature.
   * 
   * @see #restoreGroupNodeInsets()
   */
  public void prepareGroupNodeInsets() {
    if (hierarchyManager != null) {
      savedGroupNodeInsetsDataProvider = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);

      DataProviderAdapter defaultGroupNodeInsetsDP = new DataProviderAdapter() {
        private YInsets defaultInsets = new YInsets(15, 15, 15, 15);
        public Object get(Object dataHolder) {
          Node n = (Node) dataHolder;
          AutoBoundsFeature abf = graph.getRealizer(n).getAutoBoundsFeature();
          if (abf != null) {
            return abf.getAutoBoundsInsets();
          }
          return defaultInsets;
        }
      };

      graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, defaultGroupNodeInsetsDP);

    }
  }
  
  /**
   * Adds a data provider to the graph that returns the minimum size retrieved from the
   * node realizer's {@link SizeConstraintProvider} if present. Otherwise, a 
   * {@link YDimension} instance encapsulating a zero size value is returned.
   * 
   * <p>
   * Note that the data provider is added to the <code>Graph2D</code> instance only if
   * an active hierarchy manager is registered. Otherwise, the data provider is not added.
   * 
   * @see #restoreMinGroupNodeSizes()
   */
  public void prepareMinGroupNodeSizes() {
    if (hierarchyManager != null) {
      savedMinNodeSizeDataProvider = graph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);

      DataProvider ndp = new MinNodeSizeDataProvider(graph);

      graph.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY, ndp);

    }
  }


 /**
  * Switches the enabled AutoBoundsFeatures of the node realizers off and on 
  * again, so that their bounds get recalculated.
  * 
  * If a hierarchy manager is present, the nodes are processed in the order of its
  * post traversal. Otherwise, all nodes of the graph are processed.
 */
  public void prepareGroupNodeBounds() {
    boolean z = HierarchyManager.z;
    
    if (hierarchyManager != null) {
      Iterator it = hierarchyManager.postTraversal();
      while (true) {
        if (!it.hasNext()) {
          return;
        }
        Node n = (Node)it.next();
        if(graph.contains(n)){
          AutoBoundsFeature abf = graph.getRealizer(n).getAutoBoundsFeature();
          if(abf != null && abf.isAutoBoundsEnabled()){
            abf.setAutoBoundsEnabled(false);
            abf.setAutoBoundsEnabled(true);
            if(z){
              break;
            }
          }
        }
      }
    }
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      AutoBoundsFeature abf = graph.getRealizer(n).getAutoBoundsFeature();
      if(abf != null && abf.isAutoBoundsEnabled()){
        abf.setAutoBoundsEnabled(false);
        abf.setAutoBoundsEnabled(true);
      }
      if(z){
        break;
      }
    }
    
  }

  /**
   * Restores the data providers that were registered before the call to
   * 'prepareGroupDataProviders()', or removes the added ones if there were none.
   * 
   * @see #prepareGroupDataProviders()
   */
  public void restoreGroupDataProviders() {
    boolean z = HierarchyManager.z;
    if (hierarchyManager != null) {
      if(savedGroupDataProvider == null){
        graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
        if(z){
          graph.addDataProvider(GroupingKeys.GROUP_DPKEY, savedGroupDataProvider);
        }
      }else{
        graph.addDataProvider(GroupingKeys.GROUP_DPKEY, savedGroupDataProvider);
      }
      
      if(savedParentNodeIdDataProvider == null){
        graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
        if(z){
          graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, savedParentNodeIdDataProvider);
        }
      }else{
        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, savedParentNodeIdDataProvider);
      }
      
      if(savedNodeIdDataProvider == null){
        graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
        if(z){
          graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, savedNodeIdDataProvider);
        }
      }else{
        graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, savedNodeIdDataProvider);
      }
      
      savedGroupDataProvider = null;
      savedNodeIdDataProvider = null;
      savedParentNodeIdDataProvider = null;
    }
  }
  
  
  /**
   * Switches off the AutoBoundsFeatures that are attached to the  
   * node realizers of the graph held by this configurator instance.
   */
  public void prepareAutoBoundsFeatures() {
    if (hierarchyManager != null) {
      applyAutoBoundsFeatures(true);
    }
  }
  
  /**
   * Restores the group node insets data provider that was registered before the call to
   * 'prepareGroupNodeInsets()', or removes the added one if there was none.
   * 
   * @see #prepareGroupNodeInsets()
   */
  public void restoreGroupNodeInsets() {
    if (hierarchyManager != null) {
      if (savedGroupNodeInsetsDataProvider != null) {
        graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, savedGroupNodeInsetsDataProvider);
        if (HierarchyManager.z) {
          graph.removeDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
        }
      } else {
        graph.removeDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      }
    }
  }
  
  /**
   * Restores the minimum node size data provider that was registered before the call to
   * 'prepareMinGroupNodeSizes()', or removes the added one if there was none.
   * 
   * @see #prepareMinGroupNodeSizes()
   */
  public void restoreMinGroupNodeSizes() {
    if (hierarchyManager != null) {
      if (savedMinNodeSizeDataProvider != null) {
        graph.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY, savedMinNodeSizeDataProvider);
        if (HierarchyManager.z) {
          graph.removeDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
        }
      } else {
        graph.removeDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
      }
    }
  }
  
  
  /**
   * Restores the previously set AutoBoundsFeatures of all group nodes. This
   * method should only be called after the associated layout algorithm has
   * finished its work.
   * 
   * @see #prepareAutoBoundsFeatures()
   */
  public void restoreAutoBoundsFeatures() {
    if (hierarchyManager != null) {
      applyAutoBoundsFeatures(false);
    }
  }
  
  /**
   * Switches all node realizer's auto bounds features on or off depending on the 
   * given <code>disable</code> flag.
   * @param disable whether the previous state of each auto bounds feature should be restored
   *   (<code>false</code>) or all auto bounds features should be switched off 
   *   (<code>true</code>).
   * @see #prepareAutoBoundsFeatures()
   * @see #restoreAutoBoundsFeatures()
   */
  private void applyAutoBoundsFeatures(boolean disable) {
    boolean z = HierarchyManager.z;
    if(disable){
      savedAutoBoundsStates = new HashMap();
    } else {
      if(savedAutoBoundsStates == null){
        return;
      }
    }
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      AutoBoundsFeature abf = graph.getRealizer(n).getAutoBoundsFeature();
      if(z){
        return;
      }
      if(abf != null){
        if(disable){
          if(abf.isAutoBoundsEnabled()){
            abf.setAutoBoundsEnabled(false);
            if(!z){
              continue;
            }
          }
          // remember features that were already disabled so that they stay disabled on restore
          savedAutoBoundsStates.put(n, Boolean.TRUE);
          if(!z) 
            continue;
        }
        if(savedAutoBoundsStates.get(n) != Boolean.TRUE){
          abf.setAutoBoundsEnabled(true);
        }
      }
      if(z){
        break;
      }
    }
    if(!disable){
      savedAutoBoundsStates = null;
    }
  }
  

  /**
   * Prepares graph for hierarchical layout calculation.
   * Recalculates the group node bounds, adds the grouping, insets and minimum size 
   * data providers and turns off the AutoBounds feature of the nodes.
   *
   */
  public void prepareAll() {
    if (hierarchyManager != null) {
      prepareGroupNodeBounds();
      prepareGroupDataProviders();
      prepareGroupNodeInsets();
      prepareAutoBoundsFeatures();
      prepareMinGroupNodeSizes();
    }
  }
  
  /**
   * Restores graph to the state that was active before the call to 
   * 'prepareAll()' was done.
   * Restores the data providers and the state of the AutoBounds
   * feature of the nodes.
   *
   */
  public void restoreAll() {
    if (hierarchyManager != null) {
      restoreAutoBoundsFeatures();
      restoreGroupNodeInsets();
      restoreGroupDataProviders();
      restoreMinGroupNodeSizes();
    }
  }

  /**
   * A data provider that returns the minimum size of the <code>SizeConstraintProvider</code>
   * of the node's realizer, or a zero size <code>YDimension</code> if there is none.
   */
  public static class MinNodeSizeDataProvider extends DataProviderAdapter {
    private final Graph2D graph;
    private YDimension defaultSize;
    public MinNodeSizeDataProvider(Graph2D graph) {
      this.defaultSize = new YDimension(0, 0);
      this.graph = graph;
    }

    public Object get(Object dataHolder) {
      Node n = (Node) dataHolder;
      SizeConstraintProvider cp = graph.getRealizer(n).getSizeConstraintProvider();
      if (cp != null) {
        return cp.getMinimumSize();
      }
      return defaultSize;
      
    }
    
  } 
  
}
