/*
 * Reroutes grouped edges of a layered graph through extra nodes, so that edges sharing a source
 * group key or a target group key run together over part of their way. buildEdgeGroups walks each
 * pair of neighbouring layers. Where needed it inserts a layer of source group nodes and a layer
 * of target group nodes, replaces each grouped edge by dummy and connector edges through these
 * nodes, moves its labels onto the new pieces and hides the original edge. restoreEdgeRoutes then
 * joins the geometry of the pieces into routes of the original edges and removes the group nodes,
 * and dispose releases the label map. The calls depend on this order, since each later step reads
 * the groups, node maps and connector links recorded while building.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.util.WrappedObjectDataProvider;

class EdgeGroupRouter
{
   /**
    * Source groups in creation order; restoreEdgeRoutes reads them to rebuild routes and to remove
    * their nodes.
    */
   private YList sourceGroups; 
   /**
    * Target groups in creation order, read by restoreEdgeRoutes in the same way as sourceGroups.
    */
   private YList targetGroups; 
   /**
    * Label arrays for the newly created dummy and connector edges; created only when the graph has
    * edge label data, otherwise it stays null and no labels are moved.
    */
   private EdgeMap edgeLabels;
   private DataProvider groupProvider;
   /**
    * Wrapper around the graph's edge label data; it is read for the labels of original edges and
    * is undone in dispose.
    */
   private WrappedObjectDataProvider wrappedLabelProvider;
   /**
    * Maps each source group node to its group; getSourceConnector uses it to follow a route, and
    * getTargetConnector uses it to see where the target pass must stop.
    */
   private Map sourceNodeGroups;
   /**
    * Maps each target group node to its group, looked up by getTargetConnector.
    */
   private Map targetNodeGroups;
   /**
    * Finds a swim lane by computed lane index; while it is null, no group node gets a swim lane.
    */
   private PositionComparator swimLanes;

   public EdgeGroupRouter()
   {
      super();
   }

   PositionComparator getSwimLanes()
   {
      return swimLanes;
   }

   void setSwimLanes(PositionComparator swimLanes)
   {
      this.swimLanes = swimLanes;
   }

   /**
    * For every pair of neighbouring layers this first gathers the upper layer's out-edges that
    * have a source group key, then the lower layer's in-edges that have a target group key, each
    * time grouped by key. Every kind that is found gets one new layer of group nodes. Each grouped
    * edge gets dummy edges to and from its group nodes, and group nodes of one key in successive
    * layers are chained by connector edges. Original edges are hidden only at the end, because the
    * target scan of the same or a later step must still find them as in-edges.
    */
   public void buildEdgeGroups (LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory iFactory)
   {
      GroupingSupport support = (GroupingSupport)graph.getDataProvider(HierarchicLayouter.GROUPING_SUPPORT_KEY).get(graph);
      // Group nodes get a swim lane only when grouping support is active and a lane lookup was
      // set.
      boolean computeSwimLaneConstraints = support.isActive() && swimLanes != null;

      if (graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null) {
         edgeLabels = graph.createEdgeMap();
         wrappedLabelProvider = new WrappedObjectDataProvider(edgeLabels,
         		graph,LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
      }

      sourceNodeGroups = new HashMap();
      targetNodeGroups = new HashMap();
      
      // Original edges to hide once all layers are done; visitedEdges keeps an edge that is in
      // both a source and a target group from being listed twice.
      ArrayList deletions = new ArrayList(255);
      Set visitedEdges = new HashSet();
      sourceGroups = new YList();
      targetGroups = new YList();
      // source groups that still have edges waiting for their target group, by group key
      Map pendingSource = new HashMap();
      // most recently created target group, by group key
      Map targetGroupIndex = new HashMap();
      // groups collected for the layer currently processed, by group key
      Map sourceGroupIndex = new HashMap();
      // Groups in the order their key was first met, so group nodes are created in list order
      // rather than hash map order.
      ArrayList bucket = new ArrayList(255);
      // Label buckets reused for each edge or group: labels for the segment at the source end, at
      // the target end, and for the middle segment.
      List sourceLabels = new ArrayList();
      List targetLabels = new ArrayList();
      List otherLabels = new ArrayList();
      
      // i always points at the layer treated as current; it is stepped past every inserted layer,
      // and the loop bound re-reads layers.size() so that inserted layers count.
      int i = 0;
      //iterate over all layers, except the last one.
      while(i < layers.size() - 1)
      {
         Layer currentLayer = layers.getLayer(i);
         Layer nextLayer = layers.getLayer(i + 1);

         sourceGroupIndex.clear();
         bucket.clear();
         // Node by node, with each node's out-edges together, so within a group all edges of one
         // source node are adjacent; the dummy edge logic below relies on this to make one dummy
         // edge per distinct source node.
         for(ListCell cell = currentLayer.getList().firstCell(); cell != null; cell = cell.succ())
         {
            for(Edge currentEdge = ((Node)cell.getInfo()).firstOutEdge(); currentEdge != null; currentEdge = currentEdge.nextOutEdge())
            {
               // Only edges going to a later layer count; edges inside a layer or back to earlier
               // layers are left alone.
               if(ldp.getNodeData(currentEdge.target()).getLayer() > currentLayer.getIndex())
               {
                  Object sourceGroupKey = ldp.getEdgeData(currentEdge).getSourceGroup();
                  if(sourceGroupKey != null)
                  {
                     EdgeGroup group = (EdgeGroup)sourceGroupIndex.get(sourceGroupKey);
                     if(group == null)
                     {
                        group = new EdgeGroup(sourceGroupKey);
                        sourceGroupIndex.put(sourceGroupKey, group);
                        bucket.add(group);
                     }
                     group.edges.add(currentEdge);
                  }
               }
            }
         }

         if(sourceGroupIndex.size() > 0)
         {
            // The source group layer goes directly after the current layer, so nextLayer moves one
            // index further down.
            i++;
            // new layer holding the source group nodes
            Layer addedLayer = layers.insert((byte) 2, i);
            for(int groupIndex = bucket.size() - 1; groupIndex >= 0; groupIndex--)
            {
               EdgeGroup group = (EdgeGroup)bucket.get(groupIndex);
               sourceGroups.add(group);
               Node sourceGroupNode = iFactory.createEdgeGroupNode(addedLayer, group.key);
               group.groupNode = sourceGroupNode;
               sourceNodeGroups.put(sourceGroupNode, group);
               // A pending source group of the same key sits in an earlier source group layer. Its
               // still waiting edges pass on through the new node over one connector edge, and the
               // new group takes over their pending status. The parent's set is then dropped, and
               // since the moved edges make the new set non-empty, the put into pendingSource
               // below replaces the parent.
               EdgeGroup parent = (EdgeGroup)pendingSource.get(group.key);
               if(parent != null)
               {
                  Edge ce = parent.pendingEdges.isEmpty() ? null : (Edge)parent.pendingEdges.iterator().next();
                  Edge connEdge = iFactory.createGroupNodeConnectorEdge(parent.groupNode, sourceGroupNode, ce);
                  group.childConnector = connEdge;
                  parent.parentConnector = connEdge;
                  group.parentGroup = parent;
                  parent.childGroup = group;
                  // the new group takes over the edges still waiting for their target group
                  group.pendingEdges.addAll(parent.pendingEdges);
                  parent.pendingEdges.clear();
                  parent.pendingEdges = null;
               }

               // Lane range of the distinct source nodes and of all targets of the group's edges,
               // used to pick a lane for the group node.
               SwimLaneDescriptor minSourceLane = null;
               SwimLaneDescriptor maxSourceLane = null;
               SwimLaneDescriptor minTargetLane = null;
               SwimLaneDescriptor maxTargetLane = null;
               // Last dummy edge created from a source node into this group node. A new one is
               // made whenever the source node changes, and the source-end labels gathered for the
               // previous source are flushed onto it first.
               Edge dummyEdge = null;
               sourceLabels.clear();
               for(ListCell cell = group.edges.firstCell(); cell != null; cell = cell.succ())
               {
                  Edge ce = (Edge)cell.getInfo();
                  otherLabels.clear();
                  Node source = ce.source();
                  if(dummyEdge == null || source != dummyEdge.source())
                  {
                     if(sourceLabels.size() > 0 && dummyEdge != null)
                     {
                        edgeLabels.set(dummyEdge, sourceLabels.toArray(new LabelLayoutData[sourceLabels.size()]));
                        sourceLabels.clear();
                     }
                     dummyEdge = iFactory.createDummyEdge(source, sourceGroupNode, ce, true, false);
                     if(computeSwimLaneConstraints)
                     {
                        NodeData nodeData = ldp.getNodeData(source);
                        if(nodeData != null)
                        {
                           SwimLaneDescriptor lane = nodeData.getSwimLaneDescriptor();
                           if(lane != null)
                           {
                              int laneIndex = lane.getComputedLaneIndex();
                              if(minSourceLane == null || minSourceLane.getComputedLaneIndex() > laneIndex)
                              {
                                 minSourceLane = lane;
                              }
                              if(maxSourceLane == null || maxSourceLane.getComputedLaneIndex() < laneIndex)
                              {
                                 maxSourceLane = lane;
                              }
                           }
                        }
                     }
                  }
                  // Labels whose preferred placement has the lowest bit set go onto the dummy edge
                  // at the source; the rest go onto this edge's segment towards its target.
                  if(edgeLabels != null)
                  {
                     LabelLayoutData[] labels = (LabelLayoutData[])wrappedLabelProvider.get(ce);
                     if(labels != null && labels.length > 0)
                     {
                        for(int k = labels.length - 1; k >= 0; k--)
                        {
                           if((labels[k].getPreferredPlacement() & 1) != 0)
                           {
                              sourceLabels.add(labels[k]);
                           }
                           else
                           {
                              otherLabels.add(labels[k]);
                           }
                        }
                     }
                  }
                  // Without a target group the edge leaves the group node straight to its real
                  // target. With one, it waits in pendingEdges until the target group of that key
                  // is built in the target pass of this step or of a later one.
                  if(ldp.getEdgeData(ce).getTargetGroup() == null)
                  {
                     Edge targetEdge = iFactory.createDummyEdge(sourceGroupNode, ce.target(), ce, false, true);
                     // edgeConnectors maps the original edge to the segment leaving this group
                     // node; getSourceConnector follows it.
                     group.edgeConnectors.put(ce, targetEdge);
                     if(otherLabels.size() > 0)
                     {
                        edgeLabels.set(targetEdge, otherLabels.toArray(new LabelLayoutData[otherLabels.size()]));
                     }
                  }
                  else
                  {
                     // connected later to the target group of this edge
                     group.pendingEdges.add(ce);
                  }
                  // Target lanes are gathered for every edge, while source lanes are gathered only
                  // once per distinct source node.
                  if(computeSwimLaneConstraints)
                  {
                     NodeData nodeData = ldp.getNodeData(ce.target());
                     if(nodeData != null)
                     {
                        SwimLaneDescriptor lane = nodeData.getSwimLaneDescriptor();
                        if(lane != null)
                        {
                           int laneIndex = lane.getComputedLaneIndex();
                           if(minTargetLane == null || minTargetLane.getComputedLaneIndex() > laneIndex)
                           {
                              minTargetLane = lane;
                           }
                           if(maxTargetLane == null || maxTargetLane.getComputedLaneIndex() < laneIndex)
                           {
                              maxTargetLane = lane;
                           }
                        }
                     }
                  }
                  if(visitedEdges.add(ce))
                  {
                     deletions.add(ce);
                  }
               }
               if(sourceLabels.size() > 0 && dummyEdge != null)
               {
                  edgeLabels.set(dummyEdge, sourceLabels.toArray(new LabelLayoutData[sourceLabels.size()]));
                  sourceLabels.clear();
               }
               // Only groups that still have waiting edges are kept.
               if(!group.pendingEdges.isEmpty())
               {
                  pendingSource.put(group.key, group);
               }
               // Example: targets in lanes 1 and 5 give (1+5)/2 = 3; with sources in lanes 4 to 6
               // this is raised to 4. With no target lane the lowest source lane is used, and with
               // no lanes at all, -1 leaves the node without a lane.
               if(computeSwimLaneConstraints)
               {
                  // middle of the target lanes, kept within the range of the source lanes
                  int laneIndex;
                  if(minTargetLane != null)
                  {
                     laneIndex = (minTargetLane.getComputedLaneIndex() + maxTargetLane.getComputedLaneIndex()) / 2;
                     if(minSourceLane != null)
                     {
                        if(laneIndex < minSourceLane.getComputedLaneIndex())
                        {
                           laneIndex = minSourceLane.getComputedLaneIndex();
                        }
                        else if(laneIndex > maxSourceLane.getComputedLaneIndex())
                        {
                           laneIndex = maxSourceLane.getComputedLaneIndex();
                        }
                     }
                  }
                  else if(minSourceLane != null)
                  {
                     laneIndex = minSourceLane.getComputedLaneIndex();
                  }
                  else
                  {
                     laneIndex = -1;
                  }
                  if(laneIndex > -1)
                  {
                     SwimLaneDescriptor lane = swimLanes.getSwimLane(laneIndex);
                     if(lane != null)
                     {
                        ((HierarchicLayouter.NodeDataImpl)ldp.getNodeData(sourceGroupNode)).setSwimLaneDescriptor(lane);
                     }
                  }
               }
            }
         }

         // The target pass reuses the same index map and bucket, now keyed by the target group
         // keys of in-edges that enter the lower layer from above.
         sourceGroupIndex.clear();
         bucket.clear();
         // Target node by node, so all edges of a group ending at one target are adjacent and
         // share one dummy edge into that target.
         for(ListCell cell = nextLayer.getList().firstCell(); cell != null; cell = cell.succ())
         {
            for(Edge currentEdge = ((Node)cell.getInfo()).firstInEdge(); currentEdge != null; currentEdge = currentEdge.nextInEdge())
            {
               if(ldp.getNodeData(currentEdge.source()).getLayer() < nextLayer.getIndex())
               {
                  Object targetGroupKey = ldp.getEdgeData(currentEdge).getTargetGroup();
                  if(targetGroupKey != null)
                  {
                     EdgeGroup group = (EdgeGroup)sourceGroupIndex.get(targetGroupKey);
                     if(group == null)
                     {
                        group = new EdgeGroup(targetGroupKey);
                        sourceGroupIndex.put(targetGroupKey, group);
                        bucket.add(group);
                     }
                     group.edges.add(currentEdge);
                  }
               }
            }
         }

         if(sourceGroupIndex.size() > 0)
         {
            // The target group layer goes directly above nextLayer, after the source group layer
            // if one was inserted in this step.
            i++;
            // new layer holding the target group nodes
            Layer addedLayer = layers.insert((byte) 3, i);
            for(int groupIndex = bucket.size() - 1; groupIndex >= 0; groupIndex--)
            {
               EdgeGroup group = (EdgeGroup)bucket.get(groupIndex);
               targetGroups.add(group);
               Node targetGroupNode = iFactory.createEdgeGroupNode(addedLayer, group.key);
               group.groupNode = targetGroupNode;
               targetNodeGroups.put(targetGroupNode, group);
               // The new group becomes the child of the latest target group of its key; the
               // connector between their nodes is created only on demand below, when an edge from
               // a source group has to pass through.
               EdgeGroup parent = (EdgeGroup)targetGroupIndex.get(group.key);
               if(parent != null)
               {
                  parent.childGroup = group;
                  group.parentGroup = parent;
               }
               targetGroupIndex.put(group.key, group);

               SwimLaneDescriptor minSourceLane = null;
               SwimLaneDescriptor maxSourceLane = null;
               SwimLaneDescriptor minTargetLane = null;
               SwimLaneDescriptor maxTargetLane = null;
               // Last dummy edge created from this group node to a real target; target-end labels
               // are flushed onto it when the target changes.
               Edge dummyEdge = null;
               targetLabels.clear();
               for(ListCell cell = group.edges.firstCell(); cell != null; cell = cell.succ())
               {
                  otherLabels.clear();
                  sourceLabels.clear();
                  Edge ce = (Edge)cell.getInfo();
                  Node target = ce.target();
                  if(dummyEdge == null || target != dummyEdge.target())
                  {
                     if(targetLabels.size() > 0 && dummyEdge != null)
                     {
                        edgeLabels.set(dummyEdge, targetLabels.toArray(new LabelLayoutData[targetLabels.size()]));
                        targetLabels.clear();
                     }
                     dummyEdge = iFactory.createDummyEdge(targetGroupNode, target, ce, false, true);
                     if(computeSwimLaneConstraints)
                     {
                        NodeData nodeData = ldp.getNodeData(target);
                        if(nodeData != null)
                        {
                           SwimLaneDescriptor lane = nodeData.getSwimLaneDescriptor();
                           if(lane != null)
                           {
                              int laneIndex = lane.getComputedLaneIndex();
                              if(minTargetLane == null || minTargetLane.getComputedLaneIndex() > laneIndex)
                              {
                                 minTargetLane = lane;
                              }
                              if(maxTargetLane == null || maxTargetLane.getComputedLaneIndex() < laneIndex)
                              {
                                 maxTargetLane = lane;
                              }
                           }
                        }
                     }
                  }
                  if(edgeLabels != null)
                  {
                     LabelLayoutData[] labels = (LabelLayoutData[])wrappedLabelProvider.get(ce);
                     if(labels != null && labels.length > 0)
                     {
                        for(int k = labels.length - 1; k >= 0; k--)
                        {
                           // Labels with the lowest three placement bits equal to 2 go onto the
                           // dummy edge into the target. Others with the lowest bit set stay with
                           // the source end, and the rest go to the middle segment.
                           byte placement = labels[k].getPreferredPlacement();
                           if((placement & 7) == 2)
                           {
                              targetLabels.add(labels[k]);
                           }
                           else if((placement & 1) != 0)
                           {
                              sourceLabels.add(labels[k]);
                           }
                           else
                           {
                              otherLabels.add(labels[k]);
                           }
                        }
                     }
                  }
                  Object sourceGroupKey = ldp.getEdgeData(ce).getSourceGroup();
                  EdgeGroup current = group;
                  // Without a source group, a dummy edge from the real source into this group node
                  // carries both the source-end and the middle labels.
                  if(sourceGroupKey == null)
                  {
                     Edge sourceEdge = iFactory.createDummyEdge(ce.source(), current.groupNode, ce, true, false);
                     current.edgeConnectors.put(ce, sourceEdge);
                     if(otherLabels.size() > 0)
                     {
                        if(sourceLabels.size() > 0)
                        {
                           sourceLabels.addAll(otherLabels);
                           edgeLabels.set(sourceEdge, sourceLabels.toArray(new LabelLayoutData[sourceLabels.size()]));
                        }
                        else
                        {
                           edgeLabels.set(sourceEdge, otherLabels.toArray(new LabelLayoutData[otherLabels.size()]));
                        }
                     }
                     else if(sourceLabels.size() > 0)
                     {
                        edgeLabels.set(sourceEdge, sourceLabels.toArray(new LabelLayoutData[sourceLabels.size()]));
                     }
                  }
                  else
                  {
                     // This edge was put into pendingEdges by the source pass of this step or an
                     // earlier one, and pending edges always move down a chain, so the group found
                     // here is the one that still holds it.
                     EdgeGroup sourceGroup = (EdgeGroup)pendingSource.get(sourceGroupKey);
                     // Example: target groups of one key in layers 4, 7 and 10 and the source
                     // group in layer 5. Starting at 10, the walk moves to 7 because 7 > 5,
                     // creating the missing connector 7 to 10. It stops because 4 < 5, so the
                     // source group connects to the group in layer 7.
                     int sourceLayer = ldp.getNodeData(sourceGroup.groupNode).getLayer();
                     // move up to the first target group of this key below the source group
                     while(current.parentGroup != null
                           && ldp.getNodeData(current.parentGroup.groupNode).getLayer() > sourceLayer)
                     {
                        if(current.childConnector == null)
                        {
                           current.childConnector = current.parentGroup.parentConnector =
                                 iFactory.createGroupNodeConnectorEdge(current.parentGroup.groupNode, current.groupNode, ce);
                        }
                        current = current.parentGroup;
                     }
                     // An existing connector between the two group nodes is reused, so all edges
                     // of that pair share it and their middle labels are merged onto it.
                     Edge connEdge = sourceGroup.groupNode.getEdgeTo(current.groupNode);
                     if(connEdge == null)
                     {
                        connEdge = iFactory.createGroupNodeConnectorEdge(sourceGroup.groupNode, current.groupNode, ce);
                        if(otherLabels.size() > 0)
                        {
                           edgeLabels.set(connEdge, otherLabels.toArray(new LabelLayoutData[otherLabels.size()]));
                        }
                     }
                     else if(otherLabels.size() > 0)
                     {
                        LabelLayoutData[] existing = (LabelLayoutData[])edgeLabels.get(connEdge);
                        if(existing != null)
                        {
                           for(int k = existing.length - 1; k >= 0; k--)
                           {
                              otherLabels.add(existing[k]);
                           }
                        }
                        edgeLabels.set(connEdge, otherLabels.toArray(new LabelLayoutData[otherLabels.size()]));
                     }
                     // Both groups record the connector for this edge, so restoreEdgeRoutes can
                     // follow it from either side.
                     sourceGroup.edgeConnectors.put(ce, connEdge);
                     current.edgeConnectors.put(ce, connEdge);
                     // A source group whose edges have all been joined leaves pendingSource, so
                     // the next source group of its key starts a new chain.
                     sourceGroup.pendingEdges.remove(ce);
                     if(sourceGroup.pendingEdges.isEmpty())
                     {
                        pendingSource.remove(sourceGroupKey);
                     }
                  }
                  // Source lanes are gathered for every edge, while target lanes are gathered only
                  // once per distinct target node.
                  if(computeSwimLaneConstraints)
                  {
                     NodeData nodeData = ldp.getNodeData(ce.source());
                     if(nodeData != null)
                     {
                        SwimLaneDescriptor lane = nodeData.getSwimLaneDescriptor();
                        if(lane != null)
                        {
                           int laneIndex = lane.getComputedLaneIndex();
                           if(minSourceLane == null || minSourceLane.getComputedLaneIndex() > laneIndex)
                           {
                              minSourceLane = lane;
                           }
                           if(maxSourceLane == null || maxSourceLane.getComputedLaneIndex() < laneIndex)
                           {
                              maxSourceLane = lane;
                           }
                        }
                     }
                  }
                  if(visitedEdges.add(ce))
                  {
                     deletions.add(ce);
                  }
               }
               if(targetLabels.size() > 0 && dummyEdge != null)
               {
                  edgeLabels.set(dummyEdge, targetLabels.toArray(new LabelLayoutData[targetLabels.size()]));
                  targetLabels.clear();
               }
               // Mirror of the source group rule: the middle of the source lanes, clamped into the
               // range of the target lanes, then the lowest target lane, else no lane.
               if(computeSwimLaneConstraints)
               {
                  // middle of the source lanes, kept within the range of the target lanes
                  int laneIndex;
                  if(minSourceLane != null)
                  {
                     laneIndex = (minSourceLane.getComputedLaneIndex() + maxSourceLane.getComputedLaneIndex()) / 2;
                     if(minTargetLane != null)
                     {
                        if(laneIndex < minTargetLane.getComputedLaneIndex())
                        {
                           laneIndex = minTargetLane.getComputedLaneIndex();
                        }
                        else if(laneIndex > maxTargetLane.getComputedLaneIndex())
                        {
                           laneIndex = maxTargetLane.getComputedLaneIndex();
                        }
                     }
                  }
                  else if(minTargetLane != null)
                  {
                     laneIndex = minTargetLane.getComputedLaneIndex();
                  }
                  else
                  {
                     laneIndex = -1;
                  }
                  if(laneIndex > -1)
                  {
                     SwimLaneDescriptor lane = swimLanes.getSwimLane(laneIndex);
                     if(lane != null)
                     {
                        ((HierarchicLayouter.NodeDataImpl)ldp.getNodeData(targetGroupNode)).setSwimLaneDescriptor(lane);
                     }
                  }
               }
            }
         }
         
         // Example: with layers 0, 1 and 2 and both kinds of group found at i = 0, the source
         // group layer lands at 1 and the target group layer at 2. Original layer 1 is then at 3,
         // and this step moves i to 3.
         i++;
      }

      // Original edges are hidden only now, in reverse order of collection.
      for(int m = deletions.size() - 1; m >= 0; --m)
      {
         graph.hide((Edge)deletions.get(m));
      }
   }
   
   /**
    * Rebuilds the bend points of every grouped original edge from the segments made in
    * buildEdgeGroups, then removes the group nodes. The source pass runs first: each edge's route
    * goes from its source through the chain of source group nodes until it reaches the real target
    * or a node outside any source group. The target pass then walks backwards from the real target
    * and adds the remaining part. An edge in both kinds of group was already unhidden by the
    * source pass, so its points are kept and extended.
    */
   public void restoreEdgeRoutes(LayoutGraph graph, Layers layers, LayoutDataProvider ldp)
   {
      ListCell cell;
      Edge edge;
      Edge currentEdge;
      Node node;
      EdgeGroup group;
      for(cell = sourceGroups.firstCell(); cell != null; cell = cell.succ())
      {
         group = (EdgeGroup) cell.getInfo();

         for(ListCell edgeCell = group.edges.firstCell(); edgeCell != null; edgeCell = edgeCell.succ())
         {
            edge = (Edge) edgeCell.getInfo();
            EdgeLayout edgeLayout;
            if(!graph.contains(edge))
            {
               graph.unhide(edge);
               edgeLayout = graph.getEdgeLayout(edge);
               edgeLayout.clearPoints();
            }
            else
            {
               edgeLayout = graph.getEdgeLayout(edge);
            }
            node = group.groupNode;
            // The first segment is the dummy edge from the real source into the group node.
            currentEdge = node.getEdgeFrom(edge.source());
            while(currentEdge != null)
            {
               EdgeLayout sourceEl = graph.getEdgeLayout(currentEdge);
               node = currentEdge.source();
               YPoint pointAbs;
               // At the real source, the edge's source point is copied from the segment; at a
               // group node, the segment's absolute source point becomes a bend point. The target
               // end is handled the same way below.
               if(node == edge.source())
               {
                  edgeLayout.setSourcePoint(sourceEl.getSourcePoint());
               }
               else
               {
                  pointAbs = graph.getSourcePointAbs(currentEdge);
                  edgeLayout.addPoint(pointAbs.x, pointAbs.y);
               }
               for(int i = 0; i < sourceEl.pointCount(); i++)
               {
                  YPoint point = sourceEl.getPoint(i);
                  edgeLayout.addPoint(point.getX(), point.getY());
               }
               if(currentEdge.target() != edge.target())
               {
                  pointAbs = graph.getTargetPointAbs(currentEdge);
                  edgeLayout.addPoint(pointAbs.x, pointAbs.y);
               }
               else
               {
                  edgeLayout.setTargetPoint(sourceEl.getTargetPoint());
               }

               // getSourceConnector picks the segment leaving the node just reached, or null to
               // end the walk.
               currentEdge = getSourceConnector(currentEdge.target(), edge);
            }
         }
      }
      ArrayList points = new ArrayList(50);
      for(cell = targetGroups.firstCell(); cell != null; cell = cell.succ())
      {
         group = (EdgeGroup) cell.getInfo();

         for(ListCell edgeCell = group.edges.firstCell(); edgeCell != null; edgeCell = edgeCell.succ())
         {
            edge = (Edge) edgeCell.getInfo();
            EdgeLayout edgeLayout;
            // When this edge is still in the graph, the source pass has already written its first
            // part, so the points are not cleared.
            if(!graph.contains(edge))
            {
               graph.unhide(edge);
               edgeLayout = graph.getEdgeLayout(edge);
               edgeLayout.clearPoints();
            }
            else
            {
               edgeLayout = graph.getEdgeLayout(edge);
            }
            node = group.groupNode;
            // The walk starts at the dummy edge entering the real target and goes backwards.
            // Points are therefore gathered target-first and added in reverse afterwards, each
            // segment's own bends also being read in reverse.
            currentEdge = node.getEdgeTo(edge.target());
            points.clear();
            while(currentEdge != null)
            {
               EdgeLayout targetEl = graph.getEdgeLayout(currentEdge);
               node = currentEdge.target();
               if(node == edge.target())
               {
                  edgeLayout.setTargetPoint(targetEl.getTargetPoint());
               }
               else
               {
                  points.add(graph.getTargetPointAbs(currentEdge));
               }
               for(int i = targetEl.pointCount() - 1; i >= 0; --i)
               {
                  points.add(targetEl.getPoint(i));
               }

               if(currentEdge.source() != edge.source())
               {
                  points.add(graph.getSourcePointAbs(currentEdge));
               }
               else
               {
                  edgeLayout.setSourcePoint(targetEl.getSourcePoint());
               }

               // getTargetConnector picks the segment entering the node just reached, or null
               // where the real source or the source pass's part begins.
               currentEdge = getTargetConnector(currentEdge.source(), edge);
            }

            // add the points source to target
            for(int i = points.size() - 1; i >= 0; --i)
            {
               YPoint point = (YPoint) points.get(i);
               edgeLayout.addPoint(point.getX(), point.getY());
            }
         }
      }
   	Node groupNode;
   	boolean contains;
      // Group nodes are removed only after all routes are copied, since the walks above read their
      // segments.
      for(cell = sourceGroups.firstCell(); cell != null; cell = cell.succ())
      {
         groupNode = ((EdgeGroup)cell.getInfo()).groupNode;
         contains = graph.contains(groupNode);
         if(contains)
         {
            graph.removeNode(groupNode);
         }
      }
      for(cell = targetGroups.firstCell(); cell != null; cell = cell.succ())
      {
      	groupNode = ((EdgeGroup)cell.getInfo()).groupNode;
      	contains = graph.contains(groupNode);
      	if(contains)
      	{
      		graph.removeNode(groupNode);
      	}
      }
      
   }

   /**
    * Returns the segment leaving node along currentEdge's way, or null when node is the real
    * target or not a source group node, such as a target group node, where the target pass takes
    * over. The group's own entry for the edge wins; otherwise parentConnector leads on to the next
    * source group of the chain that carried the edge as pending.
    */
   private Edge getSourceConnector(Node node, Edge currentEdge)
   {
      Edge edge;
      
      if(node == currentEdge.target())
      {
         return null;
      }
      EdgeGroup group = (EdgeGroup)sourceNodeGroups.get(node);
      if(group == null)
      {
         return null;
      }
      edge = (Edge)group.edgeConnectors.get(currentEdge);
      return edge != null ? edge : group.parentConnector;
   }
   
   /**
    * Returns the segment entering node along currentEdge's way, or null at the real source or at a
    * node that is not a target group node. Without an own entry for the edge, childConnector leads
    * in from the previous target group of the key. A segment starting at a source group node also
    * gives null, because the source pass has already added that part of the route.
    */
   private Edge getTargetConnector(Node node, Edge currentEdge)
   {
      Edge result;
      
      if(node == currentEdge.source())
      {
         return null;
      }
      EdgeGroup group = (EdgeGroup)targetNodeGroups.get(node);
      if(group == null)
      {
         return null;
      }
      result = (Edge)group.edgeConnectors.get(currentEdge);
      result = result != null ? result : group.childConnector;
      return result != null && sourceNodeGroups.containsKey(result.source()) ? null : result;
   }

   /**
    * Undoes the label wrapper and frees the label map, then drops the group lists and node maps;
    * restoreEdgeRoutes reads these fields, so it has to run before this.
    */
   public void dispose(LayoutGraph graph)
   {
      if (wrappedLabelProvider != null) {
         this.wrappedLabelProvider.unwrap();
         graph.disposeEdgeMap(this.edgeLabels);
         this.edgeLabels = null;
         this.wrappedLabelProvider = null;
      }

      this.sourceNodeGroups = null;
      this.targetNodeGroups = null;
      this.sourceGroups = null;
      this.targetGroups = null;
   }

   /**
    * Edges sharing one group key within one inserted layer, with the group node created for them
    * and links to the groups of the same key in neighbouring group layers.
    */
   static final class EdgeGroup
   {
      public Object key;
      /**
       * Original edges of this group, kept in the order they were collected.
       */
      public YList edges;
      /**
       * For source groups, edges still waiting to be joined to their target group; set to null
       * once they are handed to a child group.
       */
      public Set pendingEdges;
      public Node groupNode;
      /**
       * Connector from this group's node down to its child group's node; childConnector is the
       * connector into this group's node from its parent group's node.
       */
      public Edge parentConnector;
      public Edge childConnector;
      public EdgeGroup parentGroup;
      public EdgeGroup childGroup;
      /**
       * Maps an original edge to its segment at this group node: the segment leaving the node for
       * source groups and the segment entering it for target groups.
       */
      public Map edgeConnectors;
      
      public EdgeGroup(Object o)
      {
         edges = new YList();
         pendingEdges = new HashSet();
         edgeConnectors = new HashMap();
      
         key = o;
      }
   }
  
}
