/*
 * Builds a tree of items from the layout graph's grouping data and uses it to give each node of a
 * hierarchic layout a group node, then keeps the layer fields of the items in step with the
 * layers. The constructor reads three grouping data providers and switches grouping off if any
 * provider is missing or only the root item results. The root item is this object. An item is made
 * for each group node that has children, and each node's parent id is resolved to an item whose f
 * is written into the node's NodeDataImpl. Later passes read the layer fields db, d, l and c of
 * the items and climb the tree through findItem, which throws when a step finds no item.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.Maps;

class GroupHierarchy extends s
{
  /**
   * The graph whose grouping data providers are read and whose nodes and edges every pass walks.
   */
  LayoutGraph layoutGraph;
  /**
   * Source of each node's NodeData; findItem reads the group node from it and assignNodeToItem
   * writes it.
   */
  LayoutDataProvider dataProvider;
  /**
   * Maps each non-empty group node to its item and null to this root; it is only created when all
   * grouping providers exist.
   */
  NodeMap itemMap;
  /**
   * All items with the root first; updateItemLayers and collectItemLayers iterate over it.
   */
  ArrayList items;
  Graph graph;

  /**
   * Cleared when a grouping provider is missing or no item besides the root exists; callers read
   * it through isGroupingEnabled.
   */
  boolean groupingEnabled = true;

  GroupHierarchy(GroupingSupport gs, LayoutGraph graphIn, LayoutDataProvider ldp)
  {
    super(gs, null);
    
    this.layoutGraph = graphIn;
    this.dataProvider = ldp;

    items = new ArrayList();

    // All three keys are needed to resolve parents; without any one, the constructor returns early
    // and leaves itemMap null.
    DataProvider groupingProvider = layoutGraph.
        getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider nodeIdProvider = layoutGraph.getDataProvider(
        GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentIdProvider = layoutGraph.getDataProvider(
        GroupingKeys.PARENT_NODE_ID_DPKEY);
    if (groupingProvider == null || nodeIdProvider == null ||
        parentIdProvider == null)
    {
      groupingEnabled = false;
      return;
    }

    itemMap = Maps.createHashedNodeMap();
    // Used only while the constructor runs and disposed at its end.
    Grouping grouping = new Grouping(this.layoutGraph);
    
    HashMap idToItem = new HashMap();

    // create an item for every non-empty group node,
    // cache the mapping
    // of node id to item
    items.add(this);
    // The root is stored under the null key.
    itemMap.set(null, this);
    
    
    
    for (NodeCursor nodeCursor = this.layoutGraph.nodes(); nodeCursor.ok(); nodeCursor.next())
    {
      Node node = nodeCursor.node();
      Object id = nodeIdProvider.get(node);
      // Only group nodes with children get an item; other nodes map their id to the node itself.
      // Example: group G with children A and B gives {G-id: item of G, A-id: A, B-id: B}.
      if (grouping.isGroupNode(node) && !grouping.getChildren(node).isEmpty())
      {
        s b = new s(gs, node);
        idToItem.put(id, b);
        items.add(b);
        itemMap.set(node, b);
      }
      else
      {
        idToItem.put(id, node);
      }
    }

    // check for dangling ids
    Object danglingId = null;
    for (NodeCursor nodeCursor = this.layoutGraph.nodes(); nodeCursor.ok(); nodeCursor.next())
    {
      Node node = nodeCursor.node();
      Object id = parentIdProvider.get(node);
      if (!idToItem.containsKey(id))
      {
        danglingId = id;
        break;
      }
    }

    // construct the item hierarchy
    for (NodeCursor nodeCursor = this.layoutGraph.nodes(); nodeCursor.ok(); nodeCursor.next())
    {
      Node node = nodeCursor.node();
      Object id = nodeIdProvider.get(node);
      Object parentId = parentIdProvider.get(node);
      // item is the node's own entry, its s for a non-empty group, otherwise the node itself.
      Object item = idToItem.get(id);
      Object parent = idToItem.get(parentId);
      
      
      // A parent id that maps to nothing falls back to this root, so top-level nodes hang off the
      // root.
      s parentItem = (parent != null) ? (s) parent : this;
      HierarchicLayouter.NodeDataImpl hdata = (HierarchicLayouter.NodeDataImpl) dataProvider.getNodeData(node);
      // The parent's f becomes the node's group node, which findItem later resolves through i.g.
      hdata.setGroupNode(parentItem.f);
      this.addToItem(item, parentItem);
    }

    // disable grouping if there is only
    // one item
    if (items.size() <= 1)
    {
      groupingEnabled = false;
    }
    grouping.dispose();
  }

  /**
   * Hands the first node cell of each layer, in index order, to b together with the factory and
   * this root.
   */
  void assignLayers(Layers layers, ItemFactory factory)
  {
    // assign group items to layers
    for (int i = 0; i < layers.size(); i++)
    {
      Layer layer = layers.getLayer(i);
      ListCell first = layer.getList().firstCell();
      b(layer, first, factory, this);
    }
  }

  /**
   * Recomputes the layer fields of items from the current layer lists: db ends as the first layer
   * holding a node of the item, d as the last, l as the first layer whose type is neither 2 nor 3,
   * and c as the last such layer. Example: nodes in layers 1 and 3 of another type and in layer 2
   * of type 2 give db=1, l=1, c=3, d=3. Nodes marked in needsLayerMap are skipped; a null map
   * skips none.
   */
  void updateItemLayers(Layers layers, NodeMap needsLayerMap)
  {
    // reset all layer info for groups
    for (Iterator it = this.items.iterator(); it.hasNext();)
    {
      s bounds = (s) it.next();
      // Reset first so that an item whose nodes all left keeps no stale layer.
      bounds.db = null;
      bounds.d = null;
      bounds.l = null;
      bounds.c= null;
    }
    for (int i = 0; i < layers.size(); i++)
    {
      Layer layer = layers.getLayer(i);
      NodeList list = layer.getList();
      ListCell first = list.firstCell();

      for (ListCell it = first; it != null; it = it.succ())
      {
        Node node = (Node) it.getInfo();
        if (needsLayerMap != null && needsLayerMap.getBool(node))
          continue;
        s bounds = findItem(node);
        if (bounds == null)
        {
          NodeData nodeData = dataProvider.getNodeData(node);
          bounds = this.i.g(nodeData.getGroupNode());
        }
        // Layers are visited by rising index, so the first hit is the lowest layer while d and c
        // keep moving to the highest.
        if (bounds.db == null)
        {
          bounds.db = layer;
        }
        if (bounds.l == null && layer.getType() != 2 && layer
            .getType() != 3)
        {
          bounds.l = layer;
        }
        if (layer.getType() != 2 && layer.getType() !=
            3)
        {
          bounds.c = layer;
        }
        bounds.d = layer;
      }
    }
    this.c();
  }
  
  /**
   * Walks each chain of type-1 nodes once, from its head along first out-edges, and sets each
   * chain node's group to the deepest item shared by the ancestor chains of its associated edge's
   * ends. It then moves the node to a deeper item of either end whose layer range reaches the
   * node's layer. Afterwards each type-1 node is passed to b of its item and, if i.g() is true,
   * clamped to its group's swim-lane bounds.
   */
  void computeLanes(LayoutDataProvider ldp)
  {
    // Records chain heads already walked.
    NodeMap ignoredMap = Maps.createIndexNodeMap(new boolean[this.layoutGraph.N()]);
    for (NodeCursor nodeCursor = layoutGraph.nodes(); nodeCursor.ok(); nodeCursor.next())
    {
      Node node = nodeCursor.node();
      HierarchicLayouter.NodeDataImpl nodeData = (HierarchicLayouter.NodeDataImpl)  ldp.getNodeData(node);
      
      if (nodeData.getType() == 1)
      {
        Edge lastEdge = nodeData.getAssociatedEdge();
        if (!ignoredMap.getBool(node))
        {
          // Only the chain head has an in-edge from the associated edge's source; later chain
          // nodes are reached by the inner loop.
          if (node.firstInEdge().source() == lastEdge.source())
          {
            ignoredMap.setBool(node, true);
            // lastEdge stays fixed, so every node of the chain is placed by the same two end
            // nodes.
            while (nodeData.getType() == 1)
            {
              Node source = lastEdge.source();
              Node target = lastEdge.target();
              
              NodeList nodeList = new NodeList();
              nodeList.add(source);
              nodeList.add(target);
              YList sch = this.ancestorChain(source);
              YList tch = this.ancestorChain(target);
              Object parent = this;
              // Pops the shared top of both chains; parent ends as the deepest common item, or
              // this root if none is shared. Example: chains [X, A] and [Y, A] pop A, leaving [X]
              // and [Y] with parent A.
              while (!sch.isEmpty() && !tch.isEmpty() && sch.last() ==
                     tch.last())
              {
                parent = sch.popLast();
                tch.popLast();
              }
              nodeData.setGroupNode(((s) parent).f);
              int minIndex = nodeData.getLayer();
              // On the source side, the first item nearest the source whose last layer d is at or
              // after the node's layer wins.
              for (ListCell lc = sch.firstCell(); lc != null; lc = lc.succ())
              {
                s bounds = (s) lc.getInfo();
                if (bounds.d.getIndex() >= minIndex)
                {
                  nodeData.setGroupNode(bounds.f);
                  break;
                }
              }
              // The target side may then override it with its first item whose first layer db is
              // at or before the node's layer.
              for (ListCell lc = tch.firstCell(); lc != null; lc = lc.succ())
              {
                s bounds = (s) lc.getInfo();
                if (bounds.db.getIndex() <= minIndex)
                {
                  nodeData.setGroupNode(bounds.f);
                  break;
                }
              }
              node = node.firstOutEdge().target();
              nodeData = (HierarchicLayouter.NodeDataImpl) ldp.getNodeData(node);
            }
          }
        }
      }
    }
    
    // Evaluated once; when false, the swim-lane clamping below is skipped for every node.
    boolean consistent = i.g();
    
    for (NodeCursor nodeCursor = this.layoutGraph.nodes(); nodeCursor.ok(); nodeCursor.next())
    {
      Node node = nodeCursor.node();
      NodeData nodeData = ldp.getNodeData(node);
      if (nodeData.getType() == 1)
      {
        findItem(node).b(node);
        if (consistent)
        {
          this.applySwimLaneBounds(nodeData.getGroupNode(), (HierarchicLayouter.NodeDataImpl) nodeData);
        }
      }
    }
  }
  
  /**
   * Clamps the node's descriptor between i.i(group) and i.e(group): a computed lane index below
   * max's is replaced by max, and one above min's is replaced by min. Example: index 2 with max at
   * 3 becomes max. Both tests use the original index, so if both hold, min is set last. A node
   * without a descriptor is left unchanged.
   */
  void applySwimLaneBounds(Node group, HierarchicLayouter.NodeDataImpl dg)
  {
    SwimLaneDescriptor d = dg.getSwimLaneDescriptor();
    SwimLaneDescriptor max = i.i(group);
    SwimLaneDescriptor min = i.e(group);
    if (d != null)
    {
      int layerIndex = d.getComputedLaneIndex();
      if (max != null && max.getComputedLaneIndex() > layerIndex)
      {
        dg.setSwimLaneDescriptor(max);
      }
      if (min != null && min.getComputedLaneIndex() < layerIndex)
      {
        dg.setSwimLaneDescriptor(min);
      }
    }
  }

  /**
   * Lists the items above the node, starting at its own group item and climbing through findItem
   * until it returns null; a step that resolves to no item throws.
   */
  YList ancestorChain(Node node)
  {
    YList chain = new YList();
    for (s item = this.findItem(node); item != null; item = this.findItem(item))
    {
      chain.add(item);
    }
    return chain;
  }

  /**
   * Sets only the group node; callers pass the node to b of the item themselves.
   */
  void assignNodeToItem(Node node, s i)
  {
    HierarchicLayouter.NodeDataImpl hdata = (HierarchicLayouter.NodeDataImpl) dataProvider.getNodeData(node);
    hdata.setGroupNode(i.f);
  }

  /**
   * An s is replaced by its f, and a null f yields null; a node's group node is then resolved
   * through i.g. Any other argument, or a group that resolves to null, ends in
   * IllegalStateException.
   */
  s findItem(Object item)
  {
    if (item instanceof s)
    {
      item = ((s) item).f;
      if (item == null)
        return null;
    }
    if (item instanceof Node)
    {
      Node node = (Node) item;
      Node group = dataProvider.getNodeData(node).getGroupNode();
      s target = i.g(group);
      if (target != null)
      {
        return target;
      }
    }
    throw new IllegalStateException("Item has no parent");
  }

  void addToItem(Object item, s bounds)
  {
    bounds.b(item);
  }

  public boolean isGroupingEnabled()
  {
    return groupingEnabled;
  }

  /**
   * The target side is tried first: if the target is type 9 and its associated node is type 15,
   * the swim lane's item is found. If the source is a descendant of that item's f, the item above
   * it is chosen; a type-8 source is represented by its associated node. The same test is then
   * tried from a type-8 source. On success, both ends get the item as group and are passed to b;
   * otherwise nothing changes.
   */
  boolean routeEdgeToGroup(Edge edge, LayoutDataProvider ldp)
  {
    // assign both end points to a common item if one of them belongs to a group that contains the other
    Node src = edge.source();
    Node t = edge.target();

    NodeData sndp = ldp.getNodeData(src);
    NodeData tndp = ldp.getNodeData(t);

    s item = null;

    if (tndp.getType() == 9)
    {
      Node swimLane = tndp.getAssociatedNode();
      NodeData swimLaneData = ldp.getNodeData(swimLane);
      if (swimLaneData.getType() == 15)
      {
        s slBounds = findItem(swimLane);
        Node source = src;
        if (sndp.getType() == 8)
        {
          source = sndp.getAssociatedNode();
        }

        if (i.isDescendant(source, slBounds
            .f))
        {
          item = findItem(slBounds);
        }

      }
    }
    // Only tried when the target side found no item.
    if (item == null && sndp.getType() == 8)
    {
      Node swimLane = sndp.getAssociatedNode();
      NodeData swimLaneData = ldp.getNodeData(swimLane);
      if (swimLaneData.getType() == 15)
      {
        s slBounds = findItem(swimLane);

        Node target = t;
        if (tndp.getType() == 9)
        {
          target = tndp.getAssociatedNode();
        }

        if (i.isDescendant(target,
                                     slBounds.f))
        {
          item = findItem(slBounds);
        }
      }
    }

    if (item != null)
    {
      assignNodeToItem(t, item);
      assignNodeToItem(src, item);
      item.b(t);
      item.b(src);
      return true;
    }
    return false;
  }

  /**
   * Handles edges that routeEdgeToGroup could not place. An end tied to a type-15 swim-lane node
   * puts both ends into the item above that lane's item. Otherwise the free end goes to the
   * innermost item around the other end whose layer range covers its layer.
   */
  public void assignEdgeItems(Layers layers, LayoutDataProvider ldp)
  {
    // assign the end points of each edge to an item
    for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      if (!routeEdgeToGroup(e, ldp))
      {
		  Node src = e.source();
		  Node t = e.target();
	
		  NodeData sndp = ldp.getNodeData(src);
		  NodeData tndp = ldp.getNodeData(t);

		  if (tndp.getType() == 9)
		  {
			  Node swimLane = tndp.getAssociatedNode();
			  if (ldp.getNodeData(swimLane).getType() == 15)
			  {

				s slBounds = findItem(swimLane);
				s item = findItem(slBounds);
				assignNodeToItem(t, item);
				assignNodeToItem(src, item);
				item.b(t);
				item.b(src);
			  }
			  else
			  {
				  s source = null;
				  if (sndp.getType() == 8)
				  {
					  Node portSource = sndp.getAssociatedNode();
					  source = findItem(portSource);
					  assignNodeToItem(src, source);
					  source.b(src);
				  }
				  else
				  {
					  source = findItem(src);
				  }
				  
				  // Climbs from the source's item until an item's last layer d is at or after the
				  // target's layer, with this root as the fallback. Example: target in layer 4,
				  // source item d=2, its parent d=5: the walk stops at the parent.
				  int layer = tndp.getLayer();
				  s current = source;
				  while (current != this)
				  {
					int current_index = current.d.getIndex();
					if (current_index >= layer) break;
					current = findItem(current);
				  }
				  assignNodeToItem(t, current);
				  current.b(t);
			  }
		  }
		 else
		  {
          if (sndp.getType() == 8)
          {
              Node swimLane = sndp.getAssociatedNode();
              if (ldp.getNodeData(swimLane).getType() == 15)
              {
                  s slBounds = findItem(swimLane);
                  s item = findItem(slBounds);
                  assignNodeToItem(t, item);
                  assignNodeToItem(src, item);
                  item.b(t);
                  item.b(src);
              }
              else
              {
                  s target = findItem(t);
                  // Mirror of the target case: climbs from the target's item until an item's first
                  // layer db is at or before the source's layer.
                  int layer = sndp.getLayer();
                  s current = target;
                  while (current != this)
                  {
                      int current_index = current.db.getIndex();
                      if (current_index <= layer) break;
                      current = findItem(current);
                  }
                  assignNodeToItem(src, current);
                  current.b(src);
              }
          }

		  }
      }
    }


  }

  /**
   * Each type-10 node defaults to the item of its first in-edge source. If both neighbours are
   * type 15, it uses the target's group when i.isDescendant(source group, target group) holds, the
   * source's group when the reverse holds, and the source's group when both are equal. If only one
   * neighbour is type 15, that neighbour's group is used. Each type-10 node needs an in-edge and
   * an out-edge.
   */
  public void assignNodeGroups(Layers layers, LayoutDataProvider ldp)
  {
	  // assign nodes of type 10 to an item derived from their neighbours
	  for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc . next())
	  {
		  Node node = nc.node();
		  if (ldp.getNodeData(node).getType() == 10)
		  {
			  Node port = node.firstInEdge().source();
			  NodeData source = ldp.getNodeData(port);
			  NodeData target = ldp.getNodeData(node.firstOutEdge().target());
			  s sourceBounds = findItem(port);
			  if (source.getType() == 15 && target.getType() == 15)
			  {
				if (i.isDescendant(source.getGroupNode(), target.getGroupNode()))
				{
					sourceBounds = findItem(target.getGroupNode());
				}
				else if (i.isDescendant(target.getGroupNode(), source.getGroupNode()))
				{
					sourceBounds = findItem(source.getGroupNode());
				}
				else if (target.getGroupNode() == source.getGroupNode())
				{
					sourceBounds = findItem(source.getGroupNode());
				}
				
				
			  }
			  else if (source.getType() == 15)
			  {
				  sourceBounds = findItem(source.getGroupNode());
			  }
			  else if (target.getType() == 15)
			  {
				  sourceBounds = findItem(target.getGroupNode());
			  }
			  assignNodeToItem(node, sourceBounds);
			  sourceBounds.b(node);
		  }
	  }
  }

  /**
   * Walks the list c(i) of this root for each layer index and passes each s entry to b with the
   * layers, index and provider; node entries are skipped.
   */
  public void propagateItems(Layers layers, LayoutDataProvider ldp)
  {
    for (int i = 0; i < layers.size(); i++)
    {
      ListCell lc = c(i).firstCell();
      for (; lc != null; lc = lc.succ())
      {
        if (lc.getInfo() instanceof s)
        {
          ((s) lc.getInfo()).b(layers, i, ldp);
        }
      }
    }
  }

  /**
   * Calls d() on every item, then fills the per-layer lists: each node joins c(i) of its own item,
   * and a type-12 node also adds that item to c(i) of the item above it.
   */
  public void collectItemLayers(Layers layers, LayoutDataProvider ldp)
  {
    for (int i = 0; i < items.size(); i++)
    {
      ((s) items.get(i)).d();
    }

    for (int i = 0, size = layers.size(); i < size; i++)
    {
      Layer layer = layers.getLayer(i);
      NodeList list = layer.getList();
      for (ListCell lc = list.firstCell(); lc != null; lc = lc.succ())
      {
        Node n = (Node) lc.getInfo();
        s gb = findItem(n);
        gb.c(i).add(n);
        if (ldp.getNodeData(n).getType() == 12)
        {
          findItem(gb).c(i).add(gb);
        }
      }
    }
  }

  /**
   * Returns a when a == b and null when either is null. Otherwise it marks a and the f of each
   * item in a's chain by node index, returns b if marked, else the first marked f in b's chain,
   * nearest b first, else null. Example: a in G1 inside G2 and b in G3 inside G2 meet at G2.
   */
  public Node commonAncestor(Node a, Node b)
  {
    if (a == b)
    {
      return a;
    }
    if (a == null || b == null)
    {
      return null;
    }

    // Indexed by node index, so a, b and all chain nodes must belong to a's graph.
    int[] markers = new int[a.getGraph().N()];
    YList ca = ancestorChain(a);
    YList cb = ancestorChain(b);
    markers[a.index()]++;
    for (YCursor c = ca.cursor(); c.ok(); c.next())
    {
      Object obj = c.current();
      Node node = null;
      if (obj instanceof Node)
      {
        node = (Node) obj;
      }
      if (obj instanceof s)
      {
        node = ((s) obj).f;
      }
      if (node != null)
      {
        markers[node.index()] += 1;
      }
    }
    if (markers[b.index()] > 0)
    {
      return b;
    }
    for (YCursor c = cb.cursor(); c.ok(); c.next())
    {
      Object obj = c.current();
      Node node = null;
      if (obj instanceof Node)
      {
        node = (Node) obj;
      }
      if (obj instanceof s)
      {
        node = ((s) obj).f;
      }
      if (node != null && markers[node.index()] > 0)
      {
        return node;
      }
    }
    return null;
  }
}
